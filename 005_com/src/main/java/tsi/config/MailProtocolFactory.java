/*
 * Loads mail store and transport protocols from two configuration folders into name-keyed maps. It
 * then resolves the protocol named by a session's settings. A missing setting or an unknown name
 * becomes a MailConfigurationException. init must run first; until then every lookup fails as
 * unknown.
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

public final class MailProtocolFactory extends AbstractConfiguredElementFactory {
  /**
   * Shared with MailFilterFactory, whose filters folder sits beside the protocols folder under
   * this one.
   */
  public static final String MAIL_DIR = "mail";

  private static final String PROTOCOLS_DIR = MAIL_DIR + File.separator + "protocols";

  private static final String STORES_DIR = PROTOCOLS_DIR + File.separator + "stores";

  private static final String TRANSPORTS_DIR = PROTOCOLS_DIR + File.separator + "transports";

  // -----------------------------------------------------------------------------------------------
  // private fields
  // -----------------------------------------------------------------------------------------------
  private final Map<String, MailStoreProtocol> stores = new HashMap<String, MailStoreProtocol>();
  private final Map<String, MailTransportProtocol> transports =
      new HashMap<String, MailTransportProtocol>();

  // -----------------------------------------------------------------------------------------------
  // public methods
  // -----------------------------------------------------------------------------------------------
  public final void init(String configdir) {
    // Example: for configdir conf with a slash as File.separator, this reads
    // conf/mail/protocols/stores and then conf/mail/protocols/transports.
    loader()
        .createConfiguredElements(
            configdir + File.separator + STORES_DIR, MailStoreProtocol.class, null, stores);
    loader()
        .createConfiguredElements(
            configdir + File.separator + TRANSPORTS_DIR,
            MailTransportProtocol.class,
            null,
            transports);
  }

  public final MailStoreProtocol getMailStoreProtocol(MailStoreSessionSettings sessionSettings)
      throws MailConfigurationException {
    // Settings are checked before the name, so a null settings object is reported as missing
    // rather than failing inside getProtocolName.
    requireNonNull(sessionSettings, MailStoreSessionSettings.class.getSimpleName());

    final String storeProtocolName = sessionSettings.getProtocolName();
    requireNonNull(storeProtocolName, "store protocol name");

    // Example: for a store name x that was never loaded, the message is Unknown MailStoreProtocol
    // name 'x'.
    final MailStoreProtocol protocol = stores.get(storeProtocolName);
    if (protocol == null) {
      throw new MailConfigurationException("Unknown " + MailStoreProtocol.class.getSimpleName()
          + " name '" + storeProtocolName + "'");
    }

    return protocol;
  }

  public final MailTransportProtocol getMailTransportProtocol(
      MailTransportSessionSettings sessionSettings) throws MailConfigurationException {
    requireNonNull(sessionSettings, MailTransportSessionSettings.class.getSimpleName());

    final String transportProtocolName = sessionSettings.getProtocolName();
    requireNonNull(transportProtocolName, "transport protocol name");

    final MailTransportProtocol transportProtocol = transports.get(transportProtocolName);
    if (transportProtocol == null) {
      throw new MailConfigurationException("Unknown " + MailTransportProtocol.class.getSimpleName()
          + " name '" + transportProtocolName + "'");
    }

    return transportProtocol;
  }

  /**
   * Throws MailConfigurationException with the text Missing followed by the description. Both
   * getters already declare that exception.
   */
  private static final void requireNonNull(Object value, String description)
      throws MailConfigurationException {
    if (value == null) {
      throw new MailConfigurationException("Missing " + description + ".");
    }
  }
}
