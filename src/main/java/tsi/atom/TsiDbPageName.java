package tsi.atom;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.PreviewInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tsi.admin.TsiDbAdminFactory;
import tsi.entry;
import tsi.journal.TsiDbEntryInfo;
import tsi.pagenamehistory;
import tsi.sdk.Entry_;
import tsi.tsiDb;

/**
 * A page name whose name id and entry id are looked up lazily and cached in fields, so the lookup
 * order matters.
 */
public class TsiDbPageName extends PageName_ {

    // the fqmessid has three possible values:
    // - fqmessid == MESSID_CURRENT => meaning the name is the "current one"
    // - fqmessid == MESSID_NONE => used for places we just need a pagename not a specific tractionid
    // - anything else => a specific message id the name is looked up for
    public static final long MESSID_CURRENT = -101, MESSID_NONE = -1L;
    private long fqmessid = MESSID_NONE;

    // and there are three possibilities now for the fqnameid
    // - fqnameid == -1 => never looked for or the name doesn't exists
    // - fqnameid == a value => there is a page name already looked up, the value can be used in the DB to see specific info
    // - fqnameid == -101/MESSID_CURRENT => the value hasn't been loaded yet
    // ...we don't need a specific value to represent "doesn't exists" as -1 works.
    public static final long FQID_UNSET = -100;
    protected long fqid_ = FQID_UNSET;

    /**
     * if the current name has someplace else to point to - this is it
     */
    private String current_name;

    // 0 = not yet looked up, 1 = assigned, -1 = not assigned
    // (so we don't keep looking)
    protected int isAssigned_ = 0;
    
    // callers can set these in order to suppress unnecessary
    // calls required to look up these values.
    protected int statusOverrides = 0;


    protected TsiDbPageName(String name, long fqnameid, 
            long fqmessid, ModerationMode mode, PreviewInfo preview) {
        super(name, fqnameid, mode, preview);
        // Names built with a name id keep the caller's message id rather than defaulting to the
        // current one.
        this.fqmessid = fqmessid;
    }

    protected TsiDbPageName(int pid, String name,
            long fqmessid, ModerationMode mode, PreviewInfo preview) {
        super(pid, name, mode, preview);
        this.fqmessid = fqmessid;
    }

    public TsiDbPageName(int pid, String name, ModerationMode mode, PreviewInfo preview) {
        super(pid, name, mode, preview);
        // always use the latest version of the name
        fqmessid = MESSID_CURRENT;
    }

    // 0 is the draft name table, 2 the published one
    final private int nametable() {
        // Draft mode reads table 0 and published mode reads table 2.
        return isDraftMode()
                ? 0
                : 2;
    }

    /**
     * get the name of the page
     * @return returns the name
     */
    @Override
    public String getName() {
        if (name == null) {
            try {
                // so its not initialized yet - let us get it
                name = tsiDb.Meta.pn.getPageName(fqnameid, nametable());

                // n/a is a special case for new pages
                if (name != null && name.equals("")) {
                    name = "n/a";
                }
            } catch (IOException io) {
                Debug.logError(io, "Page name lookup failed");
            }
        }

        return name;
    }

    @Override
    public String getCurrentName() {

        if (current_name != null) {
            return current_name;
        }

        try {

            // The order matters: the current-name and missing-id cases must be ruled out before
            // fqnameid is treated as a real id.
            if (fqmessid == MESSID_CURRENT) {
                // read: we always use the latest version of the name
                return getName();

            } else if (fqnameid == -1) {
                // read: this page name has no preferred/current
                // name id, use the latest name as reported by
                // getName().
                return getName();

            } else if (fqnameid != MESSID_CURRENT) {
                // read: we're looking up by fqnameid
                String ret = tsiDb.Meta.pn.getPageName(fqnameid, nametable());
                // an empty name means there is no current name
                if (ret != null && ret.equals("")) {
                    ret = null;
                }
                return ret;

            } else {
                // read: we're looking up this defer to this fqmessid
                // if it is valid for us.
                assert fqmessid >= 0;
                // Reached only while fqnameid is still the not-loaded marker, so the lookup goes
                // through the message history.
                pagenamehistory pn = tsiDb.Meta.pn.findWikiEntry(name, (short) pid,
                        fqmessid, nametable());
                if (pn == null || pn.name == null) {
                    // no name found for this message (or its name
                    // was deleted without reassigning), so fall back
                    // to the current name, as we would if there
                    // were no name id.
                    fqnameid = -1;

                    // for drafts, fall back to the published name
                    if (nametable() == 0) {
                        // Drafts with no history entry borrow the published name; that result is
                        // cached in current_name.
                        long pubnameid = tsiDb.Meta.pn.getPageNameId((short)pid, name, 2);
                        current_name = tsiDb.Meta.pn.getPageName(pubnameid, 2);
                    }

                    return current_name != null ? current_name : getName();

                } else {
                    // we're a preferred name id - so lets look it up
                    // redirect to the preferred name
                    fqnameid = pn.targetNameId;
                    current_name = pn.name;
                    return pn.name;
                }
            }

        } catch (IOException e) {
        }

        // the lookup failed
        return null;
    }

