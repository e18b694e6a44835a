package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses a CSS Selector string. 
 * 
 * <p>The set variable is a list of {@link GetProperty} objects
 * holding at most a single {@link CSSSelector}.</p>
 * 
 * @see GetProperty
 */
public class ParseCSSSelector extends Tag {

    public static final String ATTR_SET = "set";
    public static final String ATTR_SELECTOR = "selector";
    public static final String DEFAULT_SET_VALUE = "parsed_selector";

    /**
     * Constructs a new instance.
     */
    public ParseCSSSelector(Configuration config) {
        super(config);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Node#eval(com.bralatix.sdk.sdl.Scope, 
     * java.io.PrintWriter)
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {

        String selectorStr = getAttributeValue(ATTR_SELECTOR, scope, null);
        String setVarName = getAttributeValue(ATTR_SET,scope,DEFAULT_SET_VALUE);
        // The variable is set even when the selector attribute is missing, holding an empty list.
        scope.setVariable(setVarName, parseSelectorString(selectorStr));

    }

    /**
     * Returns a list of one {@link CSSSelector} built from a form like
     * "p", ".cls", "#id", "span.cls" or "span#id".
     * 
     * <p>If the selectorStr is null or blank, an empty list is 
     * returned.</p>
     * 
     * @param selectorStr the selector to parse
     * @return list holding the parsed selector, or an empty list
     */
    public static final ArrayList<GetProperty> parseSelectorString(
            String selectorStr) {
        
        ArrayList<GetProperty> selectors = new ArrayList<GetProperty>();
        selectorStr = StringUtils.trimToNull(selectorStr);
        if (selectorStr != null) {
            String tag = null;
            String className = null;
            String id = null;
            int len = selectorStr.length();
            // The id form is checked first, so "span#a.b" yields tag "span" and id "a.b", with no
            // class split.
            int idStart = selectorStr.indexOf("#");
            // A trailing "#" does not count as an id marker; "div#" falls through to the class
            // check and, with no usable ".", the whole string "div#" becomes the tag.
            if (idStart != -1 && idStart != (len - 1)) {
                // A leading "#" leaves the tag null, so "#main" matches by id alone.
                if (idStart != 0) {
                    tag = selectorStr.substring(0,idStart);
                }
                id = selectorStr.substring(idStart+1);
            } else {
                int classStart = selectorStr.indexOf(".");
                // Same rule as for ids: a trailing "." is kept as part of the tag, and a leading
                // "." leaves the tag null.
                if (classStart != -1 && classStart != (len - 1)) {
                    if (classStart != 0) {
                        tag = selectorStr.substring(0,classStart);
                    }
                    className = selectorStr.substring(classStart+1);
                } else {
                    tag = selectorStr;
                }
            }
            // At most one selector is ever added; input that is null or blank after trimming gives
            // an empty list.
            selectors.add(new CSSSelector(tag,className,id));
        }
        return selectors;
    }

}
