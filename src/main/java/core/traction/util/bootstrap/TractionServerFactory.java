package core.traction.util.bootstrap;

import core.traction.Engine;
import core.traction.journal.atom.data.ServerDataInterpreter;

import java.util.Objects;

import tsi.admin.DbList;
import tsi.admin.ServerAdmin;

/**
 * Create server instances for any server mode based on type.
 */
public final class TractionServerFactory {
	
	/**
	 * Uses the shared server data and DbList, and reads the RunMode from the startup arguments, so
	 * setArguments must already have run.
	 */
	public static final TractionServerFactory createDefaultInstance() {
		return createInstance(ServerAdmin.getServerDataInterpreter(), DbList
				.getInstance());
	}
	
	/**
	 * Create an instance of this class bound to the specified
	 * <code>DbList</code> instance and the specified
	 * <code>ServerDataInterpreter</code> instance with the
	 * <code>RunMode</code> determined from the startup arguments and the
	 * server configuration.
	 */
	public static final TractionServerFactory createInstance(
			final ServerDataInterpreter serverData, final DbList dbList) {
		// Null inputs fail here rather than later inside RunMode.get.
		Objects.requireNonNull(serverData, "ServerDataInterpreter");
		Objects.requireNonNull(dbList, "DbList");
		return new TractionServerFactory(serverData, dbList,
				RunMode.get(Engine.startup.getArguments(), serverData, dbList));
	}
	
	/**
	 * Create an instance of this class bound to the specified
	 * <code>DbList</code> instance, the specified
	 * <code>ServerDataInterpreter</code> instance and the specified
	 * <code>RunMode</code> instance.
	 */
	public static final TractionServerFactory createInstance(
			final ServerDataInterpreter serverData, final DbList dbList,
			final RunMode mode) {
		Objects.requireNonNull(serverData, "ServerDataInterpreter");
		Objects.requireNonNull(dbList, "DbList");
		Objects.requireNonNull(mode, "RunMode");
		return new TractionServerFactory(serverData, dbList, mode);
	}
	
	private final ServerDataInterpreter serverData;
	private final DbList dbList;
	private final RunMode requestedMode;
	
	private TractionServerFactory(final ServerDataInterpreter serverData,
			final DbList dbList, final RunMode requestedMode) {
		this.serverData = serverData;
		this.dbList = dbList;
		this.requestedMode = requestedMode;
	}
	
	/**
	 * Get the appropriate server based on the requested RunMode.
	 */
	public final TractionServer createTractionServer() {
		// An unavailable mode always yields a server that only exits, whatever its type.
		if (!requestedMode.available()) {
			return new UnavailableRunModeTractionServer(requestedMode);
		}
		// The switch has no default, so adding a TractionServerType constant without a case here
		// fails to compile. NORMAL and TESTING share one implementation.
		final AbstractWebBasedTractionServer server = switch (requestedMode
				.type()) {
			
			case IMPORT_RECORDS -> new FinishRecordsImportTractionServer(
					requestedMode);
			
			case MIGRATE_TO_SLIDE -> new WebdavMigrationTractionServer(
					requestedMode);
			
			case IMPORT_MAILBOX -> new MailboxImportTractionServer(requestedMode);
			
			case INDICES_REBUILD_CONFIGURED -> RebuildIndicesTractionServer
					.forConfigured(requestedMode);
			
			case INDICES_REBUILD_REQUESTED -> RebuildIndicesTractionServer
					.forRequested(requestedMode);
			
			case TEST_INDICES_REBUILD_REQUESTED -> RebuildIndicesTractionServer
					.forTest(requestedMode);
			
			case NORMAL, TESTING -> new NormalTractionServer(requestedMode);
		};
		return server;
	}
}
