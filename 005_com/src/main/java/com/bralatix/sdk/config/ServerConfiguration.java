/*
 * Keeps the process-wide ServerConfiguration as a static singleton and declares the abstract
 * accessors through which SDK code reaches server subsystems. These include the plugin, template,
 * view, search, skin, message and locale factories, plus the notifier, feed manager, proxy
 * registry and user-agent lookups. init can succeed only once, and it needs a non-null instance;
 * getInstance returns null until then. isInitialized reports whether the other abstract methods
 * may be called yet.
 */
package com.bralatix.sdk.config;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.event.Notifier;
import com.bralatix.sdk.feed.input.FeedManager;
import com.bralatix.sdk.settings.SettingTypeProvider;
import com.bralatix.sdk.util.OperationRegistration;

import java.util.Map;
import java.util.Objects;

/**
 * Provides configuration/setup for an application server instance.
 *
 * <p>The instance is registered once with {@link #init(ServerConfiguration)}
 * and obtained with {@link #getInstance()}.
 */
public abstract class ServerConfiguration {

    /**
     * volatile, so the instance written under init's lock is visible to getInstance, which reads
     * without locking.
     */
    private static volatile ServerConfiguration instance;

    public static final ServerConfiguration getInstance() {
        // Null until init has registered an instance.
        return instance;
    }

    /**
     * Registers the singleton instance; fails if one is already registered.
     */
    public static synchronized final void init(ServerConfiguration useInstance) {
        // Checked while holding the class lock, so of two concurrent init calls only the first
        // registers and the second throws IllegalStateException.
        if (instance != null) {
            throw new IllegalStateException("ServerConfiguration already initialized.");
        } else {
            // The null check comes after the already-initialized check, so a null argument on a
            // fresh configuration throws NullPointerException and leaves the instance unset.
            Objects.requireNonNull(useInstance, "ServerConfiguration");
            instance = useInstance;
        }
    }

    /**
     * Is the system in a state where the remaining methods can
     * be called.
     */
    public abstract boolean isInitialized();

    /**
     * Constructs a local, non-persisted Configuration object, suitable
     * for sdl rendering configuration.
     *
     * @apiNote this should be considered provisional for future releases.
     */
    @Beta
    public abstract Configuration createConfiguration(String type, Map<String, String> options);

    public abstract PluginFactory getPluginFactory();

    public abstract ProjectTemplateFactory getProjectTemplateFactory();

    public abstract TransformerFactory getTransformerFactory();

    public abstract FileTemplateFactory getFileTemplateFactory();

    public abstract Notifier getNotifier();

    public abstract JavascriptFactory getJavascriptFactory();

    public abstract ViewFactory getViewFactory();

    public abstract i18nFactory getI18nFactory();

    public abstract Server getServer();

    public abstract SdkFactory getSdkFactory();

    public abstract DaemonFactory getDaemonFactory();

    public abstract SearchFactory getSearchFactory();

    public abstract IndexEntryTypeFactory getIndexEntryTypeFactory();

    public abstract TabFactory getTabFactory();

    public abstract DataFactory getDataFactory();

    public abstract SettingTypeProvider getSettingTypeProvider();

    public abstract UserDirectoryComponentFactory getUserDirectoryComponentFactory();

    /**
     * Unlike the other factory getters, this one takes a namespace argument that selects which
     * message factory is returned.
     */
    public abstract MessageFactory getMessageFactory(String namespace);

    public abstract EntryFieldFactory getEntryFieldFactory();

    public abstract EntryClassFactory getEntryClassFactory();

    public abstract void recordAuthenticationAttempt(TractionRequest request, Login<?> login,
            UserDirectoryException cause);

    /**
     * Callers must handle ServerShuttingDownException when looking up an operation registration.
     */
    public abstract OperationRegistration getRegistration(String opName)
            throws ServerShuttingDownException;

    public abstract FeedManager getFeedManager();

    public abstract ProxyRegistry getProxyRegistry();

    /**
     * Looks up a user agent by its configured name, whereas the next method starts from a raw user
     * agent string.
     */
    public abstract UserAgent getUserAgentFromName(String name);

    public abstract UserAgent getUserAgentFromUserAgentString(String userAgent);

    public abstract ListTypeFactory getListTypeFactory();

    @Beta
    public abstract QueryTypeFactory getQueryTypes();

    /**
     * Normal and digest skins come from separate SkinFactory getters.
     */
    @Beta
    public abstract SkinFactory getNormalSkins();

    @Beta
    public abstract SkinFactory getDigestSkins();
}
