/*
 * Handles a request whose raw body is a single file. The whole input stream is buffered into one
 * temp file, named from the filename request parameter and typed by the request's content type.
 * The body is read at construction. IOExceptions, directly or as a cause, become
 * RequestReadFailureMessageException; MessageException and ViewCompleteException pass through
 * unchanged; other runtime errors are wrapped in TractionRuntimeException.
 */
package tsi.http;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.RequestReadFailureMessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PutDataParser extends GenericDataParser {
    private static final String PARAM_NAME_FILENAME = "filename";

    private static final AbstractTempFile createNewTempFile(TsiServletRequest req)
    throws MessageException, IOException {
        return TempFileUtil.createNewTempFileWithPossibleError(IOUtil.getBufferedInputStream(req.getInputStream()),
                getFileMetadata(req), true, req.getCachedUser());
    }

    private static final IFileData getFileMetadata(TsiServletRequest req)
    throws MessageException {
        // A missing filename parameter fails with MessageException before any body is read.
        String fileName = req.getParameter(PARAM_NAME_FILENAME);
        if (fileName == null) {
            throw new MessageException("Missing 'filename' parameter.");
        }
        FileData metadata = new FileData();
        metadata.setFilename(fileName);
        metadata.setContentType(req.getContentType());
        return metadata;
    }

    private AbstractTempFile file;

    public PutDataParser(TsiServletRequest req) {
        super(req);
        try {
            this.file = PutDataParser.createNewTempFile(req);
        } catch (IOException e) {
            throw new RequestReadFailureMessageException(e);
        } catch (MessageException | ViewCompleteException e) {
            throw e;
        } catch(RuntimeException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw new RequestReadFailureMessageException(e);
            }

            throw new TractionRuntimeException(e);
        }
    }

    @Override
    public final List<? extends AbstractTempFile> getFiles() {
        // With no file, an empty list is returned rather than a list holding null.
        if (this.file == null) {
            return Collections.emptyList();
        }
        // List.of yields an unmodifiable one-element list, so callers cannot add to or remove from
        // it.
        return List.of(this.file);
    }

}
