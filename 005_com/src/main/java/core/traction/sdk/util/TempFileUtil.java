package core.traction.sdk.util;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.FileTooLargeMessageException;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.User_;
import core.traction.journal.file.FileFactory;
import core.traction.sdk.file.AbstractTempFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.InvalidFileNameException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import tsi.admin.ServerAdmin;
import tsi.config.MimeTypeManager;
import tsi.sdk.Context_;

/**
 * Static helpers for creating, naming and attributing temp files. A generated name has the form
 * "<ownerId>-temp-<prefix>-<12 random chars>.<ext>". For owner 42 with prefix "report" that gives
 * "42-temp-report-" plus 12 random characters plus ".pdf". getTempFileOwner reads the owner back
 * from that leading id.
 */
public final class TempFileUtil {

    /**
     * A constant for the random temp file name generation, a palette of characters that appear in the name
     */
    private static final String TEMP_FILE_NAME_RANDOM_PALLETTE = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Used after the owner id, or alone when there is no valid owner. The result is then
     * "temp-..." and getTempFileOwner maps it to the default owner.
     */
    private static final String TEMP_FILE_PREFIX = "temp";

    /**
     * The separator used between name components for auto generated temp file names.
     */
    private static final char TEMP_FILE_NAME_COMPONENT_SEPARATOR = '-';

    private TempFileUtil() {
        //NO-OP, no instantiation
    }

    /**
     * The client's type only acts as the fallback passed to MimeTypeManager. A blank client type
     * becomes the default binary type.
     */
    private static final String getContentType(FileItem uploadedFile, String usingFileName) {
        //
        // Look at the provided mime type from the client and then use our own list
        // to determine what it might be based on the file name.
        //
        // If the client didn't provide any type, then say it's binary
        //
        return MimeTypeManager.getMimeType(usingFileName, StringUtils.defaultIfBlank(uploadedFile.getContentType(), MimeTypeManager.DEFAULT_BINARY_MIME_TYPE));

    }

    /**
     * Create a TempFile object from a FileItem object.
     * 
     * @param uploadedFile The provided {@link FileItem} instance to extract content from.
     * @param owner The user that will own the temp files being created.
     * @return The {@link AbstractTempFile} that results from the processing of the request. The file will reside in the appropriate drafts directory as a temporary file. 
     * If the {@link FileItem} had an error retrieving the stream etc, then an instance of {@link ErrorTempFile} is returned, which is an {@link AbstractTempFile}
     * derivative that indicates that the file was not created.  The developer must handle it properly.
     */
    public static final AbstractTempFile createNewTempFileWithPossibleError(FileItem uploadedFile, User_ owner) {

        // Metadata is built before the stream is opened, so the catch block below can still name
        // the file in its error.
        final FileData metadata = new FileData();
        metadata.setFilename(getUploadedFileName(uploadedFile));
        metadata.setContentType(getContentType(uploadedFile, metadata.getFilename()));

        // try-with-resources closes the buffered upload stream. The InputStream overload does not
        // close its input.
        try (InputStream uploadedFileStream = IOUtil.getBufferedInputStream(uploadedFile.getInputStream())) {

            //
            // actually process the content stream, enforcing the file size limit
            //
            final AbstractTempFile tempFile = createNewTempFileWithPossibleError(uploadedFileStream, metadata, true, owner);
            // The success message is only logged for a real file. An error file is returned as it
            // is.
            if (!tempFile.hadError()) {
                //
                // log the mime type used vs. the one the upload specified
                //
                Debug.multipart.println("Received file ", tempFile.getFilename(), "; using mime type ", tempFile.getContentType(), " (upload specified ", uploadedFile.getContentType(), ")");
            }
            return tempFile;

        } catch (Exception e) {
            // Any failure, including one from opening the upload stream, becomes an error temp
            // file instead of propagating.
            Debug.logWarning(Debug.multipart, e, "Unable to create temporary file " + metadata + " from FileItem");
            return createErrorTempFile(metadata, e);
        }

    }

