/*
 * Builds and caches the sorted list of references to and from one entry, then hands out filtered
 * iterators over it. loadReferences reads incoming references from the reference manager and
 * outgoing ones from the JPA entry, converts each through cvtRef, drops those the security manager
 * hides, and sorts. loadNameReferences later appends page-name links to the same list, so it must
 * run after loadReferences. Incoming reclassifications from the same source to the same target are
 * merged into one object through a shared map. Every query method goes through getReferences,
 * which loads on first use, so results reflect the state at that first load.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaAssignedName;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaNameLink;
import core.traction.db.jpa.JpaNameOperation;
import core.traction.db.jpa.JpaReference;
import core.traction.db.manager.NameManager;
import core.traction.db.manager.ReferenceManager;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.manager.VersionManager;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.CommentReferenceIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import tsi.sdk.Context_;
import tsi.sdk.FilterByNameReferenceIterator;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;

/**
 * The references from and to a single entry. Directions are 1 (to the entry),
 * 2 (from the entry) and 3 (either).
 */
public class DbReferenceSet implements ReferenceSet {
    /**
     * The entry whose references are loaded; its JPA entry supplies the outgoing references,
     * assigned names and name links.
     */
    final private DbEntry entry;
    
    /**
     * Request passed to every DbReference built here; jreq() casts it to JournalRequest_ to reach
     * the security context and request flags.
     */
    final private CJournalRequest jrequest;
    
    /**
     * Null until loadReferences runs; afterwards the sorted, visibility-filtered list that every
     * iterator reads, extended at most once by page-name references.
     */
    private ArrayList<DbReference> refs = null;
    
    /**
     * Created on the first getReferenceGrid call and reused afterwards.
     */
    private DbReferenceGrid grid = null;

    /**
     * -1 means not yet counted; getSignificantReferencesCount fills it once and never recomputes
     * it.
     */
    private int numSigRefs_ = -1;
    
    /**
     * Used to consolidate multiple JpaReferences into a single DbReference to the list:
     */
    private HashMap<String, DbIncomingReclassification> consolidatedRecats; 

    /**
     * True when loaded name references.
     */
    private boolean loadedNameReferences = false;


    
    /**
     * Only stores the entry and request; nothing is loaded until a query method runs.
     */
    public DbReferenceSet(DbEntry entry, CJournalRequest jrequest) {
        this.entry = entry;
        this.jrequest = jrequest;;
        this.consolidatedRecats = new HashMap<String, DbIncomingReclassification>();
    }
    
    /**
     * Throws ClassCastException if the request is not a JournalRequest_.
     */
    protected final JournalRequest_ jreq() {
        return (JournalRequest_)jrequest;
    }

