package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * generates the rss url of the current page.
 * <h5>Optional Attributes:</h5>
 * <table border=1>
 * <thead>
 * <tr><td><b>Name</b></td>        <td><b>Description</b></td></tr>
 * </thead>
 * <tr><td>skin         </td>     <td>the skin to use. defaults to "rss"</td></tr>
 * <tr><td>min          </td>     <td>the minimum number of articles to display. defaults to 10</td></tr>
 * <tr><td>max          </td>     <td>the maxmimum number of articles to display. defaults to 25</td></tr>
 * <tr><td>volume       </td>     <td>the volume of the content.  defaults to 'c'.</td></tr>
 * <tr><td>edate        </td>     <td>the edate parameter of the url</td></tr>
 * <tr><td>showlabels   </td>     <td>true/false include labels in the rss feed.</td></tr>
 * <tr><td>showtractionid</td>    <td>true/false include urn:tm-tractionid in the rss feed.</td></tr>
 * <tr><td>showancestry </td>     <td>true/false include urn:tm-ancestry in the rss feed.</td></tr>
 * <tr><td>feedprotocol </td>     <td>true/false use the feed:// protocol instead of http:// or https:// (see {@linkplain UrlRSS#getUrlWithPreferredProtocol(Scope, String)}).</td></tr>
 * </table>
 **/
public class UrlRSS
		extends Tag {

	public static final String ATTR_SKIN = "skin";
	public static final String ATTR_MIN = "min";
	public static final String ATTR_EDATE = "edate";
	public static final String ATTR_VOLUME = "volume";
	public static final String ATTR_SHOWLABELS = "showlabels";
	public static final String ATTR_SHOWID = "showtractionid";
	public static final String ATTR_SHOWANCESTRY = "showancestry";
	public static final String ATTR_FEED_PROTOCOL = "feedprotocol";

	public UrlRSS(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		final Context context = scope.getContext();

		final String skin = getAttributeValue(ATTR_SKIN, scope, "rss");
		final TractionUrl url = getBaseUrl(scope);
		// Each attribute falls back to its default when absent, so the feed url always carries
		// min, max and brief.
		setFromAttribute(scope, ATTR_MIN, url, "min", "10");
		setFromAttribute(scope, "max", url, "max", "25");
		// The volume attribute is written to the url as the brief parameter.
		setFromAttribute(scope, ATTR_VOLUME, url, "brief", getDefaultVolume(scope));
		// Only added when the attribute is given, so an existing edate on the copied url stays
		// unless overridden.
		setFromAttributeIfSpecified(scope, ATTR_EDATE, url, "edate");
		setFromAttributeIfSpecified(scope, ATTR_SHOWLABELS, url, "showlabels",
				NativeTypeConversion.STRING2BOOLEAN_Y_OR_N_DEFAULT_TRUE);
		// Passing a null default means the parameter is left out when the attribute is absent; a
		// given value is converted to y or n, defaulting to false.
		setFromAttribute(scope, ATTR_SHOWID, url, "showtractionid", null,
				NativeTypeConversion.STRING2BOOLEAN_Y_OR_N_DEFAULT_FALSE);
		setFromAttributeIfSpecified(scope, ATTR_SHOWANCESTRY, url, "showancestry");
		// The protocol is swapped only after the whole url is built, so every parameter survives
		// the conversion.
		out.print(getUrlWithPreferredProtocol(scope, url.getUrlGenerator().rss(context, skin)));
	}

	/**
	 * optionally converts the given url to use the feed:// protocol.
	 *
	 * @param scope the scope/context
	 * @param url   the url to convert
	 */
	protected String getUrlWithPreferredProtocol(Scope scope, String url) {
		// The feed protocol is off unless the attribute parses as true.
		if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FEED_PROTOCOL, scope), false)) {
			if (url.startsWith("http://")) {
				return "feed://" + url.substring("http://".length());
			} else if (url.startsWith("https://")) {
				return "feed://" + url.substring("https://".length());
			}
		}
		return url;
	}

	protected TractionUrl getBaseUrl(Scope scope) {
		// Works on a copy so the parameters set here do not alter the request's original url.
		return scope.getContext().getOriginalUrl().copy();
	}

	protected String getDefaultVolume(Scope scope) {
		return String.valueOf('c');
	}

}
