/*
 * Indexes admin pages and the settings, controls and collections that their setting containers
 * list, all keyed by setting type name. addPage reads a page's configuration and records the page
 * under its master setting type unless a flag says to skip it. It then walks each listed container
 * that uses ConfigSettingProvider and, for each container not flagged to be skipped, adds its
 * converted objects to per-type sets and maps each object's name to that container's properties.
 * Name maps use a separate key for containers whose class ends in "Defaults", so the lookup
 * methods take forDefault to pick which key to read. The collection getters return copies, or an
 * empty list when the type was never recorded.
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
import com.bralatix.sdk.settings.SettingFactory;
import com.bralatix.sdk.settings.SettingType;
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
 * Tracker of what pages a setting type is associated with.
 */
public final class AdminPageTracker<A extends AdminPage>
{
    /**
     * Namespaced onto a type name to form the key used for containers whose class ends in
     * "Defaults"; getKey and getContainerInfo must both build it the same way.
     */
    private static final String PROP_NAME_DEFAULTS = "defaults";
    
    /**
     * Maps a type name to the pages whose master setting type it is. Entries are filled only by
     * addPage and keep insertion order per type.
     */
    private final Map<String, Set<A>> settingType2pages = new ConcurrentHashMap<String, Set<A>>();
    /**
     * These three maps hold every object that any recorded container lists for a type; because
     * each value is a set, an object added by several pages appears once.
     */
    private final Map<String, Set<Setting>> settingType2settings = new ConcurrentHashMap<String, Set<Setting>>();
    private final Map<String, Set<AdminControl>> settingType2controls = new ConcurrentHashMap<String, Set<AdminControl>>();
    private final Map<String, Set<AdminObjectCollection>> settingType2collections = new ConcurrentHashMap<String, Set<AdminObjectCollection>>();
    
    /**
     * Maps a type key, plain or with the defaults suffix, to object name and then to the
     * properties of the listing container. If a later container lists the same name, its
     * properties replace the earlier entry.
     */
    private final Map<String, Map<String, SettingContainerProperties<A>>> settingType2setting2page = new ConcurrentHashMap<String, Map<String, SettingContainerProperties<A>>>();
    private final Map<String, Map<String, SettingContainerProperties<A>>> settingType2control2page = new ConcurrentHashMap<String, Map<String, SettingContainerProperties<A>>>();
    private final Map<String, Map<String, SettingContainerProperties<A>>> settingType2collection2page = new ConcurrentHashMap<String, Map<String, SettingContainerProperties<A>>>();
    
    /**
     * Page-level flag that keeps the page itself out of settingType2pages while its containers are
     * still indexed; compare "search_ignore", which drops both.
     */
    private static final String PROP_NAME_SEARCH_IGNORE_VIEW_ONLY = "search_ignore_view_only";
    
    /**
     * The constructor is private, so instances come only from here, with the page type fixed by
     * the caller's type argument.
     */
    public static final <A extends AdminPage> AdminPageTracker<A> createInstance()
    {
        return new AdminPageTracker<A>();
    }
    
    private AdminPageTracker()
    {
        //nothing
    }
    
    /**
     * Uses the bootstrap configuration's factory when getInstanceIfReady returns an instance, and
     * otherwise falls back to the server configuration.
     */
    private static final SettingFactory getSettingTypeProvider()
    {
        BootstrapConfiguration bootstrapConfig = BootstrapConfiguration.getInstanceIfReady();
        if (bootstrapConfig != null)
        {
            return bootstrapConfig.getSettingFactory();
        }
        else
        {
            return ServerConfiguration.getInstance().getSettingFactory();
        }
    }
    
    /**
     * addPage treats a null result as an unknown type and skips that container.
     */
    private static final SettingType getSettingType(String settingTypeName)
    {
        return getSettingTypeProvider().getSettingType(settingTypeName);
    }
    
