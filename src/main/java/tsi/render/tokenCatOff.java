/*
 * An internal token that writes its category string as a category link for HTML and edit
 * renderers; the full-text renderer and any other type write nothing and report it empty.
 */
package tsi.render;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.entry;
import tsi.item;

public class tokenCatOff extends InternalTextToken
{
	public tokenCatOff(String cat)
	{
		super(cat);
	}
	
	@Override
	public void render(TsiDbItemRenderer rend, entry msg, item item, PrintWriter out)
			throws IOException
	{
		switch (rend.type)
		{
		case RENDERER_HTML:
		case RENDERER_EDIT:
			// With str "News" the output is "[[:News]]".
			out.print("[[:");
			out.print(str);
			out.print("]]");
			break;
		}
	}
	
	@Override
	public boolean isEmpty(TsiDbItemRenderer rend, entry msg, item item)
	{
		boolean ret;
		// The cases mirror render, so full text treats the token as empty.
		switch (rend.type)
		{
		case RENDERER_HTML:
		case RENDERER_EDIT:
			ret = false;
			break;
		default:
			ret = true;
			break;
		}
		return ret;
	}
}
