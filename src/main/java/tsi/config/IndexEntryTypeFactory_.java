/*
 * Classifies journal entries into sets of index entry types, combining the built-in types declared
 * by the enum with custom types loaded from entry/indextypes under the configuration directory.
 * The constructor loads the custom types and seeds the fixed normal and system filter lists. It
 * then registers query type names, custom types first and built-ins last, so a built-in wins any
 * name clash. The journal-ordered normal list and the all-types list stay empty until
 * initializeJournalDependentQueryTypes runs, and are rebuilt under the instance lock on each call.
 * Further methods map search codes to types, report hidden types and simplify type sets.
 */
package tsi.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.config.IndexEntryTypeFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.AbstractEntryInfo;
import core.traction.sdk.IndexEntryTypeSetsIntersection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import tsi.admin.ServerAdmin;

public final class IndexEntryTypeFactory_ extends AbstractConfiguredElementFactory implements IndexEntryTypeFactory {

  /**
   * Relative path used both for the custom type configuration directory and for the virtual file
   * paths of the built-in types.
   */
  public static final String TYPES_DIR = "entry" + File.separator + "indextypes";

  /**
   * simplifyTypes removes only NORMAL and SYSTEM members, and containsHiddenTypes looks for the
   * two HIDDEN_ values, so EITHER and NONE types survive both.
   */
  public static enum QueryableFilterType {
    NORMAL, SYSTEM, HIDDEN_NORMAL, HIDDEN_SYSTEM, EITHER, NONE
  }

  /**
   * Each constant builds its own IndexEntryType while the enum initializes. The ordinal doubles as
   * that type's short query name, so inserting or reordering constants changes these names.
   */
  private enum BuiltInType {

    NORMAL("normal", QueryableFilterType.EITHER), SYSTEM("system", QueryableFilterType.NONE),

    ARTICLE("content", QueryableFilterType.NORMAL), COMMENT("comment", QueryableFilterType.NORMAL),

    NAMED("named", QueryableFilterType.NORMAL), RECEIVED_EMAIL("receivedemail", QueryableFilterType.NORMAL),

    RECLASSIFICATION("reclassification", QueryableFilterType.SYSTEM),
    SINGLE_RECLASSIFICATION("singlereclassification", QueryableFilterType.SYSTEM),
    MULTI_RECLASSIFICATION("multireclassification", QueryableFilterType.SYSTEM),

    PUBLISH("publish", QueryableFilterType.SYSTEM), UNPUBLISH("unpublish", QueryableFilterType.SYSTEM),

    SHOW("show", QueryableFilterType.SYSTEM), HIDE("hide", QueryableFilterType.SYSTEM),

    LOCK("lock", QueryableFilterType.SYSTEM), UNLOCK("unlock", QueryableFilterType.SYSTEM),

    MODERATION("moderation", QueryableFilterType.SYSTEM),

    FOLLOW("follow", QueryableFilterType.SYSTEM), UNFOLLOW("unfollow", QueryableFilterType.HIDDEN_SYSTEM),

    UPDATE("update", QueryableFilterType.NONE), PROXY("proxy", QueryableFilterType.HIDDEN_SYSTEM),

    SHARE("share", QueryableFilterType.NORMAL), TEMPLATE("template", QueryableFilterType.HIDDEN_NORMAL);

    public final String name;
    public final IndexEntryType indexEntryType;
    public final QueryableFilterType queryableFilterType;

    /**
     * Inner, not static, so each instance reads the enclosing constant's name, ordinal and filter
     * type. It is backed by a virtual configuration with two empty maps.
     */
    private final class BuiltInIndexEntryType extends IndexEntryType {

      private BuiltInIndexEntryType(String virtualFilePath) {
        super(new VirtualConfiguration(BuiltInType.this.name, virtualFilePath, ImmutableMap.of(),
            ImmutableMap.of()));
      }

      @Override
      public final String toString() {
        return "built-in IndexEntryType " + BuiltInType.this.name + "(" + BuiltInType.this.ordinal() + ")";
      }

      @Override
      public final String getDisplayName() {
        // Key is the prefix plus the constant's name, e.g. index_entry_type_display_name_comment
        // for COMMENT.
        return i18n.core("index_entry_type_display_name_" + BuiltInType.this.name);
      }

      @Override
      public String getShortDisplayName() {
        return this.getDisplayName();
      }

      @Override
      public final String getTypeFilterDisplayName() {
        return i18n.core("index_entry_type_type_filter_display_name_" + BuiltInType.this.name);
      }

