package com.bralatix.sdk.list;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.OrderedListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * An enumeration-like interface which defines list types and their properties.
 */
@SDL
public interface ListType {
    /**
     * A special singleton instance of a ListType which does not represent an actual list type but is used as a
     * place-holder when a list type is required but not yet provided.
     */
    public static final ListType UNSPECIFIED = new InvalidListType() {
        @Override public final String getName() { return "unspecified"; }
        @Override public final String getDisplayName() { return "Unspecified place-holder"; }
    };
    
    /**
     * A special singleton instance of a ListType which does not represent an actual list type but is used as a
     * place-holder when a list type is invalid or not yet known or no list type is involved.
     */
    public static final ListType INVALID = new InvalidListType() {
        @Override public final String getName() { return "invalid"; }
        @Override public final String getDisplayName() { return "Invalid"; }
    };

    /**
     * Helper function that determines whether a particular List Type is compatible with a particular Entry Type.
     * Returns true only if an owning entry id is given and the owning entry's custom type equals the required
     * custom type.
     */
    public static boolean entryTypeMatches(TractionId owningEntryId, String owningEntryCustomType, String requiredCustomTypeForOwningEntry) {
        // Both ids must be present and the required type must equal the actual type. A null owning
        // id, or a null required type, gives false even when the actual type is also null.
        if (owningEntryId != null && requiredCustomTypeForOwningEntry != null &&
                requiredCustomTypeForOwningEntry.equals(owningEntryCustomType)) return true;
        else return false;
    }
    
    /**
     * A constant whose value indicates which type of user object which is associated with a particular type of list.
     * This is frequently used to determine what type of objects are eligible to be associated with a particular list.
     */
    public static enum OwningEntityType {
        /** Associated with no type of entity. */
        NONE,
        
        /** Associated with a project. */
        PROJECT,
        
        /** Associated with a user. */
        USER,
        
        /** Associated with a journal. */
        JOURNAL,
        
        /** Associated with an entry. */
        ENTRY,
        
        /** Associated with some other type of entity. */
        OTHER;
    }
    
    /**
     * Returns the canonical programmatic <tt>name</tt> of the list type. The name is a short but "readable" value
     * which is also used to form the order property name of lists of this type.
     */
    public String getName();
    
    /**
     * Returns a user-friendly name for this list type suitable for display to an end user.
     */
    public String getDisplayName();
    
    /**
     * Returns a user-friendly short name for this list type suitable for brief iconic displays to an end user.
     * By default the short name is equal to the standard display name.
     */
    public default String getShortDisplayName() {
        return getDisplayName();
    }
    
    /**
     * Returns whether this is a valid list type.
     */
    @SDL(ignore = true)
    public boolean isValid();
    
    /**
     * Returns the user-friendly name of this list type which is described in the context of a specific list. This
     * method embellishes the regular display name with information about what user, project or entry this specific
     * list is about. For example, if the regular display name is "To Dos" the list context display name may be
     * "To Dos for Framework".
     */
    @SDL(ignore = true)
    public default String getDisplayName(Context context, ListContext list) {
        final String objectDisplayName;
        // Only USER, PROJECT and ENTRY can name a concrete object. Every other owning type,
        // including any value added to the enum later, falls to the generic "object" wording.
        switch(getOwningEntityType()){
            case USER:
                // The user, project and id returned here are dereferenced without a null check, so
                // ListContext is expected to return an invalid object rather than null when
                // nothing is bound.
                User user = list.getUser(context);
                if (user.isValid()) objectDisplayName = user.getDisplayName();
                else objectDisplayName = "user";
                break;
            case PROJECT:
                Project proj = list.getProject(context);
                if (proj.isValid()) objectDisplayName = proj.getDisplayName();
                else objectDisplayName = "All Spaces";  // No current project so assume all spaces
                break;
            case ENTRY:
                TractionId id = list.getTractionId(context);
                // An entry-owned list is named by the id's name and not by any entry title. For
                // example, "To Dos" owned by an id named "Framework" shows as "To Dos for
                // Framework".
                if (id.isValid()) objectDisplayName = id.getName();
                else objectDisplayName = "entry";
                break;
            case JOURNAL:
            case OTHER:
            case NONE:
            default:
                objectDisplayName = "object";
        }
        // The result is always the plain display name followed by " for " and the object name, so
        // the base display name should not already end with such a phrase.
        return getDisplayName() + " for " + objectDisplayName;
    }
    
