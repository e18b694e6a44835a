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

import org.apache.commons.io.function.IOSupplier;

/**
* A factory for creating, retrieving and cleaning up temporary files.
 */
public interface FileFactory
{
	/**
	 * Everything needed to create a temp file; contents may be read lazily, and the metadata is
	 * copied before use.
	 */
	public static interface TempFileParameters
	{
		public InputStream getContents() throws IOException;
		public FileData getMetadata();
		public boolean enforceFileSizeLimit();
		public User_ getOwner();
		public String getRequestedTempFileNamePrefix();
		public String getRequestedTempFileNameExtension();
	}

	public static final class SimpleTempFileParameters implements TempFileParameters
	{
		/**
		 * Reading is deferred until getContents is called, so a supplier can open the stream only
		 * when the file is actually written.
		 */
		private final IOSupplier<InputStream> contents;
		private final IFileData metadata;
		private final boolean enforceFileSizeLimit;
		private final User_ owner;
		private final String prefix;
		private final String extension;

		public SimpleTempFileParameters
		(
			final IFileData metadata,
			final boolean enforceFileSizeLimit,
			final User_ owner,
			final String prefix,
			final String extension
		)
		{
			this
			(
				(InputStream)(null),
				metadata,
				enforceFileSizeLimit,
				owner,
				prefix,
				extension
			);
		}

		public SimpleTempFileParameters
		(
			final InputStream contents,
			final IFileData metadata,
			final boolean enforceFileSizeLimit,
			final User_ owner,
			final String prefix,
			final String extension
		)
		{
			this
			(
				() -> contents,
				metadata,
				enforceFileSizeLimit,
				owner,
				prefix,
				extension
			);
		}

		public SimpleTempFileParameters
		(
			final IOSupplier<InputStream> contents,
			final IFileData metadata,
			final boolean enforceFileSizeLimit,
			final User_ owner,
			final String prefix,
			final String extension
		)
		{
			this.contents = contents;
			this.metadata = metadata;
			this.enforceFileSizeLimit = enforceFileSizeLimit;
			this.owner = owner;
			this.prefix = prefix;
			this.extension = extension;
		}

		@Override
		public final InputStream getContents() throws IOException
		{
			// A null supplier is tolerated and yields null contents, as with metadata-only
			// parameters.
			if (this.contents == null)
				return null;
			return this.contents.get();
		}

		@Override
		public final FileData getMetadata()
		{
			// Each call gives a fresh FileData, an empty one when none was supplied, so callers
			// may change it freely.
			if (this.metadata == null)
				return new FileData();
			else
				return FileData.createCopy(this.metadata);
		}

		@Override
		public final boolean enforceFileSizeLimit()
		{
			return this.enforceFileSizeLimit;
		}

		@Override
		public final User_ getOwner()
		{
			return this.owner;
		}

		@Override
		public final String getRequestedTempFileNamePrefix()
		{
			return this.prefix;
		}

		@Override
		public final String getRequestedTempFileNameExtension()
		{
			return this.extension;
		}
	}

	/**
	* Get a {@link AbstractTempFile} object for the given file_resource_path.
	* @param path  file_resource_path to wrap in a {@link AbstractTempFile} object
	* @return AbstractTempFile object corresponding to the given path
	 */
	public AbstractTempFile getExistingTempFile(final String path);

	/**
	* Get a {@link AbstractTempFile} object for the given tempFileName.
	*
	 * @param tempFileName  name of the file (the last path component from its file_resource_path)
	* @return AbstractTempFile object corresponding to the given tempFileName
	 */
	public default AbstractTempFile getExistingTempFileByName(final String tempFileName)
	{
		// Names are resolved under "/db/drafts/", e.g. "abc.tmp" becomes "/db/drafts/abc.tmp", and
		// then pass the same temp-path check as any other path.
		return this.getExistingTempFile("/db/drafts/" + tempFileName);
	}

	/**
	 * Given a FileData instance with properties which can be used to retrieve
	 * an existing {@link AbstractTempFile}, retrieve that file.
	 *
	 * @param metadata  FileData for the file which we want to retrieve.
	 */
	public AbstractTempFile getExistingTempFile(final IFileData metadata);

	/**
	 * Create a new AbstractTempFile object with the given metadata and contents.
	 * @param tempFileParameters  contents, metadata and naming options for the new file
	 * @return AbstractTempFile representing the newly created file
	 * @throws IOException on IO errors
	 */
	public AbstractTempFile createNewTempFile(final TempFileParameters tempFileParameters) throws IOException, FileTooLargeMessageException;

	/**
	 * Get the file_resource_path where temp files associated with the given path go.
	 *
	 * @return the file_resource_path where we should put temp files associated with the given "path"
	 */
	public String getTempFilePath(final String path);

	/**
	 * Is the given path a temporary file path?
	 */
	public boolean isTempFilePath(final String path);

	/**
	 * Given a record containing the metadata we need to "create" an already-existing
	 * temp file, converts that metadata into a AbstractTempFile instance.
	 *
	 * @throws IOException on IO errors
	 */
	public AbstractTempFile importTempFile(final TempFileRecord tempFileRecord) throws IOException;

	/**
	 * Get statistics about the temp files in the journal which are tied to
	 * attachments from private drafts.
	 */
	public TemporaryFilesStats getTemporaryFilesStats(final Context c) throws IOException;

	/**
	 * Delete the temporary files in the journal which are not referenced
	 * and have not been modified since a given cutoff.
	 * @return statistics about the deleted files.
	 */
	public FileCollectionStats deleteUnreferencedTempFiles(final Context c, final Date cutoff) throws IOException;
	/**
	 * Same deletion as the Date overload, with the cutoff given as an age, for example 7 DAYS
	 * before now.
	 */
	public FileCollectionStats deleteUnreferencedTempFiles(final Context c, final int duration, final TimeUnit durationUnit) throws IOException;

	/**
	 * Cleanup code which can be run before we begin editing the journal.
	 */
	public void cleanup(final double journalLastRunWith);

	/**
	 * @return an iterator which iterates over temporary file names.
	 */
	public Iterator<String> getTempFileNames();
}
