/*
 * Prints a URL parameter normalized as a long integer, falling back to the default attribute when
 * the parameter is missing.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class UrlParamNumeric extends UrlParam {

    public UrlParamNumeric(
            Configuration      config) {
        super(config);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException {
         String name = getAttributeValue(ATTR_NAME, scope, null);
         String value = null;
         if(name != null) {
            value = scope.getContext().getUrl().getParameter(name);
         }
         if(value == null) {
            value = getAttributeValue(ATTR_DEFAULT, scope, "");
         }
         if(value != null){
            try {
            // Parsing and reprinting normalizes the text: "007" prints as 7 and "+5" as 5.
            // Unparseable or overflowing text such as "1.5" prints empty.
            long val = Long.parseLong(value); 
            value = String.valueOf(val);
            } catch (NumberFormatException e) {
                value = "";
            }
         }
         out.print(value);
    }
    
}
