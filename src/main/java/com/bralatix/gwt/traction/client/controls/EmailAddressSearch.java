/*
 * Suggest box for e-mail addresses backed by EmailAddressOracle; the factory methods and the
 * constructor replace a missing oracle or missing options with the e-mail search defaults.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.EmailAddress;

public final class EmailAddressSearch extends SimpleSuggestBox<EmailAddress, EmailAddressOracle>
{
    public static final EmailAddressSearch createDefaultInstance()
    {
        return createInstanceWithDefaultOptions(new EmailAddressOracle());
    }

    public static final EmailAddressSearch createInstanceWithDefaultOptions(EmailAddressOracle suggestions)
    {
        return createInstance(suggestions, SimpleSuggestBoxFactory.getOptionsForEmailAddressSearch(null));
    }

    public static final EmailAddressSearch createInstance(EmailAddressOracle suggestions, SimpleSuggestBoxOptions appearance)
    {
        return new EmailAddressSearch(suggestions, appearance);
    }

    private EmailAddressSearch(EmailAddressOracle suggestions, SimpleSuggestBoxOptions appearance)
    {
        // Null arguments are replaced here as well, so createInstance(null, null) is configured
        // like createDefaultInstance().
        super((suggestions == null) ? new EmailAddressOracle() : suggestions,
              (appearance == null) ? SimpleSuggestBoxFactory.getOptionsForEmailAddressSearch(null) : appearance);
    }
}
