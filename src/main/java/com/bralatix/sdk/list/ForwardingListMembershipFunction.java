/*
 * Passes each call it overrides unchanged to the object returned by delegate(), and returns or
 * throws whatever that call does. A subclass supplies delegate() and overrides only the calls
 * whose behavior it wants to change; the rest keep reaching the target. No state is kept here, and
 * delegate() is called again on every forwarded call, so a subclass may return a different target
 * from one call to the next.
 */
package com.bralatix.sdk.list;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;

import java.util.Collection;
import java.util.Set;

/**
 * A {@link ListMembershipFunction} that forwards calls to
 * its delegate.
 * 
 */
public abstract class ForwardingListMembershipFunction
    extends ForwardingObject implements
        ListMembershipFunction {
    
    /** Default no-arg constructor. */
    public ForwardingListMembershipFunction() {
        super();
    }

    /**
     * Subclasses return the target of every forwarded call; if it returns null, each forwarded
     * method fails with a NullPointerException.
     */
    @Override
    protected abstract ListMembershipFunction delegate();

    @Override
    public EntrySet getMembers(
            ListContext list, CJournalRequest jrequest) {
        // Nothing is checked or wrapped here, so an empty or dynamic entry set from the delegate
        // reaches the caller as is.
        return delegate().getMembers(list, jrequest);
    }

    @Override
    public Set<ListContext> getMemberOfEntryLists(
            ListType type, Entry entry) {
        return delegate().getMemberOfEntryLists(type, entry);
    }

    @Override
    public ListChanges getMemberOfEntryListChanges(
            ListType type, Entry entry,
            Collection<? extends LabelName> addedLabelNames,
            Collection<? extends LabelName> removedLabelNames) {
        return delegate().getMemberOfEntryListChanges(
            type, entry, addedLabelNames, removedLabelNames);
    }

    @Override
    public Set<ListContext> getMemberOfProjectLists(
            ListType type, Entry entry, Project project) {
        return delegate().getMemberOfProjectLists(type, entry, project);
    }

    @Override
    public Set<ListContext> getMemberOfUserLists(
            ListType type, Entry entry, User user) {
        return delegate().getMemberOfUserLists(type, entry, user);
    }

    @Override
    public boolean checkAddMemberQ(Entry entry, ListContext list) {
        return delegate().checkAddMemberQ(entry, list);
    }

    @Override
    public void checkAddMemberX(Entry entry, ListContext list)
            throws AuthenticationException {
        delegate().checkAddMemberX(entry, list);
    }

    @Override
    public boolean checkModifyMembersQ(Context context, ListContext list) {
        // The Q form reports permission as a boolean, while the X form below signals refusal by
        // throwing AuthenticationException.
        return delegate().checkModifyMembersQ(context, list);
    }

    @Override
    public void checkModifyMembersX(Context context, ListContext list)
            throws AuthenticationException {
        delegate().checkModifyMembersX(context, list);
    }

    @Override
    public void modifyMembers(Context context, ListContext list,
            Set<? extends Entry> add, Set<? extends Entry> remove)
            throws AuthenticationException, SubmitException,
            AdminOperationException {
        // Checks the delegate makes before changing members, such as per-entry eligibility, still
        // apply, and its exceptions propagate unchanged.
        delegate().modifyMembers(context, list, add, remove);
    }
    
}
