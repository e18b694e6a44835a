package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.NewMailEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for tags that set up and manipulate {@link NewMailEntry} new email
 * drafts.
 * 
 * @param <N> the type of new email draft to create and manipulate.
 */
public abstract class NewMailEntryTag<N extends NewMailEntry> extends NewEntryTag<N> {
	
	/**
	 * Scope variable names under which the draft's address fields are exposed after a successful
	 * load; each holds the value read back from the draft, not the raw form input.
	 */
	public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_FROM = "edit.email.addressfield.from";
	public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_TO = "edit.email.addressfield.to";
	public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_CC = "edit.email.addressfield.cc";
	public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_BCC = "edit.email.addressfield.bcc";
	public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_REPLYTO = "edit.email.addressfield.replyto";
	
	/**
	 * The name of the message format, in lower case.
	 */
	public static final String VAR_EDIT_EMAIL_FORMAT = "edit.email.format";
	
	/**
	 * Boolean, true if the content format is locked.
	 */
	public static final String VAR_EDIT_EMAIL_FORMAT_LOCKED = "edit.email.format.locked";
	
	/**
	 * Boolean, true if the email should include traction links.
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_LINKS = "edit.email.include.links";

	/**
	 * Boolean, true if the control to indicate whether links should be included should be displayed.
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_LINKS_DISPLAY = "edit.email.include.links.display";

	
	/**
	 * Boolean, true if the include-links setting is locked.
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_LINKS_LOCKED = "edit.email.include.links.locked";
	
	/**
	 * Scope variable name reserved for reporting a mail configuration error; nothing in this class
	 * sets it.
	 */
	public static final String VAR_EDIT_EMAIL_CONFIGURATION_ERROR = "edit.email.configurationerror";
	
	/**
	 * Helper function to set an address in the given operation, handling the exception
	 * when the operation fails.
	 * 
	 * @param newMailEntry the NewMailEntry
	 * @param operation the operation which is a method on NewMailEntry or one of the
	 *                  enumeration constants in SupportedRecipientType which take in both
	 *                  the NewMailEntry as well as the string representation of the addresses
	 * @param addresses the addresses to set
	 */
	protected static final void setAddress(NewMailEntry newMailEntry, AddressesOperation operation, String addresses) {
		// Blank or null input leaves the draft's existing value untouched, so a default applied
		// earlier is not cleared by an empty form field.
		if (StringUtils.isNotBlank(addresses)) {
			try {
				operation.apply(newMailEntry, addresses);
			} catch (final AddressException e) {
				Debug.logWarning(Debug.sdltag, e, "Failed to set addresses " + addresses);
			}
		}
	}
	
	@Override
	protected final void modifyNewEntryCustom(Scope activeScope, EditFormData formData,
			N newMailEntry) {
		
		// Each field is set independently, so one bad address list does not stop the later ones.
		// Subclasses change the source of each value through the get*Address hooks below.
		setAddress(newMailEntry, NewMailEntry::setFrom, getFromAddress(activeScope, formData, newMailEntry));
		setAddress(newMailEntry, Message.SupportedRecipientType.TO::applyMultiple, getToAddresses(activeScope, formData, newMailEntry));
		setAddress(newMailEntry, Message.SupportedRecipientType.CC::applyMultiple, getCcAddresses(activeScope, formData, newMailEntry));
		setAddress(newMailEntry, Message.SupportedRecipientType.BCC::applyMultiple, getBccAddresses(activeScope, formData, newMailEntry));
		setAddress(newMailEntry, NewMailEntry::setReplyTo, getReplyToAddress(activeScope, formData, newMailEntry));

		// Null means the form did not submit a format, so the draft keeps its own default.
		if (formData.emailFormat != null) {
			newMailEntry.setMessageFormat(formData.emailFormat);
		}
		
		// A null Boolean means the form did not submit the setting, so the draft's default is
		// kept.
		if (formData.emailIncludeTractionLinks != null) {
			newMailEntry.setIncludeTractionLinks(formData.emailIncludeTractionLinks);
		}
		
		// Runs last so subclasses see, and may override, the common mail fields already set.
		modifyNewMailEntry(activeScope, formData, newMailEntry);
	}

	/**
	 * Hook for subclasses to apply their own changes to the mail entry,
	 * called after the common mail fields have been set.
	 */
	protected abstract void modifyNewMailEntry(Scope activeScope, EditFormData formData,
			N newMailEntry);

