/*
 * Appends a string to a named variable. eval resolves the variable name and the value to append,
 * then hands both to VariableUtil.appendToOrInitialize with createValue as the supplier for a
 * first value.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Appends a value to a variable (if named like this or <code>$append(<i>variable</i>, <i>value</i>)$</code>).
 * 
 * Example: append
 * 
 */
public class VariableAppend extends Tag {

    /**
     * If set to true, VariableAppend variable values will be a list if no current value exists.
     */
    public static final String ATTR_INITLIST = "initlist";
    
    @Override
    public final void eval(Scope scope, final PrintWriter out) throws IOException {
        String name = VariableUtil.getVariableGetNameFromAttribute(scope, this);
        // Without a variable name the tag only logs a missing-object warning and changes nothing.
        if(name==null) {
            logMissingObjectWarning(scope, new MissingObjectException("No variable name was specified."));
            return;
        }
        String appendValue = getAppendValue(scope);
        // A null value leaves the variable untouched.
        if (appendValue != null) {
            VariableUtil.appendToOrInitialize(this, scope, name, appendValue, 
                () -> createValue(scope, appendValue), "index");
        }
    } /** eval **/

    protected String getAppendValue(Scope scope) throws IOException {
        // The assignment attribute takes precedence, and the rendered children are used only when
        // it yields null.
        String appendValue = VariableUtil.getAssignmentValueStringFromAttribute(this, scope, false, true);
        if(appendValue!=null) {
            return appendValue;
        }
        return getEvalChildrenResult(scope);
    } /** getAppendValue **/

    protected Object createValue(Scope scope, String appendValue) {
        // With initlist true, appending "a" to a variable that has no value stores a one-element
        // list [a] instead of the plain string "a".
        if(getBooleanAttributeValue(ATTR_INITLIST, scope)) {
            List<Object> curlist = new ArrayList<>();
            curlist.add(appendValue);
            return curlist;
        }
        return appendValue;
    } /** createValue **/
    
}
