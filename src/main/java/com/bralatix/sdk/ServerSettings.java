package com.bralatix.sdk;

import com.bralatix.sdk.http.ContentSecurityPolicy;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.MailTransportSessionSettings;
import com.bralatix.sdk.util.httpclient.ProxyConfiguration;
import com.bralatix.sdk.util.log.ActivityLogOptions;
import com.bralatix.sdk.util.log.DebugLogOptions;
import com.bralatix.sdk.util.log.StatsLogOptions;
import com.bralatix.sdk.util.log.UserCreationLogOptions;
import com.bralatix.sdk.util.log.W3cLogOptions;
import java.util.Locale;
import java.util.TimeZone;
import com.bralatix.sdk.props.GetProperty;

/**
 * The server-wide settings: HTTP proxy, mail, logging, defaults for new users and projects, and the
 * raw server properties (through {@link GetProperty}).
 */
public interface ServerSettings extends GetProperty {

  public boolean getEnableHttpProxy();

  public String getHttpProxyAddress();

  public int getHttpProxyPort();

  public boolean getUseHttpProxyCredentials();

  public String getHttpProxyUsername();

  public String getHttpProxyPassword();

  public boolean getHttpProxyUseNTLM();

  public String getHttpProxyDomain();

  public int getHttpRequestSocketTimeout();

  public String getServerName();

  public String getDefaultEmailFrom();

  public TimeZone getDefaultTimeZone();

  public TractionLocale getDefaultLocale();

  public ProjectSettings getDefaultProjectSettings();

  public Locale getFullTextParseLocale();

  public String getContactLink();

  public String getFeedbackURL();

  public String getCopyrightNotice();

  public boolean getActiveThreadsIncludeEmpty();

  public boolean useKuromojiForFulltextContentTokenization();

  public ProxyConfiguration getProxyConfiguration();

  public ActivityLogOptions getActivityLogOptions();

  public DebugLogOptions getDebugLogOptions();

  public StatsLogOptions getStatsLogOptions();

  public W3cLogOptions getW3cLogOptions();

  public UserCreationLogOptions getUserCreationLogOptions();

  public boolean httpTraceMethodAllowed();

  public boolean supportsWebSockets();

  public MailTransportSessionSettings getSmtpSettings();

  public EmailMessageFormat getDefaultEmailMessageFormat();

  public boolean isDefaultEmailMessageFormatLocked();

  public boolean getDefaultEmailMessageIncludeLinks();

  public boolean isDefaultEmailMessageIncludeLinksLocked();

  public boolean getLimitVisitorAccessToInformationUsers();

  public ContentSecurityPolicy getContentSecurityPolicy();

  public boolean useSetupFqBaseForHostFqMode();

  /**
   * @return Whether the live activity (who is doing what now) is shown.
   */
  public default boolean liveActivityEnabled() {
    return getBooleanProperty("live_activity_enabled", true);
  }

  /**
   * @return How many candidate results a search looks at unless a request asks for another number.
   */
  public default int getSuggestedMaxCandidateResultsDefault() {
    return getIntProperty("suggested_max_candidates_default", 1000);
  }

  /**
   * @return The most candidate results a search request may ask for.
   */
  public default int getSuggestedMaxCandidateResultsCeiling() {
    return getIntProperty("suggested_max_candidates_ceiling", 50000);
  }

  /**
   * @return The message shown on the login page.
   */
  public default String getLoginMessage() {
    final String ret = getProperty("serverloginmessage");
    return ret != null ? ret : i18n.core("security_message_operation_not_permitted");
  }

  /**
   * @return The message shown when a login is refused, or an empty string.
   */
  public default String getLoginRejectionMessage() {
    final String ret = getProperty("serverloginrejection");
    return ret != null ? ret : "";
  }
}
