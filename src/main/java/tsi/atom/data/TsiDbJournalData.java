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
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.AdminRecord;
import tsi.admin.TsiDbJournalInfo;
import tsi.tsiDb;

public final class TsiDbJournalData extends JournalData<TsiDbJournalInfo> {

  // a special get string value we use to represent null string values in the journal properties.
  // note that this is case sensitive.
  private static final String NULL = "null";

  /*
   * Read and write access to the journal's properties.
   */
  private final JournalPropertiesAdapter props;

  /**
   * the journal's display name.
   * defaults to the {@link TsiDbJournalInfo#getOriginalDisplayName()}, however, it can be changed
   * and is then stored in the journal's db.properties.
   */
  private volatile String displayName;


  /**
   * Only the access-control and group properties are journaled, both the bare names and their
   * suffixed variants; everything else lives in db.properties. Blank or null names are never
   * journaled.
   */
  public static final boolean shouldJournal(String propertyName) {

    if (StringUtils.isBlank(propertyName)) {
      return false;

    } else if (propertyName.equals("acl")
      || propertyName.equals("groups")
      || propertyName.equals("new_project_acl")
      || propertyName.equals("new_project_groups")) {
      return true;

    } else if (propertyName.startsWith("acl_")
      || propertyName.startsWith("groups_")
      || propertyName.startsWith("new_project_acl_")
      || propertyName.startsWith("new_project_groups_")) {
      return true;

    }
    return false;
  }

  /**
   * The cache loader builds one instance per journal info, so the adapter choice made in the
   * constructor is fixed for the life of the cached entry.
   */
  static final CacheLoader<TsiDbJournalInfo, TsiDbJournalData> getCacheLoader() {
    return new CacheLoader<TsiDbJournalInfo, TsiDbJournalData>() {
      @Override
      public TsiDbJournalData load(final TsiDbJournalInfo key) throws Exception {
        return new TsiDbJournalData(key);
      }
    };
  }

  private static final boolean isMetaAvailable() {

    // Meta can be absent, in which case journaled reads return nothing instead of failing.
    if (tsiDb.Meta == null) {
      return false;
    } else {
      return true;
    }
  }

  private static final String getMetaProperty(String key) {
    String ret = tsiDb.Meta.getJournalProperty(key);

    // now we have to re-map the journal null values for the properties so that they work as
    // expected with the generic property general code. basically if the journaled value is
    // already null then we want that to come back as an actual Java null.
    //
    if (NULL.equals(ret)) {
      // Maps the stored marker back to a Java null, so a property cleared through the journal
      // reads as unset and lookup falls through to db.properties.
      return null;
    }

    return ret;
  }

  private final Supplier<GetProperty> dbDotPropertiesProvider() {
    return new Supplier<GetProperty>() {

      @Override
      public String toString() {
        return "db.properties provider (" + journalInfo + ")";
      }

      @Override
      public GetProperty get() {
        // Fetched on every call rather than held, so a reloaded db.properties is picked up without
        // rebuilding this object.
        return journalInfo.getDbDotProperties().getProperties();
      }
    };
  }

  private static final PropertyCache createCache() {

    Debug.logInfo(Debug.props, "Creating Property cache for TsiDbJournalData (current journal).");
    return PropertyCache.createInstance();
  }

  /**
   * Gives access to a journal's properties and applies changes to them.
   */
  private abstract class JournalPropertiesAdapter {
    protected final GetProperty dbDotProperties;

    private JournalPropertiesAdapter(Supplier<GetProperty> dbDotPropertiesProvider) {

      // Wrapping the supplier means each read goes to the current db.properties object.
      this.dbDotProperties = DynamicForwardingGetProperty.wrap(dbDotPropertiesProvider);

    }

    public abstract GetProperty getPropertiesReadOnly();

    /**
     * apply journaled changes (changes to journal properties) and our internal not journaled
     * changes to our properties. (db.properties).
     * @param journaledChanges must not be null
     * @param notJournaledChanges must no be null
     */
    public void applyChanges(Map<String, String> journaledChanges,
        Map<String, String> notJournaledChanges, AdminRecord adminRec) throws IOException {

      // now save the changes of our journaled attributes (i.e. properties),
      // if any.
      Set<String> changedPropertyNames = new HashSet<>();
      // Journaled changes are written first, then db.properties; the cache is cleared after both,
      // also when a write throws, for the names already written.
      try {
        if (!journaledChanges.isEmpty()) {
          // this method must be specialized by the specific adapter depending on journal access.
          // for clarity realize this *journaled* properties file is *not* the same thing
          // as this db.properties file.
          applyJournaledChanges(journaledChanges, adminRec);
          changedPropertyNames.addAll(journaledChanges.keySet());
        }

        // save changes to the db.properties file
        if (!notJournaledChanges.isEmpty()) {
          journalInfo.getDbDotProperties().saveChanges(notJournaledChanges);
          changedPropertyNames.addAll(notJournaledChanges.keySet());
        }
      } finally {
        // clear the property cache entry for each property changed.
        clearCachedObjects(changedPropertyNames);
      }
    }

