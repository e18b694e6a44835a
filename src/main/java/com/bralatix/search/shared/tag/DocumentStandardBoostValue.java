/*
 * Prints whatever DocumentStandardBoosts returns for the current scope and the tag's name
 * attribute; a missing name attribute is passed on as null.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class DocumentStandardBoostValue
		extends Tag
{
	public DocumentStandardBoostValue(Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out)
			throws IOException
	{
		out.print(DocumentStandardBoosts.getBoost(scope, getName(scope)));
	}

	private final String getName(Scope scope)
	{
		return this.getAttributeValue("name", scope, null);
	}
}
