/*
 * Maps the mbox store protocol to its connection factory: each call hands the given store session
 * settings to MboxStoreConnectionFactory.createInstance.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.Configuration;

public final class MboxStoreProtocol extends MailStoreProtocol {
	public MboxStoreProtocol(Configuration config) {
		super(config);
	}
	
	@Override
	public final MboxStoreConnectionFactory createMailStoreConnectionFactory(MailStoreSessionSettings settings) {
		return MboxStoreConnectionFactory.createInstance(settings);
	}
	
}
