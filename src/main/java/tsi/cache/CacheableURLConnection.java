/*
 * Fetches a URL's body, turns the bytes into a value through a Recipe, and wraps that value with
 * the response's metadata in an immutable CacheableObject. The string, bytes and Base64 factories
 * normalise their arguments and go through the private getInstance. That method calls
 * CacheManager.getOrLoad with a URLConnectionKey when caching is requested and the cache class's
 * maximum lifetime is non-zero; otherwise, or when that call yields null, it fetches directly
 * through the public getInstance. getInstance(URLConnectionKey) fetches directly. Recipes are
 * shared instances, with one string recipe per Charset kept in a concurrent map.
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

public class CacheableURLConnection<T> implements CacheableObject {

    /**
     * Sentinel holding an empty-string body, empty type and encoding, zero sizes, no headers and
     * epoch dates; isValid returns false only for this exact object.
     */
    public static final CacheableURLConnection<Object> INVALID
        = new CacheableURLConnection<Object>(
                CacheData.invalid(), 0L, 0L, Collections.<String, List<String>>emptyMap(), new Date(0L), new Date(0L));

    /**
     * The unchecked cast lets every caller share the single INVALID object whatever T it expects,
     * since it carries no T-specific data.
     */
    public static final <T> CacheableURLConnection<T> invalidInstance() {
        return (CacheableURLConnection<T>)INVALID;
    }

    /**
     * this interface is used like a master plan on how to transform a byte array returned by the URL connection into
     * an object that will be stored to the cache
     */
    public static interface Recipe<T> {
            /**
             * returns the object which is created from the given byte array
             */
            public T getCacheableData(byte rawData[]);
            /**
             * A unique key identifying the given recipe for a specific type of object
             */
            public String getKey();
    }

    /**
     * Keyed by Charset and filled lazily by stringWithCharsetRecipe; the concurrent map lets
     * several threads create recipes without external locking.
     */
    private static final Map<Charset, Recipe<String>> charsetName2stringRecipe = new ConcurrentHashMap<Charset, Recipe<String>>();
    /**
     * Hands back the very array read from the stream, so getContent returns that same array and
     * changes to it show in the stored object.
     */
    private static final Recipe<byte[]> BYTES_RECIPE = new Recipe<byte[]>() {
        @Override
        public final byte[] getCacheableData(byte[] rawData) {
            return rawData;
        }

        @Override
        public final String getKey() {
            return "[bytes]";
        }

    };

    /**
     * If two threads miss at once, both build a recipe but putIfAbsent keeps only the first, and
     * the loser switches to it, so after the first put every caller gets one instance per charset.
     */
    private static final Recipe<String> stringWithCharsetRecipe(Charset charset) {
        Recipe<String> ret = charsetName2stringRecipe.get(charset);
        if(ret == null){
            ret = new StringWithCharsetRecipe(charset);
            Recipe<String> already = charsetName2stringRecipe.putIfAbsent(charset, ret);
            if(already != null) ret = already;
        }
        return ret;
    }

    private static final class StringWithCharsetRecipe implements Recipe<String>
    {
        private final Charset charset;

        private StringWithCharsetRecipe(Charset charset) {
            this.charset = charset;
        }

        @Override
        public final String getCacheableData(byte[] rawData) {
            // Undecodable byte sequences are replaced by the charset's replacement character
            // rather than raising an error.
            return new String(rawData, charset);
        }

        @Override
        public final String getKey() {
            // Uses the canonical charset name, so aliases resolving to the same Charset give the
            // same key.
            return charset.name();
        }
    }

    private static final Recipe<String> BASE_64_STRING_RECIPE = new Recipe<String>() {
        @Override
        public final String getCacheableData(byte[] rawData) {
            return Base64Util.getEncodedString(rawData, Integer.MAX_VALUE);
        }
        @Override
        public final String getKey() {
            return "Base64String";
        }
    };


    //////////////////////////////////////////////////////////////////////
    //"outer" constructors (core methods are below)
    //////////////////////////////////////////////////////////////////////

    public static final <T> CacheableURLConnection<T> getInstance(URLConnectionKey<T> key) throws URISyntaxException, IOException {
        // Calls the three-argument public getInstance, so this path always opens a connection and
        // never consults the cache.
        return getInstance(createUrl(key.getURLString()) ,key.getHeaders(), key.getRecipe());
    }

    public static final CacheableURLConnection<String> getStringInstance(String urlSpec, boolean useCache, Map<String, String> headers, String charsetName) throws URISyntaxException, IOException {
        return getStringInstance(createUrl(urlSpec), useCache, headers, charsetName);
    }

    /**
     * @throws URISyntaxException see {@link URI}
     * @throws IOException see {@link URI#toURL()}
     */
    private static final URL createUrl(String urlSpec) throws URISyntaxException, IOException {
        // Parsing through URI rejects malformed syntax first; toURL then throws
        // IllegalArgumentException for a relative URI and MalformedURLException when no protocol
        // handler exists.
        final URI uri = new URI(urlSpec);
        return uri.toURL();
    }

    public static final CacheableURLConnection<String> getStringInstance(URL url, boolean useCache, Map<String, String> headers, String charsetName) throws IOException {
        // "base64" in any letter case selects Base64 encoding of the raw bytes; any other name
        // goes to Charset.forName, which throws for null, illegal or unsupported names.
        if("base64".equalsIgnoreCase(charsetName)) return getBase64StringInstance(url, useCache, headers);
        else return getStringInstance(url, useCache, headers, Charset.forName(charsetName));

    }

    public static final CacheableURLConnection<String> getStringInstance(URL url, boolean useCache, Map<String, String> headers, Charset charSet) throws IOException {
        return getInstance(url, useCache, headers, stringWithCharsetRecipe(charSet));
    }

    public static final CacheableURLConnection<byte[]> getBytesInstance(URL url, boolean useCache, Map<String, String> headers) throws IOException {
        return getInstance(url, useCache, headers, BYTES_RECIPE);
    }

    public static final CacheableURLConnection<String> getBase64StringInstance(URL url, boolean useCache, Map<String, String> headers) throws IOException {
        return getInstance(url, useCache, headers, BASE_64_STRING_RECIPE );
    }

    //////////////////////////////////////////////////////////////////////
    //core methods
    //////////////////////////////////////////////////////////////////////

    private static final <T> CacheableURLConnection<T> getInstance(URL url, boolean useCache, Map<String, String> headers, Recipe<T> recipe) throws IOException{
        CacheableURLConnection<T> ret = null;
        if(useCache) {
            // A maximum lifetime of zero for this cache class means nothing would be kept, so the
            // cache is skipped entirely.
            final CacheableClass cls = CacheableClasses.getClass(2);
            if(cls.getMaxLifetimeMilliseconds() != 0){
                ret =  (CacheableURLConnection<T>)CacheManager.getOrLoad(cls,new URLConnectionKey<T>(url.toString(), headers, recipe));
            }
        }
        // Covers three cases: caching not requested, zero lifetime, or a null result from the
        // cache manager.
        if(ret == null) ret = getInstance(url, headers, recipe);
        return ret;
    }

    public static final <T> CacheableURLConnection<T> getInstance(URL url,Map<String, String> headers, Recipe<T> recipe) throws IOException{
        final String uStr = url.toString();
        // The size estimate is the URL length plus every header name and value, in characters,
        // plus the response body's bytes. For example, a 30-char URL with one header "Accept" /
        // "text/html" and a 100-byte body gives 30 + 6 + 9 + 100 = 145.
        long size = uStr.length();
        // Request properties must be added before connect, since URLConnection rejects them with
        // IllegalStateException once connected; addRequestProperty appends rather than replacing
        // an existing value, and a null headers map fails here.
        final URLConnection connection = url.openConnection();
        for(Map.Entry<String, String> h : headers.entrySet()){
            connection.addRequestProperty(h.getKey(), h.getValue());
            size += h.getKey().length() + h.getValue().length();
        }
        connection.connect();
        // The whole body is read into memory before the recipe runs, so size already includes it
        // when the object is built.
        byte[] rawData = IOUtil.readContentBytes(connection.getInputStream());
        size += rawData.length;
        final T cacheableData = recipe.getCacheableData(rawData);
        // getContentLength is -1 when the server sends no length, and type or encoding may be null
        // when the response lacks those headers.
        final CacheData<T> cacheData = new CacheData<T>(
                cacheableData, connection.getContentLength(), connection.getContentType(), connection.getContentEncoding());
        // URLConnection reports 0 for an absent Last-Modified, Date or Expires header, so those
        // cases become 0L or an epoch Date.
        return new CacheableURLConnection<T>(
                cacheData, connection.getLastModified(), size, connection.getHeaderFields(), new Date(connection.getDate()), new Date(connection.getExpiration()));
    }

    private static final class CacheData<T>
    {

        /**
         * Uses an empty string as data, which is why the result is typed as CacheData<Object>.
         */
        public static final CacheData<Object> invalid() {
            return new CacheData<Object>("", 0L, "", "");
        }
        private final T data;
        private final long length;
        private final String type;
        private final String encoding;
        private CacheData(T data, long length, String type,
                String encoding) {
            this.data = data;
            this.length = length;
            this.type = type;
            this.encoding = encoding;
        }
        public final T getData() {
            return data;
        }
        public final long getLength() {
            return length;
        }
        public final String getType() {
            return type;
        }
        public final String getEncoding() {
            return encoding;
        }
    }


    private final CacheData<T> data;
    private final long lastMod;
    private final long size;
    /**
     * Response header map exactly as returned by the connection; only getHeaders exposes it, and
     * it does so through a copy.
     */
    private final Map<String, List<String>> resHeaders;
    private final Date date;
    private final Date expiration;

    private CacheableURLConnection(CacheData<T> data, long lastMod, long size, Map<String, List<String>> resHeaders, Date date, Date expiration){
        this.data = data;
        this.lastMod = lastMod;
        this.size = size;
        this.resHeaders = resHeaders;
        this.date = date;
        this.expiration = expiration;
    }

    @Override
    public final long bytesize() {
        return size;
    }

    public final long length() {
        return size;
    }

    public final long lastModified() {
        return lastMod;
    }

    public final T getContent() {
        return data.getData();
    }

    public final long getContentLength() {
        return data.getLength();
    }

    public final String getContentType() {
        return data.getType();
    }

    public final String getContentEncoding() {
        return data.getEncoding();
    }

    public final Map<String, List<String>> getHeaders() {
        // The copy protects the stored map from added or removed keys, but the List values are
        // shared with it.
        return new HashMap<String, List<String>>(resHeaders);
    }

    private final DateFormat getDateFormat() {
        // Built on each call from the current i18n locale, so formatted dates follow locale
        // changes; FULL date style omits the time of day.
        return DateFormat.getDateInstance(DateFormat.FULL, i18n.getLocale().getLocale());
    }

    public final Date getDate() {
        return date;
    }

    public final String getDateFormatted() {
        return getDateFormat().format(date);
    }

    public final Date getExpiration() {
        return expiration;
    }

    public final String getExpirationFormatted() {
        return getDateFormat().format(expiration);
    }

    public final boolean isValid()
    {
        // Identity comparison: an instance built with equal empty values is still valid.
        if (this == INVALID) return false;
        else return true;
    }
}