    /**
     * Returns the {@link OwningEntityType} associated with this list.
     */
    @SDL(ignore = true)
    public OwningEntityType getOwningEntityType();
    
    /**
     * Returns an {@link EntrySet} over the members of the specified list. The {@link JournalRequest} parameter
     * provides context-specific information that is used to determine the membership of the resulting entry set.
     * 
     * @param list the list whose entry set members are to be returned
     * @param jrequest the journal request associated with the list request
     */
    @SDL(ignore = true)
    @Beta
    public EntrySet getMembers(ListContext list, CJournalRequest jrequest);

    /**
     * Returns the base property name used to store any ordered collection of unique ids associated
     * with a list of this type.
     * <p>
     * The default implementation returns the name of this list type within the "order" namespace.
     */
    @SDL(ignore = true)
    public default String getOrderBasePropertyName() {
        // The order property depends only on getName(), so two list types with the same name would
        // read and write the same stored order. Renaming a type would also lose access to orders
        // already stored under the old name.
        return SimplePropertyNameMapper.ns("order", getName());
    }
    
    /**
     * Returns the full property name used to store any ordered collection of unique ids associated
     * with a list of this type and instance. The default implementation returns the base property name.
     * @param id is the scope id used to distinguish multiple instances of this list type,
     *          or null to indicate that the list type itself is the scope id.
     */
    @SDL(ignore = true)
    public default String getOrderPropertyName(String id) {
        // The scope id is ignored here, so every instance of a list type shares one order
        // property. A type with more than one instance per scope must override this method.
        return getOrderBasePropertyName();
    }
    
    /**
     * Returns the full property name used to store any ordered collection of unique ids associated
     * with separators on a list of this type and instance. This is to distinguish the order of the entries
     * from the order of the separator list items. The default implementation appends "_s" to the order
     * property name.
     * @param id is the scope id used to distinguish multiple instances of this list type,
     *          or null to indicate that the list type itself is the scope id.
     */
    @SDL(ignore = true)
    public default String getSeparatorOrderPropertyName(String id) {
        // The separator order is kept in its own property, the order name plus "_s", so that the
        // entry order and the separator order never overwrite each other. Overriding
        // getOrderPropertyName changes this name as well.
        return getOrderPropertyName(id) + "_s";
    }

    /**
     * Returns true if the currently authenticated user is authorized to edit the order of the specified list.
     * @param context the context of the data store containing the list
     * @param list the list whose order is to be edited
     */
    @SDL(ignore = true)
    public default boolean checkEditListOrderQ(Context context, ListContext list) {
        // By default every user may edit the order. A type that limits this must override both
        // this method and checkEditListOrderX so that the two checks agree.
        return true;
    }

    /**
     * Throws an exception if the currently authenticated user is not authorized to edit the order of the
     * specified list.
     * @param context the context of the data store containing the list
     * @param list the list whose order is to be edited
     * @throws AuthenticationException
     */
    @SDL(ignore = true)
    public default void checkEditListOrderX(Context context, ListContext list)
            throws AuthenticationException {
    }
    
    /**
     * Returns true if the currently authenticated user is authorized to add the specified entry to
     * the specified list.
     * @param entry the entry which is to be added to the specified list
     * @param list the list which the entry is to be added to
     */
    @SDL(ignore = true)
    public default boolean checkAddMemberQ(Entry entry, ListContext list) {
        // Adding and removing fall back to the general membership check, using the entry's own
        // context. The entry must therefore be non-null, and a type that needs rules for each
        // entry overrides these methods.
        return checkModifyMembersQ(entry.getContext(), list);
    }

