/*
 * Builds one sorted page of users or projects for a JSON RPC reply. findUsers and findProjects
 * each choose three things: a source iterator (all or active items, or a text search), a
 * comparator keyed by the sortBy string, and a populator that turns one item into a string map.
 * createInstance drains the iterator into a list, sorts it, clamps the requested window to the
 * list and keeps only that slice. getResponseForJson then reports the paging and sort values and
 * runs the populator over each kept item.
 */
package com.bralatix.ajax;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.HasNumericId;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.VisibleProjects;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.ProjectQuery;
import com.bralatix.sdk.search.ProjectQueryMatchField;
import com.bralatix.sdk.search.SimpleProjectQuery;
import com.bralatix.sdk.search.SimpleUserQuery;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.search.UserQueryMatchField;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.ProjectSort;
import com.bralatix.sdk.util.UserSort;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ComparatorsUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A utility for performing an operation that can be used in an Ajax response
 * for a JSON RPC style call.
 *
 * This takes a request for a number of collection results to return along
 * with various parameters, handles the query and sort, and creates a reference
 * to map the results to data that can be returned in the response.
 */
public final class AjaxRpcFindObjects<T>
{
    /**
     * Populator passed as recordProducer by findUsers; each call builds a new map, so no two
     * records share a map.
     */
    public static final BiFunction<Context, User, HashMap<String, String>> USER_RECORD_POPULATOR =
            new BiFunction<Context, User, HashMap<String, String>>() {

        @Override
        public final HashMap<String, String> apply(Context context, User user) {
            HashMap<String, String> record = new HashMap<>();
            applyUser(context, user, record);
            return record;
        }
    };

    /**
     * Populator passed as recordProducer by findProjects; like the user populator, it returns a
     * fresh map per project.
     */
    public static final BiFunction<Context, Project, HashMap<String, String>> PROJECT_RECORD_POPULATOR =
            new BiFunction<Context, Project, HashMap<String, String>>() {

        @Override
        public final HashMap<String, String> apply(Context context, Project project) {
            HashMap<String, String> record = new HashMap<>();
            applyProject(context, project, record);
            return record;
        }
    };

    private final Context context;

    /**
     * Size of the full sorted match list before slicing, so a client can page through results it
     * was not sent.
     */
    private final int totalResultCount;
    /**
     * Start of the returned slice after clamping, so it always lies between 0 and
     * totalResultCount.
     */
    private final int startIndex;
    private final String sortBy;
    private final boolean sortAscending;
    private final List<? extends T> results;
    private final BiFunction<Context, T, HashMap<String, String>> recordProducer;

    /**
     * A blank queryText (null, empty or whitespace) lists users without searching; a negative
     * numResults returns everything from startIndex to the end.
     */
    public static final AjaxRpcFindObjects<User> findUsers(
            Context context,
            int startIndex,
            int numResults,
            boolean includeInactive,
            String queryText,
            String sortBy,
            boolean sortAscending) {

        return createInstance(
                context, 
                getBaseUserIterator(context, queryText, includeInactive),
                getUserComparator(context, sortBy, sortAscending),
                USER_RECORD_POPULATOR,
                startIndex,
                numResults,
                sortBy,
                sortAscending);
    }

    public static final AjaxRpcFindObjects<Project> findProjects(
            Context context,
            int startIndex,
            int numResults,
            boolean includeInactive,
            String queryText,
            String sortBy,
            boolean sortAscending) {

        return createInstance(
                context, 
                getBaseProjectIterator(context, queryText, includeInactive),
                getProjectComparator(context, sortBy, sortAscending),
                PROJECT_RECORD_POPULATOR,
                startIndex,
                numResults,
                sortBy,
                sortAscending);
    }

    /**
     * Null full names and emails become empty strings through defaultString. The server admin flag
     * is written as the text "true" or "false", and active is "checked" or empty.
     */
    public static final void applyUser(Context context, User user, Map<String, String> record) {
        record.put("username", user.getName());
        record.put("fullname", StringUtils.defaultString(user.getFullName()));
        record.put("email", StringUtils.defaultString(user.getPreferredEmail(context)));
        record.put("serveradmin", context.getServer().getPermissions(context, user).isServerAdmin() ?
                "true" : "false");
        record.put("active", user.isActive() ? "checked" : "");
        record.put("id", String.valueOf(user.getId()));
    }

    /**
     * Unlike applyUser, display name and mailbox go in without null defaulting, so a null value
     * stays null in the map.
     */
    public static final void applyProject(Context context, Project project, Map<String, String> record) {
        record.put("name", project.getName());
        record.put("displayname", project.getDisplayName());
        record.put("mailbox", project.getSettings().getMailboxAddress(context));
        record.put("active", project.isActive() ? "checked" : "");
        record.put("id", String.valueOf(project.getId()));
    }

