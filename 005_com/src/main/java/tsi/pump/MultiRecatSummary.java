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
 * Provides information to the rendering system about changes applied to one or more entries
 * using Reclassify.<br><br>
 * 
 * The target IDs are read from the multi-reclassify inflator with subtype 'E'; the added,
 * removed and changed labels from the one with subtype 'C'.
 */
public final class MultiRecatSummary extends RecatSummary{

/************************************************************************************************/
/* Constructors                                                                                 */
/************************************************************************************************/
	
	public MultiRecatSummary(Context_ ctx, JournalRequest_ jreq, entry msg) {
		super(ctx, jreq, msg);
	}
	
/************************************************************************************************/
/* Methods                                                                                      */
/************************************************************************************************/
	
	/**
	 * Overrides the parent method to gather a list of the multiple entries that
	 * were targeted by a multi-Reclassify.
	 */
	@Override
	public final List<? extends TractionId> getTargetIds()
	{
		// Only the multi-reclassify inflator whose third character is 'E' lists the target IDs;
		// with none present the result is an empty, immutable list.
		String inflator = findInflator(Inflator.Type.MULTI_RECAT, 'E');
		if (inflator == null) {
			return ImmutableList.of();
		}
		
		// get IDs
		int e = 3;
		int s = e;
		e = inflator.indexOf(Inflator.FIELD_DELIMITER, s);
		int sz = 0;
		// Without any delimiter the count stays 0 and the list comes back empty instead of failing
		// to parse.
		if (e != -1) {
			// A count that is not a number throws NumberFormatException here; this method does not
			// convert it into InvalidInflatorEncodingException.
			sz = Integer.valueOf(inflator.substring(s, e));
		}
		ArrayList<TractionId> ret = new ArrayList<TractionId>();
		for (int i = 0; i < sz; i++) {
			s = e+1;
			e = inflator.indexOf(Inflator.FIELD_DELIMITER,s);
			// If the last ID has no trailing delimiter, it runs to the end of the string, and
			// setting i to sz-1 ends the loop after this ID even when the count promised more.
			if (e == -1) {
				e = inflator.length();
				i = sz-1;
			}
			String cur = inflator.substring(s,e);
			TractionId id = parseTractionId(cur);
			// IDs that fail to parse or are not valid are dropped, so the result can hold fewer
			// IDs than the encoded count.
			if (id != null  &&  id.isValid()) {
				ret.add(id);
			}
		}

		return ret;
	}
	
	/**
	 * Gathers information about labels added to the entries uniformly.  Does not
	 * provide information about differences; use {@link #getChangedFrom()}
	 * and {@link #getChangedTo()} for that.
	 */
	@Override
	public final List<? extends LabelName> getAdded()
	{
		// The 'C' encoding holds, in order: the additions (a count, then labels), the removals (a
		// count, then label/item-ID pairs), and the changes (a count, then
		// old-label/new-label/item-ID triples).
		String inflator = findInflator(Inflator.Type.MULTI_RECAT, 'C');
		if (inflator == null) {
			return ImmutableList.of();
		}
		RecatInflatorTokenizer tokenizer = getTokenizer(inflator);
		ArrayList<LabelName> labels = new ArrayList<LabelName>();
		// Only the addition block is read, so the tokens that follow it are never checked.
		parseLabels(tokenizer.nextInt(), tokenizer, labels);
		Collections.sort(labels);
		return labels;
	}
	