    protected final Context_ ctx() {
        return jreq().ctx;
    }

    
    /**
     * Runs only while refs is null, so repeated calls cost nothing and later changes to the entry
     * are not picked up. Outgoing references are converted before incoming ones so cvtRef sees
     * them in that order, but the final sort decides the order callers see.
     */
    public void loadReferences() {
        if(refs == null) {
            refs = new ArrayList<DbReference>();
            
            RepositoryManager rm = DbEngine.getRepositoryQueryManager();
            ReferenceManager refman = rm.getReferenceManager();
            
            //get the refs TO this entry:
            List<JpaReference> asTarget = refman.getReferencesToEntryNative(entry.getJpaEntry());
            
            //get the refs FROM this entry
            List<JpaReference> asSource = entry.getJpaEntry().getReferencesFrom();
            
            // convert these to DbReferenceS:

            //refs from:
            cvtRefs(asSource, refs, 2);
            //refs to:
            cvtRefs(asTarget, refs, 1); 
            
            // Invisible references are removed before sorting so no iterator ever returns them.
            filterReferences(refs);
            
            Collections.sort(refs);
        }
    }
    
    
    /**
     * The flag is set before any work, so a hidden entry, which yields nothing, is not retried on
     * later calls. Callers must have run loadReferences first because results are appended to
     * refs.
     */
    private void loadNameReferences() {
        if(!loadedNameReferences) {
            loadedNameReferences = true;
            
            final JpaEntry jpaEntry = entry.getJpaEntry();
            
            // For a hidden entry only a debug message is written and refs is left unchanged.
            if(jpaEntry.isHidden()) {
                //No name links when hidden:
                Debug.rdb.println(jpaEntry, " is hidden and cannot have name links");
            }
            
            else {
                ArrayList<DbReference> namerefs = new ArrayList<DbReference>();
                
                RepositoryManager rm = DbEngine.getRepositoryQueryManager();
                ReferenceManager refman = rm.getReferenceManager();
                VersionManager verman = rm.getVersionManager();
                NameManager nm = rm.getNameManager();
                
                // Incoming name references: each entry that links to any of this entry's assigned
                // names becomes a reference with direction 1 and this entry as target.
                List<JpaAssignedName> jpaNames = jpaEntry.getNames();
                if(jpaNames != null) {
                    for(JpaAssignedName an : jpaNames) {
                        JpaName name = an.getName();
                        
                        List<JpaEntry> sources = refman.getNameReferencesTo(name);
                        if(sources != null) {
                            for(JpaEntry source : sources) {
                                
                                //this entry is the target of the ref
                                //the linking entry is the source:
                                DbNameReference nameref = new DbNameReference(source, jpaEntry, name, 1, jrequest);
                                namerefs.add(nameref);
                            }
                        }
                    }
                }
                
                // Outgoing name references: each name link in this entry whose target name
                // resolves to an entry becomes a reference with direction 2 and this entry as
                // source.
                List<JpaNameLink> links = nm.getLinksInEntry(jpaEntry, true);
                
                if(links != null) {
                    for(JpaNameLink link : links) {
                        
                        JpaName name = link.getTargetName();
                        if(name != null) {
                            JpaEntry target = name.getEditEntry();
                            // The name's edit entry is mapped to its original version so the
                            // reference points at the entry itself; a null result skips the link.
                            target = verman.getOriginal(target, JpaEntry.class);
                            
                            if(target != null) {
                                
                                //this entry is the source of the ref
                                //the named entry is the target:
                                DbNameReference nameref = new DbNameReference(jpaEntry, target, name, 2, jrequest);
                                namerefs.add(nameref);
                            }
                        }
                    }
                }
                
                // Filtered on its own because refs was already filtered; after appending, the
                // whole list is sorted again so name references interleave with the rest.
                filterReferences(namerefs);
                
                refs.addAll(namerefs);
                
                Collections.sort(refs);
            }

        }
    }
    
    /**
     * Removes, in place, every reference whose isVisible returns false for the current security
     * manager. After a removal both the index and the size drop by one so the element shifted into
     * slot i is checked next; removing index 2 of 5 leaves sz at 4 and revisits index 2.
     */
    private void filterReferences(List<DbReference> refs) {
        final TractionSecurityManager_ security = ctx().security();
        int sz = refs.size();
        for(int i=0; i < sz; i++) {
            if (!refs.get(i).isVisible(security)) {
                refs.remove(i);
                --i;
                --sz;
            }
        }
    }

    /**
     * Decodes the bit mask into type codes; page-name references are loaded only when that type is
     * asked for, so ordinary queries skip the name lookups. The iterator selects from refs by type
     * and direction.
     */
    public ReferenceIterator getReferences(int referenceTypeMask, int direction) {
        loadReferences();
        
        EnumSet<ReferenceTypeCode> types = ReferenceTypeCode.fromReferenceTypeMask(referenceTypeMask);
        
        if(types.contains(ReferenceTypeCode.PAGENAME_REFERENCES)) {
            loadNameReferences();
        }
        
        return new DbReferenceIterator(types, direction, refs);
    }
    
    /**
     * Appends the converted references, skipping any for which cvtRef returns null.
     */
    final protected void cvtRefs(Collection<JpaReference> jpaRefs, Collection<DbReference> dbRefs, int direction) {
        for(JpaReference jpaRef : jpaRefs) {
            DbReference dbRef = cvtRef(jpaRef, direction);
            if(dbRef != null) {
                dbRefs.add(dbRef);
            }
        }
    }
    
