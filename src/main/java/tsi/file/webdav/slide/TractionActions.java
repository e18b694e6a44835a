package tsi.file.webdav.slide;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.util.log.Debug;

import java.util.HashMap;

import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.Uri;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;

public class TractionActions extends TractionService
{
    private final HashMap<Uri, ObjectNode> nodes_ = new HashMap<Uri, ObjectNode>();

    /**
     * Resolves the URI to the root node or to a permission node, caching the result.
     * 
     * @exception ObjectNotFoundException in case no object is anchored at the specified URI
     */
    @Override
    public ObjectNode retrieveObject( Uri uri ) throws ServiceAccessException, ObjectNotFoundException
    {
        // The cache is a HashMap, guarded by its own lock, that only grows. Successful lookups are cached,
        // but misses are not, so unknown URIs are resolved again on every call.
        Object o;
        synchronized ( nodes_ )
        {
            o = nodes_.get( uri );
        }
        if ( null == o )
        {
            String perm = getLocalPath( uri );
            // An empty local path resolves to the root node.
            if ( perm.isEmpty() )
            {
                o = root_;
            }
            else
            {
                Permission p;
                // A one-character path is looked up as a permission code character; longer paths
                // are looked up by permission name.
                if ( perm.length() == 1 )
                {
                    p = Permission.getPermission( perm.charAt( 0 ) );
                }
                else
                {
                    p = Permission.getPermission( perm );
                }
                if ( null != p )
                {
                    o = new TractionPermission( uri, p );
                }
                if ( null == o )
                    throw new ObjectNotFoundException( uri );
            }
            synchronized ( nodes_ )
            {
                nodes_.put( uri, ( ObjectNode ) o );
            }
        }

        Debug.webdav.println( uri, " -> ", o );
        return ( ObjectNode ) o;
    }
}