	/**
	 * Gathers information about labels removed from the entries uniformly.  Does
	 * not provide information about differences; use {@link #getChangedFrom()}
	 * and {@link #getChangedTo()} for that.
	 */
	@Override
	public final List<? extends LabelName> getRemoved()
	{
		String inflator = findInflator(Inflator.Type.MULTI_RECAT, 'C');
		if (inflator == null) {
			return ImmutableList.of();
		}
		RecatInflatorTokenizer tokenizer = getTokenizer(inflator);
		ArrayList<LabelName> labels = new ArrayList<LabelName>();
		// Skips the addition block, meaning its count and that many labels, so that reading starts
		// at the removal count.
		tokenizer.skipTokens(); // adds
		int sz = tokenizer.nextInt();
		for (int i = 0; i < sz; i++) {
			parseLabel(tokenizer, labels);
			// Each removal is followed by an item ID, which is read only to move past it.
			tokenizer.nextInt(); // item ID
		}
		Collections.sort(labels);
		return labels;
	}
	
	/**
	 * Leaves the tokenizer on the change count. This has to stay in step with the layout that
	 * getRemoved reads.
	 */
	private final void skipAddedRemoved(RecatInflatorTokenizer tokenizer) {
		tokenizer.skipTokens(); // adds
		int sz = tokenizer.nextInt();
		for (int i = 0; i < sz; i++) {
			tokenizer.next();
			tokenizer.nextInt();
		}
	}
	
	/**
	 * Returns true if the multi-Reclassify inflator lists at least one changed label.
	 */
	@Override
	public final boolean hasChanged()
	{
		String inflator = findInflator(Inflator.Type.MULTI_RECAT, 'C');
		if (inflator == null) {
			return false;
		}
		RecatInflatorTokenizer tokenizer = getTokenizer(inflator);
		skipAddedRemoved(tokenizer);
		// A 'C' encoding that stops before the change count throws
		// InvalidInflatorEncodingException instead of returning false.
		int sz = tokenizer.nextInt(); // number of changes
		if (sz > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gathers information about labels that were replaced as a result of this reclassification.
	 */
	@Override
	public final List<? extends LabelName> getChangedFrom()
	{
		String inflator = findInflator(Inflator.Type.MULTI_RECAT, 'C');
		if (inflator == null) {
			return ImmutableList.of();
		}
		RecatInflatorTokenizer tokenizer = getTokenizer(inflator);
		ArrayList<LabelName> labels = new ArrayList<LabelName>();
		skipAddedRemoved(tokenizer);
		int sz = tokenizer.nextInt(); // number of changes
		for (int i = 0; i < sz; i++) {
			parseLabel(tokenizer, labels); // old label
			// The new label is read as a raw token and not parsed, so it never reaches the access
			// check.
			tokenizer.next(); // new label
			tokenizer.nextInt(); // item id
		}
		Collections.sort(labels);
		return labels;
	}
	
	/**
	 * Gathers information about labels substituted in as a result of this reclassification.
	 */
	@Override
	public final List<? extends LabelName> getChangedTo()
	{
		String inflator = findInflator(Inflator.Type.MULTI_RECAT, 'C');
		if (inflator == null) {
			return ImmutableList.of();
		}
		RecatInflatorTokenizer tokenizer = getTokenizer(inflator);
		ArrayList<LabelName> labels = new ArrayList<LabelName>();
		skipAddedRemoved(tokenizer);
		int sz = tokenizer.nextInt(); // number of changes
		for (int i = 0; i < sz; i++) {
			// The old label is read and discarded, so that only the new label of each triple is
			// collected.
			tokenizer.next(); // old label
			parseLabel(tokenizer, labels);
			tokenizer.nextInt(); // item id
		}
		Collections.sort(labels);
		return labels;
	}
	
	/**
	 * Creates the headline for a multi-recatted entry
	 */
	@Override
	public final ItemToken getTokenToReplaceInflatorInTitle() {
		// Both the token key and its name are "mreclasstitle", and the parameter map is empty.
		return new tokenConfigured("mreclasstitle","mreclasstitle", new HashMap<>());
	}

	/**
	 * Generates and loads content that informs the user that more than one entry to
	 * which this one is related have been recategorized
	 */
	@Override
	public final ItemToken getTokenToReplaceInflatorInBody() {
		return new tokenConfigured("mreclassbody","mreclassbody", new HashMap<>());
	}
	
}
