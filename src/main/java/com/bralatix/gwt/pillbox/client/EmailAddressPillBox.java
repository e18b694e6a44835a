/*
 * Pill box for email addresses. Typed text, setValueData and expansion of user-typed items all go
 * through EmailAddress.resolveAddresses. A pill shows the address's display name, its value is the
 * long display form, and its tooltip is the bare address when that is not blank. The constructor
 * is private, so instances come only from the two factory methods, which use the shared default
 * provider.
 */
package com.bralatix.gwt.pillbox.client;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EmailAddress;
import com.bralatix.gwt.traction.client.controls.EmailAddressOracle;
import com.bralatix.gwt.traction.client.controls.EmailAddressSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.List;

public final class EmailAddressPillBox extends PillBox<EmailAddress, EmailAddressOracle, EmailAddressSearch> {

    /**
     * A single stateless provider shared by every instance made through the factories.
     */
    public static final DisplayValuePairProvider<EmailAddress> DEFAULT_EMAIL_DISPLAY_VALUE_PROVIDER = new DisplayValuePairProvider<EmailAddress>() {
        @Override
        public final String getDisplayText(EmailAddress p) {
            return p.getDisplayName();
        }

        @Override
        public final String getValue(EmailAddress p) {
            return p.getLongDisplay();
        }
    };

    public static final EmailAddressPillBox createDefaultInstance() {
        return createInstanceWithDefaultPairProvider(SimpleSuggestBoxFactory.createForEmailAddress());
    }

    public static final EmailAddressPillBox createInstanceWithDefaultPairProvider(EmailAddressSearch search) {
        return new EmailAddressPillBox(search, DEFAULT_EMAIL_DISPLAY_VALUE_PROVIDER);
    }

    private EmailAddressPillBox(EmailAddressSearch search, DisplayValuePairProvider<EmailAddress> pair) {
        super(search, pair);
        setAcceptOnBlur(true);
        addStyleName("pillbox-email");
    }

    @Override
    public List<EmailAddress> getTypedItems(String name) {
        return EmailAddress.resolveAddresses(name);
    }

    public final void setValueData(String value) {
        // Each address resolved from the string becomes a pill, in order; nothing is cleared
        // first.
        for (EmailAddress address : EmailAddress.resolveAddresses(value)) {
            add(address);
        }
    }

    @Override
    protected List<EmailAddress> getExpandedItemsForAdd(EmailAddress newItem) {
        // Items with no raw user input are not expanded. Otherwise the typed text is resolved
        // again and may yield several addresses in place of the one item.
        if (newItem.userInput == null) return null;
        return EmailAddress.resolveAddresses(newItem.userInput);
    }

    @Override
    protected Pill<EmailAddress> createNewPill(EmailAddress newItem) {
        Pill<EmailAddress> ret = super.createNewPill(newItem);
        String address = newItem.getAddress();
        // A blank address leaves the pill without a title.
        if (GwtUtil.isNotBlank(address)) ret.setTitle(address);
        return ret;
    }

}
