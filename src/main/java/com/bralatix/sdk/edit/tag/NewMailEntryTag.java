package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.NewMailEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base class for tags supporting the creation of a new Traction email.
 */
public abstract class NewMailEntryTag<N extends NewMailEntry> extends NewEntryTag<N>
{
	/**
	 * Strategy used by setAddress so one helper can apply From, Reply-To and each recipient type;
	 * implementations may throw AddressException on unparsable input, which setAddress logs rather
	 * than propagates.
	 */
	@FunctionalInterface
	protected interface AddressesOperation
	{
		public void apply(NewMailEntry newMailEntry, String addresses) throws AddressException;
	}
	
    public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_FROM		= "edit.email.addressfield.from";
    public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_TO		= "edit.email.addressfield.to";
    public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_CC		= "edit.email.addressfield.cc";
    public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_BCC		= "edit.email.addressfield.bcc";
    public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_REPLYTO	= "edit.email.addressfield.replyto";
    public static final String VAR_EDIT_EMAIL_FORMAT				= "edit.email.format";	
    public static final String VAR_EDIT_EMAIL_FORMAT_LOCKED		    = "edit.email.format.locked";   
    public static final String VAR_EDIT_EMAIL_INCLUDE_LINKS         = "edit.email.include.links";
    
    
    /**
	 * Indicates if the option for including Traction links is locked for the current logged-in
	 * user when sending out an email.
	 * {@link #VAR_EDIT_EMAIL_INCLUDE_LINKS}
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_LINKS_LOCKED  = "edit.email.include.links.locked";
    	
	/**
	 * Indicates if the option for including Traction links when sending out an email should be shown to the
	 * user for selection.
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_LINKS_DISPLAY  = "edit.email.include.links.display";
		
	/**
	 * Name of the variable for an email configuration error.
	 */
	public static final String VAR_EDIT_EMAIL_CONFIGURATION_ERROR   = "edit.email.configurationerror";
	
	
	/**
	 * Applies the addresses only when they are non-blank, so null, empty or whitespace-only values
	 * leave the entry's existing value untouched. A parse failure is logged as a warning and
	 * swallowed, so one bad field never stops the remaining fields or the post.
	 */
	protected static final void setAddress(NewMailEntry newMailEntry, AddressesOperation operation, String addresses)
	{
		if (StringUtils.isNotBlank(addresses))
		{
			try
			{
				operation.apply(newMailEntry, addresses);
			}
			catch (AddressException e)
			{
				Debug.logWarning(Debug.sdltag, e, "Failed to set addresses " + addresses);
			}
		}
	}
	
	//=================================================================================================================
    /**
     * Create out a tag.
     */
    public NewMailEntryTag(Configuration config)
    {
    	super(config);
    }

	//=================================================================================================================
    // implementation of base class methods
    @Override final protected void modifyNewEntryCustom(final Scope scope, final EditFormData form, N newMailEntry)
    {
    	// Each address field is applied independently; a bad value in one (say CC) is logged and
    	// skipped while the others are still set.
    	setAddress(newMailEntry, NewMailEntry::setFrom, getFromAddress(scope, form, newMailEntry));
    	// The recipient type's applyMultiple is passed as the operation, so the TO, CC and BCC
    	// lines share one code path and differ only in the enum constant.
    	setAddress(newMailEntry, Message.SupportedRecipientType.TO::applyMultiple, getToAddresses(scope, form, newMailEntry));
    	setAddress(newMailEntry, Message.SupportedRecipientType.CC::applyMultiple, getCcAddresses(scope, form, newMailEntry));
    	setAddress(newMailEntry, Message.SupportedRecipientType.BCC::applyMultiple, getBccAddresses(scope, form, newMailEntry));
    	setAddress(newMailEntry, NewMailEntry::setReplyTo, getReplyToAddress(scope, form, newMailEntry));
    	
    	// Null means the form did not carry the field, so the entry keeps its own default format
    	// rather than being reset.
    	if (form.emailFormat != null)
    		newMailEntry.setMessageFormat(form.emailFormat);
   
    	// Same rule as the format: only an explicit form value overrides the entry's default.
    	if (form.emailIncludeTractionLinks != null)
    		newMailEntry.setIncludeTractionLinks(form.emailIncludeTractionLinks);    	
    	
    	// Subclass hook runs last so it sees, and may override, every address and option set
    	// above.
    	modifyNewMailEntry(scope, form, newMailEntry);
    }

