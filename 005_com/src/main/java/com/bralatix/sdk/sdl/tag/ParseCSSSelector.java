package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * <p>Parse the attributes of a CSS selector string.</p>
 * 
 * <p>Required attributes:</p>
 * <ul>
 * <li><code>selector</code>: the CSS selector string</li>
 * </ul>
 * 
 * <p>Optional attributes:</p>
 * <ul>
 * <li><code>set</code>: scope variable to set with the result of the parse (default: 'parsed_selector')</li>
 * </ul>
 * 
 * <p>The value referenced by <code>set</code> will be an ArrayList containing one CSSSelector object,
 * or an empty ArrayList if the selector string is missing or blank.</p>
 * 
 * @sdl.tag name="ParseCSSSelector"
 */
public class ParseCSSSelector extends Tag
{
    public ParseCSSSelector(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_SET = "set";
    
    /** Attribute: <code>selector</code>; required; CSS selector to parse. Eg: <code>h2.interesting_title#id</code><br> */
    public static final String ATTR_SELECTOR = "selector";
    
    public void eval (Scope scope, PrintWriter out) throws IOException
    {
        String selectorStr = getAttributeValue(ATTR_SELECTOR, scope, null);
        String setVarName = getAttributeValue(ATTR_SET, scope, DEFAULT_SET_VALUE);
        scope.setVariable(setVarName, parseSelectorString(selectorStr));
    }
    
    public static final String DEFAULT_SET_VALUE = "parsed_selector";
    
    /**
     * Returns a list holding at most one selector; it is empty when the input is null or only
     * whitespace.
     */
    public static final ArrayList<GetProperty2> parseSelectorString( String selectorStr )
    {
        ArrayList<GetProperty2> selectors = new ArrayList<GetProperty2>();
        
        selectorStr = selectorStr != null ? selectorStr.trim() : "";
        
        if (!"".equals(selectorStr))
        {
            String tag = null, className = null, id = null;

            int len = selectorStr.length();
            
            // An id wins over a class. For "h2.title#x" the tag is "h2.title" and the id is "x",
            // and no class name is split out.
            int idStart = selectorStr.indexOf("#");
            
            // A trailing '#' with nothing after it does not count as an id, so the input is then
            // checked for a class.
            if (idStart == -1 || idStart == len-1)
            {
                int classStart = selectorStr.indexOf(".");
                
                // A lone trailing '.' likewise does not count as a class, so the whole string
                // becomes the tag.
                if (classStart == -1 || classStart == len-1)
                {
                    // We weren't able to find a # containing a non-empty id or a . containing a non-empty class name so just assume
                    // we were passed a tag.
                    tag = selectorStr;
                }
                else
                {
                    // A leading '.' leaves the tag null rather than empty.
                    if (classStart != 0) tag = selectorStr.substring(0, classStart);
                    className = selectorStr.substring(classStart + 1);
                }
            }
            else
            {
                // A leading '#' leaves the tag null rather than empty.
                if (idStart != 0) tag = selectorStr.substring(0, idStart);
                id = selectorStr.substring(idStart + 1);
            }
            
            selectors.add(new CSSSelector(tag, className, id));
        }
        
        return selectors;
    }
}
