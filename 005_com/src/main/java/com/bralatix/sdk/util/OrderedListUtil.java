package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Striped;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperation;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.admin.JournalSettingsChange;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.list.StandardListType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;

import core.traction.list.OrderedEntryIterator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Utilities for ordered lists of entries and their separators.
 */
public class OrderedListUtil {

    /**
     * The name of the list context property that, when set in a separator
     * entry, indicates to which list this separator belongs.
     */
    public static final String SEPARATOR_ENTRY_PROPERTY_LIST_CONTEXT = "_list_context";

    /**
     * One lock stripe per list key, shared by four stripes held weakly, so distinct keys may share
     * a lock; callers must not assume a lock guards only their own list.
     */
    private static final Striped<Lock> orderLocks = Striped.lazyWeakLock(4);

    /**
     * Equal keys always map to the same lock, so callers that take it before reading and writing
     * an order keep those steps serialized per list.
     */
    public static final Lock getOrderLock(String listKey) {
        return orderLocks.get(listKey);
    }

    /**
     * Gets a ListContext to represent an entry that is a member of a list.
     *
     * @param type The list type.
     * @param entry
     * @return
     */
    public static final ListContext getListContextForEntry(ListType type, Entry entry) {
        return getListContextForEntry(type, entry.getContext(), entry.getTractionId());
    }

    /**
     * Gets a ListContext to represent an entry that is a member of a list.
     *
     * @param type
     * @param context
     * @param entryId
     * @return
     */
    public static final ListContext getListContextForEntry(ListType type, Context context, TractionId entryId) {
        // Keyed by the fqid of the entry's original id, so every version of an entry maps to the
        // same list.
        return context.getSdkFactory().createListContext(type, String.valueOf(entryId.getOriginal().getFqid()));
    }

    /**
     * Gets a ListContext to represent a project that is a member of a list.
     *
     * @param type
     * @param jrequest
     * @return
     */
    public static final ListContext getListContextForProject(ListType type, CJournalRequest jrequest) {
        // A request spanning all projects gets the shared "-1" context instead of a per-project
        // one.
        if (jrequest.includesAllProjects()) {
            return getListContextForAllProjects(type, jrequest.getContext());
        } else {
            Project project = jrequest.getOnlyProject();
            if (project == null) {
                // Null when the request names several projects but not all, since no single
                // project context fits.
                return null;
            } else {
                return getListContextForProject(type, jrequest.getContext(), project);
            }
        }
    }

    /**
     * Gets a ListContext to represent all projects that are members of a
     * list.
     *
     * @param type
     * @param context
     * @return
     */
    public static final ListContext getListContextForAllProjects(ListType type, Context context) {
        // "-1" is the id used for the all-projects list, kept apart from real project ids.
        return context.getSdkFactory().createListContext(type, "-1");
    }

    /**
     * Gets a ListContext to represent a project that is a member of a list.
     *
     * @param type
     * @param context
     * @param project The project.
     * @return The ListContext, or null if the project is null.
     */
    public static final ListContext getListContextForProject(ListType type, Context context, Project project) {
        Objects.requireNonNull(type, "ListType");
        if (project == null) {
            return null;
        } else {
            return context.getSdkFactory().createListContext(type, String.valueOf(project.getId()));
        }
    }

    /**
     * Gets a ListContext to represent a user that is a member of a list.
     *
     * @param type
     * @param context
     * @param user The user.
     * @return The ListContext, or null if the user is null, invalid or a
     * built-in account.
     */
    public static final ListContext getListContextForUser(ListType type, Context context, User user) {
        // Only valid, non-built-in users own a list; everyone else gets null rather than an
        // exception.
        if (user == null || !user.isValid() || user.isBuiltInAccount()) {
            return null;
        } else {
            return context.getSdkFactory().createListContext(type, String.valueOf(user.getId()));
        }
    }

    /**
     * Sets the list context property of a separator entry which identifies
     * the list to which it belongs.
     *
     * @param entry
     * @param listContextId The id of the ListContext; (presumably from {@link ListContext#getId()})
     */
    public static final void setListContextEntryProperty(NewContentEntry entry, String listContextId) {
        SimpleProperties.saveString(entry.getProperties(), SEPARATOR_ENTRY_PROPERTY_LIST_CONTEXT, listContextId);
    }

