/*
 * Builds the URL for emailing a set of entries and exposes it as a redirect action.
 * getEmailArticlesUrl starts from the request URL, optionally carries a drafts setting into a
 * copy, and asks that URL's generator for the email URL of the targets. The display shows the
 * action for eligible entries and for the view, both only when the security manager permits
 * outgoing email. The handler simply redirects to the built URL.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;
import java.util.SequencedSet;

import org.apache.commons.lang3.StringUtils;

public class Email extends ViewAction
{
	public static final String getEmailArticlesUrl(Context context)
	{
		// The targets default to the standard targets of the current request.
		return getEmailArticlesUrl(context, getStandardUrlTargets(context));
	}

	public static final String getEmailArticlesUrl(Context context, SequencedSet<? extends TractionId> targets)
	{
		// Missing or empty targets only log a warning; a URL is still generated with them.
		if ( targets == null || targets.isEmpty() )
		{
			Debug.logWarning("No target entries specified for Email Articles action.");
		}
		CTractionUrl url = context.getUrl();
		TractionUrl modUrl = url.copy();
		// The copy keeps h_referer, but it replaces the original URL only when a drafts value is
		// given.
		modUrl.keepParameter("h_referer");
		// query draft usage params
		String useDrafts = SimpleProperties.loadString(url, "use_drafts", null);
		if (!StringUtils.isBlank(useDrafts))
		{
			// Example: use_drafts=yes in the request becomes drafts=yes, marked with
			// stickParameter, on the copy whose generator then builds the link.
			modUrl.setParameter("drafts", useDrafts);
			modUrl.stickParameter("drafts");
			url = modUrl;
		}
		return url.getUrlGenerator().email(targets);
	}

	protected class EmailDisplay extends AbstractViewActionDisplay
	{
		public EmailDisplay(Context context)
		{
			super(context);
		}

		@Override public final boolean showForItems()
		{
			return false;
		}

		@Override public boolean showForEntries()
		{
			return canEmail() && hasNormalActionEligibleTarget();
		}

		@Override public boolean showForView()
		{
			return canEmail();
		}

		@Override public int showToolMode()
		{
			// Returns 3 when email is permitted and 0 otherwise, unlike the -1 used by the profile
			// and references actions.
			return canEmail() ? 3 : 0;
		}

		protected final boolean canEmail()
		{
			return context.getSecurityManager().checkEmailOutQ();
		}

		@Override
		public String getItemDisplayName()
		{
			return getEntryDisplayName();
		}

		@Override
		public String getEntryDisplayName()
		{
			return getTargetEntryDisplayName("action_Email_entry", getToolDisplayName());
		}

		@Override
		public String getViewDisplayName()
		{
			return i18n.core("action_Email_view");
		}

		@Override
		public String getToolDisplayName()
		{
			return i18n.core("action_Email_tool");
		}
	}

	protected class EmailHandler extends RedirectViewActionHandler
	{
		public EmailHandler(Context context)
		{
			super(context);
		}

		@Override protected final String getRedirectUrl()
		{
			return getEmailArticlesUrl(context);
		}
	}

	public Email(Configuration config)
	{
		super(config);
	}

	public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
	{
		return false;
	}

	@Override
	public ViewActionDisplay createActionDisplay(Context context)
	{
		return new EmailDisplay(context);
	}

	@Override
	public ViewActionHandler createActionHandler(Context context)
	{
		return new EmailHandler(context);
	}
}
