package com.bralatix.sdk.list;

import com.google.common.annotations.Beta;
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
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.EntryIterator;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

/**
 * Provides implementations of common methods:
 * <ul>
 * <li>Methods required by {@link ListMembershipFunction}
 *     <ul>
 *     <li>{@link #getMembers(ListContext, CJournalRequest)}</li>
 *     <li>{@link #getMemberOfEntryLists(ListType, Entry)}</li>
 *     <li>{@link #getMemberOfProjectLists(ListType, Entry, Project)}</li>
 *     <li>{@link #getMemberOfUserLists(ListType, Entry, User)}</li>
 *     </ul>
 * </li>
 * <li>Methods provided by {@link ListExtendedMembershipFunction}
 *     <ul>
 *     <li>{@link #getMemberOfEntryListChanges(ListType, Entry, Collection, Collection)}</li>
 *     <li>{@link #checkAddMemberQ(Entry, ListContext)}</li>
 *     <li>{@link #checkAddMemberX(Entry, ListContext)}</li>
 *     <li>{@link #checkRemoveMemberQ(Entry, ListContext)}</li>
 *     <li>{@link #checkRemoveMemberX(Entry, ListContext)}</li>
 *     <li>{@link #modifyMembers(Context, ListContext, Set, Set)}</li>
 *     </ul>
 * </li>
 * </ul>
 * 
 * <p>Provides a way for subclasses to easily and consistently implement
 * common edge cases/policies for the above.</p>
 * 
 * <p>Subclasses must implement various abstract methods that provide
 * list-specific, data type-specific behavior.
 */
