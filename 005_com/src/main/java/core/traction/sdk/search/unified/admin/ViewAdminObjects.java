/*
 * Finds admin objects (settings, admin controls, admin object collections and whole pages) on view
 * admin pages and wraps each one as a search result that knows its containing page, target key and
 * container alias. addResults picks a provider from the setting type. User and project types get a
 * keyed provider built from a key read off the query; every other type uses NORMAL_PROVIDER. It
 * hands that provider to the inherited addResults, always together with DEFAULT_PROVIDER. The
 * page, setting, control and collection getters read from the tracker supplied by
 * ConfigurationManager's view factory. The provider factories use that same tracker to find the
 * page and alias that contain an object, and they yield null when there is no tracker or no
 * container.
 */
package core.traction.sdk.search.unified.admin;

import static core.traction.sdk.search.unified.admin.SettingTypeSearchSource.NO_KEY;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainerProperties;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.search.unified.admin.SettingTypeSearchSource.TargetKey;

import java.util.Collection;
import java.util.Collections;

import tsi.config.AdminViewPage;
import tsi.config.ConfigurationManager;
import tsi.sdk.settings.AdminPageTracker;

/**
 * Implements a sub-source for searching for <code>AdminObject</code>s defined
 * on admin pages in views. This source looks at all the admin pages defined in
 * views, as well as all the <code>AdminObject</code>s, such as 
 * <code>AdminControl</code>s, <code>Setting</code>s, and 
 * <code>AdminObjectCollection</code>s, used by the admin pages in views.
 */
public class ViewAdminObjects extends AbstractSettingTypeSearchSubSource<AdminViewPage> {
    /**
     * Gets a sub-source for the given source to search settings in the admin
     * pages of views.
     * 
     * @param source the source using this sub-source
     * @return a <code>ViewAdminObjects</code> for the given source
     */
    protected final static ViewAdminObjects viewAdminSubSource(SettingTypeSearchSource source) {
        // Each call builds a fresh sub-source bound to the given source; nothing is cached or
        // shared between calls.
        return new ViewAdminObjects(source);
    }
    
    /**
     * Creates a <code>ViewAdminObjects</code> from the
     * given source.
     * 
     * @param source the source for which the sub-source is being created
     */
    protected ViewAdminObjects(SettingTypeSearchSource source) {
        super(source);
    }

    /**
     * Chooses the primary provider by setting type. For USER the key comes from
     * source.getUserKey(query) and for PROJECT from source.getProjectKey(query), so results point
     * at that user's or project's admin page. Any other type, including null, falls to
     * NORMAL_PROVIDER with NO_KEY. DEFAULT_PROVIDER is always the second provider, so the
     * findDefaults path resolves default containers whatever the type.
     */
    @Override
    public final void addResults(UnifiedSearchQuery query, SettingType type,
            boolean findDefaults, Collection<? super UnifiedSearchResult<AdminObject>> results) {
        AbstractSettingTypeSearchSubSource.PageAdminObjectProvider<AdminViewPage> provider;
        if (type == SettingType.USER) {
            provider = new AdminViewPageProviderWithKey(source.getUserKey(query));
        } else if (type == SettingType.PROJECT) {
            provider = new AdminViewPageProviderWithKey(source.getProjectKey(query));
        } else {
            provider = NORMAL_PROVIDER;
        }
        // The Stats entry value and the Meter token are both closed in the finally block, so
        // timings are recorded even when the search throws.
        final long start = Stats.searchSettings.enter();
        final long meter = Meter.searchSettings.start();
        try {
            addResults(query, type, findDefaults, results, provider, DEFAULT_PROVIDER);
        } finally {
            Stats.searchSettings.exit(start);
            Meter.searchSettings.end(meter);
        }
    }
    
    /**
     * Gets the <code>AdminPageTracker</code> to use to find view admin objects.
     * 
     * @return the <code>AdminPageTracker</code> to use to find view admin objects
     */
    protected AdminPageTracker<AdminViewPage> getAdminPageTracker() {
        // The tracker is fetched again on every call rather than held in a field, so each lookup
        // sees the view factory's current tracker. It may be null, and each caller checks for
        // that.
        return ConfigurationManager.getViewFactory().getAdminPageTracker();
    }

