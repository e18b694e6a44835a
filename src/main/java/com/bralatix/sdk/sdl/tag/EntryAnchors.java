package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Anchor tag that places the name and the DOM id of the current
 * entry's TractionId in the page.
 */
public class EntryAnchors extends Tag
{
	public EntryAnchors(Configuration config)
	{
		super(config);
	}

	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		Entry entry = scope.getCurrentEntry();
		if (entry == null) return;

		// Prints two empty anchors, one by name and one by DOM id, so either form can be used as a
		// link target.
		out.print("<a name=\"");
		out.print(entry.getTractionId().getName());
		out.print("\"></a>");
		out.print("<a name=\"");
		out.print(entry.getTractionId().getDomId());
		out.print("\"></a>");
	}
}