    /**
     * Returns true if the currently authenticated user is authorized to remove the specified entry from
     * the specified list.
     * @param entry the entry which is to be removed from the specified list
     * @param list the list which the entry is to be removed from
     */
    @SDL(ignore = true)
    public default boolean checkRemoveMemberQ(Entry entry, ListContext list) {
        return checkModifyMembersQ(entry.getContext(), list);
    }

    /**
     * Returns true if the currently authenticated user is authorized to edit the membership of the specified list.
     * This is the basic check behind {@link #checkAddMemberQ(Entry, ListContext)} and
     * {@link #checkRemoveMemberQ(Entry, ListContext)} except that it is not specific to a particular entry.
     * @param context the context for the list
     * @param list the list which is being considered for an add/remove operation
     */
    @SDL(ignore = true)
    public boolean checkModifyMembersQ(Context context, ListContext list);
    
    /**
     * Throws an exception if the currently authenticated user is not authorized to add the specified entry to
     * the specified list.
     * @param entry the entry which is to be added to the specified list
     * @param list the list whose membership is to be edited
     * @throws AuthenticationException
     */
    @SDL(ignore = true)
    public default void checkAddMemberX(Entry entry, ListContext list)
            throws AuthenticationException {
        // This must agree with checkAddMemberQ: a type that overrides one of the two checks should
        // override the other in the same way.
        checkModifyMembersX(entry.getContext(), list);
    }
    
    /**
     * Throws an exception if the currently authenticated user is not authorized to remove the specified entry from
     * the specified list.
     * @param entry the entry which is to be removed from the specified list
     * @param list the list whose membership is to be edited
     * @throws AuthenticationException
     */
    @SDL(ignore = true)
    public default void checkRemoveMemberX(Entry entry, ListContext list)
            throws AuthenticationException {
        checkModifyMembersX(entry.getContext(), list);
    }
    
    /**
     * Throws an exception if the currently authenticated user is NOT authorized to edit the membership of the
     * specified list. This is the basic check behind {@link #checkAddMemberX(Entry, ListContext)} and
     * {@link #checkRemoveMemberX(Entry, ListContext)} except that it is not specific to a particular entry.
     * @param context the context for the list
     * @param list the list which is being considered for an add/remove operation
     */
    public void checkModifyMembersX(Context context, ListContext list)
            throws AuthenticationException;
    
    /**
     * Returns a list of the traction ids of the members of the specified list. The returned list of ids consists
     * only of FQIDs.
     * <p>
     * The default implementation is built from the members {@link EntrySet} returned from
     * {@link #getMembers(ListContext, CJournalRequest)} using a clean journal request for the list.
     * @param context the context of the data store containing the list
     * @param list the list whose membership is being returned
     */
    @SDL(ignore = true)
    public default List<Long> getOrderedMembers(Context context, ListContext list) {
        // A clean journal request is used so that no filters from the caller's current request
        // change the membership. Binding the list to it is what lets getMembers resolve which list
        // it is answering for.
        JournalRequest jrequest = context.createCleanJournalRequest();
        jrequest.setList(list);
        // Each member is reduced to its fully qualified id. Members come back in the order that
        // getAllEntries yields them, which need not match the stored order returned by getOrder.
        return getMembers(list, jrequest).getAllEntries().stream()
                .map(Entry::getTractionId)
                .map(TractionId::getFqid)
                .collect(Collectors.toList());
    }
    
    /**
     * Returns the ids of the entries in the specified list in the order stored for the list.
     * @param context the context of the data store containing the list
     * @param list the list whose order property is being returned
     */
    @SDL(ignore = true)
    public List<Long> getOrder(Context context, ListContext list);
    
