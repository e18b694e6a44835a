package com.bralatix.lastprojectactivityreport.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.sdl.AbstractDateTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Template date tag that shows when the current project last had activity, using the search index
 * first and the journal second.
 */
public final class ProjectLastActivityDateTag extends AbstractDateTag {

    /**
     * Returns the date of the last activity in the specified project or null if there has never been activity.
     */
    public static final Date getLastActive(Context context, Project project) {
        final SearchEngine<?,?> engine = context.getPersonal().getPreferences().getSearchEngine();
        if (engine != null) {
            // The search path is tried first; a null from it, whether no match or failure, falls
            // through to the journal read below.
            final Date lastActive = getLastActive(context, project, engine);
            if (lastActive != null) {
                return lastActive;
            }
        }
        // We end up here if there is no search engine, or if the search found nothing or failed;
        // fall back to reading the journal directly.
        @SuppressWarnings("resource")
        final EntryIterator fromProject = context.getJournal().getEntries(getJournalRequest(context, project));
        // The journal request asks for at most one entry, newest first, so the first entry, if
        // any, is the answer.
        if (fromProject.hasNext()) {
            return fromProject.next().getDate();
        }
        return null;
    }

    /**
     * We care about retrieving documents with exactly the same (lastmod) date as the most recent document.
     */
    private static final SearchQuery.Attributes ATTRIBUTES = new SearchQuery.Attributes() {
        @Override
        public final String[] getPropertyNames() {
            // This is the only property exposed, and getProperty answers "true" for it and null
            // for every other name, blank or null included.
            return new String[] {"showDuplicates"};
        }

        @Override
        public final String getProperty(String name) {
            if (StringUtils.isBlank(name)) {
                return null;
            }
            if ("showDuplicates".equals(name)) {
                return "true";
            }
            return null;
        }

        @Override
        public final void foreachCompleteValue(String name, Consumer<String> callback) {
            // nothing has complete values
        }
    };

    /**
     * Search for documents in the specified project, most recently modified first.
     */
    public static final SearchQuery.Parameters mostRecentUpdatedDocumentInProject(final Project project) {
        return new SearchQuery.AbstractParameters() {
            @Override
            public final String getQuery() {
                // Matches every document; the project restriction comes from getProj.
                return "*:*";
            }

            @Override
            public final String getQueryType() {
                return "s";
            }

            @Override
            public final String getProj() {
                return project.getName();
            }

            @Override
            public final String getSortBy() {
                // The leading minus sorts descending, so the first hit is the most recently
                // modified document, whose last-modified date is returned.
                return "-lastmod";
            }

            @Override
            public final SearchQuery.Attributes getAttributes() {
                return ATTRIBUTES;
            }
        };
    }

    /**
     * Returns a request for the single most recent normal or system entry of a project.
     */
    private static final CJournalRequest getJournalRequest(Context context, Project project) {
        JournalRequest jrequest = context.createCleanJournalRequest();
        jrequest.setProject(project);
        // Sort order 2 is relied on to put the newest entry first, since only one result is kept.
        jrequest.setSortOrder(2);
        jrequest.setMaxResults(1);
        // Only normal and system entries count as activity here; other entry types never move the
        // date.
        jrequest.setRequestedEntryTypes(ImmutableSet.of("normal", "system"));
        return jrequest;
    }

    /**
     * Returns the most recently active date in the project the user has permission to see. Returns null if there
     * has been no activity in the specified project.
     */
    public static final Date getLastActive(Context context, Project project, SearchEngine<?,?> engine) {
        // create the query and get the appropriate journal request
        final SearchQuery<?,?> query = engine.createQuery(context, mostRecentUpdatedDocumentInProject(project));
        final CJournalRequest jrequest = getJournalRequest(context, project);

        // The journal request built for the fallback is passed here too, so the search runs under
        // the same project and user view.
        final QueryResult<?,?> result = query.run(jrequest);
        if (!result.wasSuccessful()) {
            return null;
        }
        final SearchResultIterator<?> results = result.getSearchResultIterator();
        if (!results.hasNext()) {
            return null;
        }
        final SearchResult<?> resultDoc = results.next();
        try {
            // must lookup date on document object to get value; date not in search result
            return resultDoc.getDocument(jrequest).getDateLastModified();
        } catch (AuthenticationException | DocumentLoadFailedException e) {
            // expected to be an extremely rare error condition. Server change or deletion of document must
            // have happened in the middle of our search.
            Debug.logWarning(Debug.extsearch, e, "Failed to load result for search result " + resultDoc +
                "; index may be out of sync");
            // Returning null here makes the caller fall back to the journal read instead of
            // failing the tag.
            return null;
        }
    }

    @Override
    protected final UTCDisplayDate getUTCDisplayDate(Scope scope) {
        final Project project = scope.getCurrentProject();
        // With no project in scope the tag renders nothing and logs a warning rather than
        // throwing.
        if (project == null) {
            logMissingObjectWarning(scope, Project.class);
            return null;
        }
        final Date lastActive = getLastActive(scope.getContext(), project);
        if (lastActive == null) {
            return null;
        }
        // A null date yields no display date, so a project with no activity at all shows empty.
        return SimplestUTCDisplayDate.createDefaultInstance(lastActive);
    }

}