      @SuppressWarnings("boxing")
      @Override
      public final String getShortQueryTypeName() {
        // The enum ordinal as text, e.g. NORMAL is "0", SYSTEM "1", ARTICLE "2", COMMENT "3".
        return String.valueOf(BuiltInType.this.ordinal());
      }

      @Override
      public final Set<String> getAllQueryTypeNames() {
        // Both names go into queryTypeName2Type. A custom type that claims "3" loses it to
        // COMMENT, with a warning, because built-ins are registered last.
        return ImmutableSet.of(this.getShortQueryTypeName(), BuiltInType.this.name);
      }

      public final QueryableFilterType getQueryableFilterType() {
        return BuiltInType.this.queryableFilterType;
      }
    }

    private BuiltInType(String name, QueryableFilterType queryableFilterType) {
      this.name = name;
      // name must already be set here, because getVirtualFilePath reads it; the filter type can
      // follow, since the inner type reads it only when asked.
      this.indexEntryType = new BuiltInIndexEntryType(this.getVirtualFilePath());
      this.queryableFilterType = queryableFilterType;
    }

    private final String getVirtualFilePath() {
      // For example entry/indextypes/comment.properties where the separator is a slash.
      return TYPES_DIR + File.separator + this.name + ".properties";
    }

    @Override
    public final String toString() {
      return "BuiltInType " + this.name;
    }
  }

  public static final IndexEntryTypeFactory_ createInstance(String configDirectoryPath) {
    return new IndexEntryTypeFactory_(configDirectoryPath);
  }

  /**
   * True for email replies, for entries with outgoing comment or trackback references, or for
   * record type 150 regardless of the other two.
   */
  private static final boolean isComment(IndexEntryType.ClassifyEntryData entry, int recType) {
    if (entry.isEmailReplyToEntry()) {
      return true;
    }
    if (entry.hasOutgoingCommentsOrTrackbacksReference()) {
      return true;
    }
    // comment record type
    if (recType == 150) {
      return true;
    }
    return false;
  }

  private static final boolean isShare(IndexEntryType.ClassifyEntryData entry) {
    // An entry is a share when it has an outgoing custom reference whose formatted name derives
    // from "shares".
    if (entry.hasOutgoingCustomReference(ReferenceType.getViewFormattedName(null, "shares", false))) {
      return true;
    }
    return false;
  }

  /**
   * Yields e.g. "custom type 'x' / EntryClass: y", or only "EntryClass: y" when customType is
   * null; entryClass must not be null.
   */
  private static final String getCustomTypeAndEntryClassDebugInfo(String customType, EntryClass entryClass) {
    StringBuilder ret = new StringBuilder();
    if (customType != null) {
      ret.append("custom type '").append(customType).append("' / ");
    }
    return ret.append("EntryClass: ").append(entryClass.getName()).toString();
  }

  /**
   * Resolved from the entry's _class property together with its custom entry type.
   */
  private static final EntryClass getEntryClass(IndexEntryType.ClassifyEntryData entry) {
    return AbstractEntryInfo
        .getEntryClass(entry.getEntryPropertyValue("_class"), entry.getCustomEntryType());
  }

  private static final String getTypeConfigurationsDirectoryPath(String configDirectoryPath) {
    return configDirectoryPath + File.separator + TYPES_DIR;
  }

  /**
   * Custom types by configured name; after construction it also holds every built-in, which
   * replaces any custom type of the same name.
   */
  private final Map<String, IndexEntryType> name2entryType = new HashMap<>();

  /**
   * Snapshot taken before built-ins enter name2entryType, so only custom types are asked to claim
   * entries.
   */
  private final List<IndexEntryType> customIndexEntryTypes = new ArrayList<>();

  private final Map<String, IndexEntryType> queryTypeName2Type = new HashMap<>();
  /**
   * Five built-ins plus every queryable custom type that is not system-queryable; unchanged after
   * construction.
   */
  private final List<IndexEntryType> queryableTypesNormal = new ArrayList<>();
  private final List<IndexEntryType> queryableTypesSystem = new ArrayList<>();

  /**
   * Subset of queryableTypesNormal in the order the current journal configures; empty until first
   * initialized.
   */
  private final List<IndexEntryType> orderedQueryableTypesNormal = new ArrayList<>();
  /**
   * Ordered normal types followed by four fixed system built-ins.
   */
  private final List<IndexEntryType> queryableTypesAll = new ArrayList<>();

