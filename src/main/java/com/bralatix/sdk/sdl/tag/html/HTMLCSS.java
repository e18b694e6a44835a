/*
 * Writes the HTML that includes a stylesheet, picked from the url attribute first and the name
 * attribute second; if neither is set, it logs a configuration warning and writes nothing. Both
 * paths pass the media value, the include mode and a map of the remaining pass-through attributes
 * to the context's IncludeManager, together with the current URL generator. Failures from the
 * include manager are caught. A not-found failure is logged as a warning and any other runtime
 * exception as an error, and in both cases an HTML comment is written in place of the include so
 * rendering can continue. Every attribute is evaluated against the given scope on each call.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.NotFoundMessageException;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Includes a stylesheet into the frontend by either its name, or a URL.
 */
public class HTMLCSS extends Tag {
    public HTMLCSS(Configuration config) {
        super(config);
    }

    /**
     * These attribute names control the tag itself, so canPassThroughAttribute keeps them out of
     * the emitted HTML attributes.
     */
    public static final String ATTR_URL = "url";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_MEDIA = "media";
    public static final String ATTR_MODE = "mode";
    
    /**
     * Accepted values of the mode attribute, compared case-insensitively in getIncludeMode: inline
     * maps to IncludeManager.Mode.INLINE and link to IncludeManager.Mode.NORMAL.
     */
    public static final String MODE_INLINE = "inline";
    public static final String MODE_LINK = "link";
    public static final String MODE_DEFAULT = MODE_LINK;
    
    /**
     * Writes the appropriate HTML for including the stylesheet requested via this tag.
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) {
        // The url attribute wins. When both url and name are set, name is never read.
        String url = getUrl(scope);
        if (url != null) {
            includeByUrl(scope, out, url);
            return;
        }
        String name = getName(scope);
        if (name != null) {
            includeByName(scope, out, name);
            return;
        }
        // Reached only when both getUrl and getName returned null. The warning is logged and
        // nothing is written to out.
        logWarning(scope, new ConfigurationException("No url= or name= attribute."), 
                "No CSS resource was indicated to be included");
    }
    
    /**
     * Returns the value of the URL attribute.
     */
    protected String getUrl(Scope scope) {
        return getAttributeValue(ATTR_URL, scope);
    }
    
    /**
     * Returns the value of the name attribute, to be passed to IncludeManager#includeStylesheetByName(...).
     */
    protected String getName(Scope scope) {
        return getAttributeValue(ATTR_NAME, scope);
    }
    
    /**
     * Returns the media attribute, if applicable.
     */
    protected String getMedia(Scope scope) {
        return getAttributeValue(ATTR_MEDIA, scope);
    }
    
    protected IncludeManager.Mode getIncludeMode(Scope scope) {
        // For example "INLINE" or "Link" match the constants below because equalsIgnoreCase is
        // used. Any other value, including null when the attribute is absent, goes to
        // ObjectsUtil.enumFromString with null as the default.
        String mode = getAttributeValue(ATTR_MODE, scope);
        if (MODE_INLINE.equalsIgnoreCase(mode)) {
            return IncludeManager.Mode.INLINE;
        }
        else if (MODE_LINK.equalsIgnoreCase(mode)) {
            return IncludeManager.Mode.NORMAL;
        }
        else {
            return ObjectsUtil.enumFromString(IncludeManager.Mode.class, mode, null);
        }
    }
    
    protected Map<String, String> getOtherAttributes(Scope scope) {
        // A LinkedHashMap keeps the attributes in the order getAttributes returns them. If an
        // attribute name occurs twice, the later value replaces the earlier one.
        Map<String, String> otherAttrs = new LinkedHashMap<>();
        for (Attribute attr : getAttributes()) {
            String attrName = attr.getName();
            if (canPassThroughAttribute(scope, attrName)) {
                // Each value is evaluated in the current scope at the time of the call, so it can
                // differ between renders.
                otherAttrs.put(attrName, attr.eval(scope));
            }
        }
        return otherAttrs;
    }

    private final void includeByUrl(Scope scope, PrintWriter out, String url) {
        try {
            // The by-URL call takes an extra null argument after the media value, which the
            // by-name call has no slot for. Every getter is evaluated here, before the include
            // manager runs.
            scope.getContext().getIncludeManager().includeStylesheetByUrl(out, 
                    url, 
                    getMedia(scope), 
                    null, 
                    scope.getCurrentUrlGenerator(),
                    getOtherAttributes(scope),
                    getIncludeMode(scope));
        }
        catch (NotFoundMessageException e) {
            // The failure marker is written to out before logging, so the rendered page shows
            // where the stylesheet was expected, for example "<!-- failed to include CSS
            // url=/a.css-->".
            writeFailure(scope, out, "url=" + url, e);
            logWarning(scope, e, "Failed to retrieve the necessary resource or metadata for including " + url);
        }
        catch (RuntimeException e) {
            writeFailure(scope, out, "url=" + url, e);
            Debug.logError(e, "Failed to include a stylesheet for " + url, scope);
        }
    }

    private final void includeByName(Scope scope, PrintWriter out, String name) {
        try {
            scope.getContext().getIncludeManager().includeStylesheetByName(out, 
                    name, 
                    getMedia(scope), 
                    scope.getCurrentUrlGenerator(),
                    getOtherAttributes(scope),
                    getIncludeMode(scope));

        }
        catch (NotFoundMessageException e) {
            // Same handling as the URL path, but the marker names the stylesheet, as in name=main.
            writeFailure(scope, out, "name=" + name, e);
            logWarning(scope, e, "Failed to retrieve the necessary resource or metadata for including "
                            + "the named stylesheet " + name);
        }
        catch (RuntimeException e) {
            writeFailure(scope, out, "name=" + name, e);
            Debug.logError(e, "Failed to include a stylesheet named " + name, scope);
        }
    }

    private final boolean canPassThroughAttribute(Scope scope, String attrName) {
        // The match ignores case, so "HREF" or "Type" are blocked as well. rel, href and type are
        // blocked along with the tag's own control attributes.
        if (StringUtils.equalsAnyIgnoreCase(attrName, ATTR_URL, ATTR_NAME, ATTR_MEDIA, ATTR_MODE, "rel", "href", "type")) {
            return false;
        }
        return true;
    }
    
    private final void writeFailure(Scope scope, PrintWriter out, String param, Exception e) {
        out.print("<!-- failed to include CSS ");
        out.print(param);
        // The exception message is added only in dev mode. It is passed through
        // HtmlUtil.getLiteralText so that it is written as literal text inside the comment.
        if (scope.getContext().getServer().runningInDevMode()) {
            out.print(": ");
            out.print(HtmlUtil.getLiteralText(e.getMessage()));
        }
        out.print("-->");
    }
    
}