    /**
     * Returns the ids of the items considered separators of the specified list in the separator order stored
     * for the list.
     * @param context the context of the data store containing the list
     * @param list the list whose separator order property is being returned
     */
    @SDL(ignore = true)
    public List<Long> getSeparatorOrder(Context context, ListContext list);
    
    /**
     * Sets the order of the specified list. The new order of the list is determined by passing the current order
     * to the specified operator, which MUST return a distinct list of ids such that each id is a member of the list
     * and there are no duplicates.
     * @param context the context of the data store containing the list
     * @param list the list being updated
     * @param newOrder an operator to apply to the current list order to yield a new list order
     */
    public void setOrder(Context context, ListContext list, UnaryOperator<List<Long>> newOrder)
            throws AuthenticationException, SubmitException, AdminOperationException;

    /**
     * Sets the separator order of the specified list. The new separator order is determined by passing the current
     * separator order to the specified operator, which MUST return a distinct list of ids such that each id is a
     * member of the list and there are no duplicates.
     * @param context the context of the data store containing the list
     * @param list the list being updated
     * @param newOrder an operator to apply to the current list separator order to yield a new list separator order
     */
    public void setSeparatorOrder(Context context, ListContext list, UnaryOperator<List<Long>> newOrder)
            throws AuthenticationException, SubmitException, AdminOperationException;

    /**
     * Resets the order of the specified list.
     * @param context the context of the data store containing the list
     * @param list the list whose order is being reset
     */
    public void resetOrder(Context context, ListContext list)
            throws AuthenticationException, SubmitException, AdminOperationException;
    
    /**
     * Creates a new {@link ListContext} instance for a list of the current type, using the current entry, journal
     * request and user of the specified {@link Scope} as suppliers.
     * 
     * @param scope the scope of current data to be used when the list context needs to be resolved
     * 
     * @see #createListContext(Context, Supplier, Supplier, Supplier)
     */
    @SDL(ignore = true)
    public default ListContext createListContext(Scope scope) {
        // The scope getters are passed as method references and not called here, so the entry,
        // journal request and user are resolved only when the list context asks for them.
        return createListContext(scope.getContext(),
                scope::getCurrentEntry,
                scope::getCurrentJournalRequest,
                scope::getCurrentUser);
    }
    
    /**
     * Creates a new {@link ListContext} instance for a list of the current type for the specified entry.
     */
    @SDL(ignore = true)
    public default ListContext createListContext(Entry entry) {
        // The journal request and user suppliers are passed as null. The list context must
        // therefore work without them, which the contract of the four-argument method allows.
        return createListContext(entry.getContext(),
                () -> entry,
                null,  // current jrequest
                null);  // current user
    }

    /**
     * Creates a new {@link ListContext} instance associated with the specified <tt>context</tt>.
     * Note that the suppliers may be null.
     * 
     * @param context the context with which the created {@link ListContext} will be associated
     * @param getEntry an optional provider of a primary entry associated with the new list
     * @param getJrequest an optional provider of the current journal request
     * @param getUser an optional provider of the current user requesting the list
     * 
     * @return the {@link ListContext} instance for the specified list type and scope information.
     * 
     * @see #createListContext(Scope) 
     */
    @SDL(ignore = true)
    public ListContext createListContext(Context context,
            Supplier<? extends Entry> getEntry, Supplier<CJournalRequest> getJrequest, Supplier<? extends User> getUser);

    /**
     * Returns an unordered set of the {@link ListContext} instances to which the specified entry is known to belong
     * within its context.
     */
    @SDL(ignore = true)
    public Set<ListContext> getMemberOfLists(Entry entry);

    /**
     * Returns a {@link ListChanges} instance representing the changes to the lists the specified entry is a member
     * of as a result of the proposed label changes.
     * 
     * @param entry an entry whose memberOf lists are to be changed as a result of modifying labels
     * @param addedLabelNames list of label names being added and/or replaced to this entry
     * @param removedLabelNames list of label names being removed from this entry
     */
    @SDL(ignore = true)
    public ListChanges getMemberOfEntryListChanges(Entry entry,
            Collection<? extends LabelName> addedLabelNames,
            Collection<? extends LabelName> removedLabelNames);

