/*
 * Reads the server-wide settings of one ServerData and turns raw properties into typed values:
 * site URLs, log options, mail and proxy settings, password and cookie rules, and the memory flush
 * policy. Instances come from getInstance, which hands a read-only store with defaults to the
 * superclass. Most getters call SimpleProperties on either getPropertiesWithDefaults or
 * getPropertiesNoDefaults with a fallback value, and this class caches none of the results itself.
 * The URL getters combine the configured serverbase, the first port in the security info and the
 * current thread's request. Writes go through separate read-write stores, each of which needs an
 * admin user context.
 */
package core.traction.journal.atom.data;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.admin.ServerSettingsChange;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ForwardingPropStore;
import com.bralatix.sdk.props.GetObject;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.ObjectStore;
import com.bralatix.sdk.props.PropLocator2;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.SimpleProperties;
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
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.digest.ServerDigestInfo;
import core.traction.sdk.util.PasswordRules;
import core.traction.sdk.util.SimpleConfigurablePasswordRules;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tsi.admin.CLicenseInfo;
import tsi.admin.CookieProperties;
import tsi.admin.ServerAdmin;
import tsi.admin.security.CServerPort;
import tsi.admin.security.SecurityAdmin;
import tsi.admin.security.ServerPort;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.config.ConfigurationSearchScope;
import tsi.config.Configuration_;
import tsi.config.DaemonConfig;
import tsi.config.ListenerConfig;
import tsi.config.SettingFactory;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;
import tsi.sdk.props.ConsecutiveFailedAuthenticationAttemptPolicy;
import tsi.sdk.props.MasterPropStore;
import tsi.util.MimeUtil;
import tsi.util.ThreadLocalData_;

/**
 * The interpreter for the {@link ServerData} class.
 */
public final class ServerDataInterpreter extends NamedAtomDataInterpreter<String, ServerData>
{
    /** @see #getVMMaxHeapSize() */
    public static final int DEFAULT_VM_MAX_HEAP_SIZE = 256;

    public static final int DEFAULT_VM_INITIAL_HEAP_SIZE = 64;

    /** @see #getMemoryFlushThreshold() */
    public static final double DEFAULT_FLUSH_THRESHOLD = .80;

    /**
     * Relative default paths of the main log and the extended-format log.
     */
    public static final String DEFAULT_LOGFILE = "logs/traction.log";
    public static final String DEFAULT_EXLF_LOGFILE = "logs/traction.exlf";

    public static final String SERVER_INFO_ID_PROP_NAME ="server_id";

    /**
     * Server info storage mode: the traction.properties file.
     */
    public static final int SERVER_INFO_MODE_TRACTION_DOT_PROPERTIES = 0;

    /**
     * Server info storage mode: the database.
     */
    public static final int SERVER_INFO_MODE_DATABASE = 1;

    /**
     * Default storage mode.
     */
    public static final int SERVER_INFO_MODE_DEFAULT = SERVER_INFO_MODE_TRACTION_DOT_PROPERTIES;

    /**
     * Fallback for getFeedbackUrl when the feedback_URL property is not set.
     */
    private static final String DEFAULT_FEEDBACK_ACTION_URL = "http://feedback.example/cgi-bin/submitbug.pl";

    /**
     * Work behind each FlushAction constant; apply returns whether anything was actually cleared,
     * and flushIfNecessary passes that result on to its caller.
     */
    private interface FlushActionImpl
    {
        public boolean apply();
    }

    /**
     * Memory cleanup choices selected by the flushaction property; code is the integer stored in
     * that property, and fromCode maps it back to a constant.
     */
    public static enum FlushAction
    {
        NONE(0, FLUSH_ACTION_IMPL_NONE),
        META(1, FLUSH_ACTION_IMPL_META),
        META_AND_CACHE(5, FLUSH_ACTION_IMPL_META_AND_CACHE);

        public final int code;
        private final FlushActionImpl impl;

        /**
         * Only 0 and 5 have exact matches; every other value, including 1 and out-of-range codes
         * such as 3 or -1, falls to META, so a bad setting still clears the metadata caches.
         */
        public static final FlushAction fromCode(final int code)
        {
            switch (code)
            {
                case 0 : return NONE;
                case 5 : return META_AND_CACHE;
                default : return META;
            }
        }

        private FlushAction(final int code, final FlushActionImpl impl)
        {
            this.code = code;
            this.impl = impl;
        }

        /**
         * Delegates to the strategy given to the constructor.
         */
        private final boolean apply()
        {
            return this.impl.apply();
        }
    }

    /**
     * Logs that no action is configured and returns false, so flushIfNecessary reports that
     * nothing was flushed.
     */
    private static final FlushActionImpl FLUSH_ACTION_IMPL_NONE =
        new FlushActionImpl()
        {
            @Override
            public final boolean apply()
            {
                Debug.log.println("(no memory cleanup action specified)");
                return false;
            }
        };
    /**
     * Clears only the engine's metadata caches and always reports success.
     */
    private static final FlushActionImpl FLUSH_ACTION_IMPL_META =
        new FlushActionImpl()
        {
            @Override
            public final boolean apply()
            {
                Engine.meta.clearCaches();
                return true;
            }
        };
    /**
     * Clears the configuration caches, JOURNAL_ENTRY among them, which also clears the metadata caches cleared by META.
     */
    private static final FlushActionImpl FLUSH_ACTION_IMPL_META_AND_CACHE =
        new FlushActionImpl()
        {
            @Override
            public final boolean apply()
            {
                // Clears every configuration cache in the set built by
                // getCacheToClearOnFlushCachesAndMeta.
                tsi.config.ConfigurationManager.clearCaches(getCacheToClearOnFlushCachesAndMeta());
                return true;
            }
        };

