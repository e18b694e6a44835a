/*
 * Base for configured transport protocols; subclasses build a MailTransportConnectionFactory from
 * a Context and transport session settings, unlike store protocols, which take settings alone.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;

public abstract class MailTransportProtocol extends ConfiguredElement {
	public MailTransportProtocol(Configuration config) {
		super(config);
	}
	
	public abstract MailTransportConnectionFactory createMailTransportConnectionFactory(Context context, MailTransportSessionSettings settings);
}