    @Override
    public long getId() {
        setFqNameId();
        return fqnameid;
    }

    final protected void setFqNameId() {
        // Only the not-loaded marker triggers a lookup, so this runs at most once per successful
        // resolution.
        if (fqnameid != MESSID_CURRENT) {
            return;
        }

        try {
            if (fqmessid >= 0) {
                // read: we're looking up this defer to this fqmessid
                // if it is valid for us.
                pagenamehistory pn = tsiDb.Meta.pn.findWikiEntry(name, (short) pid,
                        fqmessid, nametable());

                if (pn == null) {
                    // no name found for this message, so mark the
                    // FqNameId as not existing.
                    fqnameid = -1;
                } else {
                    // we're a preferred name id - so lets look it up
                    // redirect to the preferred name
                    fqnameid = pn.targetNameId;
                    current_name = pn.name;
                }
            } else {
                // no specific message, just look it up by name
                fqnameid = tsiDb.Meta.pn.getPageNameId((short) pid, name, nametable());
            }

        } catch (IOException io) {
            // On I/O failure fqnameid keeps the marker, so a later call retries.
            return;
        }
    }

    @Override
    public TractionId getTractionId() {
        return getTractionId(TsiDbAtomUtil.atoms());
    }

    public TsiDbTractionId getTractionId(AtomFactory<?,?,TsiDbTractionId,?,?,?> atoms) {
        setFqid();

        // Negative means the name is unresolved, erased or missing; there is no id to build.
        if (fqid_ < 0) {
            return null;
        }

        if (this.isPreview()) {
            return atoms.getPreviewEntryId(fqid_,preview);
        } else {
            return atoms.getEntryId(fqid_);
        }
    }

    final protected void setFqid() {
        if (fqid_ != FQID_UNSET) {
            return;
        }

        // Caches even -1, so a failed lookup is never repeated for this instance.
        fqid_ = getInitFqid();
    }

    protected long getInitFqid() {
        long nameid = getId();
        if (nameid == -1) {
            return -1L;
        }

        // Must come after getId(): getCurrentName may redirect fqnameid and fill current_name.
        String curname = getCurrentName();
        if (curname == null) {
            return -1L;
        }

        try {
            long fqid = tsiDb.Meta.pn.getFqidOfPageName((short) pid(), curname, nameid, nametable());
            if (fqid != -1) {

                // if its an old entry - then return the current version of
                // the entry instead of the old one.
                try {
                    // Maps an old revision to its original entry so the current version is
                    // returned.
                    fqid = tsiDb.Meta.findOriginal(fqid);

                    // check on whether this entry is actually still around
                    for (TsiDbEntryInfo info : TsiDbAdminFactory.getCurrentTsiDbJournalInfo().meta().getHistory(fqid)) {
                        if (!info.isErased()) {
                            return fqid;
                        }
                    }

                    // didn't see anything that wasn't erased, so this page
                    // name is history
                    return -1L;

                } catch (EntryOutOfRangeException ex) {
                    Debug.logError(ex,"Entry FQID lookup failed");
                }
            }
            // Also reached when findOriginal throws, after the error is logged.
            return -1;
        } catch (Exception ex) {
            Debug.logError(ex,"Page name entry lookup failed");
            return -1;
        }
    }

