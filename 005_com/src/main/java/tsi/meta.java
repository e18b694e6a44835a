/*
 * Keeps the journal's metadata in memory and saves it to a set of index files. That metadata is
 * the project list with each project's label tree, a journal_entry per entry (kept both per
 * project and in global order), the label added and removed histories, the entry type and author
 * indexes, and a Message-ID lookup. init must run first: it checks the stored version and opens
 * the files, and unless rebuilding it reads the header, projects, label histories, attributes and
 * global entry list back. After that, addEntry records each new entry, load replays admin records,
 * and update and updateJe write changed state back. The query methods (label activity, chronology,
 * references, publish and draft state) read the same lists and rely on an entry's record id being
 * its position in its project's journal_ptrs.
 */
package tsi;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RequestContext;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.GetPutPropStore;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.PropertyPackerUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.admin.RebuildIndicesException;
import core.traction.journal.admin.RebuildIndicesProgress;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.LabelNameSettingsChangeRecord;
import core.traction.journal.record.processor.NewProjectRecordProcessor;
import core.traction.sdk.admin.NewProject_;
import core.traction.util.bootstrap.CannotInitializeException;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbAtomUtil;
import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.cache.FastProjectSort;
import tsi.config.ConfigurationManager;
import tsi.datamgr.datafile;
import tsi.datamgr.datamgr;
import tsi.journal.dbdriver;
import tsi.journal.servio;
import tsi.rs.RsListEntry;
import tsi.rs.RsProcessor;
import tsi.sdk.CheckDraft;
import tsi.sdk.JournalRequest_;
import tsi.sdk.Journal_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.props.PropertiesGetPutProperty;
import tsi.util.ConsoleUtil;
import tsi.view.EntryPermission;

/**
 * Several static methods (getNewMetaId, getNewJePnId, setfinalMsgPos and the getEntriesLabel*
 * queries) work on the shared instance tsiDb.Meta rather than on an instance passed to them, so
 * that instance must be set up through init before they are called.
 */
public class meta {

    // All the persistent files
    static final String RefFname = "meta";
    /**
     * Base name of the entry type table. init joins it with WORD_EXT into typefname,
     * loadentrytypes reads its name/id pairs at startup, and saveentrytype appends a pair whenever
     * addEntry meets a new type name.
     */
    static final String TYPE_FNAME = "metaetype";

    public static final String WORD_EXT = ".idx";

    /**
     * Written into the meta_meta header by update. check_meta_version and init refuse to start
     * when the stored number differs, and init reports a lower stored number as an earlier journal
     * and a higher one as a newer one.
     */
    public static final int Version = 39;

    public static final String RESOURCE = "resource";

    public static final String RESPONSE = "response";

    public static final String DISCUSS = "discussion";

    public static final String QUESTIONS = "question";

    public static final String ACTION = "action";

    public static final String UNRECOGNIZED = "unrecognized";

    public static final int UNRECOGNIZEDID = 0;

    /**
     * Symbol kinds accepted by findIndex, findSymbol and addSymbol. TYPE_CATEGORY and TYPE_NODE
     * share one label table per project and differ only in findSymbol, where TYPE_NODE drops the
     * first name_offset characters of the stored name.
     */
    public static final int TYPE_PROJECT = 0;

    public static final int TYPE_CATEGORY = 1;

    public static final int TYPE_NODE = 2;

    public static final int LAST_MSG = -1;

    /**
     * Returned by findIndex and searchind when nothing matches, and compared with label ids such
     * as the misc value of a grammar in add_node.
     */
    public static final int NOT_FOUND = -1;

    /**
     * Bit flags on a label's ref_node. NODE_ACTIVE marks a label as active for getCatActive,
     * getList and loadrs, and NODE_TYPE marks a type node. writenewcat combines them, so an active
     * type node has flags 3.
     */
    public static final int NODE_ACTIVE = 1;

    public static final int NODE_TYPE = 2;

    /**
     * Values compared with projinfo.getpublishalg(). A value of 0 means draft publishing is off
     * for the project (isDraftPublishEnabled). update_publishje treats PUBALG_MIXED and PUBALG_PUB
     * differently, and addEntry leaves page name processing of PUBALG_PUB projects to publish
     * time.
     */
    public static final int PUBALG_MIXED = 1;

    public static final int PUBALG_DRAFT = 2;

    public static final int PUBALG_PUB = 3;

    /**
     * States passed to removeInactive and AddedRemovedResponse. NET_ADD keeps hits whose target
     * still has an active item for the label, and NET_SUB keeps hits whose target has none.
     */
    private static final int LABEL_STATE_ALL = 0;
    private static final int LABEL_STATE_NET_ADD = 1;
    private static final int LABEL_STATE_NET_SUB = 2;

    /**
     * Project table indexed by project id. The id is the position in this list and also the high
     * 16 bits of every label id, so removing or reordering an element would change the meaning of
     * every stored id built from it.
     */
    private ArrayList<projinfo> projects = new ArrayList<projinfo>();

    /**
     * Every journal_entry in the order addEntry appended it. Journal indexes used by
     * cvtDate2JournalInd, cvtJournalIndex2FqMessId and the fulltext build are positions in this
     * list, and searchind's binary search over it requires it to be in date order.
     */
    private ArrayList<journal_entry> global_je = new ArrayList<journal_entry>();

    /**
     * Entries passed to flushEntry. updateJe empties their cached data after the index files are
     * flushed and then clears the list.
     */
    private ArrayList<journal_entry> excised_je = new ArrayList<journal_entry>();

    // Date of the last entry added, kept separately from global_je.
    private Date lastEntryDate = null;

    /**
     * Journal-wide attributes. They are filled from the meta_meta header, from Journal.properties
     * and from record type 19 in load. They are written back by update when dbDirty is set, by
     * saveProps with a negative id, and by JournalWriteAttributes.
     */
    Hashtable<String, String> attributes = new Hashtable<String, String>();

    /**
     * Index file holding each project's journal_ptrs; updateJe rewrites it for every project id.
     */
    idx_je meta_je;

    /**
     * Flushed by both update and updateJe; its computeBlockSize also sizes the label history
     * writes to meta_ca.
     */
    protected idx_me meta_me;

    idx_ri meta_ri;

    /**
     * Label history file: block 1 holds catadds and block 4 holds catsubs, both in init's read and
     * in update's write.
     */
    idx_me meta_ca;

    /**
     * Holds global_je in block 0; updateJe rewrites it in full or appends one record.
     */
    idx_gje meta_gje;

    /**
     * Entry fqids per author under key (userId + 1) * 2, written by addEntry and read through
     * findEntries.
     */
    idx_etyp meta_usr;

    /**
     * Entry fqids per entry type id, where the ids come from entrytype_lookup.
     */
    idx_etyp meta_etyp;

    /**
     * Maps lowercased Message-ID strings to entry fqids. It is filled by addEntry, getMID and
     * record type 18 in load, and read through findraw to link mail replies.
     */
    trie mailheader;

    public pagename_ops pn;

    /**
     * Label added history as meta_entry items in date order, which searchind and stripHash rely
     * on. update writes only the items past lastaddsize unless a full write is pending.
     */
    ArrayList catadds;

    /**
     * Set by add_node when a correction inserts into catadds below lastaddsize, so the next update
     * rewrites the list from the start instead of appending to it. Example: with lastaddsize 10,
     * an insert at position 4 sets this flag and lowers lastaddsize to 4.
     */
    boolean lastaddneedfullwrite;

    int lastaddsize;

    /**
     * Label removed history. remove_node only appends to it, so update writes just the items past
     * lastsubsize.
     */
    ArrayList catsubs;

    int lastsubsize;

    ArrayList effectdates;

    int lasteffdate;

    /**
     * Entry type name to numeric id. New ids come from entryTypeId and are appended to typefname
     * at the same time, so loadentrytypes can restore the map at the next start.
     */
    HashMap<String, Integer> entrytype_lookup;

    String typefname;

    /**
     * This counter and the three after it are stored in the meta_meta header in this order; init
     * restores them and update writes them.
     */
    int nextMetaId = 1;

    int nextPageNameId = 1;

    int nextJePageNameId = 1;

    int entryTypeId = 1;

    /**
     * Journal position up to which entries have been processed. checkForUpdate replays from here
     * when the journal file reports a later position.
     */
    long finalMsgPos;

    /**
     * Number of global_je entries already handled by the fulltext build; needsFtUpdate compares it
     * with global_je.size().
     */
    int lastFtBuild = 0;

    /**
     * Set by publish, hide and lock processing and by checkForUpdate so that the next update also
     * calls updateJe; update clears it after that call.
     */
    boolean flush_updateje = false;

    /**
     * Set by any change to projects, labels or attributes. update writes the project count, the
     * attributes and the authentication data only while it is set, and clears it at the end.
     */
    public boolean dbDirty = false;

    /**
     * Holds this for the anonymous datamgr callbacks in init and update, which pass it on to
     * projinfo.read and projinfo.write.
     */
    meta myself;

    /**
     * Orders fqids with nulls first. Fqids from the same project are ordered by record id, which
     * addEntry assigns in the order entries are added. Fqids from different projects are ordered
     * by the dates in their journal_entry records.
     */
    private final Comparator<Long> fqidEntryCreationDateAscendingOrder = new Comparator<Long>() {
        @Override
        public final int compare(Long o1, Long o2) {
            if (o1 == null) {
                return (o2 == null) ? 0 : -1;
            } else if (o2 == null) {
                return 1;
            } else {
                // Split the fqids into project and entry ids
                long fqid1 = o1;
                long fqid2 = o2;
                // Example: records 4 and 9 of project 1 compare as 4 before 9 without reading any
                // dates.
                int projId1 = entry.projid(fqid1);
                int entryId1 = entry.recid(fqid1);
                int projId2 = entry.projid(fqid2);
                int entryId2 = entry.recid(fqid2);
                // If in the same project, then just
                // compare the entry ids. Otherwise
                // compare the creation dates.
                return (projId1 == projId2) ? Integer.compare(entryId1, entryId2) : getEntryDate(projId1,
                    entryId1).compareTo(getEntryDate(projId2, entryId2));
            }
        }
    };

    /**
     * Project attribute that modProject sets from the text after the colon in its "project:anonid"
     * argument.
     */
    public static final String ATTR_ANONYMOUSID = "anonid";

    public void flushmailheader() throws IOException {
        mailheader.flush();
    }

    public void check_meta_version() throws IOException {
        RandomAccessFile ra = null;
        try {
            // failed starts true and is cleared only when every nested check passes: the leading
            // int 1, the -1 marker, the four bytes 'M', 'e', 't', 'a' and a version equal to
            // Version. A mismatch at any level keeps the exception.
            boolean failed = true;

            ra = new RandomAccessFile(tsiDb.iodriver.construct_dbpath("meta_meta", ".data"), "r");

            if (ra.readInt() == 1) {
                if (ra.readInt() == -1) {
                    byte[] vsig = new byte[4];
                    ra.read(vsig);
                    if (vsig[0] == 'M' && vsig[1] == 'e' && vsig[2] == 't' && vsig[3] == 'a') {
                        failed = !(ra.readInt() == Version);
                    } else {
                        failed = true;
                    }
                }
            }
            ra.close();

            if (failed) {
                throw new CannotInitializeException(
                    "This journal was last used with an earlier version of Traction.", true);
            }
        } catch (IOException e) {
            // On the error path the file is closed before the IOException, including an end of
            // file from a header shorter than 16 bytes, becomes the same
            // CannotInitializeException.
            if (ra != null) {
                ra.close();
            }
            throw new CannotInitializeException("Cannot read meta_meta.data to check version#.", true);
        }
    }

    /**
     * With Rebuild true, the version check is skipped, every index file is opened in rebuild mode,
     * the entry type file is recreated empty, and projects starts empty with dbDirty set so the
     * first update writes a full header. With Rebuild false, the stored state is read back. Nearly
     * every other method dereferences the index fields or projects, so this must run first.
     */
    public void init(boolean Rebuild) throws IOException {
        // Set before any callback is created, because the lockfn below passes myself to
        // projinfo.read.
        myself = this;
        if (!Rebuild) {
            check_meta_version();
        }
        meta_je = new idx_je("meta_je", Rebuild);
        meta_me = new idx_me("meta_me", Rebuild);
        meta_ri = new idx_ri("meta_ri", Rebuild);
        mailheader = new trie("mailheader_trie", Rebuild);
        // On rebuild the new trie is flushed right after it is created, before any Message-ID has
        // been added to it.
        if (Rebuild) {
            flushmailheader();
        }
        pn = new pagename_ops();
        pn.init(Rebuild);

        // These four files are opened in their own try block so that a missing one is reported as
        // a journal from an earlier version instead of as a plain FileNotFoundException.
        try {
            meta_ca = new idx_me("meta_ca", Rebuild);
            meta_gje = new idx_gje("meta_gje", this, Rebuild);
            meta_usr = new idx_etyp("meta_usr", Rebuild);
            meta_etyp = new idx_etyp("meta_etype", Rebuild);
        } catch (FileNotFoundException e) {
            Debug.logWarning(Debug.journal, "Journal last used with an earlier version");
            throw new CannotInitializeException("This journal was last used with an earlier version of TeamPage.",
                true);
        }

        entrytype_lookup = new HashMap<String, Integer>();
        typefname = tsiDb.iodriver.construct_dbpath(TYPE_FNAME, WORD_EXT);
        // The label histories start empty with their written-size marks at 0; on a normal start
        // the callback below fills them from meta_ca and moves the marks to the loaded sizes.
        catadds = new ArrayList();
        lastaddneedfullwrite = false;
        lastaddsize = catadds.size();
        catsubs = new ArrayList();
        lastsubsize = catsubs.size();
        effectdates = new ArrayList();
        lasteffdate = effectdates.size();

        File f = new File(typefname);
        if (!Rebuild) {
            idx_meta meta_meta = new idx_meta("meta_meta", Rebuild);
            meta_meta.read(1, null);
            // The lockfn parses block 1 in exactly the order update writes it: marker, signature,
            // version, four int counters, finalMsgPos, lastFtBuild, project count, projects, label
            // histories, attributes, authentication data, and then the global entry list from
            // meta_gje.
            meta_meta.lock(new datamgr() {
                @Override
                public void lockfn(datamgr dm, Object o) throws IOException {
                    int version = dm.getInt();

                    byte[] vsig = new byte[4];
                    dm.get(vsig);
                    // Both the -1 marker and the 'Meta' signature must be present before the
                    // version number is even looked at.
                    if (version != -1 || !(vsig[0] == 'M' && vsig[1] == 'e' && vsig[2] == 't' && vsig[3] == 'a')) {
                        throw new CannotInitializeException(
                            "This journal was created with a pre-release or earlier version of Traction TeamPage.",
                            true);
                    }
                    version = dm.getInt();
                    // A stored version below Version and one above it both stop startup, with
                    // different messages.
                    if (version < Version) {
                        throw new CannotInitializeException(
                            "This journal was last used with an earlier version of Traction TeamPage.", true);
                    }
                    if (version != Version) {
                        throw new CannotInitializeException(
                            "This journal was last used with a NEWER version of Traction TeamPage.", true);
                    }
                    nextMetaId = dm.getInt();
                    nextPageNameId = dm.getInt();
                    nextJePageNameId = dm.getInt();
                    entryTypeId = dm.getInt();
                    finalMsgPos = dm.getLong();
                    lastFtBuild = dm.getInt();

                    int numproj = dm.getInt();

                    projects = new ArrayList<projinfo>(numproj);

                    // Each projinfo reads its own part from the same file at the current position,
                    // so the count read just before must match the number of projects that were
                    // written.
                    for (int i = 0; i < numproj; i++) {
                        projects.add(projinfo.read(myself, ((datafile) dm).getBRAF(), i));
                    }
                    // The block numbers 1 and 4 match the ones update writes to. Setting the marks
                    // to the loaded sizes makes the next update append only items added after this
                    // point.
                    meta_ca.read(1, catadds);
                    lastaddsize = catadds.size();

                    meta_ca.read(4, catsubs);
                    lastsubsize = catsubs.size();
                    attributes = servutils.readAttributes(attributes, ((datafile) dm).getBRAF());

                    // Note the authentication info
                    tsiDb.Passwd.load(((datafile) dm).getBRAF());

                    // Filled after the projects, because each global entry is read with this
                    // object passed to idx_gje.
                    meta_gje.read(0, global_je);

                }
            }, null);
            meta_meta.close();
            // If the entry type file is missing, an empty one is created, since loadentrytypes
            // opens it read-only and would fail otherwise.
            if (!f.exists()) {
                BufferedRandomAccessFile fd = new BufferedRandomAccessFile(typefname, "rw");
                fd.close();
            }
            loadentrytypes();
        } else {

            // We are rebuilding to create the files.
            // The flushes later on will complete this
            f.delete();
            // The type file is recreated empty; during the rebuild addEntry assigns new ids to
            // entry types as it meets them, because entrytype_lookup is also empty.
            BufferedRandomAccessFile fd = new BufferedRandomAccessFile(typefname, "rw");
            fd.close();
            // Makes the first update write the project count, the attributes and the
            // authentication data into the fresh header.
            dbDirty = true;
            idx_meta meta_meta = new idx_meta("meta_meta", Rebuild);
            meta_meta.close();
            projects = new ArrayList<projinfo>(1);
        }

    }

    // Here we manually initialize each project.
    public final void initProjects(JournalRequest_ jreq) throws IOException {
        // changed becomes true as soon as there is at least one project; doinitprojentry only
        // writes anything for projects without entries, but every project is re-sorted and all
        // entry indexes are then rewritten through updateJe(null).
        boolean changed = false;
        for (int i = 0; i < projects.size(); i++) {
            projinfo pi = projects.get(i);

            doinitprojentry(-1, (short) i, pi, jreq);
            changed = true;
            pi.dosort();
        }
        if (changed) {
            updateJe(null);
        }
    }

    // Write a dummy entry in this file.
    private void writedummyentry(int userid, short pid, String pname) {
        // Posts an entry holding a single "-" item through tsiDb.postRecord. Both callers follow
        // it with an admin "excise <project>0" command.
        entry msg = entry.newEntry(userid, 0, 0, 0);
        msg.setMsgDate(new Date());
        item nitem = new item(msg);
        nitem.setText("-");
        msg.appendItemRaw(nitem);
        tsiDb.postRecord(msg, pid, 0, null, null);
    }

    // Project entry 0 set up for old projects.
    private void doinitprojentry(final int userid, final short pid, projinfo pi, JournalRequest_ jreq)
        throws IOException {

        // Does nothing for a project that already has entries. Otherwise it writes the dummy entry
        // and then either excises record 0 and posts the initial entry described by the project's
        // template, when the project has an init_proj_entry attribute, or excises record 0 and
        // appends that admin command on its own.
        int initialProjectEntryNumber = 0; // first entry in the project

        // If we have no entries in the project
        if (pi.journal_ptrs.size() == 0) {

            // Write a dummy entry in this file.
            writedummyentry(userid, pid, pi.name);

            entry msg = entry.newEntry(userid, 0, 0, 0);
            msg.initPrepend();
            msg.setMsgDate(new Date());

            // Will apply the initial entry values here.

            if (pi.attributes.get("init_proj_entry") != null) {
                // The excise command and the project record that modProject writes share msg's
                // prepend buffer, which is attached to the initial entry posted below.
                tsiDb.doAdmin(msg, msg.getPrepend(), "excise " + pi.name + "0", jreq);
                modProject(msg.getPrepend(), pi.name + ":", null);
                ProjectTemplate.InitialEntry initialEntry = new ProjectTemplate.InitialEntry();
                // The project's prop store is paired with its attributes as a put view, and
                // NewProject_ uses it together with initialEntry before the content, author,
                // properties and type are applied.
                final PropStore2 asPropStore = new GetPutPropStore(pi.getPropStore(), pi.attrsAsPutProperty());
                NewProject_.setInitialEntryProperties(asPropStore, initialEntry);

                item nitem = new item(msg);
                nitem.setText(initialEntry.content);
                msg.appendItemRaw(nitem);

                // The template's author replaces userid only when that id resolves to a name that
                // is not built in.
                if (tsiDb.Passwd.getUsernameNonBuiltIn(initialEntry.authorUserId, null) != null) {
                    msg.setUserId(initialEntry.authorUserId);
                }

                HashMap<String, String> propertyMap = new HashMap<String, String>(initialEntry.entryProperties);

                // defaultentrystyle only fills entry_style when the template's properties did not
                // already set it.
                String defaultEntryStyle = pi.attributes.get("defaultentrystyle");
                if (defaultEntryStyle != null) {
                    if (!propertyMap.containsKey("entry_style")) {
                        propertyMap.put("entry_style", defaultEntryStyle);
                    }
                }

                if (initialEntry.customEntryType != null) {
                    msg.setEntryTypeString(PropertyPackerUtil.unpackMultiLineString(initialEntry.customEntryType));
                }

                EntryProperties props = msg.getEntryProperties();
                props.setPropertyMap(propertyMap);
                msg.setEntryProperties(props);

                // Write out the entry
                tsiDb.postRecord(msg, pid, 0, null, null);
            } else {
                // Excise entry #0
                tsiDb.doAdmin(msg, msg.getPrepend(), "excise " + pi.name + initialProjectEntryNumber, jreq);
                // No entry is posted on this path, so the prepend buffer holding the excise
                // command is written as an admin record of its own.
                tsiDb.appendAdmin(msg.getUserId(), msg.getMsgDate(), msg.getPrepend());
            }
        }
    }

    public void writeInitialEntry(final int userid, final String pname, JournalRequest_ jreq) throws IOException {
        // Find the index for the projects;
        short pid;
        // An unknown name leaves findIndex at NOT_FOUND, which stays -1 after the cast to short,
        // and the method then does nothing.
        if ((pid = (short) findIndex(TYPE_PROJECT, 0, pname)) != NOT_FOUND) {
            projinfo pi = projects.get(pid);
            // Write a dummy entry in this file.
            writedummyentry(userid, pid, pi.name);
            entry msg = entry.newEntry(userid, 0, 0, 0);
            msg.initPrepend();
            msg.setMsgDate(new Date());
            // Excise entry #0
            tsiDb.doAdmin(msg, msg.getPrepend(), "excise " + pi.name + 0, jreq);
            dbDirty = true;
            tsiDb.appendAdmin(msg.getUserId(), msg.getMsgDate(), msg.getPrepend());
            updateJe(null);
        }
    }

    public static final void clearJournalEntryCache() {
        journal_entry.uncache();
    }

    // Get a new meta id; ids are handed out with a gap between them.
    static synchronized int getNewMetaId() {
        // Returns the current counter and advances it by 17 under the class lock, so concurrent
        // callers of this method get distinct ids. Example: starting at 1, calls return 1, 18 and
        // 35; the advanced value is saved by the next update.
        int ret = tsiDb.Meta.nextMetaId;
        tsiDb.Meta.nextMetaId += 17;
        return ret;
    }

