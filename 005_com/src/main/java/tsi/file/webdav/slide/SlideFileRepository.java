/*
 * Stores attachment content in a WebDAV store and the attachment metadata in a local file.
 * saveAttachment first copies a new attachment's temporary file to the store, unless it references
 * an already persisted file. The copy creates the parent directory, PUTs the file with one retry,
 * sets its description and optionally enables version control. Only after that does it write the
 * metadata through FileDataDotText. getFileInfo turns files under the engine's attachments
 * directory into SlideClientFile objects and returns all other files unchanged. init registers the
 * shared SlideChildrenCache, and the repository serves requests through SlideServlet.
 */
package tsi.file.webdav.slide;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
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
	 * Gets the URI path to the directory that stores the content and metadata
	 * of an attachment.
	 * 
	 * @param project
	 *            Project to which the entry belongs
	 * @param entryNumber
	 *            Entry to which the attachment belongs
	 * @param attachmentNumber
	 *            Attachment number
	 * @return URI path to the directory that stores the content and metadata of
	 *         the attachment
	 */
	@VisibleForTesting
	protected static final String getAttachmentDirectoryUriPath(
			Project_ project, int entryNumber, int attachmentNumber) {
		// The platform-specific sub-path from FileRepositoryUtil is turned into URL form here.
		// saveAttachmentImpl later widens it to a full URI with getFullAttachmentDirectoryUriPath.
		return JavaFileUtil.filePathToUrlPath(FileRepositoryUtil.getAttachmentDirectorySubPath(
				project, entryNumber, attachmentNumber));
	}

	@Override
	public void init() {
		// The children cache instance is created and registered when the repository starts.
		SlideChildrenCache.createAndRegisterInstance();
	}

	@Override
	public Class<? extends Servlet> getServlet() {
		return SlideServlet.class;
	}

	@Override
	public final boolean isWebDAV() {
		return true;
	}

	@Override
	public FileInfo getFileInfo(CJournalRequest jrequest, FileData filedata)
			throws AuthenticationException, DocumentLoadFailedException {
		// Every file starts as the plain FileInfo built from its metadata, and only attachment
		// files are resolved further.
		FileDataDotText fd = FileDataDotText.createInstance(filedata);
		FileInfo file = fd.asFileInfo();

		// A file counts as an attachment only when its local file is the attachments directory
		// itself or lies below it.
		if (JavaFileUtil.isOrIsDescendant(
				Engine.journal.getAttachmentsDirectory(),
				fd.getLocalAttachmentFile())) {
			// The direct URL is decoded before the entry id and project are parsed from it.
			String url = UrlUtil.getUrlDecoded(file.getDirectURL(null));

			// this is an attachment
			TractionId entryId = AbstractFileInternal.getEntryIdFromFilePath(url);
			Project p = AbstractFileInternal.getProjectFromFilePath(url, null);

			// Draft preview is decided by the request for this project and entry, and passing null
			// means no explicit set of allowed permissions is given.
			return SlideClientFile.createInstanceForAllowedResource(
					(Context_) jrequest.getContext(), url,
					jrequest.isDraftPreviewMode(p, entryId),
					null, // allowedPermissions
					false);
		} else {
			return file;
		}
	}

	@Override
	protected Attachment createAttachment(Context_ ctx, AttachmentInfo af,
			Entry entry, boolean draftModeRequested, SearchResult<?> sr,
			boolean isLastSearchResult) {
		return SlideAttachment.createInstance(ctx, af, entry,
				draftModeRequested,
				sr, isLastSearchResult);
	}

	@Override
	protected void saveAttachment(Context_ ctx,
			Project_ project,
			int entry, FileData attachmentMetadata) {

		// A reference to an already persisted file skips the content copy and only rewrites its
		// metadata. This also avoids the IllegalArgumentException that saveAttachmentImpl throws
		// for such references.
		if (!attachmentMetadata.isReferenceToPersistedFile()) {
			final String attachmentDirectoryUriPath =
					getAttachmentDirectoryUriPath(project, entry,
							attachmentMetadata.getNumber());

			// A failure to store the content is logged, and the metadata is then not saved.
			try {
				// Store the attachment
				saveAttachmentImpl(ctx, project, entry,
						attachmentMetadata, attachmentDirectoryUriPath);
			}
			catch (Exception e) {
				// Every Exception is caught here, including the TractionRuntimeException and
				// MessageException raised by saveAttachmentImpl, so none of them reaches the
				// caller.
				Debug.logError(e, "Failed to save the attachment "
						+ attachmentMetadata + " at "
						+ attachmentDirectoryUriPath + " for "
						+ project.getEntryId(entry));
				return;
			}
		}

		// Store the metadata
		saveAttachmentMetadata(project, entry, attachmentMetadata);
	}

	/**
	 * Stores an attachment on WebDAV.
	 * 
	 * <p>A failure to save the attachment causes a
	 * {@link TractionRuntimeException} to be thrown
	 * 
	 * @param ctx
	 *            Context
	 * @param project
	 *            Current Project
	 * @param entry
	 *            Entry to which the attachment belongs
	 * @param attachmentMetadata
	 *            Metadata for the attachment
	 * @param attachmentDirectoryUriPath
	 *            URI path to the attachment directory, as produced by
	 *            {@link tsi.file.webdav.slide.SlideFileRepository#getAttachmentDirectoryUriPath(Project_, int, int)}
	 */
	protected final void saveAttachmentImpl(Context_ ctx,
			Project_ project, int entry,
			FileData attachmentMetadata, String attachmentDirectoryUriPath) {

		// Precondition: only content that has not yet been stored may be copied.
		if (attachmentMetadata.isReferenceToPersistedFile()) {
			throw new IllegalArgumentException("The attachment " +
					attachmentMetadata.getFilename() + " ("
					+ attachmentMetadata.getNumber()
					+ ") has already been stored.");
		}

		FileInfo newAttachment = attachmentMetadata.getFileInfo(ctx);

		// Only a TempFile can be copied; any other FileInfo, and null, fails instanceof and leads
		// to the MessageException below.
		if (newAttachment instanceof TempFile) {
			final TempFile temp = (TempFile) newAttachment;

			// The timer covers directory creation, the PUT and the property updates, and
			// try-with-resources stops it even when one of them throws.
			try (Resource runningTimer =
					Meter.sdkAttachmentSave.getTimer().start()) {

				// Put the file in place
				try (SlideFileRef attachmentFileRef = getNewAttachmentSlideFileRef(
						ctx,
						attachmentMetadata, temp, attachmentDirectoryUriPath)) {

					// Copy the local file to the WebDAV store,
					// and apply all of the file's properties
					copyTempFileToStore(attachmentMetadata, temp,
							attachmentFileRef);
					// Property failures never reach the catch below, because applyFileProperties
					// logs them and carries on.
					applyFileProperties(project, temp, attachmentFileRef);
				}
				catch (FileManipulationException e) {
					// A FileManipulationException from preparing the file reference or from both
					// PUT attempts ends up here and fails the whole save.
					throw new TractionRuntimeException("The attachment "
							+ attachmentMetadata.getFilename() + " ("
							+ attachmentMetadata.getNumber()
							+ ") cannot be stored."
							+ " The source file is missing or was not properly"
							+ " stored on the server.", e);
				}
				finally {
					// Always release the temporary file
					IOUtil.close(temp);
				}
			}
		}
		else {
			throw new MessageException("The attachment "
					+ attachmentMetadata.getFilename() + " ("
					+ attachmentMetadata.getNumber() + ") cannot be stored."
					+ " The source file is missing or was not properly"
					+ " stored on the server.");
		}
	}

	private final SlideFileRef getNewAttachmentSlideFileRef(Context_ ctx,
			FileData attachmentMetadata,
			FileInfo tempFile,
			String attachmentDirectoryUriPath) throws FileManipulationException {

		// Create the parent directory on WebDAV

		String attachmentDirectoryFullUriPath = FileRepositoryUtil
				.getFullAttachmentDirectoryUriPath(attachmentDirectoryUriPath);
		// The file URI takes its name from the temporary file's filename, not from the metadata's
		// filename.
		String attachmentFileFullUriPath =
				FileRepositoryUtil.getFullAttachmentFileUriPath(
						attachmentDirectoryFullUriPath,
						tempFile.getFilename());

		Debug.webdav.println("Full URI path for attachment ",
				attachmentMetadata.getFilename(), ": ",
				attachmentFileFullUriPath);

		// The directory reference only needs CREATE_DIRECTORY and is closed right after the
		// directories are made. The returned file reference, which allows PUT only, is closed by
		// the caller.
		try (SlideFileRef parentDirRef =
				getSlideFileRefForAttachmentParentDirectory(ctx,
						attachmentDirectoryFullUriPath)) {
			parentDirRef.mkdirs();
		}

		return SlideFileRef.getInstance(ctx,
				attachmentFileFullUriPath,
				EnumSet.of(FilePermission.PUT));
	}

	private final SlideFileRef getSlideFileRefForAttachmentParentDirectory(
			Context_ ctx,
			String attachmentDirectoryFullUriPath) {
		return SlideFileRef.getInstance(ctx,
				attachmentDirectoryFullUriPath,
				EnumSet.of(FilePermission.CREATE_DIRECTORY));

	}

	private final void copyTempFileToStore(FileData attachmentMetadata,
			TempFile temp, SlideFileRef file) throws FileManipulationException {
		// Retry the PUT once after a short pause if the first attempt fails

		try {
			file.put(temp);
		}
		catch (FileManipulationException e) {
			Debug.logWarning(Debug.webdav, e,
					"Initial PUT attempt failed for attachment "
							+ attachmentMetadata
							+ "; waiting a moment and then trying again");
			ThreadsUtil.tryToSleep(250);

			// A failure on the second attempt is not caught here. It propagates to
			// saveAttachmentImpl, which wraps it in a TractionRuntimeException.
			file.put(temp);
		}
	}

	private final void applyFileProperties(Project_ project,
			final TempFile temp, final SlideFileRef file) {

		// Each change goes through applySafeFileModificationOperation. A failed description update
		// is therefore only logged and does not stop version control or fail the save.
		applySafeFileModificationOperation(() -> {
					file.proppatch("description",
							temp.getDescription());
					return null;
				}, () -> "Failed to set description of the file " + file);

		// Version control is enabled only when the project's data interpreter has automatic
		// version control of attachments switched on.
		if (project.getProjectDataInterpreter().getAutoVersionControlAttachments()) {
			applySafeFileModificationOperation(() -> {
					file.versionControl();
					return null;
				}, () -> "Failed to automatically enable version control for"
				+ " the attachment " + file);
		}
	}

	private final void applySafeFileModificationOperation(
			Callable<?> operation,
			Supplier<String> warningMsg) {
		// Any Exception, checked or not, is logged as a WebDAV warning. The message supplier is
		// evaluated only when a failure actually happens.
		try {
			operation.call();
		}
		catch (Exception e) {
			Debug.logWarning(Debug.webdav, e, warningMsg.get());
		}
	}

	protected void saveAttachmentMetadata(Project_ project, int entryNumber,
			FileData attachmentMetadata) {
		try {
			FileDataDotText fileDataDotText =
					FileDataDotText.createInstance(attachmentMetadata);

			final String fileName =
					JavaFileUtil.stripPath(fileDataDotText.getFilename());
			// This path is built from the unstripped filename under the attachment's sub-path and
			// is then normalised to a platform-independent form.
			final String filePath =
					JavaFileUtil
							.platformIndependentPath(FileRepositoryUtil.getAttachmentDirectorySubPath(
									project, entryNumber,
									attachmentMetadata.getNumber())
									+ File.separator
									+ fileDataDotText.getFilename());

			// For new attachments, the metadata is pointed at the stored copy and keeps only the
			// stripped filename. Persisted references keep the path and filename they already
			// have.
			if (!attachmentMetadata.isReferenceToPersistedFile()) {
				fileDataDotText.setFileResourcePath(filePath);
				fileDataDotText.setFilename(fileName);
			}

			File fileDataFile =
					FileRepositoryUtil.getFileDataFile(project, entryNumber,
							attachmentMetadata.getNumber());
			// Create space to write the metadata
			JavaFileUtil.checkAndCreateDir(fileDataFile.getParentFile(),
					"filedata.txt containing folder");

			// Write the metadata
			fileDataDotText.write(fileDataFile);
		}
		catch (IOException | SecurityException e) {
			// IO and security failures are only logged, so saveAttachment returns normally even
			// when no metadata was written.
			Debug.logError(e, "Could not save file meta data for attachment");
		}
	}

	protected File getAttachmentFile(File directory, FileData cur) {
		// The child is named after the attachment number, so attachment 3 resolves to directory/3.
		return JavaFileUtil
				.getDescendant(directory, String.valueOf(cur.getNumber()));
	}

	protected String getSubPath(String path, FileData cur) {
		// The metadata argument is ignored, and the result depends only on the given path.
		return FileRepositoryUtil.getRelativeAttachmentsPath(path);
	}

}
