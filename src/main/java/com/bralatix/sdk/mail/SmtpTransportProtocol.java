/*
 * Maps SMTP to its transport connection factory, passing the context and settings to
 * SmtpTransportConnectionFactory.createInstance with both boolean arguments set to false.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

public final class SmtpTransportProtocol extends MailTransportProtocol {
	public SmtpTransportProtocol(Configuration config) {
		super(config);
	}
	
	@Override
	public final MailTransportConnectionFactory createMailTransportConnectionFactory(Context context, MailTransportSessionSettings smtpSettings) {
		return SmtpTransportConnectionFactory.createInstance(context, false, false, smtpSettings);
	}
}
