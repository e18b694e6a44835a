/*
 * Picks the Content-Type and Content-Disposition that WebDAV responses report for a stored
 * resource. Both public methods resolve one effective MIME type through getUseContentType and then
 * check it against the server's force-download list. A listed type is served as the default binary
 * type with disposition "attachment". Any other type keeps its own type, passed through the
 * charset helper, and gets no disposition. Only the Content-Type path writes the debug line.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.webdav.method.ContentTypeProvider;

import tsi.admin.ServerAdmin;
import tsi.config.MimeTypeManager;

public class TractionContentTypeProvider implements ContentTypeProvider
{
    @Override
    public String getContentType( String resourcePath, NodeRevisionDescriptor revisionDescriptor )
    {
        String useType = getUseContentType( resourcePath, revisionDescriptor, true );

        // The force-download check runs on the same resolved type in both methods, so the
        // Content-Type and the disposition always agree.
        if ( ServerAdmin.getServerDataInterpreter().getForceDownloadMimeTypes().contains( useType ) )
        {
            // can only force download by making browsers think it is a binary
            return MimeTypeManager.DEFAULT_BINARY_MIME_TYPE;
        }
        else
        {
            return MimeTypeManager.getContentTypeWithExternalEncodingCharsetIfNecessary( useType, false );
        }
    }

    @Override
    public String getContentDisposition( String resourcePath, NodeRevisionDescriptor revisionDescriptor )
    {
        String useType = getUseContentType( resourcePath, revisionDescriptor, false );

        if ( ServerAdmin.getServerDataInterpreter().getForceDownloadMimeTypes().contains( useType ) )
        {
            return "attachment";
        }
        else
        {
            return null;
        }
    }

    /**
     * The descriptor's type, or the default binary type when the descriptor has none, is passed to
     * MimeTypeManager together with the path; the raw descriptor value is logged next to the
     * result.
     */
    protected String getUseContentType( String resourcePath, NodeRevisionDescriptor revisionDescriptor, boolean debugLog )
    {
        String typeFromDescriptor = revisionDescriptor.getContentType();
        String contentType = MimeTypeManager.getMimeType( resourcePath, ObjectUtils.getIfNull( typeFromDescriptor, MimeTypeManager.DEFAULT_BINARY_MIME_TYPE ) );

        if ( debugLog && Debug.webdav.enabled() )
        {
            Debug.webdav.println( "Content-type for ", resourcePath, " -> ", contentType, "; resource descriptor specified ", typeFromDescriptor, " and hard-coded default was ", MimeTypeManager.DEFAULT_BINARY_MIME_TYPE );
        }

        return contentType;
    }
}
