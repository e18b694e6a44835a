/*
 * Builds the cache profiles from cache.properties and serves them by CacheableClassIds index
 * through one static instance. initProfilesForNormalService must run before getClass, because
 * getClass dereferences that instance. createInstance builds a separate set without installing it.
 * Each profile is created reflectively and loaded from the properties under its name.
 */
package tsi.cache;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import tsi.cache.classes.ActiveDirectoryGUIDClass;
import tsi.cache.classes.FileClass;
import tsi.cache.classes.GrammarVectorClass;
import tsi.cache.classes.PrincipalClass;
import tsi.cache.classes.URLConnectionClass;
import tsi.sdk.props.PropertiesGetPutProperty;

public final class CacheableClasses
{
    /**
     * Relative path; Engine.config.findFile resolves it to the actual file.
     */
    private static final String CACHE_CONFIGURATION_FILE_PATH = "config" + File.separator + "misc" +
                                                                File.separator + "cache.properties";

    private static volatile CacheableClasses instance; 
    
    private static final File getProfilesConfigurationFile()
    {
        return Engine.config.findFile(CACHE_CONFIGURATION_FILE_PATH);
    }

    private static final GetProperty getCacheProfilesConfiguration()
    {
        // Loads the file and wraps it read-only, so profiles can read their settings but not write
        // them back through this view.
        return (PropertiesGetPutProperty.createInstance(getProfilesConfigurationFile().getPath(),
                                                       true)
                                        .toReadOnly());
    }

    public static void initProfilesForNormalService()
    {
        // The field is volatile, so threads calling getClass after this write see the fully built
        // set. Calling this again replaces all profiles at once.
        instance = createInstance(getCacheProfilesConfiguration());
    }

    public static CacheableClasses createInstance(final GetProperty profileProperties)
    {
        return new CacheableClasses(profileProperties);
    }

    public final static CacheableClass getClass(final int classId)
    {
        return instance.getClassForId(classId);
    }

    private final CacheableClass[] cls = new CacheableClass[CacheableClassIds.NUM_CLASSES];

    /**
     * Construction order decides the classId each profile draws in loadInstance, FILE first. That
     * classId comes from a counter shared by every instance and is not the array index used here.
     */
    private CacheableClasses(final GetProperty profileProperties)
    {
        cls[CacheableClassIds.FILE            ] = loadClass(profileProperties,
                                                            FileClass.class,
                                                            CacheableClassIds.FILE_NAME);
        cls[CacheableClassIds.GRAMMARVECTOR   ] = loadClass(profileProperties,
                                                            GrammarVectorClass.class,
                                                            CacheableClassIds.GRAMMARVECTOR_NAME);
        cls[CacheableClassIds.URLCONNECTION   ] = loadClass(profileProperties,
                                                            URLConnectionClass.class,
                                                            CacheableClassIds.URLCONNECTION_NAME);
        cls[CacheableClassIds.PRINCIPAL       ] = loadClass(profileProperties,
                                                            PrincipalClass.class,
                                                            CacheableClassIds.PRINCIPAL_NAME);
        cls[CacheableClassIds.AD_GUID         ] = loadClass(profileProperties,
                                                            ActiveDirectoryGUIDClass.class,
                                                            CacheableClassIds.AD_GUID_NAME);
    }

    /** Returns the cache profile for this given class ID. */
    private final CacheableClass getClassForId(final int classId)
    {
        // An out-of-range ID such as -1 or 6 returns null, and so does an in-range slot left
        // empty.
        if (classId < 0 || classId >= cls.length)
        {
            return null;
        }

        return cls[classId];
    }

    /* Instantiates the profile class by its String constructor and loads it
     * from the properties namespaced under its name. */
    private final CacheableClass loadClass(final GetProperty properties,
                                           final Class<? extends CacheableClass> cls,
                                           final String name)
    {
        try
        {
            // Requires a public constructor taking the name String, because getConstructor finds
            // only public constructors.
            final CacheableClass ret =
                cls.getConstructor(String.class).newInstance(name);
            // loadInstance sees only the properties under this profile's name, with '.' as the
            // namespace separator.
            if (!ret.loadInstance(properties.getNamespace(name, '.')))
            {
                return null;
            }

            return ret;

        }
        catch (NoSuchMethodException |
               IllegalAccessException |
               InstantiationException |
               InvocationTargetException e)
        {
            // A failure is logged and yields null, which leaves that slot empty instead of
            // stopping the other profiles from loading.
            Debug.logWarning(Debug.cache, e, "Unable to instantiate " + cls);
            return null;
        }
    }
}
