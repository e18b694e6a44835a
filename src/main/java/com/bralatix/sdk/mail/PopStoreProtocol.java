/*
 * Maps the POP store protocol to its connection factory: each call hands the given store session
 * settings to PopStoreConnectionFactory.createInstance.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.Configuration;

public final class PopStoreProtocol extends MailStoreProtocol {
	public PopStoreProtocol(Configuration config) {
		super(config);
	}
	
	@Override
	public final PopStoreConnectionFactory createMailStoreConnectionFactory(MailStoreSessionSettings settings) {
		return PopStoreConnectionFactory.createInstance(settings);
	}
	
}