    /**
     * Apply the changed properties represented by the name and value pairs in
     * <code>journaledChanges</code> to the appropriate backing properties object.
     * @param journaledChanges must not be null
     * @param adminRec the {@link AdminRecord} the changes are written with
     */
    protected abstract void applyJournaledChanges(Map<String, String> journaledChanges,
        AdminRecord adminRec) throws IOException;

    /**
     * Clear cached properties objects
     * @param changedPropertyNames is a set of property names that have been changed.
     */
    protected abstract void clearCachedObjects(Set<String> changedPropertyNames);

    /**
     * Clear ALL cached properties objects
     */
    public abstract void clearAllCachedObjects();


  }

  /**
   * Used for journals that are neither in use nor being created. Only the db.properties are
   * readable, and journaled properties cannot be changed.
   */
  private final class OtherJournalPropertiesAdapter extends JournalPropertiesAdapter {

    private OtherJournalPropertiesAdapter(Supplier<GetProperty> dbDotPropertiesProvider) {
      super(dbDotPropertiesProvider);
    }

    @Override
    public final String toString() {
      return "OtherJournalPropertiesAdapter (" + journalInfo + ")";
    }

    @Override
    public final GetProperty getPropertiesReadOnly() {
      // Only db.properties is visible here; journaled values of a journal that is not current are
      // never read.
      return dbDotProperties;
    }

    @Override
    protected final void applyJournaledChanges(Map<String, String> journaledChanges,
        AdminRecord adminRec) throws IOException {

      // Reached only when the change set holds journaled keys; non-journaled changes alone still
      // save to db.properties.
      throw new UnsupportedOperationException(
        "Journaled properties cannot be changed on a journal other than the current one.");
    }

    /**
     * {@inheritDoc}
     * <hr/>
     * Not applicable since not caching journaled properties.
     */
    @Override
    protected final void clearCachedObjects(Set<String> changedPropertyNames) {}

    /**
     * {@inheritDoc}
     * <hr/>
     * Not applicable since not caching journaled properties.
     */
    @Override
    public final void clearAllCachedObjects() {}
  }

  /**
   * Reads the raw journaled values of the current journal from tsiDb.Meta.
   */
  private final class CurrentRawJournaledProperties implements GetProperty {

    public final String toString() {
      return "GetProperty: current journal journaled properties (tsiDb.Meta)";
    }

    @Override
    public final String getName() {
      return "read-only access to journaled journal properties";
    }

    @Override
    public final String getProperty(String name) {

      // Without Meta, every property reads as unset from this source.
      if (!isMetaAvailable()) {
        return null;

      } else if ("displayname".equals(name)
        && !hasNewDisplayName()) {
        // no changed displayname, so use the original one of the current journal
        return journalInfo.getOriginalDisplayName();

      } else if (shouldJournal(name)) {
        // Only journaled names are read from Meta, so non-journaled keys fall through to
        // db.properties in the merged view.
        return getMetaProperty(name);
      }

      return null;
    }

    @Override
    public final Set<String> getPropertyNames() {

      if (!isMetaAvailable()) {
        return ImmutableSet.of();

      } else {
        LinkedHashSet<String> journaledProperties = tsiDb.Meta.getJournalAttributeNames().stream()
            .filter((name) -> shouldJournal(name) && getMetaProperty(name) != null)
            .collect(Collectors.toCollection(LinkedHashSet::new));

        // "displayname" is added only when db.properties overrides it, matching the branch in
        // getProperty.
        if (hasNewDisplayName()) {
          // append the displayname, which has been changed in db.properties.
          journaledProperties.add("displayname");
        }
        return journaledProperties;
      }
    }
  }

  /**
   * Configures {@link GetProperty} for the current journal.
   * @see JournalPropertiesAdapter
   */
  private final class CurrentJournalPropertiesAdapter extends JournalPropertiesAdapter {

