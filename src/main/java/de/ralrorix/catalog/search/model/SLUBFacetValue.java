/*
 * Carries one value of a facet: its raw name, a display translation and its hit count. All three
 * are set only in the constructor.
 */
package de.ralrorix.catalog.search.model;

import java.io.Serializable;

public class SLUBFacetValue implements Serializable {
	private static final long serialVersionUID = 5170343260718146502L;

	private String mFacetName;

	private String mFacetTranslation;

	/**
	 * The count is kept as text exactly as passed in, so callers must parse it before doing
	 * arithmetic or numeric sorting.
	 */
	private String mFacetCount;

	public SLUBFacetValue(String facetname, String facetTranslation, String facetCount) {
		this.mFacetName = facetname;
		this.mFacetTranslation = facetTranslation;
		this.mFacetCount = facetCount;
	}

	public String getFacetName() {
		return this.mFacetName;
	}

	/**
	 * @return the mFacetCount
	 */
	public String getFacetCount() {
		return mFacetCount;
	}

	/**
	 * @return the mFacetTranslation
	 */
	public String getFacetTranslation() {
		return mFacetTranslation;
	}
}