    /**
     * Returns null for a reference that should not be listed, otherwise a DbReference subclass
     * chosen by type code. Direction 1 is incoming, 2 outgoing.
     */
    final protected DbReference cvtRef(JpaReference jpaRef, int direction) {
        
        // An outgoing reference to the entry itself is dropped, so it is kept only in its incoming
        // form.
        if(jpaRef.isReferenceToSelf() && direction == 2) {
            return null;
        }
        
        final ReferenceTypeCode typeCode = ReferenceTypeCode.fromCode(jpaRef.getReferenceType());
        
        //name references in the reference table are ignored:
        switch(typeCode) {
            // Page-name references stored in the reference table are never listed;
            // loadNameReferences builds them from names and links instead.
            case PAGENAME_REFERENCES: {
                System.err.println("Ignoring " + jpaRef + ". Stop importing/generating these!");
                return null;
            }
            
            case RECLASSIFIES: {
                //avoid self references and only display recats once:
                if(jpaRef.isReferenceToOwnChain() && direction == 2) {
                    return null;
                }
                else if(direction == 1) {
                    return getConsolidatedIncomingReclassification(jpaRef);
                }
                
                else {
                    return new DbReclassification(jpaRef, direction, jrequest);
                }
            }

            
            case PUBLISHES:
            case UNPUBLISHES:

            case LOCKS:
            case UNLOCKS:

            case HIDES:
            case SHOWS: { 
                // Publish, lock and hide changes and their reverses get their own class, whose
                // description is a localized string.
                return new DbStatusChangeReference(jpaRef, direction, jrequest);
            }

            
            
            default: {

                //incoming refs only from the latest version of the source:
                if(direction == 1) {
                    final JpaEntry source = jpaRef.getSource();
                    if(!source.isLatestDraft()) {
                        if(source.hasLatestDraft()) {
                            return null;
                        }
                        else if(!source.isLatestPublished()) {
                            if(source.hasLatestPublished()) {
                                return null;
                            }
                            else if(!jreq().includeHiddenArticles(false) || !source.isLatest()) {
                                return null;
                            }
                        }
                    }
                }
                
                return new DbReference(jpaRef, direction, jrequest, true);
            }
        }
    }

    /**
     * The first reference for a given source and target creates a DbIncomingReclassification and
     * stores it in consolidatedRecats; later references with the same key are added to that object
     * and null is returned, so cvtRefs lists only the first.
     */
    private final DbIncomingReclassification getConsolidatedIncomingReclassification(JpaReference jpaRef) {
        // Key joins the source's Traction id string and the target id string with no separator.
        final String key = jpaRef.getSource().getTractionId().toString() + jpaRef.getTargetId().toString();
        DbIncomingReclassification recat = consolidatedRecats.get(key);
        if(recat != null) {
            recat.addReference(jpaRef);
            return null;
        }
        
        recat = new DbIncomingReclassification(jpaRef, 1, jrequest);
        consolidatedRecats.put(key, recat);
        
        return recat;
    }

    /**
     * Only casts; a reference that is not a Reclassification causes ClassCastException.
     */
    public Reclassification getReclassification(Reference reference) {
        return (Reclassification)reference;
    }
    
    /**
     * Reads the same cached list as getReferences, restricted to reclassifications; name
     * references are not loaded here.
     */
    public ReclassificationIterator getReclassifications(int direction) {
        loadReferences();
        final DbReferenceIterator it = new DbReferenceIterator(EnumSet.of(ReferenceTypeCode.RECLASSIFIES), direction, refs);
        return it.asReclassificationIterator();
    }

