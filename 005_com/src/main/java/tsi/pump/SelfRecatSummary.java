package tsi.pump;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.List;
import java.util.stream.Collectors;

import tsi.entry;
import tsi.render.ItemToken;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

/**
 * Provides information to the rendering system about an entry that was reclassified
 * itself; the added labels are those of the entry's title item.
 */
public final class SelfRecatSummary extends RecatSummary{

/************************************************************************************************/
/* Constructors                                                                                 */
/************************************************************************************************/
	
	public SelfRecatSummary(Context_ ctx, JournalRequest_ jreq, entry msg) {
		super(ctx, jreq, msg);
	}
	
/************************************************************************************************/
/* Methods                                                                                      */
/************************************************************************************************/
	
	/**
	 * For self-recategorization, the target ID will always consist of the entry we were initialized on.
	 */
	@Override
	public final List<? extends TractionId> getTargetIds()
	{
		// The target is always the entry the summary was built on. No inflator is consulted.
		return ImmutableList.of(msg.getTractionId());
	}
	
	/**
	 * Returns the labels of the entry's title item, or an empty list if they can't be retrieved.
	 * Does not provide information about differences; use {@link #getChangedFrom()}
	 * and {@link #getChangedTo()} for that.
	 */
	@Override
	public final List<? extends LabelName> getAdded()
	{
		// self recat only return the categories for the title item
		try {
			// Only item 0, the title item, counts. Its label IDs are turned into names through
			// Engine.atoms, in the order stored, with no sorting and no access check, unlike the
			// inflator-based summaries.
			return msg.getItemAt(0).getLabelIds().stream()
				.map((catId)->Engine.atoms.getLabelName(catId.intValue()))
				.collect(Collectors.toList());
		} catch( Exception e ) {
			Debug.logError(e, "Failed to retrieve label IDs for title item in "+msg);
			return ImmutableList.of();
		}
	}
	
	/**
	 * Always returns an empty list.
	 */
	@Override
	public final List<? extends LabelName> getRemoved()
	{
		return ImmutableList.of();
	}
	
	/**
	 * Always returns {@code false}
	 */
	@Override
	public final boolean hasChanged()
	{
		return false;
	}
	
	/**
	 * Always returns an empty list
	 */
	@Override
	public final List<? extends LabelName> getChangedFrom()
	{
		return ImmutableList.of();
	}
	
	/**
	 * Always returns an empty list
	 */
	@Override
	public final List<? extends LabelName> getChangedTo()
	{
		return ImmutableList.of();
	}
	
	/**
	 * Always returns {@code null}
	 */
	@Override
	public final ItemToken getTokenToReplaceInflatorInTitle() {
		// A null token means the caller gets no replacement for the inflator in the title.
		return null;
	}

	/**
	 * Always returns {@code null}
	 */
	@Override
	public final ItemToken getTokenToReplaceInflatorInBody() {
		return null;
	}
	
}
