/*
 * Builds connected JavaMail transports for sending mail from transport session settings.
 * createConnectedTransport first runs an optional mailbox login check. It then obtains the
 * transport for the configured protocol and connects it, while the security method's meter times
 * the connection. The result is a SimpleConnectedTransport, which times each send with that
 * security method's send meter and closes the transport on close. testConnection runs the same
 * path and closes the transport at once.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.util.Properties;
import java.util.function.Function;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * A partial implementation of {@link MailTransportConnectionFactory} that uses
 * the JavaMail library.
 */
public abstract class AbstractTransportConnectionFactory extends AbstractSessionConnectionFactory<MailTransportSessionSettings> implements MailTransportConnectionFactory {
    /**
     * Sets the namespaced transport.protocol property from the settings, then adds the shared base
     * session properties.
     */
    public static final void setBaseConnectionProperties(Properties rawSessionProps, MailTransportSessionSettings settings) {
        rawSessionProps.put(javaMailPropertiesNs("transport.protocol"), settings.getProtocolName());
        setBaseSessionProperties(rawSessionProps, settings);
    }
    
    /**
     * Null settings mean no pre-authentication is configured, and the check is skipped. Otherwise
     * the settings must be valid and complete before the server attempts a mailbox connection with
     * them.
     */
    public static final void doPreAuthenticationTest(MailStoreSessionSettings preAuthenticateMailboxSettings)
    throws javax.mail.MessagingException, MailConfigurationException {
        if (preAuthenticateMailboxSettings == null)
            return;
        preAuthenticateMailboxSettings.checkValidAndCompleteX();
        ServerConfiguration.getInstance().getServer().testConnectionX(preAuthenticateMailboxSettings);
    }
    
    public AbstractTransportConnectionFactory(Session session, MailTransportSessionSettings settings) {
        super(session, settings);
    }
    
    @Override
    public boolean isForExchange55() {
        // Reads the mail_for_exchange_55 flag from the server settings, which is false when
        // absent.
        return SimpleProperties.loadBoolean(serverSettings(), "mail_for_exchange_55", false);
    }
    
    @Override
    public final MimeMessage createMimeMessage(Function<Session, ? extends MimeMessage> messageCreator) {
        // The creator receives this factory's session, so the message uses the same session
        // properties as the transport.
        return messageCreator.apply(session);
    }
    
    public static final class SimpleConnectedTransport implements ConnectedTransport {
        public static final SimpleConnectedTransport createInstance(Transport transport, Meter sendMeter) {
            return new SimpleConnectedTransport(transport, sendMeter);
        }

        private final Transport transport;
        private final Meter sendMeter;

        private SimpleConnectedTransport(Transport transport, Meter sendMeter) {
            this.transport = transport;
            this.sendMeter = sendMeter;
        }

        @Override
        public final void close() {
            MailUtil.closeTransport(transport);
        }

        @Override
        public final void send(MimeMessage mimeMessage) throws javax.mail.MessagingException {
            // The timer covers only the sendMessage call and stops even when sending throws. The
            // message is sent to every recipient it lists.
            try (Resource runningTimer = sendMeter.getTimer().start()) {
                transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
            }
        }
    }
    
    public final ConnectedTransport createConnectedTransport() throws javax.mail.MessagingException {
        try {
            // A MessagingException from the pre-authentication check is wrapped with a message
            // saying it failed before sending.
            doPreAuthenticationTest(settings.getPreAuthenticationMailboxSettings());
        } catch (javax.mail.MessagingException e) {
            throw new javax.mail.MessagingException("Pre-send authentication failed.", e);
        }
        
        Transport transport = null;
        SecurityMethod security = settings.getSecurityMethod();
        try {
            transport = session.getTransport(settings.getJavaMailProtocolName());
            // Only the connect call is timed, and credentials are passed only when the settings
            // require authentication.
            try (Resource runningTimer = security.getTransportConnectMeter().getTimer().start()) {
                if (settings.requiresAuthentication()) {
                    transport.connect(settings.getHost(), settings.getUsername(), settings.getPassword());
                } else {
                    transport.connect();
                }
            }
        } catch (javax.mail.MessagingException | RuntimeException e) {
            // Closes the transport when obtaining or connecting it fails, so no half-open
            // connection is returned.
            MailUtil.closeTransport(transport);
            throw e;
        }
        return SimpleConnectedTransport.createInstance(transport, security.getSendMeter());
    }

    @Override
    public final void testConnection() throws javax.mail.MessagingException {
        // try-with-resources closes the connected transport right after the connection succeeds.
        try (ConnectedTransport tx = createConnectedTransport()) {
            Debug.mail.println("Successfully connected to the SMTP transport for ", this);
        }
    }
}
