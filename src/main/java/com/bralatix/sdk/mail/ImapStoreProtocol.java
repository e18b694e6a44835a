/*
 * Maps the IMAP store protocol to its connection factory: each call hands the given store session
 * settings to ImapStoreConnectionFactory.createInstance.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.Configuration;

public final class ImapStoreProtocol extends MailStoreProtocol {
	public ImapStoreProtocol(Configuration config) {
		super(config);
	}
	
	@Override
	public final ImapStoreConnectionFactory createMailStoreConnectionFactory(MailStoreSessionSettings settings) {
		return ImapStoreConnectionFactory.createInstance(settings);
	}
	
}