    /**
     * Returns true if the specified {@link Entry} is eligible to own lists of this type.
     * The default implementation returns false if:
     * <ul>
     * <li>no entry specified</li>
     * <li>list type is not an entry type</li>
     * <li>entry has no label name</li>
     * </ul>
     */
    @SDL(ignore = true)
    public default boolean canBeOwnedByEntry(Entry entry) {
        // This check does not look at the entry's type, only at whether it has a label name. A
        // type that needs a specific custom type has to override it, for example by using
        // entryTypeMatches.
        if (entry != null && getOwningEntityType() == OwningEntityType.ENTRY
                && entry.getLabelName() != null) return true;
        else return false;
    }
    
    /**
     * Returns an indication of whether the specified (system) label indicates that the owning entry is
     * eligible to own lists of this type.
     * <p>
     * The default implementation returns false if no label name is given, the entry tag does not represent a
     * system label or the list type is not an entry type.
     */
    @SDL(ignore = true)
    public default boolean canBeOwnedByEntry(Context context, LabelName entryTagLabelName) {
        // Only system labels qualify; a user label never makes an entry eligible to own lists
        // under this default.
        if (entryTagLabelName != null && entryTagLabelName.isSystem() &&
                getOwningEntityType() == OwningEntityType.ENTRY) return true;
        else return false;
    }

    /**
     * Returns the set of the <i>owned</i> {@link ListContext} instances for a given {@link Entry}.
     * The membership lists are <i>not</i> returned by this method. Use {@link #getMemberOfLists(Entry)} to get the
     * entry membership lists instead.
     * <p>
     * The default implementation calls {@link #canBeOwnedByEntry(Entry)} and then returns a single-value set of a
     * list context constructed using the entry's <tt>OriginalId</tt>, or an empty set.
     * 
     * @param entry the entry for which list contexts are being returned
     * @throws NullPointerException if the entry is null
     */
    @SDL(ignore = true)
    public default Set<ListContext> getListsOwnedByEntry(Entry entry) {
        // The null check runs before canBeOwnedByEntry, so a null entry always throws and is never
        // treated as "not eligible".
        Objects.requireNonNull(entry, "Entry");
        if (canBeOwnedByEntry(entry)) {
            // The list is keyed by the entry's original id, so the owned list stays the same
            // across later versions of the entry.
            return ImmutableSet.of(
                    OrderedListUtil.getListContextForEntry(this, entry.getContext(), entry.getOriginalId()));
        } else return ImmutableSet.of();
    }
    
    /**
     * Returns the set of the <i>owned</i> {@link ListContext} instances for an entry specified by its
     * (system) label name.
     * <p>
     * The default implementation calls {@link #canBeOwnedByEntry(Context, LabelName)} and then returns a
     * single-value set of a list context constructed using the label name's traction id, or an empty set.
     * 
     * @param context the context within which to return the list contexts
     * @param entryTagLabelName the (system) label name of the entry that is eligible for hosting the current list type.
     * 
     * @throws NullPointerException if the context or the label name is null
     */
    @SDL(ignore = true)
    public default Set<ListContext> getListsOwnedByEntry(Context context, LabelName entryTagLabelName) {
        // Both arguments are checked before the eligibility test, so null input always throws
        // rather than giving an empty set.
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(entryTagLabelName, "LabelName");
        if (canBeOwnedByEntry(context, entryTagLabelName)) {
            return ImmutableSet.of(
                    OrderedListUtil.getListContextForEntry(this, context, entryTagLabelName.getTractionId()));
        } else return ImmutableSet.of();
    }

