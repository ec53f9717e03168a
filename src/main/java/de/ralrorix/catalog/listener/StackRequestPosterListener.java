package de.ralrorix.catalog.listener;

/**
 * Result of a StackRequestPoster request.
 */
public interface StackRequestPosterListener {
    void stackRequestMessage(String message);

    void failureWhileLoading(String message);
}
