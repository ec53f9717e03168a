package de.ralrorix.catalog.search.listener;

/**
 * Progress of the search requests of SLUBSearchController.
 */
public interface SearchResultListener {
    void searchDidStart();

    void didFetchSearchResults();

    void errorWhileSearching();
}
