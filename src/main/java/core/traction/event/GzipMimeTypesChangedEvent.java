package core.traction.event;

/**
 * Fired when configuration for GZIP filter mime types is changed.
 */
public class GzipMimeTypesChangedEvent {
}
