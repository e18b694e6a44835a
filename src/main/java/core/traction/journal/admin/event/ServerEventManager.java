package core.traction.journal.admin.event;

import java.util.Set;

import tsi.sdk.Server_;

/**
 * An admin event manager interface for server-centric event notifications.
 *
 * @param <D> the engine's currently configured database storage type
 */
public interface ServerEventManager<D>
        extends AdminEventManager<D, Server_> {
    /**
     * Save a server property change listener. The given set of property names will be tracked
     * via this listener; the set may be <code>null</code>.
     *
     * @param propertyNames this listener's property names to track
     * @param listener the server change listener
     */
    void addServerChangeListener(Set<String> propertyNames, ServerChangeListener<D> listener);
}
