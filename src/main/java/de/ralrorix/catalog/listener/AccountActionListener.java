package de.ralrorix.catalog.listener;

/**
 * Outcome of an action on the account (renew, delete) as reported by the AccountActionManager.
 */
public interface AccountActionListener {
    void didFinishAction();

    void didFinishLLRequestAction(String pLLRequestMessage);

    void actionInProgress();

    void actionDidFail();

    void didCancelAccountAction();
}
