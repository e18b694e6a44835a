package tsi;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import tsi.datamgr.datamgr;

/** 
 * The journal_entry data structure stores information about an entry.
 */
final class journal_entry implements meta.HasMsgDate {
    
    // holds the unique tracker for usage of journal entries
    private final static class Tracker {
        
        // the set of items that are dirty in memory and need to be 
        // salted away at some point
        private static Set<journal_entry> dirty = new HashSet<>(); 
        
        // the set of items that are used and whose cached reference
        // metadata may be discarded later
        private static Set<journal_entry> used = new HashSet<>();
        
        /** 
         * expire all the references cached in journal_entries
         */
        public final void discardCachedReferenceMetadata() {
            
            // we'll pull off each element of the used set one at
            // a time and discard its cached metadata as we go.
            ArrayList<journal_entry> pending;
            synchronized(used) {
                // Returning early skips the log lines and the stats timer when no entry has been
                // loaded since the last pass.
                if (used.isEmpty()) {
                    return;
                }
                // The set is copied and cleared here, so no entry lock is taken while the used
                // lock is held. An entry loaded again during the pass is added back for the next one.
                pending = new ArrayList<>(used);
                used.clear();
            }
                
                Debug.logInfo("journal_entry uncaching meta...");
            
                // The elapsed time is booked under the flush_journal stat even though nothing is
                // written here; the finally block ensures exit is always paired with enter.
                long time = Stats.flush_journal.enter();
                try {
                    for (Iterator<journal_entry> j = pending.iterator(); j.hasNext(); ) {
                        journal_entry je = j.next();
                        // Entries still in the dirty set keep their references, because the
                        // per-entry method checks hasDirty first. The used lock is not held here,
                        // since loading an entry takes its own lock and then the used lock.
                        je.discardCachedReferenceMetadata();
                    }
                } finally {
                    Stats.flush_journal.exit(time);
                }
                
                Debug.logInfo("journal_entry uncaching meta complete.");
            
        }
        
        /** flush out the dirty set entries */
        public final synchronized void flush() throws IOException {
            
            // copy the dirty set so that no entry lock is taken while the dirty lock is held
            ArrayList<journal_entry> pending;
            synchronized(dirty) {
                
                // nothing to do when there are no dirty items
                if (dirty.isEmpty()) {
                    return;
                }
                pending = new ArrayList<>(dirty);
            }
    
                // The meter is stopped in the finally block, so a failed write is still timed.
                long startNanos = TsiDbMeters.metaUpdateFlushDirtyJournalEntries.start();
                try {
                    
                    // write out each dirty journal entry and mark them as used.
                    for (Iterator<journal_entry> j = pending.iterator(); j.hasNext(); ) {
                        journal_entry je = j.next();
                        // Each write goes to the meta store under the entry's lock and takes the
                        // entry off the dirty set once written. An IOException here leaves the
                        // unwritten entries dirty, so they are written again on the next flush.
                        je.flush();
                        // A flushed entry becomes a candidate for uncaching.
                        addUsed(je);
                    }
                } finally {
                    TsiDbMeters.metaUpdateFlushDirtyJournalEntries.end(startNanos);
                }
    
        }
     
        public final void addUsed(journal_entry je) {
            synchronized(used) {
                used.add(je);
            }
        }
        
        public final void addDirty(journal_entry je) {
            synchronized(dirty) {
                dirty.add(je);
            }
        }
        
        public final boolean hasDirty(journal_entry je) {
            synchronized(dirty) {
                return dirty.contains(je);
            }
        }

        private void removeDirty(journal_entry je) {
            synchronized(dirty) {
                dirty.remove(je);
            }
        }
    }
    
    // our global tracker of dirty and used journal entries
    private final static Tracker tracker = new Tracker();

    /** expire the reference metadata cached in all used, non-dirty journal entries */
    public static final void expireReferenceMetadataCache() {
        tracker.discardCachedReferenceMetadata();
    }

