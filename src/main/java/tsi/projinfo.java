/*
 * Keeps one project's in-memory record: its name, flag bits, journal list, attribute table, and
 * the category and type nodes that belong to it. read and write move the same layout through a
 * BufferedRandomAccessFile, so the order of their fields has to stay in step. Nodes reach the
 * project through addCat, which gives each node an index in Cats, and through addType and
 * addCatOrType, which file names into per-type lists in CatData. After dosort orders those lists,
 * loadRs hands each type's names and their active state to RsProcessor. The attribute table also
 * serves as the property set returned by getProperties.
 */
package tsi;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.HasBasicProperties;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbProject;
import tsi.journal.servio;
import tsi.rs.RsListEntry;
import tsi.rs.RsProcessor;

public final class projinfo implements HasBasicProperties {
    static final String INIT_PROJ_ENTRY = "init_proj_entry";

    private static final int TOPIC_INDEX = 0;

    public static final String NULL = "%NULL!";
    public static final String OLD_NULL = "null";

    /**
     * Maps both the current placeholder and the older literal "null" back to Java null, so a value
     * stored as the text "null" also reads back as null.
     */
    static final String getNullInsteadOfNullPlaceholder(String value) {
        if (value == null)
            return null;
        if (OLD_NULL.equals(value))
            return null;
        if (NULL.equals(value))
            return null;
        return value;
    }

    /**
     * These are bit flags kept in the flags field. The publish setting uses bits 8, 16 and 32, so
     * PROJ_ALLOWPUBLISH_BITS is 56.
     */
    static final int PROJ_INACTIVE = 1;
    static final int PROJ_VIEW_DISABLED = 2;
    static final int PROJ_ENTRY_DISABLED = 4;
    static final int PROJ_ALLOWPUBLISH = 8;
    static final int PROJ_ALLOWPUBLISH_SHIFT = 3;
    static final int PROJ_ALLOWPUBLISH_1 = 2 << PROJ_ALLOWPUBLISH_SHIFT;
    static final int PROJ_ALLOWPUBLISH_2 = 4 << PROJ_ALLOWPUBLISH_SHIFT;
    static final int PROJ_ALLOWPUBLISH_BITS = PROJ_ALLOWPUBLISH | PROJ_ALLOWPUBLISH_1 | PROJ_ALLOWPUBLISH_2;


    /**
     * Holds the project's nodes in insertion order, where a node's position is the id that add
     * returns, plus a case-insensitive name lookup. Every method locks the instance, so the list
     * and the table change together.
     */
    private static final class Cats {
	private final ArrayList<ref_node> cat_ptrs = new ArrayList<ref_node>();
	private final Hashtable<String,ref_node> cat_hash = new Hashtable<String,ref_node>();

	synchronized int add(ref_node rn) {
	    int sz = cat_ptrs.size();
	    cat_ptrs.add(rn);
	    // A later node whose name matches an earlier one, ignoring case, replaces the earlier one
	    // in this lookup, while both stay in the list.
	    cat_hash.put(rn.ref_name.toLowerCase(), rn);
	    return sz;
	}

	synchronized void write(meta m, BufferedRandomAccessFile ra, boolean save)
	    throws IOException {
	    int sz = cat_ptrs.size();
	    // The count is written only when saving, but the node loop runs either way and passes the
	    // same save flag to each node.
	    if (save)
		ra.writeInt(sz);
	    for (ref_node rn : cat_ptrs)
		rn.write(m,ra,save);
	}

	synchronized ref_node getCat(String catName) {
	    if (catName==null) return null;
	    return cat_hash.get(catName.toLowerCase());
	}

	synchronized ref_node getCatAt( int ind ) {
	    // Only the upper bound is checked; any index at or past the end gives null.
	    if (ind>=cat_ptrs.size()) return null;
	    return cat_ptrs.get(ind);
	}

	synchronized int getCatId(String catName) {
	    ref_node rn = getCat(catName);
	    if (rn==null) return -1;
	    // The id is the node's list position, found by a linear search.
	    return cat_ptrs.indexOf(rn);
	}

	synchronized List<ref_node> getAllCats( ) {
	    // Returns a copy, so callers can iterate without holding the lock.
	    return new ArrayList<ref_node>(cat_ptrs);
	}
    }

