/*
 * Redirects to the entries selected in the request URL. The display shows the action for entries
 * and the view but never for items, and it labels it with the configured display name or a
 * localised default. The handler picks the redirect from the selection size: the start page for
 * none, that entry for one, and a multi-entry page otherwise.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.util.SequencedSet;

public class ViewEntries extends ViewAction
{

	// +-------------------------------+
	// | Constructor                   |
	// +-------------------------------+

	public ViewEntries(Configuration config)
	{
		super(config);
	}

	// +------------------------+
	// | Factory methods        |
	// +------------------------+

	@Override
	public ViewActionDisplay createActionDisplay(Context context)
	{
		return new ViewEntriesDisplay(context);
	}

	@Override
	public ViewActionHandler createActionHandler(Context context)
	{
		return new ViewEntriesHandler(context);
	}

	// +-------------------+
	// | Display class     |
	// +-------------------+

	protected class ViewEntriesDisplay extends ViewAction.AbstractViewActionDisplay
	{
		public ViewEntriesDisplay(Context context)
		{
			super(context);
		}

		// +-------------------------------+
		// | Implementation                |
		// +-------------------------------+

		@Override
		public boolean showForItems() { return false; }

		@Override
		public boolean showForEntries() { return true; }

		@Override
		public boolean showForView() { return true; }

		@Override
		public String getItemDisplayName()
		{ return null; }

		@Override
		public String getEntryDisplayName()
		{
			// A configured display name overrides the localised default for entries.
			// getViewDisplayName follows the same rule with the view key.
			String displayName = getAction().getDisplayName();
			if (displayName == null)
				return i18n.core("action_ViewEntries_entry");
			else return displayName;
		}

		@Override
		public String getViewDisplayName()
		{
			String displayName = getAction().getDisplayName();
			if (displayName == null)
				return i18n.core("action_ViewEntries_view");
			else return displayName;
		}
	}

	// +--------------------+
	// | Handler class      |
	// +--------------------+

	protected class ViewEntriesHandler extends ViewAction.RedirectViewActionHandler
	{
		public ViewEntriesHandler(Context context)
		{
			super(context);
		}

		@Override
		protected final String getRedirectUrl()
		{
			// Three selected entries give the multipleEntries URL. An empty selection goes to the
			// user's start page rather than failing.
			SequencedSet<? extends TractionId> targets = context.getUrl().getEntriesSelected();
			TractionUrlGenerator gen = context.getUrl().getUrlGenerator();
			String redirectUrl;
			switch ( targets.size() )
			{
			case 0:
				redirectUrl = gen.startpage(context);
				break;
			case 1:
				redirectUrl = gen.singleEntry( targets.getFirst() );
				break;
			default:
				redirectUrl = gen.multipleEntries(targets);
				break;
			}
			return redirectUrl;
		}
	}
}
