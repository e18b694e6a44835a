/*
 * Loads store and transport protocol objects from the mail/protocols/stores and
 * mail/protocols/transports subdirectories of a configuration directory into two separate
 * name-keyed maps during construction, and resolves session settings against them. Each lookup
 * method checks the settings object and its protocol name through requireNonNull, then reads the
 * matching map. A missing argument, a missing name or an unknown name therefore surfaces as a
 * MailConfigurationException rather than a null return.
 */
package tsi.config;

import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.MailStoreProtocol;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.mail.MailTransportProtocol;
import com.bralatix.sdk.mail.MailTransportSessionSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for mail protocol configuration elements.
 */
public final class MailProtocolFactory extends AbstractConfiguredElementFactory {

    public static final String MAIL_DIR = "mail";
    
    private static final String PROTOCOLS_DIR = MAIL_DIR + File.separator + "protocols";

    /**
     * With the configuration directory "/srv/conf" on a Unix-like system, stores are read from
     * "/srv/conf/mail/protocols/stores".
     */
    private static final String STORES_DIR     = PROTOCOLS_DIR + File.separator + "stores";
    private static final String TRANSPORTS_DIR = PROTOCOLS_DIR + File.separator + "transports";

    public static final MailProtocolFactory createInstance(String configDirectoryPath) {
        return new MailProtocolFactory(configDirectoryPath);
    }

    private final Map<String, MailStoreProtocol> stores         = new HashMap<>();
    private final Map<String, MailTransportProtocol> transports = new HashMap<>();

    private MailProtocolFactory(String configDirectoryPath) {
        super(configDirectoryPath);
        // Stores and transports go into separate maps, so one name may denote both a store and a
        // transport protocol without collision.
        initLoader().createConfiguredObjects(configDirectoryPath + File.separator + STORES_DIR, MailStoreProtocol.class,
                null, stores);
        initLoader().createConfiguredObjects(configDirectoryPath + File.separator + TRANSPORTS_DIR,
                MailTransportProtocol.class, null, transports);
    }

    public final MailStoreProtocol getMailStoreProtocol(MailStoreSessionSettings sessionSettings) throws MailConfigurationException {
        requireNonNull(sessionSettings, "MailStoreSessionSettings");
        String storeProtocolName = sessionSettings.getProtocolName();
        requireNonNull(storeProtocolName, "store protocol name");
        // Lookup is by exact string, so a name that differs only in case is reported as unknown.
        MailStoreProtocol protocol = stores.get(storeProtocolName);
        if (protocol == null) {
            throw new MailConfigurationException("Unknown MailStoreProtocol name '" + storeProtocolName + "'");
        }
        return protocol;
    }

    public final MailTransportProtocol getMailTransportProtocol(MailTransportSessionSettings sessionSettings) throws MailConfigurationException {
        requireNonNull(sessionSettings, "MailTransportSessionSettings");
        String transportProtocolName = sessionSettings.getProtocolName();
        requireNonNull(transportProtocolName, "transport protocol name");
        MailTransportProtocol transportProtocol = transports.get(transportProtocolName);
        if (transportProtocol == null) {
            throw new MailConfigurationException("Unknown MailTransportProtocol name '" + transportProtocolName + "'");
        }
        return transportProtocol;
    }

    /**
     * The description only shapes the message, for example "Missing store protocol name.".
     */
    private static final void requireNonNull(Object value, String description) throws MailConfigurationException {
        if (value == null) {
            throw new MailConfigurationException("Missing " + description + ".");
        }
    }

}
