/*
 * Treats the whole request body as one uploaded file. The constructor streams the request input
 * into a temp file whose metadata takes its name from the "filename" request parameter and its
 * type from the request's content type. Failures are reported as unchecked exceptions: an I/O
 * problem becomes a RequestReadFailureMessageException, and other runtime failures become a
 * TractionRuntimeException. getFiles exposes the result as a list of at most one.
 */
package tsi.http;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.http.RequestReadFailureMessageException;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class PutDataParser extends AbstractGenericDataParser {
    
    private static final String PARAM_NAME_FILENAME = "filename";
    
    /*
     * The single file.
     */
    private final AbstractTempFile file;

    private static final AbstractTempFile createNewTempFile(final TsiServletRequest req) throws MessageException, IOException {
        // Java evaluates arguments left to right, so the input stream is obtained before
        // getFileMetadata checks the filename; a missing name still fails before any temp file is
        // made.
        return TempFileUtil.createNewTempFile(
                IOUtil.getBufferedInputStream(req.getInputStream()),
                getFileMetadata(req),
                true,
                req.getCachedUser());
    }

    private static final IFileData getFileMetadata(final TsiServletRequest req) throws MessageException {
        final String fileName = req.getParameter(PARAM_NAME_FILENAME);
        // Only an absent parameter is rejected; an empty filename passes through.
        if (fileName == null) {
            throw new MessageException("Missing '" + PARAM_NAME_FILENAME + "' parameter.");
        }
        final FileData metadata = new FileData();
        metadata.setFilename(fileName);
        metadata.setContentType(req.getContentType());
        return metadata;
    }

    /**
     * Reads the request body as a single file.
     * @param req The request.
     */
    public PutDataParser(final TsiServletRequest req) {
        super(req);
        AbstractTempFile file = null;
        try {
            file = createNewTempFile(req);
        } catch (final IOException e) {
            throw new RequestReadFailureMessageException(e);
        } catch (final MessageException ex) {
            // MessageException and ViewCompleteException are both unchecked here, so these catches
            // keep them from being wrapped by the general RuntimeException branch below.
            throw ex;
        } catch (final ViewCompleteException ve) {
            throw ve;
        } catch (final RuntimeException x) {
            final Throwable t = x.getCause();
            // Only the direct cause is checked; an IOException nested deeper is reported as a
            // general runtime failure.
            if (t instanceof IOException) {
                throw new RequestReadFailureMessageException(x);
            } else {
                throw new TractionRuntimeException(x);
            }
        }
        this.file = file;
    }

    /**
     * @return The list of files, with at most one entry.
     */
    @Override
    public final List<? extends AbstractTempFile> getFiles() {
        if (this.file == null) {
            return Collections.emptyList();
        } else {
            // List.of rejects null, which is why the null case is handled separately above.
            return List.of(this.file);
        }
    }
}
