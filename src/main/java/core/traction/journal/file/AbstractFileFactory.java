package core.traction.journal.file;

import com.bralatix.sdk.FileTooLargeMessageException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.User_;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides convenience capabilities available to anything that
 * implements FileFactory functionality.
 */
public abstract class AbstractFileFactory<J extends JournalInfo<J>> implements FileFactory
{
	/**
	 * Subclasses read journal settings through this field; it is set once at construction.
	 */
	protected final J journalInfo;
	
	protected AbstractFileFactory(J journalInfo)
	{
		this.journalInfo = journalInfo;
	}

	@Override
	public final AbstractTempFile createNewTempFile(TempFileParameters params)
		throws IOException, FileTooLargeMessageException
	{
		// A copy is fixed up so the caller's metadata is left unchanged.
		FileData metadata = FileData.createCopy(params.getMetadata());

		/*
		 * Fix up the FileData to make sure it passes the checks in
		 * TempFileUtil.
		 */
		TempFileUtil.ensureValidFileDataForTempFile(metadata);

		return this.createNewTempFile
		(
			params.getContents(),
			metadata,
			params.enforceFileSizeLimit(),
			params.getOwner(),
			params.getRequestedTempFileNamePrefix(),
			params.getRequestedTempFileNameExtension()
		);
	}

	@Override
	public final AbstractTempFile getExistingTempFile(final String path)
	{
		// Paths that do not look like temp file paths give null instead of a file object.
		if (this.isTempFilePath(path))
			return this.getExistingTempFileForKnownTempFilePath(path);
		else
			return null;
	}

	@Override
	public void cleanup(final double journalLastRunWith)
	{
		/*
		 * Subclasses which do nothing with this can just leave this method alone and inherit this no-op.
		 */
	}

	/**
	 * The path must already have been checked to make sure it looks like
	 * a temp file path.
	 */
	protected final AbstractTempFile getExistingTempFileForKnownTempFilePath(final String tempFilePath)
	{
		// Metadata is built only from the path: the resource path plus its last component as the
		// filename, then made valid for temp files.
		final FileData metadata = new FileData();
		metadata.setFileResourcePath(tempFilePath);
		metadata.setFilename(JavaFileUtil.stripPath(tempFilePath));
		TempFileUtil.ensureValidFileDataForTempFile(metadata);
		
		return this.getExistingTempFile(metadata);
	}

	protected abstract AbstractTempFile createNewTempFile
	(
		final InputStream contents,
		final FileData metadata,
		final boolean enforceFileSizeLimit,
		final User_ owner,
		final String requestedTempFileNamePrefix,
		final String requestedTempFileNameExtension
	)
		throws IOException;
}
