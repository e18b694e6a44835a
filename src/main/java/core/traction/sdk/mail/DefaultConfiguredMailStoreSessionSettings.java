/*
 * Supplies mail store session settings from a mailbox property set plus server-wide defaults.
 * Creation normalizes the protocol name into two forms. The raw form ("pop" for POP) locates the
 * per-mailbox port and encryption, and the JavaMail base form ("pop3") locates the shared
 * timeouts. Host, user, password and folder come from top-level keys of the mailbox properties,
 * and the property-backed getters read on each call rather than caching. The enabled flag and
 * host/user completeness can be checked either as booleans or by a thrown
 * MailConfigurationException.
 */
package core.traction.sdk.mail;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.mail.SecurityMethod;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

public final class DefaultConfiguredMailStoreSessionSettings implements MailStoreSessionSettings {

    public static final DefaultConfiguredMailStoreSessionSettings createInstance( final boolean enabled,
            final GetProperty mailboxProps ) {
        // The protocol name comes from the mailbox's own "mailprotocol" key.
        return createInstance( enabled, mailboxProps, mailboxProps.getProperty( "mailprotocol" ) );
    }

    public static final DefaultConfiguredMailStoreSessionSettings
            createInstance( final boolean enabled, final GetProperty mailboxProps, final String protocolName ) {
        // Example: "pop" and "pop3" both yield raw "pop" and base "pop3". Any other name, such as
        // "imap", is used unchanged for both, and null stays null.
        return new DefaultConfiguredMailStoreSessionSettings( enabled,
                mailboxProps,
                getRawProtocolName( protocolName ),
                getJavaMailBaseProtocolName( protocolName ) );
    }

    private static final String getJavaMailBaseProtocolName( final String protocolName ) {
        if( RAW_PROTOCOL_NAME_POP.equals( protocolName ) ) return JAVAMAIL_BASE_PROTOCOL_NAME_POP3;
        return protocolName;
    }

    private static final String getRawProtocolName( final String protocolName ) {
        if( JAVAMAIL_BASE_PROTOCOL_NAME_POP3.equals( protocolName ) ) return RAW_PROTOCOL_NAME_POP;
        return protocolName;
    }

    private DefaultConfiguredMailStoreSessionSettings( final boolean enabled,
            final GetProperty rawProps,
            final String protocolName,
            final String javaMailBaseProtocolName ) {
        this.enabled = enabled;
        this.rawProps = rawProps;
        this.protocolName = protocolName;
        this.javaMailBaseProtocolName = javaMailBaseProtocolName;
    }

    private final String protocolName;
    private final String javaMailBaseProtocolName;
    private final boolean enabled;
    private final GetProperty rawProps;

    @Override
    public final String getProtocolName() {
        return protocolName;
    }

    @Override
    public final String getJavaMailBaseProtocolName() {
        return javaMailBaseProtocolName;
    }

    @Override
    public final String getHost() {
        return SimpleProperties.loadString( rawProps, "mailhost" );
    }

    @Override
    public final int getPort() {
        // Looked up under the "mail" namespace and then the raw-protocol namespace of the mailbox
        // properties, so a POP mailbox reads its port under "pop", not "pop3".
        return SimpleProperties.loadInt( mailboxPropsProtocolNamespace(), "port" );
    }

    @Override
    public final SecurityMethod getSecurityMethod() {
        // SecurityMethod.NONE is the fallback passed to fromMnemonic alongside the stored
        // encryption mnemonic.
        return SecurityMethod.fromMnemonic( SimpleProperties.loadString( mailboxPropsProtocolNamespace(),
                "encryption" ),
                SecurityMethod.NONE );
    }

    @Override
    public final boolean requiresAuthentication() {
        return true;
    }

    @Override
    public final String getUsername() {
        return SimpleProperties.loadString( rawProps, "mailuser" );
    }

    @Override
    public String getPassword() {
        return SimpleProperties.loadJournalEncrypted( rawProps, "mailpassword" );
    }

    @Override
    public final long getConnectionTimeoutMs() {
        // Timeouts are not per-mailbox. They come from the server's properties-with-defaults under
        // the base protocol name, so "pop" and "pop3" mailboxes share the "pop3" values.
        return SimpleProperties.loadLong( getSharedProtocolProperties(), "connectiontimeout" );
    }

    @Override
    public final long getTimeoutMs() {
        return SimpleProperties.loadLong( getSharedProtocolProperties(), "timeout" );
    }

    @Override
    public final GetProperty getOtherProperties() {
        return rawProps;
    }

    @Override
    public final boolean checkEnabledQ() {
        return enabled;
    }

    @Override
    public final void checkEnabledX( final Context context ) {
        if( !enabled ) throw new MailConfigurationException();
    }

    @Override
    public final boolean checkValidAndCompleteQ() {
        // Only host and username must be non-blank; password and port are not checked here.
        if( StringUtils.isBlank( getHost() ) ) return false;
        if( StringUtils.isBlank( getUsername() ) ) return false;
        return true;
    }

    @Override
    public final void checkValidAndCompleteX( final Context context ) {
        // Same checks as checkValidAndCompleteQ in the same order, so a missing host is reported
        // before a missing user name.
        if( StringUtils.isBlank( getHost() ) ) throw new MailConfigurationException( "No host specified for "
                + getProtocolName() + " authentication." );
        if( StringUtils.isBlank( getUsername() ) ) throw new MailConfigurationException( "No user name specified for "
                + getProtocolName() + " authentication." );
    }

    @Override
    public final String getMailboxName() {
        return SimpleProperties.loadString( rawProps, "mailfolder" );
    }

    private final GetProperty mailboxPropsProtocolNamespace() {
        return rawProps.getNamespace( "mail" ).getNamespace( protocolName );
    }

    private final GetProperty getSharedProtocolProperties() {
        return ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults()
                .getNamespace( "mail" ).getNamespace( javaMailBaseProtocolName );
    }

    private static final String JAVAMAIL_BASE_PROTOCOL_NAME_POP3 = "pop3";
    private static final String RAW_PROTOCOL_NAME_POP = "pop";

}