    /**
     * The name is resolved in three steps: the client's name, then a repaired name if it was
     * rejected as invalid, then a default name built from the content type if the result is blank.
     */
    private static final String getUploadedFileName(FileItem uploadedFile) {
        String fileName;
        try {
            fileName = uploadedFile.getName();
        } catch (InvalidFileNameException e) {
            fileName = JavaFileUtil.getMinimallyValidFileName(e.getName(), null, uploadedFile.getContentType());

            Debug.logWarning(Debug.multipart, e, "There was an uploaded file with a potentially invalid name, fixed to '" + fileName + "'");

        }

        if (StringUtils.isBlank(fileName)) {

            return JavaFileUtil.getDefaultValidFileName(uploadedFile.getContentType());

        }

        return fileName;
    }

    /**
     * Create a new empty temp file.
     * 
     * @param owner The user that will own the temp files being created.
     * @param fileName The filename that the file will be associated to; also the basis for the temp file name prefix and extension
     * @return A new AbstractTempFile, with a new filename.
     * @throws IOException See {@link FileFactory.createNewTempFile(TempFileParameters)} for more info
     */
    public static final AbstractTempFile createNewEmptyTempFile(User_ owner, String fileName) throws IOException {

        // The prefix is the base name without its extension, cut by SnippetUtil.truncate to a
        // limit of 10. The extension comes from the same name. The size limit is not enforced for
        // these empty files.
        final String tempFileNamePrefix = SnippetUtil.truncate(JavaFileUtil.stripExtension(fileName), 10);
        final String tempFileNameExtension = JavaFileUtil.getExtension(fileName, null);

        final FileData metadata = FileData.createFromFileNameAndContentType(fileName, null);

        final FileFactory.TempFileParameters params = new FileFactory.SimpleTempFileParameters(null, metadata, false, owner, tempFileNamePrefix, tempFileNameExtension);

        return Engine.files.createNewTempFile(params);

    }

    /**
     * Create a new empty temp file.
     * 
     * @param fileName The filename that the file will be associated to
     * @param contentType, optional
     * @param enforceFileSizeLimit whether the size limit applies to this file
     * @param owner The user that will own the temp files being created.
     * @return A new AbstractTempFile, with a new filename.
     * @throws IOException See {@link FileFactory.createNewTempFile(TempFileParameters)} for more info
     */
    public static final AbstractTempFile createNewEmptyTempFile(String fileName, String contentType, boolean enforceFileSizeLimit, User_ owner) throws IOException {
        return (createNewEmptyTempFile(FileData.createFromFileNameAndContentType(fileName, contentType), enforceFileSizeLimit, owner));
    }

    /**
     * Create a new empty temp file.
     * 
     * @param metadata The file meta info - this is the basis for the temp file information
     * @param enforceFileSizeLimit whether the size limit applies to this file
     * @param owner The user that will own the temp files being created.
     * @return A new AbstractTempFile, with a new filename.
     * @throws IOException See {@link FileFactory.createNewTempFile(TempFileParameters)} for more info
     */
    public static final AbstractTempFile createNewEmptyTempFile(IFileData metadata, boolean enforceFileSizeLimit, User_ owner) throws IOException {

        // No prefix or extension is requested, so both are derived later from the metadata.
        final FileFactory.TempFileParameters params = new FileFactory.SimpleTempFileParameters(null, metadata, enforceFileSizeLimit, owner, null, null);

        return Engine.files.createNewTempFile(params);

    }

    /**
     * Create a TempFile from an InputStream.  The developer is responsible for closing it
     * 
     * @param input The input InputStream
     * @param metaInfo The file meta info - can't be null
     * @return the {@link AbstractTempFile} that results from the processing of the request. The file will reside in the appropriate drafts directory as a temporary file. 
     * If there was an error creating the file, then an instance of {@link ErrorTempFile} is returned, which is an {@link AbstractTempFile}
     * derivative that indicates that the file was not created.  The developer must handle it properly.
     */
    public static final AbstractTempFile createNewTempFileWithPossibleError(InputStream input, IFileData metaInfo, boolean enforceFileSizeLimit) {
        // A null owner is passed here. The owner checks in this class treat null as invalid and
        // use the default owner.
        return createNewTempFileWithPossibleError(input, metaInfo, enforceFileSizeLimit, null);
    }

