/*
 * Copies the value of one variable into the variable named by the "set" attribute. When "deepCopy"
 * is true, the value is first copied through tryToDeepCopy. That method builds a new container of
 * the same kind holding the same element references, so only the top level is copied. It returns
 * null for types it cannot handle. If the source variable is null, the "default" attribute is
 * stored instead. Without deepCopy, the same object reference is shared between the two variables.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class  VariableCopy extends Tag {

    /** String.  The name of the variable to set. */
    public static final String ATTR_SET = "set";

    /** Boolean.  Whether to copy the value of the variable (true) or its address (false). */
    public static final String ATTR_DEEP_COPY = "deepCopy";

    /**
     * May return <code>null</code>, which indicates that the object doesn't support deep copies.
     * If exceptions are not expected, {@link #tryToDeepCopySafe(Object)} may be more convenient.
     */
    public static final Object tryToDeepCopy(final Object object) {
        // Ordered maps and sets keep the source's iteration order through the Linked
        // implementations. Strings, boxed numbers, null and any other type all fall to the last
        // case and give null.
        return switch (object) {
            case Map<?,?> objectCast      -> new LinkedHashMap<>(objectCast);
            case List<?> objectCast       -> new ArrayList<>(objectCast);
            case Set<?> objectCast        -> new LinkedHashSet<>(objectCast);
            case TractionIterator<?> iter -> iter.copy();
            case StringBuilder objectCast -> new StringBuilder(objectCast);
            // Arrays.copyOf keeps the array's runtime component type, so a String[] comes back as
            // a String[] and not as an Object[].
            case Object[] objectCast      -> Arrays.copyOf(objectCast, objectCast.length);
            case boolean[] objectCast     -> Arrays.copyOf(objectCast, objectCast.length);
            case byte[] objectCast        -> Arrays.copyOf(objectCast, objectCast.length);
            case short[] objectCast       -> Arrays.copyOf(objectCast, objectCast.length);
            case char[] objectCast        -> Arrays.copyOf(objectCast, objectCast.length);
            case int[] objectCast         -> Arrays.copyOf(objectCast, objectCast.length);
            case long[] objectCast        -> Arrays.copyOf(objectCast, objectCast.length);
            case float[] objectCast       -> Arrays.copyOf(objectCast, objectCast.length);
            case double[] objectCast      -> Arrays.copyOf(objectCast, objectCast.length);
            // NB strings are immutable
            case null, default -> null;
        };
    }

    /**
     * Returns the original object only when copying throws. An unsupported type still gives null,
     * as it does from tryToDeepCopy.
     */
    public static final Object tryToDeepCopySafe(final Object object) {
        try {
            return tryToDeepCopy(object);
        }
        catch (final RuntimeException e) {
            Debug.logWarning(e, "Failed to make a deep copy of " + StringUtil.debugObject(object));
            return object;
        }
    }

    public VariableCopy(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final String varName = VariableUtil.getVariableGetNameFromAttribute(scope, this);
        if (varName == null) {
            logMissingAttributeWarning(scope, "name");
            return;
        }

        final String setVarName = getAttributeValue(ATTR_SET, scope);
        if (setVarName == null) {
            logMissingAttributeWarning(scope, ATTR_SET);
            return;
        }

        // A null value here covers both an unset variable and a missing sub-key selected by
        // "index".
        Object value = VariableUtil.getValueFromVariable(this, scope, varName, "index");
        if (value == null) {
            // The default is the attribute's string and is stored as is, without any copying.
            value = getAttributeValue("default", scope);
        }
        else if (getBooleanAttributeValue(ATTR_DEEP_COPY, scope) && !(value instanceof String || value instanceof Number)) {
            final Object newValue = tryToDeepCopy(value);
            // For an unsupported type the warning is logged and null is stored in the target,
            // rather than a shared reference.
            if (newValue == null) {
                logWarning(scope, new IllegalArgumentException(value.getClass().getName()), "Don't know how to deep-copy this type of object");
            }
            value = newValue;
        }
        //else just reuse whatever was in the variable, which is most likely a pointer 

        setVariable(scope, setVarName, value);
    }

}
