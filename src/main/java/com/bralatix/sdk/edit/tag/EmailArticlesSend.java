package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.Set;

/**
 * Tag that determines whether an entry should appear in the list of articles
 * to communicate with the interested users.
 * This tag has two modes:
 * 
 * <ol><li>The "main" mode checks if the current entry is one of the entries in
 * the "emailarticles.entries" set, accepting every entry if there is no such set.</li>
 * <li>The "related" mode rejects entries in the "omitRelated" set. Accepted
 * entries are added to the "related" set, if there is one.</li></ol>
 * 
 */
public final class EmailArticlesSend extends BooleanTag
{
	private static final String ATTR_NAME_MODE = "mode";
	private static final String MODE_RELATED = "related";
	private static final String MODE_MAIN = "main";

	public EmailArticlesSend(Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope)
	{
		// Any mode other than "related" (case-insensitive, trimmed) falls back to main mode,
		// including unknown values.
		if(MODE_RELATED.equalsIgnoreCase(getMode(scope)))
			return includeRelatedEntry(scope);
		else
			return includeMainEntry(scope);
	}

	private final String getMode(Scope scope)
	{
		// The attribute defaults to "main", so trim never runs on null unless the attribute lookup
		// returns null anyway.
		return getAttributeValue(ATTR_NAME_MODE, scope, MODE_MAIN).trim();
	}

	private final boolean includeMainEntry(Scope scope)
	{
		Entry entry = scope.getCurrentEntry();
		if(entry == null)
			return false;
		
		// Main mode only checks membership; unlike related mode it never adds to any set.
		EntrySet main = scope.getVariable("emailarticles.entries", EntrySet.class);
		if(main == null)
		{
			// There's no filter so just accept it
			return true;
		}
		else
		{
			if(main.contains(entry.getTractionId()))
				return true;
			else
				return false;
		}
	}

	private final boolean includeRelatedEntry(Scope scope)
	{
		Entry entry = scope.getCurrentEntry();
		if(entry == null)
			return false;
		
		// Without an "omitRelated" set every entry is accepted and nothing is added to "related".
		Set<TractionId> omitRelated = scope.getVariable("omitRelated", Set.class);

		if(omitRelated == null)
		{
			// There's no filter so just accept it
			return true;
		}
		else	// We have a filter
		{
			TractionId entryId = entry.getTractionId();
			if(omitRelated.contains(entryId))
				return false;
			else
			{
				// Adding here is a side effect of evaluating the condition, so the "related" set
				// grows with every accepted entry and evaluating twice is harmless only because
				// sets ignore duplicates.
				Set<TractionId> related = scope.getVariable("related", Set.class);
				if(related != null)
					related.add(entryId);
				return true;
			}
		}
	}
}
