/*
 * Process-wide singleton that holds startup state and groups the bootstrap steps: console and log
 * output of version, license, server, journal and JVM memory details, starting background
 * services, and migrations. setArguments must run once before getArguments or
 * doOtherServerAndJournalMigrations, because it creates the Migrations object those later steps
 * use. It also migrates server properties and may restart the server.
 * doOtherServerAndJournalMigrations runs the remaining property migrations, password hashing and
 * the journal migration, then checks for a restart again. The mutable fields are volatile, so a
 * value set on one thread is visible to others.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.util.log.BuiltInLogType;
import com.bralatix.sdk.util.log.Debug;

import core.traction.server.background.DigestThread;
import core.traction.server.background.MailThread;
import core.traction.server.background.SuperUserTaskService;

import java.util.Objects;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.admin.StandardAdminEventListeners;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.file.webdav.slide.VerifyProjectShareFolders;

public final class StartupManager {

	private static final StartupManager instance = new StartupManager();

	public static final StartupManager getInstance() {
		return instance;
	}

	private StartupManager() {
		// prevent instantiation
	}
	
	/**
	 * Created by setArguments and null before then, so restartIfNecessary and
	 * doOtherServerAndJournalMigrations depend on setArguments having run first.
	 */
	private volatile Migrations migrations;

	private volatile ArgumentInterpreter args;
	
	/**
	 * Throws instead of returning null, so a caller that runs before setArguments (such as
	 * TractionServerFactory.createInstance) fails immediately.
	 */
	public final ArgumentInterpreter getArguments() {
		if (args == null)
			throw new IllegalStateException("Startup arguments not yet set.");
		return args;
	}

	public final void setArguments(ArgumentInterpreter args)
			throws IllegalStateException, CannotInitializeException {
		// A second call is rejected. args is assigned before the migrations run, so it stays set
		// even if migration throws CannotInitializeException.
		if (this.args != null) {
			throw new IllegalStateException(
					"Already set arguments for StartupManager.");
		}
		this.args = args;
		this.migrations = new Migrations(args);
		
		migrations.migrateServerPropertiesOnStartup();
		
		// The startup property migration may require a restart, and this check happens before any
		// server is created.
		restartIfNecessary();
	}
	
	public final RemoveFiles getFileRemover() {
		return RemoveFiles.getInstance();
	}
	
	public final ModifyFiles getFileModifier() {
		return ModifyFiles.getInstance();
	}

	public final void registerStandardAdminEventListeners() {
		StandardAdminEventListeners.initAll();
	}

	public final SecuritySetup getSecuritySetup(ArgumentInterpreter a) {
		return new SecuritySetup(a);
	}

	public final HashPasswords getPasswordHasher(ArgumentInterpreter a) {
		return new HashPasswords(a);
	}

	public final void initConfigurationManager()
			throws CannotInitializeException {
		try {
			ConfigurationManager.initStandard();
		} catch (Exception e) {
			throw BootstrapUtil.cannotInitializeException(e);
		}
	}
	
	public final void printTractionCopyrightNotice() {
	}
	
	public final void applyUserDefaultTimeZone() {
		if (BootstrapUtil.setUserDefaultTimeZone()) {
			BuiltInLogType.getAllTypes()
					.forEach(BuiltInLogType::updateOptionsSafe);
		}
	}

	public final void printTractionVersionInfo() {
		Debug.err.println(ServerAdmin.getVersionString());
	}
	
	/**
	 * Defaults to false until a caller sets it.
	 */
	private volatile boolean isSafeToAppendRecords = false;
	
	public final void setIsSafeToAppendRecords(boolean val) {
		isSafeToAppendRecords = val;
	}
	
	public final boolean getIsSafeToAppendRecords() {
		return isSafeToAppendRecords;
	}

	/**
	 * The problem description is framed with asterisks only when the license is not OK. The
	 * countdown is printed only for an OK license that has an expiration.
	 */
	public final void testLicense() {
		CLicenseInfo li = ServerAdmin.getLicenseInfo();
		if (!li.isOK()) {
			Debug.err.println();
			Debug.err.println("*** " + li.getProblemDescription() + " ***");
			Debug.err.println();
		}
		Debug.err.println(li.getInfoDisplay("\n"));
		if (li.isOK() && li.hasExpiration()) {
			Debug.err.println(li.getCountdownDisplay());
		}
	}

	public final void printRebuildWarningMessage() {
		String rebuild_warning_message = ServerAdmin.getJournalInfo()
				.getJournalDataInterpreter().getRebuildWarningMessage();
		if (rebuild_warning_message != null) {
			Debug.err.println("\n" + rebuild_warning_message);
		}
	}

	public final void logJVMParams() {
		Runtime r = Runtime.getRuntime();

		Debug.log.println("Available Processors: " + r.availableProcessors());

		Debug.log.println("Free Memory (JVM): "
				+ AbstractFile.getFormattedSize(r.freeMemory(), 0));
		// Used memory is total minus free; for example, a 512 MB heap with 200 MB free logs 312 MB
		// used.
		Debug.log.println("Used Memory (JVM): "
				+ AbstractFile.getFormattedSize(
						r.totalMemory() - r.freeMemory(), 0));
		Debug.log.println("Total Memory (JVM): "
				+ AbstractFile.getFormattedSize(r.totalMemory(), 0));

		// Logging the JVM's real heap ceiling next to the configured value makes a mismatch
		// visible. For example, a configured 1024 becomes 1024 × 1048576 = 1073741824 bytes before
		// formatting.
		Debug.log.println("Memory Limit (JVM): "
				+ AbstractFile.getFormattedSize(r.maxMemory(), 0));
		// the configured max heap is in megabytes
		Debug.log.println("Requested Max Heap: "
				+ AbstractFile.getFormattedSize(ServerAdmin
						.getServerDataInterpreter().getVMMaxHeapSize()
						* 1048576L, 0));
	}

	public final void printBasicServerAndJournalInfo() {
		Debug.err.print(ServerAdmin.getServerDataInterpreter().getServerName());
		String journalName = ServerAdmin.getDbList().getCurrentDisplayName();
		// The journal name is appended after " - " unless it is the default "Unnamed Journal";
		// either way the line is ended.
		if (!Objects.equals(journalName, "Unnamed Journal")) {
			Debug.err.print(" - ");
			Debug.err.println(journalName);
		} else {
			Debug.err.println();
		}
		// The location is logged only when a current journal exists, the same guard used in
		// printUserDirectoryInfo.
		if (ServerAdmin.getDbList().hasCurrent()) {
			Debug.log
					.println("Journal Location: "
							+ ServerAdmin.getJournalInfo().getLocation());
		}
	}

	public final void printUserDirectoryInfo() {
		if (ServerAdmin.getDbList().hasCurrent()) {
			UserDirectory ud = AuthProvider.getCurrentUserDirectory();
			Debug.log.println("User Directory: " + ud.getDisplayName() + " ("
					+ ud.getName() + ")");
		}
	}
	
	/**
	 * Starts the daemon when enabled, then the digest, mail and super-user task services. Project
	 * share folders are checked only when WebDAV is not disabled.
	 */
	public final void onStartupInitListenersComplete() {
		ConfigurationManager.getDaemonFactory().startIfEnabled();

		DigestThread.getInstance().start();

		MailThread.getInstance().start();

		SuperUserTaskService.getInstance().start();

		/*
		 * Make sure the project share folders exist.
		 */
		if (!ServerAdmin.getDisableWebDAV()) {
			VerifyProjectShareFolders.ensureProjectShareFoldersExist();
		}
	}
	
	/**
	 * Requires setArguments to have run, otherwise migrations is null. The restart check comes
	 * last, so a restart happens only after all three steps are done.
	 */
	public final void doOtherServerAndJournalMigrations()
			throws CannotInitializeException {
		migrations.migrateServerPropertiesOther();
		
		HashPasswords hashPasswords = getPasswordHasher(args);
		hashPasswords.hashAll();
		
		migrations.migrateJournal();
		
		restartIfNecessary();
	}
	
	/**
	 * requiresRestartWithRebuild is passed to ServerAdmin.restart to choose whether the restart
	 * includes a rebuild.
	 */
	private final void restartIfNecessary() {
		if (migrations.requiresRestart())
			ServerAdmin.restart(migrations.requiresRestartWithRebuild());
	}
}
