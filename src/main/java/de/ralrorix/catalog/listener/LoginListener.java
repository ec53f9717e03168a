package de.ralrorix.catalog.listener;

/**
 * Submit or cancel of the LoginFragment dialog.
 */
public interface LoginListener {
    void loginInformationEntered();

    void didCancelLogin();
}