    /**
     * Publishes the entry's resulting values back to the scope, read from the entry rather than
     * the form, so the page shows defaults and values filled in by the getters as well as what the
     * user typed.
     */
    @Override final protected void modifyScopeForSuccessCustom(final Scope scope, final EditFormData form, final N newMailEntry)
    {
        scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_FROM, newMailEntry.getFrom());    
        scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_TO, newMailEntry.getRecipients(Message.SupportedRecipientType.TO));
        scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_CC, newMailEntry.getRecipients(Message.SupportedRecipientType.CC));
        scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_BCC, newMailEntry.getRecipients(Message.SupportedRecipientType.BCC));    
        scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_REPLYTO, newMailEntry.getReplyTo());
        // Assumes getMessageFormat never returns null here; the enum name is lower-cased for the
        // page, e.g. a constant HTML becomes "html".
        scope.setVariable(VAR_EDIT_EMAIL_FORMAT, newMailEntry.getMessageFormat().name().toLowerCase());
        scope.putBooleanProperty(VAR_EDIT_EMAIL_FORMAT_LOCKED, newMailEntry.isMessageFormatLocked());
        scope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LINKS, newMailEntry.getIncludeTractionLinks());
        scope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LINKS_LOCKED, newMailEntry.isIncludeTractionLinksLocked());
        // Overridable; the base version always reports true.
        scope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LINKS_DISPLAY, includeLinksDislpay(scope, form, newMailEntry));
        
        modifyScopeForSuccessfulNewMailEntry(scope, form, newMailEntry);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Do some work on the scope for a successful post.
     * @param scope
     * @param form
     * @param newMailEntry
     */
    protected abstract void modifyScopeForSuccessfulNewMailEntry(final Scope scope, final EditFormData form, final N newMailEntry);
    
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Any additional settings for a newly created {@link NewMailEntry}, called after the base-class operations
     * have happened.
     * 
     * @param scope The SDL scope.
     * @param form Form data to apply.
     * @param newMailEntry The entry to update.
     */
    protected abstract void modifyNewMailEntry(Scope scope, EditFormData form, N newMailEntry);       
    
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * By default the include links display text is true. Override here if there is some rules governing when it should
     * be shown.
     * 
     * @param scope  The scope
     * @param form Form data to apply.
     * @param newMailEntry An unsent mail entry.
     * @return true if the include links checkbox should be shown to the user. 
     */
    protected boolean includeLinksDislpay(final Scope scope, final EditFormData form, N newMailEntry)
    {
    	// Default shows the include-links option to everyone; subclasses narrow it.
    	return true;
    }
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * By default there is no default recipient list.  Override here if you'd like to add some defaults.
     *
     * @param scope
     * @param form
     * @param newMailEntry
     * @return The default recipients for a given email out entry.
     * @see {@link NewMailEntry#getRecipients(SupportedRecipientType)}
     */
    protected String getDefaultToAddresses(Scope scope, EditFormData form, N newMailEntry)
    {
    	// Null means no default TO list, which setAddress treats as nothing to set.
    	return null;
    }
     
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Returns the form field to set the from address on the {@link NewMailEntry} to from the provided edit form.
     *
     * @param scope
     * @param form
     * @param newMailEntry
     * @return The value for the from address.
     */
    protected String getFromAddress(Scope scope, EditFormData form, N newMailEntry)
    {
    	// May be null or blank, in which case the entry's own From is kept.
    	return form.emailFrom;
    }

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Returns the form field to set the to address on the {@link NewMailEntry} to from the provided edit form.
     * 
     * @param scope
     * @param form
     * @param newMailEntry
     * @return The value for the to address.
     */
    protected String getToAddresses(Scope scope, EditFormData form, N newMailEntry)
    {
    	//if there's an override in the form, use it
    	if (form.emailTo != null)
    		return form.emailTo;    	
    	
    	//if the user hasn't come in with a value for TO, then we use the default addresses
    	return getDefaultToAddresses(scope, form, newMailEntry);                
    }
        
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Returns the form field to set the cc address on the {@link NewMailEntry} to from the provided edit form.
     * 
     * @param scope
     * @param form
     * @param newMailEntry
     * @return The value for the cc address.
     */
    protected String getCcAddresses(Scope scope, EditFormData form, N newMailEntry)
    {
    	// No default CC exists; only the form value is used.
    	return form.emailCc;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Returns the form field to set the bcc address on the {@link NewMailEntry} to from the provided edit form.
     * 
     * @param scope
     * @param form
     * @param newMailEntry
     * @return The value for the bcc address.
     */
    protected String getBccAddresses(Scope scope, EditFormData form, N newMailEntry)
    {
    	//if there's an override in the form, use it as the BCC 
    	if (form.emailBcc != null)
    		return form.emailBcc;

    	//if this is the first pass through, check if the user currently
    	//has send-me-a-copy enabled
    	if (!form.processed) 
        {
    		// Only on the first rendering (form not yet processed) is the user's send-me-a-copy
    		// preference consulted; after a post an absent BCC stays empty, so a user who cleared
    		// it is not re-added.
    		final Context context = scope.getContext();
    		// Preference key emailbccme, read as false when absent.
    		if (SimpleProperties.loadBoolean(context.getPersonal().getPreferences().getProperties(), "emailbccme", false))
    		{
        		return MailUtil.getPreferredEmailAddressWithFriendlyName(context, context.getUser());
    		}
        }
    	
    	//No value to set for BCC
    	return null;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Returns the form field to set the replyTo address on the {@link NewMailEntry} to from the provided edit form.
     * 
     * @param scope
     * @param form
     * @param newMailEntry
     * @return The value for the replyto address.
     */
    protected String getReplyToAddress(Scope scope, EditFormData form, N newMailEntry)
    {
    	//if there's an override in the form, use it as the reply-to. 
    	if (form.emailReplyTo != null)
    		return form.emailReplyTo;

    	//if this is the first pass through, use the current user's address
   		if (!form.processed) 
        {
   			// First rendering defaults Reply-To to the current user; once the form has been
   			// processed a missing value stays empty, so clearing the field sticks.
   			final Context context = scope.getContext();
            return MailUtil.getPreferredEmailAddressWithFriendlyName(context, context.getUser());
        }
    	
    	//No value to set for reply-to
    	return null;
    }
}
