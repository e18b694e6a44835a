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
import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import tsi.admin.ServerAdmin;
import tsi.config.MimeTypeManager;
import tsi.sdk.Context_;

/**
 * The TempFileUtil class is a collection of static methods for creating
 * {@link ErrorTempFile} and {@link AbstractTempFile} instances and managing their names and owners.
 */
public final class TempFileUtil {
    private static final String TEMP_FILE_NAME_RANDOM_PALLETTE = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final String TEMP_FILE_PREFIX = "temp";
    private static final char TEMP_FILE_NAME_COMPONENT_SEPARATOR = '-';
    
    private TempFileUtil() {}
    
    private static final String getContentType(FileItem uploadedFile, String usingFileName) {
        return MimeTypeManager.getMimeType(usingFileName, StringUtils.defaultIfBlank(uploadedFile.getContentType(), MimeTypeManager.DEFAULT_BINARY_MIME_TYPE));
    }

    /**
     * Converts a FileItem object from an incoming request into a new AbstractTempFile
     *
     * @param uploadedFile the FileItem object from an incoming request to
     * convert to a temp file
     * @param owner the user that will own the upload
     *
     * @return an AbstractTempFile object; an error temp file if the temp file could not be created
     */
    public static final AbstractTempFile createNewTempFile(FileItem uploadedFile, User_ owner) {
    	// The file name is set first because the content type lookup below uses it.
    	FileData metadata = new FileData();
    	metadata.setFilename(getUploadedFileName(uploadedFile));
		metadata.setContentType(getContentType(uploadedFile, metadata.getFilename()));
		// The buffered stream is closed here after the temp file is built from it; any failure,
		// including in the nested call, yields an error temp file instead of an exception.
		try(InputStream uploadedFileStream = IOUtil.getBufferedInputStream(uploadedFile.getInputStream())) {
    		AbstractTempFile tempFile = createNewTempFile(uploadedFileStream, metadata, true, owner);
    		if(!tempFile.hadError()) {
    			Debug.multipart.println("Received file ", tempFile.getFilename(), "; using mime type ", tempFile.getContentType(), " (upload specified ", uploadedFile.getContentType(), ")");
    		}
    		return tempFile;
    	} catch(Exception e) {
            Debug.logWarning(Debug.multipart, e, "Unable to create temporary file "+metadata+" from FileItem");
            return createErrorTempFile(metadata, e);
    	}
	}
    
    /**
     * An invalid name from the upload is repaired rather than rejected, and a blank name is
     * replaced by a default derived from the uploaded content type, so the result is never blank.
     */
    private static final String getUploadedFileName(FileItem uploadedFile) {
    	String fileName;
    	try {
    		fileName = uploadedFile.getName();
    	} catch(InvalidFileNameException e) {
    		fileName = JavaFileUtil.getMinimallyValidFileName(e.getName(), null, uploadedFile.getContentType());
    		Debug.logWarning(Debug.multipart, e, "There was an uploaded file with a potentially invalid name, fixed to '"+fileName+"'");
    	}
    	if(StringUtils.isBlank(fileName)) {
    		return JavaFileUtil.getDefaultValidFileName(uploadedFile.getContentType());
    	}
    	return fileName;
	}

    /**
     * Generates a new, empty AbstractTempFile for the given file name.  The assumption here is that
     * it will be up to the caller to populate the new temp file with data.
     */
    public static final AbstractTempFile createNewEmptyTempFile(User_ owner, String fileName) throws IOException {
    	// The prefix keeps at most 10 characters of the name without its extension, e.g.
    	// "quarterlyreport.pdf" gives "quarterlyr" with extension "pdf".
    	String tempFileNamePrefix = SnippetUtil.truncate(JavaFileUtil.stripExtension(fileName), 10);
    	String tempFileNameExtension = JavaFileUtil.getExtension(fileName, null);
    	FileData metadata = FileData.createFromFileNameAndContentType(fileName, null);
    	FileFactory.TempFileParameters params = new FileFactory.SimpleTempFileParameters(
    			(InputStream) null,
    			metadata,
    			false,
    			owner,
    			tempFileNamePrefix,
    			tempFileNameExtension);
    	return Engine.files.createNewTempFile(params);
	}
    
