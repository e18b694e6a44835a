package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The FileInclude tag is used to include the contents of the current {@code File} object.
 */
public class FileInclude extends Tag
{
    public FileInclude(Configuration config)
    {
        super(config);
    }

  public static final String ATTR_CHARSET = "charset";

  public static final String ATTR_CACHE = "cache";

  public static final String ATTR_MAXAGE = "maxage";

  /**
   * The default maximum cache age is ten minutes, 600000 ms.
   */
  private static final long DEFAULT_MAXAGE_MS = 600000;

  /**
   * This cache is shared by every FileInclude instance and request, so it is a concurrent map.
   * Entries stay until clearCachedData is called.
   */
  private static final ConcurrentHashMap<String, CachedFile> path2contents = new ConcurrentHashMap<String, CachedFile>();

  /**
   * Clear all cached contents
   */
  public static final void clearCachedData()
  {
    path2contents.clear();
  }

  /**
   * @see com.bralatix.sdk.sdl.Tag#eval(Scope, PrintWriter)
   */
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException
  {
    File file = scope.getCurrentFile();
    if (file == null)
    {
      logMissingObjectWarning(scope, File.class);
      return;
    }
    
    if (file.isDirectory())
    {
      logWarning(scope, new IllegalArgumentException("directory"), "Cannot include contents of the directory " + file);
      return;
    }
    else if (!file.isValid())
    {
      logWarning(scope, new IllegalArgumentException("invalid file"), "Cannot include contents of invalid file " + file);
      return;
    }
    
    String contents = getFileContents(file, getCharset(scope), scope);
    
    if (contents != null)
    {
      out.print(contents);
    }
    
  }
  
  /**
   * Get the desired charset for this include
   * @param scope
   * @return
   */
  protected Charset getCharset(Scope scope)
  {
    String charsetName = getAttributeValue(ATTR_CHARSET, scope);
    if (StringUtils.isNotBlank(charsetName))
    {
      try
      {
        return Charset.forName(charsetName);
      }
      catch (IllegalArgumentException e)
      {
        // An unknown charset name falls back to UTF-8 rather than failing the include.
        Debug.logWarning(Debug.sdl, e, "Failed to load a Charset for '" + charsetName + "'");
        // move on, we'll just use the default
      }
    }
    
    // default
    return StandardCharsets.UTF_8;
  }
  
  /**
   * Retrieve the file contents. Use the cache if desired.
   * @param file
   * @param charset
   * @param scope
   * @return
   */
  protected String getFileContents(File file, Charset charset, Scope scope)
  {
    String ret;

    if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_CACHE, scope), false))
    {
      // The key includes the charset, because the same content decoded with two charsets yields
      // different strings.
      String key = file.getContentId() + ":" + charset.name();
      CachedFile cf = path2contents.get(key);
      long now = scope.getContext().getTodaysDate().getTime();
      long lastmod = file.getLastModified().getTime();
      long maxage = NativeTypeConversion.stringToLong(getAttributeValue(ATTR_MAXAGE, scope), DEFAULT_MAXAGE_MS);

      // An entry older than maxage is revalidated against the file's last-modified time. If that
      // time is unchanged, only the store time is refreshed. With storetime 1000 and maxage
      // 600000, a request at time 601001 triggers the check.
      if (cf != null && cf.storetime + maxage < now)
      {
        // It's time to revalidate the cache.
        if (cf.lastmod == lastmod)
          cf.storetime = now;
        // Mismatch on last mod -- reload
        else
          cf = null;
      }
      
      if (cf != null)
      {
        ret = cf.contents;
      }
      else
      {
        // Retrieve the file contents
        ret = readFile(file, charset);

        // A failed read, which gives null, is never cached, so the next request tries the read
        // again.
        if (ret != null)
        {
          // Add the new file to the cache
          path2contents.put(key, new CachedFile(now, lastmod, ret));
        }
      }
    }
    else
    {
      // Retrieve the file contents
      ret = readFile(file, charset);
    }

    return ret;
  }
  
  protected String readFile(File file, Charset charset)
  {
    String ret = null;

    try
    {
      // Retrieve the file contents
      ret = file.readString(charset);
    }
    catch (IOException e)
    {
      Debug.logError(e, "Failed to include file " + file);
    }
    
    return ret;
  }

}
