package tsi.cache;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.cache.BuiltInCacheContainerType;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.cache.CacheableProfile;
import com.bralatix.sdk.util.log.Debug;

import java.util.concurrent.atomic.AtomicInteger;

import tsi.admin.AdminRecord;

/**
 * Cache profile loaded from properties. Its fields are volatile so updates made at runtime are
 * seen by reader threads without locking.
 */
public abstract class CacheableClass implements CacheableProfile, ComplexProperty
{
    /**
     * IDs are handed out in load order starting at 1. They are unrelated to the CacheableClassIds
     * array indices.
     */
    private static final AtomicInteger nextClassId = new AtomicInteger(1);

    private static final String CONTAINER                          = "container";
    private static final String MAXLIFETIME                        = "maxlifetime";
    private static final String SIZE                               = "size";
    private static final String VALIDEP                            = "validafterentryaddedtoproject";
    private static final String VALIDEJ                            = "validafterentryaddedtojournal";
    private static final String USE_SOFT_REFERENCES                = "usesoftreferences";

    /**
     * A lifetime of -1 is the default, and the getter's doc gives 0 as "no caching". getInstance
     * skips the cache only when the value is exactly 0.
     */
    private static final long    DEFAULT_MAX_LIFETIME              = -1;
    private static final long    DEFAULT_SIZE                      = 0;
    private static final boolean DEFAULT_VALID_AFTER_ENTRY_ADDED_TO_PROJECT = true;
    private static final boolean DEFAULT_VALID_AFTER_ENTRY_ADDED_TO_JOURNAL = true;
    private static final boolean DEFAULT_USE_SOFT_REFERENCES       = true;

    /** The name of this class. */
    protected final String name;
    /** A unique ID for this class. */
    protected volatile int classId;

    /**
     * Stays SERVER until loadInstance runs. The cache lookup reads this field, so an unloaded
     * class goes to the general cache.
     */
    protected volatile BuiltInCacheContainerType containerType = BuiltInCacheContainerType.SERVER;
    protected volatile long maxLifetimeMs;
    protected volatile long byteSize;
    protected volatile boolean validAfterEntryAddedToProject;
    protected volatile boolean validAfterEntryAddedToJournal;
    protected volatile boolean useSoftReferences;

    /** If true, this is a permanent class. */
    protected volatile boolean isPermanent = false;
    
    public CacheableClass(final String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return getName();
    }
    
    public final String getName()
    {
        return name;
    }

    /**
     * The container type in which this class's objects should be stored.
     */
    @Override
    public final BuiltInCacheContainerType getContainerType()
    {
        return containerType;
    }

    /**
     * The maximum lifetime, in milliseconds, of any instance in this profile.
     * @return The maximum lifetime, in milliseconds, of any instance in this profile.  0=no caching
     */
    @Override
    public final long getMaxLifetimeMilliseconds()
    {
        return maxLifetimeMs;
    }

    /**
     * The estimated byte-size of any instance loaded by this profile
     * @return The estimated byte-size of any instance loaded by this profile
     */
    @Override
    public final long getEstimatedObjectByteSize()
    {
        return byteSize;
    }

    /**
     * True if cached objects stay valid after an entry is added to their project.
     * @return True if cached objects stay valid after an entry is added to their project.
     */
    @Override
    public boolean getValidAfterEntryAddedToProject()
    {
        return validAfterEntryAddedToProject;
    }

    /**
     * True if cached objects stay valid after an entry is added to the journal.
     * @return True if cached objects stay valid after an entry is added to the journal.
     */
    @Override
    public boolean getValidAfterEntryAddedToJournal()
    {
        return validAfterEntryAddedToJournal;
    }

    /** True if we should use soft references for this object */
    @Override
    public boolean getUseSoftReferences()
    {
        return useSoftReferences;
    }

    /**
     * If true, this profile is permanent.
     * @return If true, this profile is permanent.
     */
    @Override
    public boolean isPermanent()
    {
        return isPermanent;
    }

    /**
     * The class ID for this profile.
     * @return The class ID for this profile.
     */
    public final int getClassId()
    {
        return classId;
    }

    /**
     * Sets the max lifetime for this profile's instances.
     * @param maxLifetime The max lifetime for this profile's instances.
     */
    public final void setMaxLifetimeMilliseconds(final long maxLifetime)
    {
        this.maxLifetimeMs = maxLifetime;
        Debug.cache.println("Updated " + getName() + " lifetime = " + getMaxLifetimeMilliseconds());
    }
    