  private IndexEntryTypeFactory_(String configDirectoryPath) {
    super(configDirectoryPath);
    this.initLoader()
        .createConfiguredObjects(getTypeConfigurationsDirectoryPath(configDirectoryPath),
            IndexEntryType.class, null, this.name2entryType);
    // Must run before the built-in loop below adds to the same map.
    this.customIndexEntryTypes.addAll(this.name2entryType.values());

    this.queryableTypesNormal.add(BuiltInType.ARTICLE.indexEntryType);
    this.queryableTypesNormal.add(BuiltInType.COMMENT.indexEntryType);
    this.queryableTypesNormal.add(BuiltInType.SHARE.indexEntryType);
    this.queryableTypesNormal.add(BuiltInType.NAMED.indexEntryType);
    this.queryableTypesNormal.add(BuiltInType.RECEIVED_EMAIL.indexEntryType);

    this.queryableTypesSystem.add(BuiltInType.NORMAL.indexEntryType);
    this.queryableTypesSystem.add(BuiltInType.UPDATE.indexEntryType);
    this.queryableTypesSystem.add(BuiltInType.RECLASSIFICATION.indexEntryType);
    this.queryableTypesSystem.add(BuiltInType.FOLLOW.indexEntryType);
    this.queryableTypesSystem.add(BuiltInType.MODERATION.indexEntryType);

    // Built-ins never pass through handleFilter, so their list membership is only what was seeded
    // above.
    for (IndexEntryType t : this.name2entryType.values()) {
      this.handleQueryTypeNames(t);
      this.handleFilter(t);
    }

    // Registered after custom types so built-ins overwrite clashing names: silently in
    // name2entryType, with a logged warning in queryTypeName2Type.
    for (BuiltInType t : BuiltInType.values()) {
      this.name2entryType.put(t.name, t.indexEntryType);
      this.handleQueryTypeNames(t.indexEntryType);
    }
  }

  private final void handleQueryTypeNames(IndexEntryType type) {
    for (String queryTypeName : type.getAllQueryTypeNames()) {
      // put returns the previous mapping, so a later registration replaces the earlier one and
      // only a warning records it.
      IndexEntryType alreadyAssociated = this.queryTypeName2Type.put(queryTypeName, type);
      if (alreadyAssociated != null) {
        Debug.logWarning(
            queryTypeName + " now associated with " + type + " but was already associated with "
                + alreadyAssociated + ".");
      }
    }
  }

  private final void handleFilter(IndexEntryType type) {
    if (!type.isQueryable()) {
      // not queryable types are kept out of the filter lists
      return;
    }
    if (type.isQueryableSystem()) {
      this.queryableTypesSystem.add(type);
    } else {
      this.queryableTypesNormal.add(type);
    }
  }

  /**
   * Synchronized so two rebuilds never clear and refill the same lists concurrently; readers of the
   * rebuilt lists synchronize too.
   */
  public final synchronized void initializeJournalDependentQueryTypes() {
    this.initializeOrderedQueryableTypesNormal();
    this.initializedQueryableTypesAll();
  }

  private final void initializeOrderedQueryableTypesNormal() {
    // Without an initialized current journal the ordered list is emptied, and queryableTypesAll
    // then holds only the four system built-ins.
    if (!ServerAdmin.hasCurrentJournal()
        || !Engine.admin.getJournalManager().currentJournalInitialized()) {
      this.orderedQueryableTypesNormal.clear();
      return;
    }

    List<String> typeNames = new ArrayList<>();
    SimpleProperties
        .loadList(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults(),
            "filter_entry_types_normal", typeNames, 1);

    // Names resolve by configured name, not query name; unknown names and types outside
    // queryableTypesNormal are dropped, e.g. "comment, update, content" gives [COMMENT, ARTICLE].
    List<IndexEntryType> newOrderedQueryableTypesNormal = new ArrayList<>();
    for (String typeName : typeNames) {
      IndexEntryType forName = this.getIndexEntryType(typeName);
      if (forName != null) {
        if (this.queryableTypesNormal.contains(forName)) {
          newOrderedQueryableTypesNormal.add(forName);
        }
      }
    }

    // Built in a local list first, so an exception while reading the journal properties leaves the
    // previous contents untouched.
    this.orderedQueryableTypesNormal.clear();
    this.orderedQueryableTypesNormal.addAll(newOrderedQueryableTypesNormal);
  }