    @Override
    protected Iterable<? extends Setting> getSettings(SettingType type) {
        // When there is no tracker, an empty list is returned, so this type simply contributes no
        // settings instead of failing the search.
        AdminPageTracker<AdminViewPage> tracker = getAdminPageTracker();
        return tracker == null
                ? Collections.<Setting>emptyList()
                : tracker.getSettings(type);
    }
    
    @Override
    protected Iterable<? extends AdminControl> getControls(SettingType type) {
        // Uses the same null-tracker rule as getSettings: with no tracker there are no controls to
        // search.
        AdminPageTracker<AdminViewPage> tracker = getAdminPageTracker();
        return tracker == null
                ? Collections.<AdminControl>emptyList()
                : tracker.getControls(type);
    }
    
    @Override
    protected Iterable<? extends AdminObjectCollection> getCollections(SettingType type) {
        // Uses the same null-tracker rule: with no tracker there are no collections to search.
        AdminPageTracker<AdminViewPage> tracker = getAdminPageTracker();
        return tracker == null
                ? Collections.<AdminObjectCollection>emptyList()
                : tracker.getCollections(type);
    }

    @Override
    protected Iterable<? extends AdminViewPage> getPages(SettingType type) {
        // Uses the same null-tracker rule: with no tracker there are no pages, so no whole-page
        // results are produced.
        AdminPageTracker<AdminViewPage> tracker = getAdminPageTracker();
        return tracker == null
                ? Collections.<AdminViewPage>emptyList()
                : tracker.getAdminPages(type);
    }
    
    /**
     * Implements the <code>PageAdminObjectProvider</code> for AdminViewPages
     * using keys for targeting admin objects.
     */
    protected final class AdminViewPageProviderWithKey 
        extends AbstractSettingTypeSearchSubSource.ProviderWithKey<AdminViewPage> {
        
        /**
         * The key is kept by the superclass and passed to every found object built by the get
         * methods below, so their URLs target that specific user or project.
         */
        protected AdminViewPageProviderWithKey(TargetKey key) {
            super(key);
        }

        @Override
        public final AdminViewPageSetting get(SettingType type, 
                                              Setting setting) {
            // Returns null when the tracker is missing or has no container for this setting's
            // name. The default flag is false here, so only the non-default container is looked
            // up.
            return AdminViewPageSetting.forSetting(key, type, setting, getAdminPageTracker());
        }

        @Override
        public final AdminViewPageAdminControl get(SettingType type,
                                                   AdminControl control) {
            // Like the setting case, this yields null when no non-default container is registered
            // for the control's name.
            return AdminViewPageAdminControl.forControl(key, type, control, getAdminPageTracker());
        }

        @Override
        public final AdminViewPageAdminObjectCollection get(SettingType type,
                                                            AdminObjectCollection collection) {
            // Like the setting case, this yields null when no non-default container is registered
            // for the collection's name.
            return AdminViewPageAdminObjectCollection.forCollection(key, type, collection, getAdminPageTracker());
        }
        
        @Override
        public final SpecificAdminViewPage get(SettingType type,
                                               AdminViewPage page) {
            // Page results need no tracker lookup, because the page is its own container, so this
            // never returns null.
            return SpecificAdminViewPage.forPage(key, type, page);
        }
    }
    