    /** write out all dirty journal entries */
    public static final void flushDirty() throws IOException {
        tracker.flush();
    }
    
    // used to present data to the rest of the model
    private final class CachedJournalRecordData implements BasicJournalRecordData {
        
        //
        // items captured out of the parsed msg and stored
        //
        
        private final int requestedId;
        private final String dist;
        private final String propertiesEncoding;
        private final short itemMax;
        private final short uiIdMax;
        /**
         * May be null when the parsed entry has none. The same holds for every list captured
         * below.
         */
        private final ImmutableList<Short> itemId2itemNumber; // index is an item id, value is the item number
        private final ImmutableList<item> items;
        private final ImmutableList<grammar> appList;
        private final ImmutableList<String> emailHeaders;
        private final String emailBody;
        private final int readFlags;
        private final String opaqueEntryType;
        private final ImmutableList<pagenamehistory> dwikilinks;
        
        //
        // self describing data
        //
        
        private final int readDataSize;
        
        // the fields we are capturing here were parsed out of the entry or 
        // are self describing.
        private CachedJournalRecordData(entry e) {
            this.requestedId = e.getRequestedId();
            this.dist = e.getDist();
            this.propertiesEncoding = e.getPropertiesEncoding();
            this.itemMax = e.getItemMax();
            this.uiIdMax = e.getUiIdMax();
            // Each list is copied at capture time, so later edits to the entry do not show through
            // this snapshot.
            this.itemId2itemNumber = immutableListOrNull(e.getItemIdsToItemNumbersInternal());
            this.items = immutableListOrNull(e.getItemElements());
            this.appList = immutableListOrNull(e.getAppList());
            this.emailHeaders = immutableListOrNull(e.getRawEmailHeaderLinesForRebuildOrCache());
            this.emailBody = e.getEmailBody();
            this.readFlags = e.getflags();
            this.opaqueEntryType = e.getEntryTypeString();
            this.dwikilinks = immutableListOrNull(e.getnameop());
            this.readDataSize = e.getReadDataSize();
        }
                
        @Override
        public final journal_entry getJournalEntry() {
            // The remaining getters read live fields of the enclosing journal_entry. Because
            // correction and flags are volatile, they can differ from what was true at capture
            // time.
            return journal_entry.this;
        }

        @Override
        public final long getMessageId() {
            return fqid;
        }

        @Override
        public final long getPosition() {
            return msgPos;
        }

        @Override
        public final long getDateRaw() {
            return msgDateRaw;
        }

        @Override
        public final int getCorrection() {
            return correction;
        }

        @Override
        public final int getGrammarMask() {
            return grammarmask;
        }

        @Override
        public final short getRequest() {
            return request;
        }

        @Override
        public final int getUserId() {
            return userId;
        }

        @Override
        public final int getReferenceId() {
            return refId;
        }

        @Override
        public final short getItemCount() {
            return numItems;
        }

        @Override
        public final short getProjectId() {
            // The project id is taken from the fqid and narrowed to a short, so any project id
            // above 32767 would wrap.
            return (short)entry.projid(fqid);
        }

        @Override
        public final int getRequestedId() {
            return requestedId;
        }

        @Override
        public final String getDistribution() {
            return dist;
        }

        @Override
        public final String getPropertiesEncoding() {
            return propertiesEncoding;
        }

        @Override
        public final short getItemMax() {
            return itemMax;
        }

        @Override
        public final short getUiIdMax() {
            return uiIdMax;
        }

        @Override
        public final ImmutableList<Short> getItemIdToItemNumber() {
            return itemId2itemNumber;
        }

        @Override
        public final ImmutableList<item> getItems() {
            return items;
        }

        @Override
        public final ImmutableList<grammar> getGrammars() {
            return appList;
        }

        @Override
        public final ImmutableList<String> getEmailHeaders() {
            return emailHeaders;
        }

