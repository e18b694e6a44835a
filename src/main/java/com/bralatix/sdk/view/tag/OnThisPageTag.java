package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.util.Comparator;

/**
 * Loops over the entries returned by the current OnThisPage's 
 * {@code getAll(Comparator<? super OnThisPageEntry>)} method, 
 * sorted by label display name.
 */
public final class OnThisPageTag extends SimpleAbstractForeach<OnThisPageEntry>
{
	public static final Comparator<OnThisPageEntry> getOnThisPageLabelDisplayNameComparator(CJournalRequest jrequest)
	{
		// Entries compare by their label display name for this journal request, using the ordering
		// below.
		return Comparator.comparing(e -> e.getLabelDisplayName(jrequest), OnThisPageTag::compareLabelDisplayNames);
	}
	
	/** Places names beginning with ":" last, and otherwise compares in a case-insensitive fashion. */
	private static final int compareLabelDisplayNames(String ln1, String ln2)
	{
		// Two names both starting with ":" fall through to the case-insensitive comparison, as do
		// two that both do not.
		if (ln1.startsWith(":"))
		{
			if (!ln2.startsWith(":"))
			{
				return 1;
			}
		}
		else if (ln2.startsWith(":"))
		{
			return -1;
		}
		return String.CASE_INSENSITIVE_ORDER.compare(ln1, ln2);
	}

	public OnThisPageTag(Configuration config)
	{
		super(config);
	}

	@Override
	public final Iterable<OnThisPageEntry> getSource(Scope scope)
	{
		return scope.getCurrentOnThisPage().getAll(
				getOnThisPageLabelDisplayNameComparator(scope.getCurrentJournalRequest()));
	}
}
