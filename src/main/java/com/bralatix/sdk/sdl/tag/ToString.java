/*
 * Prints the scope variable named by the listvariable attribute as a "name = value" line, using
 * the value's toString.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class ToString extends Tag
{
	public ToString(Configuration config)
	{
		super(config);
	}

	public static final String ATTR_LISTVAR = "listvariable";

	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		final String listvarname = getAttributeValue(ATTR_LISTVAR, scope, null);

		out.print(listvarname);
		out.print(" = ");

		Object value = scope.getVariable(listvarname);
		// An unset variable leaves only "name = " printed, with no line break.
		if (value != null)
		{
			out.println(value.toString());
		}
	}
}
