package core.traction.journal.admin.event;

import tsi.sdk.Server_;

/**
 * Listener for property changes on the Server instance.
 *
 * @param <D> the engine's currently configured database storage type
 */
public interface ServerChangeListener<D>
        extends PropertyChangeListener<D, Server_> {
}
