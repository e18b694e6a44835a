package tsi.file.webdav.slide;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.search.unified.DocumentUnifiedSearchResultUtil;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.FileUtil;

import tsi.sdk.Context_;

/**
 * A file or directory of a Slide WebDAV repository, the local one or a remote one named by the
 * server part of its URL.
 */
public class SlideClientFile extends AbstractSlideClientFile
{
    /**
     * Returns the file at the URL after checking that the context's user may read it.
     *
     * @throws AuthenticationException if the user may not read the file
     */
    public static final SlideClientFile createInstance(Context_ ctx,
                                                       String url,
                                                       boolean draftModeRequested,
                                                       SearchResult<?> searchResult,
                                                       boolean searchActive)
    throws AuthenticationException
    {
        ctx.getSecurityManager().checkFileX(url, Permission.READ);

        // access has been checked above
        return createInstanceForAllowedResource(ctx, url, draftModeRequested, searchResult, searchActive);
    }

    /**
     * Returns the file at the URL; the security manager is NOT consulted, so the caller must know
     * that the resource is allowed.
     * A URL with a server part ("http://host:port/db/...") names a file of that remote server.
     */
    public static final SlideClientFile createInstanceForAllowedResource(Context_ ctx,
                                                                         String url,
                                                                         boolean draftModeRequested,
                                                                         SearchResult<?> searchResult,
                                                                         boolean searchActive)
    {
        StringBuilder server = new StringBuilder();
        String filePath = FileUtil.stripServer(url, server);
        String remoteServer = (server.length() > 0) ? server.toString() : null;

        return new SlideClientFile(ctx,
                                   filePath,
                                   remoteServer,
                                   DeferredWebdavResourceWrapper.createInstance(remoteServer, filePath),
                                   null,
                                   draftModeRequested,
                                   searchResult,
                                   searchActive);
    }

    /** Returns the file at the URL for an import, which reads the files without a permission check. */
    public static final SlideClientFile createInstanceForImport(Context_ ctx, String url)
    {
        return createInstanceForAllowedResource(ctx, url, false, null, false);
    }

    /**
     * Built once in the constructor, after the fields of the base class are set, because the
     * result is built from this object.
     */
    private final UnifiedSearchResult<? extends File> unifiedSearchResult;

    SlideClientFile(Context_ ctx,
                    String filePath,
                    String remoteServer,
                    WebdavResourceWrapper resourceWrapper,
                    File parent,
                    boolean draftModeRequested,
                    SearchResult<?> searchResult,
                    boolean searchActive)
    {
        super(ctx, filePath, remoteServer, resourceWrapper, parent, draftModeRequested, searchResult, searchActive);
        this.unifiedSearchResult = DocumentUnifiedSearchResultUtil.createFileResultForCurrentFind(ctx.getDefaultJournalRequest(), this);
    }

    @Override
    public UnifiedSearchResult<? extends File> getUnifiedSearchResult()
    {
        return unifiedSearchResult;
    }
}