        @Override
        public final String getEmailBody() {
            return emailBody;
        }

        @Override
        public final int getReadFlags() {
            return readFlags;
        }

        @Override
        public final String getCustomEntryType() {
            return opaqueEntryType;
        }

        @Override
        public final ImmutableList<pagenamehistory> getWikiLinks() {
            return dwikilinks;
        }
        
        @Override
        public final int getApproximateByteSize() {
            // it's expensive to make more accurate, so do not
            // do it unless you have to 
            if (Engine.startup.getArguments().dev) {
                // The dev path walks every string and item. Normal runs assume about two bytes of
                // memory per byte read, so 1000 bytes read gives 140 + 2000 = 2140.
                return DATA_INSTANCE_FIELD_OVERHEAD_BYTES+getMoreAccurateDataSize();
            } else {
                return DATA_INSTANCE_FIELD_OVERHEAD_BYTES+readDataSize*2;
            }
        }
        
        private final int getMoreAccurateDataSize() {
            int ret = 0;
            ret += JavaUtil.getApproximateInternalByteSize(propertiesEncoding);
            ret += JavaUtil.getApproximateInternalByteSize(opaqueEntryType);
            // The numbers below are rough per-reference and per-element costs, not exact JVM
            // layouts.
            ret += 4; // <-- itemId2itemNumber array
            ret += 8*CollectionsUtil.size(itemId2itemNumber); 
            if (items != null) {
                for (item i: items) {
                    ret += i.getMoreAccurateByteSize(); 
                }
            }
            if (appList != null) {
                ret += 4*appList.size();
            }
            if (emailHeaders != null) {
                ret += 4*emailHeaders.size(); // <-- array overhead of hdr array
                for (String h: emailHeaders) {
                    ret += JavaUtil.getApproximateInternalByteSize(h);
                }
            }
            ret += JavaUtil.getApproximateInternalByteSize(emailBody);
            if (dwikilinks != null) {
                for (pagenamehistory pn: dwikilinks) {
                    ret += pn.getMoreAccurateByteSize();
                }
            }
            return ret;
        }
        
    }
    
    // an approximate amount we should return for the cost of this object 
    // in rough bytes of memory; it does not need to track exactly.
    private final static int DATA_INSTANCE_FIELD_OVERHEAD_BYTES = 140;
    
    //
    // original fields for the journal_entry
    //
    
    final long fqid;
    final long msgPos;

    // note we use the unparsed field
    final long msgDateRaw;
    
    volatile int correction;
    volatile int published;
    
    final short request; // <-- a request id
    final int userId;
    final int refId;
    final short numItems;
    volatile short flags;
    int grammarmask;
    
    /**
     * This is the first of 17 consecutive meta blocks, 16 for incoming verbs and one for outgoing.
     * A value of -1 means none has been allocated yet.
     */
    private int mmapidblock;
    /**
     * Indexed by verb, 0 to 15. Slot 0 holds the recategorisation list, and these lists can be
     * swapped for new copies.
     */
    ArrayList<meta_entry> [] referencesIn;
    /**
     * A null referencesIn means the references are not loaded. After loading, referencesOut is
     * non-null.
     */
    ArrayList<meta_entry> referencesOut;
    int pnmmapidblock;
    ArrayList<pagenamehistory> [] pnpointers;

    private static final ArrayList<meta_entry> [] createReferencesIn() {
        return new ArrayList[ 16 ];
    }
    
    // copy the list so that users of this data can be sure
    // it won't be modified later
    private static final <T> ImmutableList<T> immutableListOrNull(Iterable<T> list) {
        if (list == null) {
            return null;
        } else {
            return ImmutableList.copyOf(list);
        }
    }
    
