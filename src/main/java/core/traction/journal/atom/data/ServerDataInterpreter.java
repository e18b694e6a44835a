package core.traction.journal.atom.data;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.admin.ServerSettingsChange;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.http.ContentSecurityPolicy;
import com.bralatix.sdk.http.CrossOriginEmbedderPolicy;
import com.bralatix.sdk.CrossOriginOpenerPolicy;
import com.bralatix.sdk.CrossOriginResourcePolicy;
import com.bralatix.sdk.http.CrossOriginResourceSharingPolicy;
import com.bralatix.sdk.http.ReferrerPolicy;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.mail.MailTransportSessionSettings;
import com.bralatix.sdk.mail.SecurityMethod;
import com.bralatix.sdk.props.AbstractPropertyLoader;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PropertyLoader;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HostAddressUtil;
import com.bralatix.sdk.util.LockableValueHolder;
import com.bralatix.sdk.util.cache.CacheParameters;
import com.bralatix.sdk.util.log.ActivityLogOptions;
import com.bralatix.sdk.util.log.ActivityLogType;
import com.bralatix.sdk.util.log.BuiltInLogType;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugLogOptions;
import com.bralatix.sdk.util.log.DebugLogType;
import com.bralatix.sdk.util.log.LogOptions;
import com.bralatix.sdk.util.log.StatsLogOptions;
import com.bralatix.sdk.util.log.StatsLogType;
import com.bralatix.sdk.util.log.UserCreationLogOptions;
import com.bralatix.sdk.util.log.UserCreationLogType;
import com.bralatix.sdk.util.log.W3cLogOptions;
import com.bralatix.sdk.util.log.W3cLogType;

import core.traction.Engine;
import core.traction.digest.ServerDigestInfo;
import core.traction.sdk.UserContext;
import core.traction.sdk.util.PasswordRules;
import core.traction.sdk.util.SecurityExceptionUtil;
import core.traction.sdk.util.SimpleConfigurablePasswordRules;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.admin.security.CServerPort;
import tsi.admin.security.SecurityAdmin;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.config.ConfigurationSearchScope;
import tsi.config.Configuration_;
import tsi.config.LoadedProperties;
import tsi.config.MimeTypeManager;
import tsi.config.SettingFactory_;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;
import tsi.sdk.props.ConsecutiveFailedAuthenticationAttemptPolicy;
import tsi.sdk.props.LegacyProperties;
import tsi.sdk.props.MasterPropStore;
import tsi.util.ThreadLocalData_;

/**
 * Interprets the server settings.
 */
public final class ServerDataInterpreter extends NamedAtomDataInterpreter<String, ServerData> {
  public static final int DEFAULT_VM_MAX_HEAP_SIZE = 1024;
  public static final int DEFAULT_VM_INITIAL_HEAP_SIZE = 128;
  public static final double DEFAULT_FLUSH_THRESHOLD = 0.8;
  public static final String DEFAULT_LOGFILE = "logs/traction.log";
  public static final String DEFAULT_EXLF_LOGFILE = "logs/traction.exlf";

  public static final String SERVER_INFO_ID_PROP_NAME = "server_id";

  public static final int SERVER_INFO_MODE_TRACTION_DOT_PROPERTIES = 0;

  public static final int SERVER_INFO_MODE_DATABASE = 1;

  public static final int SERVER_INFO_MODE_DEFAULT = SERVER_INFO_MODE_TRACTION_DOT_PROPERTIES;

  private static final String DEFAULT_FEEDBACK_ACTION_URL =
      "http://feedback.example/cgi-bin/submitbug.pl";

  private interface MemoryCleanupActionImpl {
    public boolean apply();
  };

  /**
   * Interpretations of a memory cleanup action setting.
   */
  public enum MemoryCleanupAction {
    // @formatter: off
    NONE(0, MEMORY_CLEANUP_ACTION_IMPL_NONE), //
    META(1, MEMORY_CLEANUP_ACTION_IMPL_META), //
    META_AND_CACHE(5, MEMORY_CLEANUP_ACTION_IMPL_META_AND_CACHE);
    // @formatter: on

    public static final MemoryCleanupAction fromCode(int code) {
      MemoryCleanupAction action;
      // Only codes 0 and 5 are matched exactly; every other code, including 1 and unknown values,
      // maps to META.
      switch (code) {
        case 0: {
          action = NONE;
          break;
        }
        case 5: {
          action = META_AND_CACHE;
          break;
        }
        default: {
          action = META;
          break;
        }
      }

      return action;
    }; // fromCode

    // -------------------------------------------------------------

    public final int code;
    private final MemoryCleanupActionImpl impl;

    MemoryCleanupAction(int code, MemoryCleanupActionImpl impl) {
      this.code = code;
      this.impl = impl;
    } // <init>

    public final boolean run() {
      return this.impl.apply();
    } // run
  };

  private static final MemoryCleanupActionImpl MEMORY_CLEANUP_ACTION_IMPL_NONE =
      new MemoryCleanupActionImpl() {
        public final String toString() {
          return "No-op cleanup action";
        }

        /**
         * There is no memory cleanup action so it is at the
         * MemoryCleanupAction.NONE.
         */
        public final boolean apply() {
          // Returns false because nothing was cleared, unlike the other two actions, which return
          // true.
          Debug.log.println("(no memory cleanup action specified)");
          return false;
        } // apply
      };

  private static final MemoryCleanupActionImpl MEMORY_CLEANUP_ACTION_IMPL_META =
      new MemoryCleanupActionImpl() {
        public final String toString() {
          return "Clear meta caches cleanup action";
        }

        public final boolean apply() {
          Engine.meta.clearCaches();
          return true;
        } // apply
      };

  private static final MemoryCleanupActionImpl MEMORY_CLEANUP_ACTION_IMPL_META_AND_CACHE =
      new MemoryCleanupActionImpl() {
        public final String toString() {
          return "Clear meta and other caches cleanup action";
        }

        public final boolean apply() {
          ServerAdmin.clearCaches(getCachesToClearOnFlushCachesAndMeta(), false);
          return true;
        } // apply
      };


  /**
   * Caches cleared by the meta-and-cache cleanup action.
   */
  private static final Set<CacheType> getCachesToClearOnFlushCachesAndMeta() {
    // A fresh EnumSet on each call, so a caller can change the result without affecting later
    // cleanups.
    return EnumSet.of(CacheType.GENERAL, CacheType.JOURNAL_ENTRY);
  } // getCachesToClearOnFlushCachesAndMeta

  public final static String getCopyrightYear() {
    return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
  } // getCopyrightYear

  public final static String getCopyrightRange() {
    String thisYear = getCopyrightYear();
    String ret = thisYear;

    // The year range starts at the year of the first journal entry; when that is this year only
    // the single year is used, otherwise e.g. "2019-2024".
    Date firstDate = Engine.journal.getFirstEntryDate();
    Calendar c = Calendar.getInstance();
    // setTime is handed the first entry date as it stands, so the range depends on the journal
    // returning a date here.
    c.setTime(firstDate);
    String firstYear = String.valueOf(c.get(Calendar.YEAR));

    if (!firstYear.equals(thisYear)) {
      ret = firstYear + "-" + ret;
    } // if

    return ret;
  } // getCopyrightRange

  // ============================================================================
  // static methods
  // ============================================================================

  public final static ServerDataInterpreter getInstance(ServerData serverData) {
    return new ServerDataInterpreter(serverData, MasterPropStore.getServerStoreReadOnly(serverData));
  } // getInstance

  // ------------------------------------------------------------------

  private final static ArrayList<String> getLoginLocaleIdsForLoad(GetProperty store) {
    ArrayList<String> loginLocaleIDs = new ArrayList<String>();

    SimpleProperties.loadList(store, "login_locales", loginLocaleIDs, 1);

    return loginLocaleIDs;
  } // getLoginLocaleIdsForLoad

