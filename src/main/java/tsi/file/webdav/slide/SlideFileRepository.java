package tsi.file.webdav.slide;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.file.FileManipulationException;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.servlet.Servlet;

import tsi.file.BasicFileRepository;
import tsi.file.FileDataDotText;
import tsi.file.FileRepositoryUtil;
import tsi.sdk.Context_;

public class SlideFileRepository extends BasicFileRepository {

	/**
	 * Returns the URI directory path (relative to the top folder of the attachment file repository on the server) 
	 * for the given potential attachment of the given entry.
	 */
	@VisibleForTesting
	protected final static String getAttachmentDirectoryUriPath(Project_ project, int entry, int number) {
		return JavaFileUtil.filePathToUrlPath(FileRepositoryUtil.getAttachmentDirectorySubPath(project, entry, number));
	}
	
	public SlideFileRepository(Configuration config) {
		super(config);
		SlideChildrenCache.createAndRegisterInstance();
	}
	
	/**
	 * @return {@link SlideServlet}
	 */
	@Override
	public Class<? extends Servlet> getServlet() {
		return SlideServlet.class;
	}
	
	@Override
	public final boolean isWebDAV() { return true; }

	
	// Files inside the attachments directory are resolved through the WebDAV client
	@Override
	public FileInfo getFileInfo(CJournalRequest jrequest, FileData filedata) throws AuthenticationException, DocumentLoadFailedException
	{
		FileDataDotText fd = FileDataDotText.createInstance(filedata);
		FileInfo file = fd.asFileInfo();
		boolean isAttachment = JavaFileUtil.isOrIsDescendant(Engine.journal.getAttachmentsDirectory(), fd.getLocalAttachmentFile());
		// Files outside the attachments directory are returned as plain file info; only
		// attachments go through the WebDAV client.
		if (!isAttachment) return file;
		String url = UrlUtil.getUrlDecoded(file.getDirectURL(null));
		TractionId entryId = AbstractFileInternal.getEntryIdFromFilePath(url);
		Project project = AbstractFileInternal.getProjectFromFilePath(url, null);			
		// The draft-preview flag is derived from the project and entry parsed out of the decoded
		// URL, so the URL must be decoded before both lookups.
		final FileInfo attFile = SlideClientFile.createInstanceForAllowedResource((Context_)jrequest.getContext(), url, jrequest.isDraftPreviewMode(project, entryId), null, false);	
		return attFile;
	}	
	@Override
	protected Attachment createAttachment(final Context_ ctx, final AttachmentInfo file, final Entry entry,
			final boolean unpublishedVersion, final SearchResult<?> searchResult, final boolean searchActive) {
		return SlideAttachment.createInstance(ctx, file, entry, unpublishedVersion, searchResult, searchActive);
	}	
	
	@Override
	protected void saveAttachment(final Context_ ctx, final Project_ project, final int entryNum, final FileData newAttachment) {
		// Files already persisted are not stored again; only their metadata is rewritten below.
		if (!newAttachment.isReferenceToPersistedFile()) {
			final String attachmentDirectoryUriPath = getAttachmentDirectoryUriPath(project, entryNum, newAttachment.getNumber());
			
			try {
				this.saveAttachmentImpl(ctx, project, entryNum, newAttachment, attachmentDirectoryUriPath);
			} catch (final Exception ex) {
				// Failures are logged, and the metadata is then not saved.
				Debug.logError(ex, "Failed to save the attachment " + newAttachment + " at " + attachmentDirectoryUriPath + " for " + project.getEntryId(entryNum));
				return;
			}
		}
			
		// Runs when storing the file succeeded or was skipped.
		this.saveAttachmentMetadata(project, entryNum, newAttachment);
	}
	
