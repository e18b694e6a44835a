package tsi.atom.data;

import com.google.common.cache.CacheLoader;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyAdapters;
import com.bralatix.sdk.props.PropertyCache;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.data.JournalData;
import core.traction.journal.record.JournalSettingsChangeRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.AdminRecord;
import tsi.admin.TsiDbJournalInfo;
import tsi.tsiDb;

/**
 * The data of a TsiDb journal: its properties (journaled properties and db.properties)
 * and its display name.
 */
public final class TsiDbJournalData extends JournalData<TsiDbJournalInfo> {

    /** TsiDb returns null "journal properties" as the string "null". */
    private static final String NULL = "null";

    /* Properties access; differs for the current (or being created) journal and for other journals. */
    private final JournalPropertiesAdapter props;

    /** Cached display name; refreshed when a settings change touches the displayname. */
    private volatile String displayName;

    /**
     * A property is journaled only for the exact names acl, groups, new_project_acl and
     * new_project_groups, or for names starting with one of those followed by an underscore; so
     * "acl_x" is journaled but "aclx" is not.
     */
    public static final boolean shouldJournal(String propertyName) {
        // Null, empty and whitespace-only names are never journaled, so they fall through to
        // db.properties.
        if (StringUtils.isBlank(propertyName)) {
            return false;
        }
        return propertyName.equals("acl") ||
                propertyName.equals("groups") ||
                propertyName.equals("new_project_acl") ||
                propertyName.equals("new_project_groups") ||
                propertyName.startsWith("acl_") ||
                propertyName.startsWith("groups_") ||
                propertyName.startsWith("new_project_acl_") ||
                propertyName.startsWith("new_project_groups_");
    }

    /** Convenience/utility methods. */

    private static final boolean isMetaAvailable() {
        if (tsiDb.Meta == null) {
            return false;
        }
        else {
            return true;
        }
    }

    private static final String getMetaProperty(String name) {
        // Maps the literal string "null" that TsiDb returns back to a Java null, so callers cannot
        // tell a stored "null" text from an absent value.
        String value = tsiDb.Meta.getJournalProperty(name);
        return NULL.equals(value) ? null : value;
    }

    private static final Set<String> getMetaPropertyNames() {
        // Copies into a mutable set because the caller removes names from it.
        return new HashSet<>(tsiDb.Meta.getJournalAttributeNames());
    }

    //-----------------------------------------------------------------------------

    static final CacheLoader<TsiDbJournalInfo,TsiDbJournalData> getCacheLoader() {
        return new CacheLoader<TsiDbJournalInfo, TsiDbJournalData>() {
            @Override
            public final TsiDbJournalData load(TsiDbJournalInfo journalInfo) throws Exception {
                // Each journal info gets its own data instance; the current or being-created
                // journal gets the merging adapter, any other journal gets db.properties only.
                return new TsiDbJournalData(journalInfo);
            }
        };
    }

    /** Creates the property cache used for the current journal's properties. */
    private static final PropertyCache createCache() {
        Debug.logInfo(Debug.props, "Creating Property cache for TsiDbJournalData (current journal).");
        return PropertyCache.createInstance();
    }

    /** Convenience method to create a GetProperty supplier that access db.properties on demand.
     * The supplier also supports a pretty toString() for diagnostic purposes.
     */
    private final Supplier<GetProperty> dbDotPropertiesProvider() {
        return new Supplier<GetProperty>() {
            @Override
            public final String toString() {
                // Reads journalInfo lazily, so the supplier may be built in the constructor before
                // that field is used.
                return "db.properties provider (" + String.valueOf(journalInfo) + ")";
            }
            @Override
            public final GetProperty get() {
                // Fetched on every call rather than held, so a replaced db.properties object is
                // picked up without rebuilding this adapter.
                return journalInfo.getDbDotProperties().getProperties();
            }
        };
    }

    //-----------------------------------------------------------------------------

    private abstract class JournalPropertiesAdapter {
        protected final GetProperty dbDotProperties;

        private JournalPropertiesAdapter(final Supplier<GetProperty> dbDotPropertiesProvider) {
            // Forwards each lookup through the supplier, so the wrapped target is resolved at call
            // time.
            dbDotProperties = DynamicForwardingGetProperty.wrap(dbDotPropertiesProvider);
        }

        /* For the current journal, the journaled properties merged with db.properties;
         * for other journals, db.properties only.
         */
        public abstract GetProperty getPropertiesReadOnly();

