/*
 * Creates and finds temporary files whose records live in the repository database rather than only
 * on disk. A new file's content is first streamed into a disk temp file by
 * createPopulatedTempFileOnDisk. createNewTempFile then gives the metadata a random resource path
 * and saves a DbTempFile. An existing temp file is found only when its resource path has a single
 * name segment after the "/db/drafts/" marker, and the user manager's stored record is wrapped.
 * Imported records are stored in a transaction and then resolved through the same lookup, while
 * the statistics and cleanup methods only ever report zero.
 */
package core.traction.db;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.FileTooLargeMessageException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaFileData;
import core.traction.journal.atom.User_;
import core.traction.journal.file.AbstractFileFactory;
import core.traction.journal.file.SimplestTemporaryFileStats;
import core.traction.journal.file.TemporaryFilesStats;
import core.traction.journal.record.TempFileRecord;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * 
 * The DB-based FileFactory.
 * 
 * This stores all the temporary files into the Database.
 *
 */
public class DbFileFactory extends AbstractFileFactory<DbJournalInfo> {
	
	//--- Construction -----------------------------------------------------------------
	
	public static final DbFileFactory createInstance (DbJournalInfo journalInfo) {
		
		return new DbFileFactory (journalInfo);
	}
	
	/**
	 * Returns null when contents is null, so callers must allow a null file. Otherwise the file's
	 * suffix is "." plus the extension chosen by TempFileUtil from requestedExtension and the
	 * metadata.
	 */
	public static final File createPopulatedTempFileOnDisk (
		final InputStream contents, final IFileData metadata, final boolean enforceFileSizeLimit,
		final String requestedPrefix, final String requestedExtension) throws IOException, FileTooLargeMessageException 
	{
		if (contents == null)
			return null;
		
		// File.createTempFile rejects a prefix shorter than three characters with
		// IllegalArgumentException. That happens before the try, so there is no file to clean up
		// yet.
		final File tempFileOnDisk = 
				File.createTempFile (
					requestedPrefix,
					"." + TempFileUtil.getTempFileNameExtension (requestedExtension, metadata));
		
		// The catch also covers closing the output stream; on failure the temp file is removed.
		try (OutputStream out = JavaFileUtil.getBufferedOutputStream (tempFileOnDisk)) {
			
			TempFileUtil.populateTempFile (contents, metadata, enforceFileSizeLimit, out);
			
			out.flush();
		}
		catch (final IOException | FileTooLargeMessageException exception) {
			// Any failure while writing, including a size-limit rejection, removes the partial
			// file before rethrowing, so the caller never receives a half-written file.
			JavaFileUtil.deleteOrDeleteOnExit (tempFileOnDisk);
			throw exception;
		}
		
		return tempFileOnDisk;
	}
	
	private DbFileFactory (DbJournalInfo journalInfo) {
		
		super (journalInfo);
	}
	
	//--- Overriding AbstractFileFactory -----------------------------------------------
	
	@Override
	public DbTempFile getExistingTempFile (IFileData metadata) {
	    //Repo file ID/URL must:
	    // 1. Contain "/db/drafts/" in it.
	    // 2. Have no other "/" after "/db/drafts/" in it.
	    //If it does not meet ALL conditions, will NOT try to
	    // extract the temp file.
	    
		if (metadata.isReferenceToPersistedFile())
			return null;
		
		// The checks below accept a path only if, after normalization, it contains "/db/drafts/"
		// followed by exactly one non-blank name. For example "x/db/drafts/a1.tmp" passes, while
		// "x/db/drafts/" and "x/db/drafts/sub/a1.tmp" return null.
		String tempFilePath = metadata.getFileResourcePath(); 
		
		if (StringUtils.isBlank (tempFilePath))
			return null;
		
		tempFilePath = JavaFileUtil.platformIndependentPath (tempFilePath);
		
		// indexOf finds the first marker, so a path with the marker twice leaves a "/" in the
		// remaining name and is rejected at the slash check.
		int tempDirIdx = tempFilePath.indexOf ("/db/drafts/");
		if (tempDirIdx == -1)
			return null;
		
		String tempFileName = 
				tempFilePath.substring (tempDirIdx + "/db/drafts/".length());
		
		if (StringUtils.isBlank (tempFileName)) return null;
		if (tempFileName.indexOf ("/") != -1) return null;
		
		// The lookup key is the whole normalized path, not just the extracted name; the name is
		// only used for validation.
		final JpaFileData jpaFileData = 
				DbEngine.getRepositoryQueryManager().getUserManager().getTempFile (tempFilePath);
		
		if (jpaFileData == null)
			return null;
		
		return DbTempFile.createInstanceForExistingTempFile (jpaFileData, false);
	}
	
