/*
 * Prints a variable's value as a number, either a long or a double, chosen by the "type" attribute
 * (which defaults to long). If the variable is missing, null, NaN or unparsable, the "default"
 * attribute is parsed the same way instead. When neither yields a number, nothing is printed.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class VariableNumber extends VariableGet {
    
    public VariableNumber(final Configuration config) {
        super(config);
    }
    
    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        // The default is tried only when the variable path returns false, so at most one number is
        // printed.
        if (tryToPrintVariableValue(scope, out)) {
            return;
        }
        
        tryToPrintDefaultValue(scope, out);
    }
    
    private final boolean tryToPrintVariableValue(final Scope scope, final PrintWriter out) {
        // The name is read straight from the "name" attribute, so an unset name logs a warning and
        // then still falls through to the default.
        final String varName = getAttributeValue("name", scope);
        if (varName == null) {
            logMissingObjectWarning(scope, new MissingObjectException("No variable name was specified."));
            return false;
        }
        final Object lookedupValue = VariableUtil.getValueFromVariable(this, scope, varName, "index");
        final Number lookedupNumber = valueToValidNumber(scope, lookedupValue);
        if (lookedupNumber == null) {
            return false;
        }
        
        out.print(lookedupNumber);
        return true;
    }
    
    private final boolean tryToPrintDefaultValue(final Scope scope, final PrintWriter out) {
        final String fallbackValue = getAttributeValue("default", scope);
        final Number fallbackNumber = stringToValidNumber(scope, fallbackValue);
        if (fallbackNumber == null) {
            return false;
        }
        
        out.print(fallbackNumber);
        return true;
    }
    
    /**
     * Boxed numbers are converted directly. For example, with type long, Double 2.7 becomes 2 by
     * truncation. Other types, such as a BigDecimal 2.5, go through their string form, and with
     * type long that fails to parse and gives null.
     */
    protected Number valueToValidNumber(final Scope scope, final Object value) {
        // the boxed number cases avoid a round trip through String; anything else is parsed from its string form
        return switch (value) {
            case null      -> null;
            case Double  d -> (d.isNaN() ? null : getRequestedType(scope, d));
            case Float   f -> (f.isNaN() ? null : getRequestedType(scope, f));
            case Long    l -> getRequestedType(scope, l);
            case Integer i -> getRequestedType(scope, i);
            case Short   s -> getRequestedType(scope, s);
            case Byte    b -> getRequestedType(scope, b);
            default        -> stringToValidNumber(scope, value.toString());
        };
    }
    
    protected final Number getRequestedType(final Scope scope, final Number number) {
        // Only the exact string "double" selects doubles. Any other value, or no value, selects
        // longs. A number already of the requested type is returned unchanged.
        if ("double".equals(getAttributeValue("type", scope, "long"))) {
            return ((number instanceof Double) ? number : number.doubleValue());
        }
        else {
            return ((number instanceof Long) ? number : number.longValue());
        }
    }
    
    protected final Number stringToValidNumber(final Scope scope, final String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        
        // Double.parseDouble ignores surrounding whitespace and accepts "Infinity", so " 12" gives
        // 12.0. Only NaN is rejected.
        if ("double".equals(getAttributeValue("type", scope, "long"))) {
            try {
                final Double parsedValue = Double.parseDouble(value);
                return (parsedValue.isNaN() ? null : parsedValue);
            }
            catch (final NumberFormatException e) {
                return null;
            }
        }
        
        try {
            // Long.parseLong does not trim, so " 12" or "2.5" fails here and gives null.
            return Long.parseLong(value);
        }
        catch (final NumberFormatException e) {
            return null;
        }
    }

}