    /**
     * The <code>PageAdminObjectProvider</code> for <code>AdminObject</code>s
     * defined in AdminViewPages without keys.
     */
    protected final PageAdminObjectProvider<AdminViewPage> NORMAL_PROVIDER = new PageAdminObjectProvider<AdminViewPage>() {
        // This is an instance field rather than a static one because the anonymous class calls the
        // enclosing instance's getAdminPageTracker, which is protected and not final, so a
        // subclass override is honoured.
        @Override
        public final AdminViewPageSetting get(SettingType type, Setting setting) {
            // NO_KEY with the non-default lookup, so the URL is not tied to any particular user or
            // project.
            return AdminViewPageSetting.forSetting(NO_KEY, type, setting, getAdminPageTracker());
        }

        @Override
        public final AdminViewPageAdminControl get(SettingType type, AdminControl control) {
            return AdminViewPageAdminControl.forControl(NO_KEY, type, control, getAdminPageTracker());
        }

        @Override
        public final AdminViewPageAdminObjectCollection get(SettingType type, AdminObjectCollection collection) {
            return AdminViewPageAdminObjectCollection.forCollection(NO_KEY, type, collection, getAdminPageTracker());
        }

        @Override
        public final SpecificAdminViewPage get(SettingType type, AdminViewPage page) {
            return SpecificAdminViewPage.forPage(NO_KEY, type, page);
        }
    };

    /**
     * The PageAdminObjectProvider for default <code>AdminObject</code>s
     * defined in AdminViewPages without keys.
     */
    protected final PageAdminObjectProvider<AdminViewPage> DEFAULT_PROVIDER = new PageAdminObjectProvider<AdminViewPage>() {
        // Differs from NORMAL_PROVIDER only in asking the tracker for default containers
        // (forDefault true) for settings, controls and collections. Pages are built exactly as in
        // NORMAL_PROVIDER.
        @Override
        public final AdminViewPageSetting get(SettingType type, Setting setting) {
            return AdminViewPageSetting.forSettingDefault(type, setting, getAdminPageTracker());
        }

        @Override
        public final AdminViewPageAdminControl get(SettingType type, AdminControl control) {
            // Resolves the control's default container; the result carries NO_KEY.
            return AdminViewPageAdminControl.forControlDefault(NO_KEY, type, control, getAdminPageTracker());
        }

        @Override
        public final AdminViewPageAdminObjectCollection get(SettingType type, AdminObjectCollection collection) {
            return AdminViewPageAdminObjectCollection.forCollectionDefault(type, collection, getAdminPageTracker());
        }

        @Override
        public final SpecificAdminViewPage get(SettingType type, AdminViewPage page) {
            return SpecificAdminViewPage.forPage(NO_KEY, type, page);
        }
    };

    /**
     * Implements an abstract admin page "found object".
     * 
     * @param <T> the type of object, on an admin page of a view, for which
     *            this object was found
     */
    protected static abstract class AdminViewPageAdminObject<T extends AdminObject> 
        extends AbstractPageAdminObject<AdminViewPage, T> {
        
        /**
         * The page, key, alias and object are handed to the superclass, and the methods below read
         * them back through its fields.
         */
        protected AdminViewPageAdminObject(AdminViewPage adminPage, TargetKey key,
                String containerAlias, SettingType type, T adminObject) {
            super(adminPage, key, containerAlias, type, adminObject);
        }
        
        @Override
        public String getUrl(Context context, TractionUrlGenerator urlgen) {
            // The URL comes from the containing page, which combines the key's value, the
            // container alias and the object itself. Collections override this method to use a
            // different page method.
            return adminPage.getUrlForAdminObject(context, urlgen, key.getValue(), containerAlias, adminObject);
        }
        
        @Override
        public final String getWindowName(Context context) {
            // Window name, features, width and height all come from the containing page. Objects
            // found on the same page therefore open in the same kind of window, and subclasses
            // cannot change that because these methods are final.
            return adminPage.getWindowName(context);
        }
        
        @Override
        public final String getWindowFeatures(Context context) {
            return adminPage.getWindowFeatures(context);
        }
        
        @Override
        public final int getWindowWidth(Context context) {
            return adminPage.getWindowWidth(context);
        }
        
        @Override
        public final int getWindowHeight(Context context) {
            return adminPage.getWindowHeight(context);
        }
    }

    /**
     * Implements an admin page "found object" for a setting.
     */
    protected static final class AdminViewPageSetting extends AdminViewPageAdminObject<Setting> {
        /**
         * Non-default lookup. The caller's key is kept, so the result can target a specific user
         * or project.
         */
        protected final static AdminViewPageSetting forSetting(TargetKey key, SettingType type, 
                                                             Setting setting, AdminPageTracker<AdminViewPage> adminPageTracker) {
            return forSetting(key, type, setting, false, adminPageTracker);
        }