    /**
     * Create a TempFile from an InputStream.  The developer is responsible for closing it
     * 
     * @param input The input InputStream
     * @param metaInfo The file meta info - can't be null
     * @param owner The user that will own the temp files being created.
     * @return the {@link AbstractTempFile} that results from the processing of the request. The file will reside in the appropriate drafts directory as a temporary file. 
     * If there was an error creating the file, then an instance of {@link ErrorTempFile} is returned, which is an {@link AbstractTempFile}
     * derivative that indicates that the file was not created.  The developer must handle it properly.
     */
    public static final AbstractTempFile createNewTempFileWithPossibleError(InputStream input, IFileData metaInfo, boolean enforceFileSizeLimit, User_ owner) {

        final FileFactory.TempFileParameters params = new FileFactory.SimpleTempFileParameters(input, FileData.createCopy(metaInfo), enforceFileSizeLimit, owner, null, null);

        try {
            // Any exception from the factory is turned into an error temp file. Callers must check
            // hadError() instead of catching exceptions.
            return Engine.files.createNewTempFile(params);

        } catch (Exception e) {
            Debug.logWarning(Debug.sdk, e, "Unable to create temporary file " + metaInfo + " from InputStream");
            return createErrorTempFile(metaInfo, e);
        }

    }

    public static final ErrorTempFile createErrorTempFile(IFileData metaInfo, Throwable e) {
        // The root cause message is preferred because it usually names the real I/O problem. The
        // message of e itself is used when no root cause is returned.
        final Throwable rootCause = ExceptionUtils.getRootCause(e);

        final FileData errorMetadata = FileData.createCopy(metaInfo);
        // The copy's filename is made valid first because it is inserted into the user-facing
        // error message.
        errorMetadata.ensureValidFilename(); //make sure the filename is valid before it is used in the error message

        errorMetadata.setErrorMessage(i18n.core("upload_unexpected_error_message_writing", new String[] { errorMetadata.getFilename(), rootCause == null ? e.getMessage() : rootCause.getMessage() }));

        return new ErrorTempFile(errorMetadata);
    }

    public static final String getUploadedFileTooLargeErrorMessage(String fileName, long bytesRead, long maxBytes) {
        // The message is the size-exceeded sentence followed by the formatted maximum.
        return getUploadedFileTooLargeErrorMessageBase(fileName,bytesRead) + " " + i18n.core("file_size_limit_maximum_description", new String[] { AbstractFile.getFormattedSize(maxBytes) });
    }

    private static final String getUploadedFileTooLargeErrorMessageBase(String fileName, long bytesRead) {
        // A blank file name switches to a message text that names no file.
        if (StringUtils.isBlank(fileName)) {
            return i18n.core("file_unknown_size_limit_exceeded_message_unknown_file_name", new String[] { AbstractFile.getFormattedSize(bytesRead) });
        }
        else {
            return i18n.core("file_named_size_limit_exceeded_message", new String[] { fileName, AbstractFile.getFormattedSize(bytesRead) });
        }
    }

    public static final String getTempFileNamePrefix(User_ owner, String requestedPrefix) {
        final String uPrefix = getTempFileNamePrefix(owner);

        if (StringUtils.isBlank(requestedPrefix)) {
            return uPrefix;
        }

        // A requested prefix is appended after the owner part and followed by its own separator.
        // For owner 42 and prefix "report" this gives "42-temp-report-".
        return uPrefix + requestedPrefix + TEMP_FILE_NAME_COMPONENT_SEPARATOR;
    }

    private static final String getTempFileNamePrefix(User_ owner) {
        if (HasBasicProperties.isInvalidOrNull(owner)) {
            return TEMP_FILE_PREFIX + TEMP_FILE_NAME_COMPONENT_SEPARATOR;
        }

        // A negative id gives a name that starts with '-'. getTempFileOwner handles that by
        // checking the leading separator.
        return Integer.toString(owner.getId()) + TEMP_FILE_NAME_COMPONENT_SEPARATOR + TEMP_FILE_PREFIX + TEMP_FILE_NAME_COMPONENT_SEPARATOR;
    }

    public static final String getTempFileNameExtension(String requestedExtension, IFileData metadata) {

        // The extension is chosen by precedence: the requested one trimmed, then the one in the
        // filename, then one mapped from the content type.
        if (StringUtils.isNotBlank(requestedExtension)) {
            return requestedExtension.trim();
        }

        //check the filename for something first
        String fromFileName = JavaFileUtil.getExtension(metadata.getFilename(), null);
        if (fromFileName != null) return fromFileName;

        return MimeTypeManager.getExtFromMimeType(metadata.getContentType());
    }

