/*
 * Builds the single TractionServer for this process and stores it in Engine.traction. A second
 * call fails once it is set. Before choosing a server it removes and modifies files and applies
 * exit-keypress and debug settings. Then it loads the journal and engine, and initializes
 * configuration, auth providers, time zone and WebDAV status. RunMode then picks the
 * implementation. Any exception is passed to BootstrapUtil.handleFatalInitException and rethrown
 * as a TractionRuntimeException.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.ServerDataInterpreter;

import tsi.admin.DbList;
import tsi.admin.ServerAdmin;
import tsi.auth.AuthProviderSet;

public final class TractionServerFactory {

	/*
	 * Main initialisation for the server engine.
	 */
	public static final TractionServer setUpAndCreate() {
		if (Engine.traction != null) {
			throw new IllegalStateException("The TractionServer instance has already been created.");
		}
		try {
			final TractionServerFactory factory = new TractionServerFactory();
			factory.beforeAnythingElse();
			final TractionServer traction = factory.createTractionServer();
			// Publishes the new server to Engine.traction in the same statement that returns it.
			return (Engine.traction = traction);
		} catch (final Exception e) {
			BootstrapUtil.handleFatalInitException(e);
			throw new TractionRuntimeException("Fatal exception during server bootstrapping.", e);
		}
	}

	/**
	 * Both fields are read when the factory is constructed, before beforeAnythingElse runs.
	 */
	private final ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();

	private final DbList dbList = DbList.getInstance();

	private TractionServerFactory() {

	}

	private final TractionServer createTractionServer() {

		final RunMode mode = RunMode.get(Engine.startup.getArguments(), serverData, dbList);

		Debug.log.println("Running in mode: " + mode);

		// An unavailable mode gets a placeholder server whose run exits after a keypress.
		if (!mode.available()) {
			return new UnavailableRunModeTractionServer(mode.type());
		}

		// Every TractionServerType constant is covered, with NORMAL and FAKE sharing one class.
		// The rebuild variants come from RebuildIndicesTractionServer factory methods.
		final TractionServer ret = switch (mode.type()) {
			case NORMAL, FAKE -> new NormalTractionServer();
			case MIGRATE_TO_SLIDE -> new WebdavMigrationTractionServer();
			case IMPORT_RECORDS -> new FinishRecordsImportTractionServer();
			case IMPORT_MAILBOX -> new MailboxImportTractionServer();
			case INDICES_REBUILD_CONFIGURED -> RebuildIndicesTractionServer.forConfigured();
			case INDICES_REBUILD_REQUESTED -> RebuildIndicesTractionServer.forRequested();
			case TEST_INDICES_REBUILD_REQUESTED -> RebuildIndicesTractionServer.forTest();
		};

		return ret;
	}

	/*
	 * Perform certain actions that must be done before anything else.
	 */
	private final void beforeAnythingElse() throws CannotInitializeException {

		fixEnvironment();

		loadJournalAndEngine();

		afterLoadJournal();

	}

	private final void loadJournalAndEngine() throws CannotInitializeException {

		final JournalInfo<?> ji = ServerAdmin.getJournalInfo();

		ji.load(BootstrapUtil.NO_OP_ON_SUCCESS_CANNOT_INITIALIZE_EXCEPTION_ON_FAILURE);

		Debug.err.println("Starting Traction TeamPage: " + ji);

		// The engine is set up for this journal only after load has completed.
		ji.initEngineForThisJournal();

		Engine.admin.registerDataCacheStats();

	}

	private final void afterLoadJournal() throws CannotInitializeException {

		Engine.startup.initConfigurationManager();
		Engine.startup.printTractionCopyrightNotice();

		// Auth providers are initialized after the configuration manager has been set up.
		AuthProviderSet.init(ServerAdmin.getJournalInfo());

		Engine.startup.applyUserDefaultTimeZone();

		// Initialize the WebDAVStatus object with the current status of WebDAV.
		ServerAdmin.setWebDAVStatus();
	}

	private final void fixEnvironment() {
		Engine.startup.getFileRemover().run();
		Engine.startup.getFileModifier().modifyConfigurationFiles();

		// getArguments throws IllegalStateException unless StartupManager.setArguments ran before
		// setUpAndCreate.
		final ArgumentInterpreter args = Engine.startup.getArguments();

		Engine.shutdown.setRequireExitKeypress(args.requireExitKeypress);

		// Apply the requested debug modes.
		if (args.debug) {
			Debug.setDashDebugModes(args.debuglevel);
		}
	}

}
