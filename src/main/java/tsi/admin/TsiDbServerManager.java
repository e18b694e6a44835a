/*
 * Supplies the server-level event manager and answers whether the server configuration can be
 * written. That answer is cached through a Guava memoizing supplier, so repeated checks within the
 * expiry do not query ServerAdmin again.
 */
package tsi.admin;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import core.traction.journal.admin.ServerManager;
import core.traction.journal.admin.event.AbstractServerEventManager;
import core.traction.journal.admin.event.ServerEventManager;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class TsiDbServerManager implements ServerManager<NoDbManager> {

    private final AbstractServerEventManager<NoDbManager> events = new AbstractServerEventManager<NoDbManager>();

    /**
     * The supplier calls canWriteProps on first use and again after each expiry; until then, a
     * change in writability is not seen.
     */
    private final Supplier<Boolean> canWritePropsSupplier = Suppliers.memoizeWithExpiration(this::canWriteProps, 60, TimeUnit.SECONDS);

    TsiDbServerManager() {
    }

    @Override
    public final ServerEventManager<NoDbManager> events() {
        return events;
    }

    @Override
    public final void initStandardServerChangeListener(Set<String> propertyNames) {
        // Registers the standard listener for exactly the given property names.
        events().addServerChangeListener(propertyNames, StandardAdminEventListeners.getServerChangeListener());
    }

    @Override
    public final boolean canWriteServerProperties() {
        // The cached canWriteConfiguration value, up to 60 seconds old.
        return canWritePropsSupplier.get();
    }

    private final Boolean canWriteProps() {
        return ServerAdmin.getServerData().canWriteConfiguration();
    }
}