    /**
     * Lookups see a page's objects only after this has run for that page. Calling it again for the
     * same page leaves the sets unchanged and re-puts the same names.
     */
    public final void addPage(A page, SettingContainerPropertiesProvider<A> containerPropertiesProvider)
    {
        Configuration containingConfiguration = page.getConfiguration();
        // search_ignore on the page skips both the page and every one of its containers.
        if (SimpleProperties.loadBoolean(containingConfiguration, "search_ignore", false))
        {
            return;
        }
        if (SimpleProperties.loadBoolean(containingConfiguration, PROP_NAME_SEARCH_IGNORE_VIEW_ONLY, false))
        {
            Debug.setup.println("Ignoring " + containingConfiguration.getName() + " for admin page tracker, but not its objects.");
        }
        else
        {
            setForSettingType(settingType2pages, page.getMasterSettingType()).add(page);
        }
        List<String> containers = new ArrayList<String>();
        // Each name in setting_containers is also the name of a namespace inside the page
        // configuration, read below.
        SimpleProperties.loadList(containingConfiguration, "setting_containers", containers, 1);
        for (String containerName : containers)
        {
            GetProperty containerNamespace = containingConfiguration.getNamespace(containerName);
            SettingType type = getSettingType(SimpleProperties.loadString(containerNamespace, "type"));
            // Skips containers whose type is unknown or whose settingprovider names any other
            // class. When settingprovider is absent it defaults to ConfigSettingProvider, so the
            // container is kept.
            if (type == null || !ConfigSettingProvider.class.getName().equals(SimpleProperties.loadString(containerNamespace, "settingprovider", ConfigSettingProvider.class.getName())))
            {
                continue;
            }
            if (SimpleProperties.loadBoolean(containerNamespace, "search_ignore", false))
            {
                continue;
            }
            // Built once per container and shared by every name entry that the container adds
            // below.
            SettingContainerProperties<A> settingContainerProps = containerPropertiesProvider.getContainerProperties(containerName, containerNamespace, containingConfiguration.getName());
            // For example, class "FooDefaults" gives true and stores names under the defaults key.
            // A missing class loads as "" and gives false.
            boolean forDefaults = SimpleProperties.loadString(containerNamespace, "class", "").endsWith("Defaults");
            Collection<Setting> settings = loadValidatedSettings(type, SimpleProperties.loadString(containerNamespace, "settings", null));
            // The empty check keeps setForSettingType and mapForSettingType from creating empty
            // entries for a type that has no objects of this kind.
            if (!settings.isEmpty())
            {
                setForSettingType(settingType2settings, type).addAll(settings);
                addNamesToMap(settingType2setting2page, type, forDefaults, settings, settingContainerProps);
            }
            Collection<AdminControl> controls = loadValidatedControls(type, SimpleProperties.loadString(containerNamespace, "controls", null));
            if (!controls.isEmpty())
            {
                setForSettingType(settingType2controls, type).addAll(controls);
                addNamesToMap(settingType2control2page, type, forDefaults, controls, settingContainerProps);
            }
            Collection<AdminObjectCollection> collections = loadValidatedCollections(type, SimpleProperties.loadString(containerNamespace, "collections", null));
            if (!collections.isEmpty())
            {
                setForSettingType(settingType2collections, type).addAll(collections);
                addNamesToMap(settingType2collection2page, type, forDefaults, collections, settingContainerProps);
            }
        }
    }
    
    private static final Collection<Setting> loadValidatedSettings(SettingType type, String settingNamesListSpec)
    {
        return loadValidatedAdminObjects(settingNamesListSpec, SettingContainer.getString2LicensedSettingConverter(type));
    }
    
    private static final Collection<AdminControl> loadValidatedControls(SettingType type, String controlNamesListSpec)
    {
        return loadValidatedAdminObjects(controlNamesListSpec, SettingContainer.getString2LicensedAdminControlConverter(type));
    }
    
    private static final Collection<AdminObjectCollection> loadValidatedCollections(SettingType type, String collectionNamesListSpec)
    {
        return loadValidatedAdminObjects(collectionNamesListSpec, SettingContainer.getString2LicensedAdminObjectCollectionConverter(type));
    }
    
    /**
     * Splits the spec on commas and passes each piece through converter into a fresh list, so
     * every call returns its own modifiable collection.
     */
    private static final <T extends AdminObject> Collection<T> loadValidatedAdminObjects(String namesListSpec, Function<String, T> converter)
    {
        Collection<T> ret = new ArrayList<T>();
        NativeTypeConversion.stringToList(namesListSpec, ret, false, converter, ",");
        return ret;
    }
    