    /**
     * Modifies the members of the specified list to add and/or remove the specified entries.
     * @param context the Context used to access the entries and access list
     * @param list the existing list whose membership is being modified
     * @param add the entries to be added to the list
     * @param remove the entries to be removed from the list
     */
    @SDL(ignore = true)
    @Beta
    public void modifyMembers(Context context, ListContext list, Set<? extends Entry> add, Set<? extends Entry> remove)
            throws AuthenticationException, SubmitException, AdminOperationException;
    
    /**
     * A class defining an invalid list type. This is provided to help simplify definitions of the two invalid
     * list types
     */
    static abstract class InvalidListType implements ListType {
        /**
         * Every method is final, so the two placeholder instances can only differ in name and
         * display name. No subclass can make a placeholder valid or editable.
         */
        public final boolean isValid() { return false; }
        public final OwningEntityType getOwningEntityType() { return OwningEntityType.NONE; }
        public final boolean checkEditListOrderQ(Context context, ListContext list) { return false; }
        public final void checkEditListOrderX(Context context, ListContext list) throws AuthenticationException {
            // MessageException is thrown here instead of AuthenticationException, so callers that
            // catch only AuthenticationException will not stop this one; any placeholder list type
            // is rejected whatever the user may do.
            throw new MessageException("List order cannot be changed for " + getName() + " list type.");
        }
        public final boolean checkModifyMembersQ(Context context, ListContext list) { return false; }
        public final void checkModifyMembersX(Context context, ListContext list) throws AuthenticationException {
            // MessageException is thrown here instead of AuthenticationException, so a caller that
            // catches only the authorization failure will not stop this one.
            throw new MessageException("List membership cannot be changed for " + getName() + " list type.");
        }
        /**
         * Each call returns a new, empty, mutable list, so a caller that changes the result
         * affects nothing shared.
         */
        public final List<Long> getOrderedMembers(Context context, ListContext list) { return new ArrayList<>(0); }
        public final List<Long> getOrder(Context context, ListContext list) { return new ArrayList<>(0); }
        public final List<Long> getSeparatorOrder(Context context, ListContext list) { return new ArrayList<>(0); }
        /**
         * Writing an order to a placeholder type is always refused, even when the operator would
         * leave the order unchanged.
         */
        public final void setOrder(Context context, ListContext list, UnaryOperator<List<Long>> newOrder) {
            throw new MessageException("Unsupported for " + getName() + " list type.");
        }
        public final void setSeparatorOrder(Context context, ListContext list, UnaryOperator<List<Long>> newOrder) {
            throw new MessageException("Unsupported for " + getName() + " list type.");
        }
        public final void resetOrder(Context context, ListContext list) {
            throw new MessageException("Unsupported for " + getName() + " list type.");
        }
        public final ListContext createListContext(Context context,
                Supplier<? extends Entry> getEntry, Supplier<CJournalRequest> getJrequest, Supplier<? extends User> getUser) {
            // Returns null rather than a context object, so callers of this list type have to
            // handle a null list context instead of getting a usable empty list.
            return null;
        }
        public final Set<ListContext> getMemberOfLists(Entry entry) { return ImmutableSet.of(); }
        public final ListChanges getMemberOfEntryListChanges(Entry entry,
                Collection<? extends LabelName> addedLabelNames, Collection<? extends LabelName> removedLabelNames) {
            // A placeholder type never changes membership, whatever labels are added or removed.
            return ListChanges.getInstanceForNoChanges();
        }
        public final boolean canBeOwnedByEntry(Entry entry) {
            return false;
        }
        public final boolean canBeOwnedByEntry(Context context, LabelName entryTagLabelName) {
            return false;
        }
        public final void modifyMembers(Context context, ListContext list, Set<? extends Entry> add, Set<? extends Entry> remove) {
            throw new MessageException("Unsupported for " + getName() + " list type.");
        }
        public final EntrySet getMembers(ListContext list, CJournalRequest jrequest) {
            // The empty set is built from the caller's journal request, so it carries the same
            // request context as a real member set would.
            return SimpleEntrySet.createEmptyInstance(jrequest);
        }
    }
}
