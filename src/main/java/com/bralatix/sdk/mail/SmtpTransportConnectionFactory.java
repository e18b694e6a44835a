package com.bralatix.sdk.mail;

import com.bralatix.sdk.Context;

import java.util.Properties;

import javax.mail.Session;

public final class SmtpTransportConnectionFactory extends AbstractTransportConnectionFactory {

    /**
     * This method creates an SMTP connection factory from the
     * standard SMTP transport settings.
     * 
     * @param context
     * @param forTesting
     * @param forceDebugMode
     * @return An SMTP transport connection factory for basic SMTP transport sessions
     * @throws MailConfigurationException
     */
    public static final SmtpTransportConnectionFactory createInstance(
            Context context, boolean forTesting, boolean forceDebugMode) 
        throws MailConfigurationException {
        
        return createInstance(context, forTesting, forceDebugMode, serverSettings().getSmtpSettings());
    }
    
    /**
     * Returns false only for testing by a server administrator, letting an admin test a disabled
     * configuration; validity is still always checked.
     */
    private static final boolean shouldCheckEnabled(Context context, boolean forTesting) {
        return !(
                   forTesting             // if we're testing...
                && context != null        // with a valid context...
                && context.getSecurityManager().checkServerAdminQ()  // which is a server administrator...
                );                        // then skip checking whether we are enabled.
    }
    
    public static final SmtpTransportConnectionFactory createInstance(
            Context context, boolean forTesting, boolean forceDebugMode, MailTransportSessionSettings smtpSettings) 
                    throws MailConfigurationException {

        if (shouldCheckEnabled(context, forTesting)) {
            smtpSettings.checkEnabledX(context);
        }
        // Validity is checked whether or not the enabled check was skipped.
        smtpSettings.checkValidAndCompleteX(context);

        // System properties serve as defaults and are not copied, so explicit settings put here
        // take precedence over JVM-wide mail properties.
        Properties rawConnectionProps = new Properties(System.getProperties());

        setBaseConnectionProperties(rawConnectionProps, smtpSettings);
        
        if (smtpSettings.requiresAuthentication()) {
            // The key uses getProtocolName(), e.g. "mail.smtp.auth", not the "smtps" JavaMail
            // name.
            rawConnectionProps.put(("mail." + smtpSettings.getProtocolName() + ".auth"), "true");
        }
        
        Session session = createSession(rawConnectionProps, forceDebugMode);
        
        return new SmtpTransportConnectionFactory(
                session, 
                smtpSettings
                );
    }
    
    private SmtpTransportConnectionFactory(Session session, MailTransportSessionSettings smtpSettings) {
        super(session, smtpSettings);
    }
}
