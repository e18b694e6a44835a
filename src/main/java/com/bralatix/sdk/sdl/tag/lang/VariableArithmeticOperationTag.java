package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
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
 * Gets a variable by name, performs a specified arithmetic (two-value) operation
 * on it and a provided value, and sets the result as the variable's value.
 * <p>
 * A missing or unparsable current value is treated as the configured
 * {@link #PROP_NAME_DEFAULT_INITIAL_VALUE}; a missing or unparsable {@code value}
 * attribute is treated as 1.
 * <p>
 * Addition, multiplication and division are supported by name (see
 * {@link #PROP_NAME_OPERATOR}); any other operator name is loaded as an
 * instance of {@link DoubleBinaryOperator}.
 *<p>
 * <b>Attributes</b>:
 * <table border="1">
 *     <thead>
 *     <tr>
 *         <th>attribute</th><th>parameters</th><th>default</th>
 *     </tr>
 *     </thead>
 *     <tbody>
 *     <tr>
 *         <td>'roundingfactor'</td>
 *         <td>
 *         the result is rounded to the nearest multiple of this factor;
 *         any value &lt;= 0 stands for no rounding.
 *         </td>
 *         <td>none</td>
 *     </tr>
 *     <tr>
 *         <td>'trimzeroes'</td>
 *         <td><code>true</code> or <code>false</code><br>
 *         whether to remove trailing decimal zeros from the result
 *         </td>
 *         <td>true</td>
 *     </tr>
 *     <tr>
 *         <td>'nandefault'</td>
 *         <td>&lt;any string&gt;<br>
 *         the value used in place of the result if the result is NaN.
 *         </td>
 *         <td>"NaN"</td>
 *     </tr>
 *     </tbody>
 * </table>
 *
 * <b>Configuration properties</b>:
 * <table border="1">
 *     <thead>
 *     <tr>
 *         <th>property</th><th>parameters</th><th>default</th>
 *     </tr>
 *     </thead>
 *     <tbody>
 *     <tr>
 *         <td>operator</td>
 *         <td>name of the operator to use, or an instance of DoubleBinaryOperator to load. Required.</td>
 *         <td></td>
 *     </tr>
 *     <tr>
 *         <td>defaultInitialValue</td>
 *         <td>initial value used when the variable has no numeric value</td>
 *         <td></td>
 *     </tr>
 *     </tbody>
 * </table> 
 */

public final class VariableArithmeticOperationTag extends Tag {
    
    /** Factor to whose nearest multiple the numeric result is rounded. */
    public static final String ATTR_ROUND = "roundingfactor";
    
    /** boolean value attribute that specifies if the trailing decimal zeros are to be trimmed off */
    public static final String ATTR_TRIM_ZEROS = "trimzeroes";

    /** value that is to be used in place of a NaN result.
     */
    public static final String ATTR_NAN_DEFAULT = "nandefault";

    /** name of the Operator property for the tag configuration. see description of the
     * {@link VariableArithmeticOperationTag} class for details.
     */
    public static final String PROP_NAME_OPERATOR = "operator";

    /** name of the property holding the initial value used when the variable
     * has no numeric value.
     * @see VariableArithmeticOperationTag
     */
    public static final String PROP_NAME_DEFAULT_INITIAL_VALUE = "defaultInitialValue";

    public static final DoubleBinaryOperator ADDITION = Double::sum;
    public static final DoubleBinaryOperator MULTILPLICATION = (d1, d2) -> d1 * d2;
    /**
     * Division by zero yields NaN, which is then formatted with nandefault instead of infinity.
     */
    public static final DoubleBinaryOperator DIVISION = (d1, d2) -> (d2 != 0) ? d1 / d2 : Double.NaN;

    private final DoubleBinaryOperator operator;

    private final double defaultInitialValue;

    public static final String double2string(Double value, double roundFactor, boolean trimZeros,
            String nanDefault) {
        // Double.equals treats NaN as equal to NaN, unlike ==, so this catches NaN results.
        if (Double.valueOf(Double.NaN).equals(value)) {
            return nanDefault;
        }
        double cleanedValue = value;
        // Rounds to the nearest multiple: value 7.26 with factor 0.5 uses multiplier 2,
        // round(14.52)=15, giving 7.5.
        if (roundFactor > 0) {
            double multipler = 1d / roundFactor;
            cleanedValue = Math.round(cleanedValue * multipler) / multipler;
        }
        if (trimZeros) {
            return trimDecimalZeros(cleanedValue);
        } else {
            return NativeTypeConversion.doubleToString(cleanedValue);
        }
    }

    public static final String trimDecimalZeros(double d) {
        StringBuilder dstr = new StringBuilder(NativeTypeConversion.doubleToString(d));
        // Only numbers with a decimal point are trimmed, so "100" keeps its zeros; "2.500" becomes
        // "2.5" and "3.0" becomes "3".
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


    private static final DoubleBinaryOperator loadOperator(Configuration config) {
        DoubleBinaryOperator operator;
        String name = SimpleProperties.loadTrimmedOrEmpty(config, PROP_NAME_OPERATOR);
        switch (name) {
            // A blank or missing operator fails when the tag is constructed, not at evaluation.
            case ""             -> throw missingOrBlankRequiredPropertyException(config, PROP_NAME_OPERATOR);
            case "+", "add",
                 "addition"     -> operator = ADDITION;
            case "*", "x",
                 "mult", "mul",
                 "multiply",
                 "multiplication", "×"
                                -> operator = MULTILPLICATION;
            case "/", "div",
                 "divide",
                 "division", "÷"
                                -> operator = DIVISION;
            default -> {
                    // Any other name is loaded as a DoubleBinaryOperator instance; a load failure
                    // is turned into a ConfigurationException.
                    DoubleBinaryOperator loaded = SimpleProperties.loadInstance(config, PROP_NAME_OPERATOR, DoubleBinaryOperator.class, null);
                    if (loaded == null) {
                        throw new ConfigurationException("Failed to load requested instance of DoubleBinaryOperator");
                    }
                    operator = loaded;
            }
        }
        return operator;
    }

    public VariableArithmeticOperationTag(Configuration config) {
        super(config);
        // The operator and initial value are read once here, so configuration errors surface at
        // construction.
        this.operator = loadOperator(config);
        this.defaultInitialValue = SimpleProperties.loadDouble(config, PROP_NAME_DEFAULT_INITIAL_VALUE);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {

        // Get the variable name for modification
        String name = VariableUtil.getVariableSetNameFromAttribute(this, scope, false);
        if (name == null) {
            logMissingObjectWarning(scope, new MissingObjectException(
                    "No variable name was specified."));
            return;
        }

        // Reads the current value, passes it through getUpdatedValue and stores the result under
        // the name.
        updateOrInitializeValueInVariable(scope, name);
    }

    /**
     * Applies the operator to the current value (or the default initial value) and
     * the value attribute (or 1), and formats the result per the tag's attributes.
     */
    @Override
    protected Object getUpdatedValue(Scope scope, Object value) {
        // A null or unparsable current value falls back to defaultInitialValue.
        double currentValue = NativeTypeConversion.stringToDouble(Objects.toString(value, null), defaultInitialValue);
        // A missing or unparsable value attribute counts as 1, so the operator increments by one
        // or multiplies by one.
        double newValue = NativeTypeConversion.stringToDouble(
                VariableUtil.getAssignmentValueStringFromAttribute(this, scope, false, false),
                1d
                );
        double result = operator.applyAsDouble(currentValue, newValue);

        return double2string(result, getRoundFactor(scope), shouldTrimZeros(scope), getNaNDefault(scope));
    }

    private final double getRoundFactor(Scope scope) {
        // No rounding unless the rounding attribute is given
        String roundFactor = StringUtils.trimToNull(getAttributeValue(ATTR_ROUND, scope));
        if (roundFactor == null) {
            return 0d;
        }
        // A rounding attribute that does not parse counts as 1, rounding to whole numbers; any
        // value 0 or below disables rounding.
        return NativeTypeConversion.stringToDouble(roundFactor, 1d);
    }

    private final boolean shouldTrimZeros(Scope scope) {
        // Trimming is on unless the attribute parses as false.
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_TRIM_ZEROS, scope), true);
    }

    private final String getNaNDefault(Scope scope) {
        return getAttributeValue(ATTR_NAN_DEFAULT, scope, "NaN");
    }

}
