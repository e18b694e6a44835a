/*
 * Fetches a URL's body once and wraps it, converted by a pluggable recipe into raw bytes, a
 * decoded string or a Base64 string, together with response metadata and a size estimate for the
 * cache. The public factories resolve a URL and a recipe and funnel into the private getInstance.
 * When caching is requested and the URLConnection profile's lifetime is not 0, that method asks
 * CacheManager for a copy under a URLConnectionKey; otherwise it fetches directly. String recipes
 * are memoized per Charset in a concurrent map, so repeated calls share one recipe object. All
 * fields are final, and INVALID is the one object isValid rejects.
 */
package tsi.cache;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.cache.CacheableObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheableURLConnection<T> implements CacheableObject
{
    // Convenience constant for clients.  It is indicated invalid using isValid.
    public static final CacheableURLConnection INVALID = new CacheableURLConnection(new CacheData("",
                                                                                                   0L,
                                                                                                   "",
                                                                                                   ""),
                                                                                    0L,
                                                                                    0L,
                                                                                    Collections.emptyMap(),
                                                                                    new Date(0L),
                                                                                    new Date(0L));

    /**
     * Returns the shared INVALID object, typed to the caller's T through the raw type. Its content
     * is an empty string whatever T is, so callers should test isValid before using getContent.
     */
    public static final <T> CacheableURLConnection<T> invalidInstance()
    {
        return INVALID;
    }

    /**
     * Turns the raw response body into the value that getContent returns. getInstance reads the
     * bytes once and hands them over whole.
     */
    public static interface Recipe<T>
    {
        /** Returns the data for caching, given the byte[] provided by the connection */
        public T getCacheableData(final byte[] rawData);
        /** A unique key for this recipe */
        public String getKey();
    }

    /**
     * Keyed by Charset. ConcurrentHashMap rejects null keys, so a null Charset fails with
     * NullPointerException in stringWithCharsetRecipe.
     */
    private static final Map<Charset, Recipe<String>> charsetName2stringRecipe =
        new ConcurrentHashMap<>();

    /**
     * Identity recipe: getContent returns the very array read from the stream, so changes a caller
     * makes to it are seen by every holder of this instance.
     */
    private static final Recipe<byte[]> BYTES_RECIPE = new Recipe<byte[]>()
    {
        @Override
        public final byte[] getCacheableData(final byte[] rawData)
        {
            return rawData;
        }

        @Override
        public final String getKey()
        {
            return "[bytes]";
        }    
    };

    /**
     * Returns one shared recipe per Charset. A miss builds a candidate, and putIfAbsent lets the
     * first stored one win, so two threads racing on the same Charset both end up with the same
     * object and the loser's candidate is dropped.
     */
    private static final Recipe<String> stringWithCharsetRecipe(final Charset charset)
    {
        Recipe<String> ret = charsetName2stringRecipe.get(charset);
        if (null == ret)
        {
            ret = new StringWithCharsetRecipe(charset);
            final Recipe<String> already = charsetName2stringRecipe.putIfAbsent(charset, ret);
            if (null != already)
            {
                ret = already;
            }
        }

        return ret;
    }

    private static final class StringWithCharsetRecipe implements Recipe<String>
    {
        private final Charset charset;

        private StringWithCharsetRecipe(final Charset charset)
        {
            this.charset = charset;
        }

        @Override
        public final String getCacheableData(final byte[] rawData)
        {
            // Bytes that are malformed for the charset become the charset's replacement text
            // instead of raising an error, as this String constructor does.
            return new String(rawData, charset);
        }

        @Override
        public final String getKey()
        {
            // Uses the canonical charset name, so aliases accepted by Charset.forName yield the
            // same key.
            return charset.name();
        }
    }

    /**
     * Selected when getStringInstance is given the charset name "base64" in any letter case.
     */
    private static final Recipe<String> BASE_64_STRING_RECIPE = new Recipe<String>()
    {
        @Override
        public final String getCacheableData(final byte[] rawData)
        {
            return Base64Util.getEncodedString(rawData, Integer.MAX_VALUE);
        }

        @Override
        public final String getKey()
        {
            return "Base64String";
        }
    };

    /**
     * Fetches straight from the network with the key's URL, headers and recipe, and never consults
     * CacheManager, unlike the useCache overloads.
     */
    public static final <T> CacheableURLConnection<T> getInstance(final URLConnectionKey<T> key)
        throws URISyntaxException, IOException
    {
        return getInstance(createUrl(key.getURLString()),
                           key.getHeaders(),
                           key.getRecipe());
    }

    public static final CacheableURLConnection<String> getStringInstance(final String urlSpec,
                                                                         final boolean useCache,
                                                                         final Map<String, String> headers,
                                                                         final String charsetName)
        throws URISyntaxException, IOException
    {
        return getStringInstance(createUrl(urlSpec),
                                 useCache,
                                 headers,
                                 charsetName);
    }

    private static final URL createUrl(final String urlSpec) throws URISyntaxException, IOException
    {
        // Parsing as a URI first makes unparseable specs fail with URISyntaxException. A relative
        // URI then fails in toURL with IllegalArgumentException, because only absolute URIs
        // convert.
        return new URI(urlSpec).toURL();
    }

    public static final CacheableURLConnection<String> getStringInstance(final URL url,
                                                                         final boolean useCache,
                                                                         final Map<String, String> headers,
                                                                         final String charsetName) throws IOException
    {
        // Any other name goes to Charset.forName, which throws unchecked exceptions for a null,
        // illegal or unsupported name.
        if ("base64".equalsIgnoreCase(charsetName))
        {
            return getBase64StringInstance(url, useCache, headers);
        }
        else
        {
            return getStringInstance(url, useCache, headers, Charset.forName(charsetName));
        }
    }

    public static final CacheableURLConnection<String> getStringInstance(final URL url,
                                                                         final boolean useCache,
                                                                         final Map<String, String> headers,
                                                                         final Charset charSet) throws IOException
    {
        return getInstance(url, useCache, headers, stringWithCharsetRecipe(charSet));
    }

    public static final CacheableURLConnection<byte[]> getBytesInstance(final URL url,
                                                                        final boolean useCache,
                                                                        final Map<String, String> headers) throws IOException
    {
        return getInstance(url, useCache, headers, BYTES_RECIPE);
    }

    public static final CacheableURLConnection<String> getBase64StringInstance(final String urlSpec,
                                                                               final boolean useCache,
                                                                               final Map<String, String> headers) throws IOException
    {
        // This overload builds the URL with the URL constructor rather than createUrl, so a
        // malformed spec surfaces as MalformedURLException, which is an IOException.
        return getBase64StringInstance(new URL(urlSpec), useCache, headers);
    }

    public static final CacheableURLConnection<String> getBase64StringInstance(final URL url,
                                                                               final boolean useCache,
                                                                               final Map<String, String> headers) throws IOException
    {
        return getInstance(url, useCache, headers, BASE_64_STRING_RECIPE);
    }

    /**
     * Get a CacheableUrlConnection based on the parameters passed.
     * @param url The URL to load.
     * @param useCache If true, the URL connection cache is consulted first.
     * @param headers Request headers to send.
     * @param recipe How to get the return data from the necessary raw data, and how to make a unique key for it.
     * @return The loaded connection data.
     * @throws IOException If the URL cannot be read.
     */
    @SuppressWarnings("unchecked")
    private static final <T> CacheableURLConnection<T> getInstance(final URL url,
                                                                   final boolean useCache,
                                                                   final Map<String, String> headers,
                                                                   final Recipe<T> recipe) throws IOException
    {
        CacheableURLConnection<T> ret = null;
        if (useCache)
        {
            // The profile's lifetime gates caching: at 0, useCache=true behaves like
            // useCache=false.
            final CacheableClass cls = CacheableClasses.getClass(CacheableClassIds.URLCONNECTION);
            if (cls.getMaxLifetimeMilliseconds() != 0)
            {
                // The key carries the URL string, headers and recipe, which is everything
                // getInstance(URLConnectionKey) needs to reload the entry.
                ret = (CacheableURLConnection<T>)CacheManager.getOrLoad(cls,
                                                                        new URLConnectionKey<T>(url.toString(),
                                                                                                headers,
                                                                                                recipe));
            }
        }
        
        // When the lookup is skipped or returns null, the method falls back to a direct fetch, and
        // this path does not store that result in the cache.
        if (null == ret)
        {
            ret = getInstance(url, headers, recipe);
        }

        return ret;
    }

    /**
     * Performs a blocking fetch. Headers must be added before connect, because URLConnection
     * refuses request properties once connected.
     */
    public static final <T> CacheableURLConnection<T> getInstance(final URL url,
                                                                  final Map<String, String> headers,
                                                                  final Recipe<T> recipe) throws IOException
    {
        final String uStr = url.toString();
        long size = uStr.length();

        final URLConnection connection = url.openConnection();

        // headers must be non-null, with non-null keys and values, or this loop throws
        // NullPointerException.
        for (final Map.Entry<String, String> h : headers.entrySet())
        {
            connection.addRequestProperty(h.getKey(), h.getValue());
            size += h.getKey().length() +
                    h.getValue().length();
        }

        connection.connect();

        // The whole body is held in memory before the recipe runs. For HTTP, an error status makes
        // getInputStream throw IOException, so nothing is returned for it.
        final byte[] rawData = IOUtil.readContentBytes(connection.getInputStream());
        size += rawData.length;
        final T cacheableData = recipe.getCacheableData(rawData);
        // The content length comes from the response header and is -1 when absent, so it can
        // differ from rawData.length. Type and encoding are null when the server sends none.
        final CacheData<T> cacheData = new CacheData<T>(cacheableData,
                                                        connection.getContentLength(),
                                                        connection.getContentType(),
                                                        connection.getContentEncoding());
        
        // URLConnection reports 0 for missing Last-Modified, Date and Expires headers, so those
        // values become 0 or the epoch Date rather than null.
        return new CacheableURLConnection<T>(cacheData,
                                             connection.getLastModified(),
                                             size,
                                             connection.getHeaderFields(),
                                             new Date(connection.getDate()),
                                             new Date(connection.getExpiration()));
    }
    
    /**
     * Pairs the recipe output with the content length, type and encoding reported by the
     * connection.
     */
    private static final class CacheData<T>
    {
        private final T data;
        private final long length;
        private final String type;
        private final String encoding;

        private CacheData(final T data, 
                          final long length,
                          final String type,
                          final String encoding)
        {
            this.data = data;
            this.length = length;
            this.type = type;
            this.encoding = encoding;
        }

        public final T getData()
        {
            return data;
        }
        
        public final long getLength()
        {
            return length;
        }
        
        public final String getType()
        {
            return type;
        }
        
        public final String getEncoding()
        {
            return encoding;
        }
    }
    
    private final CacheData<T> data;
    private final long lastMod;
    /**
     * Estimate computed in getInstance; both bytesize and length return it.
     */
    private final long size;
    /**
     * Header map exactly as returned by getHeaderFields.
     */
    private final Map<String, List<String>> resHeaders;
    private final Date date;
    private final Date expiration;

    private CacheableURLConnection(final CacheData<T> data,
                                   final long lastMod,
                                   final long size,
                                   final Map<String, List<String>> resHeaders,
                                   final Date date,
                                   final Date expiration)
    {
        this.data = data;
        this.lastMod = lastMod;
        this.size = size;
        this.resHeaders = resHeaders;
        this.date = date;
        this.expiration = expiration;
    }

    @Override
    public final long bytesize()
    {
        return size;
    }
    
    /**
     * Returns the cache size estimate, not the body length; use getContentLength for the header
     * value.
     */
    public final long length()
    {
        return size;
    }
    
    public final long lastModified()
    {
        return lastMod;
    }
    
    public final T getContent()
    {
        return data.getData();
    }

    public final long getContentLength()
    {
        return data.getLength();
    }
    
    public final String getContentType()
    {
        return data.getType();
    }
    
    public final String getContentEncoding()
    {
        return data.getEncoding();
    }
    
    /**
     * Shallow copy: callers may add or remove keys, but the List values are the same objects held
     * here.
     */
    public final Map<String, List<String>> getHeaders()
    {
        return new HashMap(resHeaders);
    }
    
    /**
     * Builds a new formatter on each call, since DateFormat instances are not synchronized. It
     * uses the FULL date style in the application locale and prints no time of day.
     */
    private final DateFormat getDateFormat()
    {
        return DateFormat.getDateInstance(DateFormat.FULL, i18n.getLocale().getLocale());
    }
    
    public final Date getDate()
    {
        return date;
    }

    /**
     * A response without a Date header stores the epoch, so that date is what gets formatted here
     * rather than an empty string.
     */
    public final String getDateFormatted()
    {
        return getDateFormat().format(date);
    }
    
    public final Date getExpiration()
    {
        return expiration;
    }

    public final String getExpirationFormatted()
    {
        return getDateFormat().format(expiration);
    }

    /**
     * This is an identity check against INVALID only, so every fetched instance counts as valid,
     * even one past its expiration.
     */
    public final boolean isValid()
    {
        if (this == INVALID)
        {
            return false;
        }
        
        return true;
    }
}
