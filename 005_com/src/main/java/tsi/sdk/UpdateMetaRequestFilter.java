package tsi.sdk;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;

import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.daterange;
import tsi.entry;
import tsi.journal.TsiDbEntryInfo;
import tsi.meta_request;

/**
 * Filters candidate keys by hidden state, erasure, format, user visibility and, if the request has
 * an evaluator, whether the fully loaded entry is a search hit.
 */
public class UpdateMetaRequestFilter extends meta_request
{
   public static final int READ_FLAGS = 6;
   private final JournalRequest_ jreq;
   private final TsiDbProject singleProject;
   public UpdateMetaRequestFilter(final daterange idt, final int iflags,
         final int imin, final int imax, final JournalRequest_ jreq, final TsiDbProject singleProject)
   {
      super(idt, iflags, imin, imax, jreq);
      this.jreq = jreq;
      this.singleProject = singleProject;
   }
   
   @Override
   public boolean isWanted(final Object key)
   {
      // Keys must be Long fqids; any other key type throws ClassCastException here, before the try
      // block.
      final long fqid = ((Long)key).longValue();
      TsiDbTractionId tractionId = TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms().getEntryId(fqid);
      try {
         // Reads with flags 71, the same value as the entry-check flags used by the update
         // iterator (70 | 1).
         entry msg = Entry_.getEntry(fqid, 71, jreq);
         Entry_ candidate = new Entry_(journalInfo(), tractionId, msg, jreq); 
         return isWanted(msg, candidate, fqid);
      }
      catch (final Exception e) {
         // Every failure, including the out-of-range exception, reaches the caller unchecked.
         throw new TractionRuntimeException(e);
      }
   }

/** Returns whether the candidate is wanted, based on visibility to hidden items, hiddenness, and filtering by entry type , and  (if provided) the evaluation of the predicate.
 * Note: Entry-type filtering and predicate evaluation are provided by the jreq.  see JournalRequest_.includeType(..) and JournalRequest_.evaluator+Jev_EntryEvaluator
 *
 * @param candidate : A candidate Tracerow
 * @return true if I want the parameter Tracerow
 */
   private final boolean isWanted(entry msg, Entry_ candidate, long fqid) throws EntryOutOfRangeException
   {
	   
      // The cheaper checks run first; the full load with READ_FLAGS is only done when an evaluator
      // has to decide.
      if ((candidate.isHidden() && !jreq.includeHiddenArticles() )) return false;

      if ( candidate.wasErased() ) return false;
      
      // make sure format check passes, so that incorrect entries in the search db are just rejected

      if (!jreq.getEntryFormat().includeEntry(jreq, candidate)) return false;
      
      if (!jreq.ctx.checkEntryVisibleToUser(new TsiDbEntryInfo(msg), jreq, CheckDraft.MODE).isAllowed()) return false;
      
      if (jreq.evaluator() == null) return true;
      // The entry is loaded again with READ_FLAGS, scoped to singleProject, so that its search-hit
      // state can be read.
      Entry_ fullyLoadedEntry = getLoadedEntry(fqid);
      if ( fullyLoadedEntry.isSearchHit() ) 
         return true;
      else
         return false;
   }
   
   public Entry_ getLoadedEntry(final long fqid) throws EntryOutOfRangeException
   {
      TsiDbTractionId tractionId = TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms().getEntryId(singleProject, fqid);
      entry  msg = Entry_.getEntry(fqid, READ_FLAGS, jreq);
      return new Entry_(journalInfo(), tractionId, msg, jreq);
   }
   
   public JournalRequest_ getJournalRequest()
   {
      return jreq;
   }
}
