/*
 * Abstract base for tokens rendered inside an item. Subclasses supply render, isEmpty and
 * getApproximateByteSize, and answer property lookups through GetProperty. The static helpers here
 * are used by subclass constructors to normalise rapid-selector text and to freeze property maps.
 * Attachment ids and icons default to none, and tokens that embed content override them.
 */
package tsi.render;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.props.GetProperty;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbTractionId;
import tsi.entry;
import tsi.item;
import tsi.sdk.Entry_;

public abstract class ItemToken
implements GetProperty
{
	/**
	 * Renderer mode codes compared against a renderer's type field, as tokenEffectivity does to
	 * show itself only while editing.
	 */
	public static final int RENDERER_EDIT = 1;
	public static final int RENDERER_HTML = 2;
	public static final int RENDERER_FULLTEXT = 3;

	/**
	 * Ensures rapid-selector text starts with '/': null stays null, "" becomes "/", "/x" is
	 * returned as is, and "x" becomes "/x".
	 */
	public static final String ensureEscapePrefix(String rs)
	{
		if (rs == null) {
			return null;
		}
		if (rs.isEmpty()) {
			return Character.toString('/');
		}
		if (rs.charAt(0) == '/') {
			return rs;
		}
		return "/" + rs;
	}

	/**
	 * Looks up the current journal's atom factory on every call rather than caching it.
	 */
	protected static final TsiDbAtomFactory atoms()
	{
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
	}

	/**
	 * A null map yields an empty immutable map, so subclasses can read their property maps without
	 * null checks.
	 */
	protected static final ImmutableMap<String,String> immutableCopy(Map<String,String> map)
	{
		if (map == null) {
			return ImmutableMap.of();
		}
		return ImmutableMap.copyOf(map);
	}

	public abstract void render(TsiDbItemRenderer rend,
		entry msg, item item, PrintWriter out)
	throws IOException;

	public abstract boolean isEmpty(TsiDbItemRenderer rend, entry msg, item item);

	/**
	 * Defaults to no attachments; image tokens override this to report the attachment they show.
	 */
	public Set<TsiDbTractionId> getReferencedAttachmentIds()
	{
		return ImmutableSet.of();
	}

	public Icon getIcon(Entry_ entry)
	{
		return null;
	}

	/**
		Returns an approximation for the size, in bytes, of this object and its sub-objects.
	 	Not guaranteed to be accurate.
	 */
	public abstract int getApproximateByteSize();
}