    private final PropertyCache propsCache;

    private final GetProperty journaledProps;
    private final GetProperty mergedProperties = new GetProperty() {

      @Override
      public final String getProperty(String name) {
        // Journaled values win over db.properties; a null from the journal, including the stored
        // null marker, falls back to db.properties.
        String ret = journaledProps.getProperty(name);
        if (ret == null) {
          ret = dbDotProperties.getProperty(name);
        }
        return ret;
      }

      @Override
      public final Set<String> getPropertyNames() {
        // Copies are taken so the union is a fixed snapshot rather than a live view of either
        // source.
        return Sets.union(ImmutableSet.copyOf(journaledProps.getPropertyNames()),
          ImmutableSet.copyOf(dbDotProperties.getPropertyNames()));
      }
    };
    private final GetProperty properties;

    private CurrentJournalPropertiesAdapter(Supplier<GetProperty> dbDotPropertiesProvider) {
      super(dbDotPropertiesProvider);

      this.journaledProps =
          PropertyAdapters.wrapMultiLinePropertyValues(new CurrentRawJournaledProperties());
      // create the property cache
      this.propsCache = createCache();

      // set up the merged properties with cache
      this.properties = mergedProperties.withCache(propsCache);

    }

    @Override
    public final GetProperty getPropertiesReadOnly() {
      return properties;
    }

    /**
     * Writes the journaled changes to tsiDb.Meta.
     */
    @Override
    protected final void applyJournaledChanges(Map<String, String> journaledChanges, AdminRecord adminRec) throws IOException {

      // The change is written together with the admin record's buffer.
      tsiDb.Meta.updateJournalProperties(journaledChanges, adminRec.getBuffer());
    }

    @Override
    protected final void clearCachedObjects(Set<String> changedPropertyNames) {
      propsCache.invalidate(changedPropertyNames);
    }

    @Override
    public final void clearAllCachedObjects() {
      propsCache.invalidateAll();
    }

  }

  private TsiDbJournalData(final TsiDbJournalInfo journalInfo) {
    super(journalInfo);

    // Only the journal in use, or one being created, gets the writable cached adapter.
    if (!journalInfo.isInUse() && !journalInfo.isBeingCreated()) {
      // other journals are read-only for journaled properties.
      this.props = new OtherJournalPropertiesAdapter(dbDotPropertiesProvider());

    } else {
      // this is the current journal.
      this.props = new CurrentJournalPropertiesAdapter(dbDotPropertiesProvider());
    }

    // Must run after props is assigned, since the name is read from the properties.
    this.displayName = getDisplayNameFromProperties();
  }

  @Override
  public final GetProperty getProperties() {
    return props.getPropertiesReadOnly();
  }

  @Override
  public final String getDisplayName() {
    return displayName;
  }

  /**
   * Clears all cached property objects.
   */
  public final void clearCachedObjects() {
    props.clearAllCachedObjects();
  }


  public final void applyChanges(JournalSettingsChangeRecord journalChangeRec, AdminRecord adminRec) throws IOException {
    // A null or empty change set does nothing, including no cache clearing.
    if (CollectionsUtil.isNullOrEmpty(journalChangeRec.settingsChanges)) {
      return;
    }

    Map<String, String> journaledChanges = new HashMap<>();
    Map<String, String> notJournaledChanges = new HashMap<>();

    for (Map.Entry<String, String> e : journalChangeRec.settingsChanges.entrySet()) {
      String key = e.getKey();
      if (shouldJournal(key)) {
        // Null values of journaled keys are stored as the null marker, since Meta is given a
        // string for each key; non-journaled values keep their nulls.
        journaledChanges.put(key, Objects.toString(e.getValue(), NULL));
      } else {
        notJournaledChanges.put(key, e.getValue());
      }
    }

    // apply changes/save/clearcache the journaled and not journaled items.
    props.applyChanges(journaledChanges, notJournaledChanges, adminRec);

    // The cached display name is refreshed only after the changes are saved, so it reads the new
    // value.
    if (journalChangeRec.settingsChanges.containsKey("displayname")) {
      onChangeDisplayName();
    }

  }

  private final void onChangeDisplayName() {
    // update the displayname
    displayName = getDisplayNameFromProperties();
  }

  private final boolean hasNewDisplayName() {
    // True only when db.properties itself holds the key, not when the journal supplies it.
    return dbDotPropertiesProvider().get().hasProperty("displayname");
  }

}
