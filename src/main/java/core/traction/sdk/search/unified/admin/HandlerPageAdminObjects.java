/*
 * Admin sub-source of settings search. It finds the settings, admin controls, object collections
 * and admin handler pages of a setting type through the handler factory's admin page tracker, and
 * wraps each one as a result that links to the admin page containing it. On every call,
 * getProvider picks a factory set by the type name: "user" and "project" types get a provider
 * bound to the queried user or project key, and all other types share NORMAL_PROVIDER with NO_KEY.
 * DEFAULT_PROVIDER is always passed alongside as the factory set for defaults. The setting,
 * control and collection factories ask the tracker for the containing page and alias, and return
 * null when the tracker reports none.
 */
package core.traction.sdk.search.unified.admin;

import static core.traction.sdk.search.unified.admin.SettingTypeSearchSource.NO_KEY;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainerProperties;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.search.unified.admin.SettingTypeSearchSource.TargetKey;

import java.util.Collection;

import tsi.config.ConfigurationManager;
import tsi.ui.AdminHandlerPage;

public final class HandlerPageAdminObjects extends AbstractSettingTypeSearchSubSource<AdminHandlerPage> {
    /**
     * Used only for "user" and "project" types. Each factory passes the key given at construction,
     * so the resulting links target that particular user or project.
     */
    protected static final class HandlerPageProviderWithKey extends ProviderWithKey<AdminHandlerPage> {
        private HandlerPageProviderWithKey(TargetKey key) {
            super(key);
        }
        @Override
        public final HandlerPageSetting get(SettingType type, Setting setting) {
            return HandlerPageSetting.forSetting(key, type, setting);
        }
        @Override
        public final HandlerPageAdminControl get(SettingType type, AdminControl control) {
            return HandlerPageAdminControl.forControl(key, type, control);
        }
        @Override
        public final HandlerPageAdminObjectCollection get(SettingType type, AdminObjectCollection collection) {
            return HandlerPageAdminObjectCollection.forCollection(key, type, collection);
        }
        @Override
        public final SpecificHandlerPage get(SettingType type, AdminHandlerPage page) {
            return SpecificHandlerPage.forPage(key, type, page);
        }
    }

    /**
     * Shared by all setting types other than user and project. Every factory passes NO_KEY and
     * performs the non-default container lookup.
     */
    private static final PageAdminObjectProvider<AdminHandlerPage> NORMAL_PROVIDER = new PageAdminObjectProvider<AdminHandlerPage>() {
        @Override
        public final HandlerPageSetting get(SettingType type, Setting setting) {
            return HandlerPageSetting.forSetting(NO_KEY, type, setting);
        }
        @Override
        public final HandlerPageAdminControl get(SettingType type, AdminControl control) {
            return HandlerPageAdminControl.forControl(NO_KEY, type, control);
        }
        @Override
        public final HandlerPageAdminObjectCollection get(SettingType type, AdminObjectCollection collection) {
            return HandlerPageAdminObjectCollection.forCollection(NO_KEY, type, collection);
        }
        @Override
        public final SpecificHandlerPage get(SettingType type, AdminHandlerPage page) {
            return SpecificHandlerPage.forPage(NO_KEY, type, page);
        }
    };

    /**
     * Passed as the defaults provider. The setting, control and collection factories use the
     * forDefault lookup with NO_KEY. Pages are built exactly as in NORMAL_PROVIDER, because
     * SpecificHandlerPage has no default variant.
     */
    private static final PageAdminObjectProvider<AdminHandlerPage> DEFAULT_PROVIDER = new PageAdminObjectProvider<AdminHandlerPage>() {
        @Override
        public final HandlerPageSetting get(SettingType type, Setting setting) {
            return HandlerPageSetting.forSettingDefault(type, setting);
        }
        @Override
        public final HandlerPageAdminControl get(SettingType type, AdminControl control) {
            return HandlerPageAdminControl.forControlDefault(NO_KEY, type, control);
        }
        @Override
        public final HandlerPageAdminObjectCollection get(SettingType type, AdminObjectCollection collection) {
            return HandlerPageAdminObjectCollection.forCollectionDefault(type, collection);
        }
        @Override
        public final SpecificHandlerPage get(SettingType type, AdminHandlerPage page) {
            return SpecificHandlerPage.forPage(NO_KEY, type, page);
        }
    };

    /**
     * Base class for all four result kinds. The subclasses add only their factories and, for
     * collections, a different URL call.
     */
    protected abstract static class HandlerPageAdminObject<T extends AdminObject> extends AbstractPageAdminObject<AdminHandlerPage, T> {
        protected HandlerPageAdminObject(AdminHandlerPage handlerPage, TargetKey key, String containerAlias, SettingType type,
                                         T adminObject) {
            super(handlerPage, key, containerAlias, type, adminObject);
        }

