/*
 * Include tag whose target comes from an inner ConfigValue that receives the same attributes; when
 * that value is null or empty, the configured "default" property is used instead.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.DynamicIncludeTag;
import com.bralatix.sdk.sdl.IncludeTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.function.Predicate;

/**
 * Handles include where the target is provided by configuration properties.
 * 
 * 
 * 
 */
public final class ConfigInclude extends DynamicIncludeTag
{

	private final ConfigValue value;

	public ConfigInclude( Configuration config )
	{
		super( config );
		// The inner value shares this tag's configuration, so its property lookups read the same
		// settings.
		value = new ConfigValue( config );
	}

	@Override
	public final void addAttribute( Attribute attribute )
	{
		super.addAttribute( attribute );
		// Every attribute is mirrored into the inner value so that its lookup sees the same name
		// and options as this tag.
		value.addAttribute( attribute );
	}

	@Override
	protected boolean isStaticInclude()
	{
		return true;
	}

	@Override
	protected final String getTarget( Scope scope )
	{
		String ret = value.getValue( scope );
		if ( ret == null || ret.length() == 0 )
		{
			ret = SimpleProperties.loadString( getConfiguration(), "default", null );
		}

		return ret;
	}


	@Override
	protected Predicate<Attribute> getAutoAttributeVariableSetterRules(Scope scope) {
		// A new rules object is built on every call, keyed on the "name" attribute.
		final IncludeTag.DefaultAutoAttributeVariableSetterRules rules = new IncludeTag.DefaultAutoAttributeVariableSetterRules("name");
		return rules;
	}
}
