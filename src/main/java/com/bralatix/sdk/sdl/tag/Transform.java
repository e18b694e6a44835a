package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Transformer;

/**
 * A filter tag that applies a transformation to it's body.  This is done via
 * a named interface called <code>class com.bralatix.sdk.util.Transformer</code>.
 *
 */
public class Transform extends FilterTag
{
	public Transform(Configuration config)
	{
		super(config);
	}

	public static final String ATTR_NAME = "name";

	/**
	 * Without a "name" attribute, or with an unknown transformer, the body passes through
	 * unchanged.
	 */
	public final String applyFilter(Scope scope, String output)
	{
		final Transformer t = getTransformer(scope);
		if (t == null)
		{
			return output;
		}
		else
		{
			return t.transform(output);
		}
	}

	public Transformer getTransformer(Scope scope)
	{
		String name = getAttributeValue(ATTR_NAME, scope, null);
		if (name != null)
		{
			return Transformer.getTransformer(name);
		}
		return null;
	}
}