  private final void initializedQueryableTypesAll() {
    // Capacity covers the four built-ins appended after the ordered normal types.
    List<IndexEntryType> newQueryableTypesAll = new ArrayList<>(this.orderedQueryableTypesNormal.size() + 4);
    newQueryableTypesAll.addAll(this.orderedQueryableTypesNormal);
    newQueryableTypesAll.add(BuiltInType.UPDATE.indexEntryType);
    newQueryableTypesAll.add(BuiltInType.RECLASSIFICATION.indexEntryType);
    newQueryableTypesAll.add(BuiltInType.FOLLOW.indexEntryType);
    newQueryableTypesAll.add(BuiltInType.MODERATION.indexEntryType);

    this.queryableTypesAll.clear();
    this.queryableTypesAll.addAll(newQueryableTypesAll);
  }

  @Override
  public final IndexEntryType getIndexEntryType(String name) {
    if (name == null) {
      return null;
    }
    return this.name2entryType.get(name);
  }

  @Override
  public final IndexEntryType getIndexEntryTypeByQueryTypeName(String queryTypeName) {
    if (queryTypeName == null) {
      return null;
    }
    return this.queryTypeName2Type.get(queryTypeName);
  }

  @Override
  public final List<IndexEntryType> getIndexEntryTypes() {
    return new ArrayList<>(ConfigurationUtils.getSelectable(this.name2entryType.values()));
  }

  @Override
  public final synchronized List<IndexEntryType> getQueryableTypesNormal() {
    return new ArrayList<>(this.orderedQueryableTypesNormal);
  }

  /**
   * Returns every normal queryable type, not only the journal-ordered ones; no lock is needed
   * because this list is fixed after construction.
   */
  public final List<IndexEntryType> getAllQueryableTypesNormal() {
    return new ArrayList<>(this.queryableTypesNormal);
  }

  @Override
  public final List<IndexEntryType> getQueryableTypesSystem() {
    return new ArrayList<>(this.queryableTypesSystem);
  }

  @Override
  public final synchronized List<IndexEntryType> getQueryableTypesAll() {
    return new ArrayList<>(this.queryableTypesAll);
  }

  public final IndexEntryType getNormalType() {
    return BuiltInType.NORMAL.indexEntryType;
  }

  public final IndexEntryType getSystemType() {
    return BuiltInType.SYSTEM.indexEntryType;
  }

  public final IndexEntryType getArticleType() {
    return BuiltInType.ARTICLE.indexEntryType;
  }

  public final IndexEntryType getCommentType() {
    return BuiltInType.COMMENT.indexEntryType;
  }

  public final IndexEntryType getShareType() {
    return BuiltInType.SHARE.indexEntryType;
  }

  public final IndexEntryType getNamedType() {
    return BuiltInType.NAMED.indexEntryType;
  }

  public final IndexEntryType getReceivedEmailType() {
    return BuiltInType.RECEIVED_EMAIL.indexEntryType;
  }

  public final IndexEntryType getUpdateType() {
    return BuiltInType.UPDATE.indexEntryType;
  }

  @Override
  public final boolean isBuiltIn(IndexEntryType type) {
    // Only enum constants can create the inner type, so this is true just for the built-ins.
    if (type instanceof BuiltInType.BuiltInIndexEntryType) {
      return true;
    }
    return false;
  }

