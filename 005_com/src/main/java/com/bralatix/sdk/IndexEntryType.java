/*
 * Decides whether an entry belongs to a configured entry type, and exposes the query names and
 * flags read from that type's configuration. setConfiguration must run before claims, because it
 * caches two things from the match_entry_class namespace: whether class matching is on, and which
 * extra class names count. claims looks at the entry's custom type first and only then at its
 * _class property. Entry facts reach claims through ClassifyEntryData, which the forwarding
 * classes wrap around a delegate. Equality and hashing depend only on the type name.
 */
package com.bralatix.sdk;

import com.google.common.collect.ForwardingObject;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents an implementation that handles a family of entry types.  This is the object
 * that decides whether an entry is classified as this type.
 *
 * @see Entry
 */
public class IndexEntryType extends ConfiguredElement {
    
    public static final String PROP_NAME_TYPE_FILTER_DISPLAY_NAME = "type_filter_display_name";
    
    public static final String PROP_NAME_QUERY_SHORT_TYPE_NAME = "query_short_type_name";
    
    public static final String PROP_NAME_QUERY_OTHER_TYPE_NAMES = "query_other_type_names";
    
    private static final String PROP_NAMESPACE_MATCH_ENTRY_CLASS = "match_entry_class";
    
    private static final String PROP_NAME_MATCH_ENTRY_CLASS_OTHER_NAMES = "other_names";
    
    public static final String PROP_NAME_QUERYABLE_SYSTEM = "queryable_system";
    
    public static final String PROP_NAME_QUERYABLE = "queryable";
    
    public static final String PSEUDO_TYPE_NAME_NORMAL = "normal";
    
    public static final String PSEUDO_TYPE_NAME_SYSTEM = "system";
    
    /**
     * Names of entry families.
     */
    public static final String FAMILY_NAME_NORMAL = PSEUDO_TYPE_NAME_NORMAL,
            
            FAMILY_NAME_SYSTEM = PSEUDO_TYPE_NAME_SYSTEM;
    
    public static final String TYPE_NAME_SHARE = "share";
    
    /**
     * A set containing the type names that are treated as equivalent to all types.
     */
    public static final Set<String> TYPE_NAMES_EQUIVALENT_TO_ALL = ImmutableSet.of(
            PSEUDO_TYPE_NAME_NORMAL,
            PSEUDO_TYPE_NAME_SYSTEM);
    
    /**
     * A read-only view of the facts about an entry that a type may test when classifying it;
     * claims in this class reads only getCustomEntryType and getEntryPropertyValue.
     */
    public static interface ClassifyEntryData {
        
        /**
         * The journalRecordType.
         */
        int getJournalRecordType();
        
        /**
         * True if this is an original enty.
         */
        boolean isOriginal();
        
        /**
         * The value of the custom entry type.
         */
        String getCustomEntryType();
        
        boolean isEmailReplyToEntry();
        
        boolean hasNames();
        
        /**
         * Indicates if there are any outgoing references of the given type.
         */
        boolean hasOutgoingCustomReference(String linkType);
        
        /**
         * Indicates whether or not this entry has outgoing comment or trackback references.
         */
        boolean hasOutgoingCommentsOrTrackbacksReference();
        
        int getProjectId();
        
        int getEntryId();
        
        long getFqid();
        
        String getEntryPropertyValue(String name);
        
    }
    
    /**
     * Each method passes straight to delegate(), so a subclass can override just the calls it
     * wants to change and inherit the rest.
     */
    public abstract static class ForwardingClassifyEntryData extends ForwardingObject implements ClassifyEntryData {
        
        @Override
        public abstract ClassifyEntryData delegate();
        
        @Override
        public int getJournalRecordType() {
            return delegate().getJournalRecordType();
        }
        
        @Override
        public boolean isOriginal() {
            return delegate().isOriginal();
        }
        
        @Override
        public String getCustomEntryType() {
            return delegate().getCustomEntryType();
        }
        
        @Override
        public boolean isEmailReplyToEntry() {
            return delegate().isEmailReplyToEntry();
        }
        
        @Override
        public boolean hasNames() {
            return delegate().hasNames();
        }
        
        @Override
        public boolean hasOutgoingCustomReference(String linkType) {
            return delegate().hasOutgoingCustomReference(linkType);
        }
        
        @Override
        public boolean hasOutgoingCommentsOrTrackbacksReference() {
            return delegate().hasOutgoingCommentsOrTrackbacksReference();
        }
        
        @Override
        public int getProjectId() {
            return delegate().getProjectId();
        }
        
        @Override
        public int getEntryId() {
            return delegate().getEntryId();
        }
        
        @Override
        public long getFqid() {
            return delegate().getFqid();
        }
        
        @Override
        public String getEntryPropertyValue(String name) {
            return delegate().getEntryPropertyValue(name);
        }
        
    }
    
    /**
     * Wraps the delegate given at construction; delegate() is final, so subclasses cannot redirect
     * calls elsewhere.
     */
    public static class StaticForwardingClassifyEntryData extends ForwardingClassifyEntryData {
        
