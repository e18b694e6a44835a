/*
 * Base for configured store protocols; each subclass turns store session settings into the
 * matching MailStoreConnectionFactory through createMailStoreConnectionFactory.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;

public abstract class MailStoreProtocol extends ConfiguredElement {
	public MailStoreProtocol(Configuration config) {
		super(config);
	}
	
	public abstract MailStoreConnectionFactory createMailStoreConnectionFactory(MailStoreSessionSettings settings);
}