    public static final boolean isValidTempFileForRequestingUser(Context_ ctx, IFileData metadata) {

        final String resourcePath = metadata.getFileResourcePath();
        // Only temp file paths can pass. Ownership is decided only by the id prefix of the local
        // file name.
        if (Engine.files.isTempFilePath(resourcePath)) {
            //for temp file, if it belongs to the current user or if it is global and current user is super user then it is valid
            if (ctx.user().equals(getTempFileOwner(JavaFileUtil.stripPath(resourcePath)))) {
                return true;
            }
        }

        return false;
    }

    public static final User_ getTempFileOwner(final String localFileName) {

        if (StringUtils.isBlank(localFileName)) {
            return getDefaultTempFileOwner();
        }

        String modifiableLocalFileName = localFileName;
        boolean negative = false;
        // A leading separator means a negative id such as "-5-temp-...". Without stripping it, the
        // first dash would be taken as the separator and the id would be empty. The sign is
        // restored below.
        if (modifiableLocalFileName.charAt(0) == TEMP_FILE_NAME_COMPONENT_SEPARATOR) {
            negative = true;
            modifiableLocalFileName = modifiableLocalFileName.substring(1);
        }

        //get the owner user id
        final int dash = modifiableLocalFileName.indexOf(TEMP_FILE_NAME_COMPONENT_SEPARATOR);
        if (dash == -1) {
            //in this case treat it as a broken request for the super user...
            return getDefaultTempFileOwner();
        }

        final String userIdSpec = modifiableLocalFileName.substring(0, dash);
        // Integer.MIN_VALUE marks an unparseable id, which falls back to the default owner.
        int userId = NativeTypeConversion.stringToInt(userIdSpec, Integer.MIN_VALUE);
        if (userId == Integer.MIN_VALUE) {
            return getDefaultTempFileOwner();
        }

        if (negative) {
            userId *= -1;
        }

        final User_ owner = Engine.atoms.getUser(userId);
        // An unknown or invalid user id also falls back to the default owner and never yields an
        // invalid user.
        if (owner.isValid()) {
            return owner;
        }

        return getDefaultTempFileOwner();

    }

    public static final User_ getDefaultTempFileOwner() {
        return getDefaultTempFileOwner(Engine.journal.atoms());
    }

    /**
     * The default owner is always the super user of the given atom factory.
     */
    public static final <U extends User_> U getDefaultTempFileOwner(final AtomFactory<?, U, ?, ?, ?, ?> atoms) {
        return atoms.getSuperUser();
    }

    public static final <U extends User_> U getEffectiveTempFileOwner(final U requestedOwner, final AtomFactory<?, U, ?, ?, ?, ?> atoms) {

        // A null or invalid requested owner is replaced by the super user, so a usable owner is
        // always returned.
        if (HasBasicProperties.isInvalidOrNull(requestedOwner)) {
            return getDefaultTempFileOwner(atoms);
        }

        return requestedOwner;
    }

    /**
     * Get the name to use for a temp file for a user, with the user id prefixed to the name
     * 
     * @param tempFile cannot be null
     * @param user cannot be null
     * @return the full name for the temp file
     */
    public static final String getTempFileNameForUser(AbstractTempFile tempFile, User_ user) {
        // The user id and separator are prepended to the existing temp name without checking
        // whether it already has an id prefix. associateTempFilesWithUser does that check.
        return String.valueOf(user.getId()) + TEMP_FILE_NAME_COMPONENT_SEPARATOR + tempFile.getTempFileName();
    }

    /**
     * Get a random file path based on the params specified
     * 
     * @param metadata
     * @param owner User owning the temp file
     * @param requestedPrefix
     * @param requestedExtension
     * @return A random temporary file name
     */
    public static final String getRandomTempFilePath(IFileData metadata, User_ owner, String requestedPrefix, String requestedExtension) {
        final StringBuilder ret = new StringBuilder();
        // Every random path lives under the drafts directory, adjusted to the platform's path
        // separators.
        ret.append(JavaFileUtil.platformSpecificPath("/db/drafts/"));

        ret.append(getTempFileNamePrefix(owner, requestedPrefix));

        //12 random characters from the palette
        StringUtil.fillRandom(TEMP_FILE_NAME_RANDOM_PALLETTE, ret, 12);

        //now the extension, from the request, the file name or the content type
        ret.append('.');
        ret.append(getTempFileNameExtension(requestedExtension, metadata));

        return ret.toString();
    }

