/*
 * Provides the journal description used when the process runs without a journal: a lazily built
 * singleton rooted at the "db" path, with nearly empty creation details, its own atom, file and
 * processor factories, and a shared admin factory. use() switches DbList into its other-process
 * mode, loads this instance, and installs it and its factories into the Engine globals. Checks
 * such as locking, dirtiness and usability give fixed answers. Meta data, notifications, account
 * activity and search document trackers throw UnsupportedOperationException, so callers must not
 * ask for them here.
 */
package tsi.admin;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.TestResult;

import core.traction.Engine;
import core.traction.journal.JournalDriver;
import core.traction.journal.JournalDriverHolder;
import core.traction.journal.Meta;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.processor.ProcessorFactory;
import core.traction.sdk.AbstractJournal;
import core.traction.sdk.NoJournal;
import core.traction.sdk.live.NotificationRecordManager;
import core.traction.util.bootstrap.CannotInitializeException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import tsi.atom.NoAtomFactory;
import tsi.atom.data.NoJournalData;
import tsi.config.NoJournalConfig;
import tsi.file.FileManager;
import tsi.file.TsiDbFileFactory;
import tsi.sdk.record.processor.NoJournalProcessorFactory;

public final class NoJournalInfo extends
	AbstractSingleFolderJournalInfo<NoJournalInfo> {
	private volatile static NoJournalInfo instance;
	public static final String DEFAULT_DB_PATH = "db";

	private final JournalInfo.CreationDetails noDetails;
	private final NoAtomFactory atoms;
	private final TsiDbFileFactory<NoJournalInfo> files;
	private final NoJournalProcessorFactory processors;

	/**
	 * There is nothing to release, so close() is empty.
	 */
	private static final class NoJournalDriver implements JournalDriver {

		@Override
		public final void close() {
		}

	}

	public static final void use() {
		// Setting the flag first means a DbList loaded afterwards treats this process as running
		// with no journal.
		DbList.forOtherProcess.set(true); // turn off normal current, this
		// process uses no journal
		NoJournalInfo noJournal = getInstance();
		noJournal.load(null);
		noJournal.initEngineForThisJournal();
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static final synchronized NoJournalInfo getInstance() {
		if (instance == null)
			fillInInstance();
		return instance;
	}

	private static final void fillInInstance() {
		NoJournalInfo noJournalInfo = new NoJournalInfo(NoJournalConfig
			.getInstance());
		instance = noJournalInfo;
	}

	private NoJournalInfo(NoJournalConfig config) {
		super(config, DEFAULT_DB_PATH);
		try {
			// The attempt to create the "db" directory ignores failure, so construction still
			// completes.
			FileUtil.checkAndCreateDir(DEFAULT_DB_PATH, "curdb",
				TractionRuntimeException.class);
		} catch (TractionRuntimeException ignore) {
			// failure to create the default directory is ignored
		}

		// All text details are empty except "No Journal", and the date is the construction time.
		noDetails = createSimpleCreationDetails("", "", "No Journal", "", "",
			new Date(), "");

		atoms = new NoAtomFactory(this);
		files = TsiDbFileFactory.createInstance(this);
		processors = new NoJournalProcessorFactory(this);
	}

	@Override
	public final String toString() {
		return "No Journal";
	}

	@Override
	public final CreationDetails getCreationDetails() {
		return noDetails;
	}

	@Override
	public final void ensureDirectoriesExist()
		throws CannotInitializeException {
		// create the drafts directory if it does not exist yet
		String dirbase = suppliedPath;
		// Example: a suppliedPath of "db" gets a separator appended, giving "db" + separator +
		// "drafts". A path that already ends in the separator is used as is.
		if (!dirbase.endsWith(File.separator))
			dirbase += File.separator;
		String dirst = dirbase + "drafts";
		FileUtil.checkAndCreateDir(dirst, dirst,
			CannotInitializeException.class);
	}

	@Override
	public final void initEngineForThisJournal() {

		// set engine references to new journal
		Engine.journal = this;
		// These assignments point the Engine's global journal, atoms, admin, files and processors
		// at the no-journal objects. The two toggles then switch off tokenization and arbitrary
		// index entry type queries.
		Engine.atoms = atoms();
		Engine.admin = admin();
		Engine.files = files();
		Engine.processors = processors();
		Engine.toggleRequiresTokenization(false);
		Engine.toggleCanFullfillArbitraryIndexEntryTypeQuery(false);

		String dirbase = suppliedPath;
		if (!dirbase.endsWith(File.separator))
			dirbase += File.separator;
		// Builds the same drafts path as ensureDirectoriesExist(), so the two must keep the same
		// rule.
		String dirst = dirbase + "drafts";
		FileManager.setDraftDir(dirst);
		FileManager.setDbDir(suppliedPath);

	}

	@Override
	protected final NoJournalData loadJournalData() {
		return new NoJournalData(this);
	}

	@Override
	protected final AbstractJournal<NoJournalInfo> createSdkJournal() {
		return new NoJournal(this);
	}

	@Override
	protected final void appendCustomBasicFeedback(StringBuilder sb, String sep) {
		sb.append("(No journal)");
		sb.append(sep);
	}

	@Override
	public final TestResult canFindAndUse() {
		TestResult ret = new TestResult();
		// Always reports success, since there is no journal to find.
		ret.succeeded = true;
		return ret;
	}

	@Override
	public final JournalDriverHolder<?, ?> getDriverHolder() {
		// Each call returns a new holder whose driver is a NoJournalDriver.
		return new JournalDriverHolder<NoJournalDriver, IOException>() {

			@Override
			protected final NoJournalDriver getInitDriver() {
				return new NoJournalDriver();
			}

		};
	}

	@Override
	public final boolean requiresRebuildAfterCreation() {
		return false;
	}

	@Override
	public final void onAfterJournalInit() {
		// nothing to do
	}

	@Override
	public final boolean isLocked(PrintWriter out) throws IOException {
		// Writes a note to out and reports unlocked. isDirty does the same for the dirty flag.
		out
			.println("No current journal. Skipping lock check.");
		return false;
	}

	@Override
	public final boolean isDirty(PrintWriter out) throws IOException {
		out
			.println("No current journal. Skipping dirty flag check.");
		return false;
	}

	@Override
	public final boolean isRdb() {
		return false;
	}

	@Override
	protected final void printCustomInfo(StringBuilder sb) {
		// nothing to add
	}

	@Override
	public final String getUnlicensedFeatureMessage(CLicenseInfo licenseInfo) {
		// Returns no message for any license.
		return null;
	}

	@Override
	public final DocumentTracker createDocumentTracker(SearchEngine<?, ?> engine,
		boolean rebuild) throws IOException {
		// Fails on every call, since a document tracker needs a real journal.
		throw new UnsupportedOperationException(
			"A journal is required to create an external search index document tracker.");
	}

	@Override
	public final boolean requiresRebuildOnSwitch() {
		return false;
	}

	@Override
	public final NoAtomFactory atoms() {
		return atoms;
	}

	@Override
	public final NoJournalAdminFactory admin() {
		// Returns the shared NoJournalAdminFactory instance rather than a field, unlike atoms(),
		// files() and processors().
		return NoJournalAdminFactory.getInstance();
	}

	@Override
	public final Meta<?, ?, ?, ?, ?, ?> meta() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final TsiDbFileFactory<NoJournalInfo> files() {
		return files;
	}

	@Override
	public final ProcessorFactory<NoJournalInfo> processors() {
		return processors;
	}

	@Override
	public final NotificationRecordManager notificationManager() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final AccountActivityTracker accountActivityTracker() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void loadJournalInfo() {
		// nothing to load
	}

	@Override
	public final boolean isLocked() {
		// This argument-free check also always reports unlocked, but writes no message.
		return false;
	}

}
