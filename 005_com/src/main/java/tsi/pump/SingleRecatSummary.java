package tsi.pump;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tsi.entry;
import tsi.render.ItemToken;
import tsi.render.tokenConfigured;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

/**
 * Provides information to the rendering system about changes applied to an entry
 * using Reclassify.<br><br>
 * 
 * Single reclassification encoding:<br><br>
 * 
 * "RS" "H" {target ID}<br>
 * 
 * "RS" "N" {# items affected} {item ID} {# addition categories} {addition category list} {# removed categories} {removal category list}<br>
 * <br>
 * Source encoding from {@link SingleRecatRec}
 */
public final class SingleRecatSummary extends RecatSummary{

/************************************************************************************************/
/* Constructors                                                                                 */
/************************************************************************************************/
	
	public SingleRecatSummary(Context_ ctx, JournalRequest_ jreq, entry msg) {
		super(ctx, jreq, msg);
	}
	
/************************************************************************************************/
/* Methods                                                                                      */
/************************************************************************************************/
	
	/**
	 * Overrides the parent method to get the single entry that was
	 * targeted by a single Reclassify.
	 */
	@Override
	public final List<? extends TractionId> getTargetIds()
	{
		// Only the 'H' heading carries the entry name, which is read from index 3 on.
		String inflator = findInflator(Inflator.Type.SINGLE_RECAT, 'H');
		TractionId ret = null;
		if (inflator != null) {
			String id = inflator.substring(3);
			ret = getSingleId(id);
		}
		if (ret == null || !ret.isValid()) {
			return ImmutableList.of();
		}

		return ImmutableList.of(ret);
	}
	
	private final TractionId getSingleId(String idSpec) {
		TractionId ret = parseTractionId(idSpec);
		if (ret != null  &&  ret.isValid()) {
			// When the 'N' encoding names an item, the ID is narrowed to that item before
			// getOriginal is taken. Item IDs of 0 or below leave the entry-level ID unchanged.
			int itemId = getFirstTargetItemId();
			if (itemId > 0) {
				// The final argument 3 is passed through unchanged to the factory.
				ret = ctx.getSdkFactory().createTractionId(ret.getProject(), ret.getEntry(), itemId, 3);
			}
			// The factory result is checked for null before getOriginal is called on it.
			if (ret == null) {
				return null;
			}
			return ret.getOriginal();
		}
		return null;
	}
	
	/**
	 * Obtains the ID of the first item affected by the single Reclassify.
	 * @return first appearing item ID affected by Reclassify, or -1 if there is none
	 */
	private final int getFirstTargetItemId() {
		String inflator = findInflator(Inflator.Type.SINGLE_RECAT, 'N');
		if (inflator == null) {
			return -1;
		}
		
		RecatInflatorTokenizer tokenizer = getTokenizer(inflator);
		// With no affected items the result is -1, and that keeps the entry-level ID.
		int sz = tokenizer.nextInt(); // items affected
		if (sz > 0) {
			int itemId = tokenizer.nextInt(); // item ID
			return itemId;
		}
		
		return -1;
	}
	
	/**
	 * Always returns an empty list
	 */
	@Override
	public final List<? extends LabelName> getAdded()
	{
		return ImmutableList.of();
	}
	
	/**
	 * Always returns an empty list
	 */
	@Override
	public final List<? extends LabelName> getRemoved()
	{
		return ImmutableList.of();
	}
	
	/**
	 * Gathers information about labels that were removed as a result of this reclassification.
	 */
	@Override
	public final List<? extends LabelName> getChangedFrom()
	{
		String inflator = findInflator(Inflator.Type.SINGLE_RECAT, 'N');
		if (inflator == null) {
			return ImmutableList.of();
		}
		RecatInflatorTokenizer tokenizer = getTokenizer(inflator);
		ArrayList<LabelName> labels = new ArrayList<LabelName>();
		// loop over items
		int sz = tokenizer.nextInt();
		for (int i = 0; i < sz; i++) {
			tokenizer.nextInt(); // item ID
			// Skips the addition block, its count and its labels, so that reading lands on the
			// removal count.
			tokenizer.skipTokens(); // addition labels
			// get removal labels
			parseLabels(tokenizer.nextInt(),tokenizer,labels);
		}
		Collections.sort(labels);
		return labels;
	}
	
	/**
	 * Gathers information about labels that were added as a result of this reclassification.
	 */
	@Override
	public final List<? extends LabelName> getChangedTo()
	{
		String inflator = findInflator(Inflator.Type.SINGLE_RECAT, 'N');
		if (inflator == null) {
			return ImmutableList.of();
		}
		RecatInflatorTokenizer tokenizer = getTokenizer(inflator);
		ArrayList<LabelName> labels = new ArrayList<LabelName>();
		// loop over items
		int sz = tokenizer.nextInt();
		for (int i = 0; i < sz; i++) {
			tokenizer.nextInt(); // item ID
			// get addition labels
			parseLabels(tokenizer.nextInt(),tokenizer,labels);
			// The removal block has to be consumed so that the next item's ID lines up correctly.
			tokenizer.skipTokens(); // removal labels
		}
		Collections.sort(labels);
		return labels;
	}
	
	/**
	 * Always returns {@code true}.
	 */
	@Override
	public final boolean hasChanged()
	{
		// This is true even when no 'N' encoding exists and the changed lists come back empty.
		return true;
	}
	
	/**
	 * Creates the headline for a single-recatted entry
	 */
	@Override
	public final ItemToken getTokenToReplaceInflatorInTitle() {
		return new tokenConfigured("sreclasstitle","sreclasstitle", new HashMap<>());
	}

	/**
	 * Generates and loads content that informs the user that the entry has been recategorized
	 */
	@Override
	public final ItemToken getTokenToReplaceInflatorInBody() {
		return new tokenConfigured("sreclassbody","sreclassbody", new HashMap<>());
	}
	
}