    public static final AbstractTempFile createNewEmptyTempFile(String fileName, String contentType, boolean enforceFileSizeLimit, User_ owner) throws IOException {
    	return createNewEmptyTempFile(FileData.createFromFileNameAndContentType(fileName, contentType), enforceFileSizeLimit, owner);
    }
    
    public static final AbstractTempFile createNewEmptyTempFile(IFileData metadata, boolean enforceFileSizeLimit, User_ owner) throws IOException {
    	FileFactory.TempFileParameters params = new FileFactory.SimpleTempFileParameters(
    			(InputStream) null,
    			metadata,
    			enforceFileSizeLimit,
    			owner,
    			null,
    			null);
    	return Engine.files.createNewTempFile(params);
    }

    /**
     * constructs a new {@link AbstractTempFile} from the specified {@link InputStream}
     * 
     * @param input the input stream of tempfile data
     * @param metadata the file metadata to be associated with the tempfile
     * @param enforceFileSizeLimit whether the file size limit should be enforced
     */
    public static final AbstractTempFile createNewTempFile(InputStream input, IFileData metadata, boolean enforceFileSizeLimit) {
    	return createNewTempFile(input, metadata, enforceFileSizeLimit, null);
    }
    
    /**
     * constructs a new {@link AbstractTempFile} from the specified {@link InputStream}
     * 
     * @param input the input stream of tempfile data
     * @param metadata the file metadata to be associated with the tempfile
     * @param enforceFileSizeLimit whether the file size limit should be enforced
     * @param owner if not null, the user that will own the upload
     */
    public static final AbstractTempFile createNewTempFile(InputStream input, IFileData metadata, boolean enforceFileSizeLimit, User_ owner) {
    	return createNewTempFile(() -> input, metadata, enforceFileSizeLimit, owner);
    }
    
    /**
     * constructs a new {@link AbstractTempFile} from the supplied {@link InputStream}
     * @param input the supplier of the data input stream
     * @param metadata the file metadata; the content type may be null 
     * @param enforceFileSizeLimit whether we should enforce the limit
     * @param owner if not null, the user that will own the upload
     * @return a temporary file; this will never actually return null, but if anything goes wrong
     * while creating it, then the tempfile returned will be an {@link ErrorTempFile error temp file}
     */
    public static final AbstractTempFile createNewTempFile(
            IOSupplier<InputStream> input,
            IFileData metadata,
            boolean enforceFileSizeLimit,
            User_ owner) {
        try {
            FileFactory.TempFileParameters params = new FileFactory.SimpleTempFileParameters(
                (input == null) ? null : input.get(), // a null supplier: an empty file
                FileData.createCopy(metadata),
                enforceFileSizeLimit,
                owner,
                null,
                null);
            return Engine.files.createNewTempFile(params);
        } catch(Exception e) {
            Debug.logWarning(Debug.sdk, e, "Unable to create temporary file "+metadata+" from InputStream");
            return createErrorTempFile(metadata, e);
        }
    }  
    
    /**
     * Same as createNewTempFile but lets failures propagate instead of returning an error temp
     * file.
     */
    public static final AbstractTempFile tryToCreateNewTempFile(
    		IOSupplier<InputStream> input,
            IFileData metadata,
            boolean enforceFileSizeLimit,
            User_ owner) throws IOException {	
    	FileFactory.TempFileParameters params = new FileFactory.SimpleTempFileParameters(
                (input == null) ? null : input.get(), // a null supplier: an empty file
                FileData.createCopy(metadata),
                enforceFileSizeLimit,
                owner,
                null,
                null);
    	return Engine.files.createNewTempFile(params);
    }

    public static final ErrorTempFile createErrorTempFile(IFileData metadata, Throwable e) {
        // The root cause message is used because wrapper exceptions tend to carry less specific
        // text; without a cause chain the exception itself is used.
        Throwable rootCause = ExceptionUtils.getRootCause(e);
        if(rootCause == null) {
            rootCause = e;
        }
        FileData errorMetadata = FileData.createCopy(metadata);
        errorMetadata.ensureValidFilename();
        errorMetadata.setErrorMessage(i18n.core("upload_unexpected_error_message_writing", errorMetadata.getFilename(), rootCause.getMessage()));
        return new ErrorTempFile(errorMetadata);
    }

