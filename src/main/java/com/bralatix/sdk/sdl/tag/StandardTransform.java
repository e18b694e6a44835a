/*
 * Looks up a standard transformer by the name held in this tag's configuration, ignoring the
 * scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Transformer;

public class StandardTransform extends Transform
{
	public StandardTransform(Configuration config)
	{
		super(config);
	}

	public static final String NAME_PROP_NAME = "name";

	@Override
	public Transformer getTransformer(Scope scope)
	{
		String name = SimpleProperties.loadString(getConfiguration(), StandardTransform.NAME_PROP_NAME, null);
		if (name != null)
		{
			return Transformer.getStandardTransformer(name);
		}
		// An absent name property yields null rather than a default transformer.
		return null;
	}
}
