/*
 * Builds two kinds of per-label-name iterators for a journal request. Activity counting runs one
 * unchunked request per label name to get its current entry count. It then asks tsiDb.Meta for
 * category change activity within the request's date range and counts distinct added and removed
 * entries per name. Usage listing gathers each name's hits through the same unchunked builder,
 * wraps them in Result objects and sorts those. Each Result becomes a LabelUsage_ lazily as the
 * iterator is walked, and a name's hits are sorted by creation date on its first conversion.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.iter.CollectionLabelActivityIterator;
import com.bralatix.sdk.iter.CollectionLabelUsageIterator;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.query.QueryBuilder;

import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.util.FqidPredicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbProject;
import tsi.daterange;
import tsi.meta_entry;
import tsi.meta_request;
import tsi.tsiDb;

public final class TsiDbLabelActivityIterators
{
  /**
   * Returns one LabelActivity_ per requested name, minus names dropped for zero activity. Added
   * and removed counts come from change activity inside the request's date range. The current
   * count comes from an unchunked query, so it covers all matching entries rather than one chunk.
   */
  public static final LabelActivityIterator createLabelActivityIterator (TsiDbJournalInfo journalInfo,
                                                                         JournalRequest_ jreq, 
                                                                         LabelsQueryImpl<TsiDbLabelName> query,
                                                                         boolean includeZeroActivity)
  {
    Set<TsiDbLabelName> labelNames = query.getRequestedLabelNames();
    
    TsiDbLabeledRequest.Builder builder = createUnchunkedBuilder (journalInfo, jreq);
    Map<TsiDbLabelName, Integer> currentEntryCounts = new HashMap<>();
    // Current number of entries carrying each requested label name
    for (LabelsQueryImpl<TsiDbLabelName> subQuery : query.getQueriesForEachLabelName())
      currentEntryCounts.put (subQuery.getRequestedLabelNames().getFirst(), 
                              builder.create (subQuery).getRawResults().size());
    
    // The range starts from the request's defaults, is converted to indices for the request's
    // project, and is then converted to journal indices before meta_request receives it.
    daterange dt = daterange.createDefaultInstance (jreq);
    dt.cvtDate2Ind ((short)jreq.projectId());
    tsiDb.Meta.cvtDate2JournalInd (dt);

    FqidPredicate fqidFilter = TsiDbEntryFilters.getFilterForLabelQuery (journalInfo, jreq, 
                                                                  query.checkReadPermissionOfLabeledEntryIteratorResults()); 
    
    // The anonymous meta_request delegates isWanted to the entry filter. Only entries that pass
    // the filter, whose read-permission check follows the query's setting, reach the activity
    // scan.
    meta_request mr = new meta_request (dt,0,0,Integer.MAX_VALUE, 
                                        jreq.getRequestModerationParameters()) {
      @Override
      public final boolean isWanted (long fqid)
      {
        return fqidFilter.test(fqid);
      }};
    
    List<Hashtable<Integer,TreeMap<meta_entry,Long>>> changeActivity;
    try
    {
      changeActivity = tsiDb.Meta.findCategoryChangeActivity (mr, false);
    }
    catch (IOException e)
    {
      // The checked IOException is rethrown unchecked, so callers of this factory need not declare
      // it.
      throw new TractionRuntimeException ("Failed to retrieve labels added/removed activity information", e);
    }
    // Element 1 of the returned list is read as added activity and element 4 as removed. Each maps
    // a label's catid, narrowed to int, to a map whose values are entry fqids.
    Hashtable<Integer,TreeMap<meta_entry,Long>> addedActivity = changeActivity.get(1),
                                                removedActivity = changeActivity.get(4);
    
    List<LabelActivity_> results = new ArrayList<>();
    for (TsiDbLabelName labelName : labelNames)
    {
      Integer labelNameId = (int)labelName.catid();
      TreeMap<meta_entry,Long> added = addedActivity.get (labelNameId),
                               removed = removedActivity.get (labelNameId);
      // Counts distinct fqids, so an entry listed several times under one name counts once: added
      // values 5, 5, 7 give addedCount 2. The set is cleared before removals, so an entry that was
      // both added and removed counts once on each side.
      Set<Long> seen = new HashSet<>();
      int addedCount = 0;
      if (added != null)
      { 
        for (Long fqid : added.values())
          if (seen.add (fqid))
            addedCount++;
        seen.clear();
      }
      int removedCount = 0;
      if (removed != null)
        for (Long fqid : removed.values())
          if (seen.add (fqid))
            removedCount++;
      // Names with no added or removed entries are dropped unless includeZeroActivity is set.
      if (!includeZeroActivity && addedCount == 0 && removedCount == 0)
        continue;
      results.add (new LabelActivity_ (labelName, currentEntryCounts.get (labelName), addedCount, removedCount));
    }
    return new CollectionLabelActivityIterator (results);
  }
  
  /**
   * Pairs a label name with its hit fqids. The hit list is sorted in place on first request and
   * stays sorted afterwards, which the sorted flag tracks.
   */
  private static final class Result
  {
    private final TsiDbLabelName labelName;
    private final List<Long> hits;
    
    public static final Comparator<Result> getComparator (TsiDbProject contextProject, boolean sortByActivity)
    {
      if (sortByActivity)
        return activityOrder (contextProject);
      else
        return projectAndLabelNameOrder (contextProject);
    }

    /**
     * Orders by most hits first, breaking ties by project and then by short name. Sizes 3, 7, 7
     * come out as 7, 7, 3, with the two sevens ordered by project and name.
     */
    private static final Comparator<Result> activityOrder (TsiDbProject contextProject)
    {
      return Comparator.comparing (Result::size).reversed()
                       .thenComparing (projectAndLabelNameOrder (contextProject));
    }
    
    /**
     * Projects compare by TsiDbProject's own ordering. Within a project, names compare by their
     * short form as seen from the context project, ignoring case.
     */
    private static final Comparator<Result> projectAndLabelNameOrder (TsiDbProject contextProject)
    {
      return Comparator.comparing (Result::getProject)
                       .thenComparing (result -> result.getLabelNameString(contextProject), String.CASE_INSENSITIVE_ORDER);
    }
    
    private boolean sorted = false;

    private Result (TsiDbLabelName labelName, List<Long> hits)
    {
      this.labelName = labelName;
      this.hits = hits;
    }
    
    /**
     * Sorting mutates the list handed to the constructor. Later calls return that same list
     * without sorting it again.
     */
    public final List<Long> getSortedResults()
    {
      if (!sorted)
      {
        tsiDb.Meta.sortFqidsReverseChronologicallyByEntryCreationDate (hits);
        sorted = true;
      }
      return hits;
    }
    
    public final int size()                               { return hits.size();    }
    public final TsiDbLabelName getLabelName()            { return labelName;      }
    public final TsiDbProject getProject()                { return labelName.tsiDbProject();      }
    public final String getLabelNameString (TsiDbProject contextProject) { return labelName.getShortName (contextProject); }
    public final boolean hasHits()                        { return !hits.isEmpty();}
    
    /**
     * Going through getSortedResults means the LabelUsage_ receives hits newest-created first.
     */
    public final LabelUsage_ toLabelUsage (TsiDbJournalInfo journalInfo, JournalRequest_ jreq)
    {
      return LabelUsage_.createInstance (journalInfo, jreq, getLabelName(), getSortedResults());
    }
  } // private static final class Result
  
  /**
   * SORT_BY_ACTIVITY selects activity ordering and INCLUDE_ZERO_ACTIVITY keeps names without hits.
   * No other option in the set is read here.
   */
  public static final LabelUsageIterator createLabelUsageIterator (TsiDbJournalInfo journalInfo,
                                                                   JournalRequest_ jreq,
                                                                   LabelsQueryImpl<TsiDbLabelName> filterResult,
                                                                   Set<UsageQueryOption> options)
  {      
    return new CollectionLabelUsageIterator (labelUsageResults (journalInfo, jreq, 
                                             getResults (journalInfo, jreq, filterResult,
                                                         options.contains(UsageQueryOption.SORT_BY_ACTIVITY),
                                                         options.contains(UsageQueryOption.INCLUDE_ZERO_ACTIVITY))));
  }

  private static final Iterable<LabelUsage_> labelUsageResults (TsiDbJournalInfo journalInfo,
                                                                JournalRequest_ jreq, ImmutableList<Result> results)
  {
    // Each call to iterator() opens a fresh stream over the same immutable list, so the iterable
    // can be walked more than once. Conversion to LabelUsage_ happens per element as it is
    // reached.
    return () -> results.stream()
                        .map (result -> result.toLabelUsage (journalInfo, jreq)).iterator();
  }
  
  /**
   * Collects the hits for each requested label name over an unchunked copy of the request
   * and returns them sorted by activity or by project and label name.
   */
  private static final ImmutableList<Result> getResults (TsiDbJournalInfo journalInfo, JournalRequest_ jreq,
                                                         LabelsQueryImpl<TsiDbLabelName> query,
                                                         boolean sortByActivity, boolean includeWithZeroActivity)
  {
    TsiDbLabeledRequest.Builder builder = createUnchunkedBuilder (journalInfo, jreq);
    List<Result> results = new ArrayList<>();
    for (LabelsQueryImpl<TsiDbLabelName> labelNameQuery : query.getQueriesForEachLabelName())
    {
      TsiDbLabeledRequest req = builder.create (labelNameQuery);
      // The hits are the raw results of a request restricted to this one name; an empty list means
      // the name has no activity.
      Result result = new Result (labelNameQuery.getRequestedLabelNames().getFirst(), req.getRawResults());
      if (!includeWithZeroActivity && !result.hasHits())
        continue;
      results.add (result);
    }
    // The caller's request project is cast to TsiDbProject and serves as the context for
    // short-name comparisons.
    return ImmutableList.sortedCopyOf (Result.getComparator ((TsiDbProject)jreq.getProject(), sortByActivity), results);
  }
  
  /**
   * A builder over a copy of the request with chunking removed. The copy keeps the caller's
   * request unchanged, and every hit is returned in one pass.
   */
  private static final TsiDbLabeledRequest.Builder createUnchunkedBuilder (TsiDbJournalInfo journalInfo, JournalRequest_ jreq)
  {
    JournalRequest_ jreqCopy = (JournalRequest_)jreq.copy();
    QueryBuilder.modifyJournalRequestForNoChunking (jreqCopy, 0, Integer.MAX_VALUE);
    return TsiDbLabeledRequest.createBuilder (journalInfo, jreqCopy);
  }
}
