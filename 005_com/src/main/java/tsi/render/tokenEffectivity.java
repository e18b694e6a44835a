/*
 * Token that writes its text only in edit output and nothing for any other type, with no
 * properties. It is empty for every type but edit. It extends ItemToken directly, so rendering
 * happens here rather than through a renderer set.
 */
package tsi.render;

import com.bralatix.sdk.util.JavaUtil;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.entry;
import tsi.item;

public class tokenEffectivity extends ItemToken
{
	private final String s;
	
	public tokenEffectivity(String s)
	{
		super();
		this.s = s;
	}

	@Override
	public String getProperty(String name)
	{
		return null;
	}

	@Override
	public String[] getPropertyNames()
	{
		return new String[0];
	}
	
	@Override
	public void render(TsiDbItemRenderer rend, entry msg, item item, PrintWriter out)
			throws IOException
	{
		switch (rend.type)
		{
		case RENDERER_EDIT:
			// The space after the brackets is part of the output: "x" becomes "[[ x]]".
			out.print("[[ ");
			out.print(s);
			out.print("]]");
			break;
		}
	}

	@Override
	public boolean isEmpty(TsiDbItemRenderer rend, entry msg, item item)
	{
		switch (rend.type)
		{
		case RENDERER_EDIT:
			return false;
		default:
			return true;
		}
	}
	
	@Override
	public int getApproximateByteSize()
	{
		// A fixed 4 plus the string's estimate.
		return (4 + JavaUtil.getApproximateInternalByteSize( s ));
	}
}
