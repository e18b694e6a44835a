/*
 * Supplies the server-side Guava event bus, named "server" and obtainable only through the static
 * factory.
 */
package core.traction.event;

import com.google.common.eventbus.EventBus;

/**
 * The EventBus used for server-side messages.
 */
public final class InternalEventService extends EventBus {
  
  public static final InternalEventService createInstance() {
    return new InternalEventService();
  }
  
  private InternalEventService() {
    super("server");
  }
}
