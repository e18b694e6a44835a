package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.config.JavascriptFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.IncludeManager;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Renders &lt;link rel="stylesheet"&gt; tags for included stylesheets.  This tag can be configured 
 * to either render a link to be loaded remotely by the client or to 
 * render the stylesheet inline so that it becomes part of the current page.
 */
public final class HTMLCSS extends Tag {
    public HTMLCSS(Configuration config) {
        super(config);
    }


    /** URL attribute name */
    public static final String ATTR_URL = "url";

    /** Name attribute name */
    public static final String ATTR_NAME = "name";

    /** Media attribute name */
    public static final String ATTR_MEDIA = "media";
    
    /** Mode attribute name */
    public static final String ATTR_MODE = "mode";

    /** Other attribute name */
    public static final String ATTR_OTHER = "other";

    /** Mode for inline rendering */
    public static final String MODE_INLINE = "inline";
    
    /** Mode for link rendering */
    public static final String MODE_LINK = "link";
    
    /** default mode */
    public static final String MODE_DEFAULT = MODE_LINK;
    
    /**
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    @Override
    public final void eval(final Scope s, final PrintWriter out) throws IOException {
        // url takes priority over name; name is read only when url is absent.
        final String url = getAttributeValue(ATTR_URL, s, null);
        final String media = getAttributeValue(ATTR_MEDIA, s, null);
        IncludeManager includeManager = s.getContext().getIncludeManager();
        TractionPrintWriter tpw = new TractionPrintWriter(out);

        if(url != null) {
            // include by direct link
            String mode = getAttributeValue(ATTR_MODE, s, MODE_DEFAULT); 
            // Only the exact value "inline" inlines; any other mode, including a misspelled one,
            // falls back to a link.
            if(mode.equals(MODE_INLINE)) 
                includeManager.includeStylesheetInline(tpw, url, media);
            else {
                // The "other" attribute is passed only in link mode; inline stylesheets ignore it.
                String other = getAttributeValue(ATTR_OTHER, s, null);
                includeManager.includeStylesheet(tpw, url, media, s.getCurrentUrlGenerator(), other);
            }
        } else {
            // include by name
            String name = getAttributeValue(ATTR_NAME, s, null);
            // With neither url nor name set, the tag writes nothing.
            if (name != null) {
                // Named stylesheets are resolved through the server-wide JavascriptFactory, which
                // also registers them with this request's IncludeManager.
                JavascriptFactory jsFactory = ServerConfiguration.getInstance().getJavascriptFactory();
                jsFactory.includeStylesheet(tpw, s.getContext(), name, media, includeManager);
            }
        }
    }
}
