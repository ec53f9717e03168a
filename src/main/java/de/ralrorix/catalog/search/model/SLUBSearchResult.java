package de.ralrorix.catalog.search.model;

/**
 * One document of a search response.
 */
public class SLUBSearchResult {
	public String id;
	public String title;
	public String format;
	public String author;
	public String creationDate;
}