        @Override
        public String getUrl(Context context, TractionUrlGenerator urlgen) {
            // The containing admin page builds the link from the target key's value, the container
            // alias within the page and the admin object itself.
            return adminPage.getUrlForAdminObject(context, urlgen, key.getValue(), containerAlias, adminObject);
        }
        @Override
        public final String getWindowName(Context context) {
            // The result opens in the current window with no named target and no features, so the
            // fixed width and height of zero below go with this.
            return null;
        }
        @Override
        public final String getWindowFeatures(Context context) {
            return null;
        }
        @Override
        public final int getWindowWidth(Context context) {
            return 0;
        }
        @Override
        public final int getWindowHeight(Context context) {
            return 0;
        }
    }

    protected static final class HandlerPageSetting extends HandlerPageAdminObject<Setting> {
        private static final HandlerPageSetting forSetting(TargetKey key, SettingType type, Setting setting) {
            return forSetting(key, type, setting, false);
        }
        private static final HandlerPageSetting forSettingDefault(SettingType type, Setting setting) {
            return forSetting(NO_KEY, type, setting, true);
        }
        /**
         * The tracker decides which handler page holds the setting with this name; forDefault
         * switches to the default lookup. A null container info means no page holds the setting,
         * so the factory returns null and callers must be prepared to receive null.
         */
        private static final HandlerPageSetting forSetting(TargetKey key, SettingType type, Setting setting, boolean forDefault) {
            SettingContainerProperties<AdminHandlerPage> containerInfo = ConfigurationManager.getHandlerFactory().getAdminPageTracker().getSettingContainerInfo(
                        type, setting.getName(), forDefault);
            if (containerInfo == null)  return null;
            return forSettingAndPage(containerInfo.getContainingPage(), key, containerInfo.getAlias(), type, setting);
        }
        /**
         * Package-visible, so callers that already know the page and alias can skip the tracker
         * lookup.
         */
        final static HandlerPageSetting forSettingAndPage(AdminHandlerPage handlerPage, TargetKey key, String containerAlias,
                SettingType type, Setting setting) {
            return new HandlerPageSetting(handlerPage, key, containerAlias, type, setting);
        }
        private HandlerPageSetting(AdminHandlerPage handlerPage, TargetKey key, String containerAlias, SettingType type,
                                   Setting setting) {
            super(handlerPage, key, containerAlias, type, setting);
        }
    }

    protected static final class HandlerPageAdminControl extends HandlerPageAdminObject<AdminControl> {
        public static HandlerPageAdminControl forControl(TargetKey key, SettingType type, AdminControl control) {
            return forControl(key, type, control, false);
        }
        /**
         * The key argument is not used; NO_KEY is passed, which matches the other two default
         * factories.
         */
        public static HandlerPageAdminControl forControlDefault(TargetKey key, SettingType type, AdminControl control) {
            return forControl(NO_KEY, type, control, true);
        }
        /**
         * Follows the same lookup as the setting factory but asks the tracker for control
         * containers, and likewise returns null when no page holds the control.
         */
        private static final HandlerPageAdminControl forControl(TargetKey key, SettingType type, AdminControl control, boolean forDefault) {
            SettingContainerProperties<AdminHandlerPage> containerInfo = ConfigurationManager.getHandlerFactory().getAdminPageTracker().getControlContainerInfo(
                        type, control.getName(), forDefault);
            if (containerInfo == null) return null;
            return forControlAndPage(containerInfo.getContainingPage(), key, containerInfo.getAlias(), type, control);
        }
        final static HandlerPageAdminControl forControlAndPage(AdminHandlerPage handlerPage, TargetKey key,
                                                               String containerAlias, SettingType type, AdminControl control) {
            return new HandlerPageAdminControl(handlerPage, key, containerAlias, type, control);
        }
        private HandlerPageAdminControl(AdminHandlerPage handlerPage, TargetKey key, String containerAlias, SettingType type,
                                        AdminControl control) {
            super(handlerPage, key, containerAlias, type, control);
        }
    }