    /**
     * Sorts entries according to their list order and their position within
     * their respective list.
     *
     * @param context
     * @param iter The entries to order.
     * @param listContext List context from which to obtain the order of the
     * entries and separators.
     * @return
     */
    public static final EntryIterator order(Context context, EntryIterator iter, ListContext listContext) {
        // The order returned here is mutated below (separators prepended), so getOrder must hand
        // back a modifiable list.
        List<Long> order = listContext.getType().getOrder(context, listContext);
        List<Long> separators = listContext.getType().getSeparatorOrder(context, listContext);

        context.getJournal();
        context.getDefaultJournalRequest();
        // Take into account of any separators that are known (from
        // getSeparatorOrder(...)) but not yet in the order (from
        // getOrder(...)).
        {
            // Separators known to the list but missing from its order are gathered here and placed
            // ahead of it.
            LinkedList<Long> headOrder = new LinkedList<>();
            for (Long fqid : separators) {
                if (!order.contains(fqid) && !headOrder.contains(fqid)) {
                    // push adds at the head, so these separators end up in reverse of their
                    // separator order; e.g. missing 5 then 7 gives [7, 5].
                    headOrder.push(fqid);
                }
            }
            if (!headOrder.isEmpty()) {
                order.addAll(0, headOrder);
            }
        }

        // Ids that fail isValid are dropped, so the lookup below never asks for an invalid id.
        TractionId[] separatorIds = separators.stream().map(fqid -> context.getSdkFactory().createTractionId(context, fqid.longValue())).filter(TractionId::isValid).toArray(TractionId[]::new);
        List<Entry> separatorEntries;
        // With no valid separator ids the journal is not queried at all.
        if (ArrayUtils.isEmpty(separatorIds)) {
            separatorEntries = ImmutableList.of();
        } else {
            JournalRequest separatorsJreq = context.createCleanJournalRequest();
            // Fixed sort order for the separator lookup; the final order comes from the order
            // list, not from this sort.
            separatorsJreq.setSortOrder(100);
            SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(separatorsJreq, ImmutableSet.of("separator"));
            separatorEntries = ImmutableList.copyOf(context.getJournal().getEntries(separatorIds, separatorsJreq));
        }

        // The whole input is read into memory here, so the iterator is consumed and cannot be
        // reused by the caller.
        List<Entry> all = iter.stream().collect(Collectors.toList());
        return new OrderedEntryIterator(new CollectionEntryIterator(all, iter.getSortOrder()), order, separatorEntries);
    }

    public static final EntryIterator getEntries(ListContext listContext, SdlEvaluator sdlEval) {
        return getEntries(listContext, sdlEval, null);
    }