        /** Writes the journaled changes and the db.properties changes, then clears the cached entries
         * of all changed properties.
         */
        public void applyChanges(final Map<String,String> journaledChanges, final Map<String,String> notJournaledChanges,
                                       final AdminRecord adminRec) throws IOException {
            // Cache invalidation runs after the writes, also when a write throws; entries of the
            // names already written are invalidated.
            final Set<String> changedPropertyNames = new HashSet<>();

            try {
                if (!journaledChanges.isEmpty()) {
                    // On a non-current journal this throws UnsupportedOperationException before any
                    // db.properties change is saved.
                    applyJournaledChanges(journaledChanges, adminRec);
                    changedPropertyNames.addAll(journaledChanges.keySet());
                }
                if (!notJournaledChanges.isEmpty()) {
                    // Non-journaled changes, including "displayname", go to db.properties rather than
                    // tsiDb.Meta.
                    journalInfo.getDbDotProperties().saveChanges(notJournaledChanges);
                    changedPropertyNames.addAll(notJournaledChanges.keySet());
                }
            }
            finally {
                // clear cached entries for all properties having changed:
                clearCachedObjects(changedPropertyNames);
            }
        }

        /** Save changes to journaled properties, if this journal's journaled properties can be changed. */
        protected abstract void applyJournaledChanges(final Map<String,String> journaledChanges, final AdminRecord adminRec)
                throws IOException;

        /** Clear cached entries for only the specified property names. */
        protected abstract void clearCachedObjects(final Set<String> changedPropertyNames);

        /** Removes all cached entries. */
        public abstract void clearAllCachedObjects();

    }

    /** Properties adapter implementation for a journal other than the current one;
     * only its db.properties are available.
     */
    private final class OtherJournalPropertiesAdapter extends JournalPropertiesAdapter {
        private OtherJournalPropertiesAdapter(final Supplier<GetProperty> dbDotPropertiesProvider) {
            super(dbDotPropertiesProvider);
        }

        @Override
        public final String toString() {
            return "OtherJournalPropertiesAdapter (" + String.valueOf(journalInfo) + ")";
        }

        @Override
        public final GetProperty getPropertiesReadOnly() {
            return dbDotProperties;
        }

        @Override
        protected final void applyJournaledChanges(final Map<String, String> journaledChanges,
                                                   final AdminRecord adminRec) throws IOException {
            // only the current journal's journaled properties can be changed
            throw new UnsupportedOperationException("Journaled properties cannot be changed on a journal other than " +
                    "the current one.");
        }

        /** Does nothing - no properties are cached anyway. */
        @Override
        protected final void clearCachedObjects(final Set<String> changedPropertyNames) {
        }

        /** Does nothing - no properties are cached anyway. */
        @Override
        public final void clearAllCachedObjects() {
        }
    }

    /**
     * A GetProperty that provides read-only access to the current journal's journaled properties (tsiDb.Meta),
     * plus the original displayname while db.properties has none.
     */
    private final class CurrentRawJournaledProperties implements GetProperty {

        @Override
        public final String toString() {
            return "GetProperty: current journal journaled properties (tsiDb.Meta)";
        }

        @Override
        public final String getName() {
            return "read-only access to journaled journal properties";
        }

        @Override
        public final String getProperty(String name) {
            // availability check is done to avoid NPEs:
            if (!isMetaAvailable()) {
                // Returns null rather than failing while tsiDb.Meta is not set, so merged lookups
                // fall back to db.properties.
                return null;
            }
            // A displayname in db.properties takes over; until one exists, the original display
            // name is served from here, which wins the merge because journaled properties are read
            // first.
            if ("displayname".equals(name) && !hasNewDisplayName()) {
                // no displayname in db.properties: use the original display name
                return journalInfo.getOriginalDisplayName();
            }
            else if (shouldJournal(name)) {
                // Names that are not journaled are never read from Meta, even if Meta holds them.
                return getMetaProperty(name);
            }
            else {
                return null;
            }
        }

        @Override
        public final String[] getPropertyNames() {
            // availability check is done to avoid NPEs:
            if (!isMetaAvailable()) {
                return ArrayUtils.EMPTY_STRING_ARRAY;
            }
            final Set<String> set = getMetaPropertyNames();
            // keep only journaled names that have a value
            set.removeIf((String name) -> !shouldJournal(name) || (getMetaProperty(name) == null));
            if (!hasNewDisplayName()) {
                // no displayname in db.properties: the original display name is provided here
                set.add("displayname");
            }
            return set.toArray(new String[set.size()]);
        }
    }

    /** Properties adapter implementation for the current journal and/or a journal currently being created.
     *
     * It merges the journaled properties with db.properties.
     */
    private final class CurrentJournalPropertiesAdapter extends JournalPropertiesAdapter {
        private final PropertyCache propsCache;

        private final GetProperty journaledProps;

