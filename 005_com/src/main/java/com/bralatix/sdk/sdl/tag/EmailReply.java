/*
 * Builds the reply-by-email edit form. The wrapper takes one target entry from the form data and
 * asks the SDK factory for a MailReply on it. It fills the From, To, CC, BCC and Reply-To fields
 * from the form or from defaults, then exposes the results and any failure as scoped variables.
 * tryInit sets the error flags and reply, setupNewEntryData and setCustomVariables then read
 * reply, and setCustomErrorConditions reports the flags.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;

public class EmailReply extends NewArticle
{
	public EmailReply(Configuration config)
	{
		super(config);
	}


	public EditTagDataWrapper createEditTagDataWrapper(Scope s)
	{
		// Each call returns a new wrapper bound to this tag and the given scope.
		return new EmailReplyDataWrapper(this, s);
	}
	
	public class EmailReplyDataWrapper extends NewArticleDataWrapper
	{
		// placed in NewArticle context (new/edit/reply)
		public static final String VAR_EDIT_EMAILREPLY_TARGET = "edit.emailreply.target";

		/**
		 * Refers to the same object as the inherited ne once creation succeeds, and is not
		 * assigned when a failure is caught.
		 */
		protected MailReply reply;

		public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_FROM = "edit.email.addressfield.from";
		public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_TO = "edit.email.addressfield.to";
		public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_CC = "edit.email.addressfield.cc";
		public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_BCC = "edit.email.addressfield.bcc";
		public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_REPLYTO = "edit.email.addressfield.replyto";
		public static final String VAR_EDIT_EMAIL_FORMAT = "edit.email.format";
		public static final String VAR_EDIT_EMAIL_FORMAT_LOCKED = "edit.email.format.locked";
		public static final String VAR_EDIT_EMAIL_INCLUDELINKS = "edit.email.includelinks";
		public static final String VAR_EDIT_EMAIL_INCLUDELINKS_LOCKED = "edit.email.includelinks.locked";
		public static final String VAR_EDIT_EMAIL_CONFIGURATION_ERROR = "edit.email.configurationerror";

		public EmailReplyDataWrapper(EditTag edittag, Scope s)
		{
			super(edittag, s);
		}
		
		/**
		 * Set when the mail configuration prevents creating the reply, and published as
		 * edit.email.configurationerror.
		 */
		protected boolean emailconfigerror = false;
		
		protected void tryInit(Scope scope)
		{
			// All flags are reset first, so each call starts without errors left over from an
			// earlier one.
			emailconfigerror = false;
			notarget = false;
			unauthorized = false;
			invalidtarget = false;

			setTargets(scope);

			if (targets == null || targets.length == 0)
			{
				notarget = true;
			}
			else
			{
				try
				{
					// Only the first target is used, even if more are present.
					ne = reply = context.getSdkFactory().createMailReply(targets[0], getPostProject(), context);
				}
				catch (MailConfigurationException mce)
				{
					emailconfigerror = true;
				}
				catch (AuthenticationException ae)
				{
					// if denied="login" then redirect to the authentication page
					
					String denied = EmailReply.this.getAttributeValue("denied", scope, "error");
					// The bail happens only when denied is "login", with "error" as the default.
					// An IOException from bail is discarded, and unauthorized is set in either
					// case.
					if (denied.equals("login"))
					{
						try { ae.bail(scope.getContext()); } catch (IOException ioe) {}
					}

					unauthorized = true;
				}
				catch (JournalException je)
				{
					invalidtarget = true;
				}
			}
		}

		/**
		 * Only formdata.emailreplyid is consulted, and a null return means there is no target.
		 */
		protected TractionId[] getTargets(Scope scope)
		{
			// use only the new-style target
			
			if (formdata.emailreplyid != null)
			{
				return new TractionId[] {formdata.emailreplyid};
			}
			else
			{
				return null;
			}
		}
		
		protected void setupNewEntryData()
		{
			// The fields below are applied after the parent's setup, on the reply created in
			// tryInit.
			super.setupNewEntryData();
			
			// from
			if (formdata.emailfrom != null &&
					!"".equals(formdata.emailfrom.trim()))
			{
				try
				{
					reply.addFrom(formdata.emailfrom);
				}
				catch (AddressException ae)
				{
					// A bad address is logged and skipped, so one field's failure does not stop
					// the remaining fields from being set.
					Debug.logWarning(
						Debug.sdltag,
						ae,
						"Failed to set From field for EmailReply (" + formdata.emailfrom + ")");
				}
			}

			// to (recipient type 1)
			if (formdata.emailto != null)
			{
				// A blank To leaves the field empty. Only a null To falls back to the parent
				// entry's reply address below.
				if (!"".equals(formdata.emailto.trim()))
				{
					try
					{
						reply.addRecipients(formdata.emailto, 1);
					}
					catch (AddressException ae)
					{
						Debug.logWarning(
							Debug.sdltag,
							ae,
							"Failed to set To field for EmailReply (" + formdata.emailto + ")");
					}
				}
			}
			else
			{
				// use the email address of the parent entry as the default To
				
				String emailReplyAddressFromTarget = getEmailReplyAddress();
				// No default To is added when the target's reply address could not be read or is
				// blank.
				if (emailReplyAddressFromTarget != null && ! "".equals(emailReplyAddressFromTarget.trim())) {
					try {
						reply.addRecipients(emailReplyAddressFromTarget, 1);
					} catch (AddressException ae) {
						Debug.logWarning(Debug.sdltag, ae,
								"Failed to set To field for EmailReply (" + emailReplyAddressFromTarget + ")");
					}
				}

			}

			// cc (recipient type 2)
			if (formdata.emailcc != null &&
					!"".equals(formdata.emailcc.trim()))
			{
				try
				{
					reply.addRecipients(formdata.emailcc, 2);
				}
				catch (AddressException ae)
				{
					Debug.logWarning(
						Debug.sdltag,
						ae,
						"Failed to set CC field for EmailReply (" + formdata.emailcc + ")");
				}
			}
						
			// bcc (recipient type 3)
			if (formdata.emailbcc != null)
			{
				// As with To, a blank BCC means none, while a null BCC falls back to the user's
				// preference.
				if (!"".equals(formdata.emailbcc.trim()))
				{
					try
					{
						reply.addRecipients(formdata.emailbcc, 3);
					}
					catch (AddressException ae)
					{
						Debug.logWarning(
							Debug.sdltag,
							ae,
							"Failed to set BCC field for EmailReply (" + formdata.emailbcc + ")");
					}
				}
			}
			else
			{
				// use the preference for bcc if the form didn't pass in a value
				boolean bccme = SimpleProperties.loadBoolean(context.getUser().getUserPreferences().getProperties(context), "emailbccme", false);
				// The emailbccme preference defaults to false. When it is true, the user's own
				// preferred address is added as BCC.
				if (bccme)
				{
					String selfAddress = MailUtil.getPreferredEmailAddressWithFriendlyName(context, context.getUser());
					if (selfAddress != null) {
						try
						{
							reply.addRecipient(selfAddress, 3);
						}
						catch (AddressException ae)
						{
							Debug.logWarning(
								Debug.sdltag,
								ae,
								"Failed to set BCC field for EmailReply (" + selfAddress + ")");
						}
					}
				}
			}
			
			// replyto
			if (formdata.emailreplyto != null)
			{
				// A blank Reply-To means none, while null falls back to the current user's own
				// preferred address.
				if (!"".equals(formdata.emailreplyto.trim()))
				{
					try
					{
						reply.setReplyTo(formdata.emailreplyto);
					}
					catch (AddressException ae)
					{
						Debug.logWarning(
							Debug.sdltag,
							ae,
							"Failed to set Reply-To field for EmailReply (" + formdata.emailreplyto + ")");
					}
				}
			}
			else
			{
				String selfAddress = MailUtil.getPreferredEmailAddressWithFriendlyName(context, context.getUser());
				if (selfAddress != null)
				{
					try
					{
						reply.setReplyTo(selfAddress);
					}
					catch (AddressException ae)
					{
						Debug.logWarning(
							Debug.sdltag,
							ae,
							"Failed to set Reply-To field for EmailReply (" + selfAddress + ")");
					}
				}
			}
			
			// The format and link options are taken from the form on every call, with no fallback.
			reply.setMailFormat(formdata.emailformat);
			reply.setIncludeLinks(formdata.includelinks);
		}

		private final String getEmailReplyAddress() {
			try {
				// Reads the first target's entry. An authentication or journal failure yields
				// null, which leaves To empty.
				Entry firstReplyTarget = context.getJournal().getEntry(targets[0], context.getDefaultJournalRequest());
				return firstReplyTarget.getEmailReplyAddress().getAddressWithFriendlyName();
			} catch (AuthenticationException | JournalException e) {
			}
			return null;
		}
		
		/**
		 * Reads targets[0] and reply without null checks, so it needs a target and a created
		 * reply.
		 */
		protected void setCustomVariables(Scope scope)
		{
			super.setCustomVariables(scope);

			String projectname = targets[0].getProject().getName();
			int rec = targets[0].getEntry();
			// Project name and entry number are joined with no separator, e.g. project "dev" and
			// entry 42 give "dev42".
			scope.setVariable(VAR_EDIT_EMAILREPLY_TARGET, projectname + rec);

			// bit 1 marks a locked setting, bit 2 the include-links flag
			int format = reply.getMailFormat();
			// Bit 1 marks the format as locked. The whole integer, lock bit included, is published
			// as the format, so 5 yields format "5" and locked true.
			boolean formatlocked = ((format & 1) != 0);
			int includelinks = reply.getIncludeLinks();
			boolean includelinkslocked = ((includelinks & 1) != 0);

			scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_FROM, reply.getFrom());
			scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_TO, reply.getRecipients(1));
			scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_CC, reply.getRecipients(2));
			scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_BCC, reply.getRecipients(3));
			scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_REPLYTO, reply.getReplyTo());
			scope.setVariable(VAR_EDIT_EMAIL_FORMAT, Integer.toString(format));
			scope.setVariable(VAR_EDIT_EMAIL_FORMAT_LOCKED, Boolean.toString(formatlocked));
			// Include-links is bit 2 and its lock is bit 1. A value of 3 gives includelinks true
			// and locked true, while 2 gives true and unlocked.
			scope.setVariable(VAR_EDIT_EMAIL_INCLUDELINKS, Boolean.toString((includelinks & 2) != 0));
			scope.setVariable(VAR_EDIT_EMAIL_INCLUDELINKS_LOCKED, Boolean.toString(includelinkslocked));
		}

		protected void setCustomErrorConditions(Scope scope)
		{
			scope.setVariable("edit.unauthorized", Boolean.toString(unauthorized));
			scope.setVariable("edit.invalidtarget", Boolean.toString(invalidtarget));
			scope.setVariable("edit.notarget", Boolean.toString(notarget));
			if (notarget)
			{
				// With no target, the target variable is cleared to an empty string.
				scope.setVariable(VAR_EDIT_EMAILREPLY_TARGET, "");
			}
			else
			{
				if (invalidtarget)
				{
					// For an invalid target, the requested target's name is still published in the
					// same project-plus-number form.
					if (targets != null && targets.length > 0)
					{
						// we do this only if the target was specified wrong
						String projectname = targets[0].getProject().getName();
						int rec = targets[0].getEntry();
						scope.setVariable(VAR_EDIT_EMAILREPLY_TARGET, projectname + rec);
					}
				}
			}
			
			scope.setVariable(VAR_EDIT_EMAIL_CONFIGURATION_ERROR, Boolean.toString(emailconfigerror));
			// targeterased comes from the parent wrapper, and this tag only reports it.
			scope.setVariable("edit.erased", Boolean.toString(targeterased));
		}
	}
}
