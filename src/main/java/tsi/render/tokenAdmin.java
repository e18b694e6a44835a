/*
 * An internal token that writes its string as an admin marker for HTML and full-text renderers
 * only; other renderer types write nothing and report the token empty.
 */
package tsi.render;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.entry;
import tsi.item;

public class tokenAdmin extends InternalTextToken
{
	
	public tokenAdmin(String s)
	{
		super(s);
	}
	
	
	
	@Override
	public void render(TsiDbItemRenderer rend, entry msg, item item, PrintWriter out)
			throws IOException
	{
		switch (rend.type)
		{
		case RENDERER_HTML:
		case RENDERER_FULLTEXT:
			// With str "x" the output is "[[admin x]]".
			out.print("[[admin ");
			out.print(str);
			out.print("]]");
			break;
		}
	}
	
	@Override
	public boolean isEmpty(TsiDbItemRenderer rend, entry msg, item item)
	{
		boolean ret;
		// The cases mirror render, so the token is empty exactly when render writes nothing.
		switch (rend.type)
		{
		case RENDERER_HTML:
		case RENDERER_FULLTEXT:
			ret = false;
			break;
		default:
			ret = true;
			break;
		}
		return ret;
	}
}