        private final GetProperty mergedProperties = new GetProperty() {
            /** Get from journal properties first; then from db.properties. */
            @Override
            public final String getProperty(String name) {
                // Journaled properties win over db.properties for the same name; db.properties is
                // asked only when the journaled value is null.
                String ret = journaledProps.getProperty(name);
                if (ret == null) {
                    ret = dbDotProperties.getProperty(name);
                }
                return ret;
            }

            @Override
            public final String[] getPropertyNames() {
                // The union removes duplicates, so a name present in both sources is listed once.
                final Set<String> names = Sets.union(ImmutableSet.copyOf(journaledProps.getPropertyNames()),
                        ImmutableSet.copyOf(dbDotProperties.getPropertyNames()));
                return names.toArray(new String[names.size()]);
            }
        };

        /** The merged properties (journaled properties and db.properties), cached. */
        private final GetProperty properties;

        private CurrentJournalPropertiesAdapter(final Supplier<GetProperty> dbDotPropertiesProvider) {
            super(dbDotPropertiesProvider);
            // first decorate the raw journaled properties:
            journaledProps = PropertyAdapters.wrapMultiLinePropertyValues(new CurrentRawJournaledProperties());
            // create a cache dedicated to the journal's properties:
            propsCache = createCache();
            // finally whole-cache all journal properties:
            properties = mergedProperties.withCache(propsCache);
        }

		@Override
		public final GetProperty getPropertiesReadOnly() {
			return properties;
		}

		/** Save the changed journaled properties using journal properties read/write API of tsiDb. */
		@Override
		protected final void applyJournaledChanges(final Map<String,String> journaledChanges,
		                                           final AdminRecord adminRec) throws IOException {
			// Values are written as given; null values were already replaced by the string "null"
			// in applyChanges.
			tsiDb.Meta.updateJournalProperties(journaledChanges, adminRec.getBuffer());
		}

		@Override
		protected final void clearCachedObjects(final Set<String> changedPropertyNames) {
			propsCache.invalidate(changedPropertyNames);
		}

		@Override
        public final void clearAllCachedObjects() {
            propsCache.invalidateAll();
        }
    }

    private TsiDbJournalData(TsiDbJournalInfo journalInfo) {
        super(journalInfo);

        // A journal being created is treated as current so its journaled properties are readable
        // and writable before it is in use.
        if (journalInfo.isInUse() || journalInfo.isBeingCreated()) {
            props = new CurrentJournalPropertiesAdapter(dbDotPropertiesProvider());
        }
        else {
            props = new OtherJournalPropertiesAdapter(dbDotPropertiesProvider());
        }
        // Must come after props is set, since the display name is read through props.
        this.displayName = getDisplayNameFromProperties();
    }

    /** Get (read-only) properties: journaled properties merged with db.properties for the
     * current journal, db.properties only for other journals.
     */
    @Override
    public final GetProperty getProperties() {
        return props.getPropertiesReadOnly();
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }

    public final void clearCachedObjects() {
        props.clearAllCachedObjects();
    }

    public final void applyChanges(final JournalSettingsChangeRecord record, final AdminRecord adminRec) throws IOException {
        // A null or empty change set writes nothing and leaves the cached display name as it was.
        if (CollectionsUtil.isNullOrEmpty(record.settingsChanges)) {
            return;
        }

        final Map<String, String> journaledChanges = new HashMap<>();
        final Map<String, String> notJournaledChanges = new HashMap<>();
        String key;

        for (Map.Entry<String, String> entry : record.settingsChanges.entrySet()) {
            key = entry.getKey();
            if (shouldJournal(key)) {
                // A null journaled value is stored as the string "null", which getMetaProperty
                // turns back into null on read.
                journaledChanges.put(key, Objects.toString(entry.getValue(), NULL));
            }
            else {
                // Null values are passed on to db.properties unchanged.
                notJournaledChanges.put(key, entry.getValue());
            }
        }

        props.applyChanges(journaledChanges, notJournaledChanges, adminRec);
        // Refreshed after the write and cache clear, so the new value is read rather than the
        // cached one.
        if (record.settingsChanges.containsKey("displayname")) {
            onChangeDisplayName();
        }
    }

//  ---------------------------------------------------------------------------
//  PRIVATE - Helper methods
//  ---------------------------------------------------------------------------

    private final void onChangeDisplayName() {
        this.displayName = getDisplayNameFromProperties();
    }

    /** Whether db.properties holds a displayname. */
    private final boolean hasNewDisplayName() {
        // Resolves db.properties afresh on every call rather than through the cached merged view.
        return dbDotPropertiesProvider().get().hasProperty("displayname");
    }

}
