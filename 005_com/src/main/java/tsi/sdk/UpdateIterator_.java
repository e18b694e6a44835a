package tsi.sdk;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.EntryFormat;

import java.util.Date;
import java.util.HashSet;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbTractionId;
import tsi.daterange;
import tsi.entry;
import tsi.journal.TsiDbEntryInfo;

/**
 * Walks the mapped index range downward from stopind_ - 1, returning each proxied entry at most
 * once, and keeps going below startind_ until minimum_ entries have been returned or index 0 is
 * passed.
 */
public class UpdateIterator_ extends AbstractTsiDbEntryIterator implements EntryIterator
{
    private final EntryFormat format_;
   private final EntryMapping mapping_;
   private final HashSet<Long> seen_ = new HashSet<Long>();
   private Entry next_ = null;
   private int curind_ = 0;
   private int stopind_ = 0;
   private int startind_ = 0;
   private int returned_ = 0;
   private int minimum_ = 0;
   
   
   public UpdateIterator_(final TsiDbJournalInfo journalInfo, final JournalRequest_ jreq, final EntryMapping mapping) {
    	super(journalInfo, jreq);
      mapping_        = mapping;
      format_         = jreq.getEntryFormat();
      final daterange dtr = Journal_.dtrange(jreq);
      mapping.cvtDateRange(dtr);
   	stopind_        = dtr.stopind;
   	startind_       = dtr.startind;
      minimum_       = jreq.getMinResults();
      reset();
   }
   
   /**
    * Returns the entry prefetched earlier and prefetches the following one, so hasNext() only has
    * to test next_.
    */
   public Entry nextEntry() {
      Entry ret = next_;
      next_ = findNext();
      return ret;
   }
   
   public boolean hasNext() {
      return (next_ != null);
   }
   
        /**
         * Read flags passed to Entry_.getEntry; the entry-check set is the visibility set with bit
         * 1 added, so 70 | 1 gives 71.
         */
        private static int READ_FLAGS_FOR_VISIBILITY_CHECK = 70;
        
        private static int READ_FLAGS_FOR_ENTRY_CHECKS = READ_FLAGS_FOR_VISIBILITY_CHECK | 1;

        private static int READ_FLAGS_FOR_NORMAL_ENTRY = 7;

        private TsiDbEntryInfo getEntryInfoForVisibilityCheck(final long fqid) throws EntryOutOfRangeException {
                return new TsiDbEntryInfo(Entry_.getEntry(fqid, READ_FLAGS_FOR_VISIBILITY_CHECK, jreq), fqid);
        }

        private entry getEntryForEntryChecks(final long fqid) throws EntryOutOfRangeException {
                return Entry_.getEntry(fqid, READ_FLAGS_FOR_ENTRY_CHECKS, jreq);
        }
      
      /**
       * Returns null once the index runs out. Below startind_ the loop goes on only while fewer
       * than minimum_ entries have been returned, and never below index 0.
       */
      private Entry findNext() {
    	  Entry_ ret = null;
          while (ret == null && (curind_ >= startind_ || (curind_ >= 0 && returned_ < minimum_))) {
         
	            try {
	                // curind_ is decremented after the read, so each index is looked at exactly
	                // once, from stopind_ - 1 downward.
	                long fqid = mapping_.cvtIndex2Fqmessid(curind_--);
	                
	            // Skip until we are either at a point where we can return our minimum or we have come to an entry we can display.
	            while (!mapping_.includeFqmessid(fqid) && curind_ >= startind_) fqid = mapping_.cvtIndex2Fqmessid(curind_--);
	            
            	// Skip this one if it is not to be included, is not a user entry, or is hidden.
	           	if (!mapping_.includeFqmessid(fqid) || entry.getEntryType(fqid) != 1 ||
	
                        // Hidden entries are only returned when jreq.includeHiddenArticles() is true.
                        (!jreq.includeHiddenArticles() && entry.isHidden(fqid))
	        				) { continue; }
	            
                            // This is the proxy entry; its date becomes the sort date and its
                            // reference id points at the real entry.
                            entry msg = getEntryForEntryChecks(fqid);

                            TsiDbTractionId tractionId = atoms().getEntryId(fqid);

                            ret = new Entry_(journalInfo, tractionId, msg, jreq);
	            
	            // Entries must not be erased, must pass the format check and must be visible to the user. If not, keep looking.
	            if (ret.wasErased() ||  ! format_.includeEntry(jreq, ret) || 
                            ! jreq.ctx.checkEntryVisibleToUser(getEntryInfoForVisibilityCheck(fqid), jreq, CheckDraft.MODE).isAllowed()) { ret = null; continue;}
	            
	            // OK, we've got one that can be returned as a proxy. But we must look up the real id of the thing we are proxying to look it up.
	            fqid = entry.fqid(tractionId.getProject().getId(), msg.getRefId());
                        // Saved before msg is replaced, because the returned entry sorts by the
                        // proxy's date and not by the proxied entry's own date.
                        Date sortDate = msg.getMsgDate();
	            // Load the entry being proxied; the proxy entry loaded above is thrown away.
	            msg = Entry_.getEntry(fqid, READ_FLAGS_FOR_NORMAL_ENTRY, jreq);
            	tractionId = atoms().getEntryId(fqid);
                            ret = new Entry_(journalInfo, tractionId, msg, jreq);

            	// We must only return an entity once. So if we have seen it before, we need to not return it.
                if (seen_.contains(fqid)) {ret = null; continue; }
                
                // Only reached after the duplicate check, so an entry that is skipped changes
                // neither seen_ nor returned_.
                ret.setSortDate(sortDate);
                seen_.add(fqid);
                ++returned_;   
            
	      }
	      catch (EntryOutOfRangeException e) {
	        // Callers of the iterator methods get an unchecked exception instead of the checked
	        // out-of-range one.
	        throw new TractionRuntimeException(e);
	      }
    	  }
    	return ret;
       }

      /**
       * Clears duplicate tracking and the count toward the minimum, so a second pass returns the
       * same sequence, then prefetches the first entry.
       */
      public void reset() {
         seen_.clear();
      	curind_ = stopind_ - 1;
      	returned_ = 0;
         next_ = findNext();
      }
      
      public int getSortOrder() {
   		return 2;
   	}
   }
