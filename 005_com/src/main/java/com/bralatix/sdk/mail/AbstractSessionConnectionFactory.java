/*
 * Shared base for JavaMail store and transport factories: it holds one JavaMail Session and a
 * settings object of type S. It also offers static helpers that turn settings into session
 * properties and build sessions from them. Subclasses fill a Properties object with
 * setBaseSessionProperties, create the Session with createSession and pass both to this
 * constructor. canUseToConnect and toString then read only the stored settings.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;
import java.util.Properties;

import javax.mail.Session;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSessionConnectionFactory<S extends SessionSettings> implements SessionConnectionFactory {
    public static final String JAVAMAIL_PROPERTY_NAMESPACE = "mail";

    /**
     * Prefixes the name with the mail namespace through SimplePropertyNameMapper, using '.' as the
     * separator.
     */
    public static final String javaMailPropertiesNs(String name) {
        return SimplePropertyNameMapper.ns(JAVAMAIL_PROPERTY_NAMESPACE, name, '.');
    }
    
    protected static final ServerSettings serverSettings() {
        return ServerConfiguration.getInstance().getServer().getSettings(); 
    }
    
    public static final void setBaseSessionProperties(Properties rawSessionProps, SessionSettings settings) {
        // Every per-protocol key shares this prefix, built from the JavaMail protocol name, so the
        // entries apply only to that protocol's provider.
        String javaMailProtcolPropertiesNs = javaMailPropertiesNs(settings.getJavaMailProtocolName());
        String host = settings.getHost();
        // A blank host is left out rather than written, so any host entry already present stays.
        if (StringUtils.isNotBlank(host))
            rawSessionProps.put(javaMailProtcolPropertiesNs + ".host", host);
        // Port and timeouts are always written, as strings, since Properties values are read by
        // JavaMail in that form.
        rawSessionProps.put(javaMailProtcolPropertiesNs + ".port", Integer.toString(settings.getPort()));
        rawSessionProps.put(javaMailProtcolPropertiesNs + ".connectiontimeout", Long.toString(settings.getConnectionTimeoutMs()));
        rawSessionProps.put(javaMailProtcolPropertiesNs + ".timeout", Long.toString(settings.getTimeoutMs()));
        // STARTTLS is both enabled and required, so the connection fails instead of continuing
        // unencrypted when the server does not offer it.
        if (settings.getSecurityMethod() == SecurityMethod.STARTTLS) {
            rawSessionProps.put(javaMailProtcolPropertiesNs + ".starttls.enable", "true");
            rawSessionProps.put(javaMailProtcolPropertiesNs + ".starttls.required", "true");
        } else {
            // Any other security method removes an enable entry already put in the table.
            rawSessionProps.remove(javaMailProtcolPropertiesNs + ".starttls.enable");
        }
    }
    
    public static final Session createSession(Properties sessionProperties) {
        return createSession(sessionProperties, false);
    }
    
    public static final Session createSession(Properties sessionProperties, boolean forceDebug) {
        // getInstance creates a new session rather than the shared default one, so each factory
        // keeps its own properties.
        Session session = Session.getInstance(sessionProperties);
        // JavaMail debug logging is enabled when forced or when mail server
        // debugging is on.
        session.setDebug(forceDebug || Debug.mailserver.enabled());
        return session;
    }
    
    protected final Session session;
    protected final S settings;
    
    public AbstractSessionConnectionFactory(Session session, S settings) {
        this.session = session;
        this.settings = settings;
    }
    
    @Override
    public String toString() {
        // Only whether a password is set is printed, never its value; a null username shows as
        // "?".
        return "{" + session + ", security: " + settings.getSecurityMethod()
          + ", user: " + Objects.toString(settings.getUsername(), "?") + ", password: "
          + (settings.getPassword() == null ? "[none specified]" : "[specified]") + '}';
    }
    
    @Override
    public final boolean canUseToConnect() {
        // A protocol name and a host are always needed; credentials only when authentication is
        // required, so a host with requiresAuthentication true and a null password gives false.
        if ((settings.getJavaMailProtocolName() == null) || (settings.getHost() == null)) {
            return false;
        } else if (!settings.requiresAuthentication()) {
            return true;
        } else {
            return ((settings.getUsername() != null) && (settings.getPassword() != null));
        }
    }
}
