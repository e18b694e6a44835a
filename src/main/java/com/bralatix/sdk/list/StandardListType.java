package com.bralatix.sdk.list;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DynamicEntrySet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.OrderedListUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Types of lists that have standard behavior in all of the Traction environments.
 */
public enum StandardListType implements ListType {
    GOALS(OwningEntityType.PROJECT, null, ListMembershipFunction.GOALS, "com.bralatix.sdl.tasks.tasks#goals-results",
            (s, lc) -> s.putBooleanProperty("allProjects", lc.isAllProjects()), (jreq, lc) -> {
                // A null project set widens the request to all projects; otherwise the request is
                // narrowed to the list's single project so members come from that project only.
                if (lc.isAllProjects()) {
                    jreq.setProjects(null);
                } else {
                    jreq.setProject(lc.getProject(jreq.getContext()));
                }
            }),

    GOAL(OwningEntityType.ENTRY, "goal", ConfiguredFilteringListMembershipFunction
            .getInstanceForRequiredMemberEntryCustomType("task"), "com.bralatix.sdl.tasks.tasks#tasks-results",
            (s, lc) -> s.setVariable("goalid", lc.getId()), (jreq, lc) -> {}),

    MILESTONE(OwningEntityType.ENTRY, "milestone", ConfiguredFilteringListMembershipFunction
            .getInstanceForRequiredMemberEntryCustomType("task"), "com.bralatix.sdl.tasks.tasks#tasks-results",
            (s, lc) -> s.setVariable("msid", lc.getId()), (jreq, lc) -> {}),

    GOAL_MILESTONES(OwningEntityType.ENTRY, "goal", ConfiguredFilteringListMembershipFunction
            .getInstanceForRequiredMemberEntryCustomType("milestone"), "com.bralatix.sdl.tasks.tasks#milestones-results",
            (s, lc) -> s.setVariable("goalid", lc.getId()), (jreq, lc) -> {}),

    WORKLIST(OwningEntityType.USER, null, ListMembershipFunction.WORKLISTS,
            "com.bralatix.sdl.tasks.worklist#results", (s, lc) -> s.setVariable("userid", lc.getId()), (jreq, lc) -> {});

    /**
     * The kind of entity (entry, user or project) that this list belongs to. It decides where the order and the
     * separator order of the list are stored.
     */
    private final OwningEntityType owningEntityType;

    /**
     * Indicate if the "owner" of this list type must be a particular custom entry type. For instance, a "goal" has list
     * that is tied to the custom type of "goal".
     */
    private final String requiredCustomTypeForOwningEntry;

    /**
     * This SDL template is used to get the members of the list.
     */
    private final String getMembersTemplateSpec;

    /**
     * A bi-consumer to set the variables for the sdl scope that will be used when retrieving the members of the list.
     */
    private final BiConsumer<Scope, ListContext> getMembersScopeModifier;

    /**
     * The underlying function that can do various checks and updates to the membership of this list.
     */
    private final ListMembershipFunction listMembershipFunction;

    /**
     * Modifies the journal request used to retrieve the ordered members of the list.
     */
    private final BiConsumer<JournalRequest, ListContext> modifyJournalRequestForOrderedMembers;

    /**
     * Returns a StandardListType assuming that the type string matches. If not, it will return null.
     */
    public static final StandardListType fromName(String name) {
        return fromName(name, null);
    }

    /**
     * Returns a StandardListType assuming that the type string matches. If not, it will return the default value passed
     * in; it may be null.
     */
    public static final StandardListType fromName(String name, StandardListType defaultValue) {
        // Parsing is delegated to ObjectsUtil, which returns the default when the name matches no
        // constant.
        return ObjectsUtil.enumFromString(StandardListType.class, name, defaultValue);
    }

    /**
     * Returns the ListType instance that wraps a LabelName (that represents an entry tag list). This may return null if
     * the label name is invalid, or if it doesn't have standard list behavior.
     */
    public static final StandardListType fromLabelName(LabelName labelName, String memberEntryCustomType) {
        if (labelName == null || !labelName.isValid() || !labelName.isSystem()) {
            return null;
        }
        // Only system labels of type "goal" or "milestone" map to a standard type, and the result
        // depends on the member's custom type: a milestone under a goal tag gives GOAL_MILESTONES,
        // a task gives GOAL, anything else gives null.
        switch (labelName.getSystemType()) {
            case "goal":
                return "milestone".equals(memberEntryCustomType) ? GOAL_MILESTONES
                        : "task".equals(memberEntryCustomType) ? GOAL : null;
            case "milestone":
                return "task".equals(memberEntryCustomType) ? MILESTONE : null;
            default:
                return null;
        }
    }