    /**
     * With no query text the user set's own all or active iterator is used; otherwise the search
     * below applies the same active filter.
     */
    private static final UserIterator getBaseUserIterator(Context context, String queryText, boolean includeInactive) {
        final UserSet journalUsers = context.getJournal().getUsers();

        if (StringUtils.isBlank(queryText)) {
            return includeInactive ? journalUsers.getAll() : journalUsers.getActive();
        }
        else {
            return journalUsers.find(getUserQuery(context, queryText, includeInactive));
        }
    }

    /**
     * Blank queries use either every project or only active visible ones; other queries go through
     * getProjectQuery with the matching active filter.
     */
    private static final ProjectIterator getBaseProjectIterator(Context context, String queryText, boolean includeInactive) {
        final VisibleProjects journalProjects = context.getProjects();

        if (StringUtils.isBlank(queryText)) {
            return includeInactive ? journalProjects.getAllIterator() : journalProjects.getActiveVisibleIterator();
        }
        else {
            return journalProjects.find(getProjectQuery(context, queryText, includeInactive));
        }
    }

    /**
     * Every match is loaded into memory and sorted before slicing, because a page is only defined
     * once the full order is known.
     */
    private static final <T> AjaxRpcFindObjects<T> createInstance(
            Context context,
            Iterator<T> unsortedResultsIter,
            Comparator<? super T> comparator,
            BiFunction<Context, T, HashMap<String, String>> recordProducer,
            int startIndex,
            int numResults,
            String sortBy,
            boolean sortAscending
    ) {
        // A negative start is treated as the first item.
        if (startIndex < 0)
            startIndex = 0;

        final List<T> results = new ArrayList<>();
        CollectionsUtil.addFromIterator(unsortedResultsIter, results);
        results.sort(comparator);

        // Taken after sorting, since sorting does not change the count and slicing comes next.
        final int totalResultCount = results.size();

        // a start past the end yields an empty page
        if (startIndex > totalResultCount)
            startIndex = totalResultCount;

        // With 25 results and start 20, numResults 10 exceeds the 5 remaining, so the end is 25;
        // numResults 3 gives 23; numResults -1 gives 25. A start of 30 was clamped to 25, giving
        // an empty slice.
        int endIndex = (numResults < 0 || numResults > totalResultCount - startIndex) ?
                totalResultCount : startIndex + numResults;

        if (endIndex > totalResultCount)
            endIndex = totalResultCount;

        // subList is a view backed by the local list; the constructor copies it into its own list.
        return new AjaxRpcFindObjects<>(
                context,
                results.subList(startIndex, endIndex),
                recordProducer,
                totalResultCount,
                startIndex,
                sortBy,
                sortAscending);
    }

    /**
     * The text is matched with CONTAINS against user name, display name and preferred email
     * address. The active filter is EITHER when inactive users are included, otherwise ACTIVE.
     */
    private static final UserQuery getUserQuery(Context context, String queryText, boolean includeInactive) {
        return SimpleUserQuery.createInstance(
                context,
                queryText,
                TextSearchMatchType.CONTAINS,
                EnumSet.of(UserQueryMatchField.USER_NAME,
                        UserQueryMatchField.DISPLAY_NAME, 
                        UserQueryMatchField.EMAIL_ADDRESS_PREFERRED),
                Integer.MAX_VALUE,
                SimpleProperties.emptyGetProperty(),
                true,
                includeInactive ? ActiveStatusFilter.EITHER : ActiveStatusFilter.ACTIVE,
                false,
                null);
    }

    /**
     * reversed() flips the whole comparator, so for composite orders the name tie-breaker also
     * runs backwards when descending.
     */
    private static final Comparator<? super User> getUserComparator(Context context, String sortBy, boolean sortAscending) {
        final Comparator<? super User> comp = getUserComparator(context, sortBy);
        return sortAscending ? comp : comp.reversed();
    }