	/**
	 * Values are read back from the draft rather than the form, so the page shows what the draft
	 * actually accepted, including defaults and dropped invalid addresses.
	 */
	@Override
	protected final void modifyScopeForSuccessCustom(Scope activeScope, EditFormData formData, N newMailEntry) {
		activeScope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_FROM, newMailEntry.getFrom());
		activeScope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_TO, newMailEntry.getRecipients(Message.SupportedRecipientType.TO));
		activeScope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_CC, newMailEntry.getRecipients(Message.SupportedRecipientType.CC));
		activeScope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_BCC, newMailEntry.getRecipients(Message.SupportedRecipientType.BCC));
		activeScope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_REPLYTO, newMailEntry.getReplyTo());
		// Assumes the draft always has a message format; a null format would throw here.
		activeScope.setVariable(VAR_EDIT_EMAIL_FORMAT, newMailEntry.getMessageFormat().name().toLowerCase());
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_FORMAT_LOCKED, newMailEntry.isMessageFormatLocked());
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LINKS, newMailEntry.getIncludeTractionLinks());
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LINKS_LOCKED, newMailEntry.isIncludeTractionLinksLocked());
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LINKS_DISPLAY, includeLinksDislpay(activeScope, formData, newMailEntry));
		
		modifyScopeForSuccessfulNewMailEntry(activeScope, formData, newMailEntry);
	}

	/**
	 * Hook in {@link #modifyScopeForSuccessCustom(Scope, EditFormData, NewMailEntry)} that expects subclasses
	 * to set their specific scope variables.
	 * 
	 * @param activeScope the scope
	 * @param formData the form bean
	 * @param newMailEntry the mail entry
	 */
	protected abstract void modifyScopeForSuccessfulNewMailEntry(Scope activeScope, EditFormData formData,
			N newMailEntry);

	/**
	 * Whether to show the include-links control; shown by default, subclasses may consult user
	 * preferences instead.
	 */
	protected boolean includeLinksDislpay(Scope activeScope, EditFormData formData, N newMailEntry) {
		return true;
	}
	
	/**
	 * Fallback for the To field, used only when the form supplied no value; null means no default.
	 */
	protected String getDefaultToAddresses(Scope activeScope, EditFormData formData, N newMailEntry) {
		return null;
	}
	
	protected String getFromAddress(Scope activeScope, EditFormData formData, N newMailEntry) {
		return formData.emailFrom;
	}
	
	protected String getToAddresses(Scope activeScope, EditFormData formData, N newMailEntry) {
		// An explicit value, even an empty string, wins over the default; only a null emailTo
		// falls back.
		return (formData.emailTo != null) ? formData.emailTo : getDefaultToAddresses(activeScope, formData, newMailEntry);
	}
	
	protected String getCcAddresses(Scope activeScope, EditFormData formData, N newMailEntry) {
		return formData.emailCc;
	}
	
	protected String getBccAddresses(Scope activeScope, EditFormData formData, N newMailEntry) {
		// An explicit form value, even blank, suppresses the bcc-me default.
		if (formData.emailBcc != null) {
			return formData.emailBcc;
		}
		
		// Default to BCCing the user if they've requested it
		if (!formData.processed) {
			final Context context = activeScope.getContext();
			final GetProperty props = context.getPersonal().getPreferences().getProperties();
			// The preference defaults to false when unset.
			if (SimpleProperties.loadBoolean(props, "emailbccme", false)) {
				return MailUtil.getPreferredEmailAddressWithFriendlyName(context, context.getUser());
			}
		}
		
		return null;
	}
	
	protected String getReplyToAddress(Scope activeScope, EditFormData formData, N newMailEntry) {
		if (formData.emailReplyTo != null) {
			return formData.emailReplyTo;
		}
	
		// Default to the user explicitly on the reply-to field
		if (!formData.processed) {
			final Context context = activeScope.getContext();
			return MailUtil.getPreferredEmailAddressWithFriendlyName(context, context.getUser());
		}
		return null;
	}
	
	/**
	 * Setter taking a draft and an address string, so both NewMailEntry methods and recipient-type
	 * constants can be passed to setAddress.
	 */
	@FunctionalInterface
	protected static interface AddressesOperation {
		void apply(NewMailEntry newMailEntry, String addresses) throws AddressException;
	}
}
