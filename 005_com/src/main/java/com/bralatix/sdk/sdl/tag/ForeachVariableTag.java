/*
 * Foreach variant that iterates over a variable's value resolved through VariableTag. It bypasses
 * the list-attribute cache, and falls back to the configured default string when the value is
 * null.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.util.Iterator;

public class ForeachVariableTag extends Foreach
{
	public ForeachVariableTag(Configuration config)
	{
		super(config);
	}

    @Override
    public Iterator<?> getIterator(final Scope scope)
    {
	Object varVal = VariableTag.getVariableValue(this, scope);
	if ( varVal == null )
	{
	    // fall back to the configured default value
	    varVal = SimpleProperties.loadString(
		    getConfiguration(), "default", null);
	}
	return getIteratorForObject(varVal,
	    NativeTypeConversion.string2boolean(
		getAttributeValue(ATTR_SORT, scope), false), this,
		isEscaped(scope), getSeparator(scope));
    }
    
    @Override
    public String getSetAttribute(final Scope scope)
    {
	// A set property in the tag configuration overrides the set attribute; the attribute, then the
	// default name, are used only when that property is absent.
	return SimpleProperties.loadString(getConfiguration(),
		ATTR_SET,
		getAttributeValue(ATTR_SET, scope, getDefaultSetAttribute(scope)));
    }
}