    /**
     * This method will associate a list of temporary files to the user provided.  This can be useful for the cases where
     * an auto logout occurs and a user is logged back in and the systems nees to re-associate some temp files with them.
     * This method can always be invoked to to enforce all of the temp files are pointed at the correct user, it checks the
     * filename prefixes to see if what the user suggests.  If the user passed in is the same as what the prefix says, then
     * we don't try to change the assignment.
     * 
     * @param tempFiles the list of temp files to associate to the user
     * @param user The user to change the temp files to
     */
    public static final void associateTempFilesWithUser(List<? extends AbstractTempFile> tempFiles, User_ user) {
        final int userId = user.getId();
        for (final AbstractTempFile tempFile : tempFiles) {
            // Error temp files have no local file, so they are skipped.
            if (tempFile.hadError()) {
                continue;
            }

            //check the name, it should always have the correct prefix, so check for it.
            String tempName = tempFile.getTempFileName();
            // A name that already starts with this user's id and separator is left alone. The loop
            // can therefore be run repeatedly without growing the prefix.
            if (tempName.startsWith(userId + "-")) {
                continue;
            }

            //rename the local file with the user id prefix
            final String userSpecificTempFileName = getTempFileNameForUser(tempFile, user);
            try {
                // A failed rename is logged and the loop carries on with the remaining files. No
                // exception reaches the caller.
                tempFile.changeLocalFileName(userSpecificTempFileName);
            } catch (Exception e) {
                Debug.logError(e, "Failed to change the local temp file name for " + tempFile + " to " + userSpecificTempFileName);
            }
        }
    }

    /**
     * populates a temp file from the contents stream
     * 
     * @param contents the raw data for a file.  Caller is responsible for closing this when complete.
     * @param useMetadata you should ensure that the metadata points at the temp file & has valid content type, similar to what the createNewTempFile in the fileFactory
     *        would do for you
     * @param enforceFileSizeLimit if true, ensures that the file is not larger than the maximum upload limit defined for this server.  If false, it would be up to a caller
     *        to enforce this, or do nothing with a file of unknown size.
     * @param out the stream the data is written to.  Caller is responsible for closing this when complete.
     * @throws IOException for anything that turns out to be a failure to read the input, or write the out.
     * @throws FileTooLargeMessageException If the file was too large.
     */
    public static final void populateTempFile(final InputStream contents, final IFileData useMetadata, final boolean enforceFileSizeLimit, final OutputStream out) throws IOException, FileTooLargeMessageException {

        final long maxBytes;

        // A limit of -1 tells copyToEOF to copy to the end of the stream without a size check.
        if (!enforceFileSizeLimit) {
            //maxBytes of -1 means dont do the test
            maxBytes = -1;
        }
        else {
            //the maximum upload size configured for this server
            maxBytes = ServerAdmin.getServerDataInterpreter().getMaxUploadFileSizeBytes();
        }

        final IOUtil.CopyResult copyResult = IOUtil.copyToEOF(contents, out, maxBytes);

        // The exception message reports the bytes read and the configured maximum, both formatted
        // as sizes.
        if (copyResult.inputWasTooLarge()) {
            throw new FileTooLargeMessageException(getUploadedFileTooLargeErrorMessage(useMetadata.getFilename(), copyResult.getBytesRead(), maxBytes));
        }

        // The flush only happens after a copy that stayed within the limit. Closing out is still
        // the caller's job.
        out.flush();

    }

    /**
     * The filename is fixed first, so the content type can then be guessed from a valid name. The
     * metadata is then marked as not referring to a persisted file.
     */
    public static final void ensureValidFileDataForTempFile(final FileData metadata) {

        metadata.ensureValidFilename();

        //if the caller hasn't specified a mime type yet, or they specified a bogus one we probably can guess..
        MimeTypeManager.tryToEnsureContentType(metadata);

        // a temp file does not refer to a persisted file
        metadata.setReferenceToPersistedFile(false);

    }
}
