package de.ralrorix.catalog.search.listener;

/**
 * Progress of the detail requests of SLUBResultDetailController.
 */
public interface DetailRequestListener {
    void detailRequestDidStart();

    void didFetchDetails();

    void errorWhileRequestingDetails();
}