    /**
     * Returns the list context of the given type for the entry tag list that the label name represents, or null if the
     * label name maps to that same standard type or isn't an entry tag.
     */
    public static final ListContext getStandardListContext(ListType type, Entry entry, LabelName listLabelName) {
        // exclude the type of the things we're adding, like goal milestones
        if (fromLabelName(listLabelName, entry.getCustomEntryType()) == type) {
            // When the label itself resolves to the requested type, the entry is a member of that
            // list rather than its owner, so no owning context is returned.
            return null;
        }

        // check if the label name represents a goal or milestone tag
        TractionId labelNameEntryId = listLabelName.getTractionId();
        // Only entry tags carry a TractionId; other labels have no owning entry to build a context
        // from.
        if (labelNameEntryId == null) {
            // a label name that isn't an entry tag is excluded
            return null;
        }

        return OrderedListUtil.getListContextForEntry(type, entry.getContext(), labelNameEntryId);
    }

    private StandardListType(OwningEntityType owningEntityType, String requiredCustomTypeForOwningEntry,
            ListMembershipFunction listMembershipFunction, String getMembersTemplateSpec,
            BiConsumer<Scope, ListContext> getMembersScopeModifier,
            BiConsumer<JournalRequest, ListContext> modifyJournalRequestForOrderedMembers) {
        this.owningEntityType = owningEntityType;
        this.requiredCustomTypeForOwningEntry = requiredCustomTypeForOwningEntry;
        this.getMembersTemplateSpec = getMembersTemplateSpec;
        this.getMembersScopeModifier = getMembersScopeModifier;
        this.listMembershipFunction = listMembershipFunction;
        this.modifyJournalRequestForOrderedMembers = modifyJournalRequestForOrderedMembers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        // Names are the lower-case constant names, e.g. "goal_milestones"; they build the i18n
        // keys below.
        return name().toLowerCase();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getDisplayName() {
        return i18n.core("list_type_standard_" + getName() + "_display_name");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getShortDisplayName() {
        // The short display name falls back to the full display name when its key is absent.
        return i18n.core("list_type_standard_" + getName() + "_display_name_short", getDisplayName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isValid() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final OwningEntityType getOwningEntityType() {
        return this.owningEntityType;
    }

    /**
     * Queries for all members of this list using the SDL template of this type. The scope is modified using a
     * bi-consumer before the query runs.
     * 
     * @param list a representation of which list to query for
     * @param jrequest the request the query runs with
     * @return an entry set of the members of the list
     */
    @Override
    public final EntrySet getMembers(ListContext list, CJournalRequest jrequest) {
        return DynamicEntrySet.createSimpleInstance(jrequest, membersQueryCreator(list));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getOrderPropertyName(String id) {
        // Only entry-owned lists namespace the property by the list id, because one entry can own
        // several lists of different ids; user and project lists store a single property on their
        // owner. For example an entry list with id "42" uses ns(base, "42"), while a worklist
        // always uses the bare base name.
        return this.getOwningEntityType() == OwningEntityType.ENTRY ? SimplePropertyNameMapper.ns(
                getOrderBasePropertyName(), id) : getOrderBasePropertyName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean checkEditListOrderQ(Context context, ListContext listContext) {
        switch (this.getOwningEntityType()) {
            case ENTRY:
                // Entry lists are editable by anyone who can edit the owning entry.
                return context.getSecurityManager().checkEditQ(listContext.getTractionId(context));
            case USER:
                User worklistUser = listContext.getUser(context);
                // A worklist is editable only when its user resolves, is valid and grants worklist
                // management to this context; a missing user means false.
                return (worklistUser != null && worklistUser.isValid() && worklistUser.getPermissions(context)
                        .canManageWorklist());
            case PROJECT:
                // The all-projects list needs the all-projects goal list manager right instead of
                // edit rights on one project.
                return listContext.isAllProjects()
                        ? context.getSecurityManager().checkAllProjectsGoalListManagerQ() : context
                                .getSecurityManager().checkEditQ(listContext.getProject(context));
        }

        // Reached only if a new owning entity type is added without a case above; such a type is
        // treated as editable.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void checkEditListOrderX(Context context, ListContext listContext) throws AuthenticationException {
        switch (this.getOwningEntityType()) {
            case ENTRY:
                context.getSecurityManager().checkEditX(listContext.getTractionId(context));
                break;
            case USER:
                User worklistUser = listContext.getUser(context);
                if (worklistUser == null || !worklistUser.isValid()
                        || !worklistUser.getPermissions(context).canManageWorklist()) {
                    // The user case throws a MessageException rather than delegating to the
                    // security manager, so the message is fixed text.
                    throw new MessageException("You can only edit your own worklist.");
                }
                break;
            case PROJECT:
                if (listContext.isAllProjects()) {
                    context.getSecurityManager().checkAllProjectsGoalListManagerX();
                } else {
                    Project project = listContext.getProject(context);
                    context.getSecurityManager().checkEditX(project);
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean checkAddMemberQ(Entry entry, ListContext list) {
        return this.listMembershipFunction.checkAddMemberQ(entry, list);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean checkRemoveMemberQ(Entry entry, ListContext list) {
        return this.listMembershipFunction.checkRemoveMemberQ(entry, list);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean checkModifyMembersQ(Context context, ListContext list) {
        return this.listMembershipFunction.checkModifyMembersQ(context, list);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void checkAddMemberX(Entry entry, ListContext list) throws AuthenticationException {
        this.listMembershipFunction.checkAddMemberX(entry, list);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void checkRemoveMemberX(Entry entry, ListContext list) throws AuthenticationException {
        this.listMembershipFunction.checkRemoveMemberX(entry, list);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void checkModifyMembersX(Context context, ListContext list) throws AuthenticationException {
        this.listMembershipFunction.checkModifyMembersX(context, list);
    }

    /**
     * @return An ordered list of member entries (as long fqids)
     */
    @Override
    public final List<Long> getOrderedMembers(Context context, ListContext list) {
        // A clean request is used so filters from the caller's request cannot drop members from
        // the ordered list.
        JournalRequest jreq = context.createCleanJournalRequest();
        jreq.setList(list);
        // This runs after setList so a project-owned type can override the project scope it needs.
        modifyJournalRequestForOrderedMembers.accept(jreq, list);

        // The result is a list of fqids in the order the members query returns them.
        return getMembers(list, jreq).getAllEntries().stream().map(Entry::getTractionId).map(TractionId::getFqid)
                .collect(Collectors.toList());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<Long> getOrder(Context context, ListContext listContext) {
        return getOrderImpl(context, listContext, getOrderPropertyName(listContext.getId()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<Long> getSeparatorOrder(Context context, ListContext listContext) {
        return getOrderImpl(context, listContext, getSeparatorOrderPropertyName(listContext.getId()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ListContext createListContext(Context context, Supplier<? extends Entry> getEntry,
            Supplier<CJournalRequest> getJrequest, Supplier<? extends User> getUser) {
        switch (this.getOwningEntityType()) {
            case ENTRY:
                return createListContextForOwningEntry(getEntry.get());
            case USER:
                return OrderedListUtil.getListContextForUser(this, context, getUser.get());
            case PROJECT:
                return createListContextForOwningProject(getJrequest.get());
        }
        // Reached only for an owning entity type without a case above.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Set<ListContext> getMemberOfLists(Entry entry) {
        // The immutable set drops duplicates when the same list is reported by more than one of
        // the three lookups.
        ImmutableSet.Builder<ListContext> ret = ImmutableSet.builder();

        ret.addAll(this.listMembershipFunction.getMemberOfEntryLists(this, entry));
        // Null is passed for the user and project arguments, leaving the membership function to
        // decide which lists to report.
        ret.addAll(this.listMembershipFunction.getMemberOfUserLists(this, entry, null));
        ret.addAll(this.listMembershipFunction.getMemberOfProjectLists(this, entry, null));

        return ret.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ListChanges getMemberOfEntryListChanges(Entry entry,
            Collection<? extends LabelName> addedLabelNames, Collection<? extends LabelName> removedLabelNames) {
        return this.listMembershipFunction
                .getMemberOfEntryListChanges(this, entry, addedLabelNames, removedLabelNames);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canBeOwnedByEntry(Entry entry) {
        // A preview entry can own a list only once it has updates; an unchanged preview is
        // rejected. The custom type must also match the required owner type, e.g. only a "goal"
        // entry can own a GOAL or GOAL_MILESTONES list.
        return entry != null && (!entry.isPreview() || entry.hasUpdates())
                && OwningEntityType.ENTRY == this.getOwningEntityType()
                && ListType.entryTypeMatches(entry.getOriginalId(), entry.getCustomEntryType(),
                        this.requiredCustomTypeForOwningEntry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canBeOwnedByEntry(Context context, LabelName entryTagLabelName) {
        return entryTagLabelName != null
                && OwningEntityType.ENTRY == this.getOwningEntityType()
                && ListType.entryTypeMatches(entryTagLabelName.getTractionId(), entryTagLabelName.getSystemType(),
                        this.requiredCustomTypeForOwningEntry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void modifyMembers(Context context, ListContext list, Set<? extends Entry> add, Set<? extends Entry> remove)
            throws AuthenticationException, SubmitException, AdminOperationException {
        this.listMembershipFunction.modifyMembers(context, list, add, remove);
    }

    /**
     * Creates a list context that uses the entry as the owner of the list.
     * 
     * @return null if the list cannot be owned by the entry that was passed in
     */
    public final ListContext createListContextForOwningEntry(Entry entry) {
        switch (this.getOwningEntityType()) {
            case ENTRY:
                return canBeOwnedByEntry(entry) ? OrderedListUtil.getListContextForEntry(this, entry) : null;
            default:
                return null;
        }
    }

    /**
     * Create a list context for the project from the JournalRequest. If the journal request doesn't name a single
     * project, return null. If the request is for the "all projects" view, the all projects list context will be
     * returned.
     */
    public final ListContext createListContextForOwningProject(CJournalRequest jrequest) {
        if (jrequest == null) {
            return null;
        }

        // special case for all projects
        if (jrequest.includesAllProjects()) {
            // A null project selects the all-projects list context.
            return createListContextForOwningProject(jrequest.getContext(), null);
        }

        // get the project for this request
        Project project = jrequest.getOnlyProject();
        // A request spanning several projects names no single owner, so no context is built.
        if (project == null) {
            return null;
        }

        return createListContextForOwningProject(jrequest.getContext(), project);
    }

    /**
     * Create a list context for the specified project, or for all projects if the project is null
     */
    public final ListContext createListContextForOwningProject(Context context, Project project) {
        // Non-project types always get null here, even for a valid project.
        if (OwningEntityType.PROJECT == this.getOwningEntityType()) {
            if (project == null) {
                return OrderedListUtil.getListContextForAllProjects(this, context);
            } else {
                return OrderedListUtil.getListContextForProject(this, context, project);
            }
        }
        return null;
    }

    /**
     * Creates the SDL evaluator that returns the members of this list, with its scope set up (variables, etc) to
     * identify the members.
     * 
     * @param context the context in which the evaluator is created
     * @param listContext the representation of which list this is to retrieve
     * @return the evaluator for the members template
     */
    private final SdlEvaluator createGetMembersSdlEvaluator(Context context, ListContext listContext) {
        SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, getMembersTemplateSpec);

        // modify the scope to point at what we are retrieving
        getMembersScopeModifier.accept(sdlEval.getScope(), listContext);

        return sdlEval;
    }

    /**
     * Return the order stored in the property name on the owner identified by the list context
     * 
     * @param listContext the identifier for the list you will be working with
     * @return an ordered list of the fqids of the members
     */
    private final List<Long> getOrderImpl(Context context, ListContext listContext, String propertyName) {
        switch (this.getOwningEntityType()) {
            case ENTRY:
                return OrderedListUtil.getOrderFromEntry(context, propertyName, listContext.getTractionId(context));
            case USER:
                return OrderedListUtil.getOrderFromUser(context, propertyName, listContext.getUser(context));
            case PROJECT:
                // The all-projects order lives on the journal rather than on any single project.
                return listContext.isAllProjects() ? OrderedListUtil.getOrderFromJournal(context, propertyName)
                        : OrderedListUtil.getOrderFromProject(context, propertyName, listContext.getProject(context));
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setOrder(Context context, ListContext list, UnaryOperator<List<Long>> newOrder)
            throws AuthenticationException, AdminOperationException {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(list, "ListContext");

        // this will change the order, so we need to ensure only one thread can execute this code at a time
        Lock lock = getOrderLock(context, list);
        lock.lock();
        try {
            // The current order comes from the journal, not from getOrder(), so the operator sees
            // the journal's view of the order; both the read and the write happen under the same
            // lock so a concurrent update cannot be lost between them.
            List<Long> current = context.getJournal().getListOrder(list);
            List<Long> updated = newOrder.apply(current);

            // The write stays inside the try so the lock is released even when the permission or
            // admin check in the setter throws.
            setOrderImpl(context, list, updated);
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setSeparatorOrder(Context context, ListContext list, UnaryOperator<List<Long>> newOrder)
            throws AuthenticationException, AdminOperationException {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(list, "ListContext");

        // this will change the separator order, so we need to ensure only one thread can execute this code at a time
        Lock lock = getSeparatorOrderLock(context, list);
        lock.lock();
        try {
            // The current separator order is read through the list's own type rather than this
            // enum, so a list context whose type differs from this constant is read with that
            // type's property name, while the write below still uses this constant's property
            // name.
            List<Long> current = list.getType().getSeparatorOrder(context, list);
            List<Long> updated = newOrder.apply(current);

            setSeparatorOrderImpl(context, list, updated);
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void resetOrder(Context context, ListContext list) throws AuthenticationException,
            AdminOperationException {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(list, "ListContext");

        // this will change the order, so we need to ensure only one thread can execute this code at a time
        Lock lock = getOrderLock(context, list);
        lock.lock();
        try {
            // A null order is passed down to the owner-specific setter; this is how a reset is
            // expressed, so setOrderImpl and the OrderedListUtil setters must accept null.
            setOrderImpl(context, list, null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets a lock that can be used when reading/writing an order to one of the list types
     * 
     * @param context the context in which to identify the lock
     * @param list the Traction domain object represent the list for this context
     * @return a lock that can be used
     */
    private final Lock getOrderLock(Context context, ListContext list) {
        return OrderedListUtil.getOrderLock(getListOrderDataLockKey(context, list, "o"));
    }

    /**
     * Gets a lock that can be used when reading/writing a separator order to one of the list types
     * 
     * @param context the context in which to identify the lock
     * @param list the Traction domain object represent the list for this context
     * @return a lock that can be used
     */
    private final Lock getSeparatorOrderLock(Context context, ListContext list) {
        return OrderedListUtil.getOrderLock(getListOrderDataLockKey(context, list, "s"));
    }

    /**
     * Generate a lock key for the list context -- this can be used to ensure only one thread can read/write the order
     * to the location. For entry lists the suffix is not used, so the order and the separator order share a lock.
     * 
     * @param context the context which points at the specific Traction domain object with this data
     * @param list the representation of the list that is being looked up
     * @param optSuffix a suffix that further refines which order is locked ("o" or "s")
     * @return a string lock key that can be used to acquire a lock
     */
    private final String getListOrderDataLockKey(Context context, ListContext list, String optSuffix) {
        switch (this.getOwningEntityType()) {
            case ENTRY:
                // For entry-owned lists the key ignores the suffix and is built from the original
                // entry's fqid, so the order and separator order of every entry list type owned by
                // the same entry share one lock. Versions of an entry therefore lock together,
                // since getOriginal() maps them to one key.
                return "entry_" + list.getTractionId(context).getOriginal().getFqid();
            default:
                // For user and project lists the key is the list name plus "o" or "s", so the
                // order and the separator order of one list lock separately and never block each
                // other.
                return list.getName() + "_" + optSuffix;
        }
    }

    /**
     * Sets the order (based on the logic in the list context) to the traction ids passed in.
     * 
     * @param list the representation of the list to be used
     * @param updated the traction fq ids
     */
    private final void setOrderImpl(Context context, ListContext list, List<Long> updated)
            throws AuthenticationException, AdminOperationException {
        setOrderImpl(context, list, updated, getOrderPropertyName(list.getId()));
    }

    /**
     * Sets the separator order (based on the logic in the list context) to the traction ids passed in.
     * 
     * @param list the representation of the list to be used
     * @param updated the traction fq ids
     */
    private final void setSeparatorOrderImpl(Context context, ListContext list, List<Long> updated)
            throws AuthenticationException, AdminOperationException {
        setOrderImpl(context, list, updated, getSeparatorOrderPropertyName(list.getId()));
    }

    /**
     * Sets the order using the propertyname passed in
     * 
     * @param newOrder the traction fq ids
     */
    private final void setOrderImpl(Context context, ListContext listContext, List<Long> newOrder, String propertyName)
            throws AuthenticationException, AdminOperationException {
        switch (this.getOwningEntityType()) {
            case ENTRY:
                OrderedListUtil.setOrderInEntry(context, propertyName, listContext.getTractionId(context), newOrder);
                break;
            case USER:
                OrderedListUtil.setOrderInUser(context, propertyName, listContext.getUser(context), newOrder);
                break;
            case PROJECT:
                if (listContext.isAllProjects()) {
                    OrderedListUtil.setOrderInJournal(context, propertyName, newOrder);
                } else {
                    OrderedListUtil.setOrderInProject(context, propertyName, listContext.getProject(context), newOrder);
                }
                break;
        }
    }

    /**
     * Creates a function that will retrieve the members of a list from a JournalRequest, use the list context to figure
     * out which list is being queried.
     */
    private final Function<CJournalRequest, EntryIterator> membersQueryCreator(ListContext list) {
        // The evaluator is created per request, on that request's context, so one supplier can
        // serve requests from different contexts.
        return jrequest -> OrderedListUtil.getEntries(list, createGetMembersSdlEvaluator(jrequest.getContext(), list),
                jrequest);
    }
}
