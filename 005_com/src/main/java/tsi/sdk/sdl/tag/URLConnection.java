/*
 * Fetches a URL as text and turns whether content was obtained into the boolean tag result. On
 * success the body, type, length, encoding, date, expiration and headers are published as
 * urlconnection.* scope variables. isTrue trims the url attribute and builds the connection
 * through getCacheableUrlConnection. A blank URL, a null connection or any exception gives false,
 * and exceptions are logged. Every other named attribute besides url, charset and cache is sent as
 * a request header.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.cache.CacheableURLConnection;

/**
 * Simply opens the given URL and loads the data into variables urlconnection.content, urlconnection.contentlength,
 * urlconnection.expiration, etc
 */
public final class URLConnection extends BooleanTag {

    public static final String ATTR_URL = "url";
    public static final String ATTR_CHARSET = "charset";
    public static final String ATTR_CACHE = "cache";

    /**
     * Content length is stored as a string; the header map is stored as is, for
     * URLConnectionHeaderValue to read.
     */
    private final static void setUrlConnectionVariables(Scope scope, CacheableURLConnection<String> cu) {

        scope.setVariable("urlconnection.content", cu.getContent());
        scope.setVariable("urlconnection.contenttype", cu.getContentType());
        scope.setVariable("urlconnection.contentlength", String.valueOf(cu.getContentLength()));
        scope.setVariable("urlconnection.contentencoding", cu.getContentEncoding());

        scope.setVariable("urlconnection.date", cu.getDateFormatted());
        scope.setVariable("urlconnection.expiration", cu.getExpirationFormatted());

        scope.setVariable("urlconnection.headermap", cu.getHeaders());
    }

    @Override
    public final boolean isTrue(Scope scope) {
        // Trimmed, and an all-whitespace or missing value becomes null.
        String urlSpec = StringUtils.trimToNull(getAttributeValue(ATTR_URL, scope));
        if (urlSpec == null) {
            // No URL to check.
            return false;
        }

        try {
            CacheableURLConnection<String> cu = getCacheableUrlConnection(scope, urlSpec);
            if (cu == null) {
                return false;
            }

            setUrlConnectionVariables(scope, cu);
            return true;
        } catch (Exception e) {
            Debug.logWarning(Debug.sdltag, e, "[URLConnection SDL Tag] ERROR: Trying to connect to " + urlSpec);
            return false;
        }
    }

    private final CacheableURLConnection<String> getCacheableUrlConnection(Scope scope, String url) throws URISyntaxException, IOException {
        String charsetName = getAttributeValue(ATTR_CHARSET, scope);
        // Caching is on unless the attribute converts to false; true is passed as the fallback
        // value.
        boolean useCache = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_CACHE, scope), true);
        // LinkedHashMap keeps headers in attribute order.
        Map<String, String> headers = new LinkedHashMap<>();

        // Every other non-blank attribute is sent as a request header.
        for (Attribute attribute : getAttributes()) {
            String name = attribute.getName();
            if (!StringUtils.isBlank(name) && !StringUtils.equalsAny(name, ATTR_URL, ATTR_CHARSET, ATTR_CACHE)) {
                String value = attribute.eval(scope);
                // Attributes that evaluate to null are not sent.
                if (value != null) {
                    headers.put(name, value);
                }
            }
        }

        // The charset falls back to UTF-8 when the attribute gives no value.
        if (charsetName == null) charsetName = "UTF-8";

        return CacheableURLConnection.getStringInstance(url, useCache, headers, charsetName);
    }
}
