package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import com.bralatix.sdk.query.tag.FileTag;

/**
 * Include a file's contents as a string -- only works on text files, of course...
 */
public class FileInclude extends Tag {
    public FileInclude(Configuration config) {
        super(config);
    }


  public static final String ATTR_CHARSET = "charset";

  /** Can be set to true to allow re-using a cached value when including a file. */
  public static final String ATTR_CACHE = "cache";

  /** Maximum age (in milliseconds) of the cached include. If no maxage is set and and cache=true DEFAULT_MAXAGE used. */
  public static final String ATTR_MAXAGE = "maxage";

  /** 10 minute default maxage for cached include. */
  public static final long DEFAULT_MAXAGE = 60 * 10 * 1000;

  // TODO: have a configured default from xml
  public static Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {

    File f = scope.getCurrentFile();
    // Directories produce no output, since there is no single stream of content to include.
    if (f == null || f.isDirectory()) {
      return;
    }

    // try and honor the charset if a file says what it is
    String charsetName = getAttributeValue(ATTR_CHARSET, scope, null);
    Charset charset = null;
    if (charsetName != null) {
      try {
        // An unknown or malformed charset name is swallowed and falls back to DEFAULT_CHARSET
        // below.
        charset = Charset.forName(charsetName);
      } catch (IllegalArgumentException e) {
      }
    }
    if (charset == null) {
      charset = DEFAULT_CHARSET;
    }

    // dump out what we found
    String s = getFileContents(f, charset, scope);
    if (s != null) {
      out.print(s);
    }

  }

  /**
   * Shared across all tag instances and threads; entries are never removed, only replaced when a
   * file is reread.
   */
  protected static ConcurrentHashMap<String, CachedFile> path2contents = new ConcurrentHashMap<>();

  public static final int BUFFER_SIZE = 50000;

  /**
   * Returns the file contents, using the shared cache when the "cache" attribute is true.
   */
  protected String getFileContents(File f, Charset charset, Scope scope) {
    String ret;
    // Without cache=true every evaluation reads the file afresh and the cache is neither read nor
    // written.
    if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_CACHE, scope, null), false)) {
      // unique key is local path + charset
      String key = f.getLocalPath(false) + ":" + charset.name();

      CachedFile cf = path2contents.get(key);

      long now = scope.getContext().getTodaysDate().getTime();
      long lastmod = f.getLastModified().getTime();

      long maxage = NativeTypeConversion.stringToLong(getAttributeValue(ATTR_MAXAGE, scope, null), DEFAULT_MAXAGE);

      if (cf != null) {
        // exists -- has the timeout expired?
        if (cf.storetime + maxage < now) {
          if (cf.lastmod == lastmod) {
            // not modified, so increase lifetime
            cf.storetime = now;
          } else {
            // different time; so nuke it
            cf = null;
          }
        }
      }

      if (cf != null) {
        ret = cf.contents;
      } else {
        ret = readFile(f, charset);
        if (ret != null) {
          // The entry is stored with the current time and the file's modification time, which the
          // next expiry check compares against.
          path2contents.put(key, new CachedFile(now, lastmod, ret));
        }
      }
    } else {
      ret = readFile(f, charset);
    }
    return ret;
  }

  /**
   * Reads the whole file with the given charset; read errors yield null.
   */
  protected String readFile(File f, Charset charset) {
    // A failing read returns null, so partial text is neither printed nor cached.
    StringBuffer ret = new StringBuffer();
    try {
      InputStream in = f.getInputStream();

      if (in != null) {
        try {
          Reader r = new BufferedReader(new InputStreamReader(in, charset));
          // Reads in chunks of BUFFER_SIZE characters until end of stream.
          char[] buffer = new char[BUFFER_SIZE];
          for (int readCount = r.read(buffer); readCount != -1; readCount = r.read(buffer)) {
            ret.append(buffer, 0, readCount);
          }
        } finally {
          // don't need to close readers because they are really streams
          in.close();
        }
      }
    } catch (IOException e) {
      return null;
    }
    return ret.toString();
  }

}
