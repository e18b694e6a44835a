/*
 * Token that outputs only in the edit renderer, where it prints its text wrapped in double
 * brackets. In every other renderer it prints nothing and reports itself empty.
 */
package tsi.render;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.util.JavaUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import tsi.entry;
import tsi.item;

public class tokenEffectivity
	extends ItemToken
{
	private final String s;

	public tokenEffectivity(String s)
	{
		this.s = s;
	}

	@Override
	public String getProperty(String name) { return null; }
	@Override
	public Set<String> getPropertyNames() { return ImmutableSet.of(); }
	
	/**
	 * For s = "Q3" the edit output is "[[ Q3]]", with a space after the opening brackets only.
	 */
	@Override
	public void render(TsiDbItemRenderer rend, entry msg, item item, PrintWriter out)
	throws IOException
	{
		if (rend.type == RENDERER_EDIT) {
			out.print("[[ ");
			out.print(s);
			out.print("]]");
		}
	}

	@Override
	public boolean isEmpty(TsiDbItemRenderer rend, entry msg, item item)
	{
		// Kept consistent with render: the token is non-empty exactly when render would print
		// something.
		if (rend.type == RENDERER_EDIT) {
			return false;
		}
		return true;
	}

	@Override
	public int getApproximateByteSize()
	{
		return 4 + JavaUtil.getApproximateInternalByteSize(s);
	}
}