    /**
     * A null sortBy is mapped to an empty string because switching on a null String throws
     * NullPointerException. Unknown keys fall through default to case-insensitive user name order.
     * The active and serveradmin orders break ties by name.
     */
    private static final Comparator<? super User> getUserComparator(Context context, String sortBy) {
        switch (ObjectUtils.getIfNull(sortBy, "")) {
            case "fullname":
                return UserSort.FULL_NAME_CASE_INSENSITIVE_ALPHABETICAL_ORDER;

            case "email":
                return UserSort.preferredEmailAddressNameAlphabeticalOrder(context);

            case "id":
                return HasNumericId.NUMERIC_ID_ORDER;

            case "active": {
                final List<Comparator<? super User>> comps = new ArrayList<>(2);
                comps.add(HasBasicProperties.ACTIVE_STATUS_ORDER);
                comps.add(HasBasicProperties.NAME_CASE_INSENSITIVE_ORDER);
                return ComparatorsUtil.createCompositeComparator(comps);
            }

            case "serveradmin": {
                final List<Comparator<? super User>> comps = new ArrayList<>(2);
                comps.add(UserSort.serverSetupPermissionOrder(context));
                comps.add(HasBasicProperties.NAME_CASE_INSENSITIVE_ORDER);
                return ComparatorsUtil.createCompositeComparator(comps);
            }

            default:
            case "username":
                return HasBasicProperties.NAME_CASE_INSENSITIVE_ORDER;
        }
    }

    /**
     * Matches the text anywhere in a project's name or display name, using the same active filter
     * rule as the user query.
     */
    private static final ProjectQuery getProjectQuery(Context context, String queryText, boolean includeInactive) {
        return SimpleProjectQuery.createInstance(
                context,
                queryText,
                TextSearchMatchType.CONTAINS,
                EnumSet.of(ProjectQueryMatchField.NAME, ProjectQueryMatchField.DISPLAY_NAME), 
                Integer.MAX_VALUE,
                SimpleProperties.emptyGetProperty(),
                true,
                includeInactive ? ActiveStatusFilter.EITHER : ActiveStatusFilter.ACTIVE,
                false,
                null);
    }

    /**
     * As with users, a descending sort reverses the whole comparator, including its name
     * tie-breaker.
     */
    private static final Comparator<? super Project> getProjectComparator(Context context, String sortBy, boolean sortAscending) {
        final Comparator<? super Project> comp = getProjectComparator(context, sortBy);
        return sortAscending ? comp : comp.reversed();
    }

    /**
     * A null or unrecognised key falls to display name order. The mailbox and active orders break
     * ties by name, while id and name orders stand alone.
     */
    private static final Comparator<? super Project> getProjectComparator(Context context, String sortBy) {
        switch (ObjectUtils.getIfNull(sortBy, "")) {
            case "name":
                return HasBasicProperties.NAME_CASE_INSENSITIVE_ORDER;

            case "mailbox": {
                final List<Comparator<? super Project>> comps = new ArrayList<>(2);
                comps.add(ProjectSort.projectMailboxAddressAscendingAlphabeticalOrder(context));
                comps.add(HasBasicProperties.NAME_CASE_INSENSITIVE_ORDER);
                return ComparatorsUtil.createCompositeComparator(comps);
            }

            case "active": {
                final List<Comparator<? super Project>> comps = new ArrayList<>(2);
                comps.add(HasBasicProperties.ACTIVE_STATUS_ORDER);
                comps.add(HasBasicProperties.NAME_CASE_INSENSITIVE_ORDER);
                return ComparatorsUtil.createCompositeComparator(comps);
            }

            case "id":
                return HasNumericId.NUMERIC_ID_ORDER;

            default:
            case "displayname":
                return HasBasicProperties.DISPLAY_NAME_CASE_INSENSITIVE_ORDER;
        }        
    }

    private AjaxRpcFindObjects(
            Context context,
            List<? extends T> results,
            BiFunction<Context, T, HashMap<String, String>> recordProducer,
            int totalResultCount,
            int startIndex,
            String sortBy,
            boolean sortAscending) {
        this.context = context;

        // The slice is copied so this instance no longer depends on the list built in
        // createInstance.
        this.results = new ArrayList<>(results);
        this.recordProducer = recordProducer;
        this.totalResultCount = totalResultCount;
        this.startIndex = startIndex;
        this.sortBy = sortBy;
        this.sortAscending = sortAscending;
    }

    /**
     * The sort field echoes the requested sortBy even when it was null or unknown and a default
     * order was used instead. The dir field follows sortAscending.
     */
    public final HashMap<String, Object> getResponseForJson()
    {
        final HashMap<String, Object> response = new HashMap<>();

        response.put("recordsReturned", results.size());
        response.put("totalRecords", totalResultCount);
        response.put("startIndex", startIndex);
        response.put("sort", sortBy);
        response.put("dir", sortAscending ? "asc" : "desc");
        response.put("records", getResultRecordsForJsonResponse());

        return response;
    }

    /**
     * Records are rebuilt on every call by running recordProducer with the stored context over
     * each result, in sorted order.
     */
    private final List<HashMap<String, String>> getResultRecordsForJsonResponse() {
        final ArrayList<HashMap<String, String>> records = new ArrayList<>(results.size());

        for (T result : results) {
            records.add(recordProducer.apply(context, result));
        }

        return records;
    }
}
