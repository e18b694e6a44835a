/*
 * Collects form values and uploaded temp files from a multipart body by running
 * MultipartRequestBodyProcessor, which calls addFile and addValue on this parser while it reads.
 * Read failures become RequestReadFailureMessageException, other runtime failures become
 * TractionRuntimeException, and any failure deletes the files gathered so far.
 */
package tsi.http;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.http.RequestReadFailureMessageException;
import com.bralatix.sdk.util.FileUtil;

import core.traction.sdk.file.AbstractTempFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MultipartDataParser extends AbstractGenericDataParser {

    private final List<AbstractTempFile> files = new ArrayList<>();

    public MultipartDataParser( final TsiServletRequest req ) {
        super( req );

        boolean success = false;

        try( final MultipartRequestBodyProcessor processor =
                     MultipartRequestBodyProcessor.createInstance( req, this )) {

            processor.process();
            success = true;

        }catch ( final IOException e ){
            throw new RequestReadFailureMessageException( e );

        }catch ( final TractionRuntimeException e ){
            // Rethrown as is, rather than being wrapped again by the RuntimeException clause
            // below.
            throw e;

        }catch ( final RuntimeException e ) {
            final Throwable cause = e.getCause();

            // A runtime exception caused by an IOException counts as a read failure, just like a
            // direct IOException.
            if ( cause instanceof IOException ) {
                throw new RequestReadFailureMessageException( e );
            }

            throw new TractionRuntimeException( e );

        }finally {
            if ( !success ) {
                FileUtil.deleteTemporaryFiles( files );
            }
        }

        setCleanData( true );

        if ( !files.isEmpty()) {
            // The first file added, in body order, supplies the description.
            applyFileDescription( files.getFirst());
        }
    }

    /**
     * Get the temporary files that were uploaded to the system as part of multi part
     * form requests.
     *
     * @return list of files
     */
    @Override
    public final List<? extends AbstractTempFile> getFiles () {
        return new ArrayList<>( files );
    }

    final void addFile ( final AbstractTempFile tempFile ) {
        files.add( tempFile );
    }
}
