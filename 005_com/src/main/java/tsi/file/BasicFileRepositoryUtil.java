/*
 * Saves a project entry's attachment into its attachment directory and builds the URLs for
 * attachments. saveAttachment finds the directory and, for metadata not yet marked as persisted,
 * moves the temp file there under a safe file name. It then writes the metadata file beside it.
 * The move rewrites the metadata's resource path, filename and persisted flag before moving the
 * file. If the move fails, the flag is reset and no metadata is written.
 */
package tsi.file;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;

import tsi.util.i18nUtil;

public class BasicFileRepositoryUtil {

	private static final String DEFAULT_FILE_NAME = "attachment";

	/**
	 * Returns the result of writing the metadata file; a failed move from the temp file is
	 * logged and false is returned without writing the metadata.
	 */
	public static boolean saveAttachment(Project_ project, int entryNumber, FileDataDotText attachmentMetadata) {
		File attachmentDirectory = FileRepositoryUtil.getAttachmentDirectory(project, entryNumber,
				attachmentMetadata.getNumber());
		// Metadata already marked as persisted skips the move, so only the metadata file is
		// rewritten.
		if (!attachmentMetadata.isReferenceToPersistedFile()) {
			try {
				moveAttachmentFromTempFile(attachmentMetadata, attachmentDirectory);
			} catch (IOException | RuntimeException e) {
				Debug.logError(e, "Failed to save attachment");
				// moveAttachmentFromTempFile sets the flag to true before it moves the file, so a
				// failed move must clear it again here.
				attachmentMetadata.setReferenceToPersistedFile(false);
				return false;
			}
		}
		return FileRepositoryUtil.saveFileData(attachmentMetadata,
				FileRepositoryUtil.getFileDataFile(attachmentDirectory));
	}

	public static final String getSafeFileName(FileDataDotText fileData) {
		return getSafeFileName(fileData.getFilename(), fileData.getContentType());
	}

	public static final String getSafeFileName(String fileName, String contentType) {
		String safeFileName = getSafeFileNameImpl(fileName, contentType);
		Debug.file.println("getSafeFilename ", fileName, " => ", safeFileName);
		return safeFileName;
	}

	private static final String getSafeFileNameImpl(String fileName, String contentType) {
		// A name made only of basic Latin characters, with no illegal or discouraged characters,
		// is kept unchanged.
		if (i18nUtil.isBasicLatin(fileName) && !JavaFileUtil.ILLEGAL_OR_DISCOURAGED_FILENAME_CHAR.matchesAnyOf(fileName)) {
			return fileName;
		} else {
			String ext = JavaFileUtil.getExtension(fileName, null);
			String name = JavaFileUtil.stripExtension(fileName);
			// Strips trailing extensions that are not basic Latin, so that the nearest basic Latin
			// extension can be kept on the default name.
			while (StringUtils.isNotBlank(ext) && !i18nUtil.isBasicLatin(ext)) {
				ext = JavaFileUtil.getExtension(name, null);
				name = JavaFileUtil.stripExtension(name);
			}
			// With no extension left the name is just the default; otherwise the extension is
			// kept. For example, a kept extension "pdf" gives "attachment.pdf", which is then
			// checked against the content type.
			if (ext == null) {
				fileName = DEFAULT_FILE_NAME;
			} else {
				fileName = DEFAULT_FILE_NAME + "." + ext;
			}
			return JavaFileUtil.getMinimallyValidFileName(fileName, null, contentType);
		}
	}

	private static final void moveAttachmentFromTempFile(FileDataDotText attachmentMetadata, File destinationDirectory)
			throws IOException {
		TempFile currentFile = Engine.files.getExistingTempFile(attachmentMetadata);
		if (currentFile == null) {
			// The caller catches this, logs it and returns false.
			throw new IOException("Failed to find temp file for attachment " + attachmentMetadata);
		} else {
			// The metadata is updated before the move; when the move fails the caller does not
			// save it.
			File attachmentFile = new File(destinationDirectory, getSafeFileName(attachmentMetadata));
			// set metadata to the new file path
			attachmentMetadata.setFileResourcePath(JavaFileUtil.platformIndependentPath(
					FileRepositoryUtil.getRelativeAttachmentsPath(attachmentFile.getPath())));
			attachmentMetadata.setFilename(JavaFileUtil.stripPath(attachmentMetadata.getFilename()));
			attachmentMetadata.setReferenceToPersistedFile(true);

			// perform the move
			try {
				// The attachment directory may not exist yet, so the whole directory chain is
				// created before the move.
				Files.createDirectories(destinationDirectory.toPath());
				currentFile.move(attachmentFile);
			} catch (IOException e) {
				// Both paths are added to the message so the caller's log shows where the move
				// failed.
				throw new IOException("Failed to move attachment from " + currentFile + " to " + attachmentFile, e);
			}
		}
	}

	public static final String getAttachmentURL(FileDataDotText fileData) {
		// Null metadata gives a null URL instead of failing.
		if (fileData == null)
			return null;
		return getAttachmentURLFromFakeUTF8(
				fileData.getFakeContainingDirectoryPathUTF8(),
				fileData.getFakeNameUTF8());
	}

	@VisibleForTesting
	final static String getAttachmentURLFromFakeUTF8(String fakeDirectoryPathUtf8, String fakeFileNameUtf8) {
		String urlReadyFakeDirectoryPathUtf8 = JavaFileUtil.filePathToUrlPath(fakeDirectoryPathUtf8);
		// appendIfMissing keeps exactly one slash between the directory and the name. Only the
		// file name is URL-encoded; the directory path is only converted to URL form.
		return "/db/attachments/" +
		StringUtils.appendIfMissing(urlReadyFakeDirectoryPathUtf8, "/") +
		UrlUtil.getUrlEncoding(fakeFileNameUtf8);
	}

}
