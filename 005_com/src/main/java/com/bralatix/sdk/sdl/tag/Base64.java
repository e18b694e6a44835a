/*
 * Filter tag that Base64-encodes or decodes its body text, turning text into bytes and back as
 * UTF-8. The direction comes from the method property, loaded once in the constructor. The mode
 * attribute picks the GWT codec for "gwt" and the FormUtil codec for anything else, including no
 * mode.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.gwt.traction.client.util.Base64Utils;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class Base64 extends FilterTag
{
    public static final String PROP_NAME_METHOD = "method";

    public static final String METHOD_ENCODE = "encode";
    public static final String METHOD_DECODE = "decode";
    
    public static final String ATTR_MODE = "mode";

    public static final String MODE_MIME = "mime";
    public static final String MODE_GWT = "gwt";

    /**
     * Read once from configuration; any value other than "encode", including null, makes
     * applyFilter decode.
     */
    private volatile String method;

    private static final byte [] string2bytes(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    private static final String bytes2string(byte [] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public final String applyFilter(Scope scope, String output) {
        String mode = getAttributeValue(ATTR_MODE, scope);
        // Only an exact "encode" encodes; for example, a method of "Encode" would decode.
        if (METHOD_ENCODE.equals(method)) {
            return base64encode(output, mode);
        }
        return base64decode(output, mode);
    }

    private final String base64decode(String str, String mode) {
        if (isGwtMode(mode)) {
            return bytes2string(Base64Utils.fromBase64(str));
        }
        return bytes2string(FormUtil.base64decode(str));
    }

    private final String base64encode(String str, String mode) {
        if (isGwtMode(mode)) {
            return Base64Utils.toBase64(string2bytes(str));
        }
        return FormUtil.base64encode(string2bytes(str));
    }

    private boolean isGwtMode(String mode) {
        return MODE_GWT.equals(mode);
    }

    public Base64(Configuration config) {
        super(config);
        method = SimpleProperties.loadString(config, PROP_NAME_METHOD, null);
    }

    /**
     * The method check runs only when the base validation returns false. If the method is then
     * missing or not "encode" or "decode", a message is printed and true is returned alongside it.
     */
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream)
    {
        boolean ret = super.validateConfiguration(config, errorStream);
        if (!ret)
        {
            String m = SimpleProperties.loadString(config, PROP_NAME_METHOD, null);
            if (!(METHOD_ENCODE.equals(m) || METHOD_DECODE.equals(m)))
            {
                errorStream.println("The value of the method property was not found, or was not one of 'encode' or 'decode'.");
                ret = true;
            }
        }
        return ret;
    }

}
