/*
 * Holds one project's in-memory metadata and moves it to and from a BufferedRandomAccessFile. That
 * metadata is the name, a bit field of status and publish-algorithm flags, journal pointers, a
 * string attribute map and the project's ref_node labels. During read each ref_node read from the
 * stream registers itself through addCat, then addType or addCatOrType. Those calls fill two
 * views: Cats keeps nodes in load order with case-insensitive lookup, and CatData groups display
 * names by type. write emits the layout read consumes, and loadRs later publishes each type's name
 * list to RsProcessor with an active flag per name.
 */
package tsi;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropertyAdapters;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.meter.Meter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import tsi.journal.servio;
import tsi.rs.RsListEntry;
import tsi.rs.RsProcessor;

public class projinfo {

  protected static final String INIT_PROJ_ENTRY = "init_proj_entry";
  private static final int TOPIC_INDEX = 0;

  /**
   * Stored in place of a null value, because the Hashtable behind attributes cannot hold nulls;
   * this and OLD_NULL both read back as null.
   */
  public static final String NULL = "%NULL!";
  public static final String OLD_NULL = "null";

  static final int PROJ_INACTIVE = 1;
  static final int PROJ_VIEW_DISABLED = 2;
  static final int PROJ_ENTRY_DISABLED = 4;
  static final int PROJ_ALLOWPUBLISH = 8;
  static final int PROJ_ALLOWPUBLISH_SHIFT = 3;
  static final int PROJ_ALLOWPUBLISH_1 = PROJ_ALLOWPUBLISH << 1;
  static final int PROJ_ALLOWPUBLISH_2 = PROJ_ALLOWPUBLISH << 2;
  /**
   * The publish-algorithm field occupies bits 3 to 5, mask 8 + 16 + 32 = 56, which gives values 0
   * to 7 after shifting right by PROJ_ALLOWPUBLISH_SHIFT.
   */
  static final int PROJ_ALLOWPUBLISH_BITS = PROJ_ALLOWPUBLISH + (PROJ_ALLOWPUBLISH << 1) + (PROJ_ALLOWPUBLISH << 2);

  volatile String name;
  volatile int flags;

  /**
   * Maps a raw attribute value to what callers see: null, the legacy "null" string and the NULL
   * placeholder all become null, and every other string is returned unchanged; the comparisons are
   * case-sensitive.
   */
  static final String getNullInsteadOfNullPlaceholder(String value) {

    if (value == null) {
      return null;
    }

    if (OLD_NULL.equals(value)) {
      return null;
    }

    if (NULL.equals(value)) {
      return null;
    }

    return value;
  }

  /**
   * Keeps the project's ref_nodes in the order added, and those positions serve as category ids; a
   * lower-cased name index supports lookups, and both collections change together under this
   * object's lock.
   */
  private static final class Cats {

    private final ArrayList<ref_node> cat_ptrs = new ArrayList<>();
    private final Hashtable<String, ref_node> cat_hash = new Hashtable<>();

    /**
     * Returns the position the node takes in the list, which ref_node.add folds into its mmapid. A
     * duplicate name (ignoring case) still gets a new position, but the index then points to the
     * newer node.
     */
    synchronized int add(ref_node rn) {

      int sz = cat_ptrs.size();
      cat_ptrs.add(rn);
      cat_hash.put(rn.ref_name.toLowerCase(), rn);

      return sz;
    }

    /**
     * Writes the node count only when saving, but always visits every node so that dirty item
     * lists are flushed even when save is false.
     */
    synchronized void write(meta m, BufferedRandomAccessFile ra, boolean save) throws IOException {

      int sz = cat_ptrs.size();

      if (save) {
        ra.writeInt(sz);
      }

      for (ref_node rn : cat_ptrs) {
        rn.write(m, ra, save);
      }
    }

    synchronized ref_node getCat(String key) {

      if (key == null) {
        return null;
      }

      return cat_hash.get(key.toLowerCase());
    }

