package com.bralatix.sdk;

import com.google.common.collect.ForwardingObject;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class IndexEntryType extends com.bralatix.sdk.ConfiguredElement {

  public static final String PROP_NAME_TYPE_FILTER_DISPLAY_NAME = "type_filter_display_name";

  public static final String PROP_NAME_QUERY_SHORT_TYPE_NAME = "query_short_type_name";

  public static final String PROP_NAME_QUERY_OTHER_TYPE_NAMES = "query_other_type_names";

  private static final String PROP_NAMESPACE_MATCH_ENTRY_CLASS = "match_entry_class";

  private static final String PROP_NAME_MATCH_ENTRY_CLASS_OTHER_NAMES = "other_names";

  public static final String PROP_NAME_QUERYABLE_SYSTEM = "queryable_system";

  public static final String PROP_NAME_QUERYABLE = "queryable";

  public static final String PSEUDO_TYPE_NAME_NORMAL = "normal";
  
  public static final String PSEUDO_TYPE_NAME_SYSTEM = "system";
  
  public static final String FAMILY_NAME_NORMAL = PSEUDO_TYPE_NAME_NORMAL;
  
  public static final String FAMILY_NAME_SYSTEM = PSEUDO_TYPE_NAME_SYSTEM;

  public static final String TYPE_NAME_SHARE = "share";

  public static final Set<String> TYPE_NAMES_EQUIVALENT_TO_ALL = 
      ImmutableSet.of(PSEUDO_TYPE_NAME_NORMAL, PSEUDO_TYPE_NAME_SYSTEM);

  /**
   * ClassifyEntryData provides the entry data used by the matchers in this class.
   */
  public interface ClassifyEntryData {

    int getJournalRecordType();

    boolean isOriginal();

    String getCustomEntryType();

    boolean isEmailReplyToEntry();

    boolean hasNames();

    boolean hasOutgoingCustomReference(String referenceTypeName);

    boolean hasOutgoingCommentsOrTrackbacksReference();

    int getProjectId();

    int getEntryId();

    long getFqid();
    
    String getEntryPropertyValue(String key);
    
  }
  
  public abstract static class ForwardingClassifyEntryData 
      extends ForwardingObject implements ClassifyEntryData {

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
    public boolean hasOutgoingCustomReference(String referenceTypeName) {
      return delegate().hasOutgoingCustomReference(referenceTypeName);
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
    public String getEntryPropertyValue(String key) {
      return delegate().getEntryPropertyValue(key);
    }
  }

  public static class StaticForwardingClassifyEntryData 
      extends ForwardingClassifyEntryData {
    
    private final ClassifyEntryData data;

    public StaticForwardingClassifyEntryData(ClassifyEntryData data) {
      this.data = data;
    }

    @Override
    public final ClassifyEntryData delegate() {
      return data;
    }
  }

  private final boolean matchEntryClass;
  private final Set<String> matchOtherEntryClassNames;

  /**
   * The other-names set is read only when match_entry_class.name is true, so those names have no
   * effect unless that flag is set.
   */
  public IndexEntryType(Configuration config) {
    super(config);
    Configuration matchEntryClassConfig = getConfiguration().getNamespace(PROP_NAMESPACE_MATCH_ENTRY_CLASS);
    this.matchEntryClass = SimpleProperties.loadBoolean(matchEntryClassConfig, "name");
    if (matchEntryClass) {
      this.matchOtherEntryClassNames = ImmutableSet
          .copyOf(SimpleProperties.loadSet(matchEntryClassConfig, PROP_NAME_MATCH_ENTRY_CLASS_OTHER_NAMES));
    } else {
      this.matchOtherEntryClassNames = ImmutableSet.of();
    }
  }
  
  public String toString() {
    return "IndexEntryType " + getName();
  }

  /**
   * Identity is the type name alone. Two types with the same name but different configuration are
   * equal and hash alike.
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof IndexEntryType)) {
      return false;
    }
    return this.getName().equals(((IndexEntryType) other).getName());
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.getName());
  }

  /**
   * Is this type claiming to be associated with the given entry? This will return true for custom
   * entry types, or if enabled, by matching the entry's _class property.
   * 
   * @param entry entry under consideration for some action
   * @return true if this type is claiming to match the entry
   */
  public boolean claims(ClassifyEntryData entry) {
    // The custom entry type is checked first. The _class property is consulted only when it does
    // not match and class matching is enabled.
    boolean matchesCustomType = getName().equals(entry.getCustomEntryType());
    if (matchesCustomType) {
      return true;
    }
    if (matchEntryClass) {
      String classPropValue = entry.getEntryPropertyValue("_class");
      // An entry with no _class value matches only if the name or the other-names set equals that
      // absent value.
      if (getName().equals(classPropValue)
          || matchOtherEntryClassNames.contains(classPropValue)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Name shown in the type filter in search result pages. Defaults to the display name for the type,
   * unless overridden by the type_filter_display_name property.
   * 
   * @return name to show in UI type filter
   */
  public String getTypeFilterDisplayName() {
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_TYPE_FILTER_DISPLAY_NAME, getDisplayName());
  }

  /**
   * Get the short type name used in queries. Defaults to the configuration name.
   * 
   * @return short type name, can be blank.
   */
  public String getShortQueryTypeName() {
    // The short name falls back to the configuration name. If configured as blank it is allowed
    // through, and getAllQueryTypeNames then skips it.
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_QUERY_SHORT_TYPE_NAME, getConfiguration().getName());
  }
  
  /**
   * Get the set of all type names that might be mentioned in a query to get this type.
   * 
   * @return set, never null.
   */
  public Set<String> getAllQueryTypeNames() {
    // Insertion order is kept: configuration name first, then the short name, then the other
    // names. Repeats are dropped, so a short name equal to the configuration name appears once.
    Set<String> allNames = new LinkedHashSet<>();
    allNames.add(getConfiguration().getName());
    String shortName = getShortQueryTypeName();
    if (StringUtils.isNotBlank(shortName)) {
      allNames.add(shortName);
    }
    SimpleProperties.loadList(getConfiguration(), PROP_NAME_QUERY_OTHER_TYPE_NAMES, allNames, 1);
    return allNames;
  }
  
  /**
   * Should this type be queryable? Reads the queryable property.
   * 
   * @return true (default) if this type is queryable, false otherwise
   */
  public boolean isQueryable() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_QUERYABLE, true);
  }

  /**
   * Should this type be queryable when running a query without any type constraint? Reads the
   * queryable_system property.
   * 
   * @return true if entries of this type should be in the result set when no type is explicitly
   *         constrained in a query, false (default) otherwise.
   */
  public boolean isQueryableSystem() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_QUERYABLE_SYSTEM, false);
  }
  
  /**
   * Only these four names map to a custom-entries type. Every other name yields null.
   */
  public String getCustomEntriesType() {
    switch (getName()) {
      case "goal": 
        return "projects"; 
      case "milestone":
        return "milestones";
      case "task":
        return "tasks";
      case "event":
        return "events";
    }
    return null;
  }

}
