package core.traction.event;

/**
 * Fired when configuration for the maximum request size is changed.
 */
public final class MaxRequestSizeChangedEvent {
}
