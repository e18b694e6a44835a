package com.bralatix.sdk.tag;

import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>Renders the search expression of the current Journal request.
 * <h3>Configuration</h3>
 * <ul>
 * <li><code>type</code> (optional, enumeration, default <code>infix</code> - Specifies the search expression
 * rendering style. Must be either (infix, prefix, or display).</li>
 * </ul>
 *
 */
public class SearchExpressionTag extends Tag {

	/**
	 * <p>The name of the rendering type configuration property.
	 * <p>Value: <code>type</code></p>
	 */
    public static final String ATTR_TYPE = "type";
    
    /**
     * Prefix rendering style.
     */
    public static final String TYPE_PREFIX = "prefix";

    /**
     * Infix rendering style.
     */
    public static final String TYPE_INFIX = "infix";
	
    /**
     * Display rendering style.
     */
    public static final String TYPE_DISPLAY = "display";

    /**
     * Checks type attribute and renders current search
     * @param scope
     * @param out
     * @throws IOException
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
    	
    	SearchExpression expr = scope.getCurrentJournalRequest().getSearch();
    	if (expr != null) {
    		
    		String type = getAttributeValue(ATTR_TYPE, scope);
    		
    		if (TYPE_PREFIX.equals(type)) {
    			out.print(expr.getPrefixExpression());
    		}
    		else if (TYPE_DISPLAY.equals(type)) {
    			out.print(expr.getDisplayText());
    		}
    		else {
    			out.print(expr.getInfixExpression());
    		}
    		
    	}
    	
    }

}
