package de.ralrorix.catalog.network.helper;

/**
 * State of a network request.
 */
public enum SLUBRequestState {
    notDefined,
    Running,
    PartiallyCompleted,
    Complete,
    Error
}
