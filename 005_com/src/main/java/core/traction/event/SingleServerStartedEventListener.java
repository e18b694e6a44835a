package core.traction.event;

import com.google.common.eventbus.Subscribe;

import tsi.admin.ServerAdmin;

/**
 * Base class to respond to a server start event once, and only once. This class will unregister
 * itself upon receiving the event.
 */
public abstract class SingleServerStartedEventListener {

    @Subscribe
    public final void onServerStartEvent(ServerStartedEvent event) {
        // Unregistering first means the listener runs only once, even if onServerStarted throws.
        ServerAdmin.events.unregister(this);
        onServerStarted();
    }

    protected abstract void onServerStarted();
}