  private final static boolean getLoginLocaleInvertSelectedForLoad(GetProperty store) {
    GetProperty localStore = store.getLocals();

    String storeUnusedLocalStr = SimpleProperties.loadString(
        localStore.getNamespace("login_locales"), "store_unused", null);
    // The local "store_unused" flag takes precedence, then the local "login_locales_opt_out", and
    // only then the default "store_unused", which is true when unset.
    if (storeUnusedLocalStr != null) {
      return NativeTypeConversion.stringToBoolean(storeUnusedLocalStr, false);
    } // if

    String optOutLocalStr =
        SimpleProperties.loadString(localStore, "login_locales_opt_out", null);
    if (optOutLocalStr != null) {
      return NativeTypeConversion.stringToBoolean(optOutLocalStr, false);
    } // if

    return SimpleProperties.loadBoolean(store.getDefaults().getNamespace("login_locales"),
        "store_unused", true);
  } // getLoginLocaleInvertSelectedForLoad

  /**
   * Value wrapping {@link Set} of {@link String}s to allow for
   * {@link GetProperty#getProperty(String, PropertyLoader, boolean)}.
   */
  private static final class StringSetWrapper extends ForwardingObject {
    private final Set<String> strings;

    private StringSetWrapper(@Nonnull Set<String> strings) {
      this.strings = strings;
    } // <init>

    @Override
    @Nonnull
    public final Set<String> delegate() {
      return strings;
    } // delegate
  } // class StringSetWrapper


  /**
   * @return PropertyLoader that loads comma-separated sets of strings as a {@link StringSetWrapper}.
   */
  private static final PropertyLoader<StringSetWrapper> stringSetPropertyLoader() {
    return new AbstractPropertyLoader<StringSetWrapper>(StringSetWrapper.class) {
      @Override
      public final StringSetWrapper apply(String name, String rawValue) {
        // A HashSet drops duplicate entries and does not keep their order.
        Set<String> types = new HashSet<String>();
        NativeTypeConversion.string2list(rawValue, types);
        return new StringSetWrapper(types);
      } // apply
    };
  } // stringSetPropertyLoader

  /**
   * Loads the default options of a built-in log type from its properties file in the
   * server settings directory.
   * 
   * @param type BuiltInLogType for the given log.
   * @return The file's <code>default</code> namespace, or an empty configuration if
   *         there is no such file.
   */
  @VisibleForTesting
  public final static Configuration getDefaultLogOptions(BuiltInLogType<?> type) {
    String configFilePath = SettingFactory_.getSettingsDirectoryPath("server") + File.separator
        + type.getName() + ".properties";

    LoadedProperties loaded =
        Engine.config.loadFile(configFilePath, ConfigurationSearchScope.ROOT_ONLY);

    // No settings file for this log type gives an empty configuration named after the type instead
    // of null.
    if (loaded == null) {
      return SimpleProperties.getEmptyConfiguration(type.getName());
    } // if

    Configuration_ ret = new Configuration_(
        type.getName() + " server setting configuration", loaded.getProperties(), //
        configFilePath, false
    );

    // Only the file's "default" namespace is used, renamed to "<type>_default".
    return ret.getNamespace("default").withNewName(type.getName() + "_default");
  } // getDefaultLogOptions

  // ============================================================================
  // members
  // ============================================================================

  private final MailTransportSessionSettings smtpSettings = new DefaultSmtpSettings();
  private final SimpleConfigurablePasswordRules passwordRules =
      SimpleConfigurablePasswordRules.createInstance(new SimpleConfigurablePasswordRules.Parameters() {
        public final int getMinimumRequiredLength() {
          // Each rule getter reads the setting on every call, so changes to the properties take
          // effect without rebuilding the rules.
          return SimpleProperties.loadInt(ServerDataInterpreter.this.getPropertiesWithDefaults(),
              "passwords_require_minimum_length", 0);
        } // getMinimumRequiredLength

        public final int getMinimumRequiredAlphabeticalUppercase() {
          return SimpleProperties.loadInt(ServerDataInterpreter.this.getPropertiesWithDefaults(),
              "passwords_require_minimum_alpha_upper", 0);
        } // getMinimumRequiredAlphabeticalUppercase

        public final int getMinimumRequiredAlphabeticalLowercase() {
          return SimpleProperties.loadInt(ServerDataInterpreter.this.getPropertiesWithDefaults(),
              "passwords_require_minimum_alpha_lower", 0);
        } // getMinimumRequiredAlphabeticalLowercase

        public final int getMinimumRequiredNumeric() {
          return SimpleProperties.loadInt(ServerDataInterpreter.this.getPropertiesWithDefaults(),
              "passwords_require_minimum_numeric", 0);
        } // getMinimumRequiredNumeric

        public final int getMinimumRequiredPunctuationOrSpecial() {
          return SimpleProperties.loadInt(ServerDataInterpreter.this.getPropertiesWithDefaults(),
              "passwords_require_minimum_punctuation", 0);
        } // getMinimumRequiredPunctuationOrSpecial

        // Days are turned into milliseconds: one day is 86,400,000 ms, so a setting of 7 gives
        // 604,800,000.
        public final long getMinimumAgeMsBeforeReuse() {
          // Setting is in days, but we need to return milliseconds
          return 24L * 60L * 60L * 1000L
              * SimpleProperties.loadLong(ServerDataInterpreter.this.getPropertiesWithDefaults(),
                  "passwords_require_minimum_age_days_before_reuse", 0L);
        } // getMinimumAgeMsBeforeReuse

        public final int getMinimumPasswordsBeforeReuse() {
          return SimpleProperties.loadInt(ServerDataInterpreter.this.getPropertiesWithDefaults(),
              "passwords_require_minimum_passwords_before_reuse", 0);
        } // getMinimumPasswordsBeforeReuse
      });

  // ============================================================================
  // constructors
  // ============================================================================

  private ServerDataInterpreter(ServerData data, GetProperty readOnlyWithDefaults) {
    super(data, readOnlyWithDefaults);
  } // ServerDataInterpreter - general constructor

  // ============================================================================
  // specialized methods
  // ============================================================================

  public final PropStore getPropStoreForReadWrite(final UserContext adminUserContext) {
    return MasterPropStore.getServerStoreReadWrite(data, adminUserContext);
  } // getPropStoreForReadWrite

  public final PropStore getPropStoreForReadWriteForMigrations(final UserContext adminUserContext) {
    return MasterPropStore.getServerStoreReadWriteForMigrations(data, adminUserContext);
  } // getPropStoreForReadWriteForMigrations

  public final ServerSettingsChange getServerSettingsChanges(Context_ ctx) {
    return MasterPropStore.getServerSettingsChanges(ctx, data);
  } // getServerSettingsChanges

  public final String getAdvertisedServerRootAddress() {
    String name = getServerBaseURL();
    int protocolPrefix = name.indexOf("://");
    if (protocolPrefix == -1) {
      return name;
    } else {
      return name.substring(protocolPrefix + 3);
    } // if
  } // getAdvertisedServerRootAddress

  public final int getThrottleFactor() {
    return SimpleProperties.loadInt(getPropertiesWithDefaults(), "throttles", 0);
  } // getThrottleFactor

  private final <L extends LogOptions> L getLogOptions(BuiltInLogType<L> logType) {
    GetProperty props = getLogOptionsPropStoreWithDefaults(logType);
    // A relative log file name ("logs/...") is mapped into the home, where the home's "logs" tree lies.
    return logType.createOptions(name -> "filename".equals(name)
        ? Engine.config.getMappedSystemPlatformIndependentFilePath(props.getProperty(name)) : props.getProperty(name));
  } // getLogOptions