    @Override
    public boolean isAssigned() {
        getTractionIdForEitherMode();
        return isAssigned_ == 1;
    }

    /**
     * Sometimes it would be nice if we could just get the TractionId
     * for this PageName regardless of the the ModerationMode. This
     * will give us that.
     * 
     * @return the TractionId of a PageName that is in EITHER
     * ModerationMode.DRAFT or ModerationMode.PUBLISH (it checks
     * this name's own mode first and then if it needs to, it checks
     * the other mode). null if never assigned.
     */
    @Override
    public final TractionId getTractionIdForEitherMode() {

        // A cached negative answer skips both lookups; a positive one still recomputes.
        if (isAssigned_ == -1) {
            return null;
        }

        TractionId ret = getTractionId();
        if (ret == null) {
            // The lookup falls back to the other mode on a fresh instance so this one's cached ids
            // stay unchanged.
            if (isDraftMode()) {
                // copy ourselves ... just this mode
                TsiDbPageName pubName = new TsiDbPageName(
                        pid(), name, ModerationMode.PUBLISH, null);
                ret = pubName.getTractionId();
                if (ret != null && current_name == null) {
                    // also take over the published current name
                    current_name = pubName.getCurrentName();
                }
            } else {
                // copy ourselves ... just this mode
                TsiDbPageName draftName = new TsiDbPageName(
                        pid(), name, ModerationMode.DRAFT, null);
                ret = draftName.getTractionId();
            }
        }

        isAssigned_ = (ret != null) ? 1 : -1;
        
        return ret;
    }
    
    /**
     * the growing insanity of wiki links mean that sometimes we go through
     * here to ask if a page name is published over and over again,
     * so we're adding a way to essentially add in the logic from the
     * caller rather then the fact that this code goes and recalculates
     * this every time we render, despite it going to be the same answer
     * on most instances. 
     * @param overrides should be a bitmap of the Status that are set
     *  so if for example "if (isDemo() || !isLoggedIn()) { overrides =
     *  Status.PUBLISHED.getValue() } 
     */
    public void setStatusOverrides(int overrides) {
        statusOverrides = overrides;
    }
    
    @Override
    public boolean isPublished() {
        // A non-zero override bitmap short-circuits every lookup.
        if (statusOverrides != 0) {
            return Status.PUBLISHED.isInStatus(statusOverrides);
        }

        // a very simplistic/lazy interpretation
        TractionId id = getTractionIdForEitherMode();

        if (id != null) {
            // Called for its side effect: fqnameid must be resolved before the comparison below.
            getId(); // need to set fqnameid
            List<Long> edithistory = Entry_.getCompleteEntryHistory(id.getFqid());
            for (Long fqid : edithistory) {
                // read: if this isn't published, then it can't count
                if (!entry.isPublished(fqid)) {
                    continue;
                }

                try {
                    // Only names whose target matches this name id and whose text equals getName()
                    // count as published.
                    List<pagenamehistory> al = tsiDb.Meta.pn.getPageNames(fqid, 0, false);
                    for (pagenamehistory cur : al) {
                        if (cur.targetNameId == fqnameid && cur.name != null && cur.name.equals(getName())) {
                            return true;
                        }
                    }
                } catch (IOException ex) {
                    Debug.logError(ex, "Page name history lookup failed");
                } catch (EntryOutOfRangeException ex2) {
                }
            }
            return false;
        }

        try {
            // An unassigned name is counted as published if any entry that references it has a
            // published version.
            ArrayList<Long> fqids = tsiDb.Meta.pn.getReferencedFqids((short) pid(), getName());
            for (long fqid : fqids) {
                if (entry.hasPublishedVersion(fqid)) {
                    return true;
                }
            }
        } catch (IOException ex) {
        }

        return false;
    }

    @Override
    public boolean isEntryLocked() {
        TractionId id = getTractionId();
        if (id == null) {
            return false;
        }

        return entry.isLocked(id.getFqid());
    }

    @Override
    public boolean isHistoric() {
        String name = getName();
        String current = getCurrentName();

        // Historic means it is assigned with no current name, or the current name differs from
        // this one.
        return (current == null && isAssigned()) || (current != null && !current.equals(name));
    }

}
