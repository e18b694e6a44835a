package com.bralatix.sdk.mail.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

/**
 * Loop tag that exposes each email address of its values to the body through the emailaddress.*
 * scope variables.
 */
public abstract class EmailAddressesTag extends
		SimpleIteratorLoopTag<EmailAddress> {

	private static final String VAR_EMAIL_ADDRESS_ADDRESS = "emailaddress.address";
    private static final String VAR_EMAIL_ADDRESS_URL = "emailaddress.url";
    private static final String VAR_EMAIL_ADDRESS_HAS_FRIENDLY_NAME = "emailaddress.hasfriendlyname";
    private static final String VAR_EMAIL_ADDRESS_FRIENDLY_NAME = "emailaddress.friendlyname";
    private static final String VAR_EMAIL_ADDRESS_DISPLAY_NAME = "emailaddress.displayname";
    private static final String VAR_EMAIL_ADDRESS_WITHFRIENDLYNAME = "emailaddress.withfriendlyname";
    
    /**
     * Sets up existing scope with given email address.  This is meant to be 
     * reused by other implementations, as not every implementer will 
     * want to use an instance of this class.
     * @param scope
     * @param address
     */
    public static final void setCurrentEmailAddress(Scope scope, EmailAddress address) {
		// The address is reused as the display text whenever there is no friendly name.
		final String emailAddress = address.getAddress();
		
		scope.setVariable(VAR_EMAIL_ADDRESS_ADDRESS, emailAddress);
		scope.setVariable(VAR_EMAIL_ADDRESS_URL, address.getUrl());

		final String friendlyName = address.getFriendlyName();
		// Without a friendly name, emailaddress.friendlyname is set to an empty string, so no value
		// left from an earlier iteration in the same scope remains; hasfriendlyname tells the two
		// cases apart.
		if(friendlyName == null) {
		    // Boolean flags are stored as the strings "true" and "false".
		    scope.setVariable(VAR_EMAIL_ADDRESS_HAS_FRIENDLY_NAME, String.valueOf(false));
		    scope.setVariable(VAR_EMAIL_ADDRESS_FRIENDLY_NAME, "");
		    scope.setVariable(VAR_EMAIL_ADDRESS_DISPLAY_NAME, emailAddress); 
		    scope.setVariable(VAR_EMAIL_ADDRESS_WITHFRIENDLYNAME, emailAddress);
		}
		else {
		    scope.setVariable(VAR_EMAIL_ADDRESS_HAS_FRIENDLY_NAME, String.valueOf(true));
		    scope.setVariable(VAR_EMAIL_ADDRESS_FRIENDLY_NAME, friendlyName);
            scope.setVariable(VAR_EMAIL_ADDRESS_DISPLAY_NAME, friendlyName);
    		scope.setVariable(VAR_EMAIL_ADDRESS_WITHFRIENDLYNAME, address.getAddressWithFriendlyName());
		}
	}

	public EmailAddressesTag(Configuration config) {
		super(config);
	}

	@Override
	protected abstract Iterable<EmailAddress> getValues(Scope scope,
			Scope parentScope);
	
	@Override
	protected void modifyScope(Scope scope, Iterable<? extends EmailAddress> values, EmailAddress current, int loopCounter) {
		setCurrentEmailAddress(scope, current);
	}

}