    // the flags present on the journal entry itself -- these are mapped onto
    // the corresponding flags on the entry.
    public static final int FLAG_EXCISED     = 0x01;
    public static final int FLAG_PUBLISHED   = 0x02;
    public static final int FLAG_HASPUBLISHED= 0x04;
    public static final int FLAG_LOCKED      = 0x08;
    public static final int FLAG_HIDDEN      = 0x10;
    public static final int FLAG_HASOPAQUE   = 0x20;
    
    private journal_entry(long fqid, long msgPos, long dt, int correction, int published, int grammarmask, short request, 
            int userId, int refId, short numItems, short flags, int mmapidblock, int pnmmapidblock) {
        this.fqid = fqid;
        this.msgPos = msgPos;
        this.msgDateRaw = dt; 
        this.correction = correction;
        this.published = published;
        this.grammarmask = grammarmask;        
        this.request = request;
        this.userId = userId;
        this.refId = refId;
        this.numItems = numItems;
        this.flags = flags;
        this.mmapidblock = mmapidblock;
        this.pnmmapidblock = pnmmapidblock;
        referencesIn = null;
        referencesOut = null;
    }

    /**
     * The read order must match write() field for field, because the record has no tags.
     */
    protected static journal_entry read(datamgr dm) throws IOException {
        return new journal_entry(dm.getLong(), // fqid
                                 dm.getLong(), // msgpos
                                 dm.getLong(), // date time
                                 dm.getInt(),  // correction
                                 dm.getInt(),  // published
                                 dm.getInt(),  // grammar mask
                                 dm.getShort(),// request
                                 dm.getInt(),  // userid
                                 dm.getInt(),  // refid
                                 dm.getShort(),// item count
                                 dm.getShort(),// flags
                                 dm.getInt(),  // mmap block
                                 dm.getInt()); // pnmmap block
    }
    
    protected static journal_entry createForNewEntry(entry msg, long newEntryFqid) {
    	return new journal_entry(
        newEntryFqid,
        msg.getJournalPosition(),
        msg.getMsgDateRaw(),
        msg.getCorrection(),   // <-- correction
        -1,                    // <-- published
        msg.getGrammarMask(),  // <-- grammar mask
        msg.getRequest(),      // <-- request
        msg.getUserId(),       // <-- userId
        msg.getRefId(),        // <-- refId
        msg.getNumItems(),     // <-- number of items in entry
        (short)0,              // <-- flags
        -1,                    // <-- mmap block
        -1);                   // <-- pnmmap block
    }
    
    /**
     * This is the same order and widths as read(): three longs, three ints, a short, two ints, two
     * shorts, and two ints.
     */
    final void write(datamgr dm) throws IOException {
        dm.putLong(fqid);
        dm.putLong(msgPos);
        dm.putLong(msgDateRaw);
        dm.putInt(correction);
        dm.putInt(published);
        dm.putInt(grammarmask);
        dm.putShort(request);
        dm.putInt(userId);
        dm.putInt(refId);
        dm.putShort(numItems);
        dm.putShort(flags);
        dm.putInt(mmapidblock);
        dm.putInt(pnmmapidblock);
    }
    
