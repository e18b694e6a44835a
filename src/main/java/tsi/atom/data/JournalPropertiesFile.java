/*
 * Binds a journal's db.properties file, located under the journal's path, to AtomPropertiesFile
 * with journal-specific meters, comment and log label. getInstance loads the file with the
 * traction multiline encoding and caching enabled, and times the read.
 */
package tsi.atom.data;

import com.bralatix.sdk.util.ConcurrentPropertiesFile;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.meter.Meter;

import java.io.File;
import java.io.IOException;

import tsi.admin.TsiDbJournalInfo;

public final class JournalPropertiesFile extends AtomPropertiesFile {

	public static final String DB_PROP_COMMENT = "Journal properties";

	public static final String DB_PROP_FILE = "db.properties";


	/**
	 * Get the journal properties for the given journal.
	 */
	public static final JournalPropertiesFile getInstance(TsiDbJournalInfo ji) throws IOException {
		// The initial read is timed on the same meter that reload uses, so first loads and reloads
		// are counted together.
		return new JournalPropertiesFile(loadProperties(getPropertiesFile(ji), ConcurrentPropertiesFile.EncodingStyle.DEFAULT_WITH_TRACTION_MULTILINE, true, null, Meter.atomDataJournalPropsRead.getTimer()));
	}

	public static final File getPropertiesFile(TsiDbJournalInfo ji) {
		return new File(getPropertiesFileName(ji));
	}

	public static final String getPropertiesFileName(TsiDbJournalInfo ji) {
		// For a journal path "j1" this gives "j1" plus the platform separator plus
		// "db.properties", for example j1/db.properties on Unix.
		return ji.getPath() + File.separator + JournalPropertiesFile.DB_PROP_FILE;
	}

	private JournalPropertiesFile(ConcurrentPropertiesFile props) {
		super(props);
	}

	@Override
	public final String toString() {
		return "Journal properties file " + targetToString();
	}

	@Override
	protected final Meter getMeterForLoad() {
		return Meter.atomDataJournalPropsRead;
	}

	@Override
	protected final Timer getTimerForSaveChanges() {
		return Meter.atomDataJournalPropsWrite.getTimer();
	}

	@Override
	protected final String getPropertiesFileComment() {
		return JournalPropertiesFile.DB_PROP_COMMENT;
	}

	@Override
	protected final String getLogDescription() {
		return "Journal properties file";
	}

}
