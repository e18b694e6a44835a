/*
 * A loop tag over email addresses that, for each current element, writes that address's parts into
 * the scope as variables. modifyScope passes the element to setCurrentEmailAddress, and subclasses
 * supply the addresses through getValues. setCurrentEmailAddress is public and static, so it can
 * also be called without a loop instance.
 */
package com.bralatix.sdk.mail.tag;

import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

abstract public class EmailAddressesTag extends SimpleIteratorLoopTag<EmailAddress> {

    /**
     * Each call to setCurrentEmailAddress sets all six of these keys, so every value left by the
     * previous element is overwritten.
     */
    private static final String VAR_EMAIL_ADDRESS_ADDRESS          = "emailaddress.address";
    private static final String VAR_EMAIL_ADDRESS_URL              = "emailaddress.url";
    private static final String VAR_EMAIL_ADDRESS_HAS_FRIENDLY_NAME= "emailaddress.hasfriendlyname";
    private static final String VAR_EMAIL_ADDRESS_FRIENDLY_NAME    = "emailaddress.friendlyname";
    private static final String VAR_EMAIL_ADDRESS_DISPLAY_NAME     = "emailaddress.displayname";
    private static final String VAR_EMAIL_ADDRESS_WITHFRIENDLYNAME = "emailaddress.withfriendlyname";

    /**
     * emailAddress must not be null, since getAddress is called on it first. The flag is stored as
     * the string "true" or "false", not as a boolean.
     */
    public static final void setCurrentEmailAddress(Scope scope, EmailAddress emailAddress) {

        String address = emailAddress.getAddress();
        scope.setVariable(VAR_EMAIL_ADDRESS_ADDRESS, address);
        scope.setVariable(VAR_EMAIL_ADDRESS_URL, emailAddress.getUrl());

        String friendlyName = emailAddress.getFriendlyName();
        // With no friendly name, the display and with-friendly-name variables fall back to the
        // bare address. The friendlyname variable is set to an empty string in this branch, so no
        // value left from an earlier address remains in the scope.
        if (friendlyName == null) {
            scope.setVariable(VAR_EMAIL_ADDRESS_HAS_FRIENDLY_NAME, String.valueOf(false));
            scope.setVariable(VAR_EMAIL_ADDRESS_FRIENDLY_NAME, "");
            scope.setVariable(VAR_EMAIL_ADDRESS_DISPLAY_NAME, address);
            scope.setVariable(VAR_EMAIL_ADDRESS_WITHFRIENDLYNAME, address);
        }
        else {
            // With a friendly name, the display name shows that name instead of the address, and
            // withfriendlyname takes the address's own combined form.
            scope.setVariable(VAR_EMAIL_ADDRESS_HAS_FRIENDLY_NAME, String.valueOf(true));
            scope.setVariable(VAR_EMAIL_ADDRESS_FRIENDLY_NAME, friendlyName);
            scope.setVariable(VAR_EMAIL_ADDRESS_DISPLAY_NAME, friendlyName);
            scope.setVariable(VAR_EMAIL_ADDRESS_WITHFRIENDLYNAME, emailAddress.getAddressWithFriendlyName());
        }
    }

    @Override
    protected void modifyScope(Scope scope, Iterable<? extends EmailAddress> values, EmailAddress current, int loopCounter) {
        // Only the current element is used; values and loopCounter are ignored, so the variables
        // depend on that one address alone.
        setCurrentEmailAddress(scope, current);
    }

    /**
     * Narrowed to Iterable<EmailAddress> and left abstract, so each concrete tag decides which
     * addresses to loop over.
     */
    @Override
    protected abstract Iterable<EmailAddress> getValues(Scope scope, Scope parentScope);

}
