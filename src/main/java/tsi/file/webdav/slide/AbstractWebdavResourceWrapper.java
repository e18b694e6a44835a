/*
 * Provides the path and metadata parts of a resource wrapper. Each value is computed once, either
 * from getURI or from subclass hooks, and then cached in a field. The path is the URI's path, and
 * the file name, extension and parent path are derived from it in turn. Content type,
 * last-modified time and length come from the subclass data hooks. Content type falls back to the
 * server's extension-to-MIME mapping.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.FileUtil;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

abstract class AbstractWebdavResourceWrapper
        implements WebdavResourceWrapper
{
    
    /**
     * Keeps only the decoded path of the URI and drops the query and fragment.
     */
    public static final String getPathFromURL(URI url)
    {
        return url.getPath();
    }

    public static final String getFileNameFromURLPath(String urlPath)
    {
        return AbstractSlideClientFile.getFilenameFromPath(urlPath);
    }

    public static final String getFileNameFromURL(URI url)
    {
        String urlPath = getPathFromURL(url);
        return getFileNameFromURLPath(urlPath);
    }

    /**
     * Null means the path is not computed yet. It is filled from getURI on the first getPath call.
     */
    private String path;//from the resource's http url
    
    private String fileName;//just the name
    private String extension;//just the extension
    
    private String contentType;
    /**
     * Long.MIN_VALUE marks both numeric fields as not loaded yet. A hook that returns that same
     * value causes a reload on every call.
     */
    private long lastModified = Long.MIN_VALUE;
    private long contentLength = Long.MIN_VALUE;

    @Override
    public final String getFilename()
    {
        if (fileName == null)
        {
            fileName = getFileNameFromURLPath(getPath());
        }
        return fileName;
    }

    @Override
    public final String getPath()
    {
        if (path == null)
        {
            path = getPathFromURL(getURI());
        }
        return path;
    }

    @Override
    public final String getParentDirectoryPath()
    {
        // Not cached. It is derived again from the cached path on each call.
        return FileUtil.stripFile(getPath());
    }

    @Override
    public final String getExtension()
    {
        if (extension == null)
        {
            // defaultString turns a null extension into an empty string, which is cached so the
            // lookup is not repeated. The empty case is reported as null below. If getExtension
            // returns null for a name, this stores "" and callers receive null.
            extension = StringUtils.defaultString(FileUtil.getExtension(getFilename(), null));
        }
        if (extension.isEmpty())
        {
            return null;
        }
        return extension;
    }

    @Override
    public final String getContentType()
    {
        if (contentType == null)
        {
            contentType = getContentTypeFromData();
            // Content type from the resource's data takes precedence, and the server's extension
            // mapping is only a fallback that may receive a null extension. If both give null,
            // nothing is cached and the next call tries again.
            if (contentType == null)
            {
                contentType = ServerConfiguration.getInstance()
                        .getServer()
                        .getMimeTypeFromExtension(getExtension());
            }
        }
        return contentType;
    }

    @Override
    public final long getLastModified()
    {
        if (lastModified == Long.MIN_VALUE)
        {
            lastModified = getLastModifiedFromData();
        }
        return lastModified;
    }

    @Override
    public final long getContentLength()
    {
        if (contentLength == Long.MIN_VALUE)
        {
            contentLength = getContentLengthFromData();
        }
        return contentLength;
    }

    protected abstract String getContentTypeFromData();
    
    protected abstract long getLastModifiedFromData();
    
    protected abstract long getContentLengthFromData();
}