    // Get a new journal entry page name id; ids are handed out with a gap between them.
    static synchronized int getNewJePnId() {
        // Same scheme with a step of 4: starting at 1, calls return 1, 5 and 9.
        int ret = tsiDb.Meta.nextJePageNameId;
        tsiDb.Meta.nextJePageNameId += 4;
        return ret;
    }

    /**
     * Ignored while tsiDb.Meta is not yet set.
     */
    public static synchronized void setfinalMsgPos(long pos) {
        if (tsiDb.Meta != null) {
            tsiDb.Meta.finalMsgPos = pos;
        }
    }

    /**
     * Marks every current global entry as already handled by the fulltext build without indexing
     * it.
     */
    void clear_ftdirty() {
        lastFtBuild = global_je.size();
    }

    private ArrayList getGlobalAdds() {
        return catadds;
    }

    private ArrayList getGlobalSubs() {
        return catsubs;
    }

    /**
     * False when fulltext rebuilding is switched off in tsiDb, or when lastFtBuild already equals
     * the number of global entries.
     */
    protected final synchronized boolean needsFtUpdate() {
        if (!tsiDb.rebuildFtsearch) {
            return false;
        }
        if (lastFtBuild == global_je.size()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Registers the work with the shutdown operations tracker and reports its end in the finally
     * block. If notifyStart refuses, nothing is indexed and lastFtBuild keeps its value, so a
     * later call covers the same range.
     */
    protected synchronized void makeFtCurrent(JournalRequest_ jreq, boolean printStatus,
        RebuildIndicesProgress progress) throws IOException {
        if (!needsFtUpdate()) {
            return;
        }

        if (!Engine.shutdown.getOperationsTracker().indexUpdate().notifyStart()) {
            // We're shutting down or something.  Drop the update.
            return;
        }

        try {
            makeFtCurrent_(jreq, global_je.size(), printStatus, progress);
        } finally {
            Engine.shutdown.getOperationsTracker().indexUpdate().notifyEnd();
        }
        if (printStatus) {
            System.err.println("done.");
        }
    }

    /**
     * Indexes global_je entries from lastFtBuild up to numgje. lastFtBuild advances after each
     * entry, so a break for shutdown leaves it at the first entry not yet processed. Hidden
     * entries and superseded revisions are skipped. update then saves lastFtBuild and the fulltext
     * tables are flushed.
     */
    private synchronized void makeFtCurrent_(JournalRequest_ jreq, long numgje, boolean printStatus,
        RebuildIndicesProgress progress) throws IOException {

        // The fulltext entry format is set on jreq.copy() rather than on the caller's request
        // object.
        jreq = (JournalRequest_) jreq.copy();
        jreq.setEntryFormat(Journal_.NATIVE_FTBUILD_ENTRY_FORMAT);

        // Roll forward from lastFtBuild and index each record
        int pcts[] = new int[4];
        // pcts[0] carries the percentage passed to ConsoleUtil.progress; the other slots keep the
        // values set here.
        pcts[0] = 0;
        pcts[1] = NOT_FOUND;
        pcts[2] = 0;
        pcts[3] = 2000;
        Date startTime = new Date();
        Date date_arr[] = new Date[2];
        date_arr[0] = startTime;
        date_arr[1] = startTime;

        long endpos = numgje;
        long start = lastFtBuild;

        RebuildIndicesProgress.Phase ftBuildPhase = null;
        // Slot 1 of the progress phases is replaced by a fulltext phase whose total is numgje.
        if (progress != null) {
            ftBuildPhase = new RebuildIndicesProgress.Phase("Fulltext index", "recs", endpos);
            progress.phases.set(1, ftBuildPhase);
        }

        while (lastFtBuild < numgje) {
            if (progress != null) {
                ftBuildPhase.setCompleted(lastFtBuild);
            }
            try {
                if (Engine.shutdown.inShutdown()) {
                    break;
                }

                try {
                    entry ne = entry.getEntry(global_je.get(lastFtBuild).fqid, 18, null);

                    // We skip hidden entries.
                    if (!ne.isHidden()) {
                        // Also we skip over any corrected message.
                        int coridx = ne.getCorrection();
                        // An entry is indexed when it has no correction, when its stored
                        // correction index is not above its own record id, or when it is the
                        // current published revision. Example: record 5 whose correction is 9 is
                        // skipped unless it is the current published one.
                        if ((coridx == -1) || (coridx <= ne.getMessageId()) || ne.isCurrentPublished()) {
                            tsiDb.addToftindex(jreq, ne);

                            if (printStatus) {
                                // start is the first value of lastFtBuild and the loop only runs
                                // while lastFtBuild is below numgje, so endpos - start is positive
                                // here. Example: start 100, endpos 300 and lastFtBuild 150 give
                                // 25.
                                pcts[0] = (int) (((lastFtBuild - start) * 100) / (endpos - start));
                                ConsoleUtil.progress(pcts, date_arr);
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // ignore bad entries
                    Debug.logSevere(e, "The record at " + lastFtBuild + " could not be added to the fulltext index");
                }
            } catch (EntryOutOfRangeException e) {
                // An out-of-range entry aborts the whole update as a TractionRuntimeException, and
                // lastFtBuild stays at the failing position.
                Debug.err.println("\n\nFullText table update failed.");
                throw new TractionRuntimeException(e);
            }

            // Advanced whether the entry was indexed, skipped or failed with a RuntimeException,
            // so one bad entry cannot hold the loop on the same position.
            lastFtBuild++;
        }
        if (progress != null) {
            ftBuildPhase.setCompleted(lastFtBuild);
        }
        if (printStatus) {
            pcts[0] = 100;
            ConsoleUtil.progress(pcts, date_arr);

            System.err.print("\n\n\nWriting fulltext tables....");
        }
        // update writes the new lastFtBuild into the meta_meta header before the fulltext tables
        // are flushed.
        update(Meter.journalMetaUpdateFulltext);
        tsiDb.Ftsearch.flush(true);
    }

    public synchronized long getfinalMsgPos() {
        return finalMsgPos;
    }

    // Construct the path for the project properties file.
    private String getPathToProjectPropFile(TsiDbProject project) {
        // A null project selects the journal-wide Journal.properties; a project uses its safe file
        // name plus ".prop". Both files sit in the current journal directory.
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().getPath() + File.separator
            + (project == null ? "Journal.properties" : project.toSafeFileName() + ".prop");
    }

    private String getCommentForProjectPropFile(TsiDbProject project) {
        return "Project Properties for " + project.getName() + " (id=" + project.getId() + ")";
    }

    private static final TsiDbAtomFactory atoms() {
        return TsiDbAtomUtil.atoms();
    }

    /**
     * "*GLOBAL*" maps to the global project, and an unknown name to the invalid project. A null
     * name is passed on as an empty string, which findIndex reports as not found.
     */
    public TsiDbProject getProjectForName(String name) {
        if ("*GLOBAL*".equals(name)) {
            return TsiDbProject.global();
        }

        final int id = findProjectIndex(StringUtils.defaultString(name));
        if (id == -1) {
            return TsiDbProject.invalid();
        } else {
            return TsiDbProject.forProjInfo(id, projects.get(id).name);
        }
    }

    public TsiDbProject getProjectForId(int id) {
        // Id -126 maps to the global project, the same result getProjectForName gives for
        // "*GLOBAL*". Any other id outside 0 to size-1 gives the invalid project.
        if (id == -126) {
            return TsiDbProject.global();
        }

        if (id < 0 || id >= projects.size()) {
            return TsiDbProject.invalid();
        } else {
            return TsiDbProject.forProjInfo(id, projects.get(id).name);
        }
    }

    /**
     * Returns the labels (AKA 'category node names') in the project with the given {@code projectId} that currently
     * exist in the journal, except the plain "response" name.
     * <p>
     * <em>IMPORTANT:</em> This returns all known names, regardless of their type (AKA 'category node type'). This
     * means that names such as "response:comments" (that represent 'field' labels) are returned as well.
     *
     * @param projectId a project id
     * @return the project labels that exist in the journal
     */
    public List<TsiDbLabelName> getProjectCats(int projectId) {
        // An id outside the project list gives an empty, unmodifiable list.
        if (projectId < 0 || projectId >= projects.size()) {
            return Collections.emptyList();
        } else {
            final List<TsiDbLabelName> ret = new ArrayList<>();
            // Label ids pack the project id into the high 16 bits and the position in cat_ptrs
            // into the low 16. localCatId also advances for the skipped "response" node, so the
            // ids keep matching positions. Example: project 2, position 5 gives 131077.
            final int baseCatId = projectId << 16;
            int localCatId = 0;
            for (ref_node rn : projects.get(projectId).cat_ptrs) {
                if (!RESPONSE.equals(rn.ref_name)) {
                    final int catId = baseCatId | localCatId;
                    ret.add(new TsiDbLabelName(catId));
                }
                localCatId++;
            }
            return ret;
        }
    }

    /**
     * Copies raw values from each project's .prop file into its attributes, then from
     * Journal.properties into the journal attributes. Keys found in a file overwrite the stored
     * ones, and other keys are kept. A null instance, possible because the files are not required,
     * skips that file.
     */
    public void loadProps() throws IOException {
        // Now load the project specific tables
        final int numproj = projects.size();
        for (int i = 0; i < numproj; i++) {
            projinfo pi = projects.get(i);
            final TsiDbProject project = TsiDbProject.forProjInfo(i, pi.name);
            final PropertiesGetPutProperty sp = PropertiesGetPutProperty.createInstance(
                //
                getPathToProjectPropFile(project),
                //
                getCommentForProjectPropFile(project), //
                false, // /not required
                false); // /not sorted
            if (sp == null) {
                continue;
            }
            for (final String keynm : sp.getPropertyNames()) {
                final String valnm = sp.getRaw(keynm);
                pi.attributes.put(keynm, valnm);
            }
        }

        final PropertiesGetPutProperty sp = PropertiesGetPutProperty.createInstance(//
            getPathToProjectPropFile(null), // global properties file
            "Journal.properties", // actual name
            false, // /not required
            false); // /not sorted

        if (sp != null) {
            for (final String keynm : sp.getPropertyNames()) {
                final String valnm = sp.getRaw(keynm);
                attributes.put(keynm, valnm);
            }
        }

    }

    /**
     * Passes each project's label names to RsProcessor, one list per label type, with each name's
     * active state taken from its ref_node. sorted_cats and type_names are walked in step, so
     * type_names must have at least as many elements as sorted_cats.
     */
    public void loadrs() throws IOException {
        // Now load the project specific tables for RS..
        final int numproj = projects.size();
        boolean projActive = false;
        for (int i = 0; i < numproj; i++) {
            projinfo pi = projects.get(i);
            projActive = pi.isActive();
            Iterator<ArrayList<String>> it = pi.sorted_cats.iterator();
            Iterator<String> nt = pi.type_names.iterator();
            while (it.hasNext()) {
                Vector<RsListEntry> v = new Vector<RsListEntry>();
                ArrayList<String> nextv = it.next();
                Iterator<String> it1 = nextv.iterator();
                String dbtype = nt.next();
                // Only "topic" names are used without a type prefix
                final boolean prependpart = !(dbtype.equals("topic"));
                while (it1.hasNext()) {
                    // We need the flags as well..
                    boolean isActive = true;
                    final String catname = it1.next();
                    // Example: type "question" with name "q1" is looked up as "question:q1", while
                    // type "topic" with name "q1" is looked up as "q1".
                    final ref_node rn = findRefNode(TYPE_CATEGORY,
                        findIndex(TYPE_CATEGORY, i, prependpart ? dbtype + ":" + catname : catname));
                    // A name without a ref_node is reported as active.
                    if ((rn != null) && ((rn.flags & NODE_ACTIVE) == 0)) {
                        isActive = false;
                    }
                    RsListEntry le = new RsListEntry(catname, isActive);
                    v.add(le);
                }
                RsProcessor.setListInit(pi.name, dbtype, v, projActive);
            }
        }
    }

    /**
     * Times update() with the given meter; the meter is ended even when update throws.
     */
    public synchronized void update(Meter useMeter) throws IOException {
        long meter = useMeter.start();
        try {
            update();
        } finally {
            useMeter.end(meter);
        }
    }

    /**
     * Rewrites block 1 of meta_meta in the layout init reads, appends new label history to
     * meta_ca, and flushes the other index files. If flush_updateje is set, it also rewrites the
     * journal entry indexes. dbDirty is read once when the callback starts and cleared after
     * everything is written.
     */
    public synchronized void update() throws IOException {
        idx_meta meta_meta = new idx_meta("meta_meta", false);
        meta_meta.write(1, 1, 4, null, false);

        meta_meta.lock(new datamgr() {
            @Override
            public void lockfn(datamgr dm, Object o) throws IOException {

                // save decides the dirty-only parts: the project count, what projinfo.write
                // receives as its flag, the attributes and the authentication data.
                boolean save = dbDirty;
                dm.putInt(-1);
                dm.put((byte) 'M');
                dm.put((byte) 'e');
                dm.put((byte) 't');
                dm.put((byte) 'a');
                dm.putInt(Version);
                dm.putInt(nextMetaId);
                dm.putInt(nextPageNameId);
                dm.putInt(nextJePageNameId);
                dm.putInt(entryTypeId);
                dm.putLong(finalMsgPos);
                dm.putInt(lastFtBuild);

                int numproj = projects.size();

                // If it has changed
                if (save) {
                    dm.putInt(numproj);
                }

                for (int i = 0; i < numproj; i++) {
                    projinfo pi = projects.get(i);
                    pi.write(myself, ((datafile) dm).getBRAF(), i, save);

                }

                // Flush out all the changed entries
                journal_entry.flushDirty();

                // Now flush out the individual guys

                int sz = catadds.size();
                ArrayList v;

                // Only items added since the last write are appended. After a correction insert
                // lowered lastaddsize, the whole list is written without appending instead.
                // Example: 12 items with lastaddsize 10 write items 10 and 11.
                if (sz > lastaddsize) {
                    if (lastaddneedfullwrite) {
                        v = catadds;
                    } else {
                        v = new ArrayList(catadds.subList(lastaddsize, sz));
                    }

                    meta_ca.write(1, v.size(), meta_me.computeBlockSize(), v, !lastaddneedfullwrite);
                    lastaddsize = sz;
                    lastaddneedfullwrite = false;
                }
                sz = catsubs.size();
                // catsubs only grows at its end, so its new items are always appended.
                if (sz > lastsubsize) {
                    v = new ArrayList(catsubs.subList(lastsubsize, sz));
                    meta_ca.write(4, v.size(), meta_me.computeBlockSize(), v, true);
                    lastsubsize = catsubs.size();
                }

                if (save) {
                    servio sb = new servio();
                    servutils.writeAttributes(sb, attributes);
                    ((datafile) dm).getBRAF().write(sb.getData());

                    // Note the authentication info
                    tsiDb.Passwd.write(((datafile) dm).getBRAF());

                }

                meta_me.flush();
                meta_ri.flush();
                meta_ca.flush();

            }
        }, null);

        meta_usr.flush();
        meta_etyp.flush();

        // Write out to the backing file
        meta_meta.flush();
        meta_meta.close();

        pn.flush();

        // Pending journal entry rewrites, requested by publish, hide or lock processing or by
        // checkForUpdate, run here after the header is on disk, and the request is then cleared.
        if (flush_updateje) {
            updateJe(null);
            flush_updateje = false;
        }
        dbDirty = false;
    }

    /**
     * Rewrites each project's journal_ptrs to meta_je in full. With msg null, all of global_je is
     * rewritten to meta_gje; otherwise only msg's own journal_entry is appended to it. The three
     * files are flushed before the excised entries are emptied.
     */
    public void updateJe(entry msg) throws IOException {
        // Now flush out all the dirty journal entries
        int numproj = projects.size();
        for (int pid = 0; pid < numproj; pid++) {
            projinfo pi = projects.get(pid);
            // Flush out each project pointers to journal entries;
            meta_je.write(pid, pi.journal_ptrs.size(), meta_je.computeBlockSize(), pi.journal_ptrs, false);
        }
        ArrayList gje_vec;
        boolean gje_append;
        // The append form adds one record for msg's fqid to whatever meta_gje already holds.
        if (msg == null) {
            gje_vec = global_je;
            gje_append = false;
        } else {
            gje_vec = new ArrayList();
            gje_vec.add(getJournalEntry(msg.getFqid()));
            gje_append = true;
        }

        meta_gje.write(0, gje_vec.size(), meta_gje.computeBlockSize(), gje_vec, gje_append);

        meta_je.flush();
        meta_gje.flush();
        meta_me.flush();

        // We can now get rid of these entries in the cache, since they
        // are now persistent
        for (int i = 0; i < excised_je.size(); i++) {
            excised_je.get(i).empty();
        }
        excised_je.clear();
    }

    /**
     * Catches up with entries appended to the journal file after finalMsgPos. tsiDb.Rebuild
     * replays them from curpos, then the file's end position is stored and update saves it
     * together with the entry indexes. Returns true only when something was replayed. The journal
     * file is closed on every path.
     */
    public final synchronized boolean checkForUpdate(JournalRequest_ jreq) throws IOException,
        RebuildIndicesException {
        dbdriver Journalf = null;

        try {
            Journalf = tsiDb.iodriver.getJournalFd(false);

            long curpos = getfinalMsgPos();
            long updatepos = Journalf.getfinalMsgPos();
            Debug.journal.println("checkForUpdate = ", Long.valueOf(curpos), " ", Long.valueOf(updatepos));

            if (curpos < updatepos) {
                tsiDb.Rebuild(jreq, Journalf, curpos, tsiDb.rebuildFtsearch, true);
                setfinalMsgPos(updatepos);
                flush_updateje = true;

                update();

                return true;
            }
            return false;
        } finally {
            if (Journalf != null) {
                Journalf.close();
            }
        }
    }

    /**
     * Number of records in the project, which is also the id the next entry will get. Returns -1
     * only when there are no projects at all; proj_id is not range checked.
     */
    public int getLastIndex(int proj_id) {
        if (projects.size() == 0) {
            return -1;
        }
        projinfo pi = projects.get(proj_id);
        return pi.journal_ptrs.size();
    }

    /**
     * True for 0 <= index < the project's record count, and false for every index when there are
     * no projects.
     */
    public boolean isValidIndex(int proj_id, int index) {
        if ((index < 0) || (projects.size() == 0)) {
            return false;
        }
        projinfo pi = projects.get(proj_id);
        if (index < pi.journal_ptrs.size()) {
            return true;
        }
        return (index < pi.journal_ptrs.size());
    }

    /**
     * creationDate is held in milliseconds and wrapped in a new Date; an unknown project id gives
     * null.
     */
    public Date getProjectCreationDate(int pj) {
        if ((pj >= 0) && (pj < projects.size())) {
            projinfo pi = projects.get(pj);
            return new Date(pi.creationDate);
        }
        return null;
    }

    public int getProjectCreatedBy(int pj) {
        if ((pj >= 0) && (pj < projects.size())) {
            projinfo pi = projects.get(pj);
            return pi.createdBy;
        }
        return -1;
    }

    /**
     * Checks both the project part and the record part of the fqid against the current lists.
     */
    public boolean checkValidFqid(long fqid) {
        int pj = entry.projid(fqid);
        int messid = entry.recid(fqid);
        if ((pj >= 0) && (pj < projects.size())) {
            projinfo pi = projects.get(pj);
            if ((messid >= 0) && (messid < pi.journal_ptrs.size())) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * With no entries both date getters fall back to the current time.
     */
    public Date getFirstEntryDate() {
        return global_je.size() > 0 ? global_je.get(0).msgDate : new Date();
    }

    public Date getLastEntryDate() {
        return (lastEntryDate != null) ? lastEntryDate : new Date();
    }

    /**
     * One past the last valid journal index, usable as an exclusive upper bound.
     */
    public int getLastJournalIndex() {
        return global_je.size();
    }

    /**
     * Binary search for the index of the entry with date dt.
     *
     * @param v the list to search in
     * @param dt the desired date
     * @param dir if >=0, take the exact or next later entry, otherwise take the nearest one if dt isn't exact.
     */
    private int searchind(ArrayList<? extends HasMsgDate> v, Date dt, int dir) {
        // Returns the insertion point: the index of an entry with exactly dt, or else the first
        // entry with a later date. For dir < 0 the result is -1 when dt is after every entry; for
        // dir >= 0 it may be v.size(). Example with dates 10, 20, 30: dt 25 gives 2 in both modes,
        // while dt 35 gives -1 for dir -1 and 3 for dir 1. An empty list gives -1.
        int u, l = 0;
        int sz = v.size();
        if (sz == 0) {
            return -1;
        }

        u = sz;
        // binary search for a message with date = dt
        int idx = 0;
        while (l < u) {
            idx = (l + u) / 2;

            int comparison = dt.compareTo(v.get(idx).getMsgDate());
            if (comparison < 0) {
                u = idx;
            } else if (comparison <= 0) {
                return idx;
            } else {
                l = idx + 1;
            }
        }
        if (dir < 0) {
            // The loop ended after narrowing from above, so idx already is the insertion point;
            // otherwise l = idx + 1 is.
            if (idx == u) {
                return idx;
            }
            return (l < sz ? l : -1);
        } else {
            if (dt.after(v.get(idx).getMsgDate())) {
                idx++;
            }
            return idx;

        }

    }

    /**
     * Converts the date range of sr into a range of global journal indexes.
     */
    public final void cvtDate2JournalInd(daterange sr) {
        // Produces a half-open range [startind, stopind) over global_je. When the start date is
        // after every entry, startind takes stopind, which is then global_je.size(), giving an
        // empty range. An empty journal gives 0 to 0.
        sr.startind = searchind(global_je, sr.retdate[0], -1);
        sr.stopind = searchind(global_je, sr.retdate[1], 1);

        if ((sr.startind == NOT_FOUND) || (sr.stopind == NOT_FOUND)) {
            if (sr.stopind != NOT_FOUND) {
                sr.startind = sr.stopind;
            } else {
                sr.stopind = 0;
                sr.startind = 0;
                return;
            }
        }

    }

    /**
     * @throws EntryOutOfRangeException if journalIndex is beyond the end of the journal.
     */
    public final long cvtJournalIndex2FqMessId(int journalIndex) throws EntryOutOfRangeException {
        // Indexes at or past the end raise EntryOutOfRangeException carrying the last valid index.
        if (journalIndex < global_je.size()) {
            return global_je.get(journalIndex).fqid;
        } else {
            throw new EntryOutOfRangeException(journalIndex, global_je.size() - 1);
        }
    }

    /**
     * Splits the fqid into project and record id. Bad ids surface as IndexOutOfBoundsException,
     * which several callers turn into EntryOutOfRangeException.
     */
    journal_entry getJournalEntry(long messid) {
        projinfo pi = projects.get(entry.projid(messid));
        return (pi.journal_ptrs.get(entry.recid(messid)));
    }

    /**
     * Returns the correction index stored for the given entry, or -1 if there is none.
     *
     * @throws EntryOutOfRangeException if messid is beyond the end of journal.
     */
    public int getCorrectionIndex(long messid, RequestContext reqc) throws EntryOutOfRangeException {
        // Returns the correction field stored on this record itself, not the one on its head.
        try {
            journal_entry je = getJournalEntry(messid);
            return je.correction;
        } catch (IndexOutOfBoundsException e) {
            throw new EntryOutOfRangeException(entry.recid(messid), this.getLastIndex(entry.projid(messid)) - 1);
        }
    }

    /**
     * Returns the stored request code of the record.
     */
    public int getEntryType(long messid) {
        journal_entry je = getJournalEntry(messid);
        return je.request;
    }

    /**
     * Adds messid and, if it is a correction, the entry it corrects to v, skipping ids already in h.
     *
     * @param messid the FqMessId to start from
     */
    public void addCorrectionHeads(long messid, List<Long> v, Hashtable<Long, Long> h) {

        // add the starting journal entry if not already present
        Long l = Long.valueOf(messid);
        // h carries the ids already added across calls, so each id appears in v once.
        if (h.get(l) == null) {
            v.add(l);
            h.put(l, l);
        }

        // add the head as well (if present)
        journal_entry je = getJournalEntry(messid);
        // Request 3 marks a correction, whose refId is the record it corrects in the same project.
        if (je.request == 3) {
            l = Long.valueOf(entry.fqid(entry.projid(messid), je.refId));
            if (h.get(l) == null) {
                v.add(l);
                h.put(l, l);
            }
        }
    }

    /**
     * This will find the author of a particular message.
     *
     * @param fqid The fqid of the entry
     *
     * @return the user id of the author of this message.
     */
    public int getAuthor(long fqid) throws EntryOutOfRangeException {
        // An out-of-range record is reported with the last valid record id of its project.
        try {
            return getJournalEntry(fqid).userId;
        } catch (IndexOutOfBoundsException e) {
            throw new EntryOutOfRangeException(entry.recid(fqid), this.getLastIndex(entry.projid(fqid)) - 1);
        }
    }

    /**
     * The project name followed by the record id; for example project "Alpha" record 12 gives
     * "Alpha12", the same form used in the excise commands above.
     */
    public String makeEntryName(long messid) {
        projinfo pi = projects.get(entry.projid(messid));
        return (pi.name + Integer.toString(entry.recid(messid)));
    }

    public final Date getEntryDate(long fqmessid) {
        return getEntryDate(entry.projid(fqmessid), entry.recid(fqmessid));
    }

    public final Date getEntryDate(int proj_id, int record) {
        projinfo pi = projects.get(proj_id);
        journal_entry je = pi.journal_ptrs.get(record);
        return je.msgDate;
    }

    // Symbol Management Routines
    public static void writeProjectEntry(servio sb, short pid, int flags, String name, Hashtable attrs) {
        // Project record of type 1 in the layout load reads back: short id, int flags, name line,
        // then the attribute table.
        sb.writeshort((short) 1); // type
        sb.writeshort(pid);
        sb.writeint(flags);
        sb.writestringUTF8(name);
        sb.writestringUTF8("\n");
        servutils.writeAttributes(sb, attrs);
    }

    /**
     * Expires the entry's cached content, sets bit 1 in its flags, runs the hide path for it and
     * queues it in excised_je for updateJe to empty. A null journal_entry is only logged.
     */
    void flushEntry(entry msg, long fqid) throws EntryOutOfRangeException, IOException {
        journal_entry je = getJournalEntry(fqid);
        if (je != null) {
            je.expireCachedContent();
            je.flags |= 1;

            process_hidden(msg, je, true);

            excised_je.add(je);
        } else {
            Debug.err.println("Cannot flush tid " + fqid);
        }
    }

    void removeCachedFqid(long fqid) {
        journal_entry je = getJournalEntry(fqid);
        je.expireCachedContent();
    }

    /**
     * str has the form "project:anonid", where the part after the first colon may be empty.
     * Example: "Alpha:" names project Alpha and leaves its anonymous id alone, while "Alpha:x7"
     * also sets anonid to x7. An unknown project is created at the end of the project list.
     */
    public void modProject(servio sb, String str, entry msg) {
        boolean isCreating = false;

        int ind;
        // str must contain a colon; without one indexOf gives -1 and substring throws.
        String proj = str.substring(0, ind = str.indexOf(":"));

        // Statements below handle Block Anonymous Posting.
        String anonid = null;
        if (ind + 1 < str.length()) {
            anonid = str.substring(ind + 1);
        }

        int pid;
        if ((pid = findIndex(TYPE_PROJECT, 0, proj)) == NOT_FOUND) {// existing
            // project?
            addSymbol(TYPE_PROJECT, 0, proj, 0, true, false);
            pid = findIndex(TYPE_PROJECT, 0, proj);
            isCreating = true;
        }
        projinfo pi = projects.get(pid);

        // Only a new project gets flags 0 and, when msg is given, its creation date and creator.
        if (isCreating) {
            pi.flags = 0;
            if (msg != null) {
                pi.creationDate = msg.getMsgDate().getTime();
                pi.createdBy = msg.getUserId();
            }
        }
        if (anonid != null) {
            setProjectAttributes((short) pid, ATTR_ANONYMOUSID, anonid);
        }

        dbDirty = true;

        // We give the option to input a null object for sb
        if (sb != null) {
            writeProjectEntry(sb, (short) pid, pi.flags, proj, pi.attributes);
            // For a new project, label records go into sb in three groups. The defaults of type
            // index 0 are created and then have NODE_ACTIVE cleared, because open is false. Every
            // type name from index 1 on is created with NODE_ACTIVE and NODE_TYPE set. Each of
            // those types' defaults, qualified through RsProcessor.fq_cat, is created and then has
            // NODE_ACTIVE cleared.
            if (isCreating) {
                for (int j = 0; j < NewProjectRecordProcessor.DEFAULT_LABEL_NAMES_FOR_NEW_PROJECT[0].length; ++j) {
                    setCatState(sb, (short) pid, NewProjectRecordProcessor.DEFAULT_LABEL_NAMES_FOR_NEW_PROJECT[0][j],
                        false, NODE_ACTIVE, false);
                }
                for (int i = 1; i < RsProcessor.TYPE_NAMES.length; i++) {
                    setCatState(sb, (short) pid, RsProcessor.TYPE_NAMES[i], true, NODE_ACTIVE | NODE_TYPE, false);
                }
                for (int i = 1; i < RsProcessor.TYPE_NAMES.length; i++) {
                    for (int j = 0; j < NewProjectRecordProcessor.DEFAULT_LABEL_NAMES_FOR_NEW_PROJECT[i].length; ++j) {
                        setCatState(sb, (short) pid, RsProcessor.fq_cat(
                            NewProjectRecordProcessor.DEFAULT_LABEL_NAMES_FOR_NEW_PROJECT[i][j], i), false,
                            NODE_ACTIVE, false);
                    }
                }
                // A failed save is only logged; the project stays created in memory.
                try {
                    update(Meter.journalMetaUpdateAddOrModifyProject);
                    loadrs();
                } catch (IOException e) {
                    e.printStackTrace(Debug.journal);
                    Debug.err.println("Error in writing out metasyms db");
                }
            }
        }

    }

    public int getNumProjects() {
        return projects.size();
    }

    public int countActiveProjects() {
        int ret = 0;
        int sz = projects.size();
        for (int i = 0; i < sz; i++) {
            projinfo pi = projects.get(i);
            if (pi.isActive()) {
                ret++;
            }
        }

        return ret;
    }

    /**
     * Element 0 counts active projects and element 1 inactive ones.
     */
    public int[] getProjectCount() {
        int[] ret = new int[2];

        int sz = projects.size();
        for (int i = 0; i < sz; i++) {
            projinfo pi = projects.get(i);
            if (pi.isActive()) {
                ret[0]++;
            } else {
                ret[1]++;
            }
        }
        return ret;
    }

    /**
     * Runs update_publishje with the given flag on every non-hidden record of the project, then
     * asks the next update to rewrite the entry indexes.
     */
    private void setpjpublished(projinfo pi, short pjid, int flag) // 1 = published 0 = not published
        throws IOException {
        // We go through all of the entries and update their publish state.
        try {
            int sz = pi.journal_ptrs.size();
            long fqid;
            for (int i = 0; i < sz; i++) {
                fqid = entry.fqid(pjid, i);
                journal_entry je = getJournalEntry(fqid);
                if (!(je.isHidden())) {
                    update_publishje(fqid, flag);
                }
            }
        } catch (EntryOutOfRangeException e) {
            // Not expected.
        }
        // Set the flag so the journal entries get written out later
        flush_updateje = true;
    }

    /**
     * Runs under the tsiDb class lock, so project flag changes, publishing and saving the
     * properties do not interleave with other code holding that lock. An unknown project name does
     * nothing.
     */
    public void setProjectInfo(servio sb, String proj, ProjFlags flags) throws IOException {
        short pid;

        synchronized (tsiDb.class) {
            if ((pid = (short) findIndex(TYPE_PROJECT, 0, proj)) != NOT_FOUND) {
                // Changes project status
                projinfo pi = projects.get(pid);
                long oldflags = pi.flags;

                if (flags != null) {
                    // Packs ProjFlags into pi.flags: bit 1 when inactive, 2 when view generation
                    // is off, 4 when entry is off, 8 when moderated. Example: active, views on,
                    // entry off and not moderated gives 4.
                    pi.flags = ((flags.isActive() ? 0 : 1) | (flags.getViewGenerationEnabled() ? 0 : 2)
                        | (flags.getEntryEnabled() ? 0 : 4) | (flags.isModerated() ? 8 : 0));

                }

                // When draft publishing is on and none of the 0x38 bits were set in the old flags,
                // every visible entry is marked published. An IOException there is dropped and the
                // rest of the method still runs.
                if ((pi.getpublishalg() != 0) && ((oldflags & 0x38L) == 0L)) {
                    try {
                        setpjpublished(pi, pid, 1);
                    } catch (IOException e) {
                    }
                }
                // The bare ":" suffix keeps modProject from changing the anonymous id. It writes
                // the project record into sb and sets dbDirty before the properties file is saved.
                modProject(sb, proj + ":", null);
                saveProps(pid);
            }
        }
    }

    /**
     * Writes a properties file built only from the attribute table, since the instance starts from
     * an empty Properties; entries with a null key or value are skipped. A negative id selects
     * Journal.properties and the journal attributes.
     */
    private void saveProps(short projectId) throws IOException {

        Hashtable attr = null;
        PropertiesGetPutProperty sp = null;

        if (projectId >= 0) {
            final TsiDbProject project = atoms().getProject(projectId);
            projinfo pi = projects.get(projectId);

            sp = PropertiesGetPutProperty.createInstance(new Properties(), getPathToProjectPropFile(project),
                //
                getCommentForProjectPropFile(project));
            attr = pi.attributes;
        } else {
            // Global options saved to a single place for the journal
            sp = PropertiesGetPutProperty.createInstance(new Properties(), getPathToProjectPropFile(null),
                // Globals
                "Journal.properties", false);
            attr = attributes;
        }

        if (attr != null) {
            for (final Enumeration en = attr.keys(); en.hasMoreElements();) {
                final String s1 = (String) en.nextElement();
                final String s2 = (String) attr.get(s1);
                if (s1 != null && s2 != null) {
                    sp.putProperty(s1, s2);
                }
            }
            sp.save();
        }
    }

    /**
     * Returns the projinfo held in the list itself; edits made through it do not set dbDirty.
     */
    public projinfo getProjectAttributes(short projid) {
        return projects.get(projid);
    }

    /**
     * The returned view reads the live attribute table at each call and unpacks each value from
     * its packed multi-line form.
     */
    public GetProperty2 getJournaledAttributes() {
        return new GetProperty2() {
            @Override
            public String getProperty(String name) {
                if (attributes == null) {
                    return null;
                }
                Object ret = attributes.get(name);
                if (ret == null) {
                    return null;
                } else {
                    return PropertyPackerUtil.unpackMultiLineString(ret.toString());
                }
            }

            @Override
            public String[] getPropertyNames() {
                if (attributes == null) {
                    return new String[0];
                }
                return attributes.keySet().toArray(new String[attributes.size()]);
            }
        };
    }

    /**
     * Removes all journaled attributes from memory. This is needed when creating a new journal.
     */
    public void clearJournaledAttributesInPreparationForNewJournalCreation() {
        attributes.clear();
    }

    public boolean isDraftPublishEnabled(short proj_id) {
        projinfo pi = projects.get(proj_id);
        return pi.getpublishalg() != 0;
    }

    int getPublishAlg(short projid) {
        projinfo pi = projects.get(projid);
        return pi.getpublishalg();
    }

    /**
     * A negative proj_id reads the journal attributes; a null attr gives null.
     */
    public String getProjectAttributes(short proj_id, String attr) {
        if (attr == null) {
            return null;
        }
        if (proj_id >= 0) {

            projinfo pi = projects.get(proj_id);
            if (pi.attributes == null) {
                return null;
            } else {
                return Objects.toString(pi.attributes.get(attr), null);
            }
        } else {
            return Objects.toString(attributes.get(attr), null);
        }
    }

    /**
     * Per-project names come back as a copy, the journal-wide names as the live key set of
     * attributes.
     */
    public Set<String> getProjectAttributeNames(short proj_id) {
        if (proj_id >= 0) {
            projinfo pi = projects.get(proj_id);
            if (pi.attributes == null) {
                return null;
            } else {
                return new HashSet<String>(pi.attributes.keySet());
            }
        } else {
            return attributes.keySet();
        }
    }

    public int getProjectFlags(short proj_id) {
        projinfo pi = projects.get(proj_id);
        return (pi.flags);
    }

    /**
     * Return true if the indicated project is not deleted.
     *
     * @return true if the indicated project is not deleted.
     */
    public boolean isProjectActive(short proj_id) {
        // Bit 1 is the one setProjectInfo sets for an inactive project.
        return ((getProjectFlags(proj_id) & 1) == 0);
    }

    /**
     * Tests the view generation flag of the indicated project.
     *
     * @param proj_id the id of the project to check
     * @return true if the view generation flag (2) is not set.
     */
    @Deprecated
    public boolean isProjectViewDisabled(short proj_id) {
        return ((getProjectFlags(proj_id) & 2) == 0);
    }

    /**
     * Return true if the indicated project only allows read access.
     *
     * @param proj_id the id of the project to check
     * @return true if the indicated project only allows read access.
     */
    @Deprecated
    public boolean isProjectReadOnly(short proj_id) {
        return ((getProjectFlags(proj_id) & 4) != 0);
    }

    /**
     * A negative proj_id edits the journal attributes, and a null value removes the key. Only
     * dbDirty is set here; the properties file is written by saveProps.
     */
    public void setProjectAttributes(short proj_id, String attr, String value) {
        Hashtable attrib;
        if (proj_id >= 0) {
            projinfo pi = projects.get(proj_id);
            attrib = pi.attributes;
        } else {
            attrib = attributes;
        }
        if (value != null) {
            attrib.put(attr, value);
        } else {
            if (attrib != null) {
                attrib.remove(attr);
            }
        }

        dbDirty = true;

    }

    /**
     * Unknown or negative label ids count as inactive.
     */
    public boolean getCatActive(int catid) {
        ref_node rn = findRefNode(TYPE_CATEGORY, catid);
        if (rn == null) {
            return false;
        } else {
            return ((rn.flags & NODE_ACTIVE) != 0);
        }
    }

    /**
     * Topic labels are looked up by their bare name, labels of other types as "type:name".
     */
    private final String getCatNameForCatAttributes(final LabelNameField lnf) {
        return LabelType.TOPIC.equals(lnf.getEffectiveType()) ? lnf.name : LabelType.fromString(lnf.typeName) + ":"
            + lnf.name;
    }

    /**
     * Only the active status in the change is applied, and a label that cannot be found is
     * ignored. A label state record goes into sb only when the flag actually changes, while
     * dbDirty is set whenever a status was given.
     */
    public void setCatAttributes(short proj_id, final LabelNameSettingsChangeRecord change, servio sb) {
        final String catname = getCatNameForCatAttributes(change.target);
        int idx = findIndex(TYPE_CATEGORY, proj_id, catname);
        ref_node rn = findRefNode(TYPE_CATEGORY, idx);
        if (rn == null) {
            return;
        }

        // The local class reads rn, idx and sb from the enclosing method, which is why they are
        // not reassigned after this point.
        class Local {
            /**
             * Sets or unsets the NODE_ACTIVE flag depending on the value of {@code setActive}.
             */
            private void setOrUnsetActiveFlag(boolean setActive) {
                if (setActive) {
                    // Set active flag
                    if ((rn.flags & NODE_ACTIVE) == 0) {
                        rn.flags |= NODE_ACTIVE;
                        writecatstate(sb, idx, rn);
                    }
                } else {
                    // Unset active flag
                    if ((rn.flags & NODE_ACTIVE) != 0) {
                        rn.flags &= ~NODE_ACTIVE;
                        writecatstate(sb, idx, rn);
                    }
                }
            }
        }
        Local common = new Local();

        if (change.newActiveStatus != null) { // 'newActiveStatus' field is set
            final boolean setActive = change.newActiveStatus.booleanValue();
            common.setOrUnsetActiveFlag(setActive);
            dbDirty = true;
        }
    }

    /**
     * Caches ent.clone() on the record's journal_entry. An out-of-range record becomes
     * EntryOutOfRangeException; a clone failure leaves the cache as it was.
     */
    public void setMetaCache(long id, entry ent) throws EntryOutOfRangeException {
        projinfo pi = projects.get(entry.projid(id));
        try {
            journal_entry je = pi.journal_ptrs.get(entry.recid(id));
            je.setCache(id, (entry) ent.clone());
        } catch (IndexOutOfBoundsException e) {
            throw new EntryOutOfRangeException(entry.recid(id), this.getLastIndex(entry.projid(id)) - 1);
        } catch (CloneNotSupportedException e) {
        }
    }

    /**
     * Builds an entry from the stored journal_entry of (proj_id, record). When bit 1 of rf is set
     * and the record is its own head with a correction, the revision to show replaces it: the
     * published one when publishing is on and the request is not in draft preview, else the latest
     * correction. Flags are then set: 64 on a current draft that is not hidden, 32 on the
     * published or current revision, and 16 when publishing is off.
     */
    entry getEntry(int proj_id, int record, int rf, RequestContext reqc) throws EntryOutOfRangeException {

        projinfo pi = null;
        journal_entry je = null;
        journal_entry headje = null;

        try {
            pi = projects.get(proj_id);
        } catch (IndexOutOfBoundsException e) {
            throw new EntryOutOfRangeException();
        }

        try {
            je = pi.journal_ptrs.get(record);
        } catch (IndexOutOfBoundsException e) {
            throw new EntryOutOfRangeException(record, this.getLastIndex(proj_id) - 1);
        }

        entry ne = entry.newEntry(je.userId, je.request, je.refId, rf);
        ne.setProjectId(proj_id);
        ne.setMessageId(record);

        int currec = record;
        boolean iscurdraft = false;
        ne.setRequestedId(record);

        boolean pjpublish = (pi.getpublishalg() != 0);

        je.fillentry(ne);

        TsiDbProject sdkpj = atoms().getProject(proj_id);
        TsiDbTractionId sdkid = atoms().getEntryId(sdkpj, record);

        // Since we support corrections, the physically retrieved entry might be out of date.
        // Check the correction flag and use the correction when it exists.

        headje = getJournalEntry(findOriginal(entry.fqid(proj_id, record)));

        // Example: head 5 with correction 9 and published 7, publishing on and no preview; record
        // 7 is served and currec becomes 7.
        if (((rf & 1) != 0) && (headje.fqid == je.fqid) && (je.correction != -1)) {
            if (reqc != null && pjpublish && !reqc.isDraftPreviewMode(sdkpj, sdkid)) {
                if (je.published != -1) {
                    // found a published entry, so return it
                    je = pi.journal_ptrs.get(currec = je.published);
                } else {
                    // No published entry found; serve the requested one.
                    currec = record;
                    je = pi.journal_ptrs.get(record);

                    if (!je.isPublished()) {
                        iscurdraft = true;
                    }
                }
            } else {
                // Serve the latest correction.
                je = pi.journal_ptrs.get(currec = je.correction);

                if (!je.isPublished()) {
                    iscurdraft = true;
                }
            }

            // Fill in the data with the corrected data
            ne.resetFlag();
            // The flags from the first fill were reset just before, and the data is refilled from
            // the chosen revision. The message id becomes that revision's record while the
            // requested id stays record.
            je.fillentry(ne);
            ne.setMessageId(currec);
            ne.setNumItems(je.numItems);
            ne.setUserId(je.userId);
            ne.setRequest(je.request);
            ne.setRefId(je.refId);

        }

        if (pjpublish) {
            if (!je.isPublished()) {

                // Decide whether this unpublished entry is the current draft.
                if (headje.correction != -1) {
                    // If its the correction already selected, then process this.
                    if (currec == headje.correction) {
                        iscurdraft = true;
                    }
                } else {
                    if (je.fqid == headje.fqid) {
                        // its the head and not published
                        iscurdraft = true;
                    }
                }
                if (iscurdraft && !je.isHidden()) {
                    ne.setFlag(64);
                }
            }
            if (currec == headje.published) {
                ne.setFlag(32);
            }

        } else {
            // Without publishing a record is current (flag 32) when it has no correction, or when
            // it is the head's latest correction.
            ne.setFlag(16);

            if (je.correction != -1) {
                if (currec == headje.correction) {
                    ne.setFlag(32);
                }
            } else {
                ne.setFlag(32);
            }

        }

        return ne;
    }

    /**
     * Same range rule as cvtDate2JournalInd, applied to one project's journal_ptrs, so the indexes
     * are record ids of that project.
     */
    public void cvtDate2Ind(int proj_id, daterange sr) {
        projinfo pi = projects.get(proj_id);

        sr.startind = searchind(pi.journal_ptrs, sr.retdate[0], -1);
        sr.stopind = searchind(pi.journal_ptrs, sr.retdate[1], 1);

        if ((sr.startind == NOT_FOUND) || (sr.stopind == NOT_FOUND)) {
            if (sr.stopind != NOT_FOUND) {
                sr.startind = sr.stopind;
            } else {
                sr.stopind = 0;
                sr.startind = 0;
                return;
            }
        }

    }

    /**
     * Narrowed to short, so NOT_FOUND stays -1.
     */
    public short findProjectIndex(String proj) {
        return (short) findIndex(TYPE_PROJECT, 0, proj);
    }

    public int findCategoryIndex(short proj, String cat) {
        return findIndex(TYPE_CATEGORY, proj, cat);
    }

    /**
     * Cache of the exact name strings findIndex has resolved to project ids. Lookups ignore case,
     * so "alpha" and "Alpha" are cached as two keys for the same id.
     */
    private final Map<String, Integer> project2id = new ConcurrentHashMap<>();

    static final boolean doItemLevel = true;

    public static final int FQ_PROJ = 1;

    public static final int FQ_TYPE = 2;

    public static final int FINDENTRY_LASTEDIT = 1;

    public static final int FINDENTRY_ALLEDITS = 2;

    /**
     * For projects, a cached exact match comes first, then a case-insensitive scan that caches its
     * hit. For labels, a leading ":project:" prefix switches the project, and the rest is looked
     * up lowercased in cat_hash and packed with the project. Example: ":Alpha:question:q1", where
     * Alpha is project 2 and the node sits at position 5, gives 131077. Null or empty names give
     * NOT_FOUND.
     */
    public int findIndex(final int dbtype, int proj_id, final String origstr) {
        // Search for a symbol by name. A ":project:" prefix on a category name selects the project.

        String str = origstr;
        int upperwd = proj_id << 16;

        if ((str == null) || str.length() == 0) {
            return NOT_FOUND;
        }
        switch (dbtype) {
        case TYPE_PROJECT:
            final Integer match = project2id.get(str);
            if (match != null) {
                return match.intValue();
            }

            for (int i = 0; i < projects.size(); i++) {
                projinfo pi = projects.get(i);
                if (str.equalsIgnoreCase(pi.name)) {
                    project2id.put(str, i);
                    return i;
                }
            }
            break;
        case TYPE_CATEGORY:
        case TYPE_NODE: {
            if (str.charAt(0) == ':') {
                int ind = str.indexOf(":", 1);
                if (ind == -1) {
                    return NOT_FOUND;
                }
                if ((proj_id = findIndex(TYPE_PROJECT, 0, str.substring(1, ind))) == NOT_FOUND) {
                    return NOT_FOUND;
                }
                upperwd = proj_id << 16;
                str = str.substring(ind + 1);
            }

            // proj_id must be a valid project index at this point; it is not range checked here.
            projinfo pi = projects.get(proj_id);
            ref_node rn = pi.cat_hash.get(str.toLowerCase());
            if (rn == null) {
                return NOT_FOUND;
            }
            return (pi.cat_ptrs.indexOf(rn) | upperwd);
        }
        default:
            break;
        }
        return NOT_FOUND;
    }

    // DbCache Lookup
    public ref_node findRefNode(int dbtype, int index) {
        // Splits a label id into project (high 16 bits) and position (low 16 bits). Negative ids
        // and positions past the list give null; dbtype is not used.
        int newproj = index >> 16;
        int ind = index & 0xFFFF;
        if (index < 0) {
            return null;
        }
        projinfo pi = projects.get(newproj);
        if (ind >= pi.cat_ptrs.size()) {
            return (null);
        }
        return pi.cat_ptrs.get(ind);
    }

    public final String findProjectSymbol(int projid) {
        return findSymbol(TYPE_PROJECT, 0, projid);
    }

    public final String findCategorySymbol(int projid, int index) {
        return findSymbol(TYPE_CATEGORY, projid, index);
    }

    /**
     * Inverse of findIndex. A label from a project other than proj_id comes back with a
     * ":project:" prefix, so findIndex can resolve the result again from any project.
     */
    public String findSymbol(int dbtype, int proj_id, int index) {
        String pj = null;

        if (index < 0) {
            return null;
        }

        switch (dbtype) {
        case TYPE_PROJECT:
            if (index >= projects.size()) {
                return null;
            }
            projinfo pi = projects.get(index);
            return pi.name;
        case TYPE_CATEGORY: {
            int nproj_id = index >> 16;
            if (nproj_id != proj_id) {
                pj = ":" + findSymbol(TYPE_PROJECT, nproj_id, nproj_id) + ":";
            }

            ref_node rn = findRefNode(TYPE_CATEGORY, index);
            if (pj == null) {
                return rn.ref_name;
            }
            return pj + rn.ref_name;
        }
        case TYPE_NODE: {
            int nproj_id = index >> 16;
            if (nproj_id != proj_id) {
                pj = ":" + findSymbol(TYPE_PROJECT, nproj_id, nproj_id) + ":";
            }
            ref_node rn = findRefNode(TYPE_CATEGORY, index);
            if (pj == null) {
                return rn.ref_name.substring(rn.name_offset);
            }
            return pj + rn.ref_name.substring(rn.name_offset);
        }
        default:
            break;
        }
        return null;
    }

    /**
     * Collects label history items from recats dated within sr into h, keyed by label id, each
     * with a TreeMap from the meta_entry to its target. The scan starts at the first item on or
     * after the start date and stops at the first item after the end date, which relies on recats
     * being in date order. Hidden targets are dropped unless the request includes them, checkpj
     * limits targets to the marked projects when given, and a key already in a label's map keeps
     * its first value.
     */
    private void stripHash(Hashtable<Integer, Map<grammar, Long>> h, ArrayList<meta_entry> recats, daterange sr,
        boolean[] checkpj, boolean itemlevel, RequestContext reqc) {
        int imin;
        if ((imin = searchind(recats, sr.retdate[0], -1)) == NOT_FOUND) {
            return;
        }

        int imax = recats.size();
        boolean inchidden = reqc.includeHiddenArticles();

        for (int i = imin; i < imax; i++) {
            meta_entry me = recats.get(i);
            if (!(me.msgDate.before(sr.retdate[0]))) {
                if (me.msgDate.after(sr.retdate[1])) {
                    return;
                }
                long doid = me.getDOFqid();
                journal_entry je = getJournalEntry(doid);

                if ((inchidden || !je.isHidden())) {
                    if ((checkpj == null || checkpj[entry.projid(doid)])) {
                        Long l;

                        if (!itemlevel) {
                            l = Long.valueOf(doid);
                        } else {
                            // Item-level keys put the item id in the low 16 bits. Example: doid 7
                            // and item 3 give 7 * 65536 + 3 = 458755.
                            l = Long.valueOf(doid << 16 | me.getDOItemId());
                        }

                        Map<grammar, Long> sth;

                        // returns null if label is not in hash
                        if ((sth = h.get(me.getMisc())) == null) {

                            sth = new TreeMap<grammar, Long>();
                            sth.put(me, l);
                            h.put(me.getMisc(), sth);

                        } else if (sth.get(me) == null) {
                            sth.put(me, l);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces tm's contents with its entries whose value is among the targets of the label's
     * active items, for NET_ADD, or is not among them, for NET_SUB; any other state leaves tm
     * empty. itemlevel must match the key form tm was built with. An IOException from getNodes is
     * dropped.
     */
    public void removeInactive(Map<grammar, Long> tm, Integer inv, boolean itemlevel, int state) {
        ref_node rn = findRefNode(TYPE_CATEGORY, inv.intValue());
        ArrayList<ref_item> refvec = null;
        try {
            refvec = rn.getNodes(this);
        } catch (IOException e) {
        }
        int maxind = refvec.size();
        TreeMap<grammar, Long> ntm = new TreeMap<grammar, Long>();
        HashSet<Long> hs = new HashSet<Long>();

        ref_item ri;
        for (int i = 0; i < maxind; i++) {
            ri = refvec.get(i);
            if (ri.isActive()) {
                Long l = itemlevel ? Long.valueOf(ri.getTarget()) : Long.valueOf(ri.getTargetFqid());
                hs.add(l);
            }
        }

        Set<? extends grammar> kset = tm.keySet();
        Iterator<? extends grammar> it = kset.iterator();

        while (it.hasNext()) {
            grammar g = it.next();
            Long lv = tm.get(g);
            switch (state) {
            case LABEL_STATE_NET_ADD:
                if (hs.contains(lv)) {
                    ntm.put(g, lv);
                }
                break;
            case LABEL_STATE_NET_SUB:
                if (!hs.contains(lv)) {
                    ntm.put(g, lv);
                }
                break;
            case LABEL_STATE_ALL:
                break;
            default:
                break;
            }

        }
        tm.clear();
        tm.putAll(ntm);
    }

    /**
     * Collects label additions in range. When min is positive and fewer than min came back, the
     * history from the first entry date up to the range start is added to the same table and
     * appended to the response.
     */
    public static AddedRemovedResponse getEntriesLabelAdded(daterange range, List<Integer> catlist, int min, int max,
        RequestContext req) {
        Hashtable<Integer, Map<grammar, Long>> ht = new Hashtable<Integer, Map<grammar, Long>>();
        tsiDb.Meta.stripHash(ht, tsiDb.Meta.getGlobalAdds(), range, null, true, req);
        AddedRemovedResponse resp = new AddedRemovedResponse(ht, catlist, 0, true, min, max);
        if (min > 0 && resp.size() < min) {
            daterange dt = new daterange((short) 0);
            dt.retdate[0] = tsiDb.Meta.getFirstEntryDate();
            dt.retdate[1] = range.retdate[0];
            tsiDb.Meta.stripHash(ht, tsiDb.Meta.getGlobalAdds(), dt, null, true, req);
            resp.append(LABEL_STATE_ALL, true, min, max);
        }
        return resp;
    }

    /**
     * Same as getEntriesLabelAdded, using the label removed history.
     */
    public static AddedRemovedResponse getEntriesLabelRemoved(daterange range, List<Integer> catlist, int min, int max,
        RequestContext req) {
        Hashtable<Integer, Map<grammar, Long>> ht = new Hashtable<Integer, Map<grammar, Long>>();
        tsiDb.Meta.stripHash(ht, tsiDb.Meta.getGlobalSubs(), range, null, true, req);
        AddedRemovedResponse resp = new AddedRemovedResponse(ht, catlist, 0, true, min, max);
        if (min > 0 && resp.size() < min) {
            daterange dt = new daterange((short) 0);
            dt.retdate[0] = tsiDb.Meta.getFirstEntryDate();
            dt.retdate[1] = range.retdate[0];
            tsiDb.Meta.stripHash(ht, tsiDb.Meta.getGlobalSubs(), dt, null, true, req);
            resp.append(LABEL_STATE_ALL, true, min, max);
        }
        return resp;
    }

    /**
     * Label additions in range, filtered through LABEL_STATE_NET_ADD, with the same
     * earlier-history fallback for min.
     */
    public static AddedRemovedResponse getEntriesLabelAddedStillPresent(daterange range, List<Integer> catlist,
        int min, int max, RequestContext req) {
        Hashtable<Integer, Map<grammar, Long>> ht = new Hashtable<Integer, Map<grammar, Long>>();
        tsiDb.Meta.stripHash(ht, tsiDb.Meta.getGlobalAdds(), range, null, true, req);
        AddedRemovedResponse resp = new AddedRemovedResponse(ht, catlist, LABEL_STATE_NET_ADD, true, min, max);
        if (min > 0 && resp.size() < min) {
            daterange dt = new daterange((short) 0);
            dt.retdate[0] = tsiDb.Meta.getFirstEntryDate();
            dt.retdate[1] = range.retdate[0];
            tsiDb.Meta.stripHash(ht, tsiDb.Meta.getGlobalAdds(), dt, null, true, req);
            resp.append(LABEL_STATE_NET_ADD, true, min, max);
        }
        return resp;
    }

    /**
     * Label removals in range, filtered through LABEL_STATE_NET_SUB, with the same earlier-history
     * fallback for min.
     */
    public static AddedRemovedResponse getEntriesLabelRemovedNoLongerPresent(daterange range, List<Integer> catlist,
        int min, int max, RequestContext req) {
        Hashtable<Integer, Map<grammar, Long>> ht = new Hashtable<Integer, Map<grammar, Long>>();
        tsiDb.Meta.stripHash(ht, tsiDb.Meta.getGlobalSubs(), range, null, true, req);
        AddedRemovedResponse resp = new AddedRemovedResponse(ht, catlist, LABEL_STATE_NET_SUB, true, min, max);
        if (min > 0 && resp.size() < min) {
            daterange dt = new daterange((short) 0);
            dt.retdate[0] = tsiDb.Meta.getFirstEntryDate();
            dt.retdate[1] = range.retdate[0];
            tsiDb.Meta.stripHash(ht, tsiDb.Meta.getGlobalSubs(), dt, null, true, req);
            resp.append(LABEL_STATE_NET_SUB, true, min, max);
        }
        return resp;
    }

    /**
     * Returns a 16-slot array in which only slots 1 and 4 are filled: additions from catadds and
     * removals from catsubs.
     */
    public Hashtable<Integer, Map<meta_entry, Long>>[] findNewspageInfo(daterange sr, boolean itemlevel,
        RequestContext req) throws IOException {
        Hashtable[] rethash = new Hashtable[16];

        rethash[1] = new Hashtable<Integer, Map<meta_entry, Long>>();
        rethash[4] = new Hashtable<Integer, Map<meta_entry, Long>>();

        stripHash(rethash[1], catadds, sr, null, itemlevel, req);
        stripHash(rethash[4], catsubs, sr, null, itemlevel, req);

        return rethash;
    }

    // get a list of things that we have activity on between the dates specified in sr.
    private void filldata(Vector<String> cats, Vector<String> catlist, Vector<Integer> pids, Vector<String> basename,
        int pjid, boolean fq) {
        // Appends one row per label to three parallel vectors: display name, project id and base
        // name. With cats null every label of the project is used; otherwise only names that
        // resolve in it, and a name already starting with ":" is kept as given.
        projinfo pi = projects.get(pjid);
        if (cats == null) {
            Enumeration<ref_node> en = pi.cat_hash.elements();
            while (en.hasMoreElements()) {
                ref_node rn = en.nextElement();
                if (fq) {
                    catlist.add(":" + pi.name + ":" + rn.ref_name);
                } else {
                    catlist.add(rn.ref_name);
                }
                pids.add(Integer.valueOf(pjid));
                basename.add(rn.ref_name);
            }
        } else {
            Enumeration<String> en = cats.elements();
            while (en.hasMoreElements()) {
                String st = en.nextElement();
                if (findIndex(TYPE_CATEGORY, pjid, st) != NOT_FOUND) {
                    if (st.charAt(0) == ':') {
                        catlist.add(st);
                    } else if (fq) {
                        catlist.add(":" + pi.name + ":" + st);
                    } else {
                        catlist.add(st);
                    }
                    pids.add(Integer.valueOf(pjid));

                    basename.add(st);
                }
            }
        }
    }

    /**
     * Fills hitlist with one fqid list per row of catlist, in the same order. "response:" labels
     * go through findMetaRecords with verb 5, and other labels through findRecords on the base
     * name. catlist is cleared first.
     */
    public void findCategoryActivity(Set<String> projs, Vector<String> cats, daterange sr, boolean itemlevel,
        Vector<String> catlist, Vector<Vector<Long>> hitlist, RequestContext reqc) throws IOException {
        catlist.removeAllElements();
        Vector<Integer> pids = new Vector<Integer>();
        Vector<String> basename = new Vector<String>();

        if (projs == null) {
            for (int i = 0; i < projects.size(); i++) {
                filldata(cats, catlist, pids, basename, i, true);
            }
        } else {
            Iterator<String> iter = projs.iterator();
            // onlyone is true when projs has other than one element, and it becomes filldata's fq
            // flag, so names are project-qualified whenever the result can mix projects.
            boolean onlyone = (projs.size() != 1);
            while (iter.hasNext()) {
                int ind = findIndex(TYPE_PROJECT, 0, iter.next());
                if (ind != NOT_FOUND) {
                    filldata(cats, catlist, pids, basename, ind, onlyone);
                }
            }
        }
        for (int i = 0; i < catlist.size(); i++) {
            String st = catlist.elementAt(i);
            Integer ind = pids.elementAt(i);
            String base = basename.elementAt(i);

            Hashtable<Long, Long> h = new Hashtable<Long, Long>();
            Vector<Long> messlist = new Vector<Long>();

            if (st.startsWith("response:")) {
                findMetaRecords(5, ind.shortValue(), sr, findIndex(TYPE_CATEGORY, ind.shortValue(), st),
                    messlist, h);
            } else {
                findRecords(TYPE_CATEGORY, ind.shortValue(), base, sr, messlist, h, reqc);
            }
            hitlist.add(messlist);
        }

    }

    /**
     * For each group of label ids, counts the distinct fqids that carry any label of the group and
     * pass req.isWanted; each label's filtered hits are computed once and reused across groups.
     * Example: group {A, B}, where A hits x and y and B hits y and z, gives 3. A null labelIds
     * leaves counts untouched.
     */
    public void findCategoryActivity(int[][] labelIds, meta_request req, int[] counts) throws IOException {
        meta_request nmr = null;

        List<Long> messlist = new ArrayList<Long>();

        if (labelIds == null) {
            return;
        }

        // Each unique label appears in exactly one entry of 'hm_cats' (built as needed by the loop below; each
        // label id has the project id in the high 16 bits and the label index in the low 16 bits) to avoid
        // calling findRecords() over and over again for the same labels.
        final HashMap<Integer, List> hm_cats = new HashMap<Integer, List>();
        Hashtable ht_res = new Hashtable();

        for (int i = 0; i < labelIds.length; i++) {
            messlist.clear();
            ht_res.clear();
            for (int j = 0; j < labelIds[i].length; j++) {
                Integer catid = Integer.valueOf(labelIds[i][j]);

                List<Long> cntm;
                if ((cntm = hm_cats.get(catid)) == null) {
                    Vector<Long> cntm1;
                    Hashtable ht_res1;
                    cntm1 = new Vector<Long>();
                    ht_res1 = new Hashtable();
                    findRecords(TYPE_CATEGORY, (short) (labelIds[i][j] >> 16), labelIds[i][j] & 0x0000FFFF, req.dt,
                        cntm1, ht_res1, req.reqc);
                    ht_res1.clear();
                    cntm = new ArrayList<Long>();
                    for (Long la : cntm1) {
                        if (req.isWanted(la)) {
                            // filter out conditions that don't match
                            addid(cntm, ht_res1, la); // add to pending list
                        }
                    }
                    hm_cats.put(catid, cntm);
                }
                for (Long la : cntm) {
                    addid(messlist, ht_res, la); // add to pending list
                }
            }
            // counts must have at least labelIds.length elements.
            counts[i] = messlist.size();
        }
    }

    /**
     * Creates a project or a label. A label that already exists returns 0 without any change, and
     * a ":project:" prefix naming an unknown project, or an unsupported dbtype, returns -1. dosort
     * re-sorts the project's labels. save writes the state and reloads the RS lists, and a failed
     * save is only logged.
     */
    private int addSymbol(int dbtype, int proj_id, String str, int flags, boolean dosort, boolean save) {

        switch (dbtype) {

        case TYPE_PROJECT: {
            projinfo pi = new projinfo(str);
            projects.add(pi);
            // After appending, FastProjectSort is expired, the name is cached through findIndex,
            // and the permissions cache is given the new project count.
            FastProjectSort.expire();
            findIndex(TYPE_PROJECT, 0, str);

            TsiDbAdminFactory.getCurrentTsiDbJournalInfo().getPermissionsCache().setProjectMax(projects.size());
        }
            break;
        case TYPE_CATEGORY:
            if (findIndex(dbtype, proj_id, str) == NOT_FOUND) {

                if (str.charAt(0) == ':') {
                    int ind = str.indexOf(":", 1);
                    if (ind == -1) {
                        return -1;
                    }
                    if ((proj_id = findIndex(TYPE_PROJECT, 0, str.substring(1, ind))) == NOT_FOUND) {
                        return -1;
                    }
                    str = str.substring(ind + 1);
                }

                projinfo pi = projects.get(proj_id);
                ref_node rn = new ref_node(str, new Date(), -1, flags, -1); // new refnode.
                rn.add(this, pi, (short) proj_id);
                if (dosort) {
                    pi.dosort();
                }
            } else {
                return 0;
            }
            break;
        default:
            return -1;
        }

        dbDirty = true;

        if (save) {
            try {
                update(Meter.journalMetaUpdateAddSymbol);
                loadrs();
            } catch (IOException e) {
                e.printStackTrace(Debug.journal);
                Debug.err.println("Error in writing out metasyms db");
            }
        }
        return 0;
    }

    public void reSort() {
        for (int i = 0; i < projects.size(); i++) {
            projinfo pi = projects.get(i);
            pi.dosort();
        }

        try {
            update(Meter.journalMetaUpdateSortSymbols);
            loadrs();
        } catch (IOException e) {
            e.printStackTrace(Debug.journal);
            Debug.err.println("Error in writing out metasyms db");
        }
    }

    /**
     * Label record of type 2 as load reads it: packed id, flags, name line and an empty attribute
     * table. Example: pid 2, catid 5, an active type node gives id 131077 and flags 3.
     */
    public static void writenewcat(servio sb, short pid, short catid, String name, boolean isType, boolean isActive) {
        int flags = 0;
        if (isActive) {
            flags |= NODE_ACTIVE;
        }
        if (isType) {
            flags |= NODE_TYPE;
        }
        int idx = (pid << 16) | catid;

        sb.writeshort((short) 2); // type
        sb.writeint(idx);
        sb.writeint(flags);
        sb.writestringUTF8(name);
        sb.writestringUTF8("\n");
        Hashtable attr = new Hashtable();
        servutils.writeAttributes(sb, attr);
    }

    // Write the current state of the category node to the stream
    private void writecatstate(servio sb, int idx, ref_node rn) {
        // Same type 2 layout as writenewcat, but with the node's current flags, name and
        // attributes.
        sb.writeshort((short) 2); // type
        sb.writeint(idx);
        sb.writeint(rn.flags);
        sb.writestringUTF8(rn.ref_name);
        sb.writestringUTF8("\n");
        servutils.writeAttributes(sb, rn.attributes);
    }

    /**
     * idx must name an existing label; the record is only written when sb is given, but dbDirty is
     * always set.
     */
    public void setCatState(servio sb, int idx, int flag) {
        ref_node rn = findRefNode(TYPE_CATEGORY, idx);
        rn.flags |= flag;
        if (sb != null) {
            writecatstate(sb, idx, rn);
        }

        dbDirty = true;

    }

    public void unsetCatState(servio sb, int idx, int flag) {
        ref_node rn = findRefNode(TYPE_CATEGORY, idx);
        rn.flags &= ~flag;
        if (sb != null) {
            writecatstate(sb, idx, rn);
        }
        dbDirty = true;

    }

    // Set or clear a flag on the named category, creating it if needed
    public void setCatState(servio sb, short projectId, String cat, boolean open, int flag, boolean update) {
        // Creates the label when it is missing, with flag as its initial flags, then sets the flag
        // when open is true and clears it otherwise. Example: open false on a new label created
        // with NODE_ACTIVE ends with NODE_ACTIVE cleared.
        int idx;

        if ((idx = findIndex(TYPE_CATEGORY, projectId, cat)) == NOT_FOUND) {
            addSymbol(TYPE_CATEGORY, projectId, cat, flag, true, update);
            idx = findIndex(TYPE_CATEGORY, projectId, cat);
        }
        if (open) {
            setCatState(sb, idx, flag);
        } else {
            unsetCatState(sb, idx, flag);
        }
        dbDirty = true;

    }

    public ArrayList<TsiDbProject> getProjectList(ActiveStatusFilter statusFilter) {
        final ArrayList<TsiDbProject> list = new ArrayList<>();
        for (int i = 0; i < projects.size(); i++) {
            if (statusFilter.matches(projects.get(i).isActive())) {
                list.add(atoms().getProject(i));
            }
        }
        return list;
    }

    // Returns the names regardless of the active flag of the categories.
    public Vector<String> getListAll(String dbtype, int proj_id, int fqlevel) {
        // dbtype null lists project names: fqlevel 0 all, 1 active, -1 inactive. An empty dbtype
        // returns a copy of the project's type names. Any other dbtype lists that type's label
        // names regardless of active state, shaped by the FQ_PROJ and FQ_TYPE bits of fqlevel.
        if (dbtype == null) {
            Vector<String> list = new Vector<String>();
            for (int i = 0; i < projects.size(); i++) {
                projinfo pi = projects.get(i);

                if (fqlevel == 0) {
                    list.add(pi.name);
                } else if ((fqlevel == 1) && (pi.flags & 1) == 0) {
                    list.add(pi.name);
                } else if ((fqlevel == -1) && (pi.flags & 1) != 0) {
                    list.add(pi.name);
                }
            }
            return list;
        } else if (dbtype.equals("")) {
            return (Vector) projects.get(proj_id).type_names.clone();
        } else {
            ArrayList v;
            if ((v = projects.get(proj_id).type_hash.get(dbtype.toLowerCase())) == null) {
                return new Vector<String>();
            }
            String proj;
            proj = findSymbol(TYPE_PROJECT, proj_id, proj_id);

            Vector l = new Vector();
            Iterator it = v.iterator();
            String catname;
            String fqcatname;
            boolean prependpart = false;
            boolean isTopic = dbtype.equals("topic");
            if ((fqlevel & 2) != 0) {
                prependpart = !isTopic;
            }
            while (it.hasNext()) {
                catname = (String) it.next();
                // Example: dbtype "question", project Alpha, name "q1": fqlevel 2 gives
                // "question:q1", 3 gives ":Alpha:question:q1" and 1 gives ":Alpha:q1".
                fqcatname = isTopic ? catname : dbtype + ":" + catname;
                if (prependpart) {
                    catname = fqcatname;
                }
                if ((fqlevel & 1) != 0) {
                    catname = ":" + proj + ":" + catname;
                }
                l.add(catname);
            }

            return l;
        }
    }

    /**
     * With fq, names are project- and type-qualified.
     */
    public Vector<String> getList(String dbtype, int proj_id, boolean fq, boolean inactive) {
        // fq true sets both FQ_PROJ and FQ_TYPE.
        if (fq) {
            return getList(dbtype, proj_id, FQ_PROJ | FQ_TYPE, inactive);
        } else {
            return getList(dbtype, proj_id, 0, inactive);
        }
    }

    /**
     * Like getListAll but filtered. For dbtype null, projects with bit 1 set are listed only when
     * inactive is true and the others only when it is false, and labels are split the same way by
     * NODE_ACTIVE. With no projects an empty dbtype returns every RsProcessor type name.
     */
    public Vector<String> getList(String dbtype, int proj_id, int fqlevel, boolean inactive) {
        if (dbtype == null) {
            Vector list = new Vector();
            for (int i = 0; i < projects.size(); i++) {
                projinfo pi = projects.get(i);
                if ((pi.flags & 1) != 0) {
                    if (inactive) {
                        list.add(pi.name);
                    }
                } else {
                    if (!inactive) {
                        list.add(pi.name);
                    }
                }
            }
            return list;
        } else if (dbtype.equals("")) {

            if ((projects == null) || (projects.size() == 0)) {
                Vector ret = new Vector();
                for (int i = 0; i < RsProcessor.TYPE_NAMES.length; i++) {
                    ret.add(RsProcessor.TYPE_NAMES[i]);
                }
                return ret;
            } else {
                return new Vector(projects.get(proj_id).type_names);
            }
        } else {
            ArrayList v;
            if ((v = projects.get(proj_id).type_hash.get(dbtype.toLowerCase())) == null) {
                return new Vector();
            }
            String proj;
            proj = findSymbol(TYPE_PROJECT, proj_id, proj_id);
            if (proj == null) {
                return null;
            }
            Vector<String> l = new Vector<String>();
            Iterator it = v.iterator();
            String catname;
            String fqcatname;
            boolean prependpart = false;
            boolean isTopic = dbtype.equals("topic");
            if ((fqlevel & 2) != 0) {
                prependpart = !isTopic;
            }
            while (it.hasNext()) {
                catname = (String) it.next();
                fqcatname = isTopic ? catname : dbtype + ":" + catname;
                if (prependpart) {
                    catname = fqcatname;
                }
                // The node is looked up by the type-qualified name even when the name returned is
                // bare, and names without a node are left out.
                ref_node rn = findRefNode(TYPE_CATEGORY, findIndex(TYPE_CATEGORY, proj_id, fqcatname));
                if (rn != null) {
                    if (((rn.flags & NODE_ACTIVE)) != 0) {
                        if (!inactive) {
                            if ((fqlevel & 1) != 0) {
                                catname = ":" + proj + ":" + catname;
                            }
                            l.add(catname);
                        }
                    } else {
                        if (inactive) {
                            if ((fqlevel & 1) != 0) {
                                catname = ":" + proj + ":" + catname;
                            }
                            l.add(catname);
                        }
                    }
                }
            }

            return l;
        }
    }

    public Vector<String> getList(String dbtype, int proj_id, boolean fq) {
        return getList(dbtype, proj_id, fq, false);
    }

    /**
     * Collects the references of the given entry, restricted by the referenceTypes mask, into grammarList.
     *
     * @param fqmessid the entry
     * @param referenceTypes a mask of the verbs wanted
     * @param search_flags 1 for incoming references, 2 for outgoing references
     */
    public void getReferencesEntry(long fqmessid, int referenceTypes, int search_flags,
        Collection<grammar> grammarList, RequestContext reqc) throws IOException, EntryOutOfRangeException {

        // The result depends on which record is asked for: the head or a correction, and for a
        // correction whether bit 0x10000 of search_flags selects the revision's own outgoing list.
        entry msg;
        journal_entry hje;

        // Bit 0x400 is always cleared. Asking for any of 0x10000, 0x20000 or 0x40000 also turns on
        // bit 14, so verb 14 references are read and checkflag can report them as 16, 17 or 18.
        referenceTypes = referenceTypes & ~0x400;

        if ((referenceTypes & 0x70000) != 0) {
            referenceTypes |= 0x4000;
        }

        journal_entry je = getJournalEntry(fqmessid);
        je.loadReferences();
        // For a correction, or a head that has been corrected, incoming references come from the
        // head. With search_flags bit 0x10000, outgoing ones come from the requested revision's
        // own grammar list, and verb 3 links become edges between revisions; without it the head's
        // lists are used as they are.
        if ((je.correction != -1) || (je.request == 3)) {
            hje = getJournalEntry(findOriginal(fqmessid));
            if ((search_flags & 0x10000) != 0) {
                journal_entry fake = new journal_entry();
                fake.referencesIn = hje.referencesIn;
                msg = entry.getEntry(fqmessid, 0, reqc);
                fake.referencesOut = msg.getAppList();
                int recid = entry.recid(fqmessid);
                je = fake;
                if (je.referencesIn != null) {
                    for (int j = 0; j < 16; j++) {
                        int refval = referenceTypes & (1 << j);
                        if ((refval != 0) && (je.referencesIn[j] != null)) {
                            for (Iterator<grammar> it = je.referencesIn[j].iterator(); it.hasNext();) {
                                grammar me = it.next();
                                if (j == 3) {
                                    grammar me1 = null;
                                    long sfqid = me.getSourceFqid();
                                    // A verb 3 link whose source record is earlier than this
                                    // revision is reported, when bit 1 is set, as a grammar from
                                    // this revision to that source. A later source is reported,
                                    // when bit 2 is set, as a grammar from that source to this
                                    // revision.
                                    if (entry.recid(sfqid) < recid) {
                                        if ((search_flags & 1) != 0) {
                                            me1 = new grammar(fqmessid, (short) -1, me.getVerb(), sfqid,
                                                (short) -1, -1);
                                        }
                                    } else {
                                        if ((search_flags & 2) != 0) {
                                            me1 = new grammar(me.getSourceFqid(), (short) -1, me.getVerb(),
                                                fqmessid, (short) -1, -1);
                                        }
                                    }

                                    if (me1 != null) {
                                        grammarList.add(me1);
                                    }
                                } else {
                                    if ((search_flags & 1) != 0) {
                                        if (j == 14) {
                                            checkflag(grammarList, me, referenceTypes);
                                        } else {
                                            grammarList.add(me);
                                        }
                                    }
                                }
                            }
                            // When this verb bit is the only one requested, no later slot can
                            // match, so the scan stops.
                            if (refval == referenceTypes) {
                                break;
                            }
                        }
                    }
                }
                if (((search_flags & 2) != 0) && (je.referencesOut != null)) {
                    for (Iterator it = je.referencesOut.iterator(); it.hasNext();) {
                        grammar me = (grammar) it.next();
                        int vb = me.getVerb();
                        if (((1 << vb) & referenceTypes) != 0) {
                            if (vb != 3) {
                                if (vb == 14) {
                                    checkflag(grammarList, me, referenceTypes);
                                } else {
                                    grammarList.add(me);
                                }
                            }
                        }
                    }
                }
                return;
            } else {
                // Use the head entry's references
                je = hje;
            }
        }
        if (((search_flags & 2) != 0) && (je.referencesOut != null)) {
            for (Iterator it = je.referencesOut.iterator(); it.hasNext();) {
                grammar me = (grammar) it.next();
                int vb = me.getVerb();
                if (((1 << vb) & referenceTypes) != 0) {
                    if (vb == 14) {
                        checkflag(grammarList, me, referenceTypes);
                    } else {
                        grammarList.add(me);
                    }
                }
            }
        }
        if (((search_flags & 1) != 0) && (je.referencesIn != null)) {
            for (int j = 0; j < 16; j++) {
                int refval = referenceTypes & (1 << j);
                if ((refval != 0) && (je.referencesIn[j] != null)) {
                    for (Iterator<grammar> it = je.referencesIn[j].iterator(); it.hasNext();) {
                        grammar me = it.next();
                        if (j == 14) {
                            checkflag(grammarList, me, referenceTypes);
                        } else {
                            grammarList.add(me);
                        }

                    }
                    if (refval == referenceTypes) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reports a verb 14 reference under a verb chosen by the high 16 bits of its misc value: 1
     * gives 16 when 0x10000 is requested, 2 gives 17 for 0x20000, and 3 gives 18 for 0x40000. A
     * copy made with new grammar(me) gets the new verb; other values and bits not requested add
     * nothing.
     */
    private void checkflag(Collection grammarList, grammar me, int referenceTypes) {
        grammar addg = null;
        int misc = me.getMisc() >> 16;
        int vb = 0;
        if (misc == 1) {
            if ((referenceTypes & 0x10000) != 0) {
                addg = new grammar(me);
                vb = 16;
            }
        } else if (misc == 2) {
            if ((referenceTypes & 0x20000) != 0) {
                addg = new grammar(me);
                vb = 17;
            }
        } else if (misc == 3) {
            if ((referenceTypes & 0x40000) != 0) {
                addg = new grammar(me);
                vb = 18;
            }
        }
        if (addg != null) {
            addg.setVerb((short) vb);
            grammarList.add(addg);
        }
    }

    // Run a soft search here of the range of entries, see if they have any references at all.
    public boolean hasReferencesRange(int[] projid, daterange sr, int referenceTypes, int operatorFlags)
        throws IOException {
        // Stops at the first entry in range with a matching reference. operatorFlags 3 uses only
        // the stored grammarmask bits and loads nothing; otherwise bit 2 checks outgoing and bit 1
        // incoming references.
        int i;
        journal_entry je;

        referenceTypes &= ~0x400;

        boolean[] checkproj = new boolean[projects.size()];

        ArrayList jp;
        if ((jp = setuploop(projid, sr, checkproj)) == null) {
            return false;
        }
        int startind = sr.startind;
        int stopind = sr.stopind;

        for (i = startind; i < stopind; i++) {
            je = (journal_entry) jp.get(i);
            if (checkproj[entry.projid(je.fqid)] == false) {
                continue;
            }
            if (operatorFlags == 3) {
                if ((je.grammarmask & referenceTypes) != 0) {
                    return true;
                }
            } else {
                je.loadReferences();
                if (((operatorFlags & 2) != 0) && (je.referencesOut != null)) {
                    // 524287 has bits 0 through 18 set; with that mask any outgoing reference
                    // counts without looking at verbs.
                    if (referenceTypes == 524287) {
                        if (je.referencesOut.size() > 0) {
                            return true;
                        }
                    } else {
                        for (Iterator it = je.referencesOut.iterator(); it.hasNext();) {
                            meta_entry me = (meta_entry) it.next();
                            if (((1 << me.getVerb()) & referenceTypes) != 0) {
                                return true;
                            }
                        }
                    }
                }
                if (((operatorFlags & 1) != 0) && (je.referencesIn != null)) {
                    for (int j = 0; j < 16; j++) {
                        int refval = referenceTypes & (1 << j);
                        if ((refval != 0) && (je.referencesIn[j] != null)) {
                            if (je.referencesIn[j].size() > 0) {
                                return true;
                            }
                            if (refval == referenceTypes) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like hasReferencesRange, but every matching reference is added to g5. Incoming references
     * are grouped by verb slot, so the slot test already filters them by verb.
     */
    public void getReferencesRange(int[] projid, daterange sr, int referenceTypes, int operatorFlags, Collection g5)
        throws IOException {
        int i;
        journal_entry je;

        referenceTypes = referenceTypes & ~0x400;
        boolean[] checkproj = new boolean[projects.size()];

        ArrayList jp;
        if ((jp = setuploop(projid, sr, checkproj)) == null) {
            return;
        }

        int startind = sr.startind;
        int stopind = sr.stopind;

        for (i = startind; i < stopind; i++) {
            je = (journal_entry) jp.get(i);
            if (checkproj[entry.projid(je.fqid)] == false) {
                continue;
            }
            je.loadReferences();
            if (((operatorFlags & 2) != 0) && (je.referencesOut != null)) {
                for (Iterator it = je.referencesOut.iterator(); it.hasNext();) {
                    meta_entry me = (meta_entry) it.next();
                    if (((1 << me.getVerb()) & referenceTypes) != 0) {
                        g5.add(me);
                    }
                }
            }
            if (((operatorFlags & 1) != 0) && (je.referencesIn != null)) {
                for (int j = 0; j < 16; j++) {
                    int refval = referenceTypes & (1 << j);
                    if ((refval != 0) && (je.referencesIn[j] != null)) {
                        for (Iterator it = je.referencesIn[j].iterator(); it.hasNext();) {
                            meta_entry me = (meta_entry) it.next();
                            g5.add(me);
                        }
                        if (refval == referenceTypes) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the list to scan, either one project's journal_ptrs or global_je, sets sr to the
     * matching half-open index range, and marks the requested projects in checkproj. Returns null
     * when the list is empty or the start date is after every entry. Every id in projid must be
     * below projects.size().
     */
    private ArrayList setuploop(int projid[], daterange sr, boolean checkproj[]) {
        ArrayList jp;
        if (projid.length == 1) {
            // If we have only one project, then use exactly that...
            jp = projects.get(projid[0]).journal_ptrs;
        } else {
            jp = global_je;
        }
        if ((sr.startind = searchind(jp, sr.retdate[0], -1)) == NOT_FOUND) {
            return null;
        }
        if ((sr.stopind = searchind(jp, sr.retdate[1], 1)) == NOT_FOUND) {
            return null;
        }
        for (int i = 0; i < projid.length; i++) {
            checkproj[projid[i]] = true;
        }
        return jp;
    }

    /**
     * Scans the project's records in sr from newest to oldest and collects the sources of outgoing
     * references with the given verb. For verb 5 with a label, known "response:" sub-labels are
     * first mapped to their own verbs: comments 8, emails 2, trackbacks 11, pings 12, parents 15.
     * Those verbs and verb 5 are deduplicated through h, while any other verb is inserted at the
     * front with no deduplication.
     */
    public void findMetaRecords(int verb, int proj_id, daterange sr, int optparam, List<Long> messlist,
        Map<Long, Long> h) throws IOException {
        String str;

        // If this is response: sub-header we must convert to the ones that
        // the verb specific tables do support.
        if ((verb == 5) && (optparam != NOT_FOUND)) {
            str = findSymbol(TYPE_CATEGORY, proj_id, optparam);
            if (str.equals("response:comments")) {
                verb = 8;
            } else if (str.equals("response:emails")) {
                verb = 2;
            } else if (str.equals("response:trackbacks")) {
                verb = 11;
            } else if (str.equals("response:pings")) {
                verb = 12;
            } else if (str.equals("response:parents")) {
                verb = 15;
            }

        }

        projinfo pi = projects.get(proj_id);

        // Walking downward while inserting at the front leaves the prepended results oldest first.
        for (int i = sr.stopind - 1; i >= sr.startind; i--) {
            journal_entry je = pi.journal_ptrs.get(i);
            je.loadReferences();
            if (je.referencesOut == null) {
                continue;
            }
            for (Iterator it = je.referencesOut.iterator(); it.hasNext();) {
                meta_entry me = (meta_entry) it.next();
                if (me.getVerb() == verb) {
                    if ((verb != 5)) {
                        if ((verb == 2) || (verb == 15) || (verb == 8) || (verb == 11) || (verb == 12)) {
                            addid(messlist, h, me.getSourceFqid());
                        } else {
                            messlist.add(0, me.getSourceFqid());
                        }
                    } else {
                        // Looking for responses on one of the special response categories
                        if (optparam == NOT_FOUND || me.getMisc() == optparam) {
                            addid(messlist, h, me.getSourceFqid());
                        }
                    }
                }
            }

        }
    }

    // Find the meta records that look to this particular message (returns fqids, not the record id)
    public void findMetaReferences(int dbtype, int proj_id, daterange sr, int optparam, List<Long> messlist,
        RequestContext reqc) throws IOException {
        // sr.startind is used as a record id in proj_id, not as a range start. Sources of incoming
        // references in slot dbtype are prepended, and for slot 5 only those whose misc equals
        // optparam are kept.
        messlist.clear();

        journal_entry je = getJournalEntry(entry.fqid(proj_id, sr.startind));
        je.loadReferences();
        if (je.referencesIn == null) {
            return;
        }
        if (je.referencesIn[dbtype] == null) {
            return;
        }
        for (Iterator it = je.referencesIn[dbtype].iterator(); it.hasNext();) {
            meta_entry me = (meta_entry) it.next();
            if (dbtype == 5) {
                if (me.getMisc() != optparam) {
                    continue;
                }
            }
            messlist.add(0, me.getSourceFqid());
        }
    }

    // Get all grammar tuples pointing out for a single message
    public void findGrammarsRecords(long messid, Vector outlist, boolean all, RequestContext reqc) throws IOException {
        // outlist is cleared and gets a clone of every outgoing reference; all and reqc are not
        // used.
        outlist.removeAllElements();
        journal_entry je = getJournalEntry(messid);
        je.loadReferences();
        if (je.referencesOut == null) {
            return;
        }

        for (Iterator it = je.referencesOut.iterator(); it.hasNext();) {
            meta_entry me = (meta_entry) it.next();
            try {
                outlist.add(me.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace(Debug.journal);
            }
        }
    }

    // Get all grammars entries pointing in for a single message
    public void findGrammarsReferences(long messid, Vector outlist, boolean all, RequestContext reqc)
        throws IOException {
        // Skips slot 10 and returns clones of the incoming references in every other slot.
        outlist.removeAllElements();
        journal_entry je = getJournalEntry(messid);
        je.loadReferences();
        if (je.referencesIn == null) {
            return;
        }
        for (int j = 0; j < 16; j++) {
            if (j == 10) {
                continue;
            }
            if (je.referencesIn[j] == null) {
                continue;
            }

            for (Iterator it = je.referencesIn[j].iterator(); it.hasNext();) {
                meta_entry me = (meta_entry) it.next();
                try {
                    outlist.add(me.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace(Debug.journal);
                }
            }
        }
    }

    /**
     * True when slot 7 of the incoming references holds at least one element.
     */
    public boolean checkCrossReferences(long messid, RequestContext reqc) throws IOException {
        journal_entry je = getJournalEntry(messid);
        je.loadReferences();
        if (je.referencesIn == null) {
            return false;
        }
        if (je.referencesIn[7] == null) {
            return false;
        }

        Iterator it = je.referencesIn[7].iterator();
        if (it.hasNext()) {
            return true;
        }
        return false;
    }

    /**
     * Adds l to v only when h has no key l, and records it in h. Returns whether it was added,
     * which lets callers count new hits only.
     */
    private boolean addid(List<Long> v, Map<Long, Long> h, final Long l) {
        if (h.get(l) != null) {
            return false;
        } else {
            h.put(l, l);
            v.add(l);
            return true;
        }
    }

    //
    // This is the primary routine for finding the newspage and chronology entries
    //
    public void findChronologyEntries(Project[] projs, // Either Null or projects
        Date startDate, Date endDate, boolean includeCrossPosted, int offset, int min, int max, int sortorder,
        RequestContext reqc, Collection<Long> messlist) {

        // Builds the fqid list for a chronology. Cross-posted targets of label additions in range
        // come first, when asked for. Then come entries of global_je in range that are visible,
        // belong to a wanted project (or to any project when cross-posting is included) and are
        // allowed for the user. Scanning stops once max are collected, and when fewer than min are
        // found it continues past the range end until min is reached or the journal ends. The list
        // is then sorted and the first offset entries are dropped.
        boolean[] checkpj = new boolean[projects.size()];

        Vector retl = new Vector();
        boolean skipdrafts = false;

        daterange dr = new daterange((short) -1, startDate, endDate);
        cvtDate2JournalInd(dr);

        // Now add in all the good tid's
        if (projs == null) {
            for (int i = 0; i < checkpj.length; i++) {
                checkpj[i] = true;
            }
        } else {
            for (int i = 0; i < projs.length; i++) {
                checkpj[projs[i].getId()] = true;
            }
        }

        // Make sure we look for cross-posted entries as well as normal entries
        HashSet hs = null;
        boolean inchidden = reqc.includeHiddenArticles();

        if (includeCrossPosted) {
            hs = new HashSet();
            Hashtable ht = new Hashtable();
            stripHash(ht, getGlobalAdds(), dr, projects == null ? null : checkpj, false, reqc);

            Collection<TreeMap> c = ht.values();
            for (Iterator<TreeMap> it = c.iterator(); it.hasNext();) {
                TreeMap tm = (TreeMap) it.next();
                Set ks = tm.keySet();
                for (Iterator<meta_entry> it1 = ks.iterator(); it1.hasNext();) {
                    Long mid = (Long) tm.get(it1.next());
                    if (!hs.contains(mid)) {
                        journal_entry je = getJournalEntry(mid);
                        if ((inchidden || !je.isHidden()) && (!skipdrafts || je.isPublished())
                            && EntryPermission.checkEntryVisibleToUser(je.fqid, (TractionSecurityManager_) reqc
                                .getUserContext().getSecurityManager(), CheckDraft.MODE).isAllowed()) {
                            retl.add(mid);
                            hs.add(mid);
                        }
                    }
                }
            }
        }

        int startind = dr.startind;
        int endind = dr.stopind;
        while (true) {
            if (startind < endind) {
                journal_entry je = (journal_entry) global_je.get(startind);
                if ((inchidden || !je.isHidden()) && (checkpj[entry.projid(je.fqid)] || includeCrossPosted == true)
                    && (skipdrafts == false || je.isPublished()) && EntryPermission.checkEntryVisibleToUser(je.fqid,
                        (TractionSecurityManager_) reqc.getUserContext().getSecurityManager(), CheckDraft.MODE)
                        .isAllowed()) {
                    Long mid = je.fqid;

                    if (hs == null || !hs.contains(mid)) {
                        retl.add(mid);
                        // The size check counts the cross-posted entries already in retl together
                        // with the ones from this scan.
                        if (retl.size() >= max) {
                            break;
                        }
                    }
                }
                startind++;
                continue;
            }
            // Reached once startind meets endind: stop when min is met or startind has left
            // global_je, otherwise widen the range by one entry and go on.
            if (retl.size() >= min || startind < 0 || startind >= global_je.size()) {
                break;
            }
            // Keep scanning past the range until min entries are found.
            endind++;
        }

        // Sort the return list
        if (sortorder == 1) {
            sortFqidsChronologicallyByEntryCreationDate(retl);
        } else if (sortorder == 2) {
            sortFqidsChronologicallyByEntryCreationDate(retl);
            Collections.reverse(retl);
        }

        // Load articles from offset into the actual return array
        if (offset > 0) {
            // Example: offset 2 with five results adds only the last three to messlist.
            for (int i = 0; i < retl.size(); i++) {
                if (offset > 0) {
                    offset--;
                } else {
                    messlist.add((Long) retl.get(i));
                }
            }
        } else {
            messlist.addAll(retl);
        }
    }

    /**
     * Bit 0x8000 of flags makes the range open on one side: with bit 2 only the end date is
     * checked, without it only the start date. Otherwise the entry date must lie strictly between
     * both dates.
     */
    protected boolean datecheck(long omessid, daterange dt, int flags) {
        journal_entry je = getJournalEntry(omessid);
        Date mdt = je.msgDate;
        if ((flags & 0x8000) != 0) {
            if ((flags & 2) != 0) {
                if (mdt.before(dt.retdate[1])) {
                    return true;
                }
            } else {
                if (mdt.after(dt.retdate[0])) {
                    return true;
                }
            }
        } else {
            // Otherwise the date must lie strictly inside the range
            if (mdt.after(dt.retdate[0])) {
                if (mdt.before(dt.retdate[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    public void findEntries(String entryTypes[], int[] authorIds, short[] proj_ids, List<Long> messlist, meta_request mr)
        throws IOException {
        findEntries(entryTypes, authorIds, proj_ids, 0, messlist, mr);
    }

    /**
     * With entry types, the meta_etyp data for each known type is registered and mr is wrapped in
     * a request that filters by author set, project set and superseded revisions. With only
     * authors, the meta_usr data is registered under (authorId + 1) * 2 and results are filtered
     * by project when given. The wrapping request fills messlist and its flag 16384 is copied back
     * to mr. With neither types nor authors, nothing is filled.
     */
    public void findEntries(String entryTypes[], int[] authorIds, short[] proj_ids, int flags, List<Long> messlist,
        meta_request mr) throws IOException {
        int numet = -1;
        int numauth = -1;
        int numpj = -1;
        meta_request nmr = null;
        HashSet projhs = null;

        if (entryTypes != null) {
            numet = entryTypes.length;
        }
        if (authorIds != null) {
            numauth = authorIds.length;
        }
        if (proj_ids != null) {
            numpj = proj_ids.length;
            projhs = new HashSet();
            for (short pj : proj_ids) {
                projhs.add(Integer.valueOf(pj));
            }
        }

        if (numet == -1) {
            if (numauth == -1) {
                if (projects != null) {
                }
            } else {
                // Users mode only
                for (int i = 0; i < numauth; i++) {
                    // The same key formula addEntry writes with: author 4 uses key 10.
                    mr.addDataHandler(meta_usr, (authorIds[i] + 1) * 2);
                }
                if (projhs != null) {
                    nmr = new meta_request(mr) {
                        @Override
                        public boolean isWanted(Object o) {
                            long omessid = ((Long) o).longValue();
                            return ((HashSet) userData).contains(entry.projid(omessid));
                        }
                    };
                    nmr.setUserData(projhs);
                } else {
                    nmr = mr;
                }
            }
        } else {
            for (int i = 0; i < numet; i++) {
                // Type names that were never indexed have no id and are skipped.
                Integer etypeLookup = entrytype_lookup.get(entryTypes[i]);
                if (etypeLookup != null) {
                    mr.addDataHandler(meta_etyp, etypeLookup.intValue());
                }
            }
            // Filter on authors, projects and corrections
            HashSet[] ha = new HashSet[3];
            ha[0] = null;
            if (numauth != -1) {
                ha[0] = new HashSet();
                for (int aid : authorIds) {
                    ha[0].add(Integer.valueOf(aid));
                }
            }
            ha[1] = projhs;
            ha[2] = new HashSet();
            if ((ha[0] == null) && (ha[1] == null) && (ha[2] == null)) {
                nmr = mr;
            } else {
                nmr = new meta_request(mr) {
                    @Override
                    public boolean isWanted(Object o) {
                        long omessid = ((Long) o).longValue();
                        HashSet[] ha = (HashSet[]) userData;
                        if (ha[0] != null) {
                            if (!ha[0].contains(Integer.valueOf(metaobj.getJournalEntry(omessid).userId))) {
                                return false;
                            }
                        }
                        if (ha[1] != null) {
                            if (!ha[1].contains(Integer.valueOf(entry.projid(omessid)))) {
                                return false;
                            }
                        }
                        // Skip entries already seen and superseded revisions
                        if (ha[2] != null) {
                            if (ha[2].contains(o)) {
                                return false;
                            } else {
                                // An id is dropped when its head has a correction and the id is
                                // not the head itself, so of a corrected chain only the head
                                // passes. Each passing id is remembered in ha[2] to skip repeats.
                                long efqid = 0;
                                try {
                                    efqid = metaobj.findOriginal(omessid);
                                } catch (EntryOutOfRangeException e) {
                                }

                                journal_entry je = metaobj.getJournalEntry(efqid);
                                if ((je.correction != -1) && (je.fqid != omessid)) {
                                    return false;

                                }
                                ha[2].add(o);
                            }

                        }
                        return true;
                    }
                };
                nmr.setUserData(ha);
            }
        }
        if (nmr != null) {
            nmr.setMeta(this);
            nmr.fill(messlist);
            mr.setUserFlag(nmr.getUserFlag(16384));
        }
    }

    public void findUserRecords(final short[] proj_ids, int[] author_ids, List<Long> messlist, meta_request mr)
        throws IOException {
        // Author and project search without entry types and with no extra flags.
        findEntries(null, author_ids, proj_ids, 0, messlist, mr);
    }

    public void findRecords(int dbtype, short proj_id, String str, daterange sr, Vector messlist, Hashtable h,
        RequestContext reqc) throws IOException {
        // Resolves the label name in proj_id and searches with no min or max.
        findRecords(dbtype, proj_id, findIndex(TYPE_CATEGORY, proj_id, str), sr, messlist, h, -1, -1, reqc);
    }

    public void findRecords(int dbtype, short proj_id, int catid, daterange sr, Vector messlist, Hashtable h,
        RequestContext reqc) throws IOException {
        findRecords(dbtype, proj_id, catid, sr, messlist, h, -1, -1, reqc);
    }

    // Find the entries labelled with the given category in the date range.
    // No checks are done for valid projects.
    public void findRecords(int dbtype, short proj_id, int catid, daterange sr, List<Long> messlist,
        Map<Long, Long> h, int min, int max, RequestContext reqc) throws IOException {
        // Walks the label's ref_items from last to first and adds active, visible targets. Targets
        // in proj_id must have a record id in [sr.startind, sr.stopind), and targets in other
        // projects a date strictly inside sr's dates. Earlier targets are kept aside, up to min of
        // them and preferring the newest, and are added newest first afterwards when fewer than
        // min were found. At most max are added, -1 meaning no limit, and addid with h removes
        // duplicates.
        int i, addedcnt = 0;
        ref_item ri;
        ref_node rn;
        long dofqid;
        boolean inchidden = reqc.includeHiddenArticles();

        int cmpmax = (max == -1 ? Integer.MAX_VALUE : max);

        switch (dbtype) {
        case TYPE_PROJECT:
            break;
        case TYPE_CATEGORY:
        case TYPE_NODE: {

            projinfo pi = projects.get(proj_id);

            rn = findRefNode(TYPE_CATEGORY, catid);
            if (rn == null) {
                return;
            }

            ArrayList refv = rn.getNodes(this);
            int maxind = refv.size() - 1;

            HashSet hs = null;
            int mincnt = 0;
            int minpos = NOT_FOUND;
            Date minDate = null;

            ref_item minarray[] = null;

            for (i = maxind; i >= 0; i--) {
                ri = (ref_item) refv.get(i);
                if (ri.isActive() == false) {
                    continue;
                }

                int recind = ri.getTargetRecId();
                short pj;
                if ((pj = ri.getTargetProjectId()) == proj_id) {
                    // A record at or past stopind is after the range and is skipped.
                    if (recind >= sr.stopind) {
                        continue;
                    }
                    if (sr.startind <= recind) {
                        dofqid = ri.getTargetFqid();
                        journal_entry je = getJournalEntry(dofqid);
                        if ((inchidden || !je.isHidden())) {
                            if (addedcnt >= cmpmax) {
                                break;
                            }
                            if (addid(messlist, h, dofqid)) {
                                addedcnt++;
                            }
                        }
                    } else {
                        // We haven't reached the date range yet, but we need this for min
                        if (addedcnt < min) {
                            // minarray holds at most min candidates. Once it is full, a newer
                            // candidate replaces the oldest, and the oldest is then found again by
                            // scanning the array.
                            if (minarray == null) {
                                minarray = new ref_item[min];
                                hs = new HashSet();
                            }
                            dofqid = ri.getTargetFqid();
                            journal_entry je = getJournalEntry(dofqid);
                            Long lo = dofqid;
                            if ((inchidden || !je.isHidden())) {
                                if (!hs.contains(lo)) {
                                    Date dt = pi.journal_ptrs.get(recind).msgDate;
                                    if (mincnt < min) {
                                        if ((minDate == null) || (dt.before(minDate))) {
                                            minpos = mincnt;
                                            minDate = dt;
                                        }
                                        minarray[mincnt++] = ri;
                                        hs.add(lo);
                                    } else {
                                        // Example: with min 2 holding dates 3 and 5, a candidate
                                        // dated 4 replaces the 3 and minDate becomes 4.
                                        if (minDate.before(dt)) {
                                            minarray[minpos] = ri;
                                            hs.add(lo);
                                            minDate = dt;
                                            for (int j = 0; j < min; j++) {
                                                je = getJournalEntry(minarray[j].getTargetFqid());
                                                if ((inchidden || !je.isHidden())) {
                                                    if (je.msgDate.before(minDate)) {
                                                        minpos = j;
                                                        minDate = je.msgDate;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }

                } else {
                    // The target is in another project
                    projinfo tp = projects.get(pj);
                    // A target past the other project's record list is logged and skipped.
                    if (recind >= tp.journal_ptrs.size()) {
                        Debug.err.println("findRecords ERROR: " + recind + " >= " + tp.journal_ptrs.size() + " in "
                            + tp.name + "-" + rn.ref_name);
                    } else {
                        journal_entry tje = tp.journal_ptrs.get(recind);

                        if ((inchidden || !tje.isHidden())) {
                            Date dt = tje.msgDate;
                            if (dt.before(sr.retdate[1])) {
                                if (sr.retdate[0].before(dt)) {
                                    if (addedcnt >= cmpmax) {
                                        break;
                                    }
                                    if (addid(messlist, h, ri.getTargetFqid())) {
                                        addedcnt++;
                                    }
                                } else if (addedcnt < min) {
                                    if (minarray == null) {
                                        minarray = new ref_item[min];
                                        hs = new HashSet();
                                    }
                                    Long lo = ri.getTargetFqid();
                                    if (!hs.contains(lo)) {
                                        if (mincnt < min) {
                                            if ((minDate == null) || (dt.before(minDate))) {
                                                minpos = mincnt;
                                                minDate = dt;
                                            }
                                            minarray[mincnt++] = ri;
                                            hs.add(lo);
                                        } else {
                                            if (minDate.before(dt)) {
                                                minarray[minpos] = ri;
                                                hs.add(lo);
                                                minDate = dt;
                                                for (int j = 0; j < min; j++) {

                                                    journal_entry je = getJournalEntry(minarray[j].getTargetFqid());
                                                    if (je.msgDate.before(minDate)) {
                                                        minpos = j;
                                                        minDate = je.msgDate;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
            if (hs != null) {
                hs.clear();
            }

            // Add the newest of the collected older entries until min is reached
            while (addedcnt < min) {
                // Each pass takes the newest remaining candidate, adds it, moves the last
                // candidate into its slot and shrinks the count by one.
                if (mincnt == 0) {
                    break;
                }
                int maxend, maxpos = maxend = mincnt - 1;
                journal_entry je = getJournalEntry(minarray[maxpos].getTargetFqid());
                if (inchidden || !je.isHidden()) {

                    Date maxval = je.msgDate;
                    for (int j = 0; j < maxend; j++) {
                        je = getJournalEntry(minarray[j].getTargetFqid());
                        if ((inchidden || !je.isHidden())) {

                            if (je.msgDate.after(maxval)) {
                                maxpos = j;
                                maxval = je.msgDate;
                            }
                        }
                    }
                    if (addid(messlist, h, minarray[maxpos].getTargetFqid())) {
                        addedcnt++;
                    }
                    if (maxpos != maxend) {
                        minarray[maxpos] = minarray[maxend];
                    }
                    mincnt--;
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * For each label id in oldv, removes the first ref_item of that label whose target is
     * (proj_id, refid). Labels of proj_id are found through hasht, labels of other projects
     * through their own cat_hash. Ids of -1 and labels that cannot be found are skipped.
     */
    private void remove_meta(Vector oldv, Hashtable hasht, int dbtype, short proj_id, int refid) throws IOException {
        ref_node rn;
        long reffqid = entry.fqid(proj_id, refid);
        if (oldv == null) {
            return;
        }
        for (Enumeration en = oldv.elements(); en.hasMoreElements();) {
            Integer oldid = (Integer) en.nextElement();
            int catid;
            if ((catid = ((Integer) oldid).intValue()) == -1) {
                continue;
            }

            int catpid = catid >> 16;

            if (proj_id == catpid) {
                rn = (ref_node) hasht.get(findSymbol(dbtype, proj_id, catid).toLowerCase());
            } else {
                projinfo pi = projects.get(catpid);
                rn = (ref_node) pi.cat_hash.get(findSymbol(dbtype, catpid, catid).toLowerCase());
            }
            if (rn == null) {
                continue;
            }

            ArrayList nodes = rn.getNodes(this);
            for (Iterator newen = nodes.iterator(); newen.hasNext();) {
                ref_item ri = (ref_item) newen.next();
                if (ri.getTargetFqid() == reffqid) {
                    nodes.remove(ri);
                    rn.makeItemsDirty();
                    break;
                }

            }
        }
    }

    /**
     * Text form of the relabel history of msg's entry, or of the entry it corrects: "+" or "-",
     * the label name, the target record, ".", the item id, and the source project and record in
     * parentheses. Example: " +news12.0(Alpha15)". Other verbs are left out.
     */
    public String dumpRecats(entry msg) throws IOException {
        projinfo pi = projects.get(msg.getProjectId());
        journal_entry je = pi
            .journal_ptrs
            .get((msg.getRequest() == 3 ? msg.getRefId() : msg.getMessageId()));
        Iterator it = je.getRecatElements();
        if (it == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            meta_entry me = (meta_entry) it.next();
            int catid = me.getMisc();
            long msgid = me.getSourceFqid();

            sb.append(" ");
            switch (me.getVerb()) {
            // Label added
            case 1:
                sb.append("+");
                sb.append(findSymbol(TYPE_CATEGORY, msg.getProjectId(), catid));
                sb.append(Integer.toString(entry.recid(me.getDOFqid())));
                sb.append(".");
                sb.append(Integer.toString(me.getDOItemId()));
                sb.append("(");
                sb.append(findSymbol(TYPE_PROJECT, entry.projid(msgid), entry.projid(msgid)));
                sb.append(Integer.toString(entry.recid(msgid)));
                sb.append(")");
                break;
            // Label removed
            case 4:
                sb.append("-");
                sb.append(findSymbol(TYPE_CATEGORY, msg.getProjectId(), catid));
                sb.append(Integer.toString(entry.recid(me.getDOFqid())));
                sb.append(".");
                sb.append(Integer.toString(me.getDOItemId()));
                sb.append("(");
                sb.append(findSymbol(TYPE_PROJECT, entry.projid(msgid), entry.projid(msgid)));
                sb.append(Integer.toString(entry.recid(msgid)));
                sb.append(")");
                break;
            default:
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Adds a ref_item for g's label and target, records a label added meta_entry in catadds, and
     * links it to the source and target journal entries. A correction (request 3) inserts the item
     * before the first one with a higher target record, and the history item at the corrected
     * entry's date. Other requests append both. A misc value of NOT_FOUND is ignored.
     */
    private void add_node(projinfo pi, entry msg, grammar g, journal_entry jrecat) throws IOException {
        if (g.getMisc() == NOT_FOUND) {
            // can't possibly find
            return;
        }
        long target = g.getDOFqid();
        ref_node rn = findRefNode(TYPE_CATEGORY, g.getMisc());
        ArrayList nodes = rn.getNodes(this);
        long sid = g.getSourceFqid();
        ref_item ri = new ref_item(sid, target, g.getDOItemId(), entry.fqid(entry.projid(sid), Integer.MAX_VALUE));

        boolean recatflag = false;

        meta_entry me = new meta_entry(g, msg.getMsgDate());
        // Correction: do an ordered insert
        if (msg.getRequest() == 3) {
            int sz = nodes.size();
            int i;
            for (i = 0; i < sz; i++) {
                ref_item rit = (ref_item) nodes.get(i);
                if (rit.getTargetRecId() > entry.recid(target)) {
                    nodes.add(i, ri);
                    break;
                }
            }
            if (i == sz) { // add it to the end
                nodes.add(ri);
            }

            journal_entry je = getJournalEntry(entry.fqid(msg.getProjectId(), msg.getRefId()));
            meta_entry nme = new meta_entry(g, je.msgDate);
            int idx;
            // searchind with dir 1 returns NOT_FOUND only for an empty list, so this first branch
            // runs only when catadds is empty and adds me, dated by msg, rather than nme.
            if ((idx = searchind(catadds, je.msgDate, 1)) == NOT_FOUND) {
                catadds.add(me);
            } else {

                catadds.add(idx, nme);
                if (lastaddsize > idx) {
                    lastaddneedfullwrite = true;
                    lastaddsize = idx;
                }
            }

        } else {
            nodes.add(ri);
            // A relabel passes its target journal_entry as jrecat, and the reference is then added
            // as a relabel by addMetaToJE.
            if (jrecat != null) {
                recatflag = true;
            }

            catadds.add(me);
        }

        rn.makeItemsDirty();
        addMetaToJE(me.getDOFqid(), me, recatflag);

    }

    /**
     * Ends g's label on its target item. Matching active items get an expire id equal to the
     * source, or are removed outright when tsiDb.disableperspective is set. The removal is
     * recorded in catsubs with its source moved to the head and linked to the journal entries; a
     * label without a node does nothing.
     */
    private void remove_node(projinfo pi, grammar g, Date dt, journal_entry je) throws IOException {
        try {
            ref_node rn = findRefNode(TYPE_CATEGORY, g.getMisc());
            long source = g.getSourceFqid();
            if (rn == null) {
                return;
            }
            boolean recatflag = false;

            meta_entry me = new meta_entry(g, dt);
            me.setSourceFqid(findOriginal(source));
            if (je != null) {
                recatflag = true;
            }
            long target = g.getDOFqid();
            short it = g.getDOItemId();

            ArrayList nodes = rn.getNodes(this);
            for (int i = 0; i < nodes.size(); i++) {
                ref_item ri = (ref_item) nodes.get(i);
                if ((ri.getTargetFqid() == target) && ri.isActive() && ri.getTargetItemId() == it) {
                    if (tsiDb.disableperspective == false) {
                        ri.setExpireId(source);
                    } else {
                        nodes.remove(i);
                        // i-- keeps the loop on the element that moved into this slot.
                        i--;

                    }
                    rn.makeItemsDirty();

                }

            }
            catsubs.add(me);
            addMetaToJE(me.getDOFqid(), me, recatflag);
        } catch (EntryOutOfRangeException e) {
            throw new TractionRuntimeException(e);
        }
    }

    /**
     * Compares the labels of the old item with those of msg's item that has the same itemId. A
     * label found on both is removed from the new item's catlist, so the label adding loop in
     * addEntry later does not add it again. A label missing from the new item is ended through
     * remove_node.
     */
    private void reconcile_meta(item oldi, entry msg, projinfo pi, grammar g, Date dt, journal_entry je)
        throws IOException {
        if (oldi == null) {
            return;
        }
        if (oldi.catlist == null) {
            return;
        }

        int item1 = oldi.itemId;

        item nitem;
        Enumeration en = oldi.catlist.elements();

        while (en.hasMoreElements()) {
            boolean found = false;
            Integer oldid = (Integer) en.nextElement();

            item_loop: for (Iterator newen = msg.getItemElements(); newen.hasNext();) {
                nitem = (item) newen.next();
                if (nitem.itemId != item1) {
                    continue;
                }
                if (nitem.catlist != null) {
                    for (Enumeration en1 = nitem.catlist.elements(); en1.hasMoreElements();) {
                        Integer newid = (Integer) en1.nextElement();
                        if (oldid.intValue() != newid.intValue()) {
                            continue;
                        }
                        nitem.catlist.removeElement(newid);
                        found = true;
                        break item_loop;
                    }
                }
                // Only the first new item with this itemId is checked, whether or not the label
                // was on it.
                break;
            }
            if (!found) { // The label is no longer on the item
                g.setMisc(oldid.intValue());
                g.setDOItemId((short) item1);
                remove_node(pi, g, dt, je);
            }
        }
    }

    /**
     * Bit 1 of onoff publishes, otherwise the record is unpublished; nothing happens when
     * publishing is off for the project. Publishing sets bits 2 and 4 in flags and raises the
     * head's published pointer to this record when the record is higher. Unpublishing clears bit 2
     * and published, then recomputes the head's pointer as the highest published correction,
     * falling back to the head itself.
     */
    private void update_publishje(long fqid, int onoff) throws EntryOutOfRangeException, IOException {
        short projid = (short) entry.projid(fqid);
        projinfo pi = projects.get(projid);
        int alg;
        if ((alg = pi.getpublishalg()) != 0) {
            int record = entry.recid(fqid);
            journal_entry je = pi.journal_ptrs.get(record);
            long origfqid = findOriginal(fqid);
            if ((onoff & 0x1) != 0) {
                je.flags |= 6;
                if (origfqid != fqid) {
                    journal_entry oje = getJournalEntry(origfqid);
                    // Example: with the head's published at 7, publishing record 9 moves it to 9,
                    // while publishing record 6 leaves 7.
                    if (record > oje.published) {
                        oje.published = record;
                        oje.markDirty();
                    }
                } else if (record > je.published) {
                    je.published = record;
                }
                // Slot 2 of pnpointers is rebuilt from copies of slot 0; under PUBALG_MIXED each
                // copy's fqid and target name id are looked up again.
                if (je.pnpointers != null) {
                    je.pnpointers[2] = null;
                    if (je.pnpointers[0] != null) {
                        ArrayList links = je.pnpointers[0];
                        ArrayList nlinks = new ArrayList(links.size());
                        for (Iterator<pagenamehistory> it = links.iterator(); it.hasNext();) {
                            pagenamehistory tpn = new pagenamehistory(it.next());
                            if (alg == PUBALG_MIXED) {
                                tpn.fqid = pn.getFqidOfPageName(projid, tpn.name, -1l, 2);
                                tpn.targetNameId = pn.getPageNameId(
                                    pagenamehistory.projidFromPageNameId(tpn.targetNameId), tpn.name, 2);
                            }
                            nlinks.add(tpn);
                        }
                        je.pnpointers[2] = nlinks;
                    }
                }
                if (alg == PUBALG_PUB) {
                    entry msg = entry.getEntry(fqid, 0, null);
                    ArrayList<pagenamehistory> c = msg.getwikilinks(0);
                    ArrayList<pagenamehistory> al = msg.getnameop();
                    pn.process_entry(msg, c, al, je, msg.getFqid());
                }
                pn.pub(je, alg);
            } else {
                je.flags &= ~2;
                je.published = -1;
                if (je.pnpointers != null) {
                    je.pnpointers[2] = null;
                }

                journal_entry oldje = getJournalEntry(origfqid);
                try {
                    oldje.loadReferences();
                } catch (IOException e) {
                }
                oldje.published = -1;
                // Search for the latest published correction
                if (oldje.referencesIn != null) {
                    if (oldje.referencesIn[3] != null) {
                        for (Iterator<grammar> it = oldje.referencesIn[3].iterator(); it.hasNext();) {
                            grammar mta = it.next();
                            int trecid = entry.recid(mta.getSourceFqid());
                            journal_entry tje = pi.journal_ptrs.get(trecid);
                            if (tje.isPublished()) {
                                if (oldje.published < trecid) {
                                    oldje.published = trecid;
                                }
                            }
                        }
                        // Only when no correction is published and the head itself is published
                        // does the head become the published record.
                        if ((oldje.published == -1) && (oldje.isPublished())) {
                            oldje.published = entry.recid(oldje.fqid);
                        }
                    }
                }

                oldje.markDirty(); // we unpublished it...
                pn.unpub(je, alg);

            }
            je.markDirty();
        }
    }

    // Add references to some grammar entry from the _source_ to the
    // DO.
    private void addMetaToJE(long mfqid, meta_entry me, boolean addrecat) throws IOException {
        // Adds me as an incoming reference on the target and as an outgoing reference on the
        // source.
        journal_entry doje = getJournalEntry(mfqid);
        doje.addMetaReferenceIn(me, addrecat);
        journal_entry dosrc = getJournalEntry(me.getSourceFqid());
        dosrc.addMetaReferenceOut(me);
    }

    // Process a message for a particular journal entry here
    public void addEntry(entry msg) throws IOException {
        // Records a newly written entry. Its journal_entry is appended to the project and global
        // lists and indexed by author, and then the work for its request runs (relabel 1,
        // correction 3). After that come mail threading through Message-ID headers, its grammar
        // list (label adds and removes, references, status changes), its item labels, reapplied
        // relabels for a correction, and entry type indexing. msg's message id should equal the
        // project's record count; a mismatch is only logged.
        try {
            // Just do the easy bookkeeping stuff here
            projinfo pi = projects.get(msg.getProjectId());

            journal_entry jrecat = null;

            if (msg.getMessageId() != pi.journal_ptrs.size()) {
                Debug.err.println("Inconsistancy.  Meta != messageid proj=" + msg.getProjectId() + " entry="
                    + msg.getMessageId());
            }
            journal_entry nje = new journal_entry();

            nje.userId = msg.getUserId();
            nje.request = msg.getRequest();
            int headreq = nje.request;
            nje.refId = msg.getRefId();

            nje.msgPos = msg.getJournalPosition();
            nje.msgDate = msg.getMsgDate();

            nje.correction = msg.getCorrection();
            nje.grammarmask = msg.getGrammarMask();
            nje.numItems = (short) msg.getNumItems();

            // The fqid is built from the list size rather than from msg's message id, so the list
            // position and the record id agree even when the two differ.
            nje.fqid = entry.fqid(msg.getProjectId(), pi.journal_ptrs.size());

            if (msg.getEntryTypeString() != null) {
                nje.flags |= 0x20;
            }
            int userid = nje.userId;
            // Negative user ids share key 0 in meta_usr: (-1 + 1) * 2.
            if (nje.userId < 0) {
                userid = -1;
            }
            pi.journal_ptrs.add(nje);
            global_je.add(nje);

            // We update the last entry date.
            {
                lastEntryDate = nje.msgDate;
            }

            ArrayList<Long> ar = new ArrayList<Long>();
            ar.add(Long.valueOf(nje.fqid));

            meta_usr.write((userid + 1) * 2, 1, meta_usr.computeBlockSize(), ar, true);

            int metaid = msg.getMessageId(); // message key
            int i;
            int rebuildflags = msg.isRebuilding() ? 16 : 0;

            // Template grammar that is reused below; its source and verb are reset to the head and
            // 1 before the item labels are added.
            grammar g = new grammar(msg.getFqid(), (short) -1, (short) 4,
                entry.fqid(msg.getProjectId(), msg.getRefId()), (short) 0, 0);
            switch (msg.getRequest()) {
            // The referenced entry's item labels are reconciled with msg. metaid becomes refId so
            // the later label adds target the referenced entry, and msg's message id is changed to
            // it.
            case 1: {
                // Relabel: reconcile the labels of the referenced entry
                entry oldmsg = entry.getEntry(entry.fqid(msg.getProjectId(), msg.getRefId()), 5 | rebuildflags,
                    null);
                oldmsg.setParam(null, null);
                metaid = msg.getRefId(); // recategorize node writes to refid
                jrecat = pi.journal_ptrs.get(metaid);
                g.setSourceFqid(msg.getFqid());
                g.setDOFqid(entry.fqid(msg.getProjectId(), metaid));
                if (msg.getNumItems() != 0) {
                    for (i = 0; i < oldmsg.getNumItems(); i++) {
                        g.setDOItemId((short) i);
                        reconcile_meta(oldmsg.getItemAt(i), msg, pi, g, msg.getMsgDate(), jrecat);
                    }
                }
                msg.setMessageId(metaid);
                break;
            }
                // We get this if edit corrects
            case 3: {
                // The new revision becomes the current correction. A verb 3 reference from it to
                // the head is recorded, all earlier corrections and the head point to it, and the
                // head's outgoing references except verb 14 are removed from their targets. Slot
                // 10 of the head's incoming references is cleared. Label items of the previous
                // revision and the head's relabels are removed so that the new revision's labels
                // can be added fresh.
                long oldfqid = entry.fqid(msg.getProjectId(), msg.getRefId());
                long headid = oldfqid;

                // Write it to the oldref
                grammar ng = new grammar(msg.getFqid(), (short) -1, (short) 3, oldfqid, (short) -1, 0);
                meta_entry me = new meta_entry(ng, msg.getMsgDate()); // mark time when editing
                // The previous current revision is loaded for its item labels: the head's
                // correction when it has one, otherwise the head.
                int idx = this.getCorrectionIndex(oldfqid, null);
                if (idx >= 0) {
                    // follow the pointer to get the last one
                    oldfqid = entry.fqid(msg.getProjectId(), idx);
                }
                entry oldmsg = entry.getEntry(oldfqid, 2 | rebuildflags, null);
                oldmsg.setParam(null, null);

                // Point all earlier corrections at this one
                journal_entry oldje = getJournalEntry(headid);
                headreq = oldje.request;
                oldje.loadReferences();
                if (oldje.referencesIn != null) {
                    if (oldje.referencesIn[3] != null) {
                        for (Iterator it = oldje.referencesIn[3].iterator(); it.hasNext();) {
                            meta_entry mta = (meta_entry) it.next();
                            // Every earlier correction of the head now points at the new message
                            // id.
                            pi.journal_ptrs.get(entry.recid(mta.getSourceFqid())).correction = msg.getMessageId();
                        }
                    }
                }

                if (oldje.referencesIn != null) {
                    oldje.referencesIn[10] = null;
                }

                if (oldje.referencesOut != null) {
                    for (Iterator it = oldje.referencesOut.iterator(); it.hasNext();) {
                        meta_entry mta = (meta_entry) it.next();
                        if (mta.getVerb() == 14) {
                            continue;
                        }
                        journal_entry doje = getJournalEntry(mta.getDOFqid());

                        doje.removeMetaReference(mta);
                    }
                    oldje.clearReferenceOut();
                } else {
                    oldje.markDirty();
                }
                addMetaToJE(me.getDOFqid(), me, false);

                pn.ext_linkop(oldfqid, 0x2);

                journal_entry je = pi.journal_ptrs.get(msg.getRefId());
                je.correction = msg.getMessageId();
                metaid = msg.getRefId(); // correction writes to refid of the entry we are correcting

                if (oldmsg.getNumItems() != 0) {
                    for (i = 0; i < oldmsg.getNumItems(); i++) {
                        remove_meta(oldmsg.getItemAt(i).catlist, pi.cat_hash, TYPE_CATEGORY, msg.getProjectId(), metaid);
                    }
                }

                Iterator it = je.getRecatElements();
                if (it != null) {
                    while (it.hasNext()) {
                        me = (meta_entry) it.next();

                        if (me.getVerb() == 1) {
                            ref_node rn = findRefNode(TYPE_CATEGORY, me.getMisc());
                            if (rn != null) {
                                ArrayList nodes = rn.getNodes(this);
                                for (Iterator newen = nodes.iterator(); newen.hasNext();) {
                                    ref_item ri = (ref_item) newen.next();
                                    if (ri.getTargetFqid() == me.getDOFqid()) {
                                        nodes.remove(ri);
                                        rn.makeItemsDirty();

                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
            }

            // Label that mail replies are filed under; NOT_FOUND when the project has no
            // "response:replies" label.
            int respid = findIndex(TYPE_CATEGORY, msg.getProjectId(), RESPONSE + ":replies");
            boolean foundthread = false;
            ArrayList eh;

            // Threading is skipped during a rebuild check and when no trie is open. Only the first
            // References or In-Reply-To header is used, because foundthread is then set.
            if (!tsiDb.checkrebuild && mailheader != null) {
                if ((eh = msg.get_email_headers()) != null) {

                    int num = eh.size();
                    for (i = 0; i < num; i++) {

                        String header = ((String) eh.get(i)).toLowerCase();
                        Debug.mailheader.print("meta mail-header ");
                        Debug.mailheader.println(header);
                        if (header.startsWith("references:") && (header.length() > 12)) {

                            if (foundthread) {
                                continue;
                            }
                            // substring(12) skips "references:" plus one following character.
                            header = header.substring(12).trim();
                            foundthread = true;
                            switch (headreq) {
                            // References are followed only when the head's request is 11. Each
                            // token that maps to a known fqid adds a verb 5 grammar to respid.
                            case 11: {
                                long vid;
                                StringTokenizer st = new StringTokenizer(header);
                                int n = st.countTokens();
                                for (int j = 0; j < n; j++) {
                                    if ((vid = mailheader.findraw(st.nextToken())) >= 0) {
                                        msg.addMeta(new grammar(-1, (short) -1, (short) 5, vid, (short) -1,
                                            respid));
                                        Debug.mailheader.println("  adding references TYPE_RECV_MAIL");
                                    }
                                }

                            }
                                break;
                            default:
                                break;
                            }
                            continue;
                        }
                        if (header.startsWith("message-id:") && (header.length() > 12)) {
                            // A correction does not register its Message-ID
                            if (msg.getRequest() != 3) {
                                header = header.substring(12).trim();
                                mailheader.addraw(header, msg.getFqid());
                            }

                        } else if (header.startsWith("in-reply-to:") && (header.length() > 13)) {
                            foundthread = true;
                            try {
                                header = header.substring(13).trim();
                            } catch (StringIndexOutOfBoundsException err) {
                                Debug.err.println("bad header line: " + header);
                                throw err;
                            }
                            // In-Reply-To is followed when the head's request is 11, 12 or 13.
                            switch (headreq) {
                            case 11:
                            case 12:
                            case 13:
                                if (header.length() > 0) {
                                    long vid = mailheader.findraw(header);
                                    if (vid >= 0) {
                                        // we found it.
                                        msg.addMeta(new grammar(-1, (short) -1, (short) 5, vid, (short) -1,
                                            respid));
                                        Debug.mailheader.println(
                                            "  adding reply-to TYPE_RECV_EMAIL for In-Reply-To header ", header,
                                            " in reply to FQID ", Long.valueOf(vid));
                                    } else {
                                        Debug.mailheader.println("  unable to find an entry that had Message-ID ",
                                            header);
                                    }

                                }

                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
            }

            msg.setFlag(8);
            // Under PUBALG_PUB this processing happens in update_publishje when the entry is
            // published.
            if (pi.getpublishalg() != PUBALG_PUB) {
                ArrayList<pagenamehistory> c = msg.getwikilinks(0);
                ArrayList<pagenamehistory> al = msg.getnameop();
                pn.process_entry(msg, c, al, nje, msg.getFqid());
            }

            ArrayList v = (ArrayList) msg.getAppList();

            if (v != null) {
                for (Iterator it = v.iterator(); it.hasNext();) {
                    grammar go = (grammar) it.next();
                    // A grammar without a source is taken as coming from this entry.
                    if (go.getSourceFqid() == -1) {
                        go.setSourceFqid(msg.getFqid());
                    }
                    meta_entry me = new meta_entry(go, msg.getMsgDate());
                    msg.setGrammarMask(me.getVerb());
                    switch (me.getVerb()) {
                    // For label adds and removes, both ends are moved to their head fqids.
                    case 1:
                    case 4:
                        me.setSourceFqid(findOriginal(me.getSourceFqid()));
                        me.setDOFqid(findOriginal(me.getDOFqid())); // convert target to normalized value
                        break;
                    case 3:
                        if (me.getVerb() == 3) {
                            Debug.err.println("\n\n\nUnexpected!!\n\n\n");
                        }
                        break;
                    case 5:
                        // Only a reply whose source is this entry is processed further
                        if (me.getSourceFqid() != msg.getFqid()) {
                            break;
                        }
                        // fall through
                    default:
                        // A verb 5 reply from another entry only updates the grammar mask. Other
                        // verbs get both ends moved to their heads and are linked as relabel
                        // references.
                        me.setSourceFqid(findOriginal(me.getSourceFqid()));
                        try {
                            me.setDOFqid(findOriginal(me.getDOFqid()));
                        } catch (EntryOutOfRangeException e) {
                            // A reference to an entry that does not exist prints recovery steps
                            // and rethrows, so nothing further of this entry is recorded.
                            Debug.err
                                .println("Your journal is damaged.  An entry was detected with a reference to an\n"
                                    + "entry that doesn't exist.  This isn't allowed, and isn't supposed to\n"
                                    + "happen.  \n\n"
                                    + "To ignore this error, you can restart your server passing\n"
                                    + "-ignoreBadGrammars on the commend line.  \n\n"
                                    + "If you want to patch your journal to remove these errors, follow these\n"
                                    + "instructions:\n\n"
                                    + "1. Backup your journal directory.  We'll assume your journal directory\n"
                                    + "is called \"myjournal\", and is located in the server directory.\n\n"
                                    + "2. ** Make sure that your backup is in a safe place.**\n\n"
                                    + "3. Create a new empty directory into which a patched Journal.db file\ncan be written.  We'll assume this directory is called \"temp\".\n\n4. Now open a Windows console or Unix shell, and change to the\ntraction/server directory.\n\n5. Run the command:\n\n   cleangrammar myjournal temp\n\n"
                                    + "6. Copy temp/Journal.db to myjournal, overwriting your original\n"
                                    + "Journal.db file. If you have any trouble, you may need to revert to\nyour backup.\n\n"
                                    + "7. Edit your Traction.properties file using Wordpad on Windows or your\nfavorite text editor on Unix and set rebuilld=true\n\n"
                                    + "8. Restart your server without the -ignoreBadGrammars switch. If the rebuild is successful, you should be done.\n\nIf the rebuild fails again,"
                                    + " continue running with the -ignoreBadGrammars\ncommand-line switch,"
                                    + " and contact Example Software support at \n+1 (555) 010-0100, support@vendor.example.\n");
                            throw (e);
                        }
                        addMetaToJE(me.getDOFqid(), me, true);
                        break;
                    // Status grammars sourced from another entry are ignored, and a missing target
                    // means this entry.
                    case 14: {
                        // Status change: publish, lock or hide
                        int mmisc = me.getMisc() >> 16;
                        // The high 16 bits of misc select publish (1), lock (2) or hide (3), and
                        // bit 1 of misc gives the new state.
                        boolean fstate = (me.getMisc() & 1) != 0;

                        int jflag = 0;
                        long sfqid = me.getSourceFqid();

                        if ((sfqid != -1) && (sfqid != msg.getFqid())) {
                            break;
                        }

                        if (mmisc == 1) {
                            me.setSourceFqid(findOriginal(me.getSourceFqid()));
                        }

                        if (me.getDOFqid() == -1) {
                            me.setDOFqid(msg.getFqid());
                        }

                        if (mmisc == 0x1) {
                            journal_entry fje = getJournalEntry(me.getDOFqid());

                            if (fje.isHidden()) {
                                process_hidden(msg, fje, false);
                            }

                            // misc is passed as onoff, so its bit 1 decides publish or unpublish.
                            update_publishje(me.getDOFqid(), me.getMisc());
                        } else if (mmisc == 0x2) {
                            journal_entry oje = getJournalEntry(findOriginal(me.getDOFqid()));
                            if (fstate) {
                                // The lock is bit 8 on the head, which getStatus reads as LOCKED.
                                oje.flags |= 8;
                            } else {
                                oje.flags &= ~8;

                            }
                            oje.markDirty();

                        } else if (mmisc == 0x3) {
                            journal_entry fje = getJournalEntry(me.getDOFqid());
                            process_hidden(msg, fje, fstate);
                        }

                        flush_updateje = true;
                        addMetaToJE(findOriginal(me.getDOFqid()), me, false);
                        break;
                    }
                    }

                    // Verb 1 and verb 4 grammars become label changes on their target's project.
                    // add_node receives the target's journal_entry as jrecat, so the reference is
                    // marked as a relabel.
                    if (me.getVerb() == 1) {
                        if (msg.getRequest() == 3) { // debug check retained
                            Debug.err.println("\n\n\nUnexpected!!\n\n\n" + Integer.toString(msg.getMessageId()));
                        }
                        short pid = (short) entry.projid(me.getDOFqid());
                        projinfo p = projects.get(pid);
                        int rid = entry.recid(me.getDOFqid());
                        add_node(pi, msg, me, p.journal_ptrs.get(rid));
                        continue;
                    }
                    if (me.getVerb() == 4) {
                        if (msg.getRequest() == 3) { // debug check retained
                            Debug.err.println("\n\n\nUnexpected!!\n\n\n" + Integer.toString(msg.getMessageId()));
                        }
                        short pid = (short) entry.projid(me.getDOFqid());
                        projinfo p = projects.get(pid);
                        int rid = entry.recid(me.getDOFqid());
                        remove_node(p, me, msg.getMsgDate(), p.journal_ptrs.get(rid));
                    }
                }
            }

            // Add category refs
            int sz, curitem = 0;
            long fqid;
            Iterator it;
            Enumeration newen;
            // Item labels are linked from the head fqid, so labels on a correction count as coming
            // from the original entry.
            fqid = findOriginal(msg.getFqid());
            g.setSourceFqid(fqid);
            g.setVerb((short) 1);

            sz = msg.getNumItemIds();

            it = msg.getItemElements();
            while (it.hasNext()) {

                Vector vec;
                if ((vec = ((item) it.next()).catlist) == null) {
                    continue;
                }
                newen = vec.elements();
                int j;
                // Finds the item id j whose cvtItemId equals this item's position; an item without
                // one gets no labels. Example: with cvtItemId(0) = 1 and cvtItemId(1) = 0, the
                // item at position 1 uses id 0.
                for (j = sz - 1; j >= 0; j--) {
                    if (msg.cvtItemId(j) == curitem) {
                        break;
                    }
                }
                if (j >= 0) {
                    g.setDOItemId((short) j);
                    while (newen.hasMoreElements()) {
                        Integer inval;
                        if ((inval = (Integer) newen.nextElement()) == null) {
                            continue;
                        }
                        int val = inval.intValue();
                        g.setMisc(val);
                        g.setDOFqid(entry.fqid(msg.getProjectId(), metaid));
                        add_node(pi, msg, g, jrecat);
                    }
                }
                curitem++;
            }

            // Reapply the relabels of the corrected entry.
            if (msg.getRequest() == 3) {
                journal_entry je = pi.journal_ptrs.get(msg.getRefId());

                it = je.getRecatElements();
                if (it != null) {
                    while (it.hasNext()) {
                        meta_entry me = (meta_entry) it.next();
                        int itid = me.getDOItemId();

                        // Relabels on item ids that no longer map to an item of msg are skipped.
                        if (msg.cvtItemId(itid) == -1) {
                            continue;
                        }
                        switch (me.getVerb()) {
                        case 1:
                            add_node(pi, msg, me, null);
                            break;
                        case 4:
                            remove_node(pi, me, msg.getMsgDate(), null);
                            break;
                        default:
                            break;
                        }
                    }
                }
            }

            nje.grammarmask = msg.getGrammarMask();
            // A correction passes its grammar mask on to the head record it corrects.
            if (msg.getRequest() == 3) {
                journal_entry nje1 = pi.journal_ptrs.get(msg.getRefId());
                nje1.grammarmask = nje.grammarmask;

            }

            // Index the entry types

            Collection<String> c = ConfigurationManager.getIndexEntryTypes().getIndexEntryTypes(
                msg.getClassifyEntryData());
            Integer eido;
            // A new entry type name gets the next id, is appended to the type file and cached, and
            // the entry's fqid is then appended under that id.
            for (String str : c) {
                if ((eido = entrytype_lookup.get(str)) == null) {
                    saveentrytype(str, entryTypeId);
                    entrytype_lookup.put(str, eido = Integer.valueOf(entryTypeId));
                    entryTypeId++;
                }
                ar = new ArrayList<Long>();
                ar.add(Long.valueOf(nje.fqid));
                meta_etyp.write(eido, 1, meta_etyp.computeBlockSize(), ar, true);
            }

        } catch (EntryOutOfRangeException e) {
            throw new TractionRuntimeException(e);
        }

    }

    /**
     * Lowercases the id to match how Message-IDs are stored; an IOException gives -1.
     */
    public long getFqidWithMessageId(String messageId) {
        try {
            return mailheader.findraw(messageId.toLowerCase());
        } catch (IOException ioe) {
            Debug.log.println("Unexpected exception looking up entry with Message-Id " + messageId);
            ioe.printStackTrace(Debug.log);
            return -1;
        }
    }

    // -----------------------------------------------------------------------
    // Handle propagation of hidden flag
    // -----------------------------------------------------------------------
    private void process_hidden(entry msg, journal_entry fje, boolean fstate) throws EntryOutOfRangeException,
        IOException {

        // Hiding (fstate true) first unpublishes a published entry and sets bit 0x10. If the
        // hidden entry is the head's current correction, the head and its corrections move to the
        // newest earlier visible correction, or to -1. Unhiding clears the bit and, when this
        // entry is newer than the head's current correction, makes it current for all corrections
        // and the head.
        journal_entry hje = getJournalEntry(findOriginal(fje.fqid));
        projinfo pi = projects.get(entry.projid(fje.fqid));
        if (fstate) {
            // set hidden
            if (fje.isPublished()) {
                update_publishje(fje.fqid, 0);
            }
            fje.flags |= 0x10;
            fje.markDirty();

            if (hje.referencesIn != null && hje.referencesIn[3] != null) {
                ArrayList<grammar> ar = hje.referencesIn[3];
                // arsz is the position of the last element of referencesIn[3]. When it is 0 there
                // is a single correction, and hiding it leaves the head with no correction.
                int arsz = ar.size() - 1;
                // If we are hiding the current correction
                if (entry.recid(fje.fqid) == getJournalEntry(findOriginal(fje.fqid)).correction) {
                    if (arsz != 0) {
                        int messid = -1;
                        // pick the latest visible correction before it.
                        for (int i = arsz - 1; i >= 0; i--) {
                            // Example: corrections 6, 8 and 9 with 9 current and hidden: 8 is
                            // chosen when it is visible, otherwise 6, otherwise -1.
                            journal_entry tje = pi.journal_ptrs.get(entry.recid(ar.get(i).getSourceFqid()));
                            if (!tje.isHidden()) {
                                messid = entry.recid(tje.fqid);

                                break;
                            }
                        }
                        hje.correction = messid;
                        hje.markDirty();
                        for (int i = 0; i < arsz + 1; i++) {
                            journal_entry tje = pi.journal_ptrs.get(entry.recid(ar.get(i).getSourceFqid()));
                            tje.correction = messid;
                            tje.markDirty();
                        }
                    } else {
                        hje.correction = -1;
                        hje.markDirty();
                    }
                }
            }
            // update the page name mods
            pn.perturb_hidden(msg, fje);
        } else // clear hidden
        {
            fje.flags &= ~0x10;
            if (hje.referencesIn != null && hje.referencesIn[3] != null) {
                ArrayList<grammar> ar = hje.referencesIn[3];
                int arsz = ar.size();
                // If the current correction is older than this entry, this entry becomes the current one.
                if (hje.correction < entry.recid(fje.fqid)) {
                    // Example: with the head's correction at 6, unhiding record 9 makes 9 current
                    // everywhere, while unhiding record 4 changes nothing.
                    int messid = entry.recid(fje.fqid);

                    for (int i = 0; i < arsz; i++) {
                        journal_entry tje = pi.journal_ptrs.get(entry.recid(ar.get(i).getSourceFqid()));
                        tje.correction = messid;
                        tje.markDirty();
                    }

                    if (hje.fqid != fje.fqid) {
                        hje.correction = messid;

                        hje.markDirty();
                    }
                }
            }
            // update the page name mods
            pn.perturb_hidden(msg, fje);
        }

    }

    // Resolve fqid to the head of its correction chain
    public long findOriginal(long fqid) throws EntryOutOfRangeException {
        // Returns the fqid of the head record of fqid's correction chain, in the same project.
        short pj = (short) entry.projid(fqid);
        int rec = entry.recid(fqid);

        return entry.fqid(pj, findOriginal(pj, rec));
    }

    /**
     * Follows the stored correction: from there a request 0 record is its own head and any other
     * takes its refId. Without a correction, a request 3 record's refId is the head, otherwise the
     * record itself. Example: head 5 with correction 9 (request 3, refId 5) gives 5 for record 5.
     */
    public int findOriginal(short proj_id, int recid) throws EntryOutOfRangeException {
        projinfo pi = projects.get(proj_id);
        journal_entry je;

        try {
            je = pi.journal_ptrs.get(recid);
        } catch (IndexOutOfBoundsException e) {
            throw new EntryOutOfRangeException(recid, pi.journal_ptrs.size() - 1);
        }
        int ithink;

        if (je.correction != -1) {
            je = pi.journal_ptrs.get(je.correction);
            if (je.request == 0) {
                ithink = entry.recid(je.fqid);
            } else {
                ithink = je.refId;
            }
        } else {
            if (je.request == 3) {
                ithink = je.refId;
            } else {
                ithink = recid;
            }

        }
        return ithink;
    }

    /**
     * Returns the Message-ID stored on the entry. When there is none, a new one is created with a
     * session-less MimeMessage, written as a type 18 admin record that load replays, and added to
     * the Message-ID trie.
     */
    public String getMID(long fqid, int userId) throws EntryOutOfRangeException, IOException {

        entry e = entry.getEntry(fqid, 1, null);
        e.setParam(null, null);
        String str = e.getEmailHeader(5);

        // Generate and record a Message-ID if the entry has none.
        if (str == null) {
            MimeMessage mm = new MimeMessage((Session) null);
            String[] astr = null;
            try {
                // saveChanges makes JavaMail fill in a Message-ID header, which is then read back.
                mm.saveChanges();
                astr = mm.getHeader("Message-ID");
            } catch (MessagingException ex) {
            }
            str = astr[0];

            servio ns = new servio();
            ns.writeshort((short) 18);
            ns.writelong(fqid);
            ns.writestringUTF8(str);
            ns.writestringUTF8("\n");
            tsiDb.appendAdmin((short) userId, new Date(), ns);
            ns.close();
            mailheader.addraw(str.toLowerCase(), fqid);
            flushmailheader();

        }

        return str;
    }

    // Apply a list of recategorizations
    void applyRecats(entry msg, daterange sr) throws IOException {
        // Applies the stored relabel history of msg's entry, or of the entry it corrects, to msg's
        // items: verb 1 adds the label through tsiDb.addcat and verb 4 removes it from the item's
        // catlist. Item ids that no longer map to a position are skipped, and every remaining
        // label is then counted through setNumCatInItem. Negative message ids do nothing.
        if (msg.getMessageId() < 0) {
            return;
        }

        projinfo pi = projects.get(msg.getProjectId());
        journal_entry je;
        je = pi.journal_ptrs.get((msg.getRequest() == 3 ? msg.getRefId() : msg.getMessageId()));
        meta_entry me;
        Iterator it;

        it = je.getRecatElements();
        if (it == null) {
            return;
        }

        while (it.hasNext()) {
            me = (meta_entry) it.next();
            int itid = me.getDOItemId();
            // Apply each recategorization to the matching item.
            switch (me.getVerb()) {
            case 1: {
                if (itid < msg.getNumItemIds()) {
                    int pos;
                    if ((pos = msg.cvtItemId(itid)) >= 0 && pos < msg.getNumItems()) {
                        item thisItem = msg.getItemAt(pos);
                        if (thisItem.catlist == null) {
                            thisItem.catlist = new Vector();
                        }

                        tsiDb.addcat(msg, thisItem, me.getMisc());

                    }
                }
            }
                break;
            case 4: {
                if (itid < msg.getNumItemIds()) {
                    int pos;
                    if ((pos = msg.cvtItemId(itid)) >= 0 && pos < msg.getNumItems()) {
                        Vector catv = msg.getItemAt(pos).catlist;
                        if (catv != null) {

                            Integer iobj = Integer.valueOf(me.getMisc());
                            int pind;
                            if ((pind = catv.indexOf(iobj)) >= 0) {
                                catv.remove(pind);
                            }
                        }
                    }
                }
            }
                break;
            default:
                break;
            }
        }

        int sz = msg.getNumItems();

        for (int i = 0; i < sz; i++) {
            item itm;
            itm = msg.getItemAt(i);
            if (itm.catlist == null) {
                continue;
            }
            for (Enumeration<Integer> cen = itm.catlist.elements(); cen.hasMoreElements();) {
                msg.setNumCatInItem(((Integer) cen.nextElement()).intValue());
            }
        }
    }

    // Case-insensitive shell sort.
    static void sort(ArrayList<String> a) {
        // Shell sort that halves the gap each pass and compares lowercased strings. Example: five
        // names use gaps 2 and then 1.
        int i, j, incr;
        for (incr = a.size() / 2; incr > 0; incr /= 2) {
            for (i = incr; i < a.size(); i++) {
                for (j = i - incr; (j >= 0)
                    && ((a.get(j + incr)).toLowerCase().compareTo((a.get(j)).toLowerCase()) < 0); j -= incr) {
                    String T = a.get(j);
                    a.set(j, a.get(j + incr));
                    a.set(j + incr, T);
                }
            }
        }
    }

    /**
     * Sorts in increasing chronological order the entries with the given FQIDs by using their entry creation dates.
     */
    public final void sortFqidsChronologicallyByEntryCreationDate(List<Long> fqids) {
        // Uses the comparator held in fqidEntryCreationDateAscendingOrder, so nulls sort first.
        Collections.sort(fqids, fqidEntryCreationDateAscendingOrder);
    }

    public void JournalWriteAttributes(servio sb) {
        // Times the attribute write with its meter; the meter is ended even if the write throws.
        long meter = Meter.atomDataJournalPropsWrite.start();
        try {
            JournalWriteAttributes_(sb);
        } finally {
            Meter.atomDataJournalPropsWrite.end(meter);
        }
    }

    /**
     * Record 19 in the layout load reads: type, a short length that includes the padding, the
     * padding, then the attribute bytes.
     */
    private void JournalWriteAttributes_(servio sb) {
        // Write out the attributes bloc to the stream

        sb.writeshort((short) 19);
        servio nsb = new servio();
        servutils.writeAttributes(nsb, attributes);
        byte[] b = nsb.getData();
        sb.writeshort((short) (b.length + servio.szpad()));
        sb.writepad();
        sb.write(b);
        nsb.close();
    }

    // --------------------------------------------------------------------------------------------
    // Journal Loader
    // --------------------------------------------------------------------------------------------

    void load(BufferedRandomAccessFile f, entry msg) throws IOException {
        // Replays one block of admin records from f until the -1 end marker, choosing by the
        // leading short: 19 journal attributes, 1 project, 17 erase, 2 label, 16 authentication
        // data, 18 Message-ID. Unknown types are skipped by their short length. msg supplies user
        // and date for new projects and labels, and every record sets dbDirty.
        int sw;
        short sval;
        int ival;
        short projid;
        int catid;
        projinfo pi;
        ref_node rn;
        f.skipBytes(servio.szpad());
        Vector<Long> eraselist = null;
        for (;;) {
            sw = servio.readshort(f);
            // If we are switching to something that isnt an erase, then flush out the eraselist
            if ((sw != 17) && (eraselist != null)) {
                // Runs of erase records are collected, sorted by creation, and flushed newest
                // first as soon as another record type arrives. Example: records 17, 17, 1 flush
                // both erases before the project record is handled.
                try {
                    sortFqidsChronologicallyByEntryCreationDate(eraselist);
                    for (int i = eraselist.size() - 1; i >= 0; i--) {
                        flushEntry(msg, eraselist.get(i).longValue());
                    }
                } catch (EntryOutOfRangeException e) {
                }
                eraselist = null;
            }
            switch (sw) {
            case -1:
                // End of the block
                f.skipBytes(servio.szpad());
                return;
            case 19:
                sval = (short) servio.readshort(f);
                f.skipBytes(servio.szpad());
                attributes = servutils.readAttributes(attributes, f);
                break;
            case 1:
                sval = (short) servio.readshort(f);
                ival = servio.readint(f);

                String name = f.readLineUTF8();
                pi = null;
                boolean isCreating = false;
                // Missing project slots up to sval are created with this name, and pi ends as the
                // one at index sval. Example: with 3 projects and sval 4, indexes 3 and 4 are
                // added.
                while (sval >= projects.size()) {
                    isCreating = true;
                    pi = new projinfo(name);
                    projects.add(pi);
                }
                if (pi == null) {
                    pi = projects.get(sval);
                }
                pi.name = name;
                long oldflags = pi.flags;
                pi.flags = ival;
                if (isCreating) {
                    pi.createdBy = msg.getUserId();
                    pi.creationDate = msg.getMsgDate().getTime();

                }
                // Same rule as in setProjectInfo: draft publishing turned on with none of the 0x38
                // bits set before marks every visible entry published.
                if ((pi.getpublishalg() != 0) && ((oldflags & 0x38L) == 0L)) {
                    setpjpublished(pi, sval, 1);
                }
                servutils.readAttributes(pi.attributes, f);
                break;
            case 17:
                if (eraselist == null) {
                    eraselist = new Vector<Long>();
                }
                // An erase record holds an entry name line, converted to an fqid by
                // entry.getEntryId.
                eraselist.add(Long.valueOf(entry.getEntryId(f.readLineUTF8())));
                break;
            case 2:
                catid = servio.readint(f);
                projid = (short) (catid >> 16);
                pi = projects.get(projid);
                ival = servio.readint(f);

                name = f.readLineUTF8();

                // An existing label only takes the new flags; a missing one is created with msg's
                // date and user. Either way its attributes are replaced.
                if ((rn = findRefNode(TYPE_CATEGORY, catid)) == null) {
                    rn = new ref_node(name, msg.getMsgDate(), msg.getUserId(), ival, -1);
                    rn.add(this, pi, projid);
                } else {
                    // Set the flags to use for now as well.
                    rn.flags = ival;
                }
                rn.attributes = servutils.readAttributes(new Hashtable(), f);
                break;
            case 16:
                tsiDb.Passwd.add(f, msg);
                break;
            case 18:
                long fqid = servio.readlong(f);
                String str = f.readLineUTF8();
                if (mailheader != null) {
                    mailheader.addraw(str.toLowerCase(), fqid);
                }
                break;
            case 0:
            default:
                // Unknown entry type: skip it
                sval = (short) servio.readshort(f);
                f.skipBytes(sval);
                break;
            }
            dbDirty = true;
        }
    }

    /**
     * Turns the serialized short into a String with the platform default charset;
     * cvtpagename2triename begins its key with the same bytes.
     */
    String pagename_getpjstr(short pjid) {
        servio sb = new servio();
        sb.writeshort(pjid);
        String retstr = new String(sb.getData());
        sb.close();
        return retstr;
    }

    // Build the trie lookup key for a page name in a project.
    public String cvtpagename2triename(short pjid, String pagename) {
        // The key is the serialized project id followed by the lowercased page name in UTF-8, so
        // lookups ignore the case of the name.
        servio sb = new servio();
        sb.writeshort(pjid);
        sb.writestringUTF8(pagename.toLowerCase());

        String lookupstr = new String(sb.getData());
        sb.close();
        return lookupstr;
    }

    /**
     * With publishing on, returns the head's published record or -1. With it off, returns the
     * latest correction or the head itself.
     */
    public long getCurrentPublishedId(long pfqid) throws EntryOutOfRangeException {
        long fqid = findOriginal(pfqid);
        journal_entry je = getJournalEntry(fqid);
        short projid = (short) entry.projid(fqid);
        long retval = -1;
        if (isDraftPublishEnabled(projid)) {
            if (je.published != -1) {
                retval = entry.fqid(projid, je.published);
            }
        } else {
            if (je.correction != -1) {
                retval = entry.fqid(projid, je.correction);
            } else {
                retval = fqid;
            }
        }
        return retval;
    }

    /**
     * Returns a draft only when publishing is on: the latest correction, or the head when it has
     * none, provided that record is neither published nor hidden; otherwise -1.
     */
    public long getCurrentDraftId(long pfqid) throws EntryOutOfRangeException {
        long fqid = findOriginal(pfqid);
        journal_entry je = getJournalEntry(fqid);
        short projid = (short) entry.projid(fqid);
        long retval = -1;
        // If we dont have draft publishing, there is no draft
        if (isDraftPublishEnabled(projid)) {
            if (je.correction != -1) {
                retval = entry.fqid(projid, je.correction);
                je = getJournalEntry(retval);
                // Don't return a draft which is already published.
                if (je.isPublished()) {
                    retval = -1;
                }
                if (je.isHidden()) {
                    retval = -1;
                }
            } else {
                if (!je.isPublished()) {
                    retval = fqid;
                }
                if (je.isHidden()) {
                    retval = -1;
                }
            }
        }
        return retval;
    }

    public boolean isDraft(long fqid) {
        journal_entry je = getJournalEntry(fqid);
        return !je.isPublished();
    }

    public boolean isPublished(long fqid) {
        journal_entry je = getJournalEntry(fqid);
        return je.isPublished();
    }

    // returns a packed integer flag used to test the state of the record.
    public int getStatus(long fqid) {
        // Combines pairs of exclusive bits: HIDDEN or VISIBLE; for visible entries DRAFT or
        // PUBLISHED; LOCKED or UNLOCKED from bit 8 of the head; CURRENT or HISTORIC from the entry
        // as served. Without publishing a visible entry counts as PUBLISHED. An out-of-range entry
        // leaves the current bits unset.
        int ret = 0;
        projinfo pi = projects.get(entry.projid(fqid));
        journal_entry je = pi.journal_ptrs.get(entry.recid(fqid));

        boolean isPublishSupported = pi.getpublishalg() != 0;

        if (je.isHidden()) {
            ret |= Status.HIDDEN.getBitmask();
        } else {
            ret |= Status.VISIBLE.getBitmask();
            if (isPublishSupported && (!je.isPublished())) {
                ret |= Status.DRAFT.getBitmask();
            } else {
                ret |= Status.PUBLISHED.getBitmask();
            }
        }

        if (je.correction != -1) {
            // Lock state is kept on the head entry
            int pjid = entry.projid(fqid);
            // From a corrected head the path goes through its current correction's refId back to
            // the head.
            je = getJournalEntry(entry.fqid(pjid, je.correction));
            je = getJournalEntry(entry.fqid(pjid, je.refId));

        } else if (je.request == 3) {
            int pjid = entry.projid(fqid);
            je = getJournalEntry(entry.fqid(pjid, je.refId));

        }
        if ((je.flags & 8) != 0) {
            ret |= Status.LOCKED.getBitmask();
        } else {
            ret |= Status.UNLOCKED.getBitmask();
        }

        try {
            entry ent = entry.getEntry(fqid, 0, null);

            if (ent.isCurrentDraft() || ent.isCurrentPublished()) {
                ret |= Status.CURRENT.getBitmask();
            } else {
                ret |= Status.HISTORIC.getBitmask();
            }
        } catch (EntryOutOfRangeException e) {
        }

        return ret;
    }

    // Set up the list of journal entries to scan, and which projids to find them
    // in.

    ArrayList<journal_entry> scanPageNameSetup(short[] projids, daterange dt, HashSet<Short> hs) {
        // Both branches scan global_je over dt's date range; projids, when given, are added to hs.
        ArrayList<journal_entry> src_jes = null;

        if (projids != null) {
            for (int i = 0; i < projids.length; i++) {
                hs.add(projids[i]);
            }
            src_jes = global_je;
            cvtDate2JournalInd(dt);
        } else {
            src_jes = global_je;
            cvtDate2JournalInd(dt);
        }

        return src_jes;
    }

    /**
     * Reads the name and id pairs written by saveentrytype until end of file. entryTypeId ends one
     * past the last id read, which relies on ids having been appended in increasing order.
     */
    private void loadentrytypes() throws IOException {
        BufferedRandomAccessFile fd = new BufferedRandomAccessFile(typefname, "r");
        try {
            for (;;) {
                String str = fd.readUTF();
                int numVal = fd.readInt();
                entrytype_lookup.put(str, Integer.valueOf(numVal));
                entryTypeId = numVal + 1;
            }
        } catch (EOFException e) {
        }
        fd.close();
    }

    /**
     * Appends one name and id pair at the end of the type file.
     */
    private void saveentrytype(String name, int id) throws IOException {
        BufferedRandomAccessFile fd = new BufferedRandomAccessFile(typefname, "rw");
        fd.seek(fd.length());
        fd.writeUTF(name);
        fd.writeInt(id);
        fd.close();
    }

    /**
     * Lets searchind binary-search any date-ordered list, such as global_je or the label
     * histories.
     */
    interface HasMsgDate {
        Date getMsgDate();
    }

    /**
     * Input to setProjectInfo, which packs the four answers into project flag bits 1, 2, 4 and 8.
     */
    public interface ProjFlags {
        boolean isActive();

        boolean getViewGenerationEnabled();

        boolean getEntryEnabled();

        boolean isModerated();
    }

}
