package de.ralrorix.catalog.search.listener;

/**
 * Marks the controller that runs search requests.
 */
public interface SearchRequestListener {
}
