package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.feed.input.FeedManager;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.settings.SettingFactory;
import com.bralatix.sdk.util.OperationRegistration;

import java.util.Map;
import java.util.Objects;

/**
 * Process-wide holder for the server's factories and services; subclasses supply every getter, and
 * the single instance is installed once through init.
 */
public abstract class ServerConfiguration
{
    /**
     * Volatile so that a thread reading through getInstance without taking the class lock still
     * sees the instance once init has published it.
     */
    private volatile static ServerConfiguration instance;

    /**
     * Get the one and only ServerConfiguration instance for the entire application.
     * <p>
     *     If this method returns {@code null}, then some code tried to use the ServerConfiguration before it was
     *     initialized.
     * </p>
     *
     * @return the ServerConfiguration; may be {@code null}.
     */
    public final static ServerConfiguration getInstance()
    {
        // Unsynchronized read; returns null until init has run, so callers that may run early must
        // handle null.
        return instance;
    }

    /**
     * Initialize the server configuration. This may only be called once for the entire application.
     *
     * @param useInstance the configuration instance to use; may not be {@code null}.
     */
    public final static synchronized void init(ServerConfiguration useInstance)
    {
        // Checked under the class lock so two concurrent callers cannot both install an instance;
        // the second call always fails, even with the same object.
        if (instance != null)
        {
            throw new IllegalStateException("ServerConfiguration already initialized.");
        }
        // A null argument throws before assignment, so a failed call leaves the configuration
        // uninitialized and init may be tried again.
        instance = Objects.requireNonNull(useInstance, "ServerConfiguration");
    }

    /**
     * Get whether the ServerConfiguration is completely initialized.
     *
     * @return {@code true} if initialization is complete; {@code false} otherwise.
     */
    public abstract boolean isInitialized();

    /**
     * Get a new instance of the configuration for a given namespace
     */
    public abstract Configuration createConfiguration(String namespace, Map<String,String> baseValues);

    /**
     * Get the factory used to organize and manage the loading of plugin services.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract PluginFactory getPluginFactory();

    /**
     * Get the factory used for creating project templates.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract ProjectTemplateFactory getProjectTemplateFactory();

    /**
     * Get the factory used to create transformer components.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract TransformerFactory getTransformerFactory();

    /**
     * Get the factory used to create file templates.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract FileTemplateFactory getFileTemplateFactory();

    /**
     * Get the factory used to create javascript.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract JavascriptFactory getJavascriptFactory();

    /**
     * Factory to obtain view elements
     *
     * @return the view factory.
     */
    public abstract ViewFactory getViewFactory();
    /**
     * Get the factory used to manage i18n.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract i18nFactory getI18nFactory();

    /**
     * Get the Server object.
     *
     * @return the server object; not {@code null} once initialized.
     */
    public abstract Server getServer();

    /**
     * Get the factory used to create event listeners.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract EventListenerFactory getEventListenerFactory();

    /**
     * Get the factory used to create daemons.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract DaemonFactory getDaemonFactory();

    /**
     * Get the search factory.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract SearchFactory getSearchFactory();

    /**
     * Get the factory for list types.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract ListTypeFactory getListTypeFactory();

    /**
     * Get the factory used to provide query types.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract QueryTypeFactory getQueryTypes();

    /**
     * Get the factory used to provide default normal skin types
     *
     * @return the normal skin factory.
     */
    public abstract SkinFactory getNormalSkins();

    /**
     * Get the factory used to provide default digest skin types
     *
     * @return the digest skin factory.
     */
    public abstract SkinFactory getDigestSkins();

    /**
     * Get the icon factory
     *
     * @return the icon factory.
     */
    public abstract IconFactory getIconFactory();

    /**
     * Get the host specific REST factory
     *
     * @return the REST factory.
     */
    public abstract RestFactory getRestFactory();

    /**
     * Get the index entry type factory
     *
     * @return the index entry type factory.
     */
    public abstract IndexEntryTypeFactory getIndexEntryTypeFactory();

    /**
     * Get the tab factory.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract TabFactory getTabFactory();

    /**
     * Get the data factory.
     * @return the factory; not {@code null} once initialized.
     */
    public abstract DataFactory getDataFactory();

    /**
     * Get the setting factory.  The setting factory is a common resource to be used to retrieve server settings.
     * @return the factory; not {@code null} once initialized.
     */
    public abstract SettingFactory getSettingFactory();

    /**
     * Get the factory used to instantiate userdirectory components.
     *
     * @return the factory; not {@code null} once initialized.
     */
    public abstract UserDirectoryComponentFactory getUserDirectoryComponentFactory();

    /**
     * Get a factory to create messages of the given type.
     *
     * @param type the type of messages for which a factory is desired.
     * @return the factory; not {@code null} once initialized for the given message type.
     */
    public abstract MessageFactory getMessageFactory(String type);

    /**
     * Abstract accessor for the entry field factory; the shown code states no null rule for it.
     */
    public abstract EntryFieldFactory getEntryFieldFactory();

    public abstract EntryClassFactory getEntryClassFactory();

    /**
     * Called with the request and login of an authentication attempt; the failure argument carries
     * the directory exception for a failed attempt.
     */
    public abstract void recordAuthenticationAttempt(TractionRequest request, Login<?> login, UserDirectoryException failure);

    /**
     * Get the registration for the operation with the given unique key.
     *
     * @param key the key for the operation to register; may not be {@code null}.
     * @return the opaque registration object that must be used to complete/cancel the operation.
     */
    public abstract OperationRegistration getRegistration(String key)
            throws ServerShuttingDownException;

    /**
     * Abstract accessor for the feed manager; the shown code states no null rule for it.
     */
    public abstract FeedManager getFeedManager();

    /**
     * Get the {@link ProxyRegistry} configured for this server.
     *
     * @return the proy registry; not {@code null} once this ServerConfiguration is initialized.
     */
    public abstract ProxyRegistry getProxyRegistry();

    /**
     * Look up a {@link UserAgent} by its unique name.
     *
     * @param name the name of the UserAgent as given by {@link UserAgent#getName()}; may not be {@code null}.
     * @return the UserAgent with that name; {@code null} if none was found.
     */
    public abstract UserAgent getUserAgentFromName(String name);

    /**
     * Get the UserAgent most suitable for the given UserAgent string.
     *
     * @param userAgentString the user agent string as provided in a User-Agent HTTP header; may not be {@code null}.
     * @return the most suitable UserAgent for the given request; {@code null} if none was found.
     */
    public abstract UserAgent getUserAgentFromUserAgentString(String userAgentString);
}
