package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag to create &lt;a name="blah"&gt; elements for the current item.  It
 * creates anchors for both the item number and the item ID, using both the
 * plain and the URL-encoded lower-case name.  This allows anchor-based link
 * addressing to an item.
 * 
 */
public final class ItemAnchors extends Tag {
	public ItemAnchors(Configuration config) {
		super(config);
	}


	/** 
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	@Override
	public final void eval(
			Scope s, 
			PrintWriter out) throws IOException {
		Item item = s.getCurrentItem();
		
		if(item == null) return;
		
		// Items that are not titles and have an item ID of 0 get no anchors.
		if(!item.isTitle() && item.getItemId() == 0) return;
		
		int num = item.getItemNum(), id = item.getItemId();
		// The name is the item's TractionId with the item part removed.
		String todoname = item.getTractionId().removeItem().getName();
		
		print(out, todoname, num, id);
		// A second, lower-cased URL-encoded pair is written so that links using either form
		// resolve.
		print(out, FormUtil.encodeURL(todoname).toLowerCase(), num, id);
	}
	
	private static final void print(PrintWriter out, String todoname, int num, int id) throws IOException {
        out.print("<a name=\"");
        out.print(todoname);
        out.print(".");
        out.print(num);
        out.print("\"></a>");

        out.print("<a name=\"");
        out.print(todoname);
        // The ID anchor uses ".0" before the ID, which keeps it separate from the number anchor;
        // for example, num 3 and id 45 give "name.3" and "name.045".
        out.print(".0");
        out.print(id);
        out.print("\"></a>");
	}
}
