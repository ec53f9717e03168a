/*
 * Reports progress, finish or failure of an action, a request to show an alert, and a finished
 * request with its message.
 */
package de.ralrorix.catalog.listener;

/**
 * Callbacks of the RenewPoster tasks.
 */
public interface AccountItemActionListener {
    void actionDidFinish();

    void actionFailed();

    void actionInProgress();

    void showAlertView();

    void illRequestFinished(String LLRequestMessage);
}
