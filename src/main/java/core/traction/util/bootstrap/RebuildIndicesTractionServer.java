package core.traction.util.bootstrap;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.OtherUserContext;
import core.traction.server.WebServer;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.AdminRecord_;

/*
 * Special mode used when rebuilding the indices.
 * 
 */
public final class RebuildIndicesTractionServer extends
		AbstractSpecialTractionServer {
	
	private static enum TriggerMode {
		CONFIGURED, REQUESTED;
	}
	
	private static enum RebuildType {
		REAL, TEST;
	}
	
	/**
	 * Resets the persisted rebuild flag to false so a restart does not enter rebuild mode again. A
	 * commit result of 1 is treated as failure; it is only logged, never thrown.
	 */
	public static final void clearRebuildProperty() {
		PropStore serverProps = ServerAdmin.getServerDataInterpreter()
				.getPropStoreForReadWrite(OtherUserContext.forSuper());
		SimpleProperties.saveBoolean(serverProps, "rebuild", false);
		int result = serverProps
				.commitChanges(AdminRecord_.createInstance());
		if (result == 1) {
			Debug.err
					.println("Unable to clear rebuild=true property from Traction.properties.");
		}
	}
	
	/**
	 * Create an instance of this class for the 'rebuild on startup' option.
	 * 
	 * @param requestedMode
	 *            the RunMode the engine is attempting to start with, which can
	 *            be assumed to be
	 *            {@link TractionServerType#INDICES_REBUILD_CONFIGURED} in
	 *            this case
	 */
	public static final RebuildIndicesTractionServer forConfigured(
			RunMode requestedMode) {
		return new RebuildIndicesTractionServer(requestedMode,
				TriggerMode.CONFIGURED, RebuildType.REAL);
	}
	
	/**
	 * Create an instance of this class for the 'rebuild requested' command line
	 * option.
	 */
	public static final RebuildIndicesTractionServer forRequested(
			RunMode requestedMode) {
		return new RebuildIndicesTractionServer(requestedMode,
				TriggerMode.REQUESTED, RebuildType.REAL);
	}
	
	/**
	 * Create an instance of this class for the 'test rebuild requested' command
	 * line option.
	 */
	public static final RebuildIndicesTractionServer forTest(
			RunMode requestedMode) {
		return new RebuildIndicesTractionServer(requestedMode,
				TriggerMode.REQUESTED, RebuildType.TEST);
	}
	
	private final TriggerMode mode;
	private final RebuildType type;
	
	private RebuildIndicesTractionServer(final RunMode requestedMode,
			final TriggerMode mode, final RebuildType type) {
		super(requestedMode);
		this.mode = mode;
		this.type = type;
	}
	
	@Override
	public final TractionServerType getType() {
		// CONFIGURED maps to one type whatever the rebuild type; only REQUESTED is split by REAL
		// and TEST.
		switch (mode) {
			case CONFIGURED:
				return TractionServerType.INDICES_REBUILD_CONFIGURED;
			case REQUESTED:
			default:
				switch (type) {
					case REAL:
						return TractionServerType.INDICES_REBUILD_REQUESTED;
					case TEST:
						return TractionServerType.TEST_INDICES_REBUILD_REQUESTED;
					default:
						// Reached only if a new RebuildType constant is added without a case here.
						throw new MatchException(null, null);
				}
		}
	}
	
	@Override
	protected final WebServer.InitializationParameters getWebServerInitializationParameters() {
		return new IndicesRebuildInitializationParameters();
	}
	
	private final class IndicesRebuildInitializationParameters implements
			WebServer.InitializationParameters {
		
		@Override
		public final WebServer.ServletsMode getServletsMode() {
			return WebServer.ServletsMode.INDICES_REBUILD;
		}
		
		@Override
		public final void onBeforeBindWebServerConnectors()
				throws CannotInitializeException {
		}
		
		/**
		 * Runs only after the connectors are bound, so the rebuild starts with the web server
		 * already listening.
		 */
		@Override
		public final void onAfterBindWebServerConnectors()
				throws CannotInitializeException {
			// The rebuild runs on its own thread so this callback returns at once and the exit
			// monitor can start.
			getRebuildWrapperThread().start();
			
			startExitMonitor();
		}
	}
	
	/**
	 * Create the thread that runs the rebuild once the web server connectors
	 * are bound.
	 */
	private final Thread getRebuildWrapperThread() {
		return new Thread(new Runnable() {
			@Override
			public final void run() {
				doRebuild();
			}
		});
	}
	
	/**
	 * Any exception from the rebuild is logged as fatal and routed to the failure path, so the
	 * thread never dies silently.
	 */
	private final void doRebuild() {
		try {
			Engine.admin.getJournalManager().notifyWebServiceReady();
			handleRebuildSuccess();
		} catch (Exception e) {
			Debug.logFatal(e, "Rebuild FAILED");
			handleRebuildFailure();
		}
	}
	
	private final void handleRebuildSuccess() {
		/*
		 * Clear out the "rebuild" property so the next startup doesn't
		 * rebuild again.
		 */
		clearRebuildProperty();
		
		// A test rebuild shuts down with the one-argument call; a real rebuild passes 3 as a
		// second argument.
		if (type == RebuildType.TEST) {
			Debug.err
					.println("Test rebuild complete. Now restarting server.");
			Engine.shutdown.shutdown(false);
		} else {
			Debug.err.println("Rebuild complete. Now restarting server.");
			Engine.shutdown.shutdown(false, 3);
		}
	}
	
	/**
	 * The rebuild property is cleared on failure too, so a failed rebuild does not repeat on every
	 * startup.
	 */
	private final void handleRebuildFailure() {
		clearRebuildProperty();
		if (type == RebuildType.TEST) {
			Engine.shutdown.shutdown(false);
		} else {
			// A configured rebuild restarts on failure; a requested one sets exit code -1 and
			// waits for a keypress before exiting.
			switch (mode) {
				case CONFIGURED:
					Debug.err
							.println("The server is now restarting.");
					Engine.shutdown.shutdown(false, 3);
					break;
				case REQUESTED:
					Debug.err
							.println("The server is now shutting down.");
					Engine.shutdown.setExitCode(-1);
					Engine.shutdown.exitTractionAfterKeypress();
					break;
			}
		}
	}
}