    /**
     * Gets the entries in a list context using an SDL evaluator.
     *
     * @param listContext The list context for which to get the entries.
     * @param sdlEval The SDL evaluator that yields the entries.
     * @param jrequest The journal request to use for getting the entries in
     * the evaluator. Specify null to use the default.
     * @return
     */
    public static final EntryIterator getEntries(ListContext listContext, SdlEvaluator sdlEval, CJournalRequest jrequest) {
        // An invalid evaluator yields an empty iterator instead of an error.
        if (!sdlEval.isValid()) {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        // The list context is put into the evaluator's scope, so the same evaluator now carries
        // this list for later evaluations too.
        sdlEval.getScope().setCurrent(ListContext.class, listContext);
        if (jrequest != null) {
            sdlEval.getScope().setCurrentJournalRequest(jrequest);
        }
        return SdkServiceUtil.getEntriesFromSdlEvaluation(sdlEval);
    }

    public static final List<Long> getOrderFromEntry(Context context, String listPropertyName, TractionId entryId) {
        // Entry-level orders are stored on the entry's project, so entries of one project share
        // one order per property name.
        return getOrderFromProject(context, listPropertyName, entryId.getProject());
    }

    public static final void setOrderInEntry(Context context, String listPropertyName,
            TractionId entryId, List<Long> newOrder)
            throws AuthenticationException, AdminOperationException {
        setOrderInProject(context, listPropertyName, entryId.getProject(), newOrder);
    }

    public static final List<Long> getOrderFromProject(Context context, String listPropertyName, Project project) {
        return getFqidsFromGetProperty(project.getSettings(), listPropertyName);
    }

    public static void setOrderInProject(Context context, String listPropertyName,
            Project project, List<Long> newOrder)
            throws AuthenticationException, AdminOperationException {
        ProjectSettingsChange change = context.getSdkFactory().createProjectSettingsChange(context, project);
        submitFqidsInSettingsChange(change, change.getPropStore(), listPropertyName, newOrder);
    }

    public static final List<Long> getOrderFromJournal(Context context, String listPropertyName) {
        return getFqidsFromGetProperty(context.getJournal().getJournalProperties(), listPropertyName);
    }

    public static void setOrderInJournal(Context context, String listPropertyName, List<Long> newOrder) throws AuthenticationException, AdminOperationException {
        JournalSettingsChange change = context.getSdkFactory().createJournalSettingsChange(context);
        submitFqidsInSettingsChange(change, change.getPropStore(), listPropertyName, newOrder);
    }

    public static List<Long> getOrderFromUser(Context context, String listPropertyName, User user) {
        // Only valid named accounts have preferences to read from.
        if (user.isValid() && user.isNamedAccount()) {
            return getFqidsFromGetProperty(user.getUserPreferences(context).getProperties(), listPropertyName);
        } else {
            // No preferences for this user; return an empty list anyway.
            return new ArrayList<>();
        }
    }

    public static void setOrderInUser(Context context, String listPropertyName, User user, List<Long> newOrder) throws AuthenticationException, AdminOperationException {
        // For accounts that are not named the new order is silently dropped.
        if (user.isNamedAccount()) {
            UserSettingsChange change = context.getSdkFactory().createUserSettingsChange(context, user);
            submitFqidsInSettingsChange(change, change.getPropStore(), listPropertyName, newOrder);
        }
    }

    private static final List<Long> getFqidsFromGetProperty(GetProperty get, String listPropertyName) {
        List<String> order = SimpleProperties.loadList(
                get,
                listPropertyName);
        // Values that do not parse as numbers become -1 rather than failing the whole load.
        return order.stream().map(s -> NativeTypeConversion.string2long(s, -1L)).collect(Collectors.toList());
    }

    private static final void submitFqidsInSettingsChange(final AdminOperation<?, ? extends AdminOperationException> change, final PutProperty put, final String listPropertyName, final List<Long> newFqids) throws AuthenticationException, AdminOperationException {
        SimpleProperties.saveList(
                put,
                listPropertyName,
                newFqids,
                1);

        // The property is only written to the change; nothing persists until submit succeeds.
        change.submit();
    }

    /**
     * Tells whether the user's worklist contains the entry.
     *
     * @param user
     * @param entry
     * @return
     */
    public static boolean worklistContainsEntry(User user, Entry entry) {
        // Null user or entry counts as not contained, with no evaluation.
        if (user == null || entry == null) {
            return false;
        }

        Context context = entry.getContext();
        final SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(
                context,
                "com.bralatix.sdl.tasks.worklist#contains");
        evaluator.setVariable("fqid", String.valueOf(entry.getOriginalId().getFqid()));
        evaluator.getScope().setCurrentUser(user);
        return NativeTypeConversion.stringToBoolean(evaluator.eval(), false);
    }

    /**
     * Returns the {@link ListContext}s that represent worklists to which this
     * entry belongs.
     *
     * @param entry
     * @return
     */
    public static Stream<ListContext> getWorklistsForEntry(Entry entry) {
        return getWorklistsForEntry(entry.getContext(), String.valueOf(entry.getOriginalId().getFqid()));
    }

    public static Stream<ListContext> getWorklistsForEntry(Context context, String fqidStr) {
        final SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(
                context,
                "com.bralatix.sdl.tasks.worklist#users");
        evaluator.setVariable("fqid", fqidStr);
        final String commaSeparatedUserIds = evaluator.eval();

        // Ids that fail to parse or are negative give null contexts and are filtered out.
        return NativeTypeConversion.string2list(commaSeparatedUserIds)
                .stream().map(userIdSpec -> createListContextForWorklist(context, userIdSpec))
                .filter(Objects::nonNull);
    }

    public static List<User> getWorklistUsersForEntry(Context context, String fqidStr) {
        return getWorklistsForEntry(context, fqidStr)
                .map(listContext -> listContext.getUser(context))
                .collect(Collectors.toList());
    }

    /**
     * Gets the list context that is the value of the property
     * {@link #SEPARATOR_ENTRY_PROPERTY_LIST_CONTEXT} on a separator entry.
     *
     * @param separator
     * @return
     */
    public static ListContext getListContextOfSeparator(Entry separator) {
        return separator.getContext().getSdkFactory()
                .createListContext(SimpleProperties.loadString(separator.getProperties(), SEPARATOR_ENTRY_PROPERTY_LIST_CONTEXT));
    }

    public static final ListContext createListContextForWorklist(Context context, int userId) {
        return context.getSdkFactory().createListContext(StandardListType.WORKLIST, String.valueOf(userId));
    }

    public static final ListContext createListContextForWorklist(Context context, String userIdSpec) {
        // Non-numeric specs map to Integer.MIN_VALUE so they fall into the rejected branch below.
        final int id = NativeTypeConversion.string2int(userIdSpec, Integer.MIN_VALUE);
        // We don't allow creating worklists for all users.
        if (id >= 0) {
            return createListContextForWorklist(context, id);
        } else {
            return null;
        }
    }

    public static final ListContext createListContextForGoals(Context context, Project project) {
        int id;
        // Missing or invalid projects use -1, the same id as the all-projects context.
        if (HasBasicProperties.isInvalidOrNull(project)) {
            id = -1;
        } else {
            id = project.getId();
        }
        return context.getSdkFactory().createListContext(StandardListType.GOALS, String.valueOf(id));
    }

    /**
     * Adds and removes specified entries in the order of a list. If an entry
     * to add is already in the order, it will not be added again.
     *
     * @param list
     * @param add
     * @param remove
     * @throws com.bralatix.sdk.AuthenticationException
     * @throws com.bralatix.sdk.edit.SubmitException
     * @throws com.bralatix.sdk.admin.AdminOperationException
     */
    public static void updateListMembersInOrder(Context context,
            ListContext list,
            Set<? extends Entry> add,
            Set<? extends Entry> remove)
            throws AuthenticationException, SubmitException, AdminOperationException {
        // Linked sets keep the caller's iteration order and collapse duplicates by fqid.
        Set<Long> addNormal = new LinkedHashSet<Long>();
        Set<Long> addSeparators = new LinkedHashSet<Long>();
        Set<Long> removeNormal = new LinkedHashSet<Long>();
        Set<Long> removeSeparators = new LinkedHashSet<Long>();
        if (add != null) {
            for (Entry entry : add) {
                if (entry.isSeparator()) {
                    addSeparators.add(entry.getOriginalId().getFqid());
                } else {
                    addNormal.add(entry.getOriginalId().getFqid());
                }
            }
        }
        if (remove != null) {
            for (Entry entry : remove) {
                if (entry.isSeparator()) {
                    removeSeparators.add(entry.getOriginalId().getFqid());
                } else {
                    removeNormal.add(entry.getOriginalId().getFqid());
                }
            }
        }

        final ListType type = list.getType();
        // Regular entries and separators live in two separate orders, each updated through its own
        // callback.
        type.setOrder(
                context,
                list,
                currentOrder -> getUpdatedOrder(context, list, currentOrder, addNormal, removeNormal));
        type.setSeparatorOrder(
                context,
                list,
                currentOrder -> getUpdatedOrder(context, list, currentOrder, addSeparators, removeSeparators));
    }

    public static final List<Long> getUpdatedOrder(Context context,
            ListContext list,
            List<Long> originalOrder,
            Set<Long> addFqids,
            Set<Long> removeFqids) {
        // Ensure does not already contain entry in question (stale client).
        // Gather flags for new entries
        final Set<Long> originalOrderedMembers = ImmutableSet.copyOf(originalOrder);
        // Entries already in the order are not added again, so a stale request cannot duplicate
        // them.
        final Set<Long> addThese = ImmutableSet.copyOf(Sets.difference(addFqids, originalOrderedMembers));
        // Only ids actually present are counted as removals; removing an absent id is a no-op.
        final Set<Long> removeThese = ImmutableSet.copyOf(Sets.intersection(removeFqids, originalOrderedMembers));
        // Null means "no change", letting setOrder skip the write; callers must handle a null
        // result.
        if (addThese.isEmpty() && removeThese.isEmpty()) {
            // Nothing changed -> stop.
            return null;
        }

        // Newly added fqids are put at the front of the order.
        final List<Long> newOrder = new ArrayList<Long>(addThese.size() + originalOrderedMembers.size() - removeThese.size());
        // New ids go first; e.g. order [3, 4], add {9} gives [9, 3, 4].
        newOrder.addAll(addThese);
        if (removeThese.isEmpty()) {
            // Without removals the original list is copied as is, keeping any duplicates it held.
            newOrder.addAll(originalOrder);
        } else {
            // With removals the deduplicated set is walked instead, so duplicates in the original
            // collapse to one and the immutable set's first-seen order is kept.
            for (Long fqid : originalOrderedMembers) {
                if (!removeThese.contains(fqid)) {
                    newOrder.add(fqid);
                }
            }
        }

        return newOrder;
    }

    public static final Set<ListContext> createListsFromEntries(EntryIterator entries, ListType type) {
        Objects.requireNonNull(type, "ListType");
        // Entries that type cannot turn into a list context are dropped; duplicates merge in the
        // set.
        return entries.stream()
                .map(type::createListContext)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

}