    public PageNameOperationIterator getPageNameOperations() {
        final NameManager nm = DbEngine.getRepositoryQueryManager().getNameManager();
        
        // DRAFT when the request is in draft preview for this entry, otherwise PUBLISH; the same
        // mode goes to the iterator.
        final ModerationMode mode = 
            jreq().isDraftPreviewMode(null, entry.getTractionId()) ?
                ModerationMode.DRAFT : ModerationMode.PUBLISH;
            
        // Not cached: each call queries the name history again.
        final List<JpaNameOperation> ops = 
            nm.getNameHistory(entry.getJpaEntry(), mode);
        
        System.err.println("ops for " + String.valueOf(entry.getTractionId()) + ": " + ops);
            
        return new DbPageNameOperationIterator(ops, jrequest, mode);
    }

    @Override
    public ReferenceIterator getCommentReferences(int direction) {
        // The user's comment types plus the bit added in getCommentsBitmask.
        final int mask = getCommentsBitmask();
        ReferenceIterator ret = getReferences(mask, direction);
        
        
        // Optionally, only custom comment types that are allowed by
        // the environment.
        if (ret.hasNext() && (mask & 1) != 0)
        {
            final Set<String> allowedCustomTypeNames = ctx().user().getUserDataInterpreter().getCommentCustomReferenceTypes();
            ret = new CommentReferenceIterator(ret, allowedCustomTypeNames);
        }
        
        return ret;
    }

    /**
     * Starts from the user's comment reference type bitmask and always ORs in 0x80.
     */
    private final int getCommentsBitmask() {
        final UserDataInterpreter userData = ctx().user().getUserDataInterpreter();
        int mask = userData.getCommentReferenceTypeBitmask();
        
        // always include this type as well
        mask |= 0x80;
        
        return mask;
    }

    public ReferenceIterator getEntriesEmailed() {
        return getReferences(ReferenceType.EMAILS, Reference.DIRECTION_OUTGOING);
    }
    
    @Override
    public ReferenceIterator getAllReferences(int direction) {
        return getReferences(ReferenceType.ALL_TYPES, direction);
    }
    
    public ReferenceIterator getAllSignificantReferences(int direction) {
        return getReferences(ReferenceType.SIGNIFICANT_TYPES, direction);
    }

    /**
     * Built lazily with the entry's date and kept for later calls.
     */
    public ReferenceGrid getReferenceGrid() {
        if(grid == null) {
            grid = new DbReferenceGrid(this, entry.getDate());
        }
        
        return grid;
    }
    
    
    public boolean hasReferences() {
        return hasReferences(ReferenceType.ALL_TYPES, Reference.DIRECTION_BOTH);
    }
    
    public boolean hasSignificantReferences() {
        return hasReferences(ReferenceType.SIGNIFICANT_TYPES, Reference.DIRECTION_BOTH);
    }
    
    /**
     * True when the iterator for the mask and direction yields at least one reference; loads
     * references as a side effect.
     */
    public boolean hasReferences(int referenceTypeMask, int direction) {
        return getReferences(referenceTypeMask, direction).hasNext();
    }
    
    /**
     * Counted once over both directions and cached in numSigRefs_.
     */
    public final int getSignificantReferencesCount() {
        if(numSigRefs_ == -1) {
            numSigRefs_ = getAllSignificantReferences(Reference.DIRECTION_BOTH).size();
        }
        
        return numSigRefs_;
    }
    
    /**
     * Parents are incoming PARENTS references; getChildren returns the outgoing ones of the same
     * type.
     */
    public ReferenceIterator getParents() {
        return getReferences(ReferenceType.PARENTS, Reference.DIRECTION_INCOMING);
    }
    
    public ReferenceIterator getChildren() {
        return getReferences(ReferenceType.PARENTS, Reference.DIRECTION_OUTGOING);
    }
    
    /**
     * Filters all references in the direction by verb name; with no references at all it returns
     * the shared empty iterator without building the filter.
     */
    public ReferenceIterator getReferences(String verb, int direction) {
        final ReferenceIterator iter = getAllReferences(direction);

        if (iter.hasNext()) {
            return new FilterByNameReferenceIterator(verb, iter);

        } else
            return ReferenceIterator.EMPTY_REFERENCE_ITERATOR;
    }
    
}
