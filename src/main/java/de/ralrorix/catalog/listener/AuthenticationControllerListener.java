package de.ralrorix.catalog.listener;

/**
 * Login events that SearchActivity hands on to the page it shows.
 */
public interface AuthenticationControllerListener {
    void loginCanceled();

    void loginStarted();

    void loginSuccessful();

    void loginFailed();
}
