/*
 * SMTP mail transport protocol whose factory method builds an SmtpTransportConnectionFactory from
 * the given session settings.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

import java.io.PrintWriter;

public final class SmtpTransportProtocol extends MailTransportProtocol {
    
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }

    @Override
    public final MailTransportConnectionFactory createMailTransportConnectionFactory(
            Context context, MailTransportSessionSettings sessionSettings) {
        
        // Passing false for forTesting means the enabled check always runs before the validity
        // check, and debug mode is not forced.
        return SmtpTransportConnectionFactory.createInstance(context, false, false, sessionSettings);
    }
}
