/*
 * Renders one entry as a sidebar block: the content of its body items joined together, in a text
 * size chosen from the render size.
 */
package com.bralatix.template.modern.portlet;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletContext;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.sdk.view.portlet.SingleEntryPortlet;
import com.bralatix.template.modern.portlet.html.modernPortlets;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * @deprecated
 */
@Deprecated
public class ModernSingle extends PortletPrinter
{
	modernPortlets mp = new modernPortlets();
	SingleEntryPortlet sep;
	Context context;
	TractionUrlGenerator urlgen;

	@Override
	public void init(Portlet portlet, PortletContext pcontext, PrintWriter out)
	{
		super.init(portlet, pcontext, out);

		sep = (SingleEntryPortlet) portlet;

	}

	@Override
	public void printPortlet(String rendersize) throws IOException
	{
		Entry entry = sep.getSingleEntry();
		StringBuilder content = new StringBuilder();
		// The first item is the title and is dropped before joining.
		ItemIterator items = entry.getItems();
		// skip the title item
		items.next();
		// Items are separated by a double break and the result ends with one break; for example,
		// title, A, B gives "A<br><br>B<br>", and an entry with only a title gives just "<br>".
		while (items.hasNext())
		{
			content.append(items.next().getContent());
			if (items.hasNext())
				content.append("<br><br>");
		}
		content.append("<br>");
		mp.writeSidebarEntry(out, getSizeStyle(rendersize), content.toString());
	}

	/**
	 * "large" maps to size4, "small" to size2, and "medium", "compact", null or anything else to
	 * size3; the null case avoids the NullPointerException a plain String switch would throw.
	 */
	public String getSizeStyle(String rendersize)
	{
		switch (rendersize)
		{
		case "large":
			return "size4";
		case "small":
			return "size2";
		case null, default:
			return "size3";
		}
	}
}
