package tsi.file;

import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.CompressionUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;
import core.traction.journal.record.FileField;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.journal.record.TempFileRecord;
import core.traction.sdk.edit.draft.PersonalDraftUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import tsi.admin.TsiDbAdminFactory;

/**
 * File-based draft / temp file exporter.
 * <p>
 * Will export draft records and temp file records for the user.
 * <p>
 * If desired, will also archive the user's draft files into a ZIP stream and remove
 * them from the current TSIDB journal.
 *
 */
public final class

FileDraftExporter
{
	public static final FileDraftExporter
	getInstanceWithTempFileContent( User_ user )
	{
		return new FileDraftExporter( user,true );
	}

	public static final FileDraftExporter
	getInstanceWithNoTempFileContent( User_ user )
	{
		return new FileDraftExporter( user,false );
	}

	private static final TsiDbFileFactory<?>  fileFactory()
	{
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().files();
	}

	private
	FileDraftExporter( User_ user,boolean includeTempFileContent )
	{
		this.user = user;
		this.includeTempFileContent = includeTempFileContent;
		// The drafts directory is fixed at construction from the current journal.
		this.userDraftsDir = new File( fileFactory().getDraftPath(user.getId()) );
	}

	/**
	 * Exports draft records and their relevant content for the user.
	 * <p>
	 * If we are configured to export temp file content, this will cause the draft
	 * metadata and content to be extracted from the TSIDB static file-based journal
	 * format into a lightweight POJO.  If we are not configured to export temp file
	 * content, the record POJOs will not have content attached to them.
	 *
	 * @return The exported content.
	 */
	public final List<PrivateDraftRecord>
	getDrafts()
	{
		// Export runs at most once per instance; later calls return the same lists.
		export();
		return draftRecords;
	}

	/**
	 * Exports temp file data for the user.
	 * <p>
	 * If we are configured to export temp file content, this will cause the draft
	 * metadata and content to be extracted from the TSIDB static file-based journal
	 * format into a lightweight POJO.  If we are not configured to export temp file
	 * content, the record POJOs will not have content attached to them.
	 *
	 * @return The exported content.
	 */
	public final List<TempFileRecord>
	getTempFiles()
	{
		export();
		return tempFileRecords;
	}

	/**
	 * Attempt to archive and remove the user's draft files from the current TSIDB
	 * journal, so that after system migration they will not get picked up twice.
	 * Failures while archiving are logged.
	 *
	 * @param zippedDraftFiles
	 *   A pointer to the archive stream where the data is to be saved.
	 */
	public final void
	archiveAndRemoveOldDraftFiles( ZipOutputStream zippedDraftFiles )
	{
		final List<File>  draftFiles;
		final File[]      extant;

		// Ensures the drafts are read before their files are deleted below.
		export();

		if( !userDraftsDir.exists() )
			return;

		draftFiles = new ArrayList<>();
		{
			final File  manifestFile;

			manifestFile = DraftTable.getUserDraftManifest( user.getId() );
			if( manifestFile.exists() )
				draftFiles.add( manifestFile );
		}

		extant = userDraftsDir.listFiles( JavaFileUtil.getFileFilterByExtension(".draft") );
		if( extant != null )
			Collections.addAll( draftFiles,extant );

		try {
			// Files are deleted only when zipping completes without an IOException; on failure
			// they stay in place.
			CompressionUtil.zip( draftFiles.toArray( new File[draftFiles.size()] ),zippedDraftFiles,CompressionUtil.getRelativePathZipEntryNamer(new File(fileFactory().getTempDirectoryPath())) );
			JavaFileUtil.delete( draftFiles.toArray( new File[draftFiles.size()] ) );
		} catch ( IOException e ) {
			Debug.logError( e,"Failed to zip draft files." );
		}
	}

	private final void
	export()
	{
		final DraftTable      table;
		final List<Draft>     drafts;
		final Set<String>     draftIdsToSkip;

		if( exported )
			return;

		// Set before the existence checks, so a missing directory or manifest also counts as
		// exported and yields empty lists.
		exported = true;

		if( !userDraftsDir.exists() )
			return;

		{
			final File  manifestFile;

			manifestFile = DraftTable.getUserDraftManifest( user.getId() );
			if( !manifestFile.exists() )
				return;
		}

		table = DraftTable.loadTable( user );
		drafts = table.getAllDrafts();

		draftIdsToSkip = new HashSet<String>();

		// When two drafts reference each other as alternatives, only the more recently modified
		// one is kept; on equal times the draft with the lower id is kept.
		for( Draft draft : drafts ) {
			final String altDraftId;
			final Draft  altDraft;

			altDraftId = draft.getAlternativeId();
			if( altDraftId == null )
				continue;
			altDraft = table.getDraft( altDraftId );
			if( altDraft == null )
				continue;

			{
				final Date  lastModified;
				final Date  lastModifiedAlt;

				lastModified = draft.getLastModified();
				lastModifiedAlt = altDraft.getLastModified();
				if( lastModified.getTime() > lastModifiedAlt.getTime()
						|| ( lastModified.getTime() == lastModifiedAlt.getTime() && draft.getId().compareTo( altDraftId ) < 0 ) )
					draftIdsToSkip.add( altDraftId );
				else
					draftIdsToSkip.add( draft.getId() );
			}
		}

		for( Draft draft : drafts ) {
			final List<FileData>  fileDatas;
			final PrivateDraftRecord  rec;

			if( draftIdsToSkip.contains(draft.getId()) ) {
				Debug.log.println( "[Private Draft Migration] Skipping " + draft + " belonging to " + user );
				continue;
			}

			rec = draft.toPrivateDraftRecord();
			// Each exported record gets a new id, which the temp file records below use to point
			// back to it.
			rec.uuid = JdbcUtil.newIdString();
			rec.associatedTempFileNames = new ArrayList<>();
			draftRecords.add(rec);

			fileDatas = PersonalDraftUtil.loadAttachmentsMNE( SimpleProperties.asGetProperty(rec.getSavedValuesWithContent()) );
			for( FileData fd : fileDatas ) {
				final String                tempName;

				tempName = fd.getFileResourcePath();
				// If the file is already persisted, or references a temp file that we have already copied, skip it
				if( fd.isReferenceToPersistedFile() || alreadyCopiedTempFiles.contains( tempName ) ) {
					if( includeTempFileContent ) {
						Debug.log.println( "Already copied temp file " + tempName );
					}
					continue;
				}

				rec.associatedTempFileNames.add(tempName);
				alreadyCopiedTempFiles.add(tempName);

				{
					TempFileRecord  tfRec;

					tfRec = new TempFileRecord(JavaFileUtil.stripPath(tempName),this.getFileField(draft,fd), rec.uuid);
					tempFileRecords.add( tfRec );
				}
			}
		}
	}

	private final FileField
	getFileField( Draft d,FileData fd )
	{
		final FileDataDotText  ffd;
		final File             localFile;

		ffd = FileDataDotText.createInstance( fd );
		localFile = ffd.getLocalAttachmentFile();

		// The local file's modification date is used even when the file is missing;
		// File.lastModified then returns 0.
		return( FileField.forFileDataDateAndBytes(fd,new Date(localFile.lastModified()),getBytes( d,fd,ffd,localFile )) );
	}

	private final byte[]
	getBytes( Draft d,FileData fd,FileDataDotText ffd,File localFile )
	{
		// A missing file is logged whether or not content is included; either way no bytes are
		// returned.
		if( !localFile.exists() ) {
			Debug.logWarning( "Could not find temp file " + localFile + " referenced by draft " + d.getFile() );
			return( null );
		}

		if( !includeTempFileContent )
			return( null );

		try {
			byte[] bytes;

			bytes = Files.readAllBytes(localFile.toPath() );
			Debug.logInfo( "Successfully exported temp file " + localFile );

			return( bytes );
		} catch ( IOException e ) {
			Debug.logWarning( Debug.drafts,e,"Problem reading temp file " + localFile + " referenced by draft " + d.getFile() );
			return( null );
		}
	}

	private final User_                   user;
	private final boolean                 includeTempFileContent;
	private final List<PrivateDraftRecord> draftRecords = new ArrayList<>();
	private final List<TempFileRecord> tempFileRecords = new ArrayList<>();
	private boolean                       exported = false;
	private final Set<String>             alreadyCopiedTempFiles = new HashSet<>();
	private final File                    userDraftsDir;
}
