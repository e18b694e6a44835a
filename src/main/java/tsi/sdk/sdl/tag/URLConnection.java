package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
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
import org.apache.commons.lang3.Strings;

import tsi.cache.CacheableURLConnection;

/**
 * <div>Fetches text content from a URL using a {@link CacheableURLConnection}. The result of this execution will be
 * recorded in the following <code>Scope</code> variables, which may then be used with the <code>sdl:field</code> tag:</div>
 * 
 * <ul>
 * <li>urlconnection.content</li>
 * <li>urlconnection.contenttype</li>
 * <li>urlconnection.contentlength</li>
 * <li>urlconnection.contentencoding</li>
 * <li>urlconnection.date</li>
 * <li>urlconnection.expiration</li>
 * <li>urlconnection.headermap</li>
 * </ul>
 * 
 * <p>
 * <b>SDL examples:</b><br>
 * 
 * <pre>
 * <code>
 *     <i>&lt;!-- if url is found --&gt;
 *     &lt;sdl:urlconnection url="http://www.google.com"&gt;
 *       ...
 *     &lt;/sdl:urlconnection&gt;
 * 
 *     &lt;!-- the following will send a GET request --&gt;
 *     &lt;sdl:urlconnection url="http://url" myProperty="1"&gt;
 *       &lt;sdl:field data="urlconnection.content" /&gt;
 *     &lt;/sdl:urlconnection&gt;
 * 
 *     &lt;!-- the following will send a GET request using a different charset --&gt;
 *     &lt;sdl:urlconnection url="http://url" charset="iso-8859-1" /&gt;
 * 
 * 
 *     &lt;!-- disable caching for the URL connection --&gt;
 *     &lt;sdl:urlconnection url="http://url" cache="false" /&gt;</i>
 * </code>
 * </pre>
 * 
 * <p>
 * <b>Java examples:</b><br>
 * 
 * <pre>
 * <code>&lt;sdl:root&gt;
 * 
 *   &lt;sdl:urlconnection url="http://www.google.com"&gt;
 *     &lt;sdl:field data="urlconnection.content" /&gt;
 *     &lt;sdl:field data="urlconnection.contenttype" /&gt;
 *     &lt;sdl:field data="urlconnection.contentlength" /&gt;
 *     &lt;sdl:field data="urlconnection.contentencoding" /&gt;
 *     &lt;sdl:field data="urlconnection.date" /&gt;
 *     &lt;sdl:field data="urlconnection.expiration" /&gt;
 *     &lt;sdl:field data="urlconnection.headermap:_get('Content-Type')" /&gt;
 *   &lt;/sdl:urlconnection&gt;
 * &lt;/sdl:root&gt;
 * </code>
 * </pre>
 * 
 * @see Configuration#xml
 */
public final class URLConnection extends BooleanTag {

	/* XML ATTRIBUTES */
	public static final String ATTR_URL = "url";
	public static final String ATTR_CHARSET = "charset";
	public static final String ATTR_CACHE = "cache";

	/* helper methods */
	private static final void setUrlConnectionVariables(Scope scope, CacheableURLConnection<String> cu) {
		scope.setVariable("urlconnection.content", cu.getContent());
		scope.setVariable("urlconnection.contenttype", cu.getContentType());
		// Stored as a string so it can be used with sdl:field like the other variables.
		scope.setVariable("urlconnection.contentlength", String.valueOf(cu.getContentLength()));
		scope.setVariable("urlconnection.contentencoding", cu.getContentEncoding());
		scope.setVariable("urlconnection.date", cu.getDateFormatted());
		scope.setVariable("urlconnection.expiration", cu.getExpirationFormatted());
		scope.setVariable("urlconnection.headermap", cu.getHeaders());
	}

	/* ---- constructor ---------------------------------------------------- */
	public URLConnection(Configuration config) {
		super(config);
	}

	/* ---- public methods ------------------------------------------------- */
	@Override
	public final boolean isTrue(Scope scope) {

		// A blank or missing url makes the tag false without any connection attempt.
		String urlSpec = StringUtils.trimToNull(getAttributeValue(ATTR_URL, scope));
		if (urlSpec == null)
			return false;

		try {
			CacheableURLConnection<String> cu = getCacheableUrlConnection(scope, urlSpec);

			if (cu == null)
				return false;

			setUrlConnectionVariables(scope, cu);
			return true;

		} catch (Exception e) {
			Debug.logWarning(Debug.sdltag, e, "[URLConnection SDL Tag] ERROR: Trying to connect to " + urlSpec);
			return false;
		}
	}

	/* ---- internal methods ----------------------------------------------- */
	private final CacheableURLConnection<String> getCacheableUrlConnection(Scope scope, String url)
			throws URISyntaxException, IOException {
		String charsetName = getAttributeValue(ATTR_CHARSET, scope);
		// Caching is on unless the cache attribute turns it off.
		boolean useCache = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_CACHE, scope), true);

		/* extract headers from all non-standard attributes of the tag */
		Map<String, String> headers = new LinkedHashMap<>();

		for (Attribute attribute : getAttributes()) {
			String name = attribute.getName();
			// Every attribute other than url, charset and cache is sent as a request header under
			// its own name. A LinkedHashMap keeps them in attribute order.
			if (!StringUtils.isBlank(name) && !Strings.CS.equalsAny(name, ATTR_URL, ATTR_CHARSET, ATTR_CACHE)) {
				String value = attribute.eval(scope);
				// Attributes that evaluate to null are not sent.
				if (value != null) {
					headers.put(name, value);
				}
			}
		}

		// Defaults to UTF-8 only when the attribute is absent; an empty value is passed on
		// unchanged.
		if (charsetName == null) {
			charsetName = "UTF-8";
		}

		return CacheableURLConnection.getStringInstance(url, useCache, headers, charsetName);
	}

}