	/**
	 * Creates a new temp file.
	 * 
	 * If {@code contents} is non-null, writes {@code contents}
	 * into the temp file.
	 */
	@Override
	final protected DbTempFile
	createNewTempFile (
		final InputStream contents, FileData metadata, final boolean enforceFileSizeLimit,
		final User_ owner, final String requestedPrefix, final String requestedExtension) throws IOException, FileTooLargeMessageException 
	{
		// The returned file is null when contents is null; the finally block's null check covers
		// that case.
		final File tempFileOnDisk = createPopulatedTempFileOnDisk (contents, metadata, enforceFileSizeLimit, requestedPrefix, requestedExtension);
		
		// The flag makes the finally block delete the disk file if path assignment, DbTempFile
		// creation or save throws. On success the file is left for the returned DbTempFile.
		boolean created = false;
		try {
			// This sets the resource path on the caller's metadata object itself, and the path
			// stays set even if saving later fails.
			metadata.setFileResourcePath (
				TempFileUtil.getRandomTempFilePath (metadata, owner, requestedPrefix, requestedExtension));
		
			final DbTempFile tempFile = 
					DbTempFile.createInstanceForNewTempFile (tempFileOnDisk, metadata, enforceFileSizeLimit);
		
			tempFile.save();
		
			created = true;
			return tempFile;
		}
		finally {
			if (!created && tempFileOnDisk != null)
				JavaFileUtil.deleteOrDeleteOnExit (tempFileOnDisk);
		}
	}	
	
	public String getTempFilePath (String tempFileUrl) {
		
		return tempFileUrl;
	}
	
	/**
	 * Matches only a case-sensitive prefix, so a null path gives false. Unlike
	 * getExistingTempFile, which accepts the marker anywhere in the path, the marker must be at
	 * the very start.
	 */
	public boolean isTempFilePath (String filePath) {
		
		if (Strings.CS.startsWith (filePath, "/db/drafts/"))
			return true;
		
		return false;
	}
	
	public AbstractTempFile 
	importTempFile (final TempFileRecord record) throws IOException {
		
		try {
			// The entity is built before the transaction starts, so a failure here happens while
			// no transaction is open.
			final JpaFileData jpaFileData = JpaFileData.newFileData (record);
			DbEngine.getRepositoryTransactionManager().startTransaction();
			DbEngine.getRepositoryTransactionManager().storeObject (jpaFileData);
			DbEngine.getRepositoryTransactionManager().commitTransaction();
			// The stored entity's metadata goes through the normal lookup, so this returns null
			// unless its path has the "/db/drafts/<name>" form.
			return getExistingTempFile (jpaFileData.getFileData());
		}
		finally {
			// This runs on every exit, so a failure in storeObject or commitTransaction does not
			// leave the transaction open.
			DbEngine.getRepositoryTransactionManager().cancelTransaction();
		}
	}
	
	/**
	 * Always reports zero stats.
	 */
	public final TemporaryFilesStats
	getTemporaryFilesStats (final Context context) {
		
		// One zero instance is passed as both constructor arguments.
		ComputedFileCollectionStats zero = ComputedFileCollectionStats.createInstanceForZero();
		
		return new SimplestTemporaryFileStats (zero, zero);
	}
	
	/**
	 * No-op; no temp files get deleted here.
	 */
	public FileCollectionStats
	deleteUnreferencedTempFiles (final Context context, final Date cutOffDate) {
		
		return ComputedFileCollectionStats.createInstanceForZero();
	}
	
	/**
	 * No-op; no temp files get deleted here.
	 */
	public FileCollectionStats deleteUnreferencedTempFiles (
		final Context context, final int maxAge, final TimeUnit unit) {
		
		return ComputedFileCollectionStats.createInstanceForZero();
	}	
	
	/**
	 * Not implemented.
	 */
	public final Iterator<String> getTempFileNames() {
		throw new NotQuiteImplementedException (); 
	}
	
}
