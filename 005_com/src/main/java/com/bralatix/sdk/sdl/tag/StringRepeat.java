/*
 * Prints a string repeatedly: the count comes from the "times" attribute (0 when absent) and the
 * text from the "string" attribute, or else from the rendered children. Subclasses may override
 * getRepetitions and getString to supply either one differently.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class StringRepeat extends Tag
{
	public StringRepeat(Configuration config)
	{
		super(config);
	}

	private static final String ATTR_NAME_TIMES = "times";

	private static final String ATTR_NAME_STRING = "string";

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		int reps = getRepetitions(scope);
		// A zero or negative count returns before getString, so the children are never evaluated.
		if (reps<=0) return;
		String str = getString(scope);
		// An empty string prints nothing, so the loop is skipped.
		if (str.isEmpty()) return;
		for (int i=0;i<reps;i++)
		{
			out.print(str);
		}
	}

	protected int getRepetitions(Scope scope)
	{
		return NativeTypeConversion.stringToInt(this.getAttributeValue(StringRepeat.ATTR_NAME_TIMES, scope, null), 0);
	}

	protected String getString(Scope scope)
		throws IOException
	{
		String fromAttr = this.getAttributeValue(StringRepeat.ATTR_NAME_STRING, scope, null);
		if (fromAttr!=null)
		{
			return fromAttr;
		}
		else
		{
			// The children are evaluated only when no string attribute is given; the text is
			// evaluated once, however many times it is printed.
			return getEvalChildrenResult(scope, this);
		}
	}
}
