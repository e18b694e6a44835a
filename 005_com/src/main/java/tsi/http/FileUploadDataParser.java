package tsi.http;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.RequestTooLargeMessageException;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.Engine;
import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;
import core.traction.server.WebServerUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;

import tsi.QuickExitException;
import tsi.admin.ServerAdmin;

/**
 * Parses request data from a multipart-form request.
 * <p>
 * Small uploads are kept in memory; larger ones are swapped out to
 * temporary disk storage.
 * </p>
 *
 * @see DiskFileItemFactory
 */
public class FileUploadDataParser extends GenericDataParser
{
    /**
     * A new upload handler is built for each request, so size limits changed in the server data
     * take effect on the next upload.
     */
    private static final ServletFileUpload fileUploads()
    {
        ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        DiskFileItemFactory factory = new DiskFileItemFactory();

        // Set the max storage threshold for files greater than this to be swapped out to disk.
        factory.setSizeThreshold(MAX_MEMORY_BUFFER_BYTES);

        // Tells where a temp file or dir (that files over the threshold are swapped out to) should be stored
        factory.setRepository(Engine.env.getTempDirectory());

        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);

        // Set header encoding and the overall request and single file size constraints.
        upload.setHeaderEncoding(Encoding.getExternalEncoding());
        // setSizeMax caps the whole request and setFileSizeMax each file; the two limits surface
        // as different exceptions in the constructor.
        upload.setSizeMax(serverData.getMaxTotalRequestSizeBytes());
        upload.setFileSizeMax(serverData.getMaxUploadFileSizeBytes());

        return upload;
    }

    private final TreeMap<String, AbstractTempFile> files = new TreeMap<>();

    /**
     * Max size of the memory buffer that can be used for uploading files.
     * <p>
     * Anything larger than this gets swapped out to disk.
     * </p>
     */
    public static final int MAX_MEMORY_BUFFER_BYTES = 50 * 1024;
    public static final int MAX_UPLOAD_SIZE_MULTIPLIER = 11;

    /**
     * @param req the request that has multipart/form-data in its body
     */
    public FileUploadDataParser(TsiServletRequest req)
    {
        // Parsing runs in the constructor; any failure deletes the temporary files gathered so far
        // and rethrows as a message or multipart exception.
        super(req, true);

        boolean success = false;
        try {
            processFormFieldsAndUploads(fileUploads().parseRequest(req));
            success = true;
        } catch (FileUploadBase.SizeLimitExceededException e) {

            throw new RequestTooLargeMessageException(WebServerUtils.getRequestTooLargeErrorMessage(e.getActualSize(), e.getPermittedSize()));
        } catch (FileUploadBase.FileSizeLimitExceededException e) {
            throw new MessageException(TempFileUtil.getUploadedFileTooLargeErrorMessage(e.getFileName(), e.getActualSize(), e.getPermittedSize()));
        } catch (FileUploadException e) {
            Debug.logWarning(Debug.multipart, e, "There was an unexpected problem receiving an uploaded file");
            throw new MultipartException(e.toString());
        } catch (ViewCompleteException | QuickExitException e) {
            // These exceptions control request flow, so they are rethrown as they are instead of
            // being wrapped by the RuntimeException catch below.
            throw e;
        } catch (RuntimeException e) {
            Debug.logError(e, "There was an unexpected problem receiving an uploaded file.");
            throw new MultipartException(e.toString());
        } finally {
            if (!success) {
                FileUtil.deleteTemporaryFiles(this.getFiles());
            }
        }

        // Cleansing must follow parsing so that every form field is present; getValue, setValue
        // and findTrigger rely on cleanData afterwards.
        cleanse();

        // TODO should pwd be excluded from cleanse?
        String pwd = getValue("securepwd");
        if (pwd != null) {
            req.setSecurePassword(pwd.toCharArray());
        }

        // Only the file sent under the field "fileText" gets the description.
        applyFileDescription(files.get("fileText"));
    }

    private final void processFormFieldsAndUploads(List<FileItem> fileItems)
    {
        final Charset charset = Encoding.getExternalEncodingCharset();
        // Process the uploaded items
        boolean processed = false;
        try {
            Iterator<FileItem> iter = fileItems.iterator();
            while (iter.hasNext()) {
                FileItem cur = iter.next();
                if (cur.isFormField()) {
                    // Form field bytes are decoded with the external encoding, the same one set as the
                    // header encoding on the upload handler.
                    addValue(cur.getFieldName(), new String(cur.get(), charset));
                } else {
                    addTempFile(cur);
                }
            }
            processed = true;
        } finally {
            // If processing stops early, every item's own storage is released, including items
            // not yet reached.
            if (!processed) {
                for (FileItem item : fileItems) {
                    item.delete();
                }
            }
        }
    }

    /**
     * Gets the uploaded file with the provided parameter name.
     * <p>
     * If no such temporary file is available, this returns <code>null</code>.
     * </p>
     * @see AbstractTempFile
     */
    @Override
    public AbstractTempFile getFile(String name)
    {
        return files.get(name);
    }

    /**
     * Gets all uploaded files from the request.
     */
    @Override
    public final List<? extends AbstractTempFile> getFiles()
    {
        return new ArrayList<>(files.values());
    }

    /**
     * Processes a file part uploaded with a request.
     * <p>
     * Unnamed parts are skipped. Otherwise the upload is persisted with
     * {@link TempFileUtil#createNewTempFileWithPossibleError(FileItem, CachedUser)}, replacing any file
     * already stored under the same field name. The upload item itself is always deleted.
     * </p>
     *
     * @param upload
     */
    protected void addTempFile(FileItem upload)
    {
        try {
            if (hasNoName(upload)) {
                return;
            }

            final String fieldName = upload.getFieldName();
            final AbstractTempFile existing = files.get(fieldName);
            if (existing != null) {
                Debug.logWarning("There was already a file that was uplaoded as the field name '" + fieldName + "' (" + existing + "). " + "That file will be deleted and replace with another uploaded file on this DataParser.");
                // Each field name holds at most one file; an earlier upload under the same field
                // is deleted so its temporary storage is not left behind.
                existing.delete();
            }

            files.put(upload.getFieldName(), TempFileUtil.createNewTempFileWithPossibleError(upload, req.getCachedUser()));
        } finally {
            // The upload item is deleted even when creating the temp file throws, so its disk copy
            // never outlives this call.
            upload.delete();
        }
    }

    private static final boolean hasNoName(FileItem upload)
    {
        try {
            return StringUtils.isEmpty(upload.getName());
        } catch (Exception e) {
            // This should not happen; if the name can't be read,
            // do *not* treat the part as unnamed.
            return false;
        }
    }
}