	/**
	 * Definite implementation of {@link #saveAttachment(Context_, Project_, int, FileData)}.
	 * <p>
	 * Stores the attachment's temp file in the attachment store under the given URI directory path
	 * and applies its file properties.
	 */
	protected final void saveAttachmentImpl(final Context_ ctx, final Project_ project, final int entry, final FileData attachmentMetadata, final String attachmentDirectoryUriPath) {
		// Precondition: the attachment must not yet be stored; saveAttachment checks this before
		// calling.
		if (attachmentMetadata.isReferenceToPersistedFile()) {
			throw new IllegalArgumentException("The attachment " + attachmentMetadata.getFilename() + " (" + attachmentMetadata.getNumber() + ") has already been stored.");
		}
		
		final FileInfo newAttachment = attachmentMetadata.getFileInfo(ctx);
		
		// A non-temp source means the upload never reached the server's temp storage, so there is
		// nothing to copy.
		if (!(newAttachment instanceof TempFile)) {
			// Only temp files can be stored
			throw new MessageException("The attachment " + attachmentMetadata.getFilename() + " (" + attachmentMetadata.getNumber() + ") cannot be stored. The source file is missing or was not properly stored on the server.");
		}
		
		// The timer covers directory creation, the PUT and property updates, and closing the file
		// ref.
		try (final Resource runningTimer = Meter.sdkAttachmentSave.getTimer().start()) {
			/*
			 * Save the attachment itself in the attachment store of the server.
			 * 
			 * Then set the attachment's description as the WebDAV property description.
			 */
			try (final SlideFileRef attachmentFileRef = this.getNewAttachmentSlideFileRef(ctx, attachmentMetadata, (TempFile)newAttachment, attachmentDirectoryUriPath)) {
				// Order matters: the file must exist in the store before properties or version
				// control can be applied to it.
				this.copyTempFileToStore(attachmentMetadata, (TempFile)newAttachment, attachmentFileRef);
				this.applyFileProperties(project, (TempFile)newAttachment, attachmentFileRef);
				
			} catch (FileManipulationException ex) {
				throw new TractionRuntimeException("The attachment " + attachmentMetadata.getFilename() + " (" + attachmentMetadata.getNumber() + ") cannot be stored. The source file is missing or was not properly stored on the server.", ex);
			} finally {
				// The temp file is closed whether the store succeeded or not, so it cannot be
				// retried from this call.
				IOUtil.close((TempFile)newAttachment);
			}
		}
	}	
	
	private final SlideFileRef getNewAttachmentSlideFileRef(final Context_ ctx, final FileData attachmentMetadata, final FileInfo tempFile, final String attachmentDirectoryUriPath) throws FileManipulationException {
		final String attachmentDirectoryFullUriPath = FileRepositoryUtil.getFullAttachmentDirectoryUriPath(attachmentDirectoryUriPath);
		final String attachmentFileFullUriPath = FileRepositoryUtil.getFullAttachmentFileUriPath(attachmentDirectoryFullUriPath, tempFile.getFilename());
		
		Debug.webdav.println("Full URI path for attachment ", attachmentMetadata.getFilename(), ": ", attachmentFileFullUriPath);
		
		/*
		 * Attempt to create the parent directory, before trying to create the new attachment file itself.
		 */
		try (final SlideFileRef parentDirRef = this.getSlideFileRefForAttachmentParentDirectory(ctx, attachmentDirectoryFullUriPath)) {
			parentDirRef.mkdirs();
		}
		
		/*
		 * Returned unclosed; the caller closes it after the attachment file has been "put"
		 * in the try-with-resources block of {@link saveAttachmentImpl}.
		 */
		return SlideFileRef.getInstance(ctx, attachmentFileFullUriPath, EnumSet.of(FilePermission.PUT));
	}	
	
	private final SlideFileRef getSlideFileRefForAttachmentParentDirectory(final Context_ ctx, final String attachmentDirectoryFullUriPath) {
		return SlideFileRef.getInstance(ctx, attachmentDirectoryFullUriPath, EnumSet.of(FilePermission.CREATE_DIRECTORY));
	}
	
	private final void copyTempFileToStore(final FileData attachmentMetadata, final TempFile temp, final SlideFileRef file) throws FileManipulationException {
		// One retry after 250 ms; a second failure propagates to saveAttachmentImpl as a
		// FileManipulationException.
		try {
			file.put(temp);
			
		} catch (final FileManipulationException fmex) {
			Debug.logWarning(Debug.webdav, fmex, "Initial PUT attempt failed for attachment " + attachmentMetadata + "; waiting a moment and then trying again");
			
			//wait briefly
			ThreadsUtil.tryToSleep((long)250);
			
			//try copy again
			file.put(temp);
		}
	}
	