    synchronized ref_node getCatAt(int ind) {

      if (ind >= cat_ptrs.size()) {
        return null;
      }

      return cat_ptrs.get(ind);
    }

    /**
     * Resolves the name through the index and then finds that node's list position, giving -1 for
     * a null or unknown name; with duplicate names this is the position of the node the index
     * holds.
     */
    synchronized int getCatId(String key) {

      ref_node rn = getCat(key);

      if (rn == null) {
        return -1;
      }

      return cat_ptrs.indexOf(rn);
    }

    synchronized List<ref_node> getAllCats() {
      return new ArrayList<>(cat_ptrs);
    }

  }

  private static final class RsPublishData {

    private final String labelTypeName;
    private final Vector<RsListEntry> rsListEntries;

    private RsPublishData(String labelTypeName, Vector<RsListEntry> rsListEntries) {
      this.labelTypeName = labelTypeName;
      this.rsListEntries = rsListEntries;
    }

    public final void publish(String projName, boolean projActive) {
      RsProcessor.setListInit(projName, labelTypeName, rsListEntries, projActive);
    }
  }

  /**
   * Names filed under one type, kept in insertion order until sort() orders them
   * case-insensitively.
   */
  private static final class CatDataForType {

    private final String typeName;
    private final ArrayList<String> sortedCatNames;

    private CatDataForType(String typeName) {
      this.typeName = typeName;
      this.sortedCatNames = new ArrayList<>();
    }

    public final String getTypeName() {
      return typeName;
    }