    /**
     * Defines if we should use soft references for this object.
     * @param useSoftReferences Defines if we should use soft references for this object.
     */
    public final void setUseSoftReferences(final boolean useSoftReferences)
    {
        this.useSoftReferences = useSoftReferences;
    }

    /**
     * Marks this profile as permanent or not.
     * @param isPermanent If true, this profile is permanent.
     */
    public final void setIsPermanent(final boolean isPermanent)
    {
        this.isPermanent = isPermanent;
    }

    @Override
    public final boolean loadInstance(final GetProperty properties)
    {
        // A missing or unknown code falls back to SERVER. This reads a code, while saveInstance
        // writes the ordinal, so the codes and ordinals must stay in step for a round trip.
        containerType = BuiltInCacheContainerType.fromCode(SimpleProperties.loadInt(properties,
                                                                                    CONTAINER),
                                                           BuiltInCacheContainerType.SERVER);
        maxLifetimeMs = SimpleProperties.loadLong(properties, MAXLIFETIME, DEFAULT_MAX_LIFETIME);
        byteSize = SimpleProperties.loadLong(properties, SIZE, DEFAULT_SIZE);
        validAfterEntryAddedToProject = SimpleProperties.loadBoolean(properties,
                                                   VALIDEP,
                                                   DEFAULT_VALID_AFTER_ENTRY_ADDED_TO_PROJECT);
        validAfterEntryAddedToJournal = SimpleProperties.loadBoolean(properties,
                                                                     VALIDEJ,
                                                                     DEFAULT_VALID_AFTER_ENTRY_ADDED_TO_JOURNAL);
        useSoftReferences = SimpleProperties.loadBoolean(properties,
                                                         USE_SOFT_REFERENCES,
                                                         DEFAULT_USE_SOFT_REFERENCES);

        // Every call takes a new ID, so reloading the same instance changes its classId.
        classId = nextClassId.getAndIncrement();

        // The subclass hook runs last, so it can already see the common fields and classId.
        onLoadInstance(properties);
        return true;
    }
    
    @Override
    public final void saveInstance(final GetPutProperty store)
    {
        // Each value is passed along with its default, the same pairs that loadInstance uses, so
        // reading back a saved store gives the same values.
        SimpleProperties.saveInt(store,
                                 CONTAINER,
                                 containerType.ordinal(),
                                 BuiltInCacheContainerType.SERVER.ordinal());
        SimpleProperties.saveLong(store,
                                  MAXLIFETIME,
                                  maxLifetimeMs,
                                  DEFAULT_MAX_LIFETIME);
        SimpleProperties.saveLong(store,
                                  SIZE,
                                  byteSize,
                                  DEFAULT_SIZE);
        SimpleProperties.saveBoolean(store,
                                     VALIDEP,
                                     validAfterEntryAddedToProject,
                                     DEFAULT_VALID_AFTER_ENTRY_ADDED_TO_PROJECT);
        SimpleProperties.saveBoolean(store,
                                     VALIDEJ,
                                     validAfterEntryAddedToJournal,
                                     DEFAULT_VALID_AFTER_ENTRY_ADDED_TO_JOURNAL);
        SimpleProperties.saveBoolean(store,
                                     USE_SOFT_REFERENCES,
                                     useSoftReferences,
                                     DEFAULT_USE_SOFT_REFERENCES);
    }
    
    /**
     * Creates an instance of this cache profile for the given key.
     * @param key The key to use to create the instance.
     * @return The created instance.
     */
    public abstract CacheableObject createInstance(CacheKey key);

    /**
     * Saves an instance to whatever persisting media we use for saves.
     * @param obj The object to store.
     * @param key The key to use.
     * @param rec The admin record that started this.
     * @param adminUserId The admin user that started this transaction.
     * @return True if successful
     */
    public abstract boolean saveInstance(CacheableObject obj,
                                         CacheKey key,
                                         AdminRecord rec,
                                         int adminUserId);

    /**
     * This is called when it's time to load an instance.
     *
     * It's the subclass's responsibility to get any properties that it needs here.
     * @param properties The properties to use
     */
    protected abstract void onLoadInstance(final GetProperty properties);
}