        /**
         * Default lookup. The key is always NO_KEY, because no key argument is accepted.
         */
        protected final static AdminViewPageSetting forSettingDefault(SettingType type, 
                                                                    Setting setting, AdminPageTracker<AdminViewPage> adminPageTracker) {
            return forSetting(NO_KEY, type, setting, true, adminPageTracker);
        }

        /**
         * Both factories funnel here. The container lookup is by setting name and the default
         * flag, and the result takes its page and alias from that container. Example: with a
         * tracker that has no container for the name, containerInfo is null and the caller gets
         * null, so no result is added for that setting. setting.getName() is only evaluated when a
         * tracker exists.
         */
        private final static AdminViewPageSetting forSetting(TargetKey key,
                                                             SettingType type,
                                                             Setting setting,
                                                             boolean forDefault, AdminPageTracker<AdminViewPage> adminPageTracker) {
            SettingContainerProperties<AdminViewPage> containerInfo = adminPageTracker == null ? null : adminPageTracker.getSettingContainerInfo(type, 
                                                                                                         setting.getName(), forDefault);
            if (containerInfo == null) {
                return null;
            } else {
                return forSettingAndPage(containerInfo.getContainingPage(), key, containerInfo.getAlias(), type, setting);
            }
        }
        
        /**
         * Skips the tracker lookup so a caller that already knows the page and alias can build the
         * result directly.
         */
        protected final static AdminViewPageSetting forSettingAndPage(AdminViewPage adminPage,
                                                             TargetKey key,
                                                             String containerAlias, 
                                                             SettingType type,
                                                             Setting setting) {
            return new AdminViewPageSetting(adminPage, key, containerAlias, type, setting);
        }
        
        /**
         * The constructor is private, so instances come only from the factories above.
         */
        private AdminViewPageSetting(AdminViewPage adminPage, TargetKey key,
                                 String containerAlias, 
                                 SettingType type, Setting setting) {
            super(adminPage, key, containerAlias, type, setting);
        }
    }

    /**
     * Implements an admin page "found object" for an admin control.
     */
    protected static final class AdminViewPageAdminControl extends AdminViewPageAdminObject<AdminControl> {
        /**
         * Non-default control lookup that keeps the caller's key.
         */
        public static AdminViewPageAdminControl forControl(TargetKey key, SettingType type, 
                                                           AdminControl control, AdminPageTracker<AdminViewPage> adminPageTracker) {
            return forControl(key, type, control, false, adminPageTracker);
        }

        /**
         * Default control lookup; the result always carries NO_KEY.
         */
        public static AdminViewPageAdminControl forControlDefault(TargetKey key, SettingType type, 
                                                                  AdminControl control, AdminPageTracker<AdminViewPage> adminPageTracker) {
            return forControl(NO_KEY, type, control, true, adminPageTracker);
        }

        /**
         * Mirrors the setting case. The lookup uses getControlContainerInfo with the control's
         * name, and a null result from it or a missing tracker means null is returned.
         */
        private final static AdminViewPageAdminControl forControl(TargetKey key, 
                                                                  SettingType type, 
                                                                  AdminControl control,
                                                                  boolean forDefault, AdminPageTracker<AdminViewPage> adminPageTracker) {
            SettingContainerProperties<AdminViewPage> containerInfo = adminPageTracker == null ? null : adminPageTracker.getControlContainerInfo(type, 
                                                                                                         control.getName(), forDefault);
            if (containerInfo == null) {
                return null;
            } else {
                return forControlAndPage(containerInfo.getContainingPage(), key, containerInfo.getAlias(), type, control);
            }
        }

        /**
         * Builds the result directly from a known page and alias without consulting the tracker.
         */
        protected final static AdminViewPageAdminControl forControlAndPage(AdminViewPage adminPage,
                                                                        TargetKey key,
                                                                        String containerAlias, 
                                                                        SettingType type,
                                                                        AdminControl control) {
            return new AdminViewPageAdminControl(adminPage, key, containerAlias, type, control);
        }

