/*
 * Acts as a boolean scope tag that loads one journal entry identified by the current URL and puts
 * it into the scope for the children. The ID is taken from the "tractionid" parameter, then from
 * "fqid", and last from the URL's target ID. An invalid or missing ID, a missing entry, or a
 * journal or authentication error makes the tag false.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;

import java.util.ArrayList;
import java.util.List;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.query.tag.EntryTag;

/**
 * Load the entry given the Tractionid, which can be found
 * in the TractionUrl request data.
 *
 *
 */
public final class UrlEntry extends BooleanScopeTag
{
	public UrlEntry(Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope)
	{
		final TractionId entryId = getEntryId(scope);

		if (entryId == null || !entryId.isValid())
		{
			return false;
		}

		try
		{
			List<TractionId> entriesDisplayed = new ArrayList<>();

			// Registered before the fetch; modifyScopeForSingleEntry then receives the same list
			// object.
			Entries.setEntriesDisplayed(scope, entriesDisplayed);

			JournalRequest jreq = getJournalRequest(scope);
			Entry entry = scope.getContext().getJournal().getEntry(entryId, jreq);
			if (entry == null)
			{
				return false;
			}

			Entries.modifyScopeForSingleEntry(scope, entry, scope.getCurrentUrlGenerator(),
											  entriesDisplayed);

			// This is set only after the scope is filled, and its value differs from the
			// "extsearchresult" that the document tag sets.
			scope.setVariable("entries.type", "single");
			return true;
		}
		catch (JournalException | AuthenticationException e)
		{
			// Logged as an error, whereas the document tag logs at info level; the failure is
			// still reported as false and not thrown.
			Debug.logError(e, "Failed to load the entry " + entryId);
			return false;
		}
	}

	private final TractionId getEntryId(Scope scope)
	{
		final Context context = scope.getContext();
		final CTractionUrl url = context.getUrl();

		// First, check the tractionid parameter
		final TractionId fromSurfer = context.getRapidSelector().parseTractionId(SimpleProperties.loadString(url,
																			  "tractionid", null));

		// A parsed tractionid wins only if it is valid; an invalid one falls through to the fqid
		// check.
		if (fromSurfer != null && fromSurfer.isValid())
		{
			return fromSurfer;
		}

		// Then, try fully-qualified id parameter
		final long fqid = SimpleProperties.loadLong(url, "fqid", -1L);

		// A negative fqid, including the -1 passed as the default, skips to the target ID; zero is
		// accepted as an ID.
		if (fqid >= 0L)
		{
			return context.getSdkFactory().createTractionId(context, fqid);
		}

		// Finally, fall back to the URL's target ID
		return scope.getContext().getUrl().getTargetId();
	}

    private final JournalRequest getJournalRequest(Scope scope)
    {
    	return EntryTag.getNoChunkingTagAttributesJournalRequest(this, scope, "document", EntryFormat.class, true);
    }
}
