/*
 * Fetches template entries for a query tag by overriding the inherited parameter getters to supply
 * fixed values or defaults, then running the journal's template lookup. getEntrySet takes the
 * local request, marks a copy for draft preview, and holds the context in draft preview mode while
 * the lookup runs. The result goes into a SimpleEntrySet builder seeded with the original local
 * request. The entry class passed to the lookup comes from the tag's "entryClass" attribute,
 * resolved through the server configuration's entry class factory.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Gets {@code Template}s, which are returned as an {@code EntrySet}.
 */
public final class Templates extends Entries
{

	/**
	 * Constructor.
	 *
	 * @param config
	 *        the {@code Configuration}
	 */
	public Templates(final Configuration config)
	{
		super(config);
	}

	@Override
	protected final EntrySet getEntrySet(
		final Scope scope, final CJournalRequest stickyJreq, final CJournalRequest localJreq
	)
	{
		final Context context = scope.getContext();
		// The builder is seeded with the unmodified localJreq, while the lookup below uses the
		// draft-preview request.
		final SimpleEntrySet.Builder builder = SimpleEntrySet.builder(localJreq);
		final CJournalRequest jrequest = getModifiedJournalRequest(localJreq);
		// The context's mode change lasts only for this lookup, because the Resource is closed
		// when the try block exits.
		try (Resource modification = context.changeDraftPreviewMode(true))
		{
			builder.add(context.getJournal().getTemplates(jrequest, getCreatesEntryClass(scope)));
		}
		return builder.build();
	}

	/* Override some things to hard-code or provide defaults as needed */

	@Override
	protected final String getType(final Scope scope)
	{
		// Returns null for every scope and ignores any inherited type value.
		return null;
	}

	@Override
	protected final String getAuthorId(final Scope scope)
	{
		return Objects.toString(super.getAuthorId(scope), null);
	}

	@Override
	protected final String getProj(final Scope scope)
	{
		// A null inherited project becomes "*".
		return Objects.toString(super.getProj(scope), "*");
	}

	@Override
	protected final String getSlice(final Scope scope)
	{
		// The slice defaults to "all" only when both dates are blank. If either date is set, the
		// inherited slice is returned as-is, even when it is null.
		if (StringUtils.isBlank(getSdate(scope)) && StringUtils.isBlank(getEdate(scope)))
		{
			return Objects.toString(super.getSlice(scope), "all");
		}
		return super.getSlice(scope);
	}

	@Override
	protected final String getVolume(final Scope scope)
	{
		// A null inherited volume falls back to a one-character code, as does the comment volume
		// below.
		return Objects.toString(super.getVolume(scope), String.valueOf('t'));
	}

	@Override
	protected final String getCommentVolume(final Scope scope)
	{
		return Objects.toString(super.getCommentVolume(scope), String.valueOf('h'));
	}

	@Override
	protected final int getSort(final Scope scope)
	{
		// Worked example: an inherited value of -1 becomes 3, while 0 or 5 pass through unchanged.
		final int sortOrder = super.getSort(scope);

		// Fall back to sort order 3 when no sort order (-1) was given
		if (sortOrder == -1)
		{
			return 3;
		}
		return sortOrder;
	}

	@Override
	protected final String getSearch(final Scope scope)
	{
		// With no find value, a null search becomes "". Otherwise the inherited search is returned
		// untouched and may still be null.
		if (StringUtils.isBlank(getFind(scope)))
		{
			return StringUtils.defaultString(super.getSearch(scope));
		}
		return super.getSearch(scope);
	}

	private final CJournalRequest getModifiedJournalRequest(final CJournalRequest jrequest)
	{
		// Draft preview is set on the object returned by copy(), not on the argument.
		final JournalRequest jreq = jrequest.copy();

		// Make sure to get past any draft filters if there are any for the site
		jreq.setDraftPreviewMode(true);

		return jreq;
	}

	private final EntryClass getCreatesEntryClass(final Scope scope)
	{
		// The raw attribute value goes straight to the factory, with no check for a missing
		// attribute.
		return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(
			getAttributeValue("entryClass", scope)
		);
	}

}
