/*
 * Streams JournalRecords out of a JAR of record batches, reading its entries in order through one
 * JarInputStream. Construction reads ahead to the first record; next hands out the buffered record
 * and reads ahead again, so hasNext only checks whether a record is buffered. While scanning, the
 * first entry may be the stats file, and that entry or the one after it may be the reader data
 * file; when either is absent, empty defaults are used instead. Every other non-directory entry is
 * parsed as a Records batch, and batches that fail to parse or hold no records are skipped. close
 * releases the stream.
 */
package core.traction.journal.record.log;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.Records;
import core.traction.util.journal.TsiDbReader;
import core.traction.util.journal.TsiDbReaderData;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public final class RecordLogJarReader extends RecordLog {
	
	/**
	 * A blank path is rejected before delegating to the File overload.
	 */
	public static final RecordLogJarReader createInstance(String jarFilePath) throws IOException {
		StringUtil.checkNotBlankX(jarFilePath, "JAR file path");
		return createInstance(new File(jarFilePath));
	}
	public static final RecordLogJarReader createInstance(File jarFile) throws IOException {
		Objects.requireNonNull(jarFile, "JAR file");
		
		// The constructor already reads the first batch, so if it throws a RuntimeException the
		// stream it was given is closed here before the exception is rethrown.
		var jarFileInput = new JarInputStream(JavaFileUtil.getBufferedInputStream(jarFile));
		try {
			return new RecordLogJarReader(jarFile, jarFileInput);
		} catch (RuntimeException e) {
			IOUtil.close(jarFileInput);
			throw e;
		}
	}

	private final File jarFile;
	private final JarInputStream jarFileInput;
	
	/**
	 * Iterator over the batch now being consumed; it stays null until a non-empty batch has been
	 * found.
	 */
	private Iterator<JournalRecord> currentBatch;
	/**
	 * The read-ahead record; null means no further record was found.
	 */
	private JournalRecord next;
	
	/**
	 * Either loaded from the stats entry or set to empty defaults while scanning, and also set
	 * empty at the end of the JAR, so a constructed reader always has stats.
	 */
	private RecordLogStats stats;
	private TsiDbReaderData readerData;
	
	private RecordLogJarReader(File jarFile, JarInputStream jarFileInput) {
		this.jarFile = jarFile;
		this.jarFileInput = jarFileInput;
		
		// Reading ahead here makes hasNext correct before the first next call and fills in stats.
		findFirst();
	}
	
	@Override
	public final void close() {
		IOUtil.close(jarFileInput);
	}
	
	@Override
	public final boolean hasNext() {
		return next != null;
	}

	@Override
	public final JournalRecord next() {
		// The buffered record is returned only after the reader has moved on, so hasNext then
		// describes the following record.
		var ret = next;
		findNext();
		return ret;
	}

	@Override
	public final RecordLogStats getStats() {
		return this.stats;
	}
	
	@Override
	public final String getLocation() {
		return jarFile.getPath();
	}
	
	/**
	 * Finds and loads the next non-empty record file within the JAR file. This function
	 * will not return or set up records that are empty (ie., contain no records).
	 */
	private final boolean findNextNonEmptyBatch() {
			
		try {
			
			// Entries are consumed until one yields a batch with at least one record or the JAR
			// has no more entries.
			while (true) {
				final var entry = jarFileInput.getNextJarEntry();
				if (entry == null) {
					// Covers a JAR with no entries at all, where entryWasStats never ran.
					if (stats == null) this.stats = RecordLogStats.emptyInstance();
					return false;
				} else if (entryWasStats(entry)) {
					// control file was processed; loop for the next entry
				} else if (entryWasData(entry)) {
					// control file was processed; loop for the next entry
				} else if (entryContainedBatch(entry)) {
					return true;
				} else {
					// empty entry; loop for the next entry
				}			
			}
			
		} catch (Exception e) {
			Debug.logError(e, "Unexpected problem finding the next non-empty record batch in the JAR file " + jarFile);
			// Checked exceptions, such as an IOException from getNextJarEntry, are logged and then
			// rethrown wrapped in a RuntimeException.
			if (e instanceof RuntimeException) throw (RuntimeException) e;
			else throw new RuntimeException(e);
		}			
		
	}
	
	/**
	 * Only the first entry can be the stats file: after that entry, stats is set either by loading
	 * or by defaulting, and this method returns false.
	 */
	private final boolean entryWasStats(JarEntry entry) {
		if (stats != null) return false;
		else if (!RecordLogJarWriter.isStatsFile(entry.getName())) {			
			// the JAR has no stats file; use empty stats
			this.stats = RecordLogStats.emptyInstance();
			return false;
		}
		else {
			this.stats = RecordLogStats.xml.load(getReaderForLoading(), Debug.log);
			return true;
		}
	}
	
	/**
	 * Reached only for entries not taken as stats, so reader data is recognized only in the first
	 * entry or the entry right after the stats file.
	 */
	private final boolean entryWasData(JarEntry entry) {
		if (readerData != null) return false;
		else if (!TsiDbReader.isDataFile(entry.getName())) {			
			// the JAR has no reader data file; use empty reader data
			this.readerData = new TsiDbReaderData();
			return false;
		}
		else {
			this.readerData = TsiDbReaderData.xml.load(getReaderForLoading(), Debug.log);
			return true;
		}
	}
	
	private final boolean entryContainedBatch(JarEntry entry) {
		if (entry.isDirectory()) {
			return false;
		} else {
			// JarInputStream is positioned at the content of the entry just returned, so the load
			// reads that entry; a null result is logged and the entry is skipped.
			final var records = getRecords(entry);
			if (records == null) {
				Debug.log.println("There was a problem deserializing the Records in " + entry.getName() + " in the file " + jarFile.getPath());							
				return false;
			} else {
				final var candidate = records.iterator();
				if (candidate.hasNext()) {
					this.currentBatch = candidate;
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Reads whatever entry the shared stream is positioned at, which is the entry last returned by
	 * getNextJarEntry.
	 */
	private final Records getRecords(JarEntry entry) {
		return Records.xml.load(getReaderForLoading(), Debug.log);	
	}
	
	private final void findFirst() {
		// When no non-empty batch exists, next stays null and hasNext is false from the start.
		if (findNextNonEmptyBatch()) this.next = currentBatch.next();
	}
	
	private final void findNext() {
		// When the current batch runs out, the reader moves to the next non-empty batch; that
		// batch is known to have at least one record, so the currentBatch.next call below can
		// return it.
		if (!currentBatch.hasNext() && !findNextNonEmptyBatch()) this.next = null;
		else this.next = currentBatch.next();
	}
	
	private final Reader getReaderForLoading() {
		// Each call wraps the shared JAR stream in a new UTF-8 reader that reads from the current
		// entry.
		return IOUtil.getBufferedUtf8Reader(jarFileInput);
	}
	
	
	
	
}