  public final ActivityLogOptions getActivityLogOptions() {
    return getLogOptions(ActivityLogType.getInstance());
  } // getActivityLogOptions

  public final DebugLogOptions getDebugLogOptions() {
    return getLogOptions(DebugLogType.getInstance());
  } // getDebugLogOptions

  public final StatsLogOptions getStatsLogOptions() {
    return getLogOptions(StatsLogType.getInstance());
  } // getStatsLogOptions

  public final W3cLogOptions getW3cLogOptions() {
    return getLogOptions(W3cLogType.getInstance());
  } // getW3cLogOptions

  public final UserCreationLogOptions getUserCreationLogOptions() {
    return getLogOptions(UserCreationLogType.getInstance());
  } // getUserCreationLogOptions

  public final File getExlfLogfile() {
    return getW3cLogOptions().getFile();
  } // getExlfLogfile

  // --------------------------------------------------------------------------

  public final File getUserCreationLogFile() {
    return getUserCreationLogOptions().getFile();
  } // getUserCreationLogFile

  // ============================================================================

  public final String getLoginMessage() {
    return SimpleProperties.loadString(ServerDataInterpreter.this.getPropertiesWithDefaults(),
        "serverloginmessage", i18n.core("security_message_operation_not_permitted"));
  } // getLoginMessage

  public final String getLoginRejection() {
    return SimpleProperties.loadString(getPropertiesWithDefaults(), "serverloginrejection", "");
  } // getLoginRejection

  /**
   * @return File for the MIME types settings.
   * @see MimeTypeManager
   */
  public final File getMimetypes() {
    return new File(
        SimpleProperties.loadFilePath(getPropertiesWithDefaults(), "mimetypes", MimeTypeManager.MIME_TYPES_FILE_PATH));
  } // getMimetypes

