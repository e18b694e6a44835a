package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;

/**
 * Boolean tag that is true when the variable, or its index sub-key, is non-null.
 */
public class VariableDefined extends BooleanTag {
    
    /** String.  The name of the variable to check. */
    public static final String ATTR_NAME = "name";
    
    /** String.  An optional sub-key of the variable to check. */
    public static final String ATTR_INDEX = "index";

    /**
     * Optional.  String.  If set, the name of a variable to copy the defined value to.
     * Re-copies the value each time the check is evaluated. 
     */
    public static final String ATTR_SET = "set";


    public VariableDefined(final Configuration config) {
        super(config);
    }
    
    @Override
    public boolean isTrue(final Scope scope) {
        final String varName = VariableUtil.getVariableGetNameFromAttribute(scope, this);
        if (varName == null) {
            logMissingObjectWarning(scope, new MissingObjectException("No variable name was specified."));
            return false;
        }
        
        final Object checkMe = VariableUtil.getValueFromVariable(this, scope, varName, ATTR_INDEX);
        if (checkMe != null) {
            // The copy to the set variable happens only on success, so a false result leaves the
            // set variable unchanged.
            final String setAttr = getAttributeValueTrimmedOrNull(ATTR_SET, scope);
            if (setAttr != null) {
                scope.setVariable(setAttr, checkMe);
            }
            return true;
        }
        else {
            return false;
        }
    }
    
}
