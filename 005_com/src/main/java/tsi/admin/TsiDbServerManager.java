package tsi.admin;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import core.traction.journal.admin.ServerManager;
import core.traction.journal.admin.event.AbstractServerEventManager;
import core.traction.journal.admin.event.ServerEventManager;

import java.util.concurrent.TimeUnit;

/**
 * Workhorse object for the TraC ServerAdmin.
 */
public final class TsiDbServerManager
implements ServerManager<NoDbManager> {

	// **********************************************************************
	// ******* Member variables for main class.                        ******
	// **********************************************************************

	private final AbstractServerEventManager<NoDbManager> events = new AbstractServerEventManager<NoDbManager>();
	// Cache whether the server configuration is writable, refreshed every 60 seconds.
	private final Supplier<Boolean> canWritePropsSupplier = Suppliers.memoizeWithExpiration(
		this::canWriteProps, 60l, TimeUnit.SECONDS);

	// **********************************************************************
	// ******* Handle static and instance initialization.              ******
	// **********************************************************************

	@SuppressWarnings("unchecked")
	protected TsiDbServerManager() {
	}

	// **********************************************************************
	// ******* Provide data on the state of the TeamPage            ******
	// ******* journal whose data this class manages.                 ******
	// **********************************************************************

	@Override
	public final ServerEventManager<NoDbManager> events() {
		return this.events;
	}

	// **********************************************************************
	// ******* Other API methods from ServerManager                   ******
	// **********************************************************************

	@Override
	public final void initStandardServerChangeListener(final String[] propertyNames) {
		this.events().addServerChangeListener(
			propertyNames,
			StandardAdminEventListeners.getServerChangeListener());
	}

	@Override
	public final boolean canWriteServerProperties() {
		// Answer can be up to 60 seconds old; a change to the configuration's writability shows up
		// only after the cached value expires.
		return this.canWritePropsSupplier.get().booleanValue();
	}

	private final Boolean canWriteProps() {
		return Boolean.valueOf(ServerAdmin.getServerData().canWriteConfiguration());
	}

}
