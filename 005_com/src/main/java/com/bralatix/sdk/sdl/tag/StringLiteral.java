/*
 * Tag that prints a fixed string taken from the "string" configuration property; the string is
 * read once, when the tag is constructed.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class StringLiteral extends Tag
{

	private static final String PROP_NAME_STRING = "string";

	/**
	 * Assigned only in the constructor; every evaluation prints this same value.
	 */
	private volatile String str;

	@Override
	public final boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream)
	{
		// Validation succeeds exactly when requireProperty reports the string property present.
		if (requireProperty(PROP_NAME_STRING, testConfig, errorStream)) return true;
		return false;
	}

	public StringLiteral(Configuration config) {
		super(config);
		this.str = SimpleProperties.loadString(config, PROP_NAME_STRING,null);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		// If the property was missing, str is null and PrintWriter prints the text "null".
		out.print(this.str);
	}
}
