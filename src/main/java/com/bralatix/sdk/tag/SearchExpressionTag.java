/*
 * Prints the current journal request's search expression in one of three forms chosen by the type
 * attribute. Nothing is printed when the request has no search.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class SearchExpressionTag extends Tag {

    public static final String ATTR_TYPE = "type";

    public static final String TYPE_INFIX = "infix";
    public static final String TYPE_PREFIX = "prefix";
    public static final String TYPE_DISPLAY = "display";

    public SearchExpressionTag(
            Configuration                 config) {
        super(config);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException {
        SearchExpression expr =
            scope.getCurrentJournalRequest().getSearch();

        if (expr != null){
            // Any type other than prefix or display falls through to the infix form, including a
            // null attribute. The match is case sensitive, so type "Display" also prints infix.
            String type = getAttributeValue(ATTR_TYPE, scope);
            if (TYPE_PREFIX.equals( type )){
                out.print(expr.getPrefixExpression());
            }
            else if (TYPE_DISPLAY.equals( type)) {
                out.print(expr.getDisplayText());
            }
            else{
                out.print(expr.getInfixExpression());
            }
        }
    }

}
