/*
 * Descriptor store for WebDAV metadata that reuses TractionContentStore's updatePaths and
 * withPortableIdMapper. Its files therefore sit in the same webdav directory layout and are named
 * the same portable way as the content store's. retrieveObject adds a second lookup when a
 * descriptor is not found, rebuilding the URI from the current request. The permission methods
 * store nothing and always enumerate nothing.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.ServiceParameterErrorException;
import org.apache.slide.common.ServiceParameterMissingException;
import org.apache.slide.common.Uri;
import org.apache.slide.security.NodePermission;
import org.apache.slide.store.txfile.TxXMLFileDescriptorsStore;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;

import tsi.util.ThreadLocalData_;

public class TractionMetadataStore extends TxXMLFileDescriptorsStore
{
    @Override
    public void setParameters( Hashtable parameters ) throws ServiceParameterErrorException,
            ServiceParameterMissingException
    {
        // Paths must be rewritten before super reads them. The resource manager is replaced only
        // after super has built it, so storeDir and workDir are already resolved.
        TractionContentStore.updatePaths( parameters );
        super.setParameters( parameters );
        rm = TractionContentStore.withPortableIdMapper( rm, storeDir, workDir );
    }

    /**
     * A single shared empty enumeration is returned by enumeratePermissions for every URI.
     */
    protected static final Enumeration empty = Collections.emptyEnumeration();

    @Override
    public ObjectNode retrieveObject( Uri uri ) throws ServiceAccessException, ObjectNotFoundException
    {
        try
        {
            return super.retrieveObject( uri );
        }
        catch ( ObjectNotFoundException e )
        {
            if ( null == uri ) throw e;

            /*
             * The URI that was not found may have lost the leading part of the
             * original request path; retry with that prefix from the request.
             */
            String requrl = AbstractFile.getSlideUri( ThreadLocalData_.getRequest() );
            // A null request URI rethrows the original miss.
            if ( null == requrl ) throw e;
            String notfound = uri.toString();
            if ( requrl.startsWith( "/db" ) ) requrl = requrl.substring( "/db".length() );
            // Example: the request's Slide URI "/db/files/a/b.txt" becomes "/files/a/b.txt". If
            // "/a/b.txt" was not found, its offset is 6, so the retry URI is "/files/a/b.txt". An
            // offset of 0 or -1 leaves the URI unchanged.
            int offset = requrl.indexOf( notfound );
            if ( offset > 0 )
            {
                String retry = requrl.substring( 0, offset ) + notfound;
                Debug.webdav.println( "bogus warping ", notfound, " -> ", retry );
                // Mutates the caller's Uri object in place. The second lookup runs even when
                // nothing changed, and its ObjectNotFoundException propagates.
                uri.setUri( retry );
            }
            return super.retrieveObject( uri );
        }
    }

    /*
     * Permissions are not stored; these are no-ops.
     */
    public void grantPermission( Uri uri, NodePermission permission ) throws ServiceAccessException
    {
    }

    public void revokePermission( Uri uri, NodePermission permission ) throws ServiceAccessException
    {
    }

    public void revokePermissions( Uri uri ) throws ServiceAccessException
    {
    }

    public Enumeration enumeratePermissions( Uri uri ) throws ServiceAccessException
    {
        return empty;
    }
}
