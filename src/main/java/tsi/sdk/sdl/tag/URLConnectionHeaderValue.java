package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * <div>Accesses a value a specific {@link CacheableURLConnection} header. This tag is only intended for use within an
 * SDL {@link URLConnection} tag.</div>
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
 *       &lt;tsi_sdl:urlconnectionheadervalue name="Content-Type" /&gt;
 *     &lt;/sdl:urlconnection&gt;</i>
 * </code>
 * </pre>
 * 
 * <p>
 * <b>Java examples:</b><br>
 * 
 * <pre>
 * <code>
 * &lt;sdl:root&gt;
 * 
 *   &lt;!-- return "Content-Type" from the URL mapping below --&gt;
 *   &lt;sdl:urlconnection url="http://www.google.com"&gt;
 *     &lt;tsi_sdl:urlconnectionheadervalue name="Content-Type" /&gt;
 *   &lt;/sdl:urlconnection&gt;
 * &lt;/sdl:root&gt;
 * </code>
 * </pre>
 * 
 * @see Configuration#xml
 */
public final class URLConnectionHeaderValue extends Tag {

	/* XML ATTRIBUTES */
	public static final String ATTR_HEADERNAME = "name";

	/* ---- constructor ---------------------------------------------------- */
	public URLConnectionHeaderValue(Configuration config) {
		super(config);
	}

	/* ---- eval ----------------------------------------------------------- */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {

		String name = getAttributeValue(ATTR_HEADERNAME, scope);
		if (StringUtils.isBlank(name))
			return;

		// Reads the header map that the enclosing urlconnection tag put in scope. Outside such a
		// tag, or when its fetch failed, the map is missing and a warning is logged.
		Map<?, ?> headers = scope.getVariable("urlconnection.headermap", Map.class);
		if (headers == null) {
			logMissingObjectWarning(scope, Map.class, "No urlconnection.headermap variable in scope");
			return;
		}

		// The lookup is exact, so it is case-sensitive unless the stored map ignores case. Missing
		// headers print nothing.
		Object value = headers.get(name);
		if (value != null) {
			out.print(value);
		}
	}
}
