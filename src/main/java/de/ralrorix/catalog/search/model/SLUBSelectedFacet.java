/*
 * Records one facet value the user has chosen, with the facet name and its display translation.
 * The fields are fixed at construction because no setters exist.
 */
package de.ralrorix.catalog.search.model;

import java.io.Serializable;

public class SLUBSelectedFacet implements Serializable{

	private static final long serialVersionUID = 7882673491915907279L;

	private String mFacetName;
	private String mTranslation;
	private String mFacetValue;

	/**
	 * The parameters shadow the fields of the same name, so only the this. prefix makes each
	 * assignment reach the field.
	 */
	public SLUBSelectedFacet(String mFacetName, String mTranslation, String mFacetValue) {
		this.mFacetName = mFacetName;
		this.mTranslation = mTranslation;
		this.mFacetValue = mFacetValue;
	}
	public String getFacetName() {
		return this.mFacetName;
	}

	public String getFacetValue() {
		return this.mFacetValue;
	}
	/**
	 * @return the mTranslation
	 */
	public String getTranslation() {
		return mTranslation;
	}


}
