/*
 * Updates a numeric variable in place by combining its current value with an operand.
 * setConfiguration loads the operator and the default initial value into volatile fields, and
 * validateConfiguration rejects configurations whose operator cannot be loaded. eval resolves the
 * target variable name and calls updateOrInitializeValueInVariable. The overridden getUpdatedValue
 * computes the new value and formats it as a string with double2string. getUpdatedValue needs the
 * operator set by setConfiguration.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.function.DoubleBinaryOperator;

import org.apache.commons.lang3.StringUtils;

/**
 * Updates a value inside of a variable based on its current value and some other value.
 * 
 * Example:
 * 
 * <code>$increment{named}</code>
 * 
 * <code>#set{variable="named"}#increment#end-set</code>
 * 
 */
public final class VariableArithmeticOperationTag extends Tag {
    /**
     * The rounding factor is a step size, not a count of digits.
     */
    public static final String ATTR_ROUND = "roundingfactor";
    public static final String ATTR_TRIM_ZEROS = "trimzeroes";
    public static final String ATTR_NAN_DEFAULT = "nandefault";
    
    public static final String PROP_NAME_OPERATOR = "operator";
    public static final String PROP_NAME_DEFAULT_INITIAL_VALUE = "defaultInitialValue";
    
    public static final DoubleBinaryOperator ADDITION = Double::sum;
    public static final DoubleBinaryOperator MULTILPLICATION = (d1, d2)-> d1*d2;
    /**
     * Division by zero yields NaN rather than infinity, so double2string returns the nandefault
     * text instead.
     */
    public static final DoubleBinaryOperator DIVISION = (d1, d2)-> {
        if(d2==0.0) {
            return Double.NaN;
        }
        return d1/d2;
    };

    // Loaded from the configuration.
    private volatile DoubleBinaryOperator operator;
    
    public static final String double2string(Double value, double roundFactor, final boolean trimZeros, final String nanDefault) {
        // NaN is detected with Double.equals because NaN == NaN is false for primitives.
        if (Double.valueOf(Double.NaN).equals(value)) {
            return nanDefault;
        }
        double cleanedValue = value;
        
        // Example: value 2.345 with factor 0.05 gives multiplier 20, 46.9 rounds to 47, and 47 /
        // 20 = 2.35. A factor of zero or less skips rounding.
        if (roundFactor > 0) {
            double multipler = 1.0 / roundFactor;
            cleanedValue = Math.round(cleanedValue * multipler) / multipler;
        } /** if **/

        if (trimZeros) {
            return trimDecimalZeros(cleanedValue);
        }
        return NativeTypeConversion.doubleToString(cleanedValue);
    } /** double2string **/

    /**
     * Strips trailing zeros and then a dangling dot from the decimal string, so "2.500" becomes
     * "2.5" and "3.0" becomes "3". Strings without a dot, such as "100", keep their zeros.
     */
    public static final String trimDecimalZeros(double d) {
        StringBuilder dstr = new StringBuilder(NativeTypeConversion.doubleToString(d));

        // Only strip trailing zeros when there is a decimal point.
        if (dstr.indexOf(".") != -1) {
            while (dstr.charAt(dstr.length() - 1) == '0') {
                dstr.deleteCharAt(dstr.length() - 1);
            }
            if (dstr.charAt(dstr.length() - 1) == '.') {
                dstr.deleteCharAt(dstr.length() - 1);
            }
        }
        return dstr.toString();
    }
    
    /**
     * Maps the trimmed operator property to a built-in operator through its symbol or word
     * aliases. An empty value reports the missing property, and any other value is loaded as a
     * DoubleBinaryOperator instance. The result is null on failure, and setConfiguration passes
     * null for errors.
     */
    private static final DoubleBinaryOperator loadOperator(Configuration config, PrintWriter errors) {
        final String operator = SimpleProperties.loadTrimmedOrEmpty(config, PROP_NAME_OPERATOR); 
        DoubleBinaryOperator operator1;
        switch (operator) {
        case "+":
        case "addition":
        case "add":
            operator1 = ADDITION;
            break;
        case "*":
        case "x":
        case "×":
        case "multiplication":
        case "multiply":
        case "mul":
        case "mult":
            operator1 = MULTILPLICATION;
            break;
        case "/":
        case "÷":
        case "division":
        case "divide":
        case "div":
            operator1 = DIVISION;
            break;
        case "":
            printRequiredPropertyMissingOrEmpty(errors, PROP_NAME_OPERATOR);
            operator1 = null;
            break;
        default:
            DoubleBinaryOperator loaded = SimpleProperties.loadInstance(config, PROP_NAME_OPERATOR, DoubleBinaryOperator.class, null);
            if (loaded == null) {
                if (errors != null) {
                    errors.println("Failed to load requested instance of DoubleBinaryOperator");
                }
                operator1 = null;
                break;
            }
            operator1 = loaded;
        }
        return operator1;
    }

    private volatile double defaultInitialValue = 0.0d;

    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errors) {
        boolean result = super.validateConfiguration(config, errors);
        // An operator that cannot be loaded fails validation even when the superclass check
        // passed.
        if (loadOperator(config, errors) == null) {
            return false;
        }
        return result;
    }

    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // The operator stays null if loading fails here, so this relies on validateConfiguration
        // having accepted the same configuration.
        operator = loadOperator(config, null);
        defaultInitialValue = SimpleProperties.loadDouble(config, PROP_NAME_DEFAULT_INITIAL_VALUE);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        String name = VariableUtil.getVariableSetNameFromAttribute(this, scope, false);
        if (name == null) {
            logMissingObjectWarning(scope, new MissingObjectException("No variable name was specified."));
            return;
        }
        updateOrInitializeValueInVariable(scope, name);
    }
    
    /**
     * Example: with operator "+", current value "3" and attribute value "2", the result is 5.0,
     * which becomes "5" with the default trimming. defaultInitialValue is the fallback for a
     * missing or non-numeric current value.
     */
    @Override
    protected Object getUpdatedValue(Scope scope, Object value) {
        // Try to get double value of existing value or the default initial value.
        double d1 = NativeTypeConversion.stringToDouble(Objects.toString(value, null), defaultInitialValue);

        // The operand falls back to 1, so an increment with no value adds one.
        double d2 = NativeTypeConversion.stringToDouble(
                VariableUtil.getAssignmentValueStringFromAttribute(this, scope, false, false),
                1);

        double result = operator.applyAsDouble(d1, d2);
        return double2string(result, getRoundFactor(scope), shouldTrimZeros(scope), getNaNDefault(scope));
    }

    private final double getRoundFactor(Scope scope) {
        // A blank attribute means no rounding. An unparsable one falls back to 1, which rounds to
        // whole numbers.
        final String roundFactor = StringUtils.trimToNull(getAttributeValue(ATTR_ROUND, scope));
        if (roundFactor == null) {
            return 0;
        }
        return NativeTypeConversion.stringToDouble(roundFactor, 1);
    } /** getRoundFactor **/

    private final boolean shouldTrimZeros(Scope scope) {
        // Trailing zeros are trimmed unless the attribute says otherwise.
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_TRIM_ZEROS, scope), true);
    } /** shouldTrimZeros **/

    private final String getNaNDefault(Scope scope) {
        return getAttributeValue(ATTR_NAN_DEFAULT, scope, "NaN");
    } /** getNaNDefault **/

}
