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
import org.apache.commons.lang3.Strings;

import tsi.util.i18nUtil;

public class BasicFileRepositoryUtil {
	
	private static final String DEFAULT_FILE_NAME = "attachment";
	
	/**
	 * Saves an attachment. Moves a new file out of its temp location into the
	 * attachment directory and writes the attachment metadata file.
	 * <br>
	 * Returns false if the move fails, otherwise the result of saving the metadata file.
	 */
	public static boolean saveAttachment(final Project_ project,
                                         final int originalEntryNumber,
                                         final FileDataDotText attachmentMetadata) {
        // get the FD files path for this FD file
		final File attachmentDirectory = FileRepositoryUtil.getAttachmentDirectory(project, originalEntryNumber, attachmentMetadata.getNumber());
        
		// Files already persisted keep their existing location; only new uploads are moved out of
		// temp storage.
		if (!attachmentMetadata.isReferenceToPersistedFile()) {
    		try {
    			// make the FD directory if it doesn't exist
                // move the files from the temp directory to the real directory
    			moveAttachmentFromTempFile(attachmentMetadata, attachmentDirectory);
    		} catch (IOException|RuntimeException e) {
    			// A failed move is logged and the metadata file is not written.
    			Debug.logError(e, "Failed to save attachment");
    			attachmentMetadata.setReferenceToPersistedFile(false);
    			return false;
    		}
		}
		
        // store the attachment metadata in the filedata.txt file
		return FileRepositoryUtil.saveFileData(attachmentMetadata, FileRepositoryUtil.getFileDataFile(attachmentDirectory));
	}

	/**
     * Get a safe filename given a filename entered by the user
     * and the containing {@link FileDataDotText} instance (ideally).
     *
     * @param fd the attachment metadata holding the user specified filename
     * @return safe filename
     */
    public static final String getSafeFileName(final FileDataDotText fd) {
        return getSafeFileName(fd.getFilename(), fd.getContentType());
    }

    /**
     * Get a safe filename given a filename entered by the user
     * and the content type. You should prefer to the metadata based
     * version.
     *
     * @param filename the user specified filename
     * @param contentType the content type of the file being saved
     * @return safe filename
     */
    public static final String getSafeFileName(final String filename,
                                               final String contentType) {
        final String safeFileName = getSafeFileNameImpl(filename, contentType);
        Debug.file.println("getSafeFilename ", filename, " => ", safeFileName);
        return safeFileName;
    }

    /**
     * Get the safe filename without logging.
     *
     * @see #getSafeFileName(FileDataDotText)
     * @see #getSafeFileName(String, String)
     */
    private static final String getSafeFileNameImpl(String filename,
                                                    final String contentType) {
        // if the filename is basic Latin (an optimization), just use this filename
        // otherwise try to generate a reasonable extension
        if (!i18nUtil.isBasicLatin(filename) ||
             JavaFileUtil.ILLEGAL_OR_DISCOURAGED_FILENAME_CHAR.matchesAnyOf(filename)) {
            
            String extension = JavaFileUtil.getExtension(filename, null);
            String tempExtension;
            String main;
            main = JavaFileUtil.stripExtension(filename);

            // Non-Latin extensions are dropped one at a time: "report.pdf.ファイル" becomes
            // "attachment.pdf"; if none is left the name is just "attachment".
            while (StringUtils.isNotBlank(extension) && !i18nUtil.isBasicLatin(extension)) {
                tempExtension = JavaFileUtil.getExtension(main, null);
                extension = tempExtension;
                main = JavaFileUtil.stripExtension(main);
            }

            if (extension == null)
                extension = "";
            else
                extension = "." + extension;
            
            filename = DEFAULT_FILE_NAME + extension;
        }
        
        return JavaFileUtil.getMinimallyValidFileName(filename, null, contentType);
    }

    /**
     * Moves an attachment from the temp file location to the new attachment location.
     * 
     * @param attachmentMetadata the attachment metadata
     * @param destinationDirectory The destination directory for this attachment; it is
     *     created if it does not exist.
     *
     * @throws IOException on any IO error
     */
    private static final void moveAttachmentFromTempFile(final FileDataDotText attachmentMetadata,
            final File destinationDirectory)
    throws IOException {
        // get the current temp file object off the transfer file instance
        final TempFile currentFile = Engine.files.getExistingTempFile(attachmentMetadata);
        
        if (currentFile == null)
            throw new IOException("Failed to find temp file for attachment " + attachmentMetadata);
        
        // The stored file uses the safe name, while the metadata keeps the user's filename with
        // its path stripped.
        final File attachmentFile = new File(destinationDirectory, getSafeFileName(attachmentMetadata));
        
        // set attachment metadata for being a reference to a persisted file
        attachmentMetadata.setFileResourcePath(
            JavaFileUtil.platformIndependentPath(
                FileRepositoryUtil.getRelativeAttachmentsPath(attachmentFile.getPath())
            )
        );
        attachmentMetadata.setFilename(JavaFileUtil.stripPath(attachmentMetadata.getFilename()));
        attachmentMetadata.setReferenceToPersistedFile(true);
        
        try {
            // Parent directories are created on demand, so the first attachment of an entry needs
            // no prior setup.
            Files.createDirectories(destinationDirectory.toPath());
        
            currentFile.move(attachmentFile);
        } catch (IOException e) {
            throw new IOException("Failed to move attachment from " + currentFile + " to " + attachmentFile, e);
        }
    }
    
    /**
     * Builds the attachment URL from the fake UTF-8 directory path and name
     * of the attachment metadata, or null if none is given.
     */
    public static final String getAttachmentURL(final FileDataDotText fd) {
        return fd == null ? null
            : getAttachmentURLFromFakeUTF8(
                fd.getFakeContainingDirectoryPathUTF8(),
                fd.getFakeNameUTF8()
            );
    }
    
    @VisibleForTesting
    static final String getAttachmentURLFromFakeUTF8(String fakeDirectoryPathUtf8,
                                                     String fakeFileNameUtf8) {
        fakeDirectoryPathUtf8 = JavaFileUtil.filePathToUrlPath(fakeDirectoryPathUtf8);
        // A trailing slash is added only when missing, so "a/b" and "a/b/" both give
        // "/db/attachments/a/b/" plus the URL-encoded name.
        return "/db/attachments/" + Strings.CS.appendIfMissing(fakeDirectoryPathUtf8, "/") +
            UrlUtil.getUrlEncoding(fakeFileNameUtf8);
    }
    
}
