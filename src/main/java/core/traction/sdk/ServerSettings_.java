/*
 * Adapts a ServerDataInterpreter to the ServerSettings interface, and most getters simply forward
 * to the interpreter held in the inherited dataInterpreter field. A few answers come from
 * elsewhere. The default time zone and locale come from MasterPropStore, and default project
 * settings come from ProjectSettings_.forDefaults. Several boolean flags are read from the
 * interpreter's defaulted properties with a built-in fallback. getProxyConfiguration combines the
 * separate proxy getters into one ProxyConfiguration, and the activity and debug log options
 * depend on where the engine is running. Instances are made only through the static factory,
 * because the constructor is private.
 */
package core.traction.sdk;

import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.http.ContentSecurityPolicy;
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
     * The only way to get an instance, since the constructor is private; each call wraps the given
     * interpreter in a new adapter.
     */
    public static final ServerSettings_ forServerDataInterpreter(ServerDataInterpreter server) {
        return new ServerSettings_(server);
    }

    private ServerSettings_(ServerDataInterpreter data) {
        super(data);
    }

    @Override
    public final boolean getEnableHttpProxy() {
        return dataInterpreter.getEnableHttpProxy();
    }

    @Override
    public final String getHttpProxyAddress() {
        return dataInterpreter.getHttpProxyAddress();
    }

    @Override
    public final int getHttpProxyPort() {
        return dataInterpreter.getHttpProxyPort();
    }

    @Override
    public final boolean getUseHttpProxyCredentials() {
        return dataInterpreter.getUseHttpProxyCredentials();
    }

    @Override
    public final String getHttpProxyUsername() {
        return dataInterpreter.getHttpProxyUsername();
    }

    @Override
    public final String getHttpProxyPassword() {
        return dataInterpreter.getHttpProxyPassword();
    }

    @Override
    public final boolean getHttpProxyUseNTLM() {
        return dataInterpreter.getHttpProxyUseNTLM();
    }

    @Override
    public final String getHttpProxyDomain() {
        return dataInterpreter.getHttpProxyDomain();
    }

    @Override
    public final int getHttpRequestSocketTimeout() {
        return dataInterpreter.getHttpRequestSocketTimeout();
    }

    @Override
    public final String getServerName() {
        return dataInterpreter.getServerName();
    }

    @Override
    public final String getDefaultEmailFrom() {
        // The default sender address for mail is the interpreter's digest sender, not a separate
        // setting.
        return dataInterpreter.getDigestSender();
    }

    @Override
    public final TimeZone getDefaultTimeZone() {
        // Taken from the default user data interpreter of MasterPropStore rather than from this
        // server's interpreter.
        return MasterPropStore.getDefaultUserDataInterpreter().getTimeZone();
    }

    @Override
    public final TractionLocale getDefaultLocale() {
        // The default locale is that of the default cookie properties in MasterPropStore.
        return MasterPropStore.DEFAULT_COOKIE_PROPERTIES.getLocale();
    }

    @Override
    public final ProjectSettings getDefaultProjectSettings() {
        // Returns ProjectSettings_.forDefaults() on each call and does not consult the server
        // interpreter.
        return ProjectSettings_.forDefaults();
    }

    @Override
    public final Locale getFullTextParseLocale() {
        return dataInterpreter.getFullTextParseLocale();
    }

    @Override
    public final String getContactLink() {
        return dataInterpreter.getContactLink();
    }

    @SuppressWarnings("deprecation")
    @Override
    public String getFeedbackURL() {
        return dataInterpreter.getFeedbackUrl();
    }

    @Override
    public final String getCopyrightNotice() {
        return dataInterpreter.getCopyrightNotice();
    }

    @Override
    public final boolean getActiveThreadsIncludeEmpty() {
        // Reads "activethreads_default_emptythreads" from the interpreter's properties with
        // defaults, with true passed as the fallback value.
        return SimpleProperties.loadBoolean(
                dataInterpreter.getPropertiesWithDefaults(),
                "activethreads_default_emptythreads",true);
    }

    @Override
    public final boolean useKuromojiForFulltextContentTokenization() {
        // Same lookup pattern as above for "use_kuromoji_tokenizer", with false as the fallback,
        // so this tokenizer must be switched on by property.
        return SimpleProperties.loadBoolean(
                dataInterpreter.getPropertiesWithDefaults(),
                "use_kuromoji_tokenizer",false);
    }

    @Override
    public final ProxyConfiguration getProxyConfiguration() {
        // Returns null when the proxy is disabled, so callers must treat null as "no proxy".
        if (!getEnableHttpProxy()) {
            return null;
        }
        HttpCredentials creds;
        // Picks the credential type. With credentials and NTLM both on, it builds NTLMCredentials.
        // With credentials on and NTLM off, it builds BasicCredentials from the username and
        // password. With credentials off, creds is null. For example, enable=true,
        // credentials=true, NTLM=false gives BasicCredentials(username, password, null).
        if (getUseHttpProxyCredentials()) {
            if (getHttpProxyUseNTLM()) {
                // The NTLM variant also receives the proxy address and the proxy domain, along
                // with the username and password.
                creds = new NTLMCredentials(
                        getHttpProxyUsername(),
                        getHttpProxyPassword(),
                        getHttpProxyAddress(),
                        getHttpProxyDomain(),
                        null);
            } else {
                creds = new BasicCredentials(
                        getHttpProxyUsername(), getHttpProxyPassword(),
                        null);
            }
        } else {
            creds = null;
        }
        // Address and port go in unchanged; creds may be null here, which means an unauthenticated
        // proxy.
        return new ProxyConfiguration(getHttpProxyAddress(), getHttpProxyPort(), creds);
    }

    @Override
    public final ActivityLogOptions getActivityLogOptions() {
        // !!! FIXME do something more sensible than this - do FileEnvironment options make
        // sense at all?  If they don't, then just don't use those options for anything.
        if (Engine.env.isRunningOutsideTeamPageServerDirectory()) {
            return new ActivityLogOptions();
        }
        return dataInterpreter.getActivityLogOptions();
    }

    @Override
    public final DebugLogOptions getDebugLogOptions() {
        // !!! FIXME do something more sensible than this - do FileEnvironment options make
        // sense at all?  If they don't, then just don't use those options for anything.
        if (Engine.env.isRunningOutsideTeamPageServerDirectory()) {
            return new DebugLogOptions();
        }
        return dataInterpreter.getDebugLogOptions();
    }

    @Override
    public final StatsLogOptions getStatsLogOptions() {
        return dataInterpreter.getStatsLogOptions();
    }

    @Override
    public final W3cLogOptions getW3cLogOptions() {
        return dataInterpreter.getW3cLogOptions();
    }

    @Override
    public final UserCreationLogOptions getUserCreationLogOptions() {
        return dataInterpreter.getUserCreationLogOptions();
    }

    @Override
    public final boolean httpTraceMethodAllowed() {
        // HTTP TRACE stays disallowed unless the "http_trace_allowed" property says otherwise.
        return SimpleProperties.loadBoolean(
                dataInterpreter.getPropertiesWithDefaults(),
                "http_trace_allowed",
                false);
    }

    @Override
    public final boolean supportsWebSockets() {
        // WebSocket support defaults to true when "supports_websockets" is not set.
        return SimpleProperties.loadBoolean(
                dataInterpreter.getPropertiesWithDefaults(),
                "supports_websockets",
        		true);
    }

    @Override
    public final MailTransportSessionSettings getSmtpSettings() {
        return dataInterpreter.getSmtpSettings();
    }

    @Override
    public final EmailMessageFormat getDefaultEmailMessageFormat() {
        // The email format setting carries both a value and a lock flag; this returns the value,
        // and isDefaultEmailMessageFormatLocked reads the flag from the same setting.
        return dataInterpreter.getEmailMessageFormat().getValue();
    }

    @Override
    public final boolean isDefaultEmailMessageFormatLocked() {
        return dataInterpreter.getEmailMessageFormat().isLocked();
    }

    @Override
    public final boolean getDefaultEmailMessageIncludeLinks() {
        // Same value/lock pair as the format, here for whether links are included.
        return dataInterpreter.getEmailMessageIncludeLinks().getValue();
    }

    @Override
    public final boolean isDefaultEmailMessageIncludeLinksLocked() {
        return dataInterpreter.getEmailMessageIncludeLinks().isLocked();
    }

    @Override
    public boolean getLimitVisitorAccessToInformationUsers() {
        // Unlike the other flags, this reads the property directly through getBooleanProperty,
        // with false as the default.
        return dataInterpreter.getPropertiesWithDefaults().getBooleanProperty(
                "visitor_access_limit_information_users",
                false);
    }

    @Override
    public final ContentSecurityPolicy getContentSecurityPolicy() {
        return dataInterpreter.getContentSecurityPolicy();
    }

    @Override
    public final boolean useSetupFqBaseForHostFqMode() {
        return dataInterpreter.useSetupFqBaseForHostFqMode();
    }


}
