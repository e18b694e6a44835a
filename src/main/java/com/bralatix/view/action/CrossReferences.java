/*
 * Adds a tool entry that redirects to the reference listing of the request's target. The display
 * shows the action only as a tool, and only when the current view has a main entry; it never
 * appears for items, entries or the view. The handler takes the target id from the request URL and
 * redirects to the references URL that the URL generator builds for it.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

public class CrossReferences extends ViewAction
{
	public CrossReferences(Configuration config)
	{
		super(config);
	}

	public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
	{
		return false;
	}

	@Override public ViewActionDisplay createActionDisplay(Context context)
	{
		return new CrossReferencesDisplay(context);
	}

	@Override public ViewActionHandler createActionHandler(Context context)
	{
		return new CrossReferencesHandler(context);
	}

	private final class CrossReferencesDisplay extends AbstractViewActionDisplay
	{
		CrossReferencesDisplay(Context context)
		{
			super(context);
		}

		@Override public int showToolMode()
		{
			// Returns 0 when the view has no main entry and -1 otherwise.
			if (context.getTractionView().getMainEntry() == null)
			{
				return 0;
			}
			return -1;
		}

		@Override public boolean showForItems()
		{
			return false;
		}

		@Override public boolean showForEntries()
		{
			return false;
		}

		@Override public boolean showForView()
		{
			return false;
		}
	}

	private final class CrossReferencesHandler extends AbstractViewActionHandler
	{
		CrossReferencesHandler(Context context)
		{
			super(context);
		}

		@Override public void execute() throws IOException
		{
			// The target id comes from the request URL, not from the view's main entry, which only
			// gates the tool display.
			TractionResponse res = context.getResponse();
			CTractionUrl url = context.getUrl();
			TractionUrlGenerator urlgen = url.getUrlGenerator();
			TractionId target = url.getTargetId();
			res.sendRedirect(urlgen.showReferences(target));
		}
	}
}
