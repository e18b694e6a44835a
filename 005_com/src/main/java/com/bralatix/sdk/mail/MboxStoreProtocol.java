/*
 * Mail store protocol that creates a new mbox connection factory, with its own JavaMail session,
 * for each settings object.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.Configuration;

import java.io.PrintWriter;

public final class MboxStoreProtocol extends MailStoreProtocol {
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }

    @Override
    public final MboxStoreConnectionFactory createMailStoreConnectionFactory(MailStoreSessionSettings mailboxSettings) {
        return MboxStoreConnectionFactory.createInstance(mailboxSettings);
    }
}