    protected static final class HandlerPageAdminObjectCollection extends HandlerPageAdminObject<AdminObjectCollection> {
        private static final HandlerPageAdminObjectCollection forCollection(TargetKey key,
                SettingType type, AdminObjectCollection collection) {
            return forCollection(key, type, collection, false);
        }
        private static final HandlerPageAdminObjectCollection forCollectionDefault(SettingType type, AdminObjectCollection collection) {
            return forCollection(NO_KEY, type, collection, true);
        }
        private static final HandlerPageAdminObjectCollection forCollection(TargetKey key,
                SettingType type, AdminObjectCollection collection, boolean forDefault) {
            // Collection containers are looked up by the collection's name; a null container info
            // yields a null result.
            SettingContainerProperties<AdminHandlerPage> containerInfo = ConfigurationManager.getHandlerFactory().getAdminPageTracker().getCollectionContainerInfo(
                        type, collection.getName(), forDefault);
            if (containerInfo == null) return null;
            return forCollectionAndPage(containerInfo.getContainingPage(), key, containerInfo.getAlias(), type, collection);
        }
        final static HandlerPageAdminObjectCollection forCollectionAndPage(AdminHandlerPage handlerPage, TargetKey key,
                                                                           String containerAlias, SettingType type, AdminObjectCollection collection) {
            return new HandlerPageAdminObjectCollection(handlerPage, key, containerAlias, type, collection);
        }
        private HandlerPageAdminObjectCollection(AdminHandlerPage handlerPage, TargetKey key, String containerAlias,
                                                 SettingType type, AdminObjectCollection collection) {
            super(handlerPage, key, containerAlias, type, collection);
        }

        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen) {
            // Collections are linked through a separate admin page method instead of the generic
            // object URL used by the other kinds.
            return adminPage.getUrlForAdminObjectCollection(context, urlgen, key.getValue(), containerAlias, adminObject);
        }
    }

    protected static final class SpecificHandlerPage extends HandlerPageAdminObject<AdminHandlerPage> {
        static SpecificHandlerPage forPage(TargetKey key, SettingType type, AdminHandlerPage page) {
            // A page is its own container: it is passed both as the containing page and as the
            // admin object, with the setting type name as the alias. No tracker lookup is
            // involved, so this factory never returns null.
            return new SpecificHandlerPage(page, key, type.getName(), type, page);
        }
        private SpecificHandlerPage(AdminHandlerPage handlerPage, TargetKey key, String containerAlias, SettingType type,
                                    AdminHandlerPage page) {
            super(handlerPage, key, containerAlias, type, page);
        }
    }

    /**
     * The constructor is private, so this package-level factory is the only way to create the
     * sub-source bound to its parent search source.
     */
    final static HandlerPageAdminObjects handlerSubSource(SettingTypeSearchSource source) {
        return new HandlerPageAdminObjects(source);
    }

    private HandlerPageAdminObjects(SettingTypeSearchSource source) {
        super(source);
    }

    @Override
    public final void addResults(UnifiedSearchFindContext<AdminObject> findContext,
                                 SettingType type, boolean findDefaults,
                                 Collection<? super UnifiedSearchResult<AdminObject>> results) {
        final UnifiedSearchQuery query = findContext.getQuery();
        // The provider is chosen on every call because the user and project keys depend on the
        // query.
        final PageAdminObjectProvider<AdminHandlerPage> provider = getProvider(query, type);
        // Try-with-resources closes the timer resource even when adding results throws, so the
        // elapsed time is always recorded.
        try (final Resource r = getTimer().start()) {
            addResults(findContext, type, findDefaults, results, provider, DEFAULT_PROVIDER);
        }
    }

    @Override
    public UnifiedSearchResult<? extends AdminObject> createResult(UnifiedSearchFindContext<AdminObject> findContext,
                                                                   SettingType type, boolean findDefaults, AdminObject object) {
        final UnifiedSearchQuery query = findContext.getQuery();
        final PageAdminObjectProvider<AdminHandlerPage> provider = getProvider(query, type);
        // Uses the same provider choice as addResults, but this path is not timed.
        return createResult(findContext, type, findDefaults, object, provider, DEFAULT_PROVIDER);
    }

    @Override
    public UnifiedSearchResult<? extends AdminObject> createSyntheticResult(UnifiedSearchQuery query,
    	GetProperty sourceQueryProps, SettingType type, AdminObject object) {
    	final PageAdminObjectProvider<AdminHandlerPage> provider = getProvider(query, type);
    	return createSyntheticResult(query, sourceQueryProps, type, object, provider, DEFAULT_PROVIDER);
    }

    @Override
    protected final Iterable<? extends Setting> getSettings(SettingType type) {
        // Reads the setting type's settings from the same tracker that the factories query for
        // container info; the three getters below do the same for controls, collections and pages.
        return ConfigurationManager.getHandlerFactory().getAdminPageTracker().getSettings(type);
    }

    @Override
    protected final Iterable<? extends AdminControl> getControls(SettingType type) {
        return ConfigurationManager.getHandlerFactory().getAdminPageTracker().getControls(type);
    }

    @Override
    protected final Iterable<? extends AdminObjectCollection> getCollections(SettingType type) {
        return ConfigurationManager.getHandlerFactory().getAdminPageTracker().getCollections(type);
    }

    @Override
    protected final Iterable<AdminHandlerPage> getPages(SettingType type) {
        return ConfigurationManager.getHandlerFactory().getAdminPageTracker().getAdminPages(type);
    }

    // User and project setting types are resolved against the key of the queried user or project.
    private final PageAdminObjectProvider<AdminHandlerPage> getProvider(UnifiedSearchQuery query, SettingType type) {
        // Type names are matched exactly. For example, a type named "user" resolves the key
        // through source.getUserKey(query) and gets a new keyed provider, whereas a type named
        // "group" falls through to the shared NORMAL_PROVIDER.
        if ("user".equals(type.getName())) {
            return new HandlerPageProviderWithKey(source.getUserKey(query));
        } else if ("project".equals(type.getName())) {
            return new HandlerPageProviderWithKey(source.getProjectKey(query));
        } else {
            return NORMAL_PROVIDER;
        }
    }
    private final Timer getTimer() {
        // A new timer is built on each call, and it reports to both the searchSettings meter and
        // the searchSettings stats counter.
        return MultiTimer.forMeterAndStatsCounter(Meter.searchSettings, Stats.searchSettings);
    }
}
