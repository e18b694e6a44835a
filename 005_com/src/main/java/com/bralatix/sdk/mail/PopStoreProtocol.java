/*
 * Plugs POP into the mail-store protocol abstraction; each createMailStoreConnectionFactory call
 * builds a new factory and Session from the given settings.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.Configuration;

import java.io.PrintWriter;

public final class PopStoreProtocol extends MailStoreProtocol {

    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }

    @Override
    public final PopStoreConnectionFactory createMailStoreConnectionFactory(
            MailStoreSessionSettings mailboxSettings) {
        return PopStoreConnectionFactory.createInstance(mailboxSettings);
    }

}
