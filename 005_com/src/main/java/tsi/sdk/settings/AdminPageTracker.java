/*
 * Indexes admin pages, and the settings, controls and collections declared in their setting
 * containers, by setting type name. addPage reads a page's configuration and registers the page
 * under its master type unless the page is search-ignored. It then walks each "setting_containers"
 * entry and records that container's objects in per-type sets and in name-to-container maps.
 * Containers whose class ends in "Defaults" are kept under a separate key, and the container-info
 * getters choose between the two with a flag. The collection getters return copies or empty lists,
 * while the container-info getters return null when nothing was recorded.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.AdminPage;
import com.bralatix.sdk.settings.ConfigSettingProvider;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingContainerProperties;
import com.bralatix.sdk.settings.SettingContainerPropertiesProvider;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.settings.SettingTypeProvider;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Thread safety of adding pages is only guaranteed if read operations are not performed until
 * the underlying data has finished being loaded.
 */
public final class AdminPageTracker<A extends AdminPage> {
    /**
     * Namespace segment added to a setting type name to build the key for default containers; see
     * getKey.
     */
    private static final String PROP_NAME_DEFAULTS = "defaults";

    /**
     * Maps a setting type name to the pages whose master type it is; filled only by addPage and
     * read by getAdminPages.
     */
    private final Map<String, Set<A>> settingType2pages = new ConcurrentHashMap<>();
    /**
     * Maps a setting type name to every setting found in that type's containers across all pages;
     * because the values are sets, a setting listed by several containers is kept once.
     */
    private final Map<String, Set<Setting>> settingType2settings = new ConcurrentHashMap<>();
    private final Map<String, Set<AdminControl>> settingType2controls = new ConcurrentHashMap<>();
    private final Map<String, Set<AdminObjectCollection>> settingType2collections = new ConcurrentHashMap<>();

    /**
     * The outer key is the type name, or the type name namespaced with "defaults" for default
     * containers. The inner map goes from a setting name to the container that declared it, and
     * when a name repeats the last registered container wins.
     */
    private final Map<String,Map<String, SettingContainerProperties<A>>> settingType2setting2page
        = new ConcurrentHashMap<>();
    private final Map<String,Map<String, SettingContainerProperties<A>>> settingType2control2page
        = new ConcurrentHashMap<>();
    private final Map<String,Map<String, SettingContainerProperties<A>>> settingType2collection2page
        = new ConcurrentHashMap<>();

    /**
     * When true on a page's configuration, the page itself is not tracked, but its containers
     * still are.
     */
    private static final String PROP_NAME_SEARCH_IGNORE_VIEW_ONLY = "search_ignore_view_only";

    /**
     * The only way to construct a tracker; the type parameter fixes the kind of page it stores.
     */
    public static final <A extends AdminPage> AdminPageTracker<A> createInstance() {
        return new AdminPageTracker<A>();
    }

    private AdminPageTracker() {}

    /**
     * Prefers the bootstrap configuration once it reports ready and otherwise falls back to the
     * server configuration, so setting types resolve both during startup and afterwards.
     */
    private static final SettingTypeProvider getSettingTypeProvider() {
        BootstrapConfiguration bootstrapConfig = BootstrapConfiguration.getInstanceIfReady();
        if (bootstrapConfig != null) {
            return bootstrapConfig.getSettingTypeProvider();
        } else {
            return ServerConfiguration.getInstance().getSettingTypeProvider();
        }
    }

    private static final SettingType getSettingType(String settingTypeName) {
        return getSettingTypeProvider().getSettingType(settingTypeName);
    }

