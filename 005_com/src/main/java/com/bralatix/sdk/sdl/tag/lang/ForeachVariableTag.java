package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

/**
 * An extension of Foreach which treats the listvariable attribute as
 * a variable not a value.  To use this class send it a listvariable attribute 
 * which names a scope variable, the name string in the name attribute will then
 * be interpreted by Foreach to be be a scope variable and that variable's value 
 * will be evaluated an iterated over as with Foreach.
 */
public class ForeachVariableTag extends Foreach {
	
	/**
	 * Overridden to load the value of the variable explicitly named by the listvariable attribute.
	 * Non existent variable named by the listvariable attribute produces the configured default value.
	 */
	@Override
	protected final Object getListVariable(Scope scope) {
		// A null variable value is replaced by the configured "default", which may itself be null.
		Object ret = VariableTag.getVariableValue(this, scope);
		if (ret == null) {
			return SimpleProperties.loadString(this.getConfiguration(), "default");
		} else {
			return ret;
		}
	}
	
	/**
	 * Overridden to read the 'set' value from the configuration, falling back to the
	 * 'set' attribute and then to the default set attribute.
	 */
	@Override
	protected String getSetAttribute(Scope scope) {
		// The configured "set" value wins; the set attribute and then the default are used only
		// when the configuration has none.
		return SimpleProperties.loadString(this.getConfiguration(), 
				"set", 
				this.getAttributeValue("set", scope, this.getDefaultSetAttribute(scope)));
	}
}