    /**
     * Each object's getName is the key, so two objects with the same name in one container
     * collapse to one entry.
     */
    private final <T extends AdminObject> void addNamesToMap(Map<String, Map<String, SettingContainerProperties<A>>> settingType2object2page, SettingType type, boolean forDefaults, Collection<T> adminObjects, SettingContainerProperties<A> settingContainerProps)
    {
        Map<String, SettingContainerProperties<A>> mapForSettingType = mapForSettingType(settingType2object2page, type, forDefaults);
        for (AdminObject adminObject : adminObjects)
        {
            mapForSettingType.put(adminObject.getName(), settingContainerProps);
        }
    }
    
    /**
     * Returns null when the type, or the name under the chosen plain or defaults key, was never
     * recorded.
     */
    public final SettingContainerProperties<A> getSettingContainerInfo(SettingType type, String settingName, boolean forDefault)
    {
        return getContainerInfo(settingType2setting2page, type, settingName, forDefault);
    }
    
    public final SettingContainerProperties<A> getControlContainerInfo(SettingType type, String controlName, boolean forDefault)
    {
        return getContainerInfo(settingType2control2page, type, controlName, forDefault);
    }
    
    public final SettingContainerProperties<A> getCollectionContainerInfo(SettingType type, String collectionName, boolean forDefault)
    {
        return getContainerInfo(settingType2collection2page, type, collectionName, forDefault);
    }
    
    /**
     * Returns a new list copied from the set, so changes made by the caller do not reach the
     * tracker. A type with no entry gets an immutable empty list.
     */
    public final Collection<A> getAdminPages(SettingType type)
    {
        return getAdminObjectsFromSettingType(type, settingType2pages);
    }
    
    public final Iterable<Setting> getSettings(SettingType type)
    {
        return getAdminObjectsFromSettingType(type, settingType2settings);
    }
    
    public final Iterable<AdminControl> getControls(SettingType type)
    {
        return getAdminObjectsFromSettingType(type, settingType2controls);
    }
    
    public final Iterable<AdminObjectCollection> getCollections(SettingType type)
    {
        return getAdminObjectsFromSettingType(type, settingType2collections);
    }
    
    private final <T extends AdminObject> SettingContainerProperties<T> getContainerInfo(Map<String, Map<String, SettingContainerProperties<T>>> map, SettingType type, String name, boolean forDefault)
    {
        // Builds the same key as getKey, so entries stored through addNamesToMap are found;
        // changing one without the other makes lookups miss.
        String key = type.getName();
        if (forDefault)
        {
            key = SimplePropertyNameMapper.ns(key, PROP_NAME_DEFAULTS);
        }
        Map<String, SettingContainerProperties<T>> forType = map.get(key);
        if (forType == null)
        {
            return null;
        }
        SettingContainerProperties<T> forSetting = forType.get(name);
        if (forSetting == null)
        {
            return null;
        }
        return forSetting;
    }
    
    private static final <T extends AdminObject> Collection<T> getAdminObjectsFromSettingType(SettingType type, Map<String, ? extends Collection<T>> map)
    {
        Collection<T> ret = map.get(type.getName());
        if (ret != null)
        {
            return new ArrayList<T>(ret);
        }
        else
        {
            return Collections.emptyList();
        }
    }
    
    /**
     * For a type named X, false gives "X" and true gives the namespaced form of X and "defaults".
     */
    private static final String getKey(SettingType type, boolean forDefaults)
    {
        if (forDefaults)
        {
            return SimplePropertyNameMapper.ns(type.getName(), PROP_NAME_DEFAULTS);
        }
        else
        {
            return type.getName();
        }
    }
    
    /**
     * computeIfAbsent on the outer ConcurrentHashMap creates the inner map on first use, so two
     * callers recording the same type share one inner map.
     */
    private static final <T> Map<String, SettingContainerProperties<T>> mapForSettingType(Map<String, Map<String, SettingContainerProperties<T>>> map, SettingType type, boolean forDefaults)
    {
        return map.computeIfAbsent(getKey(type, forDefaults), k -> new ConcurrentHashMap<String, SettingContainerProperties<T>>());
    }
    
    /**
     * A LinkedHashSet keeps insertion order, so the getters return objects in the order that pages
     * and containers were added.
     */
    private static final <T> Set<T> setForSettingType(Map<String, Set<T>> map, SettingType type)
    {
        return map.computeIfAbsent(type.getName(), k -> new LinkedHashSet<T>());
    }
}
