/*
 * Holds one facet offered for a search, with its name, a display translation and a list of values.
 * Callers append values with addFacetValue and read them back through getFacetValues, which
 * returns the live list.
 */
package de.ralrorix.catalog.search.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class SLUBAvailableFacet implements Serializable {
	private static final long serialVersionUID = 7882673491815907279L;

	private String mFacetName;
	private String mTranslation;
	private List<SLUBFacetValue> mFacetValues;

	public SLUBAvailableFacet(String facetName, String translation) {
		this.mFacetName = facetName;
		this.mTranslation = translation;
		// The list starts empty, so facetCount returns 0 until the first value is added.
		this.mFacetValues = new LinkedList<>();
	}

	public String getFacetName() {
		return this.mFacetName;
	}

	public List<SLUBFacetValue> getFacetValues() {
		return this.mFacetValues;
	}

	public boolean addFacetValue(SLUBFacetValue facetTranslation) {
		return this.mFacetValues.add(facetTranslation);
	}

	public int facetCount(){
		return this.mFacetValues.size();
	}

	/**
	 * @return the mTranslation
	 */
	public String getTranslation() {
		return mTranslation;
	}

}
