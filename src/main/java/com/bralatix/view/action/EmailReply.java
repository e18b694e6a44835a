/*
 * Specializes the comment action into an email reply. The display reuses the comment display but
 * switches the view type to "emailreply", uses the entry class's email-reply form and sizes its
 * window from the modern email window settings. It also tags the GWT properties with the replied
 * entry's fqid. Visibility requires both server-wide outgoing email and canEmailReply; the handler
 * redirects to the forwarded view URL, and the static url helper builds the same kind of link for
 * a given target.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public class EmailReply extends Comment {
	
	/**
	 * Configuration key names passed to findWindowFeatures for the email window's features, width
	 * and height.
	 */
	public static final String MODERN_EMAIL_WINDOW_FEATURES = "modern_email_window_features";
	public static final String MODERN_EMAIL_WINDOW_WIDTH    = "modern_email_window_width";
	public static final String MODERN_EMAIL_WINDOW_HEIGHT   = "modern_email_window_height";

	private final class EmailReplyViewRedirectHandler extends RedirectViewActionHandler
	{
		EmailReplyViewRedirectHandler(Context context)
		{
			super(context);
		}

		@Override protected final String getRedirectUrl()
		{
			// Forwards to the "emailreply" view type, the same one getNewViewType returns.
			return getForwardActionToViewUrl("emailreply").toString();
		}
	}
	
	protected class EmailReplyDisplay extends Comment.Display {

		public EmailReplyDisplay(Context context) {
			super(context);
		}
		
		@Override
		public boolean showForEntries() {
			return (context.getServer().checkOutgoingEmailEnabledQ() && canEmailReply());
		}
		
		@Override
		public int showToolMode()
		{
			// Same condition as showForEntries, returning 1 when it holds and 0 otherwise.
			return (context.getServer().checkOutgoingEmailEnabledQ() && canEmailReply()) ? 1 : 0;
		}

		
		@Override
		protected void modifyNormalGwtActionPropertiesForReplyTarget(GetPutProperty gwtActionProps)
		{
			// Replaces the inherited reply-target properties with just the fqid of the entry being
			// replied to, under its own key.
			SimpleProperties.saveLong(gwtActionProps, "emailreply_fqid", getEntry().getTractionId().getFqid());
		}

		@Override
		public String getItemDisplayName()
		{
			return null;
		}

		@Override
		public String getEntryDisplayName()
		{
			return i18n.core("action_EmailReply_entry");
		}

		@Override
		public String getViewDisplayName()
		{
			return i18n.core("action_EmailReply_view");
		}


		@Override
		public String getToolDisplayName()
		{
			return i18n.core("action_EmailReply_tool");
		}

		@Override
		protected String getNewViewType()
		{
			return "emailreply";
		}

		@Override
		protected FormFactory getFormFactory(EntryClass entryClass)
		{
			return entryClass.getEmailReplyFormFactory();
		}
		
		@Override
		public String getTIPNewUrl() {
			return null;
		}
		
		@Override public String getWindowFeatures()
		{
			return findWindowFeatures(context.getUserAgent(), MODERN_EMAIL_WINDOW_FEATURES, MODERN_EMAIL_WINDOW_WIDTH, MODERN_EMAIL_WINDOW_HEIGHT);
		}
		
		protected boolean canEmailReply() {
			// The user-level checks come before getEntry, so a visitor or a user who may not
			// author is refused without an entry lookup.
			final User currentUser = context.getUser();
			
			/* anon users can't send email */
			if(currentUser.isVisitor())
				return false; 
			
			/* if we can't create for itself, we can't create for others */
			
			if (!context.getSecurityManager().checkAuthorQ(null))
				return  false;
			
			Entry entry = getEntry();
			/* we need an entry */
			if (entry == null)
				return false;
						
			/* we need to be allowed to post comments in the entry's project */
			if (!context.getSecurityManager().checkPostCommentQ(entry.getTractionId().getProject()))
				return false;

			/* only comment on entries that are action window targets */
			if (!entry.getEntryClass().isNormalActionTarget())
				return false;
			
			return true ;
		}
		
	}
	
	public EmailReply(Configuration config)
	{
		super(config);
	}

	@Override
	public ViewActionDisplay createActionDisplay(Context context)
	{
		return new EmailReplyDisplay(context);
	}
	

	@Override
	public ViewActionHandler createActionHandler(Context context)
	{
		// Execution is a redirect to the emailreply view.
		return new EmailReplyViewRedirectHandler(context);
	}


	public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
	{
		return false;
	}
	
	/**
	 * Builds an emailreply view link for a target; curentry gets the id's toString unchanged,
	 * unlike the lowercased value CreateEntryShare stores.
	 */
	public final static String url(final TractionUrl url, TractionId target) {
		// Works on a copy so the caller's URL keeps its own type and parameters.
		TractionUrl work = url.copy();
		// set the correct view type
		work.setType("emailreply");
		// set query string
		work.setParameter("curentry", target.toString());
		// return the URL
		return work.toString();
	}
}
