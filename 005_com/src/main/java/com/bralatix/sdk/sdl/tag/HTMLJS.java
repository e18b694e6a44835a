package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.config.JavascriptFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Renders references to, or inline contents of, included Javascript.
 */
public class HTMLJS extends Tag
{
	public HTMLJS(Configuration config)
	{
		super(config);
	}

	/** URL attribute name */
	public static final String ATTR_URL = "url";
	/** Name attribute name */
	public static final String ATTR_NAME = "name";
	/** Version attribute name */
	public static final String ATTR_VERSION = "version";
	/** Widget attribute name */
	public static final String ATTR_WIDGET = "widget";

	/**
	 * Looked up on every call rather than cached, so the current server configuration is always
	 * used.
	 */
	private static final JavascriptFactory jsFactory()
	{
		return ServerConfiguration.getInstance().getJavascriptFactory();
	}

	/**
	 * Make sure we return a URL that begins with a '/', indicating that it is in the
	 * current host/port server root, and aligned to start from there.  Absolute
	 * http and https URLs are returned unchanged.
	 * 
	 * @param url a URL string
	 * @return a String from which the full URL can be assembled.
	 */
	protected static final String getServerRootRelativePath(String url) {
		if (url == null) return null;
		if (url.startsWith("http://") || url.startsWith("https://")) return url;
		if (url.startsWith("/")) return url;
		else return "/" + url;
	}
	
	/**
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	@Override
	public final void eval(
			Scope s,
			PrintWriter out)
			throws IOException
	{
		String url = getUrl(s, out);
		// An empty string rather than null is passed when no version is set.
		String version = getAttributeValue(ATTR_VERSION, s, "");
		
		if(url != null)
		{
		    // The mode attribute shares HTMLCSS names and defaults to link.
		    if(includeInline(s))
		        s.getContext().getIncludeManager().includeJavascriptInline(new TractionPrintWriter(out), url, version);
		    else
		        s.getContext().getIncludeManager().includeJavascript(new TractionPrintWriter(out), url, version);
		}
	}
	
	protected String getUrl(Scope s, PrintWriter out) throws IOException {
		// Lookup order is url, then name, then widget; the first attribute present decides, even
		// if it later resolves to null.
		String url = getAttributeValue(ATTR_URL, s, null);
		if (url != null) return getServerRootRelativePath(url);
		
		String name = getAttributeValue(ATTR_NAME, s, null);
		if (name != null) {
			// Registering by name also records the script with the IncludeManager, a side effect
			// that happens before anything is rendered.
			return getServerRootRelativePath(jsFactory().registerJavascript(name, s.getContext().getIncludeManager()));
		}
		
        String widget = getAttributeValue(ATTR_WIDGET, s, null);
		if (widget != null) {
			url = jsFactory().widgetToTarget(widget);
			if (url != null) {
				// The GWT locale is written to out immediately, before the widget script
				// reference, and only when the widget resolves to a target.
				s.getContext().getIncludeManager().includeGwtLocale(new TractionPrintWriter(out));
			}
			return getServerRootRelativePath(url);
		}
		
		// No source attribute means nothing is rendered.
		return null;
	}

	/**
	 * @return true to have the JS referred to by this tag included inline, false to render a <script> reference.
	 */
	protected boolean includeInline(Scope s)
	{
		return getAttributeValue(HTMLCSS.ATTR_MODE, s, HTMLCSS.MODE_LINK).equals(HTMLCSS.MODE_INLINE);
	}
	
}
