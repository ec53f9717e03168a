/*
 * Separate callbacks for an authenticated user, a rejected user, and missing login details.
 */
package de.ralrorix.catalog.listener;

/**
 * Result of AccountController.authenticateUser.
 */
public interface AccountControllerListener {
    void userIsAuthenticated();

    void userIsNotAuthenticated();

    void needsLoginInformation();
}
