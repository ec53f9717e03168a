/*
 * Separate callbacks for fetched account information, a failed fetch, and missing login details.
 */
package de.ralrorix.catalog.listener;

/**
 * Result of AccountInformationsController.getAccountInformation.
 */
public interface AccountInformationsListener {
    void didFetchAccountInformation();

    void accountInformationsFetchFailed();

    void needLoginInformation();
}
