package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Appends a value to a variable, or initializes the variable if it does not exist yet.
 * <p>
 * The value to append is taken from the value attribute or, if there is none,
 * from the evaluation of the tag's children.
 * <p>
 * To specify creation of a list, use the {@code initlist} boolean attribute.
 * When this attribute is true and the variable is initialized, a List containing
 * the appended value is created instead of the plain value.
 */
public class VariableAppend extends Tag {

    /**
     * Boolean value attribute to create a list for an append.
     */
    public static final String ATTR_INITLIST = "initlist";

    public VariableAppend(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        String name = VariableUtil.getVariableGetNameFromAttribute(scope, this);
        // Without a name the tag logs a warning and changes nothing.
        if (name == null) {
            logMissingObjectWarning(scope,
                    new MissingObjectException("No variable name was specified."));
            return;
        }

        String appendValue = getAppendValue(scope);
        // A null value leaves the variable untouched; an empty string is still appended.
        if (appendValue != null) {
            VariableUtil.appendToOrInitialize(this, scope, name, appendValue,
                    () -> createValue(scope, appendValue),
                    "index");
        }
    }

    /**
     * Return the value that will be added to the variable.
     * <p>
     * By default, the value is the value of the {@code value} attribute or, if
     * none, of the evaluation of the tag's children.
     * <p>
     * Can be customized in subclasses to provide an arbitrary string to add to
     * the value object.
     *
     * @param scope the current scope
     *
     * @return the value to add to the variable's current value object
     *
     * @throws IOException on I/O error
     */
    protected String getAppendValue(Scope scope) throws IOException {
        String appendValue = VariableUtil.getAssignmentValueStringFromAttribute(this, scope, false, true);
        if (appendValue != null) {
            return appendValue;
        }
        // Children are evaluated only when the value attribute is absent.
        return getEvalChildrenResult(scope);
    }

    /**
     * Create a value for the attribute.
     * <p>
     * By default it creates a single value or list containing the single value,
     * if the {@code initlist} attribute is set to true.
     *
     * @param scope the current scope
     * @param appendValue the value to append
     *
     * @return the initial value of the variable
     */
    protected Object createValue(Scope scope, String appendValue) {
        // With initlist true, a new variable starts as a one-element list; otherwise it starts as
        // the plain string.
        if (getBooleanAttributeValue(ATTR_INITLIST, scope)) {
            List<Object> curlist = new ArrayList<Object>();
            curlist.add(appendValue);
            return curlist;
        } else {
            return appendValue;
        }
    }

}
