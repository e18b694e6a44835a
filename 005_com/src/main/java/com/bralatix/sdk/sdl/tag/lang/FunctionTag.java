package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

import java.util.function.Predicate;

/**
 * Defines a named function.
 * <p>
 * Attributes other than <code>name</code> that are not already variables in the
 * scope become variables when the function body is evaluated.
 */
public class FunctionTag extends PassThroughTag {
	protected static final class DefaultVariableAttributeSetterRules implements Predicate<Attribute> {
		private final Scope scope;
		
		DefaultVariableAttributeSetterRules(Scope scope) {
			this.scope = scope;
		}
		
		@Override
		public final boolean test(Attribute attr) {
			String attrName = attr.getName();
			
			// The name attribute is never turned into a variable, and existing scope variables are
			// never overwritten.
			return !"name".equals(attrName) && !this.scope.hasVariable(attrName); 
		}
		
	}
	
	private final String functionName;
	
	public FunctionTag(String functionName) {
		this.functionName = functionName;
	}
	
	public String getFunctionName() {
		return this.functionName;
	}
	
	@Override
	protected final void onBeforeEvalChildren(Scope scope) {
		scope.setFunctionName(this.functionName);
		
		setAttributesAsVariables(scope, scope, new DefaultVariableAttributeSetterRules(scope));
	}

	@Override
	protected String emptyConfigurationName() {
		return "sdl.function";
	}
}
