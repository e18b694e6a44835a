/*
 * File factory for split-XML journals, built only by createInstance around a SplitXmlJournalInfo
 * that is passed to AbstractFileFactory. Its temp-file operations return fixed values: null for
 * lookups, paths, imports, stats and deletions, false from isTempFilePath, and an empty iterator
 * from getTempFileNames.
 */
package tsi.journal.splitxml;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.FileTooLargeMessageException;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;

import core.traction.journal.atom.User_;
import core.traction.journal.file.AbstractFileFactory;
import core.traction.journal.file.TemporaryFilesStats;
import core.traction.journal.record.TempFileRecord;
import core.traction.sdk.file.AbstractTempFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import tsi.journal.splitxml.admin.SplitXmlJournalInfo;

public class SplitXmlFileFactory extends AbstractFileFactory<SplitXmlJournalInfo> {

	public static final SplitXmlFileFactory createInstance(SplitXmlJournalInfo journalInfo) {
		return (new SplitXmlFileFactory(journalInfo));
	}

	private SplitXmlFileFactory(SplitXmlJournalInfo journalInfo) {
		super(journalInfo);
	}
	
	@Override
	public final AbstractTempFile getExistingTempFile(IFileData metadata) {
		return (null); // FIXME
	}

	@Override
	public final String getTempFilePath(String filePath) {
		return (null); // FIXME
	}

	@Override
	public final boolean isTempFilePath(String filePath) {
		return (false); // FIXME
	}

	@Override
	public final AbstractTempFile importTempFile(TempFileRecord tempFileRecord) throws IOException {
		return (null); // FIXME
	}

	@Override
	public final TemporaryFilesStats getTemporaryFilesStats(Context journal) {
		return (null); // FIXME
	}

	@Override
	public final FileCollectionStats deleteUnreferencedTempFiles(Context jreq, Date cutOffDate) {
		return (null); // FIXME
	}

	/**
	 * Overload that takes an age and a time unit instead of a cut-off date; it returns null
	 * directly and does not turn the age into a date or call the other overload.
	 */
	@Override
	public FileCollectionStats deleteUnreferencedTempFiles(Context ctx, int maxAge, TimeUnit ageUnit) {
		return (null); // FIXME
	}

	@Override
	public Iterator<String> getTempFileNames() {
		// Collections.emptyIterator has no elements, so hasNext is false at once and callers that
		// loop over temp file names do no work.
		return (Collections.emptyIterator());
	}

	@Override
	protected final AbstractTempFile createNewTempFile(InputStream fileDataInputStream, FileData metadata, boolean enforceFileSizeLimit, User_ user, String provisionalContext, String tempFileToken) throws IOException, FileTooLargeMessageException {
		// Returns null without reading fileDataInputStream, so the stream is neither consumed nor
		// closed here and stays with the caller.
		return (null); // FIXME
	}

}