@Beta
public abstract class FilteringListMembershipFunction implements
        ListMembershipFunction {

    /**
     * Consultation class that wants to use this abstract class
     * must implement this method to determine if a particular
     * entry is even eligible to be a member of the list it is
     * being consulted about.  If this method returns false, the
     * entry will not be a member of that list.
     * 
     * @param entry   the entry in question
     */
    protected abstract boolean isEligibleToBeMember(Entry entry);

    /**
     * Consultation class that wants to use this abstract class
     * must implement this method to calculate the set of lists
     * to which that entry of the specified <var>entryType</var>
     * belongs.
     * 
     * <p>No check is made for nullity of <var>entry</var>.
     * 
     * @param type     the list type of the list for which this function
     *                 provides relationship information
     * @param entry    the potential member of the list
     */
    protected abstract Set<ListContext> getMemberOfEntryListsImpl(ListType type, Entry entry);

    /**
     * If list consultation class implements {@link ListMembershipFunction}
     * only, then this method must not be called.  If list consultation class
     * implements {@link ListExtendedMembershipFunction}, then this method must
     * be implemented to compute the list of changes.
     * 
     * <p>All preconditions have been satisfied.</p>
     *  
     * @param type    the list type of the list for which this function
     *                provides relationship information
     * @param entry    the potential member of the list
     */
    protected abstract ListChanges getMemberOfEntryListChangesImpl(ListType type, Entry entry, Collection<? extends LabelName> addedLabelNames, Collection<? extends LabelName> removedLabelNames);

    /**
     * Consultation class that wants to use this abstract class
     * must implement this method to calculate the set of lists
     * to which that entry of the specified <var>entryType</var>
     * belongs.
     * 
     * <p>No check is made for nullity of <var>entry</var>.
     * 
     * @param type     the list type of the list for which this function
     *                 provides relationship information
     * @param entry    the potential member of the list
     */
    protected abstract Set<ListContext> getMemberOfProjectListsImpl(ListType type, Entry entry, Project project);

    /**
     * Consultation class that wants to use this abstract class
     * must implement this method to calculate the set of lists
     * to which that entry of the specified <var>entryType</var>
     * belongs.
     * 
     * <p>No check is made for nullity of <var>entry</var> or <var>user</var>.
     * 
     * @param type     the list type of the list for which this function
     *                 provides relationship information
     * @param entry    the potential member of the list
     */
    protected abstract Set<ListContext> getMemberOfUserListsImpl(ListType type, Entry entry, User user);

    /**
     * Makes list-specific, data type-specific modifications
     * to <var>jrequest</var> needed to retrieve the set of
     * entries for the specified list.
     * 
     * @param list      the list whose members are to be retrieved, not null
     * @param jreq      journal request for which modifications should be made, not null
     * 
     * @return <code>true</code> if the list may have members; or
     *         <code>false</code> if the list cannot ever have any
     *         members
     */
    protected abstract boolean modifyJournalRequestForGetMembers(ListContext list, JournalRequest jreq);
    
    /**
     * Returns a function that supplies the iterator the returned
     * entry set will use to supply entries that are included in
     * the entry set when its iterator is invoked.
     * 
     * @param list      the list whose members are to be retrieved, not null
     * 
     * @return <code>Function</code> that returns the iterator to be used
     *         to perform the iteration;
     */
    protected abstract Function<CJournalRequest, EntryIterator> getMembersProvider(ListContext list, Context context);
    
    
    /**
     * {@inheritDoc}
     * 
     * <p>Calls {@link #modifyJournalRequestForGetMembers(ListContext, JournalRequest)}
     * to determine if <var>this</var> list may have members.</p>  <p>If so,
     * returns the result of calling {@link DynamicEntrySet#createSimpleInstance(JournalRequest, Function)}
     * using the value returned by {@link #getMembersProvider(ListContext, Context)}.
     * If not, returns the empty entry set.</p>
     * 
     * 
     * <p>Subclasses must implement {@link #getMembersProvider(ListContext, Context)}.</p>
     */
    @Override
    public final EntrySet getMembers(ListContext list, CJournalRequest jrequest) {
        // A child request is used so the caller's journal request is not changed by subclass
        // edits.
        final JournalRequest jreq = jrequest.createChildRequest();
        // If this returns false, no provider is built and the result is an empty set that still
        // uses jreq.
        if (modifyJournalRequestForGetMembers(list, jreq)) {
                return DynamicEntrySet.createSimpleInstance(jreq,
                    getMembersProvider(list, jrequest.getContext()));
        }
        else {
            // The definition of this method guarantees it won't return null.
            return SimpleEntrySet.createEmptyInstance(jreq);
        }
    }

    @Override
    public final Set<ListContext> getMemberOfEntryLists(ListType type, Entry entry) {
        // Each getMemberOf method runs the eligibility filter first, so the Impl methods only ever
        // see eligible entries.
        if (isEligibleToBeMember(entry)) {
            return getMemberOfEntryListsImpl(type, entry);
        }
        else {
            // An ineligible entry gets an immutable empty set, never null.
            return ImmutableSet.of();
        }
    }

    @Override
    public final ListChanges getMemberOfEntryListChanges(ListType type, Entry entry,
            Collection<? extends LabelName> addedLabelNames, Collection<? extends LabelName> removedLabelNames) {
        if (isEligibleToBeMember(entry)) {
            return getMemberOfEntryListChangesImpl(type, entry, addedLabelNames, removedLabelNames);
        }
        else {
            // Returns the shared empty ListChanges instance instead of null.
            return ListChanges.getInstanceForNoChanges();
        }
    }

    @Override
    public final Set<ListContext> getMemberOfProjectLists(ListType type, Entry entry, Project project) {
        if (isEligibleToBeMember(entry)) {
            return getMemberOfProjectListsImpl(type, entry, project);
        }
        else {
            return ImmutableSet.of();
        }
    }

    @Override
    public final Set<ListContext> getMemberOfUserLists(ListType type, Entry entry, User user) {
        if (isEligibleToBeMember(entry)) {
            return getMemberOfUserListsImpl(type, entry, user);
        }
        else {
            return ImmutableSet.of();
        }
    }

    @Override
    public final void modifyMembers(Context context, ListContext list,
            Set<? extends Entry> add, Set<? extends Entry> remove)
            throws AuthenticationException, SubmitException,
            AdminOperationException {
        // Returns before any permission check, so an empty request never needs edit rights or
        // reaches modifyMembersImpl.
        if (add.isEmpty() && remove.isEmpty()) {
            return;
        }
        // Every entry is checked before anything is changed, so one ineligible or unauthorized
        // entry stops the whole batch with nothing modified.
        for (Entry entry : add) {
            checkAddMemberX(entry, list);
        }
        for (Entry entry : remove) {
            checkRemoveMemberX(entry, list);
        }
        modifyMembersImpl(context, list, add, remove);
    }

    @Override
    public boolean checkAddMemberQ(Entry entry, ListContext list) {
        // Eligibility is checked before permission, so an ineligible entry returns false without
        // consulting security.
        if (isEligibleToBeMember(entry)) {
            return checkModifyMembersQ(entry.getContext(), list);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean checkRemoveMemberQ(Entry entry, ListContext list) {
        if (isEligibleToBeMember(entry)) {
            return checkModifyMembersQ(entry.getContext(), list);
        }
        else {
            return false;
        }
    }

    @Override
    public void checkAddMemberX(Entry entry, ListContext list)
            throws AuthenticationException {
        // Eligibility fails with a MessageException before the permission check can raise an
        // AuthenticationException.
        checkEligibleToBeMemberX(entry, list);
        checkModifyMembersX(entry.getContext(), list);        
    }

    @Override
    public void checkRemoveMemberX(Entry entry, ListContext list)
            throws AuthenticationException {
        checkEligibleToBeMemberX(entry, list);
        checkModifyMembersX(entry.getContext(), list);        
    }
    
    /**
     * This method is invoked by {@link #checkAddMemberX(Entry, ListContext)}
     * and {@link #checkRemoveMemberX(Entry, ListContext)}.
     * 
     * <p>Default implementation throws a <tt>MessageException</tt> containing
     * a message indicating that <var>entry</var> is not eligible to be a
     * member of <var>list</var> if {@link #isEligibleToBeMember(Entry)}
     * returns false.</p>
     * 
     * <p>Operation allowed to complete for any implementation that overrides
     * this method if {@link #isEligibleToBeMember(Entry)} returns true.</p>
     * 
     * @param entry    the entry in question
     * @param list     the list whose membership we need to edit
     */
    protected void checkEligibleToBeMemberX(Entry entry, ListContext list) {
        // The message says "added" even when this runs for a removal.
        if (!isEligibleToBeMember(entry)) {
            throw new MessageException("The entry " + entry.getTractionId() + 
                    " is not eligible to be added to the list " + list + ".");
        }
    }
    
    /**
     * Implements {@link #modifyMembers(Context, ListContext, Set, Set)}
     * after the implementation has verified the preconditions for this
     * method.
     * 
     * @param context  the current context
     * @param list     the list whose membership we are to modify
     * @param add      the set of entries that are being added to <var>list</var>
     * @param remove   the set of entries that are being removed from <var>list</var>
     */
    protected abstract void modifyMembersImpl(Context context,
            ListContext list, Set<? extends Entry> add, Set<? extends Entry> remove)
            throws AuthenticationException, SubmitException,
            AdminOperationException;
}
