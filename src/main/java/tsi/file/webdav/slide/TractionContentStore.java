package tsi.file.webdav.slide;

import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.util.Hashtable;

import org.apache.commons.lang3.Strings;
import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.slide.common.ServiceParameterErrorException;
import org.apache.slide.common.ServiceParameterMissingException;
import org.apache.slide.store.txfile.TractionPortableIdMapper;
import org.apache.slide.store.txfile.TxFileContentStore;

public class TractionContentStore extends TxFileContentStore
{
    /**
     * The subdirectory holding the webdav resources
     */
    private static final String WEBDAV_ROOT_DIRECTORY_NAME = "webdav";

    /**
     * Volatile so that a root set by setRootContainerDirectoryPath is visible to stores configured
     * on other threads. It defaults to the relative path db/webdav.
     */
    private static volatile String webdavRootDirectoryPath = "db" + File.separator + WEBDAV_ROOT_DIRECTORY_NAME;

    private static final String getNormalizedDirectoryPath( String path )
    {
        if ( null == path ) return null;
        // Converts the path to platform separators and drops one trailing separator so joins do
        // not double it, e.g. "x/y/" becomes "x/y" on Unix.
        return Strings.CS.removeEnd( JavaFileUtil.platformSpecificPath( path ), File.separator );
    }

    /**
     * Normalizes the path and sets it as webdav root directory path
     *
     * @param containerDirectoryPath path of the container
     */
    public static final void setRootContainerDirectoryPath( String containerDirectoryPath )
    {
        containerDirectoryPath = getNormalizedDirectoryPath( containerDirectoryPath );
        // A null argument would produce the root "null/webdav", since the normalized path is
        // concatenated without a check.
        webdavRootDirectoryPath = containerDirectoryPath + File.separator + WEBDAV_ROOT_DIRECTORY_NAME;
    }

    /**
     * Replace paths in TractionContentStore and TractionMetadataStore to conform to the expected directory structure (webdav)
     *
     * @param parameters parameters to update
     */
    public static final void updatePaths( Hashtable parameters )
    {
        // convert root path
        String storeDir = getNormalizedDirectoryPath( ( String ) parameters.get( "rootpath" ) );
        // Store-relative paths are placed under the webdav root, e.g. rootpath "store" becomes
        // "db/webdav/store" by default. A missing key is left absent.
        if ( null != storeDir )
        {
            storeDir = webdavRootDirectoryPath + File.separator + JavaFileUtil.platformSpecificPath( storeDir );
            parameters.put( "rootpath", storeDir );
        }

        String workDir = getNormalizedDirectoryPath( ( String ) parameters.get( "workpath" ) );
        if ( null != workDir )
        {
            workDir = webdavRootDirectoryPath + File.separator + JavaFileUtil.platformSpecificPath( workDir );
            parameters.put( "workpath", workDir );
        }
    }

    /**
     * The store's resource manager, naming its files through TractionPortableIdMapper (Slide's stores name a file by the
     * resource's id as it is); the mapper finds the metadata store's files beside this store's directory.
     */
    static final FileResourceManager withPortableIdMapper( FileResourceManager rm, String storeDir, String workDir )
    {
        FileResourceManager portable = new FileResourceManager( storeDir, workDir, new TractionPortableIdMapper(), rm.getLogger(), false );
        portable.setDefaultTransactionTimeout( rm.getDefaultTransactionTimeout() );
        return portable;
    }

    @Override
    public void setParameters( Hashtable parameters ) throws ServiceParameterErrorException, ServiceParameterMissingException
    {
        // Paths must be rewritten before the superclass reads its parameters. The table passed in
        // is modified in place.
        updatePaths( parameters );
        super.setParameters( parameters );
        TractionPortableIdMapper.setStoreDir( storeDir );
        rm = withPortableIdMapper( rm, storeDir, workDir );
    }
}