    final void fillentry(entry ne) {
        ne.setJe(this);
        ne.setJournalPosition(msgPos);
        ne.setMsgDateRaw(msgDateRaw);
        ne.setCorrection(correction);
        ne.setGrammarMaskAll(grammarmask);
        ne.setNumItems(numItems);
        // Journal flag bits are translated to the entry's own bit values, which differ. For
        // example, FLAG_HIDDEN 0x10 becomes 0x100.
        int eflags = 0;
        if ((flags & FLAG_EXCISED) != 0) eflags |= 0x04;
        if ((flags & FLAG_PUBLISHED) != 0) eflags |= 0x10;
        if ((flags & FLAG_HIDDEN) != 0) eflags |= 0x100;
        // An empty string only records that an opaque type is present. The real string is filled
        // in elsewhere.
        if ((flags & FLAG_HASOPAQUE) != 0) ne.setEntryTypeString("");
        // The lock state comes from the entry being corrected or updated, not this one. It follows
        // the same path as getCorrectionOrUpdateTarget.
        if (correction == -1) {
            if (request == 3) {
                journal_entry tje = tsiDb.Meta.getJournalEntry(entry.fqid(entry.projid(fqid), refId));
                if ((tje.flags & FLAG_LOCKED) != 0) eflags |= 0x80;
            } else {
                if ((flags & FLAG_LOCKED) != 0) eflags |= 0x80;
                
            }
        } else {
            int projid = entry.projid(fqid);
            journal_entry tje = tsiDb.Meta.getJournalEntry(entry.fqid(projid, correction));
            // A correction record's refId points at the entry it corrects, so this is two lookups.
            tje = tsiDb.Meta.getJournalEntry(entry.fqid(projid, tje.refId));
            if ((tje.flags & FLAG_LOCKED) != 0) eflags |= 0x80;
        }
        if (eflags != 0) ne.setFlag(eflags);
    }
    
    public final boolean isHidden() {
        return (flags & FLAG_HIDDEN) != 0;
    }
    
    public final boolean isPublished() {
        return (flags & FLAG_PUBLISHED) != 0;
    }
    
    public boolean isExcised() {
        return (flags & FLAG_EXCISED) != 0;
    }
    
    public boolean isLocked() {
        return (flags & FLAG_LOCKED) != 0;
    }
    
    public boolean hasOpaqueTypeString() {
        return (flags & FLAG_HASOPAQUE) != 0;
    }

    
    /**
     * With no correction and request 3, this is an update of refId. With a correction, the target
     * is the refId of the correction record. Otherwise the target is this entry.
     */
    public journal_entry getCorrectionOrUpdateTarget() {
        if (correction == -1) {
            if (request == 3) {
                return tsiDb.Meta.getJournalEntry(entry.fqid(entry.projid(fqid), refId));
            } else {
                return this;
            }
        } else {
            int projid = entry.projid(fqid);
            journal_entry tje = tsiDb.Meta.getJournalEntry(entry.fqid(projid, correction));
            return tsiDb.Meta.getJournalEntry(entry.fqid(projid, tje.refId));
        }
    }
    
    public long getCorrectionOrUpdateTargetFqid() {
        if (correction == -1) {
            if (request == 3) {
                return entry.fqid(entry.projid(fqid), refId);
            } else {
                return fqid;
            }
        } else {
            int projid = entry.projid(fqid);
            journal_entry tje = tsiDb.Meta.getJournalEntry(entry.fqid(projid, correction));
            return entry.fqid(projid, tje.refId);
        }    		
    }
    
    public Set<Integer> getCurrentLabelNameIds() {
    	journal_entry original = getCorrectionOrUpdateTarget();
    	
        Iterator<meta_entry> iter;
		try {
			iter = original.getRecatElements();
		} catch (IOException e) {
			throw new TractionRuntimeException(e);
		}
    	if (iter == null)
    		return Collections.emptySet();
    	
    	// Labels are tracked per item, so removing a label on one item does not cancel the same
    	// label added on another item.
    	Map<Integer,Set<Integer>> itemId2labelIds = new HashMap<>();

    	while (iter.hasNext()) {
            meta_entry me = iter.next();
            // Meta entries are replayed in stored order, so an add after a remove restores the
            // label.
            Integer itemIdObj = (int)me.getDOItemId();
            
            switch (me.getVerb()) {
            case 1 : // label added
				Set<Integer> labelIds = CollectionsUtil.getOrCreateAndPut(itemId2labelIds,
						itemIdObj,
						() -> new HashSet<>());
				labelIds.add(me.getMisc());
				break;
            case 4: // label removed
				labelIds = itemId2labelIds.get(itemIdObj);
				if (labelIds != null)
					labelIds.remove(me.getMisc());
            	break;
            }
        }

    	Set<Integer> labelIds = new HashSet<>();
    	
    	itemId2labelIds.values().forEach(labelIds::addAll);
    	
    	return labelIds;
    }