    /**
     * Every page must be added before any reads begin. Page-level skip checks run first, then each
     * container is validated and indexed on its own, so one rejected container does not stop the
     * others.
     */
    public final void addPage(A page, SettingContainerPropertiesProvider<A> containerPropertiesProvider) {
        final Configuration containingConfiguration = page.getConfiguration();
        // "search_ignore" returns before the container loop, so nothing from the page is tracked;
        // the view-only flag in the next branch still reaches the loop.
        if (SimpleProperties.loadBoolean(containingConfiguration, "search_ignore", false)) {
            // If this pages types are ignored, then let it go, pretty much no chance this page is loadable by the search
            // (as its at least its main type is disabled).
            return;
        } else if (SimpleProperties.loadBoolean(containingConfiguration, PROP_NAME_SEARCH_IGNORE_VIEW_ONLY, false)) {
            // Page is at least ignored for viewing, but we could still get relevant AdminObjects off of it, so
            // not necessarily skipping this page.
            Debug.setup.println("Ignoring " + containingConfiguration.getName() + " for admin page tracker, but not its objects.");
        } else {
            setForSettingType(this.settingType2pages, page.getMasterSettingType()).add(page);
        }

        final List<String> containers = new ArrayList<String>();
        SimpleProperties.loadList(containingConfiguration, "setting_containers", containers, 1);
        for (final String containerName : containers) {
            final GetProperty containerNamespace = containingConfiguration.getNamespace(containerName);
            // The container's "type" name is looked up through the active provider; an unknown
            // name gives null, and the container is skipped below.
            final SettingType type = getSettingType(SimpleProperties.loadString(containerNamespace, "type"));
            // Only containers served by ConfigSettingProvider are tracked. A missing
            // "settingprovider" defaults to that class name and so passes, while any other
            // provider is skipped.
            if (type == null
                    || ! ConfigSettingProvider.class.getName().equals(
                           SimpleProperties.loadString(containerNamespace, "settingprovider", ConfigSettingProvider.class.getName()))) {
                continue;
            } else if (SimpleProperties.loadBoolean(containerNamespace, "search_ignore", false)) {
                // Container is ignored for search, don't track it.
                continue;
            }

            // Determine if the container represents DEFAULT settings or not, based on its class name.
            final SettingContainerProperties<A> settingContainerProps = containerPropertiesProvider.getContainerProperties(
                containerName, containerNamespace, containingConfiguration.getName());
            // For example, class "ServerDefaults" gives true, while a missing class loads as ""
            // and gives false.
            final boolean forDefaults = SimpleProperties.loadString(containerNamespace, "class", "").endsWith("Defaults");

            // Do all of this up front prior to adding to the collection, just in case there is an issue,
            // don't want to propagate trash into the collection.
            final Collection<Setting> settings = loadValidatedSettings(type,
                    SimpleProperties.loadString(containerNamespace, "settings", null));
            // An empty or missing "settings" list gives an empty collection, so no empty set or
            // map entry is created for the type.
            if (! settings.isEmpty()) {
                final Set<Setting> allSettings = setForSettingType(this.settingType2settings, type);
                allSettings.addAll(settings);
                // If any settings, then add everything for these as well.
                addNamesToMap(this.settingType2setting2page, type, forDefaults, settings, settingContainerProps);
            }

            // Controls follow the same pattern as settings but go into the control set and
            // control-to-container map.
            final Collection<AdminControl> controls = loadValidatedControls(type,
                    SimpleProperties.loadString(containerNamespace, "controls", null));
            if (! controls.isEmpty()) {
                final Set<AdminControl> allControls = setForSettingType(this.settingType2controls, type);
                allControls.addAll(controls);
                // If any controls, then add everything for these as well.
                addNamesToMap(this.settingType2control2page, type, forDefaults, controls, settingContainerProps);
            }

            // Collections follow the same pattern, written to the collection set and
            // collection-to-container map.
            final Collection<AdminObjectCollection> collections = loadValidatedCollections(type,
                    SimpleProperties.loadString(containerNamespace, "collections", null));
            if (! collections.isEmpty()) {
                final Set<AdminObjectCollection> allCollections = setForSettingType(this.settingType2collections, type);
                allCollections.addAll(collections);
                // If any collections, then add everything for these as well.
                addNamesToMap(this.settingType2collection2page, type, forDefaults, collections, settingContainerProps);
            }           
        } // end -- for each container
    } // end -- addPage Method

    /**
     * The name list is comma separated, and each name is converted against the container's setting
     * type by the converter SettingContainer supplies.
     */
    private static final Collection<Setting> loadValidatedSettings(SettingType type, String settingNamesListSpec) {
        return loadValidatedAdminObjects(settingNamesListSpec, SettingContainer.getString2LicensedSettingConverter(type));
    }

    private static final Collection<AdminControl> loadValidatedControls(SettingType type, String controlNamesListSpec) {
        return loadValidatedAdminObjects(controlNamesListSpec, SettingContainer.getString2LicensedAdminControlConverter(type));
    }

    private static final Collection<AdminObjectCollection> loadValidatedCollections(SettingType type, String collectionNamesListSpec) {
        return loadValidatedAdminObjects(collectionNamesListSpec, SettingContainer.getString2LicensedAdminObjectCollectionConverter(type));
    }

