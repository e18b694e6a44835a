package core.traction.journal.admin.event;

import java.util.Set;

import tsi.sdk.Server_;

/**
 * An abstract server implementation of AdminEventManager. Includes the addition of
 * server listeners for notifications.
 *
 * @param <D> the engine's currently configured database storage type
 */
public class AbstractServerEventManager<D>
        extends AbstractAdminEventManager<D, Server_, ServerChangeListener<D>>
        implements ServerEventManager<D> {
    @Override
    public void addServerChangeListener(Set<String> propertyNames, ServerChangeListener<D> listener) {
        // Server listeners get only property changes; there is no server-specific event type.
        addChangeListener(propertyNames, listener);
    }
}
