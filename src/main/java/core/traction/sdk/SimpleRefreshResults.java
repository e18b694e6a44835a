/*
 * Builds the refresh report for journal entries by comparing updated entries and requested entry
 * ids against the caller's stored state hashes. The updated entries are indexed by fqid first.
 * Each requested fqid is then classified from its stored hash, or marked removed when it can no
 * longer be loaded. Any updated entries that were not requested become additions. Results are
 * sorted newest first and wrapped with a more-results flag, so callers can count them by status or
 * iterate them read-only.
 */
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.RefreshResult;
import com.bralatix.sdk.RefreshResults;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A simple implementation.
 */
public final class SimpleRefreshResults<D extends Document> implements RefreshResults<D> {
  /**
   * Compares by getSortDate using its natural ordering; a null sort date would make
   * Comparator.comparing throw NullPointerException during the sort.
   */
  private static final Comparator<RefreshResult<?>> RESULTS_ORDER_SORT_DATE_ASCENDING_CHRONOLOGICAL = Comparator.comparing(RefreshResult::getSortDate);
  private static final Comparator<RefreshResult<?>> RESULTS_ORDER_SORT_DATE_DESCENDING_CHRONOLOGICAL = RESULTS_ORDER_SORT_DATE_ASCENDING_CHRONOLOGICAL.reversed();
  
  /**
   * Holds the string id and refresh status that every result kind shares.
   */
  private static abstract class AbstractResult<D extends Document> implements RefreshResult<D> {
    private final String id;
    private final Status status;
    
    AbstractResult(String id, Status status) {
      this.id = id;
      this.status = status;
    }

    public final String getId() {
      return id;
    }
    
    public final Status getRefreshStatus() {
      return status;
    }
  }
  
  /**
   * Stands for an entry that could not be loaded: it has no document, a null date and an empty
   * hash, and the given date serves as both its sort date and its state-modification date.
   */
  private static final class InvisibleResult<D extends Document> extends AbstractResult<D> {
    private final Date modificationDate;

    InvisibleResult(String id, Status status, Date modificationDate) {
      super(id, status);
      this.modificationDate = modificationDate;
    }
    
    /**
     * Because the date is today's date from the context, removed results sort ahead of older
     * entries in the descending order.
     */
    public final static InvisibleResult<Entry> createRemovedEntryInstance(Long fqid, Context context) {
      return new InvisibleResult<>(NativeTypeConversion.longToString(fqid), Status.REMOVED, context.getTodaysDate());
    }
    
    public final String getDisplayName() {
      return getId();
    }
    
    public final String getStateHash() {
      return "";
    }
    
    public final Date getDate() {
      return null;
    }
    
    public final Date getSortDate() {
      return modificationDate;
    }
    
    public final Date getStateModificationDate() {
      return modificationDate;
    }
    
    public final D getDocument() {
      return null;
    }
  }
  
  /**
   * Wraps a loaded entry; the id is its fqid as a string, and the name, hash and dates come
   * straight from the entry.
   */
  private static final class VisibleEntryResult extends AbstractResult<Entry> {
    private final Entry entry;
    
    VisibleEntryResult(Entry entry, Status status) {
      super(NativeTypeConversion.longToString(entry.getTractionId().getFqid()), status);
      this.entry = entry;
    }

    public final String getDisplayName() {
      return entry.getTractionId().getName();
    }
    
    public final Entry getDocument() {
      return entry;
    }
    
    public final String getStateHash() {
      return entry.getStateHash();
    }
    
    public final Date getDate() {
      return entry.getDate();
    }
    
    public final Date getSortDate() {
      return entry.getSortDate();
    }

    public final Date getStateModificationDate() {
      return entry.getLastStateUpdateDate();
    }
  }
  
