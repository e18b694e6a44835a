/*
 * Singleton that holds the parsed startup arguments and exposes the individual startup steps the
 * bootstrap calls in turn. setArguments may be called once: it creates the Migrations helper,
 * migrates server properties and may trigger a restart. Most other methods are thin steps:
 * printing version, license, memory and journal info, initializing configuration, starting
 * background services. getArguments throws until setArguments has run.
 * doOtherServerAndJournalMigrations uses the Migrations instance that setArguments creates, so
 * setArguments must run first.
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

	/**
	 * Created eagerly when the class loads; every caller shares this instance.
	 */
	private static final StartupManager instance = new StartupManager();

	public static final StartupManager getInstance() {
		return instance;
	}

	private StartupManager() {

	}

	/**
	 * Volatile so that values set on one thread are seen by others. Null until setArguments.
	 */
	private volatile ArgumentInterpreter args;

	private volatile Migrations migrations;

	/**
	 * Throws IllegalStateException with no message if called before setArguments.
	 */
	public final ArgumentInterpreter getArguments() {
		if (args == null) {
			throw new IllegalStateException();
		}
		return args;
	}

	/**
	 * One-shot: a second call throws even with the same arguments. Migrations is built from these
	 * arguments, and properties are migrated before the restart check.
	 */
	public final void setArguments(final ArgumentInterpreter args) throws IllegalStateException, CannotInitializeException {
		if (this.args != null) {
			throw new IllegalStateException("Already set arguments for StartupManager.");
		}
		this.args = args;
		migrations = new Migrations(args);
		migrations.migrateServerPropertiesOnStartup();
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

	/**
	 * Returns a new SecuritySetup on every call, so its stored password is not shared between
	 * callers.
	 */
	public final SecuritySetup getSecuritySetup(final ArgumentInterpreter a) {
		return new SecuritySetup(a);
	}

	public final HashPasswords getPasswordHasher(final ArgumentInterpreter a) {
		return new HashPasswords(a);
	}

	/**
	 * Any exception from the standard configuration init is wrapped by BootstrapUtil into a
	 * CannotInitializeException.
	 */
	public final void initConfigurationManager() throws CannotInitializeException {
		try {
			ConfigurationManager.initStandard();
		} catch (final Exception e) {
			throw BootstrapUtil.cannotInitializeException(e);
		}
	}

	public final void printTractionCopyrightNotice() {
	}

	public final void applyUserDefaultTimeZone() {
		// Log types refresh their options only when setUserDefaultTimeZone returns true.
		if (BootstrapUtil.setUserDefaultTimeZone()) {
			BuiltInLogType.getAllTypes().forEach(BuiltInLogType::updateOptionsSafe);
		}
	}

	public final void printTractionVersionInfo() {
		Debug.err.println(ServerAdmin.getVersionString());
	}

	/**
	 * Only stored and returned here; other code sets and reads it.
	 */
	private volatile boolean isSafeToAppendRecords = false;

	public final void setIsSafeToAppendRecords(final boolean s) {
		isSafeToAppendRecords = s;
	}

	public final boolean getIsSafeToAppendRecords() {
		return isSafeToAppendRecords;
	}

	/**
	 * The problem banner appears only when the license is not OK. The countdown appears only when
	 * it is OK and has an expiration.
	 */
	public final void testLicense() {

		final CLicenseInfo li = ServerAdmin.getLicenseInfo();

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
		final String rebuild_warning_message = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getRebuildWarningMessage();
		if (rebuild_warning_message != null) {
			Debug.err.println("\n" + rebuild_warning_message);
		}
	}

	public final void logJVMParams() {
		// Print the JVM Params: Processors and Memory.
		final Runtime r = Runtime.getRuntime();
		Debug.log.println("Available Processors: " + r.availableProcessors());
		Debug.log.println("Free Memory (JVM): " + AbstractFile.getFormattedSize(r.freeMemory(), 0));
		Debug.log.println("Used Memory (JVM): " + AbstractFile.getFormattedSize((r.totalMemory() - r.freeMemory()), 0));
		Debug.log.println("Total Memory (JVM): " + AbstractFile.getFormattedSize(r.totalMemory(), 0));
		Debug.log.println("Memory Limit (JVM): " + AbstractFile.getFormattedSize(r.maxMemory(), 0));
		// The configured heap value is multiplied by 1024 twice, e.g. 2048 gives 2147483648 bytes.
		// The long literals keep the product from overflowing int.
		Debug.log.println("Requested Max Heap: " + AbstractFile.getFormattedSize(ServerAdmin.getServerDataInterpreter().getVMMaxHeapSize() * 1024L * 1024L, 0));
	}

	public final void printBasicServerAndJournalInfo() {
		Debug.err.print(ServerAdmin.getServerDataInterpreter().getServerName());

		final String journalName = ServerAdmin.getDbList().getCurrentDisplayName();
		// The default name "Unnamed Journal" is not printed. Either branch ends the line begun by
		// print above.
		if (!Objects.equals(journalName, "Unnamed Journal")) {
			Debug.err.print(" - ");
			Debug.err.println(journalName);
		} else {
			Debug.err.println();
		}

		if (ServerAdmin.getDbList().hasCurrent()) {
			Debug.log.println("Journal Location: " + ServerAdmin.getJournalInfo().getLocation());
		}
	}

	public final void printUserDirectoryInfo() {
		if (ServerAdmin.getDbList().hasCurrent()) {
			final UserDirectory ud = AuthProvider.getCurrentUserDirectory();
			Debug.log.println("User Directory: " + ud.getDisplayName() + " (" + ud.getName() + ")");
		}
	}

	/**
	 * Starts the daemon (if enabled) and the digest, mail and super-user task services. The
	 * project share folders are checked only when WebDAV is not disabled.
	 */
	public final void onStartupInitListenersComplete() {

		ConfigurationManager.getDaemonFactory().startIfEnabled();

		DigestThread.getInstance().start();
		MailThread.getInstance().start();
		SuperUserTaskService.getInstance().start();

		if (!ServerAdmin.getDisableWebDAV()) {
			VerifyProjectShareFolders.ensureProjectShareFoldersExist();
		}
	}

	/**
	 * Order: other server property migrations, password hashing, journal migration, then one
	 * restart check. Needs setArguments to have run first.
	 */
	public final void doOtherServerAndJournalMigrations() throws CannotInitializeException {

		migrations.migrateServerPropertiesOther();

		getPasswordHasher(args).hashAll();

		migrations.migrateJournal();
		restartIfNecessary();
	}

	/**
	 * Restarts only when a migration asked for it, passing whether an index rebuild is also
	 * required.
	 */
	private final void restartIfNecessary() {

		if (migrations.requiresRestart()) {
			ServerAdmin.restart(migrations.requiresRestartWithRebuild());
		}
	}

}