        private AdminViewPageAdminControl(AdminViewPage adminPage, TargetKey key,
                                          String containerAlias, 
                                          SettingType type, AdminControl control) {
            super(adminPage, key, containerAlias, type, control);
        }
    }

    /**
     * Implements an admin page "found object" for an admin object collection.
     */
    protected static final class AdminViewPageAdminObjectCollection extends AdminViewPageAdminObject<AdminObjectCollection> {
        /**
         * Non-default collection lookup that keeps the caller's key.
         */
        protected final static AdminViewPageAdminObjectCollection forCollection(TargetKey key, SettingType type, 
                                                                           AdminObjectCollection collection,
                                                                           AdminPageTracker<AdminViewPage> adminPageTracker) {
            return forCollection(key, type, collection, false, adminPageTracker);
        }

        /**
         * Default collection lookup; the key is fixed to NO_KEY.
         */
        protected final static AdminViewPageAdminObjectCollection forCollectionDefault(SettingType type, 
                                                                                   AdminObjectCollection collection,
                                                                                   AdminPageTracker<AdminViewPage> adminPageTracker) {
            return forCollection(NO_KEY, type, collection, true, adminPageTracker);
        }

        /**
         * Mirrors the setting case. The lookup is by collection name through
         * getCollectionContainerInfo, and null is returned when there is no tracker or no
         * container.
         */
        private final static AdminViewPageAdminObjectCollection forCollection(TargetKey key,
                                                                           SettingType type,
                                                                           AdminObjectCollection collection,
                                                                           boolean forDefault,
                                                                           AdminPageTracker<AdminViewPage> adminPageTracker) {
            SettingContainerProperties<AdminViewPage> containerInfo = adminPageTracker == null ? null : adminPageTracker.getCollectionContainerInfo(type, 
                                                                                                              collection.getName(), forDefault);
            if (containerInfo == null) {
                return null;
            } else {
                return forCollectionAndPage(containerInfo.getContainingPage(), key, containerInfo.getAlias(), type, collection);
            }
        }

        /**
         * Builds the result directly from a known page and alias without consulting the tracker.
         */
        protected final static AdminViewPageAdminObjectCollection forCollectionAndPage(AdminViewPage adminPage,
                                                                                    TargetKey key,
                                                                                    String containerAlias, 
                                                                                    SettingType type,
                                                                                    AdminObjectCollection collection) {
            return new AdminViewPageAdminObjectCollection(adminPage, key, containerAlias, type, collection);
        }

        private AdminViewPageAdminObjectCollection(AdminViewPage adminPage, TargetKey key,
                                                String containerAlias, 
                                                SettingType type, AdminObjectCollection collection) {
            super(adminPage, key, containerAlias, type, collection);
        }

        /**
         * Collections need their own link form, so this override asks the page for its collection
         * URL. The key value, alias and collection are passed in the same order as the base
         * getUrl.
         */
        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen) {
            return adminPage.getUrlForAdminObjectCollection(context, urlgen, key.getValue(), containerAlias, adminObject);
        }
    }

    /**
     * Implements an admin page "found object" for an entire admin page in a 
     * view. This is to allow matching on specific page names.
     */
    protected static final class SpecificAdminViewPage extends AdminViewPageAdminObject<AdminViewPage> {
        /**
         * The setting type's name stands in as the container alias, and the page is passed as both
         * container and admin object. A search can therefore match the page itself by name, and
         * its URL comes from the page's own getUrlForAdminObject.
         */
        protected static SpecificAdminViewPage forPage(TargetKey key, SettingType type, AdminViewPage page) {
            return new SpecificAdminViewPage(page, key, type.getName(), type, page);
        }
        
        protected SpecificAdminViewPage(AdminViewPage adminPage, TargetKey key, String containerAlias, 
                SettingType type, AdminViewPage page) {
            super(adminPage, key, containerAlias, type, page);
        }
    }
}