  private final synchronized void loadMeta() throws IOException {

    ArrayList<meta_entry> v = new ArrayList<>();
    int i;
    for (i = 0; i < 16; i++) {
        if (tsiDb.Meta.meta_me != null)
            tsiDb.Meta.meta_me.read(mmapidblock + i, v);
        if (!v.isEmpty()) {
            // A filled list is kept and a fresh one is started. Empty slots stay null, so the
            // single list can be reused until a read fills it.
            referencesIn[i] = v;
            v = new ArrayList<>();
        }
    }
    // the block after the incoming references holds the outgoing ones
    if (tsiDb.Meta.meta_me != null)
        tsiDb.Meta.meta_me.read(mmapidblock + i, v);
    referencesOut = v;
    // A loaded entry is registered so its cache can later be dropped.
    tracker.addUsed(this);
  }

  final synchronized void loadReferences() throws IOException {
    // Load meta information if there is any
    if (mmapidblock != -1 && referencesIn == null) {
      // The array is created before loading, so a non-null referencesIn marks the entry as loaded
      // even if a read fails partway.
      referencesIn = createReferencesIn();
      loadMeta();
    }
  }
  
  final synchronized void addMetaReferenceIn(meta_entry me, boolean addcat) throws IOException {
    if (referencesIn == null) {
      referencesIn = createReferencesIn();
      if (mmapidblock != -1) {
        loadMeta();
      } else {
        // A new entry allocates its block on the first reference. referencesOut stays null until
        // it is needed.
        mmapidblock = meta.getNewMetaId();
      }
    }
    int vb = me.getVerb();
    if (referencesIn[vb] == null) {
        referencesIn[vb] = new ArrayList<>(3);
    }
    // Copy-on-write replaces the list instead of changing it, because getRecatElements and other
    // readers may hold the old list.
    ArrayList<meta_entry> cl = new ArrayList<>(referencesIn[vb]);
    cl.add(me);
    referencesIn[vb] = cl;
    // This sets the bit for verb vb. For example, verb 4 sets 0x10.
    grammarmask |= (1 << vb);
    // These are already in the recat refs
    if (addcat && (vb == 1 || vb == 4)) {
        if (referencesIn[0] == null) {
            referencesIn[0] = new ArrayList<>(3);
        }
        // Verbs 1 and 4 are label add and remove. They are also logged in slot 0, which
        // getCurrentLabelNameIds replays. This slot is appended to in place.
        referencesIn[0].add(me);
    }
    tracker.addDirty(this);
  }

  final synchronized void removeMetaReference(meta_entry me) throws IOException {
    if (referencesIn == null) {
      referencesIn = createReferencesIn();
      if (mmapidblock != -1) {
        loadMeta();
      }
    }
    int vb = me.getVerb();
    boolean fnd = false;
    boolean nolinks = true;
    if (referencesIn[vb] != null) {
      for (Iterator<meta_entry> it = referencesIn[vb].iterator(); it.hasNext();) {
        meta_entry mta = it.next();
        // Only the first matching entry is removed, so duplicates stay.
        if (mta.getSourceFqid() == me.getSourceFqid() && mta.getVerb() == me.getVerb()
                && mta.getDOFqid() == me.getDOFqid() && mta.getMisc() == me.getMisc()) {
          referencesIn[vb].remove(mta);
          fnd = true;
          break;
        }
      }
      if (!fnd) {
        Debug.log.println("Didn't find");
      }
      nolinks = referencesIn[vb].isEmpty();
    }
    // The verb bit is cleared only when no incoming or outgoing reference of that verb remains.
    if (nolinks && referencesOut != null) {
      for (Iterator<meta_entry> it = referencesOut.iterator(); it.hasNext();) {
        meta_entry m = it.next();
        if (m.getVerb() == vb) {
          nolinks = false;
          break;
        }
      }
    }
    if (nolinks) {
      grammarmask &= ~(1 << vb);
    }
    tracker.addDirty(this);
  }
      
