/*
 * Prints or returns one named value from the configuration supplied by the tag's ConfigProvider.
 * The key comes from the "name" attribute or, failing that, the tag's configured "name" property.
 * A missing value falls back to the "default" attribute, and "urldecode" optionally decodes the
 * result.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;
import java.io.PrintWriter;

public class ConfigValue extends ConfigTag {
    public ConfigValue(Configuration config) {
        super(config);
    }


    public static final String ATTR_NAME = "name";
    public static final String ATTR_DEFAULT = "default";    
    public static final String ATTR_DECODE = "urldecode";
    
    public void eval(Scope scope, PrintWriter out) throws IOException {
        GetProperty get = get(scope);
        // When the provider gives no configuration for this scope, nothing is printed, not even
        // the default.
        if (get == null) return;
        String value = getValue(scope,get,getName(scope));
        if (value != null) out.print(value);        
    }
    
    public String getValue(Scope scope) {
        GetProperty get = get(scope);
        if (get != null) return getValue(scope,get,getName(scope));
        return null;
    }
    
    protected String getName(Scope scope) {
        String name = getAttributeValue(ATTR_NAME,scope,null);
        if (name != null) return name;        
        return SimpleProperties.loadString(getConfiguration(),ATTR_NAME,null);
    }

    // if value is null, then look to output the 'default' attribute
    // if urldecode is true, decode the output
    protected String getValue(Scope scope, GetProperty get, String name) {
        // A null name skips the lookup so the default is used. For example, name "title" with no
        // such key and no default attribute yields the empty string.
        String value = (name != null ? SimpleProperties.loadString(get, name, null) : null);
        if (value == null) value = getAttributeValue(ATTR_DEFAULT,scope,"");
        // Decoding applies to the default as well as to a found value; the flag defaults to false.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_DECODE,scope,null), false)) 
            value = FormUtil.decodeURL(value);    
        return value;
    }
    
}
