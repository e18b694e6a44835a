package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * prints a pre-defined string
 * <p>
 * String constant
 * <p>
 * prints a fixed string in its output. 
 * <p>
 * The tag only accepts one property, which is the 'string' property. 
 * It could look like this:
 * <pre>
 * &lt;tag type="common.text.StringLiteral"&gt;
 *   &lt;properties&gt;
 *     &lt;property name="string"&gt;'a fixed'&lt;/property&gt;
 *   &lt;/properties&gt;
 * &lt;/tag&gt;
 * </pre>
 * <p>
 * The result of this tag in its context would be the string "a fixed". Note that the quotes 
 * are not present in the output.
 * 
 *
 */
public final class StringLiteral extends Tag {

    // === Constants
    
    /**
     * The name for the property specifying the literal string
     */
    private static final String PROP_NAME_STRING = "string"; //$NON-NLS-1$
    
    // === Instance Variables
    
    /**
     * The literal string returned from this tag's output
     */
    private final String value;
    
    /**
     * Constructs a StringLiteral tag from configuration
     * @param config config
     */
    public StringLiteral(Configuration config) {
        super(config);
        // Required at construction, so a tag without the string property fails configuration. The
        // value is printed as stored, with no evaluation per scope; per the example, the
        // configured quotes do not appear in the output.
        value = getRequiredProperty(config, PROP_NAME_STRING);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Printed the same for every scope.
        out.print(value);
    }

}
