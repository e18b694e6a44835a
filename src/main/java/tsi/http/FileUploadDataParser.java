/*
 * Parses a multipart request with Apache Commons FileUpload. Plain form fields become values, and
 * each uploaded file becomes a temp file keyed by its form field name. The constructor builds a
 * configured ServletFileUpload and passes the parsed items to processFormFieldsAndUploads, which
 * sends each item to addValue or addTempFile; it then reads the securepwd value and the fileText
 * file. Size-limit violations become too-large messages, and any failure deletes the temp files
 * collected so far.
 */
package tsi.http;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.http.RequestTooLargeMessageException;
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
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

public final class FileUploadDataParser extends AbstractGenericDataParser {

    /**
     * Builds a new upload handler on each call. Items above MAX_MEMORY_BUFFER_BYTES (51200 bytes)
     * go to the engine's temp directory instead of memory, and header values are decoded with the
     * external encoding. The whole-request and per-file limits come from the server data
     * interpreter.
     */
    private static final ServletFileUpload fileUploads () {
        final ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        final DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold( MAX_MEMORY_BUFFER_BYTES );
        factory.setRepository( Engine.env.getTempDirectory() );
        final ServletFileUpload upload = new ServletFileUpload( factory );

        upload.setHeaderEncoding( Encoding.getExternalEncoding() );

        upload.setSizeMax( serverData.getMaxTotalRequestSizeBytes() );
        upload.setFileSizeMax( serverData.getMaxUploadFileSizeBytes() );

        return upload;
    }


    /**
     * Holds at most one file per field name, sorted by that name, which is also the order getFiles
     * returns.
     */
    private final TreeMap<String, AbstractTempFile> files = new TreeMap<>();

    public static final int MAX_MEMORY_BUFFER_BYTES = 50 * 1024;

    public static final int MAX_UPLOAD_SIZE_MULTIPLIER = 11;


    /**
     * Constructor.
     *
     * @param req request
     * @throws NullPointerException if req null
     * @throws MultipartException if an error in parsing the MIME boundaries, unable to parse a file, etc.
     */
    public FileUploadDataParser ( final TsiServletRequest req ) {
        super( req );

        // Stays false unless parsing completes, so the finally block deletes every temp file
        // already collected when any exception leaves the try.
        boolean success = false;

        try {
            processFormFieldsAndUploads( fileUploads().parseRequest( req ));
            success = true;

        }catch ( final FileUploadBase.SizeLimitExceededException e ){        // < Full upload "multipart" request size.
            // Both size exceptions extend FileUploadException, so this clause and the next must
            // stay before the general FileUploadException clause to get their specific messages.
            throw new RequestTooLargeMessageException( WebServerUtils.getRequestTooLargeErrorMessage(
                    e.getActualSize(), e.getPermittedSize() ));

        }catch ( final FileUploadBase.FileSizeLimitExceededException e ) {    // < single file uploaded too large.
            throw new MessageException( TempFileUtil.getUploadedFileTooLargeErrorMessage(
                    e.getFileName(), e.getActualSize(), e.getPermittedSize() ));

        }catch ( final FileUploadException e ) {
            Debug.logWarning( Debug.multipart, e,
                    "There was an unexpected problem receiving an uploaded file" );

            throw new MultipartException( e.toString());

        }catch ( final ViewCompleteException e ) {
            throw e;    // < cleanup below will happen anyways when thrown.

        }catch ( RuntimeException e ) {
            Debug.logError( e, "There was an unexpected problem receiving an uploaded file." );

            throw new MultipartException( e.toString());

        }finally {
            if ( !success ) {
                FileUtil.deleteTemporaryFiles( getFiles() );
            }
        }

        // Reached only after a successful parse, so the values and files are marked clean before
        // they are read back below.
        setCleanData( true );


        final String pwd = getValue( "securepwd" );

        if ( pwd != null ) {
            req.setSecurePassword( pwd.toCharArray());
        }

        // files.get returns null when no file was uploaded under the field fileText, and that null
        // is what applyFileDescription then receives.
        applyFileDescription( files.get( "fileText" ));
    }

    /**
     * Form field bytes are decoded with the external encoding charset and added as values. Every
     * other item goes through addTempFile, which releases that item's own storage itself.
     */
    private final void processFormFieldsAndUploads ( final List<FileItem> fileItems ) {

        final Charset charset = Encoding.getExternalEncodingCharset();
        boolean processed = false;

        try {
            for ( final FileItem cur : fileItems ) {

                if ( cur.isFormField()) {
                    addValue( cur.getFieldName(), new String( cur.get(), charset ));        // < encoding might not match http request's content type

                }else{
                    addTempFile( cur );
                }
            }
            processed = true;

        }finally {
            // If processing stops early, every item's own storage is released, including items
            // not yet reached.
            if ( !processed ) {
                for ( final FileItem item : fileItems ) {
                    item.delete();
                }
            }
        }
    }

    @Override
    public AbstractTempFile getFile ( final String name ) {
        return files.get( name );
    }

    @Override
    public final List<? extends AbstractTempFile> getFiles () {
        // Copies the values into a new list, so callers get the files in field-name order and
        // changes to the list leave the map as it is.
        return new ArrayList<>( files.values());
    }

    /**
     * Add an uploaded file to this parser, replacing any file already stored under the same field name.
     *
     * @param upload uploaded item; always deleted afterwards
     */
    private void addTempFile ( final FileItem upload ) {
        try {
            if ( hasNoName( upload )) {
                // uploads without a file name are skipped
                return;
            }

            final String fieldName = upload.getFieldName();
            final AbstractTempFile existing = this.files.get( fieldName );

            // A second file under the same field name deletes the earlier temp file before the new
            // one is stored, so only the last one is kept.
            if ( existing != null ) {
                Debug.logWarning("There was already a file that was uplaoded as the field name '" + fieldName + "' (" +
                        existing + "). That file will be deleted and replace with another uploaded file on this DataParser." );
                existing.delete();
            }


            // If creating the temp file throws, nothing is stored under the field name, and any
            // earlier file there has already been deleted.
            this.files.put(
                    upload.getFieldName(),
                    TempFileUtil.createNewTempFile( upload, req.getCachedUser()));

        }finally {
            upload.delete();
        }
    }

    /**
     * A null or empty file name counts as no name, so the item is skipped. If reading the name
     * throws, the item is treated as named and is stored.
     */
    private static final boolean hasNoName ( final FileItem upload ) {
        try {
            return StringUtils.isEmpty( upload.getName());

        }catch ( final Exception e ) {
            return false;
        }
    }
}
