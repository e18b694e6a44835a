/*
 * Sets the function name on the scope and exposes the tag's attributes as scope variables before
 * its children run. The nested predicate decides which attributes become variables: "name" is
 * always excluded, and so is any attribute whose name the scope already has as a variable.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

import java.util.function.Predicate;

public class FunctionTag extends PassThroughTag {

    protected static final class DefaultVariableAttributeSetterRules implements Predicate<Attribute> {
        
        private final Scope scope;

        DefaultVariableAttributeSetterRules(Scope scope) {
            this.scope = scope;
        }
        
        @Override
        public final boolean test(Attribute attr) {
            String attrName = attr.getName();
            // Returning false for an existing variable keeps the attribute from replacing a value
            // already defined in the scope.
            if ("name".equals(attrName) || scope.hasVariable(attrName)) {
                return false;
            }
            // expose the remaining attributes that are not already defined as variables
            return true;
        }
        
    }

    private final String functionName;

    public FunctionTag(String functionName) {
        this("sdl.function", functionName);
    }

    protected FunctionTag(String tagName, String functionName) {
        super("sdl.function");
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    @Override
    protected final void onBeforeEvalChildren(Scope scope) {
        // Both the function name and the attribute variables are in place before any child is
        // evaluated.
        scope.setFunctionName(functionName);
        setAttributesAsVariables(scope, scope, new DefaultVariableAttributeSetterRules(scope));
    }
    
}
