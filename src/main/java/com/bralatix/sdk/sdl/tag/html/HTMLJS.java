/*
 * Writes the HTML that includes JavaScript, picked in priority order from the url, name or widget
 * attribute; if none is set, it logs a configuration warning and writes nothing. Each path calls
 * the matching IncludeManager method with the current URL generator, the pass-through attributes
 * and the include mode. The mode attribute name and its inline/link values are taken from HTMLCSS,
 * so both tags accept the same mode syntax. Not-found failures are logged as warnings and other
 * runtime exceptions as errors. In both cases an HTML comment marker is written to the output
 * instead of the script.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.NotFoundMessageException;
import com.bralatix.sdk.config.JavascriptFactory;
import com.bralatix.sdk.config.ServerConfiguration;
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
 * Includes a javascript or javascript collection into the frontend by either its name, or a URL,
 * or its widget name.
 */
public class HTMLJS extends Tag {
    public HTMLJS(Configuration config) {
        super(config);
    }

    /**
     * These names, together with mode, src and type, are excluded from the emitted script
     * attributes by canPassThroughAttribute.
     */
    public static final String ATTR_URL = "url";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_WIDGET = "widget";
    
    /**
     * The factory is fetched from the ServerConfiguration singleton on every call rather than kept
     * in a field.
     */
    private static final JavascriptFactory jsFactory() {
        return ServerConfiguration.getInstance().getJavascriptFactory();
    }
    
    /**
     * Writes out the proper HTML for including the javascript for this context.
     */    
    @Override
    public final void eval(Scope scope, PrintWriter out) {
        // Only the first non-null attribute among url, name and widget is used. For example, url
        // plus widget includes by URL only.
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
        String widgetName = getWidgetName(scope);
        if (widgetName != null) {
            includeByWidgetName(scope, out, widgetName);
            return;
        }
        // Reached only when all three getters returned null. Nothing is written to out.
        logWarning(scope, new ConfigurationException("No url=, name= or widget= attribute."),
                "No Javascript resource was indicated to be included");
    }
    
    /**
     * Returns the value of the URL attribute.
     */
    protected String getUrl(Scope scope) {
        return getAttributeValue(ATTR_URL, scope);
    }
    
    /**
     * Returns the value of the name attribute, to be passed to IncludeManager#includeJavascriptByName(...).
     */
    protected String getName(Scope scope) {
        return getAttributeValue(ATTR_NAME, scope);
    }
    
    /**
     * Returns the value of the widget attribute, to be passed to IncludeManager#includeJavascriptByWidgetName(...).
     */
    protected String getWidgetName(Scope scope) {
        return getAttributeValue(ATTR_WIDGET, scope);
    }
    
    protected IncludeManager.Mode getIncludeMode(Scope scope) {
        // The mode is read through HTMLCSS.ATTR_MODE, so the attribute is "mode" here too.
        // "inline" and "link" match case-insensitively; any other value, or null, goes to
        // ObjectsUtil.enumFromString with a null default.
        String mode = getAttributeValue(HTMLCSS.ATTR_MODE, scope);
        if (HTMLCSS.MODE_INLINE.equalsIgnoreCase(mode)) {
            return IncludeManager.Mode.INLINE;
        }
        else if (HTMLCSS.MODE_LINK.equalsIgnoreCase(mode)) {
            return IncludeManager.Mode.NORMAL;
        }
        else {
            return ObjectsUtil.enumFromString(IncludeManager.Mode.class, mode, null);
        }
    }
    
    /**
     * Includes any other HTML attributes for this script tag.
     */
    protected Map<String, String> getOtherAttributes(Scope scope) {
        // Insertion order follows getAttributes. A repeated attribute name keeps its last
        // evaluated value.
        Map<String, String> otherAttrs = new LinkedHashMap<>();
        for (Attribute attr : getAttributes()) {
            String attrName = attr.getName();
            if (canPassThroughAttribute(scope, attrName)) {
                otherAttrs.put(attrName, attr.eval(scope));
            }
        }
        return otherAttrs;
    }
    
    private final void includeByUrl(Scope scope, PrintWriter out, String url) {
        try {
            // Unlike the stylesheet tag, no media value is passed. The attribute map and the mode
            // are computed before the include manager is called.
            scope.getContext().getIncludeManager().includeJavascriptByUrl(out, 
                    url, 
                    scope.getCurrentUrlGenerator(),
                    getOtherAttributes(scope),
                    getIncludeMode(scope));
        }
        catch (NotFoundMessageException e) {
            // The marker comment is written before logging, so the output records the failed
            // include, for example "<!-- failed to include javascript url=/x.js-->".
            writeFailure(scope, out, "url=" + url, e);
            logWarning(scope, e, "Failed to retrieve the necessary resource or metadata for including " + url);
        }
        catch (RuntimeException e) {
            writeFailure(scope, out, "url=" + url, e);
            Debug.logError(e, "Failed to include a javascript for " + url, scope);
        }
    }
    
    private final void includeByName(Scope scope, PrintWriter out, String name) {
        try {
            // Same argument list as the URL path, with the name passed in place of the URL.
            scope.getContext().getIncludeManager().includeJavascriptByName(out, 
                    name, 
                    scope.getCurrentUrlGenerator(),
                    getOtherAttributes(scope),
                    getIncludeMode(scope));
        }
        catch (NotFoundMessageException e) {
            writeFailure(scope, out, "name=" + name, e);
            logWarning(scope, e, "Failed to retrieve the necessary resource or metadata for including "
                            + "the named javascript collection " + name);
        }
        catch (RuntimeException e) {
            writeFailure(scope, out, "name=" + name, e);
            Debug.logError(e, "Failed to include a javascript collection named " + name, scope);
        }
    }
    
    private final void includeByWidgetName(Scope scope, PrintWriter out, String widgetName) {
        try {
            // Same argument list again, with the widget name as the key for the lookup.
            scope.getContext().getIncludeManager().includeJavascriptByWidgetName(out,
                    widgetName, 
                    scope.getCurrentUrlGenerator(),
                    getOtherAttributes(scope),
                    getIncludeMode(scope));
        }
        catch (NotFoundMessageException e) {
            writeFailure(scope, out, "name=" + widgetName, e);
            logWarning(scope, e, "Failed to retrieve the necessary resource or metadata for including "
                            + "the named javascript collection " + widgetName);
        }
        catch (RuntimeException e) {
            writeFailure(scope, out, "name=" + widgetName, e);
            Debug.logError(e, "Failed to include a javascript collection named " + widgetName, scope);
        }
    }

    private final boolean canPassThroughAttribute(Scope scope, String attrName) {
        // The comparison ignores case, so "SRC" is also kept out of the pass-through map.
        if (StringUtils.equalsAnyIgnoreCase(attrName, ATTR_URL, ATTR_NAME, ATTR_WIDGET, HTMLCSS.ATTR_MODE, "src", "type")) {
            return false;
        }
        return true;
    }
    
    private final void writeFailure(Scope scope, PrintWriter out, String param, Exception e) {
        out.print("<!-- failed to include javascript ");
        out.print(param);
        // The exception message is appended only in dev mode. It is escaped with
        // HtmlUtil.getLiteralText so that it is written as literal text inside the comment.
        if (scope.getContext().getServer().runningInDevMode()) {
            out.print(": ");
            out.print(HtmlUtil.getLiteralText(e.getMessage()));
        }
        out.print("-->");
    }
    
}