        private final ClassifyEntryData data;
        
        public StaticForwardingClassifyEntryData(ClassifyEntryData data) {
            this.data = data;
        }
        
        @Override
        public final ClassifyEntryData delegate() {
            return data;
        }
        
    }
    
    /**
     * Written by setConfiguration and read by claims; volatile, so a reconfiguration made on one
     * thread is visible to threads classifying entries.
     */
    private volatile boolean matchEntryClass;
    
    /**
     * Extra _class values this type accepts. After configuration it is always an immutable set,
     * empty when class matching is off.
     */
    private volatile Set<String> matchOtherEntryClassNames;
    
    public IndexEntryType() {}
    
    @Override
    public String toString() {
        return "IndexEntryType " + getName();
    }
    
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IndexEntryType)) {
            return false;
        } else {
            // Compares names only, so two instances configured with the same name are equal;
            // hashCode hashes that same name to stay consistent with this.
            return getName().equals(((IndexEntryType)other).getName());
        }
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(getName());
    }
    
    @Override
    public final void setConfiguration(Configuration config) {
        // The superclass stores the new configuration first, so getConfiguration() on the next
        // line reads from it.
        super.setConfiguration(config);
        Configuration matchEntryClassConfig = getConfiguration().getNamespace(PROP_NAMESPACE_MATCH_ENTRY_CLASS);
        
        // Reads the boolean key "name" inside the match_entry_class namespace; the other_names set
        // is loaded only when that key is true.
        matchEntryClass = SimpleProperties.loadBoolean(matchEntryClassConfig, "name");
        if (matchEntryClass) {
            // copyOf freezes the loaded names, so the set published through the volatile field
            // cannot change afterwards.
            matchOtherEntryClassNames = ImmutableSet.copyOf(
                    SimpleProperties.loadSet(matchEntryClassConfig, PROP_NAME_MATCH_ENTRY_CLASS_OTHER_NAMES));
        } else {
            matchOtherEntryClassNames = ImmutableSet.of();
        }
    }
    
    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }
    
    /**
     * Returns true if this type claims the given entry, either by its custom entry type or,
     * if enabled, by its entry class property.
     *
     * @param entry Entry being matched
     * @return true if this type claims the entry (false if not)
     */
    public boolean claims(ClassifyEntryData entry) {
        // getName() is the receiver here, so an entry with a null custom type simply fails this
        // test.
        boolean matchesCustomType = getName().equals(entry.getCustomEntryType());
        
        if (matchesCustomType) {
            return true;
        }
        
        if (matchEntryClass) {
            // Example: a type named "task" with class matching on claims an entry whose _class is
            // "task", or one listed in other_names, even when its custom type differs.
            String classPropValue = entry.getEntryPropertyValue("_class");
            
            if (getName().equals(classPropValue)
                    || matchOtherEntryClassNames.contains(classPropValue)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns the configured type filter display name, defaulting to the display name.
     *
     * @return the configured or default value
     */
    public String getTypeFilterDisplayName() {
        // Falls back to getDisplayName() when type_filter_display_name is not configured.
        return SimpleProperties.loadString(
                getConfiguration(),
                PROP_NAME_TYPE_FILTER_DISPLAY_NAME,
                getDisplayName());
    }
    
    public String getShortQueryTypeName() {
        // Defaults to the configuration's own name when no short query name is set.
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_QUERY_SHORT_TYPE_NAME, getConfiguration()
                .getName());
    }
    
    public Set<String> getAllQueryTypeNames() {
        // LinkedHashSet keeps insertion order and drops duplicates. The order is the configuration
        // name, then the short name, then any others. When the short name defaulted to the
        // configuration name, only one copy remains.
        Set<String> allNames = new LinkedHashSet<>();
        
        allNames.add(getConfiguration().getName());
        
        String shortName = getShortQueryTypeName();
        
        if (StringUtils.isNotBlank(shortName)) {
            allNames.add(shortName);
        }
        
        // Adds the configured query_other_type_names directly into allNames after the two names
        // above.
        SimpleProperties.loadList(getConfiguration(), PROP_NAME_QUERY_OTHER_TYPE_NAMES, allNames, 1);
        
        return allNames;
    }
    
    public boolean isQueryable() {
        // Queryable unless the configuration turns it off; queryable_system, by contrast, defaults
        // to false.
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_QUERYABLE, true);
    }
    
    public boolean isQueryableSystem() {
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_QUERYABLE_SYSTEM, false);
    }
    
    /**
     * Returns the custom entries type name for this entry type.
     *
     * @return the custom entries type name, or null if this type has none
     */
    public String getCustomEntriesType() {
        String s;
        // Maps four built-in type names to plural custom-entry names; for example, "milestone"
        // gives "milestones" and "goal" gives "projects". Any other name gives null.
        switch (getName()) {
            case "goal":
                s = "projects";
                break;
            case "milestone":
                s = "milestones";
                break;
            case "task":
                s = "tasks";
                break;
            case "event":
                s = "events";
                break;
            default:
                s = null;
                break;
        }
        return s;
    }
    
}