    private static final <T extends AdminObject> Collection<T> loadValidatedAdminObjects(String namesListSpec,
            Function<String, T> converter) {
        // A new list on every call, so the result can be added to the shared sets without the
        // caller holding the same object.
        final Collection<T> ret = new ArrayList<T>();
        NativeTypeConversion.stringToList(namesListSpec, ret, false, converter, ",");
        return ret;
    }

    /**
     * Records each object's name against the same container properties in the type's normal or
     * defaults inner map. put overwrites, so if two containers list the same name, the later
     * addPage call decides the lookup.
     */
    private final <T extends AdminObject> void addNamesToMap(
            Map<String, Map<String, SettingContainerProperties<A>>> settingType2object2page,
            SettingType type, boolean forDefaults, Collection<T> adminObjects, SettingContainerProperties<A> settingContainerProps) {
        final Map<String, SettingContainerProperties<A>> mapForSettingType = mapForSettingType(settingType2object2page,
                type, forDefaults);
        for (final AdminObject adminObject : adminObjects) {
            mapForSettingType.put(adminObject.getName(), settingContainerProps);
        }
    }

    /**
     * Returns null when the type has no entry or the name was never recorded; forDefault selects
     * the defaults-namespaced map.
     */
    public final SettingContainerProperties<A> getSettingContainerInfo(SettingType type, String settingName, boolean forDefault) {
        return getContainerInfo(this.settingType2setting2page, type, settingName, forDefault);
    }

    public final SettingContainerProperties<A> getControlContainerInfo(SettingType type, String controlName, boolean forDefault) {
        return getContainerInfo(this.settingType2control2page, type, controlName, forDefault);
    }

    public final SettingContainerProperties<A> getCollectionContainerInfo(SettingType type, String collectionName, boolean forDefault) {
        return getContainerInfo(this.settingType2collection2page, type, collectionName, forDefault);
    }


    public final Collection<A> getAdminPages(SettingType type) {
        return getAdminObjectsFromSettingType(type, settingType2pages);
    }

    public final Iterable<Setting> getSettings(SettingType type) {
        return getAdminObjectsFromSettingType(type, settingType2settings);
    }

    public final Iterable<AdminControl> getControls(SettingType type) {
        return getAdminObjectsFromSettingType(type, settingType2controls);
    }

    public final Iterable<AdminObjectCollection> getCollections(SettingType type) {
        return getAdminObjectsFromSettingType(type, settingType2collections);
    }

    private final <T extends AdminObject> SettingContainerProperties<T> getContainerInfo(
            Map<String, Map<String, SettingContainerProperties<T>>> map,
            SettingType type, String name, boolean forDefault) {
        // Builds the same key as getKey: for type "X", forDefault true looks under ns("X",
        // "defaults") and false looks under "X".
        String key = type.getName();
        if (forDefault) {
            key = SimplePropertyNameMapper.ns(key, PROP_NAME_DEFAULTS);
        }

        final Map<String, SettingContainerProperties<T>> forType = map.get(key);
        if (forType == null) {
            return null;
        }

        final SettingContainerProperties<T> forSetting = forType.get(name);
        if (forSetting == null) {
            return null;
        } else {
            return forSetting;
        }
    }

    private static final <T extends AdminObject> Collection<T> getAdminObjectsFromSettingType(SettingType type,
            Map<String, ? extends Collection<T>> map) {
        // Copies into a new ArrayList so callers iterate a snapshot rather than the tracker's own
        // set; an unknown type gives an immutable empty list instead of null.
        final Collection<T> ret = map.get(type.getName());
        if (ret != null) {
            return new ArrayList<T>(ret);
        } else {
            return Collections.emptyList();
        }
    }

    private static final String getKey(SettingType type, boolean forDefaults) {
        if (forDefaults) {
            return SimplePropertyNameMapper.ns(type.getName(), PROP_NAME_DEFAULTS);
        } else {
            return type.getName();
        }
    }

    private static final <T> Map<String, SettingContainerProperties<T>> mapForSettingType(
            Map<String, Map<String, SettingContainerProperties<T>>> map,
            SettingType type, boolean forDefaults) {
        // computeIfAbsent on the ConcurrentHashMap creates the inner map atomically the first time
        // a key is seen, so concurrent addPage calls share one inner map.
        return map.computeIfAbsent(getKey(type, forDefaults), k -> new ConcurrentHashMap<>());
    }

    private static final <T> Set<T> setForSettingType(Map<String, Set<T>> map, SettingType type) {
        // The created set is a LinkedHashSet, so the getters' copies keep first-insertion order.
        return map.computeIfAbsent(type.getName(), k -> new LinkedHashSet<>());
    }

} // end -- AdminPageTracker Class
