/*
 * Exposes server-wide settings to SDK callers by reading them from the wrapped
 * ServerDataInterpreter in the inherited dataInterpreter field. A few values come instead from
 * MasterPropStore defaults or from named boolean keys in the interpreter's
 * properties-with-defaults. Most getters pass straight through; getProxyConfiguration combines the
 * separate proxy getters into one ProxyConfiguration. The activity and debug log options fall back
 * to freshly constructed defaults when the engine environment reports it is running outside the
 * server directory. Instances come only from forServerDataInterpreter, since the constructor is
 * private.
 */
package core.traction.sdk;

import com.bralatix.sdk.ContentSecurityPolicy;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.MailTransportSessionSettings;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.httpclient.BasicCredentials;
import com.bralatix.sdk.util.httpclient.HttpCredentials;
import com.bralatix.sdk.util.httpclient.NTLMCredentials;
import com.bralatix.sdk.util.httpclient.ProxyConfiguration;
import com.bralatix.sdk.util.log.ActivityLogOptions;
import com.bralatix.sdk.util.log.DebugLogOptions;
import com.bralatix.sdk.util.log.StatsLogOptions;
import com.bralatix.sdk.util.log.UserCreationLogOptions;
import com.bralatix.sdk.util.log.W3cLogOptions;

import core.traction.Engine;
import core.traction.journal.atom.data.ServerDataInterpreter;

import java.util.Locale;
import java.util.TimeZone;

import tsi.sdk.props.MasterPropStore;

public final class ServerSettings_ extends AbstractNamedAtomDataGetProperty<ServerDataInterpreter> implements ServerSettings {
  /**
   * Each call wraps the given interpreter in a new instance; nothing is cached or shared between
   * calls.
   */
  public static final ServerSettings_ forServerDataInterpreter(ServerDataInterpreter serverData) {
    return new ServerSettings_(serverData);
  }

  private ServerSettings_(ServerDataInterpreter serverData) {
    super(serverData);
  }

  
  
  public final boolean getEnableHttpProxy() {
    return dataInterpreter.getEnableHttpProxy();
  }
  

  public final String getHttpProxyAddress() {
    return dataInterpreter.getHttpProxyAddress();
  }
  

  public final int getHttpProxyPort() {
    return dataInterpreter.getHttpProxyPort();
  }
  

  public final boolean getUseHttpProxyCredentials() {
    return dataInterpreter.getUseHttpProxyCredentials();
  }
  

  public final String getHttpProxyUsername() {
    return dataInterpreter.getHttpProxyUsername();
  }
  

  public final String getHttpProxyPassword() {
    return dataInterpreter.getHttpProxyPassword();
  }
  

  public final boolean getHttpProxyUseNTLM() {
    return dataInterpreter.getHttpProxyUseNTLM();
  }
  

  public final String getHttpProxyDomain() {
    return dataInterpreter.getHttpProxyDomain();
  }
  

  public final int getHttpRequestSocketTimeout() {
    return dataInterpreter.getHttpRequestSocketTimeout();
  }
  

  public final String getServerName() {
    return dataInterpreter.getServerName();
  }
  

  /**
   * The default sender is read from the interpreter's digest sender value, not from a separate
   * setting.
   */
  public final String getDefaultEmailFrom() {
    return dataInterpreter.getDigestSender();
  }
  


  /**
   * The time zone and the locale below come from MasterPropStore's global defaults, not from the
   * wrapped interpreter, so they are the same whatever server data was passed in.
   */
  public final TimeZone getDefaultTimeZone() {
    return MasterPropStore.getDefaultUserDataInterpreter().getTimeZone();
  }

  


  public final TractionLocale getDefaultLocale() {
    return MasterPropStore.DEFAULT_COOKIE_PROPERTIES.getLocale();
  }
  

  /**
   * Built from ProjectSettings_.forDefaults(), independent of the wrapped server data.
   */
  public final ProjectSettings getDefaultProjectSettings() {
    return ProjectSettings_.forDefaults();
  }
  


  public final Locale getFullTextParseLocale() {
    return dataInterpreter.getFullTextParseLocale();
  }
  


  public final String getContactLink() {
    return dataInterpreter.getContactLink();
  }
  

  public String getFeedbackURL() {
    return dataInterpreter.getFeedbackUrl();
  }
  