  /**
   * Returns the types in insertion order without duplicates; both switches depend on the record
   * type and can each contribute.
   */
  public final Set<IndexEntryType> getIndexEntryTypes(IndexEntryType.ClassifyEntryData entry) {
    Set<IndexEntryType> types = new LinkedHashSet<>();

    int recType = entry.getJournalRecordType();
    EntryClass entryClass = getEntryClass(entry);

    // family by journal record type
    switch (recType) {
    case -3:
    case 0:

    case 100:
    case 151:

    // Cases -3, 0, 100, 151 and 150 fall through to this family check. Record type 150 always
    // counts as comment, so it can get COMMENT but never ARTICLE.
    case 150:
      if (entryClass.isNormalIndexEntryTypeFamily()) {
        types.add(BuiltInType.NORMAL.indexEntryType);
        if (isShare(entry)) {
          types.add(BuiltInType.SHARE.indexEntryType);
        }
        if (isComment(entry, recType)) {
          if (entryClass.isEligibleForCommentIndexEntryType()) {
            types.add(BuiltInType.COMMENT.indexEntryType);
          }
        } else {
          if (entryClass.isEligibleForContentIndexEntryType()) {
            types.add(BuiltInType.ARTICLE.indexEntryType);
          }
        }
        break;
      }

    // Reached by fall-through when the entry class is outside the normal family, which is why
    // default sits above cases 15 to 17; those three get no family type.
    default:
      types.add(BuiltInType.SYSTEM.indexEntryType);
      break;

    case 15:
    case 16:
    case 17:
      break;
    }

    // specific types by journal record type
    switch (recType) {
    case 2:
      types.add(BuiltInType.RECLASSIFICATION.indexEntryType);
      types.add(BuiltInType.SINGLE_RECLASSIFICATION.indexEntryType);
      break;

    case 3:
      types.add(BuiltInType.RECLASSIFICATION.indexEntryType);
      types.add(BuiltInType.MULTI_RECLASSIFICATION.indexEntryType);
      break;

    case 8:
      types.add(BuiltInType.MODERATION.indexEntryType);
      types.add(BuiltInType.PUBLISH.indexEntryType);
      break;
    case 9:
      types.add(BuiltInType.MODERATION.indexEntryType);
      types.add(BuiltInType.UNPUBLISH.indexEntryType);
      break;
    case 10:
      types.add(BuiltInType.MODERATION.indexEntryType);
      types.add(BuiltInType.LOCK.indexEntryType);
      break;
    case 11:
      types.add(BuiltInType.MODERATION.indexEntryType);
      types.add(BuiltInType.UNLOCK.indexEntryType);
      break;
    case 12:
      types.add(BuiltInType.MODERATION.indexEntryType);
      types.add(BuiltInType.HIDE.indexEntryType);
      break;
    case 13:
      types.add(BuiltInType.MODERATION.indexEntryType);
      types.add(BuiltInType.SHOW.indexEntryType);
      break;

    case 14:
      types.add(BuiltInType.FOLLOW.indexEntryType);
      break;

    case 15:
      types.add(BuiltInType.UNFOLLOW.indexEntryType);
      break;

    case 16:
      types.add(BuiltInType.PROXY.indexEntryType);
      break;

    case 17:
      types.add(BuiltInType.TEMPLATE.indexEntryType);
      break;

    case 151:
      types.add(BuiltInType.RECEIVED_EMAIL.indexEntryType);
      break;
    }

    if (entry.hasNames()) {
      types.add(BuiltInType.NAMED.indexEntryType);
    }

    // Each custom type decides through its own claims check; the set discards any type already
    // present.
    this.customIndexEntryTypes.stream().filter(t -> t.claims(entry)).forEach(types::add);

    return types;
  }

  public final Set<String> getIndexEntryTypeNames(IndexEntryType.ClassifyEntryData entry) {
    // Collectors.toSet gives a set with no defined order, so the insertion order of
    // getIndexEntryTypes is lost here.
    Set<String> typeNames = this.getIndexEntryTypes(entry).stream().map(ConfiguredElement::getName)
        .collect(Collectors.toSet());
    if (Debug.edit.enabled()) {
      Debug.edit.println(entry, " (built-in type=", Integer.valueOf(entry.getJournalRecordType()), " (",
          getCustomTypeAndEntryClassDebugInfo(entry.getCustomEntryType(), getEntryClass(entry)), ") => ",
          typeNames);
    }
    return typeNames;
  }

  public final IndexEntryTypeSetsIntersection getEffectiveIntersection(
      Set<IndexEntryType> baseTypes,
      Collection<? extends Set<IndexEntryType>> searchTypeSets) {
    // Null base types use the search sets alone; null search sets use the base types alone;
    // otherwise the base set comes first. Both null yields null.
    if (baseTypes == null) {
      return this.getEffectiveIntersection(searchTypeSets);
    }
    List<Set<IndexEntryType>> baseTypesSets = ImmutableList.of(baseTypes);
    if (searchTypeSets == null) {
      return this.getEffectiveIntersection(baseTypesSets);
    }
    return this.getEffectiveIntersection(Iterables.concat(baseTypesSets, searchTypeSets));
  }

  public final IndexEntryTypeSetsIntersection getEffectiveIntersection(
      Iterable<? extends Set<IndexEntryType>> sets) {
    if (sets == null) {
      return null;
    }

    return IndexEntryTypeSetsIntersection.compute(this, sets);
  }

  /**
   * Built-ins report their enum value. Custom types are SYSTEM when their name matches an entry
   * class outside the normal family, otherwise NORMAL, so custom types are never hidden.
   */
  public final QueryableFilterType getQueryableFilterType(IndexEntryType type) {
    if (type == null) {
      return QueryableFilterType.NONE;
    }
    if (type instanceof BuiltInType.BuiltInIndexEntryType) {
      return ((BuiltInType.BuiltInIndexEntryType) type).getQueryableFilterType();
    }

    if (this.correspondsToEntryClassNotRequestingSystemIndexEntryTypeFamily(type)) {
      return QueryableFilterType.SYSTEM;
    }
    return QueryableFilterType.NORMAL;
  }