    public final synchronized void sort() {
      sortedCatNames.sort(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Called when a new type appears. It scans the default list for "type:name" entries whose
     * prefix equals the new type's name ignoring case, moves the part after the colon into newData
     * and removes the original. The first-character test is a cheap filter, since a matching
     * prefix must start with the same letter; for example, new type "Region" pulls "region:North"
     * out as "North".
     */
    public final synchronized void moveMatchingToNew(ref_node rn, CatDataForType newData) {
      char firstc = Character.toLowerCase(rn.ref_name.charAt(0));
      for (Iterator<String> iter = sortedCatNames.iterator(); iter.hasNext();) {
        String str = iter.next();
        if (Character.toLowerCase(str.charAt(0)) == firstc) {
          int colonpos = str.indexOf(':');
          if (colonpos > 0) {
            String parent = str.substring(0, colonpos);
            if (newData.typeName.equalsIgnoreCase(parent)) {
              // This category (not part of main data) should be pulled out into the new type,
              // since the names match.
              newData.sortedCatNames.add(str.substring(colonpos + 1));
              iter.remove();
              // The cat itself not the whole node name.
              rn.name_offset = (colonpos + 1);
            }
          }
        }
      }
    }

    public final synchronized void add(String catName) {
      sortedCatNames.add(catName);
    }

    /**
     * Snapshots the names into RsListEntry objects, asking isCatActive about each name together
     * with this type's name, so publishing later does not touch the live list.
     */
    public synchronized RsPublishData toRsPublishData(BiPredicate<String, String> isCatActive) {
      Vector<RsListEntry> rsListEntries = new Vector<>();
      for (String catName : sortedCatNames) {
        rsListEntries.add(new RsListEntry(catName, isCatActive.test(typeName, catName)));
      }
      return new RsPublishData(typeName, rsListEntries);
    }

    public final synchronized List<String> getNames() {
      return new ArrayList<>(sortedCatNames);
    }
  }

  /**
   * Groups names by type in a LinkedHashMap keyed by lower-cased type name, so iteration and
   * publish order follow insertion, with the default category type first.
   */
  private static final class CatData {

    private final Map<String, CatDataForType> type2data = new LinkedHashMap<>();

    private CatData() {
      // Always ensure the "category" type exists as the default.
      type2data.put(RsProcessor.TYPE_CATEGORY.toLowerCase(), new CatDataForType(RsProcessor.TYPE_CATEGORY));
    }

    /**
     * Registers a type node under its lower-cased name with a fresh empty list, then pulls any
     * already collected "type:name" entries out of the default list into it; the entry type is
     * registered only once.
     */
    synchronized void addType(ref_node rn) {

      String typeName = rn.ref_name;
      if (RsProcessor.TYPE_ENTRY.equals(typeName) && type2data.containsKey(RsProcessor.TYPE_ENTRY.toLowerCase())) {
        // skip, we already have it
        return;
      }
      CatDataForType newTypeData = new CatDataForType(typeName);
      type2data.put(typeName.toLowerCase(), newTypeData);
      type2data.get(RsProcessor.TYPE_CATEGORY.toLowerCase()).moveMatchingToNew(rn, newTypeData);
    }

    /**
     * Case-insensitive lookup returning null for a null or unknown name, except that the entry
     * type, matched exactly, is created on first request.
     */
    private final synchronized CatDataForType getTypeData(String typeName) {
      if (typeName == null) {
        return null;
      }
      CatDataForType forType = type2data.get(typeName.toLowerCase());
      if (forType == null && RsProcessor.TYPE_ENTRY.equals(typeName)) {
        // The entry type is created on demand.
        return addMissingType(RsProcessor.TYPE_ENTRY);
      }
      return forType;
    }

    /**
     * Files a node by its name. For "type:name" with a known type other than the default, the
     * suffix goes under that type, name_offset records where the suffix starts, and the result is
     * true. Everything else, including names with no colon or a leading colon, stays whole in the
     * default list and returns false. For example, "region:North" with Region known yields "North"
     * and offset 7, while "misc:Foo" with no misc type stays whole.
     */
    final synchronized boolean addCatOrType(ref_node rn) {

      int colonpos = rn.ref_name.indexOf(':');
      if (colonpos > 0) {
        // typeName:categoryName
        String typeName = rn.ref_name.substring(0, colonpos).toLowerCase();
        CatDataForType forType = getTypeData(typeName);
        if (!RsProcessor.TYPE_CATEGORY.equals(typeName) && forType != null) {
          int pos = colonpos + 1;
          rn.name_offset = pos;
          forType.add(rn.ref_name.substring(pos));
          return true;
        }
      }
      // Anything without a known type goes into the default "category" type.
      type2data.get(RsProcessor.TYPE_CATEGORY.toLowerCase()).add(rn.ref_name);
      return false;
    }

    private final synchronized CatDataForType addMissingType(String typeName) {
      CatDataForType newTypeData = new CatDataForType(typeName);
      type2data.put(typeName.toLowerCase(), newTypeData);
      return newTypeData;
    }

    synchronized void sort() {
      for (CatDataForType data : type2data.values()) {
        data.sort();
      }
    }

    /**
     * Builds the snapshot under the lock and then calls RsProcessor without holding it, so this
     * object's monitor is not held during the calls out.
     */
    void loadRs(String projName, boolean projActive, BiPredicate<String, String> isCatActive) {
      List<RsPublishData> toPublish = getRsPublishDataList(isCatActive);
      // Publish outside the lock.
      for (RsPublishData data : toPublish) {
        data.publish(projName, projActive);
      }
    }

    private synchronized List<RsPublishData> getRsPublishDataList(BiPredicate<String, String> isCatActive) {
      List<RsPublishData> rsData = new ArrayList<>();
      synchronized (this) {
        for (CatDataForType forType : type2data.values()) {
          rsData.add(forType.toRsPublishData(isCatActive));
        }
      }
      return rsData;
    }

    synchronized Vector<String> getTypeNames() {
      return type2data.values().stream().map(CatDataForType::getTypeName)
          .collect(Collectors.toCollection(Vector::new));
    }

    /**
     * Returns a copy of the names for a type looked up ignoring case, or an empty immutable list
     * for a null or unknown type; unlike getTypeData it never creates the entry type.
     */
    synchronized List<String> getNamesForType(String dbtype) {
      if (dbtype == null) {
        return ImmutableList.of();
      }
      CatDataForType forType = type2data.get(dbtype.toLowerCase());
      if (forType == null) {
        return ImmutableList.of();
      }
      return forType.getNames();
    }
  }

  /**
   * Wraps read_ in a timing meter; the finally block ends the measurement even when reading
   * throws.
   */
  protected static projinfo read(meta m, BufferedRandomAccessFile ra, int pid)
      throws IOException {
    long meter = Meter.atomDataProjectPropsRead.start();
    try {
      return read_(m, ra, pid);
    } finally {
      Meter.atomDataProjectPropsRead.end(meter);
    }
  }

  /**
   * Consumes the layout write produces: a UTF-8 name line, the flags int, a node count, that many
   * ref_node records, then the attribute block. Journal entries come from meta_je rather than from
   * this stream. Each node's add call assigns its id and files it into both views before the next
   * node is read, so positions follow file order.
   */
  private static projinfo read_(meta m, BufferedRandomAccessFile ra, int pid) throws IOException {

    projinfo pi = new projinfo(ra.readLineUTF8());

    pi.flags = ra.readInt();

    m.meta_je.read(pid, pi.journal_ptrs);

    int num = ra.readInt();
    for (int i = 0; i < num; i++) {
      ref_node rn = ref_node.read(ra);
      rn.add(m, pi, (short) pid);
    }

    // Bulk fills of the attribute map hold its monitor, as write and getPropertyNames do while
    // iterating, so they do not interleave with those passes.
    synchronized (pi.attributes) {
      servio.readAttributes(pi.attributes, ra);
    }

    return pi;
  }

  volatile long creationDate;
  volatile int createdBy;

  final ArrayList<journal_entry> journal_ptrs;

  private final CatData catData;

  final Hashtable<String, String> attributes;

  private final Cats cats;

  /**
   * Direct view of the attribute map in which placeholder values count as absent: getProperty
   * turns them into null, hasProperty reports false, and getPropertyNames leaves their keys out.
   */
  private final GetPutProperty rawProps = new GetPutProperty() {

    @Override
    public final String toString() {
      return "GetPutProperty: projinfo " + getName();
    }

    @Override
    public final String getName() {
      return "project properties (" + projinfo.this.name + ")";
    }

    @Override
    public final String getProperty(String propName) {

      if (propName == null) {
        return null;
      }

      return getNullInsteadOfNullPlaceholder(attributes.get(propName));

    }

    @Override
    public final String[] getPropertyNames() {

      List<String> names;
      synchronized (attributes) {
        // Iterating the Hashtable key set needs the map's monitor, while the per-key lookups in
        // hasProperty are single Hashtable calls.
        names = attributes.keySet().stream().filter(this::hasProperty).collect(Collectors.toList());
      }
      return names.toArray(new String[names.size()]);
    }

    @Override
    public final void putProperty(String propName, String value) {

      if (value == null) {
        // A real null value cannot be stored in the attribute map.
        value = NULL;
      }

      attributes.put(propName, value);
    }

    @Override
    public final boolean hasProperty(String propName) {
      if (getProperty(propName) == null) {
        return false;
      }
      return true;
    }
  };

  /**
   * getProperties hands out this adapter rather than rawProps.
   */
  private final GetPutProperty asGetPut = PropertyAdapters.wrapMultiLinePropertyValues(rawProps);

  /**
   * A new project starts with all flags clear, so it is active and has publish algorithm 0.
   */
  protected projinfo(String projName) {
    name = projName;
    flags = 0;
    journal_ptrs = new ArrayList<>();
    cats = new Cats();
    catData = new CatData();
    // actual number of attributes is very small
    attributes = new Hashtable<>(4);
  }

  @Override
  public final String toString() {
    return "projinfo for " + name;
  }

  /**
   * With save true the layout matches read_. With save false nothing reaches ra, and the pass only
   * lets dirty ref_nodes flush their item lists to meta_ri. Journal pointers are never written
   * here.
   */
  protected void write(meta m, BufferedRandomAccessFile ra,
      int pid, boolean save) throws IOException {

    if (save) {
      ra.write(name.getBytes(StandardCharsets.UTF_8));
      ra.writeByte('\n');
      ra.writeInt(flags);
    }

    cats.write(m, ra, save);

    if (save) {
      servio sb = new servio();
      synchronized (attributes) {
        servio.writeAttributes(sb, attributes);
      }
      ra.write(sb.getData());
    }
  }

  void dosort() {
    catData.sort();
  }

  public final GetPutProperty getProperties() {
    return asGetPut;
  }

  public final boolean isActive() {
    return (flags & PROJ_INACTIVE) == 0;
  }

  void setpublishalg(int algtype) {
    flags = getNewFlagsForPublishAlg(algtype);
  }

  /**
   * Clears bits 3 to 5 and stores algtype there, so 1, 2 and 3 become 8, 16 and 24. Zero or a
   * negative value sets PROJ_ALLOWPUBLISH, the same bits as algtype 1, so getpublishalg then
   * returns 1. A value of 4 or more leaves the field cleared, which reads back as 0.
   */
  private final int getNewFlagsForPublishAlg(int algtype) {
    int newFlags = flags;
    newFlags &= ~PROJ_ALLOWPUBLISH_BITS;
    if (algtype > 0) {
      // values of 4 and above are ignored
      if (algtype < 4) {
        newFlags |= (algtype << 3);
      }
    } else {
      newFlags |= PROJ_ALLOWPUBLISH;
    }
    return newFlags;
  }

  /**
   * Extracts the three-bit field; for example, flags 24 gives (24 & 56) >> 3 = 3.
   */
  int getpublishalg() {

    int retFlags = flags & PROJ_ALLOWPUBLISH_BITS;
    retFlags >>= (PROJ_ALLOWPUBLISH_SHIFT);

    return retFlags;
  }

  /**
   * True whenever the publish-algorithm field is nonzero.
   */
  public boolean supportsPublishedDraft() {
    if (getpublishalg() == 0) {
      return false;
    } else {
      return true;
    }
  }

  int addCat(ref_node rn) {
    return cats.add(rn);
  }

  void addType(ref_node rn) {
    catData.addType(rn);
  }

  boolean addCatOrType(ref_node rn) {
    return catData.addCatOrType(rn);
  }

  ref_node getCatNodeAt(int ind) {
    return cats.getCatAt(ind);
  }

  ref_node getCatNode(String key) {
    return cats.getCat(key);
  }

  int getCatId(String key) {
    return cats.getCatId(key);
  }

  List<ref_node> getAllCats() {
    return cats.getAllCats();
  }

  Vector<String> getTypeNames() {
    return catData.getTypeNames();
  }

  List<String> getNamesForType(String dbtype) {
    return catData.getNamesForType(dbtype);
  }

  /**
   * Publishes each type's names under this project's name and current active state, with each
   * name's own active flag decided by isCatActiveFunction.
   */
  void loadRs(meta m, int projId) {
    catData.loadRs(name, isActive(), isCatActiveFunction(m, projId));
  }

  /**
   * Looks each name up in meta: types other than "topic" are searched as "type:name", for example
   * "Region:North", and topic names are searched bare. A name counts as inactive only when a node
   * is found and its bit 1, ref_node's active flag, is clear; a name with no node counts as
   * active.
   */
  private final BiPredicate<String, String> isCatActiveFunction(meta m, int projId) {
    return (dbtype, catname) -> {
      boolean prependpart = !dbtype.equals("topic");
      boolean isActive = true;
      // Prefixed with "type:" unless the type is the default topic type
      int idx = m.findIndex(1, projId, prependpart ? (dbtype + ":" + catname) : catname);
      ref_node rn = m.findRefNode(1, idx);
      if (rn != null && (rn.flags & 1) == 0) {
        isActive = false;
      }
      return isActive;
    };
  }
}
