/*
 * Mail store protocol that creates a new IMAP connection factory, with its own JavaMail session,
 * for each settings object.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.Configuration;

import java.io.PrintWriter;

public final class ImapStoreProtocol extends MailStoreProtocol {
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }

    @Override
    public final ImapStoreConnectionFactory createMailStoreConnectionFactory(MailStoreSessionSettings mailboxSettings) {
        return ImapStoreConnectionFactory.createInstance(mailboxSettings);
    }
}
