/*
 * Prints a variable as a number, falling back to the default attribute. The variable named by the
 * name attribute, with its index attributes applied, is turned into a Number. Only if that fails
 * is the default attribute parsed. Both paths honour the type attribute: "double" gives a Double
 * and any other value, including none, gives a Long. NaN, blank and unparseable values count as no
 * number, and if neither path finds one nothing is printed.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This tag will evaluate a variable as Number and then print it. If the named variable
 * isn't a valid Number or isn't found, the default value is printed if it's a valid Number.
 * NaN values are not valid. If no valid Number is found, then nothing is printed.
 * The type attribute ("double" or "long", default "long") selects the printed type.
 */

/* <sdl:variable-number name="foo"/>
 * <sdl:variable-number name="foo" index="foo">
 * <sdl:variable-number default="1">
 * <sdl:variable-number default="${sdl:eval(1)}">
 * <sdl:variable-number default="1" index="1"/>
 * <sdl:variable-number name="foo" default="12" type="double"/> */
public class VariableLocalNumber extends VariableLocalGet
{
    public VariableLocalNumber(Configuration config)
    {
        super(config);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        // The default is consulted only when the variable path printed nothing.
        if (tryToPrintVariableValue(scope, out)) return;
        tryToPrintDefaultValue(scope, out);
    }

    private final boolean tryToPrintVariableValue(Scope scope, PrintWriter out) throws IOException
    {
        // Only the name attribute's value is read here, so the parent's lone-attribute form such
        // as foo alone is not used; a missing name goes straight to the default.
        String name = getAttributeValue(ATTR_NAME, scope, null);
        if (name == null) return false;

        Object value = retrieve(scope, this, name, ATTR_INDEX);

        Number validNumber = valueToValidNumber(scope, value);
        if (validNumber == null) return false;

        out.print(validNumber);
        return true;
    }

    private final boolean tryToPrintDefaultValue(Scope scope, PrintWriter out) throws IOException
    {
        String defaultString = getAttributeValue(ATTR_DEFAULT, scope, null);
        Number validDefaultValue = stringToValidNumber(scope, defaultString);
        if (validDefaultValue == null) return false;

        out.print(validDefaultValue);
        return true;
    }

    protected Number valueToValidNumber(Scope scope, Object value)
    {
        if (value == null) return null;
        if (value instanceof Double)
        {
            Double d = (Double)value;
            if (d.isNaN()) return null;
            return getRequestedType(scope, d);
        }
        else if (value instanceof Float)
        {
            Float f = (Float)value;
            if (f.isNaN()) return null;
            return getRequestedType(scope, f);
        }
        else if (value instanceof Long)
        {
            return getRequestedType(scope, (Long)value);
        }
        else if (value instanceof Integer)
        {
            return getRequestedType(scope, (Integer)value);
        }
        else if (value instanceof Short)
        {
            return getRequestedType(scope, (Short)value);
        }
        else if (value instanceof Byte)
        {
            return getRequestedType(scope, (Byte)value);
        }
        else
        {
            // Non-primitive values are parsed from toString, so a String "3.7" with type long
            // fails Long.parseLong and yields null.
            return stringToValidNumber(scope, value.toString());
        }
    }

    protected final Number getRequestedType(Scope scope, Number number)
    {
        // Converting to Long truncates, so a Double 3.9 prints as 3.
        if ("double".equals(getAttributeValue("type", scope, "long")))
        {
            if (number instanceof Double) return number;
            else return new Double(number.doubleValue());
        }
        else
        {
            if (number instanceof Long) return number;
            else return new Long(number.longValue());
        }
    }

    protected final Number stringToValidNumber(Scope scope, String value)
    {
        // Blank input is rejected before parsing. Double.parseDouble tolerates surrounding spaces
        // but Long.parseLong does not, so " 12" only parses with type double.
        if (value == null || "".equals(value.trim())) return null;
        if ("double".equals(getAttributeValue("type", scope, "long")))
        {
            try
            {
                Double parsedDouble = new Double(Double.parseDouble(value));
                // The text "NaN" parses successfully, so it is rejected here.
                return (parsedDouble.isNaN() ? null : parsedDouble);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        else
        {
            try
            {
                // Decimals or values beyond the long range throw, which yields null.
                return new Long(Long.parseLong(value));
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
    }
}
