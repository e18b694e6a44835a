package core.traction.event;

/**
 * Fired when the system MIME type configuration is re-loaded.
 */
public class MimeTypesLoadedEvent {
}
