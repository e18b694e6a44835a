package com.bralatix.sdk.mail;

import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;
import java.util.Properties;

import javax.mail.Session;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for factory used to generate connections for either sending or receiving messages.
 */
public abstract class AbstractSessionConnectionFactory<S extends SessionSettings> implements SessionConnectionFactory {
	public static final String JAVAMAIL_PROPERTY_NAMESPACE = "mail";
	
	/**
	 * Maps a protocol name into the JavaMail "mail." namespace, so a protocol name of "imap"
	 * yields keys such as "mail.imap.host".
	 */
	public static final String javaMailPropertiesNs(String protocolId) {
		return SimplePropertyNameMapper.ns(JAVAMAIL_PROPERTY_NAMESPACE, protocolId, '.');
	}
	
	protected static final ServerSettings serverSettings() {
		return ServerConfiguration.getInstance().getServer().getSettings();
	}
	
	/**
	 * Populate the given {@link Properties} instance with the properties in the provided {@link SessionSettings} object that 
	 * are common across all types of connections (e.g., protocol,  host, port, etc.).
	 * 
	 * @param rawSessionProps The {@link Properties} instance to be populated.
	 * @param settings The {@link SessionSettings} object providing the property values and protocol information necessary 
	 * 		for populating the desired properties.
	 */
	public static final void setBaseSessionProperties(Properties rawSessionProps, SessionSettings settings) {
		// All keys below are written under "mail.<protocol>." for the protocol named by the
		// settings, so settings for one protocol never touch another's keys.
		GetPutProperty javaMailProtocolProps = 
				SimpleProperties.asGetPutProperty(rawSessionProps).getNamespace(javaMailPropertiesNs(settings.getJavaMailProtocolName()), '.');
		String host = settings.getHost();
		// A blank host leaves any existing host key in place rather than writing an empty value.
		if (StringUtils.isNotBlank(host)) {
			javaMailProtocolProps.putProperty("host", host);
		}
		// Port and both timeouts are always written, as decimal strings, because Properties values
		// read by JavaMail are strings.
		javaMailProtocolProps.putProperty("port", Integer.toString(settings.getPort()));
		javaMailProtocolProps.putProperty("connectiontimeout", Long.toString(settings.getConnectionTimeoutMs()));
		javaMailProtocolProps.putProperty("timeout", Long.toString(settings.getTimeoutMs()));
		
		GetPutProperty starttlsProps = javaMailProtocolProps.getNamespace("starttls", '.');
		// STARTTLS is both enabled and required, so a server that does not offer it fails the
		// connection instead of falling back to plain text.
		if (settings.getSecurityMethod() == SecurityMethod.STARTTLS) {
			starttlsProps.putProperty("enable", "true");
			starttlsProps.putProperty("required", "true");
		} else { 
			// Only "enable" is removed; a leftover "required" key stays in place when the same
			// Properties instance is reused.
			starttlsProps.removeProperty("enable");
		}
	}
	
	/**
	 * Creates a new JavaMail {@link Session} object with the given session properties.
	 * 
	 * @param sessionProperties The session properties that will be associated with the resulting {@link Session} object.
	 * 
	 * @return The newly created {@link Session} object. The debugging mode will be initialized based on whether debugging
	 * 		for the "mailserver" topic has been enabled via {@link Debug}.
	 */
	public static final Session createSession(Properties sessionProperties) {
		return createSession(sessionProperties, false);
	}
	
	/**
	 * Creates a new JavaMail {@link Session} object with the given session properties.
	 * 
	 * @param sessionProperties The session properties that will be associated with the resulting {@link Session} object.
	 * @param forceDebugging If <code>true</code>, the debugging mode for the resulting {@link Session} will be enabled
	 * 		regardless of the state of the "mailserver" {@link Debug} topic. If <code>false</code>, the debugging mode 
	 * 		for the result {@link Session} will be enabled iff the "mailserver" {@link Debug} topic is enabled.
	 * 
	 * @return The newly created {@link Session} object.
	 */
	public static final Session createSession(Properties sessionProperties, boolean forceDebugging) {
		// Debugging is set after creation, so it applies to this session alone and not to any
		// other session built from the same properties.
		Session session = Session.getInstance(sessionProperties);
		session.setDebug(forceDebugging || Debug.mailserver.enabled());
		return session;
	}
	
	protected final Session session;
	protected final S settings;
	
	public AbstractSessionConnectionFactory(Session session, S settings) {
		this.session = session;
		this.settings = settings;
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.mail.SessionConnectionFactory#canUseToConnect()
	 */
	@Override
	public final boolean canUseToConnect() {
		// Only checks that the values are present; a blank host or empty credentials still pass.
		// Username and password are checked only when the settings require authentication.
		return (
			settings.getJavaMailProtocolName() != null
			&& settings.getHost() != null
			&& (
				!settings.requiresAuthentication() 
				|| (
					settings.getUsername() != null 
					&& settings.getPassword() != null
				)
			));
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The password is reported only as present or absent so its value never reaches logs.
		return "{" + session 
			+ ", security: " + settings.getSecurityMethod() 
			+ ", user: " + Objects.toString(settings.getUsername(), "?")
			+ ", password: " + (settings.getPassword() == null ? "[none specified]" : "[specified]")
			+ "}";
	}
}