  /**
   * The parameters supply the updated entries, the target fqids with their stored hashes, and the
   * originating request; a null params throws NullPointerException.
   */
  public final static RefreshResults<Entry> computeForEntries(CJournalRequest.EntryRefreshParameters params) {
    Objects.requireNonNull(params, "Entry Refresh Parameters");
    // Insertion order is kept, so leftover ADDED entries are appended in update order; List.sort
    // is stable, so entries with equal sort dates keep that order.
    Map<Long, Entry> fqid2entry = new LinkedHashMap<>();
    EntryIterator updated = params.getUpdatedResults();
    Long lastResultFqid = null;
    while (updated.hasNext()) {
      Entry entry = updated.next();
      long fqid = entry.getTractionId().getFqid();
      // Checking hasNext after next leaves lastResultFqid holding the final entry's fqid, or null
      // when there were no updated entries.
      if (!updated.hasNext()) {
        lastResultFqid = fqid; // exhausted update iterator by the time we get here 
      }
      
      fqid2entry.put(entry.getTractionId().getFqid(), entry);
    }

    CJournalRequest jrequest = params.getJournalRequest();
    Context context = jrequest.getContext();

    // iff volume = all time, then it is correct to report whether there are more results the user can page
    // through
    // but that doesn't make sense in the case where the user is asking what is new from now to now.. 
    // so this check makes sense for the >ALL TIME< case
    final boolean hasMoreResults; 
    // For an all-time focus range the request's own paging flag is accurate, so it is reused.
    if (jrequest.getFocusRange().isAllTime()) {
      hasMoreResults = jrequest.hadMoreResults();
    } else {
      // if we do not run this additional volume pass (focus range != all-time), it erroneously 
      // reports that it has more results when there is actually not. (because we stop iterating
      // when we hit our maxResults in today's results.)
      JournalRequest jreq = jrequest.copy();
      // The probe uses a one-result, volume 't', all-time query that starts after the last
      // returned entry; finding any entry means more results exist.
      jreq.setVolume('t');
      jreq.setMaxResults(1);
      if (lastResultFqid != null) {
        jreq.setPreviousChunkLastResultId(lastResultFqid.toString());
      }
      jreq.setFocusRange(StandardDateRange.createSimpleAllInstance(context.getTodaysDate()));
      hasMoreResults = context.getJournal().getEntries(jreq).hasNext();
    }

    jrequest = jrequest.copy();

    List<RefreshResult<Entry>> results = new ArrayList<>();
    for (Long fqid : params.getTargetFqids()) {
      TractionId id = Engine.atoms.getEntryId(fqid.longValue()).getOriginal();
      // An invalid id is logged and skipped, so that target contributes no result at all.
      if (!id.isValid()) {
        Debug.logWarning(
            Debug.sdk,
            new MessageException(),
            "Invalid FQID " + fqid);
        continue;
      }
      
      // Removing matched entries leaves in the map only updated entries that no target asked
      // about.
      Entry entry = fqid2entry.remove(fqid); // get has same runtime as remove
      if (entry != null) {
        results.add(new VisibleEntryResult(entry, getStatus(entry, params.getState(fqid))));
      } else {
        // Try to fetch fresh Entry object
        try {
          // Targets that are missing from the updates are loaded individually; any other
          // JournalException is logged, and that fqid then yields no result.
          entry = context.getJournal().getEntry(id, jrequest);
          results.add(new VisibleEntryResult(entry, getStatus(entry, params.getState(fqid))));
        } catch (AuthenticationException | DraftNotVisibleException ex) {
          // The Entry has probably been removed
          results.add(InvisibleResult.createRemovedEntryInstance(fqid, context));
        } catch (JournalException ex) {
          // Log if could not access entry
          Debug.logWarning(Debug.sdk, ex, "Failed to load entry for " + id);
        }
      }
    }

    // at this point, the map fqid2entry should only contain ADDED entries
    for (Entry entry : fqid2entry.values()) {
      entry.getTractionId().getFqid();
      // Leftover updated entries had no stored state, so they are reported as ADDED.
      results.add(new VisibleEntryResult(entry, RefreshResult.Status.ADDED));
    }

    // sort the results descending by sort date
    results.sort(RESULTS_ORDER_SORT_DATE_DESCENDING_CHRONOLOGICAL);

    return new SimpleRefreshResults<Entry>(results, hasMoreResults);
  }
  
  /**
   * Erasure takes precedence over hash comparison; Objects.equals tolerates nulls, so a stored
   * "x1" against a current "x1" gives UNMODIFIED, while a null stored hash against "x1" gives
   * MODIFIED.
   */
  private final static RefreshResult.Status getStatus(Entry entry, String hash) {
    if (entry.wasErased())
      return RefreshResult.Status.DELETED;
    String newHash = entry.getStateHash();
    if (Objects.equals(hash, newHash))
      return RefreshResult.Status.UNMODIFIED; // the hash is unchanged
    return RefreshResult.Status.MODIFIED;
  }
  
  private final List<RefreshResult<D>> results;
  private final boolean hasMoreResults;
  
  /**
   * The list is kept as given and is only ever exposed through an unmodifiable view.
   */
  private SimpleRefreshResults(List<RefreshResult<D>> results, boolean hasMoreResults) {
    this.results = results;
    this.hasMoreResults = hasMoreResults;
  }
  
  @Override
  public final int getCount(RefreshResult.Status status) {
    // Each call is a linear scan; since every result built here has a non-null status, passing
    // null returns 0.
    int count = 0;
    for (RefreshResult<D> result : results) {
      if (status == result.getRefreshStatus())
        ++count;
    }
    
    return count;
  }
  
  public final int getTotalCount() {
    return results.size();
  }

  @Override
  public final boolean isEmpty() {
    return results.isEmpty();
  }
  
  @Override
  public final boolean hasMoreResults() {
    return hasMoreResults;
  }
  
  @Override
  @Nonnull
  public final Iterator<RefreshResult<D>> iterator() {
    // Callers can read the results but not change them; calling remove on this iterator throws
    // UnsupportedOperationException.
    return Collections.unmodifiableList(results).iterator();
  }
}
