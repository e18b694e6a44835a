package core.traction.event;

import com.google.common.eventbus.Subscribe;

import core.traction.Engine;

/**
 * Listens for the one server startup event. Basically like a one-shot listener
 * starting cleanly from the startup.
 */
public abstract class SingleServerStartedEventListener {

  @Subscribe
  public final void onServerStartEvent(final ServerStartedEvent event) {
    // Unregisters before running the hook, so this fires only once even if a second start event is
    // posted.
    Engine.events.unregister(this);
    onServerStarted();
  }

  protected abstract void onServerStarted();
}