	/**
	 * Both property steps are best effort: failures are logged, and the stored file stays in
	 * place.
	 */
	private final void applyFileProperties(final Project_ project, final TempFile temp, final SlideFileRef file) {					
		
		// Set the description. Failure shouldn't break anything
		this.applySafeFileModificationOperation(
				
			() -> {
				file.proppatch("description", temp.getDescription());
				return null;
			},
			
			() -> "Failed to set description of the file " + file
		);
		
		
		// Version control is only attempted when the project turns on automatic versioning of
		// attachments.
		if (project.getProjectDataInterpreter().getAutoVersionControlAttachments()) {
			
			//automatically version control the attachment
			this.applySafeFileModificationOperation(
					
				() -> {
					file.versionControl();
					return null;
				},
					
				() -> "Failed to automatically enable version control for the attachment " + file
			);			
		}
	}	
	
	/**
	 * A simple utility method that wraps any calls that should be made on an {@link SlideFileRef} and 
	 * safely swallows and logs any exceptions thrown by them.
	 * 
	 * @param operation
	 * @param warningMsg
	 */
	private final void applySafeFileModificationOperation(final Callable<?> operation, final Supplier<String> warningMsg) {
		
		// Every Exception is caught, checked ones included, so one failed property step never
		// stops the next.
		try {
			operation.call();
			
		} catch (final Exception rtex) {
			Debug.logWarning(Debug.webdav, rtex, warningMsg.get());
			
		}
	}	
	
	
	/**
	 * Writes the metadata file (filedata.txt) of an attachment to the attachment metadata
	 * store of the server.
	 */
	protected void saveAttachmentMetadata(final Project_ project, final int entryNum, final FileData attachmentMetadata) {
		try {
			final FileDataDotText fileDataDotText = FileDataDotText.createInstance(attachmentMetadata);
			// The stored filename has any directory part stripped, while the resource path keeps
			// the filename unchanged.
			final String filename = JavaFileUtil.stripPath(fileDataDotText.getFilename());
			final String filePath = JavaFileUtil.platformIndependentPath(FileRepositoryUtil.getAttachmentDirectorySubPath(project, entryNum, attachmentMetadata.getNumber()) + File.separator + fileDataDotText.getFilename());
			
			//if the meta data object isn't already tied to a stored attachment, i.e. one that's "draft" or newly attached, then will update with the proper file location/path
			if (!attachmentMetadata.isReferenceToPersistedFile()) {
				fileDataDotText.setFileResourcePath(filePath);
				fileDataDotText.setFilename(filename);
			}
			
			final File filedata = FileRepositoryUtil.getFileDataFile(project, entryNum, attachmentMetadata.getNumber());
			// The folder holding filedata.txt is created first, since the write needs it to exist.
			JavaFileUtil.checkAndCreateDir(filedata.getParentFile(), "filedata.txt containing folder");
			fileDataDotText.write(filedata);
			
		} catch (IOException | SecurityException ex) {
			Debug.logError(ex, "Could not save file meta data for attachment");
		}
	}	
			
	
	/**
	 * Convenience method that constructs the intended location for an Attachment using the {@link File} representing the folder containing
	 * the attachment and the {@link FileData} for the attachment.
	 */
	protected File getAttachmentFile(File dir, FileData attachment) {
		// The attachment is placed in a subfolder named by its number, e.g. number 3 gives dir/3.
		return JavaFileUtil.getDescendant(dir, String.valueOf(attachment.getNumber()));
	}
	
	/**
	 * Returns the given path relative to the attachments folder.
	 */
	protected String getSubPath(String filename, FileData attachment) {
		// The attachment argument is not used; the result depends only on the filename.
		return FileRepositoryUtil.getRelativeAttachmentsPath(filename);
	}
	
}
