/*
 * Implements the true tag as a BooleanTag whose condition holds in every scope, without reading
 * any attribute or variable.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

/**
 * The concrete implementation of the &lt;true&gt; tag.
 */
public class TrueTag extends BooleanTag
{
	public TrueTag(Configuration config) {
		super(config);
	}

	public boolean isTrue(Scope scope) throws IOException
	{
		return true;
	}
}