    /**
     * A snapshot of one type's entries, built under the CatData lock and published after that lock
     * is released.
     */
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

    private static final class CatDataForType {
	private final String typeName;
	private final ArrayList<String> sortedCatNames;

	private CatDataForType(String typeName) {
	    this.typeName = typeName;
	    sortedCatNames = new ArrayList<String>();
	}

	public final String getTypeName() {
	    return typeName;
	}

	public final synchronized void sort() {
	    sortedCatNames.sort(String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * Moves category-list names of the form "type:name" whose prefix matches newData's type,
	 * ignoring case, into newData as the bare name. The first-character test skips names that
	 * cannot match. For example, with newData typed "Status", "status:Open" leaves this list and
	 * "Open" joins newData.
	 */
	public final synchronized void moveMatchingToNew(ref_node rn, CatDataForType newData) {
	    char firstc = Character.toLowerCase(rn.ref_name.charAt(0));
	    Iterator<String> iter = sortedCatNames.iterator();
	    while (iter.hasNext()) {
		String catName = iter.next();
		if (Character.toLowerCase(catName.charAt(0))==firstc) {
		    int colonpos = catName.indexOf(':');
		    if (colonpos>0) {
			String parent = catName.substring(0,colonpos);
			if (newData.typeName.equalsIgnoreCase(parent)) {
			    newData.sortedCatNames.add(catName.substring(colonpos+1));
			    // Removing through the iterator deletes the name during the scan without a
			    // ConcurrentModificationException.
			    iter.remove();
			    rn.name_offset = colonpos+1;
			}
		    }
		}
	    }
	}

	public final synchronized void add(String catName) {
	    sortedCatNames.add(catName);
	}

	/**
	 * Pairs each name, in the list's current order, with the predicate's answer for this type.
	 */
	public synchronized RsPublishData toRsPublishData(BiPredicate<String, String> isCatActive) {
	    Vector<RsListEntry> rsListEntries = new Vector<RsListEntry>();
	    for (String catName : sortedCatNames) {
		rsListEntries.add(new RsListEntry(catName, isCatActive.test(typeName, catName)));
	    }
	    return new RsPublishData(typeName, rsListEntries);
	}

	public final synchronized List<String> getNames() {
	    return new ArrayList<String>(sortedCatNames);
	}
    }

    /**
     * Maps a lowercase type name to its name list. The category type is put in first, and since
     * LinkedHashMap keeps insertion order, it always leads getTypeNames and publishing.
     */
    private static final class CatData {
	private final Map<String,CatDataForType> type2data = new LinkedHashMap<String,CatDataForType>();

	private CatData() {
	    type2data.put(RsProcessor.TYPE_CATEGORY.toLowerCase(), new CatDataForType(RsProcessor.TYPE_CATEGORY));
	}

	synchronized void addType(ref_node rn) {
	    String typeName = rn.ref_name;
	    // An existing entry type is kept rather than replaced, so names already filed under it are
	    // not lost.
	    if (RsProcessor.TYPE_ENTRY.equals(typeName) && type2data.containsKey(RsProcessor.TYPE_ENTRY.toLowerCase())) {
		return;
	    }
	    CatDataForType newTypeData = new CatDataForType(typeName);
	    type2data.put(typeName.toLowerCase(), newTypeData);
	    // Names that were filed under category before this type was known, and that carry its
	    // prefix, move over to it, so a type added after its names still collects them.
	    type2data.get(RsProcessor.TYPE_CATEGORY.toLowerCase()).moveMatchingToNew(rn, newTypeData);
	}

	private final synchronized CatDataForType getTypeData(String typeName) {
	    if (typeName==null) return null;
	    CatDataForType forType = type2data.get(typeName.toLowerCase());
	    if (forType==null) {
		if (RsProcessor.TYPE_ENTRY.equals(typeName)) return addMissingType(RsProcessor.TYPE_ENTRY);
	    }
	    return forType;
	}

	/**
	 * Files a "type:name" node under its type as the bare name and returns true. A name without a
	 * colon after the first character, or whose type is category or unknown, goes whole into the
	 * category list and returns false. For example, "Status:Open" with Status registered is filed
	 * as "Open" with name_offset 7.
	 */
	final synchronized boolean addCatOrType(ref_node rn) {
	    int colonpos = rn.ref_name.indexOf(':');
	    if (colonpos>0) {
		String typeName = rn.ref_name.substring(0,colonpos).toLowerCase();
		CatDataForType forType = getTypeData(typeName);
		if (RsProcessor.TYPE_CATEGORY.equals(typeName) || forType==null) {
		    // no-op
		} else {
		    int pos = colonpos+1;
		    rn.name_offset = pos;
		    forType.add(rn.ref_name.substring(pos));
		    return true;
		}
	    }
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
	 * This method is not synchronized: the publish list is built under the lock, and RsProcessor
	 * is then called after the lock is released.
	 */
	void loadRs(String projName, boolean projActive, BiPredicate<String,String> isCatActive) {
	    List<RsPublishData> toPublish = getRsPublishDataList(isCatActive);
	    for (RsPublishData data : toPublish) {
		data.publish(projName, projActive);
	    }
	}

	private synchronized List<RsPublishData> getRsPublishDataList(BiPredicate<String, String> isCatActive) {
	    List<RsPublishData> rsData = new ArrayList<RsPublishData>();
	    synchronized(this) {
		for (CatDataForType forType: type2data.values()) {
		    rsData.add(forType.toRsPublishData(isCatActive));
		}
	    }
	    return rsData;
	}

	synchronized Vector<String> getTypeNames() {
	    return type2data.values().stream()
		.map(CatDataForType::getTypeName)
		.collect(Collectors.toCollection(Vector::new));
	}

	synchronized List<String> getNamesForType(String dbtype) {
	    // A null or unknown type gives an empty immutable list.
	    if (dbtype==null) return ImmutableList.of();
	    CatDataForType forType = type2data.get(dbtype.toLowerCase());
	    if (forType==null) return ImmutableList.of();
	    return forType.getNames();
	}
    }

    static projinfo read(meta m, BufferedRandomAccessFile ra, int pid)
	throws IOException {
	// The meter's end runs in finally, so the timing is recorded even when read_ throws.
	long meter = Meter.atomDataProjectPropsRead.start();
	try {
	    return read_(m, ra, pid);
	} finally {
	    Meter.atomDataProjectPropsRead.end(meter);
	}
    }
    private static projinfo read_(meta m, BufferedRandomAccessFile ra, int pid)
	throws IOException {
	// The steps follow write's order: name line, flags, node count and nodes, then attributes. The
	// journal list is filled through m.meta_je, not from ra.
	projinfo pi = new projinfo(pid, ra.readLineUTF8());
	pi.flags = ra.readInt();
	m.meta_je.read(pid,pi.journal_ptrs);
	int num = ra.readInt();
	for (int i=0; i<num; i++) {
	    ref_node rn = ref_node.read(ra);
	    rn.add(m, pi, (short)pid);
	}
	// Holds the same lock that getPropertyNames and write take on this table.
	synchronized (pi.attributes) {
	    servio.readAttributes(pi.attributes, ra);
	}
	return pi;
    }


    final int id;
    final String name;		// never changes
    volatile long creationDate = 0;
    volatile int createdBy = 0;
    volatile int flags;
    final ArrayList<journal_entry> journal_ptrs;

    private final CatData catData;

    /**
     * Never holds null values, because Hashtable rejects them; putProperty stores NULL in their
     * place.
     */
    final Hashtable<String,String> attributes;
    private final Cats cats;

    private final GetPutProperty rawProps = new GetPutProperty() {
	public final String toString() {
	    return "GetPutProperty: projinfo " + getName();
	}
	public final String getName() {
	    return "project properties (" + name + ")";
	}
	public final String getProperty(String propName) {
	    if (propName==null) return null;
	    return getNullInsteadOfNullPlaceholder(attributes.get(propName));
	}
	public final Set<String> getPropertyNames() {
	    // Iterating a Hashtable's key set needs the table's own lock to be held.
	    synchronized (attributes) {
		// a copy, not a live view of the table
		return new LinkedHashSet<String>(attributes.keySet());
	    }
	}
	public final void putProperty(String propName, String value) {
	    // Hashtable throws on a null value, so null is stored as the placeholder, which
	    // getProperty turns back into null.
	    if (value==null) value = NULL;
	    attributes.put(propName, value);
	}
    };
    private final GetPutProperty asGetPut = PropertyAdapters.wrapMultiLinePropertyValues(rawProps);

    projinfo( int id, String name ) {
	this.id = id;
	this.name = name;
	flags = 0;
	journal_ptrs = new ArrayList<journal_entry>();
	cats = new Cats();
	catData = new CatData();
	attributes = new Hashtable<String,String>(4);
    }
    public final String toString() {
	return "projinfo for " + name;
    }

    public final TsiDbProject toSdkProject(TsiDbAtomFactory atoms) {
	return atoms.getProject(id);
    }

    // ============================================================ WRITE
    void write(meta m, BufferedRandomAccessFile ra, int pid, boolean save)
	throws IOException {
	if (save) {
	    // The name is written as UTF-8 so that readLineUTF8 in read gives it back as written.
	    ra.write(name.getBytes(StandardCharsets.UTF_8));
	    // The newline ends the line that readLineUTF8 reads back in read_.
	    ra.writeByte('\n');
	    ra.writeInt(flags);
	}
	cats.write(m, ra, save);
	if (save) {
	    servio sb = new servio();
	    // The lock keeps the table steady while it is serialized into the servio buffer, which is
	    // then written out in one call.
	    synchronized (attributes) {
		servio.writeAttributes(sb,attributes);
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

    @Override
    public final UUID getUuid() {
        return null;
    }
    @Override
    public final boolean isValid() {
        return true;
    }
    @Override
    public final boolean isActive() {
        return (flags&PROJ_INACTIVE)==0;
    }
    @Override
    public final String getName() {
        return name;
    }
    @Override
    public final String getDisplayName() {
        return name;
    }
    @Override
    public final String getTypeName() {
        return "project";
    }


    void setpublishalg( int algtype ) {
	flags = getNewFlagsForPublishAlg(algtype);
    }
    /**
     * Replaces only the publish bits and keeps the others. An algtype of 0 or below sets 8, and 1
     * to 3 are shifted left by 3, so 1 gives 8, 2 gives 16 and 3 gives 24. An algtype of 4 or
     * above leaves all publish bits clear.
     */
    private final int getNewFlagsForPublishAlg(int algtype) {
	// mutually exclusive
	int newFlags = flags & ~PROJ_ALLOWPUBLISH_BITS;
	if (algtype > 0) {
	    if (algtype < 4) newFlags |= algtype <<PROJ_ALLOWPUBLISH_SHIFT;
	}
	else {
	    newFlags |= PROJ_ALLOWPUBLISH;
	}
	return newFlags;
    }
    int getpublishalg( ) {
	// Masks with 56 and then shifts right by 3, so a stored 8, 16 or 24 comes back as 1, 2 or 3.
	// Because of this, setpublishalg(0) later reads back as 1.
	int alg = PROJ_ALLOWPUBLISH_BITS & flags;
	return alg>>PROJ_ALLOWPUBLISH_SHIFT;
    }
    public boolean supportsPublishedDraft() {
	// Returns true whenever any publish bit is set.
	if (getpublishalg() == 0) return false;
	return true;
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

    ref_node getCatNodeAt( int ind ) {
	return cats.getCatAt(ind);
    }

    ref_node getCatNode(String catName) {
	return cats.getCat(catName);
    }
    int getCatId(String catName) {
	return cats.getCatId(catName);
    }
    List<ref_node> getAllCats( ) {
	return cats.getAllCats();
    }

    Vector<String> getTypeNames() {
	return catData.getTypeNames();
    }

    List<String> getNamesForType(String dbtype) {
	return catData.getNamesForType(dbtype);
    }

    void loadRs(meta m, int projId) {
	catData.loadRs(name, isActive(), isCatActiveFunction(m,projId));
    }

    private final BiPredicate<String,String> isCatActiveFunction(meta m, int projId) {
	return (dbtype,catname) -> {
	    // Types other than "topic" are looked up as "type:name", the form that addCatOrType
	    // splits; topic names are looked up as they stand.
	    boolean prependpart = !dbtype.equals("topic");
	    boolean isActive = true;
	    int idx = m.findIndex(1, projId, prependpart? dbtype+":"+catname: catname);
	    ref_node rn = m.findRefNode(1, idx);
	    // Only a node that is found and has bit 1 clear counts as inactive; a name with no node
	    // stays active.
	    if (rn!=null && (rn.flags&1)==0) isActive = false;
	    return isActive;
	};
    }

}
