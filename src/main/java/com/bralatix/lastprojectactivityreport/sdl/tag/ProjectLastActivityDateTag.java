package com.bralatix.lastprojectactivityreport.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * A tag that displays the last time a project had an update.
 * <p>
 * The result of the tag will be empty if the current project is null.
 * If the preferences name a search engine then a query is submitted to the
 * search engine with settings to return results in reverse chronological order.
 * If no search engine is configured or it yields no date then the most recent
 * entry is found by examining the journal.
 */
public final class ProjectLastActivityDateTag extends AbstractDateTag
{

  /**
   * Returns the most recent date that the specified project was updated.
   * <p>
   * The date is found by checking the most recently updated document in the
   * project through the search engine, falling back to the journal.
   *
   * @param context the current context.
   * @param project the project to get the last activity date for.
   * @return the most recent date that the project was updated or <code>null</code>.
   */
  public static final Date getLastActive(Context context, Project project)
  {
    SearchEngine searchEngine = context.getPersonal().getPreferences().getSearchEngine();
    if (searchEngine != null)
    {
      // A search-engine date is preferred; a null from it is not final, and the journal is still
      // checked.
      Date lastUpdateDate = getLastActive(context, project, searchEngine);
      if (lastUpdateDate != null)
      {
        return lastUpdateDate;
      }
    }

    // No search engine is in use or it failed to find a most recently
    // updated document.  Fall back to using the first result from the journal.
    EntryIterator entries = context.getJournal().getEntries(getJournalRequest(context, project));
    // An empty journal for the project yields null, which leaves the tag's output empty.
    if (entries.hasNext())
    {
      return entries.next().getDate();
    }
    return null;
  }

  /**
   * This holds no state, so one shared instance serves every query.
   */
  private static final SearchQuery.Attributes ATTRIBUTES = new SearchQuery.Attributes()
  {
    @Override
    public final void foreachCompleteValue(String name, Consumer<String> callback)
    {
      // Nothing to do
    }

    @Override
    public final String getProperty(String attrName)
    {
      // A null name must return here, because a switch on a null String throws a
      // NullPointerException.
      if (StringUtils.isBlank(attrName))
      {
        return null;
      }
      switch (attrName)
      {
      case "showDuplicates":
        return "true";
      }
      return null;
    }

    @Override
    public final Set<String> getPropertyNames()
    {
      // This must list the same names that getProperty answers for.
      return ImmutableSet.of("showDuplicates");
    }
  };

  /**
   * Returns the search query parameters for the most recently updated document
   * in the specified project.
   *
   * @param project the current project.
   * @return the search query parameters for getting the most recently updated
   * document in the specified project.
   */
  public static final SearchQuery.Parameters mostRecentUpdatedDocumentInProject(Project project)
  {
    return new SearchQuery.AbstractParameters()
    {
      @Override
      public final String getQuery()
      {
        // Matches all documents.
        return "*:*";
      }

      @Override
      public final String getQueryType()
      {
        return "s";
      }

      @Override
      public final String getProj()
      {
        // This limits matches to documents in the given project, by its name.
        return project.getName();
      }

      @Override
      public final String getSortBy()
      {
        // The leading minus puts the latest modification dates first, so the first hit is the one
        // read.
        return "-lastmod";
      }

      @Override
      public final SearchQuery.Attributes getAttributes()
      {
        return ATTRIBUTES;
      }
    };
  }

  private static final CJournalRequest getJournalRequest(Context context, Project project)
  {
    JournalRequest jr = context.createCleanJournalRequest();
    jr.setProject(project);
    jr.setSortOrder(2);
    // Only the first entry in the chosen sort order is wanted, so one result is enough.
    jr.setMaxResults(1);
    // Only entries of these two index entry types are counted as activity.
    jr.setRequestedIndexEntryTypeNames(ImmutableSet.of("normal", "system"));
    return jr;
  }

  /**
   * Returns the last modification date of the first document the search engine
   * finds for the project, or <code>null</code> if there is none or it cannot be loaded.
   */
  public static final Date getLastActive(Context context, Project project, SearchEngine searchEngine)
  {
    SearchQuery<?, ?> query = searchEngine.createQuery(context, mostRecentUpdatedDocumentInProject(project));

    CJournalRequest journalRequest = getJournalRequest(context, project);
    // The same journal request is used to run the query and to load the hit, so both apply the
    // same project, result limit and entry types.
    QueryResult<?, ?> result = query.run(journalRequest);
    if (result.wasSuccessful())
    {
      SearchResultIterator<?> searchResults = result.getSearchResultIterator();
      // A successful query with no hits also returns null.
      if (searchResults.hasNext())
      {
        SearchResult<?> resultDocument = searchResults.next();
        try
        {
          return resultDocument.getDocument(journalRequest).getDateLastModified();
        }
        catch (AuthenticationException | DocumentLoadFailedException e)
        {
          // A load failure is only logged, and null is returned so that the caller falls back to
          // the journal.
          Debug.logWarning(Debug.extsearch, e, "Failed to load result for search result " + resultDocument + "; index may be out of sync");
        }
      }
    }

    return null;
  }

  public ProjectLastActivityDateTag(Configuration config)
  {
    super(config);
  }

  @Override
  protected final UTCDisplayDate getUTCDisplayDate(Scope scope)
  {
    Project project = scope.getCurrentProject();
    if (project == null)
    {
      logMissingObjectWarning(scope, Project.class);
      // Without a current project there is nothing to date, so the tag outputs nothing.
      return null;
    }
    Date lastActive = getLastActive(scope.getContext(), project);
    if (lastActive == null)
    {
      // Null here means neither the search engine nor the journal found a date.
      return null;
    }
    return SimplestUTCDisplayDate.createDefaultInstance(lastActive);
  }
}
