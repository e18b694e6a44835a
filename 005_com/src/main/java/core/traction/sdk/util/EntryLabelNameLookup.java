/*
 * Resolves an entry label id into the label name of the entry's original, and records the first
 * failed check as a Result. It then builds child journal requests whose entry format keeps only
 * entries tagged with that label. getEntryLabel runs its checks in order and stops at the first
 * failure. getChildJournalRequestForIndexEntryTypeQuery sets the instance's matching mode, and the
 * installed formats read that mode and the stored label name each time they filter.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.view.AllEntryFormat;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.RequestFiltersEntryFormat;
import com.bralatix.sdk.view.StackedEntryFormat;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.LabelName_;

import java.util.Collections;

import tsi.sdk.JournalRequest_;

public final class EntryLabelNameLookup {
	/**
	 * Each failure value names the check in getEntryLabel that stopped resolution.
	 */
	public enum Result { NoEntryLabel, Invisible, 
			NoSuchEntry, WrongCustomEntryType, NoSuchLabelName, OK };

	private final LabelName entryLabelName;
	private final Result result;
	private final String entryLabelNameSubType;
	/*
		When false, entries carrying no label of the entry label's subtype
		are also accepted; when true, only an exact label name match counts.
	*/
	private boolean requireLabelNameMatchOnly = false;
	
	private EntryLabelNameLookup(LabelName entryLabelName, Result result) {
		this.entryLabelName = entryLabelName;
		this.result = result;
		// Computed once so the filter loop does not recast the stored name; null only when no
		// label name was resolved.
		this.entryLabelNameSubType = (entryLabelName == null) ? null : getSubType(entryLabelName);
	}
	
	/**
	 * Assumes every LabelName given here is a LabelName_; any other implementation fails the cast.
	 */
	private static final String getSubType(LabelName ln) {
		return ((LabelName_)ln).getSubType();
	}
	
	private EntryLabelNameLookup(Result result) {
		this(null, result);
	}

	public static final EntryLabelNameLookup getEntryLabel(TractionId entryLabelId,
			JournalRequest_ jreq,
			String entryLabelRequiredEntryType) {
	
		if (entryLabelId == null)
			return new EntryLabelNameLookup(Result.NoEntryLabel);
		
		// Visibility is checked before the lookup, so an unreadable id yields Invisible even if
		// the entry would also be missing.
		if (!jreq.ctx.getSecurityManager().checkReadQ(entryLabelId))
			return new EntryLabelNameLookup(Result.Invisible);
		
		EntryInfo<?,?,?,?,?,?,?> entryInfo = getOriginalEntryInfo(entryLabelId);
		if (entryInfo == null)
			return new EntryLabelNameLookup(Result.NoSuchEntry);

		if ((entryLabelRequiredEntryType != null) && (!entryLabelRequiredEntryType.equals(entryInfo.getCustomEntryType())))
			return new EntryLabelNameLookup(Result.WrongCustomEntryType);
		
		LabelName entryLabelName = entryInfo.getEntryLabelName();	
		
		if (entryLabelName.isNew())
			return new EntryLabelNameLookup(Result.NoSuchLabelName);

		return new EntryLabelNameLookup(entryLabelName, Result.OK);
	}

	private static final EntryInfo<?,?,?,?,?,?,?> getOriginalEntryInfo(TractionId entryLabelId) {
		try {
			// Uses the id's original rather than the id itself; an out-of-range id becomes null,
			// which the caller reports as NoSuchEntry.
			return Engine.meta.getEntryInfo(entryLabelId.getOriginal().getFqid(), true);
		} catch (EntryOutOfRangeException eoore) {
			return null;
		}
	}
	
	/**
	 * A missing label is a valid query and leads to no label filtering; every other non-OK result
	 * marks the query unusable.
	 */
	public final boolean queryIsValid() {
		return ((result == Result.OK) || 
				(result == Result.NoEntryLabel));
	}

	public final LabelName getLabelName() {
		return entryLabelName;
	}

	/*
		Every index entry type except milestones requires an exact label name match.
	*/
	private static final boolean indexEntryTypeRequiresExactLabelNameMatchOnly(String indexEntryType) {
		return (!"milestone".equals(indexEntryType));
	}

	public final JournalRequest_ getChildJournalRequestForIndexEntryTypeQuery(
			JournalRequest_ jreq, String indexEntryType, boolean exactLabelNameMatchOnly) {
		
		jreq = jreq.createChildRequest();
		jreq.setRequestedEntryTypes(Collections.singletonList(indexEntryType));
		// Kept on the instance rather than captured by the formats, so every format built from
		// this lookup filters with the value from the latest call.
		this.requireLabelNameMatchOnly = exactLabelNameMatchOnly || 
				indexEntryTypeRequiresExactLabelNameMatchOnly(indexEntryType);

		switch (result) {
			case NoEntryLabel :
				applyNormalByTypeEntryFormat(jreq);
				break;
			case OK :
				applyEntryLabelFilterEntryFormat(jreq);
				break;
			default :
				break;
		}
		
		return jreq;
	}

	private final void applyNormalByTypeEntryFormat(JournalRequest_ jreq) {
		EntryFormat required = jreq.getRequiredEntryFormatForFilters();
		if (required != null)
			jreq.setEntryFormat(required);
	}

	private final void applyEntryLabelFilterEntryFormat(JournalRequest_ jreq) {
		jreq.setEntryFormat(getEntryLabelFilterEntryFormat(jreq));
	}
	
	/**
	 * A complex entry type filter keeps request-filter matching, a meta-compatible filter uses the
	 * all-entries format, and otherwise the stacked format is used; each adds the label test.
	 */
	private final EntryFormat getEntryLabelFilterEntryFormat(JournalRequest_ jreq) {
		if (jreq.hasComplexEntryTypeFilter())
			return getRequestFiltersEntryFormat();
		if (jreq.hasMetaCompatibleFilter())
			return getAllEntryFormat();
		return getStackedEntryFormat();
	}

	private final EntryFormat getRequestFiltersEntryFormat() {
		return new RequestFiltersEntryFormat() {
			public boolean includeEntry(CJournalRequest jreq, Entry entry) {
				if (!super.includeEntry(jreq, entry))
					return false;
				return hasEntryLabelNameOrNoLabelsWithSameSubtype(entry);
			}
		};
	}

	private final EntryFormat getAllEntryFormat() {
		return new AllEntryFormat() {
			public boolean includeEntry(CJournalRequest jreq, Entry entry) {
				if (!super.includeEntry(jreq, entry))
					return false;
				return hasEntryLabelNameOrNoLabelsWithSameSubtype(entry);
			}
		};
	}

	private final EntryFormat getStackedEntryFormat() {
		return new StackedEntryFormat() {
			public boolean includeEntry(CJournalRequest jreq, Entry entry) {
				// Unlike the other two formats, this one skips super.includeEntry, so only the
				// label test decides.
				return hasEntryLabelNameOrNoLabelsWithSameSubtype(entry);
			}
		};
	}

	/**
	 * Only reached for result OK, so entryLabelName and its subtype are set. An exact name match
	 * passes at once; in the relaxed mode an entry also passes when none of its system labels
	 * shares the label's subtype. Example: with label subtype S, an entry labelled only with
	 * subtypes T and U passes, but one carrying a different S label fails.
	 */
	private final boolean hasEntryLabelNameOrNoLabelsWithSameSubtype(Entry entry) {
		boolean matchedOtherLabelNameWithSameSubtype = false;
		
		LabelIterator sysLabels = entry.getTitleItem().getSystemLabels();
		while (sysLabels.hasNext()) {
			LabelName labelName = sysLabels.next().getLabelName();
			if (labelName.equals(entryLabelName))
				return true;
			// Once a same-subtype label is seen the flag stays set, so later labels skip the
			// subtype lookup.
			if (!requireLabelNameMatchOnly && (!matchedOtherLabelNameWithSameSubtype))
				matchedOtherLabelNameWithSameSubtype = entryLabelNameSubType.equals(getSubType(labelName));
		}
		
		if (requireLabelNameMatchOnly)
			return false;
		
		return (!matchedOtherLabelNameWithSameSubtype);
	}
}
