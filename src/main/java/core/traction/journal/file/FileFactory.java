/*
 * Contract for creating, finding, importing, counting and deleting temporary files, plus a nested
 * parameter type that describes a new temp file. Callers build a TempFileParameters, for example a
 * SimpleTempFileParameters, and pass it to createNewTempFile. Existing temp files are looked up by
 * path, by metadata, or by name through a default method that prefixes a fixed drafts directory.
 * The stats and deletion methods take a journal Context.
 */
package core.traction.journal.file;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.FileTooLargeMessageException;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;

import core.traction.journal.atom.User_;
import core.traction.journal.record.TempFileRecord;
import core.traction.sdk.file.AbstractTempFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public interface FileFactory {
	public AbstractTempFile getExistingTempFile (   String path);
	/**
	 * For the name "a.txt" the default builds "/db/drafts/a.txt" and delegates to
	 * getExistingTempFile(String), so implementations that keep temp files elsewhere must override
	 * it.
	 */
	public default AbstractTempFile getExistingTempFileByName (String tempFileName) {
		// Calls the overload taking a database path.
		// Default implementation assumes all temp files live in /db/drafts and are identified by their name.
		return this.getExistingTempFile("/db/drafts/" + tempFileName);
	}
	public AbstractTempFile getExistingTempFile (   IFileData metadata);
	
	/**
	 * Plain holder whose getters return the constructor arguments unchanged, except for the
	 * metadata.
	 */
	public final class SimpleTempFileParameters implements TempFileParameters {
		private final InputStream	contents;
		private final IFileData		metadata;
		private final boolean 		enforceFileSizeLimit;
		private final User_			owner;
		private final String		prefix;
		private final String		extension;
		
		public SimpleTempFileParameters (final InputStream contents, final IFileData metadata, 
				final boolean enforceFileSizeLimit, final User_ owner, 
				final String prefix, final String extension) {
			this.contents = contents;
			this.metadata = metadata;
			this.enforceFileSizeLimit = enforceFileSizeLimit;
			this.owner = owner;
			this.prefix = prefix;
			this.extension = extension;
		}
		
		@Override
		public final InputStream getContents() {
			return this.contents;
		}
		
		@Override
		public final FileData getMetadata() {
			// A null metadata yields a new empty FileData instead of null; otherwise, each call
			// returns the result of FileData.createCopy.
			if (this.metadata == null) {
				return new FileData();
			}
			return FileData.createCopy(this.metadata);
		}
		
		@Override
		public final boolean enforceFileSizeLimit() {
			return this.enforceFileSizeLimit;
		}
		
		@Override
		public final User_ getOwner() {
			return this.owner;
		}
		
		@Override
		public final String getRequestedTempFileNamePrefix() {
			return this.prefix;
		}
		
		@Override
		public final String getRequestedTempFileNameExtension() {
			return this.extension;
		}
	}
	
	/**
	 * Parameters for creating a new temp file: its contents, metadata, size limit enforcement,
	 * owner and requested file name prefix and extension.
	 */
	public interface TempFileParameters {
		public InputStream getContents();
		public FileData getMetadata();
		public boolean enforceFileSizeLimit();
		public User_ getOwner();
		public String getRequestedTempFileNamePrefix();
		public String getRequestedTempFileNameExtension();
	}
	
	public AbstractTempFile createNewTempFile (final TempFileParameters p) throws IOException, FileTooLargeMessageException;

	
	public String getTempFilePath (String filename);
	public boolean isTempFilePath (String filePath);
	
	public AbstractTempFile importTempFile (TempFileRecord record) throws IOException;

	/* 
	 * Returns stats on referenced and unreferenced temporary files.
	 */
	public TemporaryFilesStats getTemporaryFilesStats (Context journal) throws IOException;
	
	/**
	 * The two overloads give the age cutoff either as an absolute date or as a duration with its
	 * TimeUnit, such as 7 and TimeUnit.DAYS.
	 */
	public FileCollectionStats deleteUnreferencedTempFiles (Context journal, Date olderThanDate) throws IOException;
	public FileCollectionStats deleteUnreferencedTempFiles (Context journal, int duration, TimeUnit timeUnit) throws IOException;
	
	void cleanup (double journalLastRunWith);
	
	Iterator<String> getTempFileNames();
}