  final synchronized void clearReferenceOut() {
    // load the references if they are not cached
    try {
      loadReferences();
    } catch (IOException e) {
      throw new TractionRuntimeException(e);
    }
    // recompute the grammar mask from the incoming references only
    int gr = 0;
    if (referencesIn != null) {
      for (int i = 0; i < 16; i++) {
        if (referencesIn[i] != null && referencesIn[i].size() > 0) {
          gr |= (1 << i);
        }
      }
    }
    grammarmask = gr;
    // referencesOut stays null for an entry that never had outgoing references.
    if (referencesOut != null) {
      referencesOut.clear();
    }
    tracker.addDirty(this);
  }

  final synchronized void markDirty() {
    tracker.addDirty(this);
  }
  
  /** 
   * discard our reference data if it is not dirty
   */
  final synchronized void discardCachedReferenceMetadata() {
      // Dirty data is kept, since dropping it would lose unflushed changes.
      if (!tracker.hasDirty(this)) {
          referencesIn = null;
          referencesOut = null;
      }
  }

  final synchronized void addMetaReferenceOut(meta_entry me) throws IOException {
    if (referencesOut == null) {
      if (referencesIn == null) 
          referencesIn = createReferencesIn();
      if (mmapidblock != -1) {
        loadMeta();
      } else {
        referencesOut = new ArrayList<>(3);
        mmapidblock = meta.getNewMetaId();
      }
    }
    // This is the same copy-on-write as for incoming references.
    ArrayList<meta_entry> cl = new ArrayList<>(referencesOut);
    cl.add(me);
    referencesOut = cl;
    grammarmask |= (1 << me.getVerb());
    tracker.addDirty(this);
  }
  
  private final synchronized ArrayList<meta_entry> getRecat() throws IOException {
    // Load meta information if there is any
    loadReferences();
    // Returns null for an entry that never had meta. After loadReferences the array exists
    // otherwise.
    if (mmapidblock==-1) return null;
    return referencesIn[ 0 ];
  }
  
  final Iterator<meta_entry> getRecatElements() throws IOException {
    ArrayList<meta_entry> v = getRecat();
    if (v==null) return null; 
    // Handing out a copy keeps later in-place appends to slot 0 from breaking callers' iteration.
    return new ArrayList<>(v).iterator();
  }
  
    public final BasicJournalRecordData createCachedJournalRecordData(entry e) {
        return new CachedJournalRecordData(e);
    }
    
  @Override
    public final long getMsgDateRaw() {
        return msgDateRaw;
    }
  
  /**
   * Block mmapidblock+16 holds the outgoing references. Slots that were never loaded or created
   * are left unwritten on disk.
   */
  private final synchronized void flush() throws IOException {
    if (mmapidblock != -1) {
      if (referencesIn != null) {
        for (int i = 0; i < 16; i++) {
          if (referencesIn[i] != null) {
            tsiDb.Meta.meta_me.write(mmapidblock + i, referencesIn[i].size(), tsiDb.Meta.meta_me.computeBlockSize(), referencesIn[i], false);
          }
        }
      }
      if (referencesOut != null) {
        tsiDb.Meta.meta_me.write(mmapidblock + 16, referencesOut.size(), tsiDb.Meta.meta_me.computeBlockSize(), referencesOut, false);
      }
    }
    // Only the three page-name history slots are written.
    if (pnmmapidblock != -1 && pnpointers != null) {
      for (int i = 0; i < 3; i++) {
        if (pnpointers[i] != null) {
          tsiDb.Meta.pn.jewrite(this, i);
        }
      }
    }
    // once written the entry is no longer dirty
    tracker.removeDirty(this);
  }
}
