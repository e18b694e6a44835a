package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.settings.SettingContainerProperties;
import com.bralatix.sdk.settings.SettingContainerPropertiesProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tsi.sdk.settings.AdminPageTracker;
import tsi.ui.AdminHandlerPage;

/**
 * Loads admin handler settings
 */
public final class HandlerFactory extends AbstractConfiguredElementFactory {

    public static final HandlerFactory createInstance(String configDirectoryPath) {
        return new HandlerFactory(configDirectoryPath);
    }

    private HandlerFactory(String configDirectoryPath) {
        super(configDirectoryPath);
        init(configDirectoryPath);
    }

    public static final String HANDLERS_DIR = "handlers";

    private static final String getHandlerPagesDirectoryPath(String configurationDirectoryPath) {
        return configurationDirectoryPath + File.separator + HandlerFactory.HANDLERS_DIR;
    }

    /**
     * Associates an {@link AdminHandlerPage} with a {@link SettingContainerProperties} object, for the purpose of
     * exposing the correct properties for each handler.
     */
    private class HandlerPageSettingContainerProperties extends SettingContainerProperties<AdminHandlerPage> {
        /**
         * This is an inner class, so each instance resolves its page through the enclosing
         * factory.
         */
        private HandlerPageSettingContainerProperties(String alias,
                                                      GetProperty containerProperties,
                                                      String containingConfigurationName) {
            super(alias, containerProperties, containingConfigurationName);
        }

        @Override
        public final AdminHandlerPage getContainingPage() {
            // Looks up the page by its full namespaced name; the result is null if no page has
            // that name.
            return HandlerFactory.this.getHandlerPage(this.getContainingConfigurationName());
        }
    }

    private final Map<String, AdminHandlerPage> name2page = new HashMap<String, AdminHandlerPage>();
    private final AdminPageTracker<AdminHandlerPage> adminPageTracker = AdminPageTracker.createInstance();

    /**
     * Returns a new {@link SettingContainerPropertiesProvider} which returns instances of
     * {@link HandlerPageSettingContainerProperties}.
     *
     * @return a new SettingContainerPropertiesProvider, which will never return <code>null</code> from
     * {@link SettingContainerPropertiesProvider#getContainerProperties(String, GetProperty, String)}.
     */
    private final SettingContainerPropertiesProvider<AdminHandlerPage> getSettingContainerPropertiesProvider() {
        // A new properties object is created on every call, so the provider never returns null.
        return new SettingContainerPropertiesProvider<AdminHandlerPage>() {
            @Override
            public SettingContainerProperties<AdminHandlerPage> getContainerProperties(String containerName,
                    GetProperty containerProperties, String containingConfigurationName) {
                return new HandlerPageSettingContainerProperties(containerName, containerProperties,
                        containingConfigurationName);
            }
        };
    }

    /**
     * Loads all of the handlers in the system.
     */
    public final void init(String configurationDirectoryPath) {
        // load all of the handlers
        loader().createConfiguredElements(getHandlerPagesDirectoryPath(configurationDirectoryPath), AdminHandlerPage.class, AdminHandlerPage.class, this.name2page);
        // configure the admin setting usage tracker so that package descriptors for handlers get exposed
        SettingContainerPropertiesProvider<AdminHandlerPage> containerPropertiesProvider = getSettingContainerPropertiesProvider();
        // Pages are registered only after all of them have loaded, so each page's containing-page
        // lookup can find any other page.
        for (AdminHandlerPage page : this.name2page.values()) {
            adminPageTracker.addPage(page, containerPropertiesProvider);
        }
    }

    /**
     * This should be used to get a Configuration object for a given named handler page in the system, namespaced by
     * the given handler.
     * @param handlerName the name of the handler
     * @param pageName the name of the page
     * @return The Configuration object for the handler.page configuration, or an empty one if no page is configured
     * with that name.
     */
    public final Configuration getHandlerPageConfiguration(String handlerName, String pageName) {
        // The handler and page names are combined into a single namespaced key, which is the key
        // used in name2page.
        String fullName = SimplePropertyNameMapper.ns(handlerName, pageName);
        AdminHandlerPage page = getHandlerPage(fullName);
        if (page == null) {
            // An unknown page yields an empty configuration rather than null, so callers can read
            // it without a null check.
            return new Configuration_(fullName, null);
        } else {
            return page.getConfiguration();
        }
    }

    /**
     * This should be used to get an AdminHandlerPage object for a given named handler page in the system.
     * @param handlerName the name of the handler
     * @param pageName the name of the page
     * @return The AdminHandlerPage object for the
     * <code>handlerName</code>.<code>pageName</code> configuration, or <code>null</code> if there is no page configured
     * with that name.
     */
    public final AdminHandlerPage getHandlerPage(String handlerName, String pageName) {
        return getHandlerPage(SimplePropertyNameMapper.ns(handlerName, pageName));
    }

    /**
     * This should be used to get an AdminHandlerPage object for a given named handler page in the system, specifying the
     * configuration name that has already been pre-namespaced by handler name.
     * @param fullName the name of the handler page configuration, namespaced by the containing handler to which it
     * should apply.
     * @return The AdminHandlerPage object for the configuration, or <code>null</code> if there is no page configured with
     * that name.
     */
    public final AdminHandlerPage getHandlerPage(String fullName) {
        // Returns null for an unknown name, including a null name, since HashMap accepts null
        // keys.
        return this.name2page.get(fullName);
    }

    /**
     * Returns an {@link AdminPageTracker} which can be used to manage settings inherited by one or more trackable
     * objects (such as the {@link AdminHandlerPage} instances contained within this {@link HandlerFactory}).
     * @return an {@link AdminPageTracker} which can be used to manage settings inherited by one or more trackable
     * objects.
     */
    public final AdminPageTracker<AdminHandlerPage> getAdminPageTracker() {
        return this.adminPageTracker;
    }
}
