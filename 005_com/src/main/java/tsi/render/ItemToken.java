/*
 * Root of the item tokens: each token renders itself for an item renderer, reports whether that
 * output would be empty, and estimates its memory size. Subclasses compare the three renderer
 * constants with the renderer's type field to choose what to print. Static helpers normalise
 * rapid-selector text and property maps for subclass constructors.
 */
package tsi.render;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.props.GetProperty;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbAtomFactory;
import tsi.entry;
import tsi.item;

public abstract class ItemToken implements GetProperty
{
	public static final int RENDERER_EDIT = 1;
	public static final int RENDERER_HTML = 2;
	public static final int RENDERER_FULLTEXT = 3;
	
	/**
	 * Makes the text start with a slash: null stays null, "" becomes "/", "/a" is kept and "a"
	 * becomes "/a".
	 */
	public static final String ensureEscapePrefix(String rs)
	{
		if (rs == null) {
			return null;
		}
		if (rs.isEmpty()) {
			return Character.toString( '/' );
		}
		if (rs.charAt(0) == '/') {
			return rs;
		}
		return "/" + rs;
	}
	
	protected static final TsiDbAtomFactory atoms()
	{
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
	}
	
	/**
	 * Null becomes an empty map, so subclasses can call get and keySet on the result without a
	 * null check.
	 */
	protected static final ImmutableMap<String,String> immutableCopy(Map<String,String> map)
	{
		if (map == null) {
			return ImmutableMap.of();
		}
		return ImmutableMap.copyOf(map);
	}
	
	public abstract void render(TsiDbItemRenderer rend, entry msg, item itm, PrintWriter out)
			throws IOException;
	public abstract boolean isEmpty(TsiDbItemRenderer rend, entry msg, item itm);

	public abstract int getApproximateByteSize();
}
