package core.traction.sdk.event;

/**
 * Base of the dispatchers that hand one type of event (e.g. "project_create") to the internal
 * event managers and schedule the configured event listeners for it.
 */
public abstract class AbstractEventDispatcher {

  /**
   * The event type, as passed to the listeners (the "event" request parameter).
   */
  protected final String eventType;

  protected AbstractEventDispatcher(String eventType) {
    this.eventType = eventType;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + eventType;
  }
}