  public final String getCopyrightNotice() {
    return dataInterpreter.getCopyrightNotice();
  }
  

  public final boolean getActiveThreadsIncludeEmpty() {
    // Reads the key from the properties merged with defaults, and falls back to true when it is
    // absent, so empty threads are included unless turned off.
    return SimpleProperties.loadBoolean(dataInterpreter.getPropertiesWithDefaults(), "activethreads_default_emptythreads", true);
  }
  


  public final boolean useKuromojiForFulltextContentTokenization() {
    // Stays false unless the "use_kuromoji_tokenizer" property is set to true.
    return SimpleProperties.loadBoolean(dataInterpreter.getPropertiesWithDefaults(), "use_kuromoji_tokenizer", false);
  }
  


  @Override
  public final ProxyConfiguration getProxyConfiguration() {
    if (!getEnableHttpProxy())
      return null;
  
    HttpCredentials credentials;
    if (getUseHttpProxyCredentials()) {
      if (getHttpProxyUseNTLM()) {
        credentials = new NTLMCredentials(getHttpProxyUsername(), getHttpProxyPassword(), getHttpProxyAddress(), getHttpProxyDomain(), null);
      } else {
        credentials = new BasicCredentials(getHttpProxyUsername(),  getHttpProxyPassword(), null);
      }
    } else {
      credentials = null;
    }
  
    return new ProxyConfiguration(getHttpProxyAddress(), getHttpProxyPort(), credentials);
  }
  
  


  public final ActivityLogOptions getActivityLogOptions() {
    // Outside the server directory, a default-constructed ActivityLogOptions replaces the
    // configured options; getDebugLogOptions follows the same rule.
    if (Engine.env.isRunningOutsideTeamPageServerDirectory())
      return new ActivityLogOptions();
    return dataInterpreter.getActivityLogOptions();
  }

  


  public final DebugLogOptions getDebugLogOptions() {
    if (Engine.env.isRunningOutsideTeamPageServerDirectory())
      return new DebugLogOptions();
    return dataInterpreter.getDebugLogOptions();
  }

  


  public final StatsLogOptions getStatsLogOptions() {
    return dataInterpreter.getStatsLogOptions();
  }

  


  public final W3cLogOptions getW3cLogOptions() {
    return dataInterpreter.getW3cLogOptions();
  }

  


  public final UserCreationLogOptions getUserCreationLogOptions() {
    return dataInterpreter.getUserCreationLogOptions();
  }
  

  public final boolean httpTraceMethodAllowed() {
    // HTTP TRACE is refused unless the property is explicitly true, while WebSockets below default
    // to supported.
    return SimpleProperties.loadBoolean(dataInterpreter.getPropertiesWithDefaults(), "http_trace_allowed", false);
  }
  

  public final boolean supportsWebSockets() {
    return SimpleProperties.loadBoolean(dataInterpreter.getPropertiesWithDefaults(), "supports_websockets", true);
  }
  


  public final MailTransportSessionSettings getSmtpSettings() {
    return dataInterpreter.getSmtpSettings();
  }

  /**
   * The format and the include-links settings each pair a value with a lock flag; getValue and
   * isLocked read the two halves of the same setting object.
   */
  public final EmailMessageFormat getDefaultEmailMessageFormat() {
    return dataInterpreter.getEmailMessageFormat().getValue();
  }

  public final boolean isDefaultEmailMessageFormatLocked() {
    return dataInterpreter.getEmailMessageFormat().isLocked();
  }

  public final boolean getDefaultEmailMessageIncludeLinks() {
    return dataInterpreter.getEmailMessageIncludeLinks().getValue();
  }

  public final boolean isDefaultEmailMessageIncludeLinksLocked() {
    return dataInterpreter.getEmailMessageIncludeLinks().isLocked();
  }
  


  public boolean getLimitVisitorAccessToInformationUsers() {
    // Reads through getBooleanProperty rather than SimpleProperties.loadBoolean, with false when
    // the key is missing.
    return dataInterpreter.getPropertiesWithDefaults().getBooleanProperty("visitor_access_limit_information_users", false);
  }
  


  @Override
  public final ContentSecurityPolicy getContentSecurityPolicy() {
    return dataInterpreter.getContentSecurityPolicy();
  }
}
