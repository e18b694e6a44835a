/*
 * Runs a Traction server's startup sequence and then its service. run() performs the shared
 * initialization in beforeRunningService, hands control to the subclass's runService, and calls
 * afterRunningService once the try block ends or either caught exception has been dealt with.
 * Subclasses supply runService, afterRunningService and onSecurityReady; onSecurityReady is called
 * after the security setup has done its tests and imports. A one-shot listener registered in the
 * constructor sets serverStarted on the first ServerStartedEvent, and isReadyToGenerateViews
 * reports that flag. Startup creates the exit monitor, and the caller must then either start it or
 * ignore it.
 */
package core.traction.util.bootstrap;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.ServerStartedEvent;
import core.traction.journal.JournalInitializedEvent;
import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.sdk.db.DbConnectionFactory;
import core.traction.util.shutdown.ExitMonitor;

import java.util.concurrent.atomic.AtomicBoolean;

import tsi.admin.DbList;
import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.auth.AuthProviderSet;
import tsi.cache.CacheManager;
import tsi.cache.CacheableClasses;
import tsi.config.ConfigurationManager;
import tsi.file.HardCodedDefaultProfilePictureData;
import tsi.module.TractionModuleServlet;
import tsi.sdk.props.LogoImageProperty;
import tsi.util.MimeUtil;

public abstract class AbstractAvailableTractionServer extends AbstractTractionServer {

	/**
	 * Set only by the listener from serverStartedListener. An AtomicBoolean lets threads other
	 * than the one that posted the event see the change.
	 */
	private final AtomicBoolean serverStarted = new AtomicBoolean(false);

	/**
	 * Null until beforeRunningService creates it. startExitMonitor needs it to be set, and both
	 * startExitMonitor and ignoreExitMonitor clear it, so only one of them should be called, and
	 * only once, after startup.
	 */
	private volatile ExitMonitor exitMonitor;

	protected AbstractAvailableTractionServer() {
		// The listener is registered at construction so that it is already in place when a
		// ServerStartedEvent is posted during or after run.
		ServerAdmin.events.register(serverStartedListener());
	}

	/**
	 *
	 * {@inheritDoc}
	 *
	 */
	@Override
	public final void run() {
		ensureUsedOnce();
		try {
			beforeRunningService();
			runService();
		} catch (FirstStartupAfterRequestedRebuildException e) {
			Debug.log.println("(Immediate shutdown on first startup following rebuild requested.)");
		}
		catch (Exception e) {
			// Any other failure is reported and logged, and the exit code is set to -1.
			BootstrapUtil.handleFatalInitException(e);
		}
		afterRunningService();
	}
	
	protected abstract void runService();

	protected abstract void afterRunningService();

	public final void startExitMonitor() {
		exitMonitor.start();
		exitMonitor = null;
	}

	public final void ignoreExitMonitor() {
		exitMonitor = null;
	}

	/**
	 * The order of steps matters. The instance lock is taken before the journal is initialized.
	 * onSecurityReady runs before journal initialization. The exit-after-rebuild check comes only
	 * after initialize, so the rebuild has finished before startup stops.
	 */
	private final void beforeRunningService() throws CannotInitializeException {
		final ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
		final DbList dbList = DbList.getInstance();
		CacheableClasses.initProfilesForNormalService();
		// Database connections are set up only when the database list has a current entry.
		if (dbList.hasCurrent())
			DbConnectionFactory.initialize(serverData.getPropertiesWithDefaults());
		if (getType().isImport())
			AuthProviderSet.toggleRebuildOrRecordsImportMode(true);
		AuthProvider.getUserDirectory().getPermissionsManager();
		Engine.startup.printTractionVersionInfo();
		Engine.startup.testLicense();

		Engine.startup.printRebuildWarningMessage();
		final ArgumentInterpreter arguments = Engine.startup.getArguments();
		final GetProperty2 bootstrapProps = ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
		exitMonitor = Engine.shutdown.getExitMonitor(arguments, bootstrapProps);
		// A failed lock reaches this method as a CannotInitializeException thrown from the
		// handler. With -ignorelockfile, no lock is taken and only a warning is printed.
		if (!arguments.ignorelockfile)
			Engine.admin.getJournalManager().getLockManager().lockInstance(BootstrapUtil.NO_OP_ON_SUCCESS_CANNOT_INITIALIZE_EXCEPTION_ON_FAILURE);
		else
			Engine.admin.getJournalManager().getLockManager().printIgnoreLockWarning();

		Engine.startup.registerStandardAdminEventListeners();
		final SecuritySetup securitySetup = Engine.startup.getSecuritySetup(arguments);
		securitySetup.doTestsAndImports();
		onSecurityReady(securitySetup);
		System.err.println("");
		Debug.err.println("Initializing server...");
		Engine.startup.logJVMParams();
		MimeUtil.init();
		HardCodedDefaultProfilePictureData.init();
		LogoImageProperty.initFactoryDefault();
		CacheManager.updateRuntimeCacheSize();
		// Any value for cachetest, even an empty one, turns the servlet cache on. Only a missing
		// property leaves it alone.
		if (SimpleProperties.loadString(bootstrapProps, "cachetest", null) != null)
			TractionModuleServlet.setCacheOn();
		Engine.admin.getJournalManager().initialize(this, bootstrapProps);
		if (getType() == TractionServerType.NORMAL && arguments.exitAfterRebuild)
			throw new FirstStartupAfterRequestedRebuildException();

		onJournalInitialized();
		doJournalMigrations();
		// The properties are read again without defaults, so a missing defaultencoding passes null
		// to setExternalEncoding.
		final String enc = SimpleProperties.loadString(ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults(),
        		"defaultencoding", null);
		Encoding.setExternalEncoding(enc);
		ServerAdmin.getJournalInfo().onAfterJournalInit();
	}

	private final void doJournalMigrations() throws CannotInitializeException {
		Engine.startup.doJournalMigrations();
	}

	protected abstract void onSecurityReady(final SecuritySetup securitySetup);

	/**
	 * When there is no current journal, none of these journal-dependent steps run and no
	 * JournalInitializedEvent is posted.
	 */
	private void onJournalInitialized() {
		if (ServerAdmin.hasCurrentJournal()) {
			ServerAdmin.events.post(new JournalInitializedEvent());
			Engine.meta.initializeRapidSelector();
			ConfigurationManager.getIndexEntryTypes().initializeJournalDependentQueryTypes();
		}
	}

	@Override
	public final boolean isReadyToGenerateViews() {
		return serverStarted.get();
	}

	private final Object serverStartedListener() {
		return new Object() {
			@Subscribe
			public final void onServerStarted(ServerStartedEvent event) {
				serverStarted.set(true);
				// The listener unregisters itself after the first event, so serverStarted never
				// changes again.
				ServerAdmin.events.unregister(this);
			}
		};
	}
}
