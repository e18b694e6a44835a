/*
 * Builds a sorted iterator of per-project usage counts for a request. getInstance fetches a map
 * from project id to count from the project manager. getInitResults turns each kept pair into a
 * DbProjectUsage and sorts them by project. Pairs with a count of zero or below are dropped unless
 * INCLUDE_ZERO_ACTIVITY is among the options. Each usage keeps only the request, project id and
 * count; the project is looked up on demand, and its entries are fetched through a copy of the
 * request narrowed to that project.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectUsage;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ProjectUsageIterator;
import com.bralatix.sdk.iter.TractionCollectionIterator;

import core.traction.Engine;
import core.traction.db.DbEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DbProjectUsageIterator extends TractionCollectionIterator<ProjectUsage>
  implements ProjectUsageIterator
{
  /**
   * Orders usages by their projects, so each comparison while sorting looks up both projects
   * through Engine.atoms.
   */
  private static final class DbProjectUsage implements ProjectUsage, Comparable<DbProjectUsage>
  {
    private final CJournalRequest jrequest;

    private final int projectId;
    private final int usageCount;
    /**
     * The only construction shown, in getInitResults, passes null here, and getLastEntryDate never
     * reads the field.
     */
    private final Date last;

    private DbProjectUsage(
                           CJournalRequest jrequest,
                           int projectId, int usageCount, Date last)
    {

      this.jrequest = jrequest;
      this.projectId = projectId;
      this.usageCount = usageCount;
      this.last = last;
    }

    @Override
    public final int getEntryCount()
    {
      return usageCount;
    }

    @Override
    public final EntryIterator getEntries()
    {
      return getJournal().getEntries(getJournalRequestForEntriesRequest());
    }

    @Override
    public final Date getLastEntryDate()
    {
      // Throws on every call, whatever the last field holds.
      throw new NotQuiteImplementedException();
    }

    @Override
    public final int compareTo(DbProjectUsage other)
    {
      return getProject().compareTo(other.getProject());
    }

    @Override
    public final Project getProject()
    {
      return Engine.atoms.getProject(projectId);
    }

    private final Journal getJournal()
    {
      return jrequest.getContext().getJournal();
    }

    private final CJournalRequest getJournalRequestForEntriesRequest()
    {
      // Sets the project on a copy so that the shared jrequest passed to every usage is not
      // narrowed by the setProject call.
      JournalRequest jreq = jrequest.copy();
      jreq.setProject(getProject());
      return jreq;
    }
  }

  private static final List<DbProjectUsage> getInitResults(
                                                           CJournalRequest jrequest, Map<Integer, Integer> usageInfo,
                                                           boolean includeZeroActivity)
  {
    List<DbProjectUsage> results = new ArrayList<DbProjectUsage>();
    for (Integer projectId : usageInfo.keySet()) {
      // Example: the map {5=3, 7=0} yields one usage for project 5; with INCLUDE_ZERO_ACTIVITY it
      // yields usages for both 5 and 7.
      int usageCount = usageInfo.get(projectId);
      if (usageCount > 0 || includeZeroActivity) {

        // the last entry date is not known here
        results.add(new DbProjectUsage(
                                       jrequest, projectId, usageCount, null));
      }
    }
    // Sorts through DbProjectUsage.compareTo, so the iterator yields usages in project order
    // rather than map order.
    Collections.sort(results);
    return results;
  }

  public static final DbProjectUsageIterator getInstance(
                                                         CJournalRequest jrequest, Set<UsageQueryOption> options)
  {
    return new DbProjectUsageIterator(getInitResults(
                                                     jrequest,
                                                     DbEngine.getRepositoryQueryManager().getProjectManager()
                                                             .getProjectUsage(1,
                                                                              jrequest),
                                                     options.contains(UsageQueryOption.INCLUDE_ZERO_ACTIVITY)));
  }

  private DbProjectUsageIterator(Iterable<? extends ProjectUsage> results)
  {
    super(results);
  }

  @Override
  public final ProjectUsageIterator copy()
  {
    // The copy reuses the same sorted results instead of querying again.
    return new DbProjectUsageIterator(results);
  }

}