    /**
     * Builds a new set on each call holding every CacheType except PRINCIPALS and GC; because it
     * uses complementOf, any cache type later added to the enum is included without a change here.
     */
    private static final Set<Server.CacheType> getCacheToClearOnFlushCachesAndMeta()
    {
        return EnumSet.complementOf(EnumSet.of(Server.CacheType.PRINCIPALS, Server.CacheType.GC));
    }

    /**
     * Current year from the default calendar, that is, the default time zone and locale.
     */
    public static final String getCopyrightYear()
    {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }

    /**
     * Starts from the year of the journal's first entry. If that year is Y1 and the current year
     * is Y2, a differing pair gives "Y1-Y2"; when both are the same, only the single year is
     * returned.
     */
    public static final String getCopyrightRange()
    {
        final String thisYear = getCopyrightYear();
        String ret = thisYear;
        // The year is taken from the journal's first entry date, read through the engine's SDK
        // journal each time this method is called.
        final Date firstDate = Engine.journal.getSdkJournal().getFirstEntryDate();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstDate);
        final String firstYear = String.valueOf(calendar.get(Calendar.YEAR));
        if (! firstYear.equals(thisYear))
        {
            ret =  firstYear + "-" + ret;
        }
        return ret;
    }

    /**
     * Returns an interpreter instance containing the properties found in
     * <em>serverData</em>.
     *
     * @param serverData
     *        a non-null instance.
     *
     * @return a non-null instance.
     */
    public static final ServerDataInterpreter getInstance(
        final ServerData serverData)
    {
        // The store is read-only and layers defaults under the server's own values; it is passed
        // unchanged to the private constructor.
        final ObjectStore readOnlyWithDefaults =
            MasterPropStore.getServerStoreReadOnly(serverData);
        return new ServerDataInterpreter(serverData, readOnlyWithDefaults);
    }

    /**
     * Reads the login_locales list into a new ArrayList, keeping the stored order; the caller
     * decides whether these ids are the chosen ones or the excluded ones.
     */
    private static final ArrayList<String> getLoginLocaleIdsForLoad(final ReadOnlyPropStore store)
    {
        final ArrayList<String> loginLocaleIDs = new ArrayList<String>();
        SimpleProperties.loadList(
            store, "login_locales", loginLocaleIDs, 1);
        return loginLocaleIDs;
    }

    /**
     * Precedence is: the new store_unused name in the local store, then the old
     * login_locales_opt_out name in the local store, then the new name in the defaults, and
     * finally true. For example, a local opt-out of false with no local store_unused returns
     * false.
     */
    private static final boolean getLoginLocaleInvertSelectedForLoad(final ReadOnlyPropStore store)
    {
        // first try to lookup the property in a scope that doesn't use defaults to check for
        // overrides
        final ReadOnlyPropStore localStore = store.getLocalStore();
        // Reading the local store, which excludes defaults, keeps a default for the new name from
        // hiding an override still saved under the old name.
        final String storeUnusedLocalStr =
            SimpleProperties.loadString(localStore, PropNamespace.ns("login_locales","store_unused"), null);
        if (storeUnusedLocalStr != null)
        {
            return NativeTypeConversion.stringToBoolean(storeUnusedLocalStr, false);
        }
        // if we couldn't find the new property name, try the old
        final String optOutLocalStr = SimpleProperties.loadString(localStore, "login_locales_opt_out", null);
        if (optOutLocalStr != null)
        {
            return NativeTypeConversion.stringToBoolean(optOutLocalStr, false);
        }
        // finally, return the default for the new property name
        return SimpleProperties.loadBoolean(store.getDefaults(), PropNamespace.ns("login_locales","store_unused"), true);
    }

    /**
     * Writes one debug line; total is used plus free, and the threshold fraction is shown as a
     * percentage, so 0.80 prints as 80.0%.
     */
    private static final void logMemoryStats(
        final long currentMemoryBytes,
        final long freeMemory,
        final long maxheap,
        final double threshold)
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("(used=");
        builder.append(currentMemoryBytes);
        builder.append(" free=");
        builder.append(freeMemory);
        builder.append(" total=");
        builder.append(currentMemoryBytes + freeMemory);
        builder.append(" max=");
        builder.append(maxheap);
        builder.append(" threshold=");
        builder.append(threshold * 100.0d);
        builder.append("%)");
        Debug.log.println(builder.toString());
    }

    /**
     * Splits a raw property string into a HashSet, so duplicate entries collapse and their order
     * is lost; getForceDownloadMimeTypes uses it.
     */
    private static final GetObject.Loader<Set<String>> STRING_SET_PROPERTY_LOADER =
        new GetObject.CacheAllowingLoader<Set<String>>()
        {
            @Override
            public final Set<String> load(final String rawValue)
            {
                final Set<String> types = new HashSet<String>();
                NativeTypeConversion.string2list(rawValue, types);
                return types;
            };
        };

    /**
     * Reads <log type name>.properties from the server settings directory, searching the root
     * scope only, and returns its default subspace; it serves as the fallback before the
     * configuration manager is initialized.
     */
    @VisibleForTesting
    public static final PropStore2 getDefaultLogOptions(final BuiltInLogType<?> type)
    {
        final String configFilePath =
            SettingFactory.getSettingsDirectoryPath("server") + File.separator + type.getName() + ".properties";
        final Configuration_ ret =
            new Configuration_(type.getName()
                + " server setting configuration", 
                Engine.config.loadFile(configFilePath,ConfigurationSearchScope.ROOT_ONLY),
                configFilePath, false);
        return ret.getSubSpaceConfiguration("default", type.getName()+"_default");
    }

    private final PropStore2 getLogOptionsPropStoreWithDefaults(final BuiltInLogType<?> type)
    {
        // without an initialized configuration, fall back to the defaults read from the settings file
        if (tsi.config.ConfigurationManager.isInitialized())
        {
            // Once configuration is initialized, the server store already carries defaults, so
            // narrowing it to the log type's namespace is enough.
            return getPropertiesWithDefaults().getNamespace(type.getName());
        }
        else
        {
            // Before initialization, the server's own values for this log type are combined with
            // the defaults read from the settings file.
            return new PropLocator2(
                getPropertiesNoDefaults().getNamespace(type.getName()), getDefaultLogOptions(type));
        }
    }

    /**
     * A forwarding store that maps the log file name to a platform path after lookup.
     */
    private final class LogOptionsPropStore extends ForwardingPropStore
    {
        /**
         * Store of one log type's properties, defaults included, that every lookup is forwarded
         * to.
         */
        private final PropStore2 logTypePropertiesWithDefaults;

        private LogOptionsPropStore(final PropStore2 logTypePropertiesWithDefaults)
        {
            this.logTypePropertiesWithDefaults = logTypePropertiesWithDefaults;
        }

        @Override
        protected final PropStore2 delegate()
        {
            return this.logTypePropertiesWithDefaults;
        }

        @Override
        public final String getProperty(final String name)
        {
            // Every name is read through the delegate first; only the value of filename is then
            // remapped, and all other values are returned unchanged.
            final String value = super.getProperty(name);
            if ("filename".equals(name))
            {
                return Engine.config.getMappedSystemPlatformIndependentFilePath(value);
            }
            else
            {
                return value;
            }
        }
    }

    /**
     * Cookie defaults read from the user defaults store; reads need no context, but writes need
     * the current journal and an admin context.
     */
    private final CookieProperties cookieDefaults =
        new CookieProperties()
        {
            @Override
            public final ObjectStore getPropStore()
            {
                return MasterPropStore.getUserDefaultsReadOnly();
            }

            @Override
            public final ObjectStore getPropStore(final UserContext adminUserContext)
            {
                // Read-write access is only possible while a journal is current, because the
                // writable store is built from that journal's data.
                if (! ServerAdmin.hasCurrentJournal()) throw new IllegalStateException();
                return MasterPropStore.getUserDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(), adminUserContext);
            }
        };

    /**
     * Each password parameter is a method that reads its property from the server store, with 0 as
     * the fallback when the property is absent.
     */
    private final SimpleConfigurablePasswordRules passwordRules =
        SimpleConfigurablePasswordRules.createInstance(
            new SimpleConfigurablePasswordRules.Parameters()
            {
                @Override
                public final int getMinimumRequiredLength()
                {
                    return SimpleProperties.loadInt(getPropertiesWithDefaults(), "passwords_require_minimum_length", 0);
                }

                @Override
                public final int getMinimumRequiredAlphabeticalUppercase()
                {
                    return SimpleProperties.loadInt(getPropertiesWithDefaults(), "passwords_require_minimum_alpha_upper", 0);
                }

                @Override
                public final int getMinimumRequiredAlphabeticalLowercase()
                {
                    return SimpleProperties.loadInt(getPropertiesWithDefaults(), "passwords_require_minimum_alpha_lower", 0);
                }

                @Override
                public final int getMinimumRequiredNumeric()
                {
                    return SimpleProperties.loadInt(getPropertiesWithDefaults(), "passwords_require_minimum_numeric", 0);
                }

                @Override
                public final int getMinimumRequiredPunctuationOrSpecial()
                {
                    return SimpleProperties.loadInt(getPropertiesWithDefaults(), "passwords_require_minimum_punctuation", 0);
                }

                @Override
                public final long getMinimumAgeMsBeforeReuse()
                {
                    // Converts days to milliseconds at 86,400,000 ms per day, so a setting of 2
                    // gives 172,800,000 ms.
                    return 86400000L * SimpleProperties.loadLong(getPropertiesWithDefaults(),
                        "passwords_require_minimum_age_days_before_reuse", 0L);
                }

                @Override
                public final int getMinimumPasswordsBeforeReuse()
                {
                    return SimpleProperties.loadInt(getPropertiesWithDefaults(),
                        "passwords_require_minimum_passwords_before_reuse", 0);
                }
            });

    /**
     * Private so that getInstance is the only way to build an instance, always with the server's
     * read-only store with defaults.
     */
    private ServerDataInterpreter(
        final ServerData data,
        final ObjectStore readOnlyWithDefaults)
    {
        super(data, readOnlyWithDefaults);
    }

    @Override
    public final ObjectStore getPropStoreForReadWrite(final UserContext adminUserContext)
    {
        // Unlike the read-only store, this store accepts changes and is tied to the admin user who
        // makes them.
        return MasterPropStore.getServerStoreReadWrite(this.data, adminUserContext);
    }

    public final ObjectStore getPropStoreForReadWriteForMigrations(final UserContext adminUserContext)
    {
        // Same server data as getPropStoreForReadWrite, but uses the store meant for migrations.
        return MasterPropStore.getServerStoreReadWriteForMigrations(this.data, adminUserContext);
    }

    public final ServerSettingsChange getServerSettingsChanges(final Context_ ctx)
    {
        // Asks MasterPropStore for the pending settings changes of this server data within the
        // given context.
        return MasterPropStore.getServerSettingsChanges(ctx, this.data);
    }

    /**
     * A non-positive argument means "measure now": used memory becomes totalMemory minus
     * freeMemory. With the defaults of 256 and 0.80, maxheap is 256,000,000 bytes and the limit is
     * 204,800,000, so a usage of 210,000,000 bytes triggers the configured flush action.
     */
    public final boolean flushIfNecessary(long currentMemoryBytes)
    {
        final Runtime runtime = Runtime.getRuntime();

        long freeMemory = runtime.freeMemory();
        if (currentMemoryBytes <= 0)
        {
            currentMemoryBytes = runtime.totalMemory() - freeMemory;
         }

        final double threshold = getMemoryFlushThreshold();
        // The heap setting is in megabytes and is converted with a decimal factor of 1,000,000
        // bytes per megabyte.
        final long maxheap = getVMMaxHeapSize() * 1000000L;  // mb to bytes

        if (currentMemoryBytes > threshold * maxheap)
        {
            Debug.log.println("Memory usage above cleanup threshold!");
            logMemoryStats(currentMemoryBytes, freeMemory, maxheap, threshold);
            final boolean flushed = getMemoryFlushAction().apply();
            // Memory is measured again after the action so that the second log line shows the
            // effect; the caller's figure is no longer used from here on.
            freeMemory = runtime.freeMemory();
            currentMemoryBytes = runtime.totalMemory() - freeMemory;
            Debug.log.println("Memory cleanup complete.  Current memory usage:");
            logMemoryStats(currentMemoryBytes, freeMemory, maxheap, threshold);
            // Returns true only when usage was over the threshold and the action reports that it
            // cleared something.
            return flushed;
        }
        else
        {
            return false;
        }
    }

    public final String getAdvertisedServerRootAddress()
    {
        final String name = getServerBaseURL();
        final int protocolPrefix = name.indexOf("://");

        if (protocolPrefix == -1)
        {
            return name;
        }
        else
        {
            return name.substring(protocolPrefix + 3);
        }
    }

    public final int getThrottleFactor() { return SimpleProperties.loadInt(getPropertiesWithDefaults(), "throttles", 0); }
    public final int getSMTPproxyPort() { return SimpleProperties.loadInt(getPropertiesWithDefaults(), "smtpproxy", 0); }

    /**
     * Times the creation of log options; the finally block ends the meter even if createOptions
     * throws.
     */
    private final <L extends LogOptions> L getLogOptions(final BuiltInLogType<L> logType)
    {
        final long meterTime = Meter.serverPropsReadLogOptions.start();
        try
        {
            return logType.createOptions(this.getLogProperties(logType));
        }
        finally
        {
            Meter.serverPropsReadLogOptions.end(meterTime);
        }
    }

    private final ReadOnlyPropStore getLogProperties(final BuiltInLogType<?> logType)
    {
        // Wrapping order: the type's properties with defaults, then the filename mapping, then the
        // read-only view that createOptions receives.
        return new ReadOnlyPropStore(new LogOptionsPropStore(this.getLogOptionsPropStoreWithDefaults(logType)));
    }

    public final ActivityLogOptions getActivityLogOptions()
    {
        return getLogOptions(ActivityLogType.getInstance());
    }

    public final DebugLogOptions getDebugLogOptions()
    {
        return getLogOptions(DebugLogType.getInstance());
    }

    public final StatsLogOptions getStatsLogOptions()
    {
        return getLogOptions(StatsLogType.getInstance());
    }

    public final W3cLogOptions getW3cLogOptions()
    {
        return getLogOptions(W3cLogType.getInstance());
    }

    public final UserCreationLogOptions getUserCreationLogOptions()
    {
        return getLogOptions(UserCreationLogType.getInstance());
    }

    public final File getExlfLogfile()
    {
        // Path of the W3C-format log, after the filename mapping of LogOptionsPropStore.
        return this.getW3cLogOptions().getFile();
    }

    public final File getUserCreationLogFile()
    {
        return this.getUserCreationLogOptions().getFile();
    }

    public final String getLoginMessage()
    {
        // Falls back to the localized "operation not permitted" security message when no server
        // login message is set.
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "serverloginmessage",
            i18n.core("security_message_operation_not_permitted"));
    }

    public final String getLoginRejection()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "serverloginrejection", "");
    }

    public final File getMimetypes()
    {
        // The MIME types file path falls back to MimeUtil's built-in path.
        return new File(SimpleProperties.loadFilePath(getPropertiesWithDefaults(), "mimetypes", MimeUtil.MIME_TYPES_FILE_PATH));
    }

    public final boolean getEmailDisabled()
    {
        // Email is disabled when either the server property or the startup argument asks for it.
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "disablemail")
            || Engine.startup.getArguments().disableEmail;
    }

    public final boolean getAllowVisitorLogin()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "allowvisitorlogin", true);
    }

    public final boolean getLogIPaddress()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "logipaddress", true);
    }

    public final String getSMTPserver()
    {
        // Uses the store without defaults, so this returns null unless the server itself sets an
        // SMTP server.
        return SimpleProperties.loadString(getPropertiesNoDefaults(), "smtpserver", null);
    }

    public final boolean getLogDebug()
    {
        // Debug logging counts as on exactly when the debug log options are enabled.
        return this.getDebugLogOptions().isEnabled();
    }

    public final String getServerName() { return data.getDisplayName(); }
    /**
     * Read without defaults; an empty result makes the URL getters derive the address from the
     * host and port instead.
     */
    public final String getServerBase() { return SimpleProperties.loadString(getPropertiesNoDefaults(), "serverbase", ""); }
    public final int getEmailReplyFormat() { return SimpleProperties.loadInt(getPropertiesNoDefaults(), "emailreplyformat", 6); }
    public final int getEmailReplyIncludeLinks() { return SimpleProperties.loadInt(getPropertiesNoDefaults(), "emailreplyincludelinks", 2); }

    public final String getAutoServerBaseURL(CServerPort port)
    {
        String ret = null;
        InetAddress address = null;

        final InetAddress bindAddress = port.getEnableBind() ? port.getBindAddress() : null;
        try
        {
            address = InetAddress.getLocalHost();
        }
        catch (Exception e)
        {
            try
            {
                // If the local host cannot be resolved, the loopback address is used; getByAddress
                // with four bytes does no lookup, so it only fails on a wrong array length.
                address = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            }
            catch (UnknownHostException e2)
            {
                address = null;
            }
        }

        // The name is looked up from the address, and "localhost" is used only when both attempts
        // failed.
        final String hostname = address != null ? address.getHostName() : "localhost";

        if (port.getSecure() > 0)
        {
            ret = "https://" + hostname;
            if (port.getPort() != 443)
            {
                ret += (":" + port.getPort());
            }
        }
        else
        {
            ret = "http://" + hostname;
            if (port.getPort() != 80)
            {
                ret += (":" + port.getPort());
            }
        }

        return ret;
    }

    public final String getServerAndPort()
    {
        // Returns host:port without a scheme. An empty serverbase uses the port's bind address, or
        // else the local host name, plus the port. A serverbase with a scheme has the scheme
        // stripped and no port added. A serverbase without a scheme always gets ":" plus the port,
        // even 80.
        String serverBase = getServerBase();
        final CServerPort port = tsi.admin.security.SecurityAdmin.getSecurityInfo().getPort1();
        if (serverBase == null || serverBase.trim().length() == 0)
        {
            InetAddress address = port.getBindAddress();
            if (address == null)
            {
                try
                {
                    address = InetAddress.getLocalHost();
                }
                catch (UnknownHostException e)
                {
                    // leave address null
                }
            }

            // When no address was found, the result starts with the colon, for example ":8080".
            serverBase = address != null ? address.getHostName() : "";
            serverBase += (":" + port.getPort());
        }
        else
        {
            final int colonSlashSlash = serverBase.indexOf("://");
            if (colonSlashSlash != -1)
            {
                serverBase = serverBase.substring(colonSlashSlash + 3);
            }
            else
            {
                 serverBase += (":" + port.getPort());
            }
        }
        return serverBase;
    }

    public final String getWebdavURL()
    {
        final CServerPort port = tsi.admin.security.ServerPort.WEBDAV_PORT();
        final StringBuffer ret = new StringBuffer();
        ret.append(port.getSecure() > 0 ? "https" : "http"); // protocol
        ret.append("://127.0.0.1:");
        ret.append(port.getPort());
        return ret.toString();
    }

    public final String getHost()
    {
        String host = null;
        // Prefers the Host of the request bound to the current thread, so the value can differ
        // between requests; without a request or host, the setup-based host and port is used.
        final tsi.http.TsiServletRequest req = ThreadLocalData_.getRequest();
        if (req != null)
        {
            host = req.getHost();
        }
        // else only use setup info
        if (host == null)
        {
            host = getServerAndPort();
        }
        return host;
    }

    public final String getBaseURLperHostHeader()
    {
        // Trusts the port given in the Host header by default.
        return getBaseURLperHostHeader(true); // set default
    }

    public final String getBaseURLperHostHeader(boolean trustHostPort)
    {
        String ret = null;
        final TsiServletRequest req = ThreadLocalData_.getRequest();
        if (req != null)
        {
            // The request builds the URL from its Host header; a null result, or the absence of a
            // request as in background threads, falls back to the setup URL.
            ret = req.getBaseURLperHostHeader(trustHostPort);
        }
        if (ret == null)
        {
            ret = getBaseURLperServerSetup();
        }
        return ret;
    }

    public final String getBaseURLperServerSetup()
    {
        String ret = null;
        final String serverBase = getServerBase();
        final CServerPort port = SecurityAdmin.getSecurityInfo().getPort1();

        if (serverBase == null || serverBase.trim().length() == 0)
        {
            //create a URL from the port info
            ret = getAutoServerBaseURL(port);
            if (ret == null)
            {
                ret = "";
            }
        }
        else
        {
            if (serverBase.indexOf("://") != -1)
            {
                ret = serverBase;
            }
            else
            {
                if (port.getSecure() > 0)
                {
                    ret = "https://" + serverBase;
                    if (port.getPort() != 443) { ret += (":" + port.getPort()); }
                }
                else
                {
                    ret = "http://" + serverBase;
                    if (port.getPort() != 80){ ret += (":" + port.getPort()); }
                }
            }
        }
        return ret;
    }

    public final String getServerBaseURL()
    {
        // Same value as getBaseURLperServerSetup; it ignores any current request.
        return getBaseURLperServerSetup();
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public final List<ServerDigestInfo> getAllDigestInfos()
    {
        final long meter = Meter.serverPropsReadDigestSchedule.start();
        try
        {
            // Parses the digestinfos property, stored as XML tags, into ServerDigestInfo objects,
            // and times the read with the digest schedule meter.
            return getXmlTagPropertyList2ComplexPropertyList("digestinfos", ServerDigestInfo.class);
        }
        finally
        {
            Meter.serverPropsReadDigestSchedule.end(meter);
        }
    }

    public boolean getDigestOn() { return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "digeston", true); }
    public final String getDigestSender() { return SimpleProperties.loadString(getPropertiesNoDefaults(), "digestsender", null); }
    public final int getMaxAttachKilobytes() { return SimpleProperties.loadInt(getPropertiesWithDefaults(), "maxattachsize", 10240); }
    public final boolean getEnforceAttachmentLimit() { return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "enforcemaxattach", false); }
    /**
     * Read without defaults, so only a value set for this server can request a rebuild on startup.
     */
    public final boolean getRebuildOnStartup() { return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "rebuild", false); }
    public final boolean getFinishRecordsImportOnThisStartup() { return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "finishrecordimport", false); }
    public final boolean getEnableRestart()
    {
        // Restart is enabled by either the server property or the startup argument.
        return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "restart", false) ||
            Engine.startup.getArguments().restart;
    }
    public final int getDefaultRenderStyle() { return SimpleProperties.loadInt(getPropertiesNoDefaults(), "defaultrender", 1); }
    public final String getDefaultTimeFormat() { return SimpleProperties.loadString(getPropertiesWithDefaults(), "timeformat", null); }
    public final String getDefaultDateFormat() { return SimpleProperties.loadString(getPropertiesWithDefaults(), "dateformat", null); }

    public final boolean allowKByteAttachment(final long numKbytes)
    {
        // With enforcement off, any size is allowed; with it on, the size must not exceed the
        // limit, so under the 10240 KB default 10240 passes and 10241 is rejected.
        return !getEnforceAttachmentLimit() || numKbytes <= getMaxAttachKilobytes();
    }

    public final String getAttachmentErrorMsg()
    {
        // The limit is shown in megabytes with up to two decimals: 10240 KB prints as 10, and 1536
        // KB as 1.5, formatted for the default locale.
        final DecimalFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(2);
        return i18n.core("upload_size_limit_exceeded_message_no_file_size",
            new Object[] {nf.format((double) getMaxAttachKilobytes()/1024.0) });
    }

    public final String getAttachmentErrorMsg(final String fname, final long numKbytes)
    {
        final DecimalFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(2);
        // A known file name selects the message that names the file; otherwise the message omits
        // it. Both state the upload's size and the limit in megabytes.
        if (fname != null)
        {
            return i18n.core("upload_size_limit_exceeded_message",
                new Object[] { fname, nf.format((double) numKbytes/1024.0),
                    nf.format((double) getMaxAttachKilobytes()/1024.0) });
        }
        else
        {
            return i18n.core("upload_size_limit_exceeded_message_unknown_file_name",
                new Object[] { nf.format((double) numKbytes/1024.0), nf.format((double) getMaxAttachKilobytes()/1024.0) });
        }
    }

    public final boolean getEnableEventListeners() { return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "enableeventlisteners", true); }
    public final boolean getEnableDaemons() { return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "enabledaemons", true); }
    public final boolean getEnableFeedManager() { return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "feeds", true); }
    public final boolean getEnableIncomingTrackback() { return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "enableincomingtrackback", false); }

    public final double getLastRunWith()
    {
        return SimpleProperties.loadDouble(getPropertiesWithDefaults(), "lastrunwith", 0);
    }

    public final long getVMMaxHeapSize()
    {
        // The value is in megabytes, which flushIfNecessary converts to bytes.
        return SimpleProperties.loadLong(getPropertiesWithDefaults(), "vmmaxheapsize", DEFAULT_VM_MAX_HEAP_SIZE);
    }

    public final FlushAction getMemoryFlushAction()
    {
        // Stored codes other than 0 and 5 resolve to META through fromCode.
        return FlushAction.fromCode(
            SimpleProperties.loadInt(getPropertiesWithDefaults(), "flushaction", FlushAction.META.code));
    }

    public final double getMemoryFlushThreshold()
    {
        // A fraction of the maximum heap, not a percentage; the default is 0.80.
        return SimpleProperties.loadDouble(getPropertiesWithDefaults(), "flushthreshold", DEFAULT_FLUSH_THRESHOLD);
    }

    public final double getRuntimeCachePercentage()
    {
        return SimpleProperties.loadDouble(getPropertiesWithDefaults(), "runtime_cache_percentage", 20.0);
    }

    public final boolean getBase64EncodeCookies()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(),"base64cookies", true);
    }

    public final boolean getEnableGZIP()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(),"enable_gzip", true);
    }

    // content-type values to be "GZIP"-ed
    public final String getGzipMimeTypes()
    {
        // Comma-separated content types, with a default list used when the property is absent.
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "gzip_mimetypes", "text/javascript,text/plain,text/xml,text/css,application/xml,application/x.atom+xml");
    }

    public final boolean getEnableHttpProxy()
    {
        // The proxy counts as enabled only when the flag is set, the address is not blank and the
        // port is positive; with no port set, 8080 is used.
        final boolean hasProxy = SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "enable_http_proxy", false);
        if (hasProxy)
        {
            final String httpProxyAddress = getHttpProxyAddress();
            if (httpProxyAddress == null ||
                httpProxyAddress.trim().length() == 0 ||
                getHttpProxyPort() <= 0)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    public final String getHttpProxyAddress() { return SimpleProperties.loadString(getPropertiesWithDefaults(),"http_proxy_address", null); }
    public final int getHttpProxyPort() { return SimpleProperties.loadInt(getPropertiesWithDefaults(), "http_proxy_port", 8080); }

    // whether proxy server authentication is enabled and credentials are present
    public final boolean getUseHttpProxyCredentials()
    {
        // Credentials are used only when login is switched on and both the user name and the
        // password are present.
        final boolean useLogin = SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "http_proxy_use_login", false);
        if (useLogin)
        {
            if (this.getHttpProxyUsername() != null &&
                this.getHttpProxyPassword() != null)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    public final String getHttpProxyUsername() { return SimpleProperties.loadString(getPropertiesWithDefaults(), "http_proxy_username",null); }
    /**
     * The password is read through the license-encrypted loader of SimpleProperties rather than as
     * plain text.
     */
    public final String getHttpProxyPassword() { return SimpleProperties.loadLicenseEncrypted(getPropertiesWithDefaults(), "http_proxy_password",null); }
    public final boolean getHttpProxyUseNTLM() { return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "http_proxy_use_ntlm",false); }
    public final String getHttpProxyDomain() { return SimpleProperties.loadString(getPropertiesWithDefaults(), "http_proxy_domain",null); }
    public final int getHttpRequestSocketTimeout() { return SimpleProperties.loadInt(getPropertiesWithDefaults(), "http_request_socket_timeout_millis", 30000); }

    public final boolean isListenerEnabled(final ListenerConfig listener)
    {
        // A listener is enabled unless its exact name appears in disabled_listeners; the list is
        // read again on each call.
        final Set<String> disabledListeners = new HashSet<String>();
        SimpleProperties.loadList(
            getPropertiesWithDefaults(), "disabled_listeners", disabledListeners, 1);
        return ! disabledListeners.contains(listener.getName());
    }
    
    public final boolean isDaemonEnabled(final DaemonConfig daemon)
    {
        // The same rule applies to daemons and the disabled_daemons list; an absent list leaves
        // every daemon enabled.
        final Set<String> disabledDaemons = new HashSet<String>();
        SimpleProperties.loadList(
            getPropertiesWithDefaults(), "disabled_daemons", disabledDaemons, 1);
        return ! disabledDaemons.contains(daemon.getName());
    }

    public final String getJVMOptions()
    {
        return SimpleProperties.loadString(
            getPropertiesWithDefaults(), "jvmoptions", "");
    }

    public final String getBumpedVersionString()
    {
        // Adds the configured offset to the base number, so a base of 12 and a bumpedversion of 3
        // give "15".
        final int bumpedVersion =
            ServerAdmin.getBaseBumpedVersionNumber() +
                SimpleProperties.loadInt(getPropertiesWithDefaults(), "bumpedversion", 0);
        return String.valueOf(bumpedVersion);
    }

    public final int getL1PermissionsCacheSize()
    {
        // gets the level 1 permission cache size
        return SimpleProperties.loadInt(getPropertiesWithDefaults(), "perms_cache_size_l1", 20);
    }

    public final int getL2PermissionsCacheSize()
    {
        // gets the level 2 permission cache size
        return SimpleProperties.loadInt(getPropertiesWithDefaults(), "perms_cache_size_l2", 400);
    }

    public final boolean useSetupFqBaseForHostFqMode()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "use_setup_fq_base_for_host_fq_mode", false);
    }

    public final CookieProperties getCookieDefaults() { return this.cookieDefaults; }

    public final String getContactLink() { return SimpleProperties.loadString(getPropertiesWithDefaults(), "contact_link", null); }
    public final String getFeedbackUrl() { return SimpleProperties.loadString(getPropertiesWithDefaults(), "feedback_URL", DEFAULT_FEEDBACK_ACTION_URL); }

    public final String getCopyrightNotice()
    {
        // The notice is a MessageFormat pattern in which {0} is the current year and {1} the year
        // range. As MessageFormat specifies, single quotes in it act as quoting, and a malformed
        // pattern throws IllegalArgumentException.
        final String copyrightFormat =
            SimpleProperties.loadString(getPropertiesWithDefaults(), "server_copyright", getDefaultCopyrightNotice());

        MessageFormat format = new MessageFormat(copyrightFormat);
        return format.format(new String[] {getCopyrightYear(), getCopyrightRange()});

    }

    private final String getDefaultCopyrightNotice()
    {
        return i18n.core("copyright_notice_default", new String[] { this.getDefaultCopyrightOwner() });
    }

    private final String getDefaultCopyrightOwner()
    {
        // Uses the licensed company when it is non-empty, and otherwise the license contact.
        final CLicenseInfo license = ServerAdmin.getLicenseInfo();
        final String company = license.getCompany();
        if (company != null && company.length() > 0)
        {
            return company;
        }
        else
        {
            return license.getContact();
        }
    }

    public final boolean getFTUseOld()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "ftuseold", true);
    }

    // build the fulltext index on this startup?
    public final boolean buildFullTextIndex()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "ftbuild", true);
    }

    public final boolean getAllowPasswordRecovery()
    {
        // A user directory that cannot recover passwords overrides the property; when there is no
        // directory, the property alone decides.
        final UserDirectory userDir = AuthProvider.getUserDirectory();

        if (userDir != null && !userDir.getSupportsPasswordRecovery())
        {
            return false;
        }
        else
        {
            return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "allow_password_recovery", true);
        }
    }

    public final boolean getIpBasedCookieDefault()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "ip_based_cookie_default", true);
    }

    public final boolean getIpBasedCookieOnLogin()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "ip_based_cookie_on_login", true);
    }

    public final int getRememberMeCookieDuration()
    {
        return SimpleProperties.loadInt(getPropertiesWithDefaults(), "login_duration", 0);
    }

    public final boolean getRememberMeCookieOnLogin()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "allow_persistent_login", true);
    }

    public final boolean getSelfRegistrationEnabled()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "self_registration_enabled", false);
    }

    public final Set<TractionLocale> getLoginLocales()
    {
        final long meter = Meter.serverPropsReadLoginLocales.start();
        try
        {
            // A LinkedHashSet keeps the order in which the i18n factory loads the locales; a new
            // copy is returned each time.
            final Set<TractionLocale> loginLocales = new LinkedHashSet<TractionLocale>();
            final ReadOnlyPropStore store = this.getPropertiesWithDefaultsAsReadOnlyPropStore();
            // The invert flag tells the factory whether the listed ids are the chosen locales or
            // the ones to leave out.
            ConfigurationManager.getI18nFactory().loadLocales(loginLocales,
                getLoginLocaleIdsForLoad(store),
                getLoginLocaleInvertSelectedForLoad(store));

            return new LinkedHashSet<TractionLocale>(loginLocales);
        }
        finally
        {
            Meter.serverPropsReadLoginLocales.end(meter);
        }
    }

    public final boolean getPOPPreAuthenticate()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "pop_preauthenticate", false);
    }

    public final boolean getSMTPAuthenticate()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "smtp_authenticate", false);
    }

    // server wide credentials
    public final String getPOPPreAuthenticateUsername()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "pop_preauthenticate_username");
    }

    public final String getPOPPreAuthenticatePassword()
    {
        // Stored encrypted with the journal key and decrypted by the loader, with null when
        // absent.
        return SimpleProperties.loadJournalEncrypted(getPropertiesWithDefaults(), "pop_preauthenticate_password", null);
    }


    public final String getPOPPreAuthenticateServer()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "pop_preauthenticate_server");
    }

    public final String getSMTPAuthenticateUsername()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "smtp_authenticate_username");
    }

    public final String getSMTPAuthenticatePassword()
    {
        return SimpleProperties.loadJournalEncrypted(getPropertiesWithDefaults(), "smtp_authenticate_password", null);
    }

    public final String getMailPop3ConnectionTimeout()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "mail_pop3_connectiontimeout");
    }

    public final String getMailPop3Timeout()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "mail_pop3_timeout");
    }

    public final String getMailImapConnectionTimeout()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "mail_imap_connectiontimeout");
    }

    public final String getMailImapTimeout()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(),"mail_imap_timeout");
    }

    public final String getMailSMTPConnectionTimeout()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(),"mail_smtp_connectiontimeout");
    }

    public final String getMailSMTPTimeout()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(),"mail_smtp_timeout");
    }

    private final String getMailSMTPEncryptionType()
    {
        // Defaults to "none", which matches neither STARTTLS nor SMTPS, so both checks below
        // return false.
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "mail_smtp_encryption", "none");
    }

    public final boolean getMailSMTPUseStartTLS()
    {
        final String smtpEncType = getMailSMTPEncryptionType();
        // Compared without regard to case, so "STARTTLS" and "StartTls" both select STARTTLS.
        return "starttls".equalsIgnoreCase(smtpEncType);
    }

    public final boolean getMailUseSMTPS()
    {
        final String smtpEncType = getMailSMTPEncryptionType();
        return "smtps".equalsIgnoreCase(smtpEncType);
    }

    public final String getMailSMTPport() { return SimpleProperties.loadString(getPropertiesWithDefaults(), "mail_smtp_port"); }
    public final boolean canAssumeInternetConnection() { return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "assume_internet_connectivity", true); }

    public final boolean getDigestUnsubscriptionRequiresUserSetupPermission()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "digest_unsubscription_requires_user_setup_permission", true);
    }

    public final boolean getOutgoingEmailEnabled()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "enable_smtp",true);
    }

    public final PasswordRules getPasswordRules()
    {
        return this.passwordRules;
    }

    public final ConsecutiveFailedAuthenticationAttemptPolicy getConsecutiveFailedAuthenticationAttemptPolicy()
    {
        final ConsecutiveFailedAuthenticationAttemptPolicy ret = new ConsecutiveFailedAuthenticationAttemptPolicy();
        // Returns a policy only when loading from the policy subspace succeeds, and null
        // otherwise, so callers must handle null.
        if (ret.loadInstance(getPropertiesWithDefaultsAsReadOnlyPropStore().getSubSpace("consecutive_failed_authentication_attempts_policy")))
        {
            return ret;
        }
        else
        {
            return null;
        }
    }

    public final long getFulltextIndexerIntervalSeconds()
    {
        return SimpleProperties.loadLong(getPropertiesWithDefaults(), "ftbuild_interval_seconds", 3);
    }

    public final Set<String> getForceDownloadMimeTypes()
    {
        // Reads straight from the inherited read-only store with defaults, using the set loader,
        // so the result is unordered and free of duplicates.
        return this.readOnlyWithDefaults.getProperty("force_download_mime_types", STRING_SET_PROPERTY_LOADER);
    }

    public final long getCrawlerInterBatchWaitTimeMs()
    {
        // Pause between crawler batches in milliseconds, 100 by default.
        return SimpleProperties.loadLong(
            getPropertiesWithDefaults(),
            "extsearch_crawler_interbatch_wait_time_ms", 100);
    }

    public final boolean forceUtf8InTextContentTypeResponseHeaders()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "forceutf8", false);
    }

    public final boolean automaticallyTrustServerCertificates()
    {
        // Off unless explicitly set, so server certificates are not trusted automatically by
        // default.
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "auto_trust_server_certs", false);
    }
}