  public final boolean getEmailDisabled() {
    // Email is off if either the setting or the startup argument disables it.
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "disablemail")
        || Engine.startup.getArguments().disableEmail;
  } // getEmailDisabled

  public final boolean getAllowVisitorLogin() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "allowvisitorlogin", true);
  } // getAllowVisitorLogin

  /**
   * Should visitors be allowed to e-mail articles out? Disabled unless set.
   */
  public final boolean getAllowVisitorEmailOut() {
    return SimpleProperties.loadBoolean(ServerAdmin.getServerSettings(),
        "allow_visitor_email_articles", false);
  } // getAllowVisitorEmailOut

  /** Should we note a users IP address in Traction when logging in */
  public final boolean getLogIPaddress() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "logipaddress", true);
  } // getLogIPaddress

  /** Is debug logging enabled? */
  public final boolean getLogDebug() {
    return getDebugLogOptions().isEnabled();
  } // getLogDebug

  public final String getServerName() {
    return data.getDisplayName();
  } // getServerName

  public final String getServerBase() {
    // Read without defaults, so an unset server base is empty and triggers the first-port
    // fallbacks.
    return SimpleProperties.loadString(this.getPropertiesNoDefaults(), "serverbase",""); // NO DEFAULT
  } // getServerBase

  public final LockableValueHolder<EmailMessageFormat> getEmailMessageFormat() {
    int code =
        SimpleProperties.loadInt(getPropertiesNoDefaults(), "emailreplyformat",-1 ); // NO DEFAULT
    return LegacyProperties.code2emailMessageFormat(code);
  } // getEmailMessageFormat

  public final LockableValueHolder<Boolean> getEmailMessageIncludeLinks() {
    int code =
        SimpleProperties.loadInt(getPropertiesNoDefaults(), "emailreplyincludelinks", -1 ); // NO DEFAULT
    return LegacyProperties.code2emailMessageIncludeLinks(code);
  } // getEmailMessageIncludeLinks

  public final String getAuthority(boolean forcePort) {
    String host = null;
    TsiServletRequest req = ThreadLocalData_.getRequest();
    // Outside a request, or when the request yields no host, the first port's address with the
    // server base is used.
    if (req != null) {
      host = req.getHostHeaderAuthority(forcePort);
    } // if

    if (host == null) {
      host = SecurityAdmin.getSecurityInfo().getPort1().getAddressWithPort(getServerBase());
    } // if

    return host;
  } // getAuthority

  /**
   * Base URL from the current request's Host header, trusting its port.
   */
  public final String getBaseUrlFromHostHeader() {
    return getBaseUrlFromHostHeader(true);
  } // getBaseUrlFromHostHeader

  /**
   * @param trustHostPort whether to trust the port in the Host header.
   * @return Base URL from the current request's Host header, or the published base URL
   *         if there is none.
   */
  public final String getBaseUrlFromHostHeader(boolean trustHostPort) {
    String ret = null;

    TsiServletRequest req = ThreadLocalData_.getRequest();
    if (req != null) {
      ret = req.getBaseURLperHostHeader(trustHostPort);
    } // if

    // With no current request, or no URL from its Host header, the published base URL is used.
    if (ret == null) {
      ret = getBaseUrlAsPublished();
    } // if

    return ret;
  } // getBaseUrlFromHostHeader

  public final String getBaseUrlAsPublished() {
    String serverBase = getServerBase();
    if (StringUtils.isBlank(serverBase)) {
      // A blank server base falls back to the first port's URL, or an empty string when that is
      // null.
      return StringUtils.defaultString(SecurityAdmin.getSecurityInfo().getPort1().getUrl());
    } else if (serverBase.contains("://")) {
      return serverBase;
    } // if
    return SecurityAdmin.getSecurityInfo().getPort1().getUrl(serverBase.trim());
  } // getBaseUrlAsPublished

  public final URI getBaseURIAsPublished() {
    return URI.create(getBaseUrlAsPublished());
  } // getBaseURIAsPublished

  /**
   * Version of the base URL for internal use, where the server base is always
   * resolved against the first port.
   */
  public final String getBaseUrlInternal() {
    String serverBase = getServerBase();
    // Unlike the published URL, a base that contains "://" is still resolved against the first
    // port.
    if (StringUtils.isBlank(serverBase)) {
      return StringUtils.defaultString(SecurityAdmin.getSecurityInfo().getPort1().getUrl());
    } else {
      return SecurityAdmin.getSecurityInfo().getPort1().getUrl(serverBase.trim());
    } // if
  } // getBaseUrlInternal

  public final URI getInternalServerBaseURI() {
    return URI.create(getBaseUrlInternal());
  } // getInternalServerBaseURI

  public final String getServerBaseHost() {
    String serverBase = getServerBase();
    // An unparsable base URL falls through to the first port's host.
    if (serverBase != null && serverBase.contains("://")) {
      try {
        return URI.create(serverBase).getHost();
      } catch (IllegalArgumentException badUrl) {
        // Fall back to the host of the first port
      } // try
    } // if
    return SecurityAdmin.getSecurityInfo().getPort1().getHost();
  } // getServerBaseHost

  public String getBaseURLForLoopback() {
    CServerPort port = SecurityAdmin.getSecurityInfo().getPortForLoopbackConnection();
    // An empty string, not null, means there is no port for loopback connections.
    if (port == null) {
      return "";
    }
    return port.getLoopbackUrl();
  } // getBaseURLForLoopback

  public final String getServerBaseURL() {
    return getBaseUrlAsPublished();
  } // getServerBaseURL

  // ________________________________________________________________________
  //

  public final List<ServerDigestInfo> getAllDigestInfos() {
    return getXmlTagPropertyList2ComplexPropertyList("digestinfos", ServerDigestInfo.class);
  } // getAllDigestInfos

  public boolean getDigestOn() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "digeston", true);
  } // getDigestOn

  /**
   * Return configuration address to send digests from.
   */
  public final String getDigestSender() {
    return SimpleProperties.loadString(getPropertiesNoDefaults(), "digestsender");
  } // getDigestSender

  /**
   * Get the limit on the total size of a single request, in bytes.
   * 
   * @see #getMaxUploadFileSizeBytes()
   */
  public final long getMaxTotalRequestSizeBytes() {
    int maxTotalRequestSizeMb =
        SimpleProperties.loadInt(getPropertiesWithDefaults(), "request_size_total_max_mb", 8 * 1024);
    // Multiplying by a long keeps the product from overflowing int; the default 8 * 1024 MB gives
    // 8,589,934,592 bytes.
    return maxTotalRequestSizeMb * (1024L * 1024L);
  } // getMaxTotalRequestSizeBytes

  /**
   * @return Maximum size in bytes of a single uploaded file, or -1 if no
   *         maximum is enforced.
   * @see #getMaxTotalRequestSizeBytes()
   */
  public final long getMaxUploadFileSizeBytes() {
    if (shouldEnforceMaximumFileSize()) {
      // The setting is in kilobytes; the default 10 * 1024 KB gives 10,485,760 bytes.
      return SimpleProperties.loadLong(getPropertiesWithDefaults(), "maxattachsize",
          10L * 1024L) * 1024L;
    } else {
      // -1 means no limit because enforcement is off.
      return -1L;
    } // if
  } // getMaxUploadFileSizeBytes

  /**
   * Should we enforce an attachment size limit?
   */
  public final boolean shouldEnforceMaximumFileSize() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "enforcemaxattach", false);
  } // shouldEnforceMaximumFileSize

  /** Should we rebuild the server on startup? */
  public final boolean getRebuildOnStartup() {
    return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "rebuild", false);
  } // getRebuildOnStartup

  /**
   * Should a records import be finished on this startup?
   */
  public final boolean getFinishRecordsImportOnThisStartup() {
    return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "finishrecordimport", false);
  } // getFinishRecordsImportOnThisStartup

  /**
   * Is restarting enabled, by setting or by startup argument?
   */
  public final boolean getEnableRestart() {
    // Restart is on if either the setting or the startup argument enables it.
    return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "restart", false)
        || Engine.startup.getArguments().restart;
  } // getEnableRestart

  /**
   * Get the server default for time format.
   */
  public final String getDefaultTimeFormat() {
    return SimpleProperties.loadString(getPropertiesWithDefaults(), "timeformat");
  } // getDefaultTimeFormat

  /**
   * Get the server default for date format.
   */
  public final String getDefaultDateFormat() {
    return SimpleProperties.loadString(getPropertiesWithDefaults(), "dateformat");
  } // getDefaultDateFormat

  /**
   * Get account-wide setting as to whether event listeners should be enabled.
   * 
   * @see #getEnableDaemons()
   */
  public final boolean getEnableEventListeners() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "enableeventlisteners", true);
  } // getEnableEventListeners

  /**
   * Get account-wide setting as to whether daemons should be enabled.
   * 
   * @see #getEnableEventListeners()
   */
  public final boolean getEnableDaemons() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "enabledaemons", true);
  } // getEnableDaemons

  /**
   * Should we automatically poll feeds, and generate articles from them as
   * required?
   */
  public final boolean getEnableFeedManager() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "feeds", true);
  } // getEnableFeedManager

  /**
   * Get version that the settings file was last updated with
   */
  public final double getLastRunWith() {
    return SimpleProperties.loadDouble(getPropertiesWithDefaults(), "lastrunwith", 0.0);
  } // getLastRunWith

  // ---------------------------------------------------------------------------

  /**
   * @return Maximum heap size setting in MB; defaults to 1024 MB.
   */
  public final long getVMMaxHeapSize() {
    return SimpleProperties.loadLong(getPropertiesWithDefaults(), "vmmaxheapsize",
        DEFAULT_VM_MAX_HEAP_SIZE);
  } // getVMMaxHeapSize

  /**
   * @return Action to take when memory cleanup is needed.
   * @see #getMemoryCleanupThreshold()
   */
  public final MemoryCleanupAction getMemoryCleanupAction() {
    // The default code is META_AND_CACHE's own code, so an unset property clears both meta and the
    // general and journal entry caches.
    return MemoryCleanupAction.fromCode(SimpleProperties.loadInt(getPropertiesWithDefaults(),
        "flushaction", MemoryCleanupAction.META_AND_CACHE.code));
  } // getMemoryCleanupAction

  public final double getMemoryCleanupThreshold() {
    return SimpleProperties.loadDouble(getPropertiesWithDefaults(), "flushthreshold",
        DEFAULT_FLUSH_THRESHOLD);
  } // getMemoryCleanupThreshold

  public final double getRuntimeCachePercentage() {
    return SimpleProperties.loadDouble(getPropertiesWithDefaults(), "runtime_cache_percentage", 20);
  } // getRuntimeCachePercentage

  public final boolean getBase64EncodeCookies() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "base64cookies", true);
  } // getBase64EncodeCookies

  /**
   * Should we allow GZIP-ing of HTTP responses?
   */
  public final boolean getEnableGZIP() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "enable_gzip", true);
  } // getEnableGZIP

  /**
   * Which MIME (HTTP content) types should we GZIP?
   */
  public final String getGzipMimeTypes() {
    return SimpleProperties.loadString(getPropertiesWithDefaults(), "gzip_mimetypes",
        "text/javascript,text/plain,text/xml,text/css,application/xml,application/x.atom+xml");
  } // getGzipMimeTypes

  public final boolean getEnableHttpProxy() {
    final boolean enabled =
        SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "enable_http_proxy", false);
    if (enabled) {
      final String httpProxyAddress = getHttpProxyAddress();
      // The proxy counts as enabled only when the flag is set, an address is given and the port is
      // positive.
      if (!StringUtils.isBlank(httpProxyAddress) && (getHttpProxyPort() > 0)) {
        return true;
      } else {
        return false;
      } // if
    } else {
      return false;
    } // if
  } // getEnableHttpProxy

  public final String getHttpProxyAddress() {
    return SimpleProperties.loadString(getPropertiesWithDefaults(), "http_proxy_address");
  } // getHttpProxyAddress

  public final int getHttpProxyPort() {
    return SimpleProperties.loadInt(getPropertiesWithDefaults(), "http_proxy_port", 8080);
  } // getHttpProxyPort

  /**
   * Determine if we should use proxy credentials.
   * 
   * @see #getEnableHttpProxy()
   */
  public final boolean getUseHttpProxyCredentials() {
    final boolean enabled =
        SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "http_proxy_use_login", false);
    if (enabled) {
      // Credentials are used only when both user name and password are present, even with the flag
      // set.
      if ((getHttpProxyUsername() == null) || (getHttpProxyPassword() == null)) {
        return false;
      } else {
        return true;
      } // if
    } else {
      return false;
    } // if
  } // getUseHttpProxyCredentials

  /**
   * @return Username for HTTP proxy, or <code>null</code>
   * @see #getUseHttpProxyCredentials()
   */
  public final String getHttpProxyUsername() {
    return SimpleProperties.loadString(getPropertiesWithDefaults(), "http_proxy_username");
  } // getHttpProxyUsername

  /**
   * @return Password for HTTP proxy, or <code>null</code>
   * @see #getUseHttpProxyCredentials()
   */
  public final String getHttpProxyPassword() {
    return SimpleProperties.loadLicenseEncrypted(getPropertiesWithDefaults(), "http_proxy_password", null);
  } // getHttpProxyPassword

  /**
   * Should we use proxy NTLM?
   * 
   * @see #getHttpProxyDomain()
   * @see #getUseHttpProxyCredentials()
   */
  public final boolean getHttpProxyUseNTLM() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "http_proxy_use_ntlm", false);
  } // getHttpProxyUseNTLM

  /**
   * If using NTLMProxy, specify domain to use.
   * 
   * @see #getHttpProxyUseNTLM()
   * @see #getUseHttpProxyCredentials()
   */
  public final String getHttpProxyDomain() {
    return SimpleProperties.loadString(getPropertiesWithDefaults(), "http_proxy_domain");
  } // getHttpProxyDomain

  public final int getHttpRequestSocketTimeout() {
    return SimpleProperties.loadInt(getPropertiesWithDefaults(), "http_request_socket_timeout_millis", 30000);
  } // getHttpRequestSocketTimeout

  // ------------------------------------------------------------------------

  public final boolean isListenerEnabled(String listenerName) {
    if (getDisabledEventListenerNames().contains(listenerName)) {
      return false;
    } else {
      return true;
    } // if
  } // isListenerEnabled

  private final Set<String> getDisabledEventListenerNames() {
    return SimpleProperties.loadSet(getPropertiesWithDefaults(), "disabled_listeners");
  } // getDisabledEventListenerNames

  // ---------------------------------------------------------------------------

  /**
   * Determine if a daemon is enabled.
   */
  public final boolean isDaemonEnabled(String daemonName) {
    if (getDisabledDaemonsNames().contains(daemonName)) {
      return false;
    } else {
      return true;
    } // if
  } // isDaemonEnabled

  // ---------------------------------------------------------------------------

  private final Set<String> getDisabledDaemonsNames() {
    return SimpleProperties.loadSet(getPropertiesWithDefaults(), "disabled_daemons");
  } // getDisabledDaemonsNames

  // --------------------------------------------------------------------------

  /**
   * Configured JVM options.
   */
  public final String getJVMOptions() {
    return SimpleProperties.loadString(getPropertiesWithDefaults(), "jvmoptions", "");
  } // getJVMOptions

  public final String getBumpedVersionString() {
    // The result is the base bumped version plus the configured offset, e.g. a base of 40 and a
    // setting of 2 give "42".
    int bumpedVersion = ServerAdmin.getBaseBumpedVersionNumber() + SimpleProperties
        .loadInt(getPropertiesWithDefaults(), "bumpedversion", 0);
    return String.valueOf(bumpedVersion);
  } // getBumpedVersionString

  /** The size of the level 1 permissions cache. */
  public final int getL1PermissionsCacheSize() {
    return SimpleProperties.loadInt(getPropertiesWithDefaults(), "perms_cache_size_l1", 20);
  } // getL1PermissionsCacheSize

  /** The size of the level 2 permissions cache. */
  public final int getL2PermissionsCacheSize() {
    return SimpleProperties.loadInt(getPropertiesWithDefaults(), "perms_cache_size_l2", 400);
  } // getL2PermissionsCacheSize

  // --FQ-----------------------------------------------------------------------------------
  /**
   * @return <code>true</code> if we should use the fully qualified server base
   *         from setup in host FQ mode.
   */
  public final boolean useSetupFqBaseForHostFqMode() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(),
        "use_setup_fq_base_for_host_fq_mode", false);
  } // useSetupFqBaseForHostFqMode

  /*
   * Get link to send for support.
   */
  public final String getContactLink() {
    return SimpleProperties.loadString(getPropertiesWithDefaults(), "contact_link");
  } // getContactLink

  /**
   * @see #getContactLink()
   */
  public final String getFeedbackUrl() {
    return SimpleProperties.loadString(getPropertiesWithDefaults(), "feedback_URL",
        DEFAULT_FEEDBACK_ACTION_URL);
  } // getFeedbackUrl

  public final String getCopyrightNotice() {
    // The setting is a MessageFormat pattern, so literal apostrophes and braces in it must be
    // quoted.
    String copyrightFormat = SimpleProperties.loadString(getPropertiesWithDefaults(),
        "server_copyright", getDefaultCopyrightNotice());
    MessageFormat format = new MessageFormat(copyrightFormat);
    // Pattern argument {0} is the current year and {1} the year range from getCopyrightRange.
    return format.format(new String[] {
        getCopyrightYear(),
        getCopyrightRange()});
  } // getCopyrightNotice

  private final String getDefaultCopyrightNotice() {
    return i18n.core("copyright_notice_default", new String[] {getDefaultCopyrightOwner()});
  } // getDefaultCopyrightNotice

  private final String getDefaultCopyrightOwner() {
    CLicenseInfo license = ServerAdmin.getLicenseInfo();
    // An empty company name falls back to the license contact.
    String company = license.getCompany();
    if (StringUtils.isNotEmpty(company)) {
      return company;
    } else {
      return license.getContact();
    } // if
  } // getDefaultCopyrightOwner

  /**
   * Should we use the old full-text indexer?
   */
  public final boolean getFTUseOld() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "ftuseold", true);
  } // getFTUseOld

  /**
   * Generate fulltext index when rebuilding the server.
   */
  public final boolean buildFullTextIndex() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "ftbuild", true);
  } // buildFullTextIndex

  /**
   * Always disabled if the current user directory does not support password
   * recovery.
   */
  public final boolean getAllowPasswordRecovery() {
    // The user directory check comes first, so the setting cannot enable recovery where the
    // directory does not support it.
    if (!AuthProvider.getCurrentUserDirectory().getSupportsPasswordRecovery()) {
      return false;
    } else {
      return SimpleProperties.loadBoolean(
          getPropertiesWithDefaults(),
          "allow_password_recovery", true);
    } // if
  } // getAllowPasswordRecovery

  /**
   * Default for using the user's IP address in the login cookie.
   */
  public final boolean getIpBasedCookieDefault() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "ip_based_cookie_default",
        true);
  } // getIpBasedCookieDefault

  /**
   * Determines if the client IP address should be checked at login time.
   */
  public final boolean getIpBasedCookieOnLogin() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "ip_based_cookie_on_login",
        true);
  } // getIpBasedCookieOnLogin

  public final int getRememberMeCookieDuration() {
    return SimpleProperties.loadInt(getPropertiesWithDefaults(), "login_duration", 0);
  } // getRememberMeCookieDuration

  public final boolean getRememberMeCookieOnLogin() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "allow_persistent_login",
        true);
  } // getRememberMeCookieOnLogin

  // -----------------------------------------------------------------------

  public final boolean getSelfRegistrationEnabled() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "self_registration_enabled",
        false);
  } // getSelfRegistrationEnabled

  // -----------------------------------------------------------------------

  /**
   * Get set of login locales.
   */
  public final Set<TractionLocale> getLoginLocales() {
    // A LinkedHashSet keeps locales in load order without duplicates.
    Set<TractionLocale> loginLocales = new LinkedHashSet<TractionLocale>();

    GetProperty store = getPropertiesWithDefaults();
    ConfigurationManager.getI18nFactory().loadLocales(loginLocales,
        getLoginLocaleIdsForLoad(store), getLoginLocaleInvertSelectedForLoad(store));

    return loginLocales;
  } // getLoginLocales

  /**
   * Can we assume that the server has an Internet connection?
   */
  public final boolean canAssumeInternetConnection() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "assume_internet_connectivity",
        true);
  } // canAssumeInternetConnection

  /**
   * Should unsubscribing someone from digest emails require user setup permission?
   */
  public final boolean getDigestUnsubscriptionRequiresUserSetupPermission() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(),
        "digest_unsubscription_requires_user_setup_permission", true);
  } // getDigestUnsubscriptionRequiresUserSetupPermission

  public final boolean getDigestGenerationRequiresNamedUserAccount() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(),
        "digest_generation_requires_named_user_account", true);
  } // getDigestGenerationRequiresNamedUserAccount

  public final PasswordRules getPasswordRules() {
    return passwordRules;
  } // getPasswordRules

  /**
   * @return Policy about how Traction should behave when users enter
   *         incorrect passwords, or <code>null</code> if we should use
   *         default password behavior
   */
  public final ConsecutiveFailedAuthenticationAttemptPolicy getConsecutiveFailedAuthenticationAttemptPolicy() {
    ConsecutiveFailedAuthenticationAttemptPolicy ret =
        new ConsecutiveFailedAuthenticationAttemptPolicy();
    // Null means the namespace did not load a policy, and the default password behaviour applies.
    if (ret.loadInstance(getPropertiesWithDefaults()
        .getNamespace("consecutive_failed_authentication_attempts_policy"))) {
      return ret;
    } else {
      return null;
    } // if
  } // getConsecutiveFailedAuthenticationAttemptPolicy

  /**
   * @return Interval between full-text indexer runs, at least one second.
   */
  public final Duration getFulltextIndexerInterval() {
    return Duration
        .ofSeconds(Math.max(1, SimpleProperties.loadLong(getPropertiesWithDefaults(), "ftbuild_interval_seconds", 3)));
  } // getFulltextIndexerInterval

  public final Set<String> getForceDownloadMimeTypes() {
    return readOnlyWithDefaults.getProperty("force_download_mime_types", stringSetPropertyLoader(), true).delegate();
  } // getForceDownloadMimeTypes

  /**
   * @return Amount of time to wait between batches of index items that have
   *         been queued up.
   */
  public final long getCrawlerInterBatchWaitTimeMs() {
    return SimpleProperties.loadLong(getPropertiesWithDefaults(), "extsearch_crawler_interbatch_wait_time_ms", 100);
  } // getCrawlerInterBatchWaitTimeMs

  /**
   * @return <code>true</code> if we should force UTF-8 for text content type
   *         response headers; default is <code>false</code>.
   */
  public final boolean forceUtf8InTextContentTypeResponseHeaders() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "forceutf8", false);
  } // forceUtf8InTextContentTypeResponseHeaders

  /**
   * @return <code>true</code> if server certificates should be trusted
   *         automatically; default is <code>false</code>.
   */
  public final boolean automaticallyTrustServerCertificates() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "auto_trust_server_certs", false);
  } // automaticallyTrustServerCertificates

  /**
   * @return <code>true</code> if we should track user account activity.
   */
  public final boolean trackUserAccountActivity() {
    return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "user_activity_tracking_enabled", true);
  } // trackUserAccountActivity

  /**
   * @return <code>true</code> if unused accounts should be deactivated; requires
   *         user account activity tracking.
   */
  public final boolean shouldDeactivateUnusedAccounts() {
    // Deactivation depends on activity tracking; with tracking off this is always false.
    if (trackUserAccountActivity()) {
      return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "deactivate_unused_accounts");
    } else {
      return false;
    } // else
  } // shouldDeactivateUnusedAccounts

  /**
   * @return <code>true</code> if the last user activity should be updated
   *         when a user is activated; requires user account activity tracking.
   */
  public final boolean updateLastUserActivityOnSetActive() {
    if (trackUserAccountActivity()) {
      return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "user_activity_update_on_set_active");
    } else {
      return false;
    } // else
  } // updateLastUserActivityOnSetActive

  public final CacheParameters getJournalEntryDataCacheParameters() {
    return new CacheParametersImpl(getPropertiesWithDefaults().getNamespace("journal_entry_data_cache"));
  } // getJournalEntryDataCacheParameters

  /**
   * @return Timeout in milliseconds.
   */
  public final long getRequestTimeoutMilliseconds() {
    // The setting is in seconds; the default 15 * 60 = 900 s gives 900,000 ms.
    return SimpleProperties.loadLong(getPropertiesWithDefaults(), "request_timeout_seconds", 15 * 60) * 1000;
  } // getRequestTimeoutMilliseconds

  public final MailTransportSessionSettings getSmtpSettings() {
    return smtpSettings;
  } // getSmtpSettings

  public final boolean smtpIsEnabled() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "enable_smtp", true);
  } // smtpIsEnabled

  public final boolean smtpRequiresPopPreAuthentication() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "pop_preauthenticate");
  } // smtpRequiresPopPreAuthentication

  /**
   * @return <code>true</code> if we're allowed to show a detailed response
   *         to the user about a password recovery request attempt.
   */
  public final boolean allowDetailedMessagePasswordRecoveryResponse() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "password_recovery_request_response_detailed_message");
  } // allowDetailedMessagePasswordRecoveryResponse

  public final boolean getNewUserCreationEnabled() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "user_creation_enabled", true);
  } // getNewUserCreationEnabled

  public final boolean getNewProjectCreationEnabled() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "project_creation_enabled", true);
  } // getNewProjectCreationEnabled

  /**
   * @return Locale for full-text parsing, from a "language,country,variant"
   *         setting; Japanese if not set.
   */
  public final Locale getFullTextParseLocale() {
    // A spec "ja,JP,v" splits into language "ja", country "JP" and variant "v"; a spec with no
    // comma leaves country empty and variant null.
    String ftParseLocaleSpec = this.getPropertiesWithDefaults().getProperty("ftparselocale");
    if (StringUtils.isBlank(ftParseLocaleSpec)) {
      // A blank or unset spec gives Japanese.
      return Locale.JAPANESE;
    } else {
      ftParseLocaleSpec = ftParseLocaleSpec.trim();
      String language = ftParseLocaleSpec;
      String country = "";
      String variant = null;
      int commapos;
      if ((commapos = ftParseLocaleSpec.indexOf(',')) >= 0) {
        language = ftParseLocaleSpec.substring(0, commapos);
        country = ftParseLocaleSpec.substring(commapos + 1);
        // Only the first comma after the country starts the variant; any later commas stay in the
        // variant.
        if ((commapos = country.indexOf(',')) >= 0) {
          variant = country.substring(commapos + 1);
          country = country.substring(0, commapos);
        } // if
      } // if
      return TractionLocale.createLocale(language, country, variant);
    } // if
  } // getFullTextParseLocale

  /**
   * @return Filter to check if a host name is allowed to be automatically
   *         "captured" for uploads, from the allow and deny host lists.
   * @see #getAutoCaptureDomainPatternsBlacklist()
   * @see #getAutoCaptureDomainPatternsWhitelist()
   */
  public Predicate<? super String> getAutoCaptureHostNameFilter() {
    return HostAddressUtil.getHostNameWhitelistOrBlacklistFilter(getAutoCaptureDomainPatternsWhitelist(), getAutoCaptureDomainPatternsBlacklist());
  } // getAutoCaptureHostNameFilter

  /**
   * @return Filter to check if a host IP address is allowed to be automatically
   *         "captured" for uploads, from the allow and deny host lists.
   * @see #getAutomaticCaptureIPAddressesWhitelist()
   * @see #getAutoCaptureIPAddressesBlacklist()
   */
  public Predicate<? super InetAddress> getAutoCaptureHostIPAddressFiliter() {
    return HostAddressUtil.getHostIPAddressWhitelistOrBlacklistFilter(getAutomaticCaptureIPAddressesWhitelist(), getAutoCaptureIPAddressesBlacklist());
  } // getAutoCaptureHostIPAddressFiliter

  /**
   * @return <code>true</code> if we can use <code>http://</code> instead of
   *         <code>https://</code> for auto-captured URLs.
   */
  public boolean getAutoCaptureInsecureAllowed() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "auto_capture_insecure_allowed", false);
  } // getAutoCaptureInsecureAllowed

  /**
   * @return Mode for setting that says which hosts specified as IP ADDRESSES can be captured from.
   * @see #getAutomaticCaptureIPAddressesWhitelist()
   * @see #getAutoCaptureIPAddressesBlacklist()
   */
  public HostAddressUtil.IPAddressOutgoingRequestFilterMode getAutoCaptureIPAddressAllowedMode() {
    return HostAddressUtil.IPAddressOutgoingRequestFilterMode
        .get(SimpleProperties.loadString(getPropertiesWithDefaults(), "auto_capture_ipaddress_allowed_mode"),
            HostAddressUtil.IPAddressOutgoingRequestFilterMode.NONE);
  } // getAutoCaptureIPAddressAllowedMode

  /**
   * @return List of allowed HOST PART domains (check exact code for
   *         specific policy), or <code>null</code> if there are none.
   * @see #getAutoCaptureDomainPatternsBlacklist()
   */
  public Set<String> getAutoCaptureDomainPatternsWhitelist() {
    Set<String> allowed = SimpleProperties.loadSet(getPropertiesWithDefaults(), "auto_capture_hosts_whitelist");
    // An empty list gives null instead of an empty set.
    if (allowed.isEmpty()) {
      return null;
    } else {
      // Filter out any IP ADDRESSES so we do not get "confused"
      allowed.removeIf(HostAddressUtil::isIPAddressFilter);
      return allowed;
    } // else
  } // getAutoCaptureDomainPatternsWhitelist

  /**
   * @return List of denied HOST PART domains (check exact code for
   *         specific policy), or <code>null</code> if there are none.
   * @see #getAutoCaptureDomainPatternsWhitelist()
   */
  public Set<String> getAutoCaptureDomainPatternsBlacklist() {
    Set<String> disallowed = SimpleProperties.loadSet(getPropertiesWithDefaults(), "auto_capture_hosts_blacklist");
    if (disallowed.isEmpty()) {
      return null;
    } else {
      // Filter out any IP ADDRESSES so we do not get "confused"
      disallowed.removeIf(HostAddressUtil::isIPAddressFilter);
      return disallowed;
    } // else
  } // getAutoCaptureDomainPatternsBlacklist

  /**
   * @return List of allowed IP ADDRESSES (check exact code for specific policy), or <code>null</code> if there are none.
   * @see #getAutoCaptureDomainPatternsWhitelist()
   */
  public Set<String> getAutomaticCaptureIPAddressesWhitelist() {
    Set<String> allowed = SimpleProperties.loadSet(getPropertiesWithDefaults(), "auto_capture_hosts_whitelist");
    if (allowed.isEmpty()) {
      return null;
    } else {
      // Filter to only get IP ADDRESSES
      allowed.removeIf(h -> !HostAddressUtil.isIPAddressFilter(h));
      return allowed;
    } // else
  } // getAutomaticCaptureIPAddressesWhitelist

  /**
   * @return List of denied IP ADDRESSES (check exact code for specific policy), or <code>null</code> if there are none.
   * @see #getAutoCaptureDomainPatternsBlacklist()
   */
  public Set<String> getAutoCaptureIPAddressesBlacklist() {
    Set<String> disallowed = SimpleProperties.loadSet(getPropertiesWithDefaults(), "auto_capture_hosts_blacklist");
    if (disallowed.isEmpty()) {
      return null;
    } else {
      // Filter to only get IP ADDRESSES
      disallowed.removeIf(h -> !HostAddressUtil.isIPAddressFilter(h));
      return disallowed;
    } // else
  } // getAutoCaptureIPAddressesBlacklist

  /**
   * @return <code>true</code> if auto-capture may use non-default ports.
   */
  public boolean getAutoCaptureCustomPortsAllowed() {
    return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "auto_capture_custom_ports_allowed");
  } // getAutoCaptureCustomPortsAllowed

  /**
   * @return Log options namespace for the given type; before the configuration is
   *         initialized, the defaults come from the log type's own settings file.
   */
  private final GetProperty getLogOptionsPropStoreWithDefaults(BuiltInLogType<?> type) {
    // Before configuration is initialized the defaults come from the log type's own properties
    // file instead of the usual defaults.
    if (ConfigurationManager.isInitialized()) {
      return getPropertiesWithDefaults().getNamespace(type.getName());
    } else {
      // Defaults are layered under the stored values, so a value set on the server wins over the
      // file's "default" namespace.
      return getPropertiesNoDefaults().getNamespace(type.getName()).withDefaults(getDefaultLogOptions(type));
    } // if
  } // getLogOptionsPropStoreWithDefaults

  /**
   * @return Should we send {@code Strict-Transport-Security: ...} header with
   *         responses?
   * @see #getStrictTransportSecurityMaxAgeSeconds()
   */
  public final boolean shouldSetStsResponseHeader() {
    return getPropertiesWithDefaults().getBooleanProperty("http_response_header_sts_send", false);
  } // shouldSetStsResponseHeader

  /**
   * @return {@code max-age} attribute value to set with
   *         {@code Strict-Transport-Security: ...} header.
   */
  public final int getStrictTransportSecurityMaxAgeSeconds() {
    // Integer.MIN_VALUE marks an unset property, so any configured value, zero or negative
    // included, is returned as it stands.
    int stsMaxAge = getPropertiesWithDefaults().getIntProperty("http_response_header_sts_max_age", Integer.MIN_VALUE);
    if (stsMaxAge == Integer.MIN_VALUE) {
      // One year
      return 365 * 24 * 60 * 60;
    } else {
      return stsMaxAge;
    } // if
  } // getStrictTransportSecurityMaxAgeSeconds

  public final boolean shouldSetServerResponseHeader() {
    return getPropertiesWithDefaults().getBooleanProperty("http_response_header_server_send", true);
  } // shouldSetServerResponseHeader

  /**
   * @return Content-Security-Policy to use.
   */
  public final ContentSecurityPolicy getContentSecurityPolicy() {
    return ContentSecurityPolicy.load(readOnlyWithDefaults.getNamespace("http_policy_csp"));
  } // getContentSecurityPolicy

  /**
   * @return Cross-Origin-Resource-Sharing policy to use.
   */
  public final CrossOriginResourceSharingPolicy getCrossOriginResourceSharingPolicy() {
    return CrossOriginResourceSharingPolicy.load(readOnlyWithDefaults.getNamespace("http_policy_cors"));
  } // getCrossOriginResourceSharingPolicy

  /**
   * @return Cross-Origin-Resource-Policy to use.
   */
  public final CrossOriginResourcePolicy getCrossOriginResourcePolicy() {
    return CrossOriginResourcePolicy.load(readOnlyWithDefaults.getNamespace("http_policy_corp"));
  } // getCrossOriginResourcePolicy

  /**
   * @return Cross-Origin-Embedder-Policy to use.
   */
  public final CrossOriginEmbedderPolicy getCrossOriginEmbedderPolicy() {
    return CrossOriginEmbedderPolicy.load(readOnlyWithDefaults.getNamespace("http_policy_coep"));
  } // getCrossOriginEmbedderPolicy

  /**
   * @return Cross-Origin-Opener-Policy to use.
   */
  public final CrossOriginOpenerPolicy getCrossOriginOpenerPolicy() {
    return CrossOriginOpenerPolicy.load(readOnlyWithDefaults.getNamespace("http_policy_coop"));
  } // getCrossOriginOpenerPolicy

  /**
   * @return Referrer-Policy to use with responses from server.
   */
  public final ReferrerPolicy getReferrerPolicy() {
    return ReferrerPolicy.load(readOnlyWithDefaults.getNamespace("http_policy_referrer"));
  } // getReferrerPolicy

  /**
   * @return <code>true</code> if robot requests should get a real session;
   *         default is <code>false</code>.
   */
  public final boolean useRealSessionForRobotRequests() {
    return getPropertiesWithDefaults().getBooleanProperty("session_robots_allow", false);
  } // useRealSessionForRobotRequests

  public final boolean isDetailedDiagnosticLoggingEnabled() {
    return getPropertiesWithDefaults().getNamespace("debug").getBooleanProperty("detailed", false);
  } // isDetailedDiagnosticLoggingEnabled

  public final boolean liveSdlEditingActive() {
    return getPropertiesWithDefaults().getBooleanProperty("sdl_live", false);
  } // liveSdlEditingActive
  
  public final boolean localFileUploadsEnabled() {
    return getPropertiesWithDefaults().getBooleanProperty("webdav_file_upload_allow_local", true);
  } // localFileUploadsEnabled

  // ===================================================================================================

  private final class PopPreAuthenticateMailboxSettings implements MailStoreSessionSettings {
    @Override
    public final String getProtocolName() {
      return "pop";
    } // getProtocolName

    @Override
    public final String getJavaMailBaseProtocolName() {
      return "pop3";
    } // getJavaMailBaseProtocolName

    @Override
    public String getHost() {
      return SimpleProperties.loadString(getPropertiesWithDefaults(), "pop_preauthenticate_server");
    } // getHost

    @Override
    public int getPort() {
      return SimpleProperties.loadInt(getPropertiesWithDefaults(), "pop_preauthenticate_port");
    } // getPort

    @Override
    public SecurityMethod getSecurityMethod() {
      return SecurityMethod.fromMnemonic(SimpleProperties.loadString(getPropertiesWithDefaults(), "pop_preauthenticate_encryption"), SecurityMethod.NONE);
    } // getSecurityMethod

    @Override
    public final boolean requiresAuthentication() {
      return true;
    } // requiresAuthentication

    @Override
    public String getUsername() {
      return SimpleProperties.loadString(getPropertiesWithDefaults(), "pop_preauthenticate_username");
    } // getUsername

    @Override
    public String getPassword() {
      return SimpleProperties.loadJournalEncrypted(getPropertiesWithDefaults(), "pop_preauthenticate_password");
    } // getPassword

    @Override
    public final long getConnectionTimeoutMs() {
      return SimpleProperties.loadLong(getPropertiesWithDefaults(), "mail_pop3_connectiontimeout");
    } // getConnectionTimeoutMs

    @Override
    public final long getTimeoutMs() {
      return SimpleProperties.loadLong(getPropertiesWithDefaults(), "mail_pop3_timeout");
    } // getTimeoutMs

    @Override
    public final String getMailboxName() {
      return null;
    } // getMailboxName

    public GetProperty getOtherProperties() {
      return getPropertiesWithDefaults();
    } // getOtherProperties

    @Override
    public final boolean checkEnabledQ() {
      return true;
    } // checkEnabledQ

    @Override
    public final void checkEnabledX(Context context) {
      // Nothing to check
    } // checkEnabledX

    @Override
    public final boolean checkValidAndCompleteQ() {
      // Both host and user name are required, since POP pre-authentication always needs
      // credentials.
      if (StringUtils.isBlank(getHost()))
        return false;
      if (StringUtils.isBlank(getUsername()))
        return false;
      return true;
    } // checkValidAndCompleteQ

    @Override
    public final void checkValidAndCompleteX(Context context) {
      if (StringUtils.isBlank(getHost()))
        throw new MailConfigurationException("No host specified for POP pre-authentication.");
      if (StringUtils.isBlank(getUsername()))
        throw new MailConfigurationException("No user name specified for POP pre-authentication.");
    } // checkValidAndCompleteX
  } // class PopPreAuthenticateMailboxSettings

  // ------------------------------------------------------------------

  // @formatter:off
  private final class DefaultSmtpSettings implements MailTransportSessionSettings {
    @Override
    public final String getJavaMailBaseProtocolName() {
      return "smtp";
    } // getJavaMailBaseProtocolName

    static final boolean serverAdmin(Context context) {
      // A null context is treated as not a server admin.
      if (context == null) {
        return false;
      } else {
        return context.getSecurityManager().checkServerAdminQ();
      } // if
    } // serverAdmin
    
    // ------------------------------------------------------------------
    
    @Override
    public String getHost() {
      return SimpleProperties.loadString(getPropertiesWithDefaults(), "smtpserver");
    } // getHost

    @Override
    public int getPort() {
      return SimpleProperties.loadInt(getPropertiesWithDefaults(), "mail_smtp_port");
    } // getPort

    @Override
    public SecurityMethod getSecurityMethod() {
      return SecurityMethod.fromMnemonic(SimpleProperties.loadString(getPropertiesWithDefaults(), "mail_smtp_encryption"), SecurityMethod.NONE);
    } // getSecurityMethod

    @Override
    public final boolean requiresAuthentication() {
      return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "smtp_authenticate");
    } // requiresAuthentication
    
    @Override
    public String getUsername() {
      return SimpleProperties.loadString(getPropertiesWithDefaults(), "smtp_authenticate_username");
    } // getUsername

    @Override
    public String getPassword() {
      return SimpleProperties.loadJournalEncrypted(getPropertiesWithDefaults(), "smtp_authenticate_password");
    } // getPassword

    @Override public final long getConnectionTimeoutMs() { return SimpleProperties.loadLong(getPropertiesWithDefaults(), "mail_smtp_connectiontimeout"); } // getConnectionTimeoutMs
    @Override public final long getTimeoutMs() { return SimpleProperties.loadLong(getPropertiesWithDefaults(), "mail_smtp_timeout"); } // getTimeoutMs

    /**
     * A new POP settings object is created on each call, and null is returned when
     * pre-authentication is off.
     */
    @Override public final MailStoreSessionSettings getPreAuthenticationMailboxSettings() { if (smtpRequiresPopPreAuthentication()) { return new PopPreAuthenticateMailboxSettings(); } else { return null; } } // getPreAuthenticationMailboxSettings

    @Override
    public final GetProperty getOtherProperties() { return getPropertiesWithDefaults(); } // getOtherProperties

    @Override
    public final boolean checkEnabledQ() {
      if ((smtpIsEnabled() == false) ) { return false; } else { return true; } // if 
    } // checkEnabledQ
    
    @Override
    public final void checkEnabledX(Context context) { 
      if (!checkEnabledQ()) { throw SecurityExceptionUtil.outgoingEmailDisabledException(serverAdmin(context)); } // if
    } // checkEnabledX

    @Override
    public final boolean checkValidAndCompleteQ() { 
      if (StringUtils.isBlank(getHost())) { return false; } //if
      return true;
    } // checkValidAndCompleteQ
    
    @Override
    public final void checkValidAndCompleteX(Context context) { 
      // Only the host is required; authentication settings are not checked here.
      if (StringUtils.isBlank(getHost())) { throw SecurityExceptionUtil.outgoingEmailSetupIncompleteException(serverAdmin(context)); } // if
    } // checkValidAndCompleteX
  } // class DefaultSmtpSettings
  // @formatter:on

  // ============================================================================
  // helper classes
  // ============================================================================


  private static final class CacheParametersImpl implements CacheParameters {
    private final GetProperty props;

    private CacheParametersImpl(GetProperty props) {
      this.props = props;
    } // <init>

    @Override
    public final long getMaximumSizeEntries() {
      return props.getLongProperty("max_size_entries");
    } // getMaximumSizeEntries

    @Override
    public final long getMaximumSizeBytes() {
      return props.getLongProperty("max_size_bytes");
    } // getMaximumSizeBytes

    @Override
    public final Duration getLifetimeAfterLastAccess() {
      long ms = props.getLongProperty("lifetime_after_last_access_ms");
      // Values of 1000 ms or less, including unset or zero, give null instead of a Duration.
      if (ms > 1000) {
        return Duration.ofMillis(ms);
      } else {
        return null;
      } // else
    } // getLifetimeAfterLastAccess

    @Override
    public final boolean shouldUseSoftEntries() {
      return SimpleProperties.loadBoolean(props, "soft_entries");
    } // shouldUseSoftEntries
  } // class CacheParametersImpl
}
