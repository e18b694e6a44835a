package com.bralatix.standardmeetings.view;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.view.SimpleEntryBlock;

/**
 * An entry block mechanism intended for use in the "dashboard" view of
 * a meeting profile.
 */
public final class MeetingDashboardEntryBlock extends SimpleEntryBlock
{

	public MeetingDashboardEntryBlock(Configuration config) {
		super(config);
	}
	/**
	 * All four checks must pass; they run in order and stop at the first that fails, so the
	 * cheaper property-based check runs first.
	 */
	@Override
	public final boolean shouldDisplay(CJournalRequest jreq, Entry entry, GetProperty block)
	{
		// apply some additional checks in addition to the standard block property based ones...
		if (shouldDisplayForTypeClassOrProperties(jreq, entry, block) && //
				shouldDisplayForVolume(jreq, entry) && //
				shouldDisplayForRenderer(jreq, entry) && //
				shouldDisplayForView(jreq, entry)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Filter on entry volume. Never shown in snippets, feed summaries or
	 * the 'f' and 's' volumes.
	 */
	protected final boolean shouldDisplayForVolume(CJournalRequest jrequest, Entry entry)
	{
		Scope scope = jrequest.getContext().getCurrentScope();

		if (TokenRenderer.isForSnippet(scope) || TokenRenderer.inFeedSummary(scope)) {
			return false;
		}

		// The request volume is a single character; 'f' and 's' are excluded, every other volume
		// passes.
		switch (jrequest.getVolume()) {
			case 'f':
			case 's':
				return false;

			default:
				return true;

		}
	}

	/**
	 * Filter on renderer. Only the "gwtrpc" renderer set is supported.
	 */
	protected final boolean shouldDisplayForRenderer(CJournalRequest jrequest, Entry entry)
	{
		// The name comparison is case-sensitive and a null renderer set name yields false.
		if ("gwtrpc".equals(jrequest.getRendererSet().getName())) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Filter on views that show this "widget". We blacklist types of
	 * views you definitely WONT want this stuff in.
	 */
	private final boolean shouldDisplayForView(CJournalRequest jrequest, Entry entry)
	{
		// A switch on a String throws NullPointerException if the configuration name is null.
		String viewName = jrequest.getContext().getViewAssembly().getConfiguration().getName();

		switch (viewName) {
			case "cal_details_":
				return false;

			default:
				return true;
		}
	}
}
