package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Computes a RSS-friendly URL.
 */
public class UrlRSS extends Tag
{
    public static final String ATTR_SKIN = "skin";

    public static final String ATTR_MIN = "min";

    public static final String ATTR_EDATE = "edate";

    public static final String ATTR_VOLUME = "volume";

    public static final String ATTR_SHOWLABELS = "showlabels";

    public static final String ATTR_SHOWID = "showtractionid";

    public static final String ATTR_SHOWANCESTRY = "showancestry";

    public static final String ATTR_FEED_PROTOCOL = "feedprotocol";

    public UrlRSS(Configuration config)
    {
        super(config);
    }

    @Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        Context context = scope.getContext();

        String skin = getAttributeValue(ATTR_SKIN, scope, "rss");

        // this shouldn't be the current URL, rather it should be the top-level
        // URL.
        TractionUrl url = getBaseUrl(scope);
        // The "min" and "max" attributes default to 10 and 25 results; "max" has no named
        // constant.
        setFromAttribute(scope, ATTR_MIN, url, "min", "10");
        setFromAttribute(scope, "max", url, "max", "25");

        // The "volume" attribute is written to the URL's "brief" parameter, not to a parameter
        // named "volume".
        setFromAttribute(scope, ATTR_VOLUME, url, "brief", getDefaultVolume(scope));
        setFromAttributeIfSpecified(scope, ATTR_EDATE, url, "edate");
        // showlabels is set only when given, while showtractionid is always set, falling back to
        // the converter's false default.
        setFromAttributeIfSpecified(scope, ATTR_SHOWLABELS, url, "showlabels",
                NativeTypeConversion.STRING2BOOLEAN_Y_OR_N_DEFAULT_TRUE);
        setFromAttribute(scope, ATTR_SHOWID, url, "showtractionid", null,
                NativeTypeConversion.STRING2BOOLEAN_Y_OR_N_DEFAULT_FALSE);
        setFromAttributeIfSpecified(scope, ATTR_SHOWANCESTRY, url, "showancestry");

        // The URL parameters above must all be set before rss() builds the string, because the
        // generator comes from this modified copy.
        out.print(fixProtocol(scope, url.getUrlGenerator().rss(context, skin)));
    }

    /**
     * Override this in a subclass if you want to change the path that we
     * go to to figure out the data we should be generating the xml for.
     * @param scope
     * @return
     */
    protected TractionUrl getBaseUrl(Scope scope)
    {
        // The copy keeps the modifications made in eval from leaking into the context's original
        // URL.
        return scope.getContext().getOriginalUrl().copy();
    }

    /**
     * Overridable method for subclasses
     *
     * @param scope
     * @return 'c' by default
     */
    protected String getDefaultVolume(Scope scope)
    {
        return String.valueOf('c');
    }

    protected String fixProtocol(Scope scope, String url)
    {
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FEED_PROTOCOL, scope, null), false)
                && url.startsWith("http://"))
        {
            return "feed://" + url.substring(7);
        }
        else
        {
            return url;
        }
    }
}