  /**
   * True at the first hidden type; given getQueryableFilterType, only UNFOLLOW, PROXY and TEMPLATE
   * qualify.
   */
  public final boolean containsHiddenTypes(Set<IndexEntryType> types) {
    if (CollectionsUtil.isNullOrEmpty(types)) {
      return false;
    }
    for (IndexEntryType type : types) {
      switch (this.getQueryableFilterType(type)) {
      case HIDDEN_NORMAL:
      case HIDDEN_SYSTEM:
        return true;
      default:
        continue;
      }
    }
    return false;
  }

  /**
   * Maps a search entry type code to one built-in, e.g. 30 gives COMMENT and 1 gives UPDATE; codes
   * without a case, such as 4, return null.
   */
  public final IndexEntryType getIndexEntryTypeForSearchType(int searchEntryType) {
    IndexEntryType indexEntryType;
    switch (searchEntryType) {
    case 0:
    case 100:
      indexEntryType = BuiltInType.ARTICLE.indexEntryType;
      break;
    case 30:
      indexEntryType = BuiltInType.COMMENT.indexEntryType;
      break;
    case 151:
      indexEntryType = BuiltInType.RECEIVED_EMAIL.indexEntryType;
      break;
    case -3:
      indexEntryType = BuiltInType.SYSTEM.indexEntryType;
      break;
    case 1:
      indexEntryType = BuiltInType.UPDATE.indexEntryType;
      break;

    case 2:
      indexEntryType = BuiltInType.SINGLE_RECLASSIFICATION.indexEntryType;
      break;
    case 3:
      indexEntryType = BuiltInType.MULTI_RECLASSIFICATION.indexEntryType;
      break;

    case 8:
      indexEntryType = BuiltInType.PUBLISH.indexEntryType;
      break;
    case 9:
      indexEntryType = BuiltInType.UNPUBLISH.indexEntryType;
      break;
    case 10:
      indexEntryType = BuiltInType.LOCK.indexEntryType;
      break;

    case 12:
      indexEntryType = BuiltInType.HIDE.indexEntryType;
      break;
    case 13:
      indexEntryType = BuiltInType.SHOW.indexEntryType;
      break;

    case 14:
      indexEntryType = BuiltInType.FOLLOW.indexEntryType;
      break;
    case 15:
      indexEntryType = BuiltInType.UNFOLLOW.indexEntryType;
      break;

    case 16:
      indexEntryType = BuiltInType.PROXY.indexEntryType;
      break;

    case 17:
      indexEntryType = BuiltInType.TEMPLATE.indexEntryType;
      break;

    default:
      indexEntryType = null;
    }

    return indexEntryType;
  }

  /**
   * Edits the given set in place, so it must be mutable. NORMAL is EITHER and SYSTEM is NONE, so
   * both survive their own pass: {NORMAL, ARTICLE, COMMENT, FOLLOW} becomes {NORMAL, FOLLOW}.
   */
  public final void simplifyTypes(Set<IndexEntryType> indexTypes) {
    if (CollectionsUtil.isNullOrEmpty(indexTypes)) {
      return;
    }
    if (indexTypes.contains(BuiltInType.NORMAL.indexEntryType)) {
      indexTypes.removeIf(type -> {
        if (this.getQueryableFilterType(type) == QueryableFilterType.NORMAL) {
          return true;
        }
        return false;
      });
    }
    if (indexTypes.contains(BuiltInType.SYSTEM.indexEntryType)) {
      indexTypes.removeIf(type -> {
        if (this.getQueryableFilterType(type) == QueryableFilterType.SYSTEM) {
          return true;
        }
        return false;
      });
    }
  }

  /**
   * Whether the type is named after an entry class that is not in the normal index entry type family.
   */
  private final boolean correspondsToEntryClassNotRequestingSystemIndexEntryTypeFamily(IndexEntryType type) {
    // Looks up the entry class that has the same name as the type; types with no matching class
    // count as not system.
    EntryClass entryClass = ConfigurationManager.getEntryClasses().getEntryClass(type.getName());
    if (entryClass == null) {
      return false;
    }
    if (entryClass.isNormalIndexEntryTypeFamily()) {
      return false;
    }
    return true;
  }
}
