package com.bralatix.sdk.list;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

/**
 * Represents a set of changes to the list memberships of an entry.
 */
public final class ListChanges {
    
    /**
     * A shared immutable instance; this is safe to reuse because ListChanges is final and its
     * fields are never reassigned.
     */
    private static final ListChanges NONE =
        new ListChanges(ImmutableSet.of(), ImmutableSet.of());

    /**
     * Returns an instance that represents no list changes at all.
     */
    public static final ListChanges getInstanceForNoChanges() {
        return NONE;
    }

    /**
     * Returns an instance that is the combination of the lists changes
     * represented by the elements of the specified iterable.
     * 
     * <p>List contexts appearing in the sets of multiple list changes
     * appear only once in the result.</p>
     * 
     * @param all    an iterable over all the changes to combine
     */
    public static final ListChanges getCombinedInstance(Iterable<ListChanges> all) {
        // ImmutableSet builders drop duplicates while keeping first-seen order. For example,
        // combining {A,B} and {B,C} gives addedTo {A,B,C}.
        ImmutableSet.Builder<ListContext>
            addedTo = ImmutableSet.builder();
        ImmutableSet.Builder<ListContext>
            removedFrom = ImmutableSet.builder();
        for (ListChanges changes : all) {
            addedTo.addAll(changes.addedTo);
            removedFrom.addAll(changes.removedFrom);
        }
        // A context can end up in both addedTo and removedFrom when different inputs disagree;
        // they are not reconciled.
        return createInstance(addedTo.build(), removedFrom.build());
    }

    /**
     * Returns an instance representing a set of  membership changes
     * to an entry.
     * 
     * @param addedTo         the set of lists to which the entry has been added; must not be null
     * @param removedFrom     the set of lists from which the entry has been removed; must not be null
     */
    public static final ListChanges createInstance(Set<ListContext> addedTo, Set<ListContext> removedFrom) {
        // The sets are stored as given, not copied, so a caller that later changes a mutable set
        // also changes this instance.
        return new ListChanges(addedTo, removedFrom);
    }

    private final Set<ListContext> addedTo, removedFrom;
    
    private ListChanges(Set<ListContext> addedTo, Set<ListContext> removedFrom) {
        super();
        this.addedTo = addedTo;
        this.removedFrom = removedFrom;
    }

    public final String toString() {
        return "ListChanges: +" + addedTo + "; -" + removedFrom;
    }
    
    public final boolean equals(Object other) {
        if (!(other instanceof ListChanges)) {
            return false;
        }
        final ListChanges otherChanges = (ListChanges) other;
        // Set equality ignores order, so two changes with the same contexts in a different order
        // are equal.
        if (!this.addedTo.equals(otherChanges.addedTo) || !this.removedFrom.equals(otherChanges.removedFrom)) {
            return false;
        }
        else {
            return true;
        }
    }
    
    public final int hashCode() {
        return Objects.hash(this.addedTo, this.removedFrom);
    }
    
    /**
     * Returns the list contexts for the lists to which this entry has been added.
     */
    public final Set<ListContext> getAddedTo() {
        return addedTo;
    }
    
    /**
     * Returns the list contexts for the lists from which this entry has been removed.
     */
    public final Set<ListContext> getRemovedFrom() {
        return removedFrom;
    }
}
