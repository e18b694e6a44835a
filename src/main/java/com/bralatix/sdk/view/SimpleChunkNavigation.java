/*
 * Derives paging state for a journal view from the request's form values and builds URLs for
 * moving between chunks of results. getInstance fixes the chunk size, offset, page count and
 * current chunk once; the link methods then shift that offset by whole chunks, and next-chunk
 * availability comes from the main journal request's hadMoreResults. resultCount is the only
 * mutable state, raised by countResult.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;

public final class SimpleChunkNavigation
	implements ChunkNavigation
{
	public static SimpleChunkNavigation getInstance(TractionView view)
	{
		Context context = view.getContext();

		boolean supportsShowAll = SimpleProperties.loadBoolean(view.getViewConfiguration(), "supportschunkshowall", false);

		FormParser fm = context.getFormParser();
		int chunkSize = NativeTypeConversion.stringToInt(fm.getChunkSize(), context.getPersonal().getPreferences().getDefaultChunkSize());
		// A non-positive size from the form falls back to the preference default, so a request
		// cannot ask for zero or negative chunks by itself.
		if (chunkSize <= 0)
		{
			chunkSize = context.getPersonal().getPreferences().getDefaultChunkSize();
		}
		int resultOffset;
		int pageCount;
		int currentChunkNumber;

		// Show-all needs both the view flag and the URL's chunkshowall flag, which getAllUrl sets;
		// it uses -1 as the size and collapses paging to one page at offset 0.
		if (supportsShowAll && SimpleProperties.loadBoolean(context.getUrl(), "chunkshowall", false))
		{
			chunkSize = -1;
			resultOffset = 0;
			pageCount = 1;
			currentChunkNumber = 1;
		}
		else
		{
			pageCount = NativeTypeConversion.stringToInt(fm.getNumPages(), 0);
			resultOffset = NativeTypeConversion.stringToInt(fm.getResultsOffset(), 0);
			// Chunks are numbered from 1: offset 40 with size 20 gives 40/20+1 = 3. The size guard
			// avoids dividing by zero if the preference default is itself non-positive.
			currentChunkNumber = chunkSize > 0 ? (resultOffset / chunkSize) + 1 : 1;
			// The form's page count is raised so it never falls below the current chunk, e.g. 0
			// pages at chunk 3 becomes 3.
			if (pageCount < currentChunkNumber)
			{
				pageCount = currentChunkNumber;
			}
		}

		return new SimpleChunkNavigation(context, supportsShowAll, chunkSize, resultOffset, pageCount, currentChunkNumber);
	}


	private final Context context;

	private final boolean supportsShowAll;

	private final int chunkSize;

	private final int resultOffset;

	private final int pageCount;

	private final int currentChunkNumber;

	private int resultCount = 0;

	private SimpleChunkNavigation(Context context, boolean supportsShowAll, int chunkSize, int resultOffset, int pageCount, int currentChunkNumber)
	{
		this.context = context;
		this.supportsShowAll = supportsShowAll;
		this.chunkSize = chunkSize;
		this.resultOffset = resultOffset;
		this.pageCount = pageCount;
		this.currentChunkNumber = currentChunkNumber;
	}

	public final int getChunkSize()
	{
		return this.chunkSize;
	}

	public final boolean showNextPrevLinks()
	{
		if (this.resultOffset > 0 || this.context.getTractionView().getMainJournalRequest().hadMoreResults())
		{
			return true;
		}

		return false;
	}

	public final boolean showAllLink()
	{
		return this.supportsShowAll;
	}

	public final String getNextChunkUrl(TractionUrl pagebase)
	{
		if (this.context.getTractionView().getMainJournalRequest().hadMoreResults())
		{
			return getChunkLink(pagebase, this.currentChunkNumber + 1, true);
		}
		else
		{
			return null;
		}
	}

	public final String getPreviousChunkUrl(TractionUrl pagebase)
	{
		if (this.resultOffset > 0)
		{
			return getChunkUrl(pagebase, this.currentChunkNumber - 1);
		}
		else
		{
			return null;
		}
	}

	public final String getChunkUrl(TractionUrl pagebase, int chunkNumber)
	{
		return getChunkLink(pagebase, chunkNumber, false);
	}

	public final String getAllUrl(TractionUrl pagebase)
	{
		if (this.supportsShowAll)
		{
			pagebase = pagebase.copy();
			SimpleProperties.saveInt(pagebase, "offset", 0);
			SimpleProperties.saveBoolean(pagebase, "chunkshowall", true);
			return pagebase.toString();
		}
		else
		{
			return null;
		}
	}

	public final int getCurrentChunkNumber()
	{
		return this.currentChunkNumber;
	}

	public final int getTotalChunkCount()
	{
		return this.pageCount;
	}

	public final int getResultCount()
	{
		return this.resultCount;
	}

	public final int getRequestedOffset()
	{
		return this.resultOffset;
	}

	public final void countResult()
	{
		this.resultCount++;
	}

	private final String getChunkLink(TractionUrl pageBaseUrl, final int targetChunkNumber, boolean includeLastResultId)
	{
		// Moves the offset by whole chunks from the current one: offset 40, size 20, current 3,
		// target 4 gives 60. A previous link from offset 10 gives 10-20 = -10, which the max below
		// clamps to 0.
		int pageStartOffset = this.resultOffset + ((targetChunkNumber - this.currentChunkNumber) * this.chunkSize);

		pageBaseUrl = pageBaseUrl.copy();
		pageBaseUrl.putIntProperty("offset", Math.max(pageStartOffset, 0));

		// Only next-chunk links pass true, adding the last result id as chunklastresultid when the
		// journal request reports one.
		if (includeLastResultId)
		{
			String lastResultId = this.context.getTractionView().getMainJournalRequest().getLastResultId();

			if (lastResultId != null)
			{
				pageBaseUrl.setParameter("chunklastresultid", lastResultId);
			}
		}

		return pageBaseUrl.toString();
	}
}