    public static final String getUploadedFileTooLargeErrorMessage(String fileName, long bytesRead, long maxBytes) {
        return
            getUploadedFileTooLargeErrorMessageBase(fileName, bytesRead)
            + " " + i18n.core("file_size_limit_maximum_description", new String[] { AbstractFile.getFormattedSize(maxBytes) });
    }
    
    private static final String getUploadedFileTooLargeErrorMessageBase(String fileName, long bytesRead) {
        if(StringUtils.isBlank(fileName)) {
            return i18n.core(
                "file_unknown_size_limit_exceeded_message_unknown_file_name",
                new String[] { AbstractFile.getFormattedSize(bytesRead) });
        } else {
            return i18n.core(
                "file_named_size_limit_exceeded_message",
                fileName,
                AbstractFile.getFormattedSize(bytesRead));
        }
    }

    /**
     * With owner 42 and prefix "img" this gives "42-temp-img-"; without an owner "temp-img-"; a
     * blank prefix drops the last component.
     */
    public static final String getTempFileNamePrefix(User_ owner, String requestedPrefix) {
    	String uPrefix = getTempFileNamePrefix(owner);
    	if(StringUtils.isBlank(requestedPrefix)) {
    		return uPrefix;
    	}
    	return uPrefix+requestedPrefix+TEMP_FILE_NAME_COMPONENT_SEPARATOR;
    }
    
    private static final String getTempFileNamePrefix(User_ owner) {
    	if(HasBasicProperties.isInvalidOrNull(owner)) {
    		return TEMP_FILE_PREFIX+TEMP_FILE_NAME_COMPONENT_SEPARATOR;
    	}
    	return Integer.toString(owner.getId())+TEMP_FILE_NAME_COMPONENT_SEPARATOR+TEMP_FILE_PREFIX+TEMP_FILE_NAME_COMPONENT_SEPARATOR;
    }
    
    /**
     * A requested extension wins, then the file name's, then one derived from the content type.
     */
    public static final String getTempFileNameExtension(String requestedExtension, IFileData metadata) {
    	if(StringUtils.isNotBlank(requestedExtension)) {
    		return requestedExtension.trim();
    	}
    	String fromFileName = JavaFileUtil.getExtension(metadata.getFilename(), null);
    	if(fromFileName != null) {
    		return fromFileName;
    	}
    	return MimeTypeManager.getExtFromMimeType(metadata.getContentType());
    }
    
