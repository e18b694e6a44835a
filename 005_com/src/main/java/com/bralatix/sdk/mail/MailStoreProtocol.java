/*
 * Configured element that creates a mail store connection factory from mailbox settings.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.ConfiguredElement;

public abstract class MailStoreProtocol extends ConfiguredElement {
    public abstract MailStoreConnectionFactory createMailStoreConnectionFactory(MailStoreSessionSettings mailboxSettings);
}