    /**
     * Only temp file paths qualify, and only when the owner encoded in the file name equals the
     * requesting user.
     */
    public static final boolean isValidTempFileForRequestingUser(Context_ ctx, IFileData metadata) {
    	String resourcePath = metadata.getFileResourcePath();
    	if(Engine.files.isTempFilePath(resourcePath)) {
    		if(ctx.user().equals(getTempFileOwner(JavaFileUtil.stripPath(resourcePath)))) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Parses the leading user id from a name like "42-temp-abc.txt" or "-3-temp-abc.txt" (id -3);
     * any unparsable or unknown id falls back to the super user.
     */
    public static final User_ getTempFileOwner(String localFileName) {
    	if(StringUtils.isBlank(localFileName)) {
    		return getDefaultTempFileOwner();
    	}
    	// a preceding '-' character marks a negative user id
    	boolean negative;
		if(localFileName.charAt(0) == '-') {
			negative = true;
			localFileName = localFileName.substring(1);
		} else {
			negative = false;
		}
    	int dash = localFileName.indexOf('-');
    	if(dash == -1) {
    		return getDefaultTempFileOwner();
    	}
    	String userIdSpec = localFileName.substring(0, dash);
    	int userId = NativeTypeConversion.stringToInt(userIdSpec, Integer.MIN_VALUE);
    	// Integer.MIN_VALUE is the parse failure sentinel, so a name literally carrying that id is
    	// also treated as unparsable.
    	if(userId == Integer.MIN_VALUE) {
    		return getDefaultTempFileOwner();
    	}
		if(negative) {
			userId = userId*-1;
		}
    	User_ owner = Engine.atoms.getUser(userId);
    	if(owner.isValid()) {
    		return owner;
    	} else {
    		return getDefaultTempFileOwner();
    	}
    }
    
    public static final User_ getDefaultTempFileOwner() {
    	return getDefaultTempFileOwner(Engine.journal.atoms());
    }
    
    public static final <U extends User_> U getDefaultTempFileOwner(AtomFactory<?, U, ?, ?, ?, ?> atoms) {
    	return atoms.getSuperUser();
    }
    
    public static final <U extends User_> U getEffectiveTempFileOwner(U requestedOwner, AtomFactory<?, U, ?, ?, ?, ?> atoms) {
    	if(HasBasicProperties.isInvalidOrNull(requestedOwner)) {
    		return getDefaultTempFileOwner(atoms);
    	}
    	return requestedOwner;
    }
    
    public static final String getTempFileNameForUser(AbstractTempFile tempFile, User_ owner) {
    	return String.valueOf(owner.getId())+TEMP_FILE_NAME_COMPONENT_SEPARATOR+tempFile.getTempFileName();
    }

    /**
     * calculates a random local temp file path for the given metadata and owner
     */
    public static final String getRandomTempFilePath(IFileData metadata, User_ owner, String requestedPrefix, String requestedExtension) {
        StringBuilder ret = new StringBuilder();
        ret.append(JavaFileUtil.platformSpecificPath("/db/drafts/"));
        ret.append(getTempFileNamePrefix(owner, requestedPrefix));
        StringUtil.fillRandom(TEMP_FILE_NAME_RANDOM_PALLETTE, ret, 12);
        ret.append('.');
        ret.append(getTempFileNameExtension(requestedExtension, metadata));
        return ret.toString();
    }
    
    /**
     * Files that errored or whose name already starts with the user's id are skipped; rename
     * failures are logged and do not stop the remaining files.
     */
    public static final void associateTempFilesWithUser(List<? extends AbstractTempFile> tempFiles, User_ user) {
    	int userId = user.getId();
		for(AbstractTempFile tempFile : tempFiles) {
			if(tempFile.hadError()) {
				continue;
			}
			// we know that we need to create a new temp file name if the temp file is associated
			// with a different user
			String tempName = tempFile.getTempFileName();
			// The trailing dash keeps id 4 from matching a name owned by user 42.
			if(tempName.startsWith(userId+"-")) {
				continue;
			}
			String userSpecificTempFileName = getTempFileNameForUser(tempFile, user);
			try {
				tempFile.changeLocalFileName(userSpecificTempFileName);
			} catch(Exception e) {
				Debug.logError(e, "Failed to change the local temp file name for "+tempFile+" to "+userSpecificTempFileName);
			}
		}
	}

    public static final void populateTempFile(
            InputStream contents,
            IFileData useMetadata,
            boolean enforceFileSizeLimit,
            OutputStream out) throws IOException, FileTooLargeMessageException {
        final long maxBytes;
        if(enforceFileSizeLimit) {
            maxBytes = ServerAdmin.getServerDataInterpreter().getMaxUploadFileSizeBytes();
        } else {
            // -1 means no limit for the copy.
            maxBytes = -1;
        }
        IOUtil.CopyResult copyResult = IOUtil.copyToEOF(contents, out, maxBytes);
        // On overflow the output is left unflushed and the message reports bytes read against the
        // configured maximum.
        if(copyResult.inputWasTooLarge()) {
            throw new FileTooLargeMessageException(
                getUploadedFileTooLargeErrorMessage(
                    useMetadata.getFilename(),
                    copyResult.getBytesRead(),
                    maxBytes));
        } else {
            out.flush();
        }
    }

    /**
     * Forces the metadata to describe a temp file, not a persisted one.
     */
    public static final void ensureValidFileDataForTempFile(FileData metadata) {
        metadata.ensureValidFilename();
        MimeTypeManager.tryToEnsureContentType(metadata);
        metadata.setReferenceToPersistedFile(false);
    }
}
