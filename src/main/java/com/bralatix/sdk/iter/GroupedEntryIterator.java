package com.bralatix.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.view.EntryGroup;
import com.bralatix.sdk.view.EntryGrouper;
import com.bralatix.sdk.view.EntryGrouperProvider;
import com.bralatix.sdk.view.GroupedEntry;

import java.util.Collection;
import java.util.NoSuchElementException;

public final class GroupedEntryIterator {
    

    public static final GroupedEntryIterator getInitializedIterator(LoopTag tag, CJournalRequest jrequest, EntryIterator entries, 
            Options options, EntryGrouperProvider provider) {        
        // Null options fall back to a fresh Options, where max and perGroupMax are both 0.
        return new GroupedEntryIterator(tag, jrequest, entries, (options == null ? new Options() : options), provider.get(jrequest, entries));
    }

    private final EntryGrouper grouper;

    private final CJournalRequest jrequest;
    private final EntryIterator wrapped;
    private final LoopTag loopTag;
    private final Options options;

    /**
     * loopCounter advances only when the loop-continuation check actually runs on the loop tag.
     */
    private int loopCounter, currentGroupCount;

    /**
     * Null means not yet decided for the current entry; it is cleared after each useNext.
     */
    private Boolean shouldContinueLoopState;

    private Entry useNextEntry, useLookAheadEntry;
    private EntryGroup useNextGroup, useLookAheadGroup, lastUsedGroup;

    private GroupedEntryIterator(LoopTag loopTag, CJournalRequest jrequest, EntryIterator wrapped, Options options, EntryGrouper grouper) {
        this.loopTag = loopTag;
        this.wrapped = wrapped;
        this.jrequest = jrequest;
        this.options = options;
        this.grouper = grouper;

        this.shouldContinueLoopState = null;

        // The initial last-used group comes from the grouper; when it is null, the first entry is
        // always marked as first in its group.
        this.lastUsedGroup = grouper.getInitialLastUsedEntryGroup();
    }


    /**
     *  Whether there is another entry to be used.
     *
     */
    public final boolean hasNext() {
        ensureReady();
        
        return (useNextEntry != null);
    }

    /**
     * If the loop should continue, then get another entry / group.
     *
     */
    public final boolean shouldContinueLoop(Scope scope) {
        ensureReady();

        if (this.shouldContinueLoopState == null) {
            fillInShouldContinueLoopState(scope);
        }

        return this.shouldContinueLoopState;
    }

    /**
     * Fill in the scope variables for the next entry and its group, then advance.
     *
     * @return the id of the entry used
     *
     * @throws NoSuchElementException if there aren't any more elements
     * @throws NullPointerException if the scope is null
     * @throws IllegalStateException if the loop shouldn't actually continue
     */
    public final TractionId useNext(Scope scope, Collection<? super TractionId> entriesDisplayed) {
        ensureReady();
        
        if (!hasNext()) {
            throw new NoSuchElementException()
; 
        }
        
        // The decision is cached, so calling shouldContinueLoop first and then useNext does not
        // advance loopCounter twice.
        if (!shouldContinueLoop(scope)) {
            throw new IllegalStateException();
        }

        GroupedEntry_ useThisEntry = getNextGroupedEntry();

        useThisEntry.modifyScopeForEntryAndGroup(scope, entriesDisplayed);
        this.grouper.modifyScopeForCurrentIteration(scope, useThisEntry);

        return useThisEntry.entry.getTractionId();
    }

    public final int getSortOrder() {
        return this.wrapped.getSortOrder();
    }

    public final int getLoopCounter() {
        return this.loopCounter;
    }
    
    private boolean ready = false;
    /**
     * Initialization is deferred to first use, so the grouper's onInit sees the first entry and
     * group already loaded.
     */
    private final void ensureReady() {
        if (ready)  return;
        
        initUseNext();
        grouper.onInit(this);
        
        ready = true;
    }
    
    private final void initUseNext() {
        this.useNextEntry = findNext();

        if (this.useNextEntry == null) {

            this.useNextGroup = this.grouper.getNoEntryGroup();
        } else {
            this.useNextGroup = this.grouper.getEntryGroup(this.useNextEntry, this);
            this.currentGroupCount = 1;
        }
    }

    /**
     * The "real" next entry based on which groups need to be skipped due to max.
     *
     */
    private final Entry findNext() {
        Entry entry = getNextUniqueFromWrapped();
        // Skips entries of a group already at perGroupMax; with the default of 0 no entry is
        // skipped.
        while (entry != null && belongsToMaxedGroup(entry)) {            
            entry = getNextUniqueFromWrapped();            
        }
        
        return entry;
    }
    
    private final Entry getNextUniqueFromWrapped() {
        
        if (this.wrapped.hasNext()) {
            final Entry useEntry = this.wrapped.next();

            return useEntry;
        } else {

            return null;
        }
    }
    
    

    /**
     * Returns true if the current group has reached the per-group maximum and the
     * entry belongs to that same group.
     *
     */
    private final boolean belongsToMaxedGroup(Entry entry) {

        // The count is compared against useNextGroup, so only entries of the group now being
        // emitted are dropped.
        if (this.options.perGroupMax <= 0 || this.currentGroupCount < this.options.perGroupMax) return false;

        EntryGroup compareGroup = this.grouper.getEntryGroup(entry, this);
        return (compareGroup.equals(this.useNextGroup));
    }

    /**
     *  Fills in the look-ahead entry and shouldContinueLoopState, unless the state
     *  is already known.
     *
     *  Make sure that the useNext entry and group are filled in before this is called
     *
     *  @throws NullPointerException if the scope is null
     */
    private final void fillInShouldContinueLoopState(Scope scope) {
        if (this.shouldContinueLoopState != null) return;
        
        if (this.useNextEntry == null) {
            this.shouldContinueLoopState = Boolean.FALSE;
        } else {            
            // The look-ahead is fetched before the continuation check so that hasNextEntry can
            // report whether another entry exists.
            this.useLookAheadEntry = findNext();
            
            // If the loop tag skips its check, loopCounter is not incremented.
            if (this.loopTag.skipLoopContinuationCheck(scope) ||
                this.loopTag.shouldContinueLoop(this.loopCounter++, hasNextEntry(), scope, options.max)) {
                
                this.shouldContinueLoopState = Boolean.TRUE;
            } else {
                this.shouldContinueLoopState = Boolean.FALSE;
            }
        }
    }
    

    /**
     *  If there is an entry look ahead, it is  used. Otherwise, it will follow the
     *  journal request, or the wrapped iterator if there is none.
     *
     */
    private final boolean hasNextEntry() {
        // Use the look-ahead if possible.
        if (this.useLookAheadEntry != null) {
            return true;
        } else {
            if (this.jrequest == null) {
                return this.wrapped.hasNext();
            } else {
                // With a journal request, its hadMoreResults decides whether more entries exist,
                // rather than the wrapped iterator.
                return this.jrequest.hadMoreResults();
            }
        }

    }

    private final boolean isFirst() {
        if (this.lastUsedGroup == null) {
            return true;
        } else {
            return !this.lastUsedGroup.equals(this.useNextGroup);
        }

    }

    private final boolean isLast() {
        if (this.useLookAheadGroup == null) {
            return true;
        } else {
            // An entry is last in its group when the look-ahead group differs; the no-entry group
            // marks the end.
            return !this.useNextGroup.equals(this.useLookAheadGroup);
        }
    }

    /**
     *  This will get the grouped-entry based on the current next entry; it will then
     *  prepare the next set of entries and groups.  Nulls out the look ahead entries.
     *
     */
    private final GroupedEntry_ getNextGroupedEntry() {

        // When the look-ahead was never filled in, this also yields the no-entry group, so isLast
        // is true.
        if (this.useLookAheadEntry == null) {
            this.useLookAheadGroup = this.grouper.getNoEntryGroup();
        } else {
            this.useLookAheadGroup = this.grouper.getEntryGroup(this.useLookAheadEntry, this);
        }

        // Create the final product.
        GroupedEntry_ ret = new GroupedEntry_(this.useNextEntry, this.useNextGroup, isFirst(), isLast());

        // Now process what will be the next entry.
        this.currentGroupCount = ret.isLastInGroup() ? 1 : this.currentGroupCount + 1;
        this.lastUsedGroup = this.useNextGroup;
        this.useNextEntry = this.useLookAheadEntry;
        this.useNextGroup = this.useLookAheadGroup;

        // Now clear.
        this.useLookAheadEntry = null;
        // Clearing the state forces the next shouldContinueLoop to fetch a new look-ahead and
        // recheck the loop.
        this.shouldContinueLoopState = null;

        return ret;
    }
    
    
    public static final class Options {
        /**
         * The maximum elements in the grouped entry loop
         */
        public int max;

        /**
         * The maximum number of elements with the same group value for each
         * grouped entry.
         */
        public int perGroupMax;
    }
    
    private static final class GroupedEntry_ implements GroupedEntry {
        public final Entry entry;
        public final EntryGroup group;
        public final boolean firstInGroup;
        public final boolean lastInGroup;
        
        public GroupedEntry_(Entry e, EntryGroup g, boolean first, boolean last) {
            this.entry = e;
            this.group = g;
            this.firstInGroup = first;
            this.lastInGroup = last;
        }
        
        @Override
        public final String toString() {
            return this.group + ":" + this.entry;
        }
        
        @Override
        public final Entry getEntry() {
            return this.entry;
        }
        
        @Override
        public final EntryGroup getGroup() {
            return this.group;
        }
        
        @Override
        public final boolean isFirstInGroup() {
            return this.firstInGroup;
        }
        @Override
        public final boolean isLastInGroup() {
            return this.lastInGroup;
        }
        
        private final void modifyScopeForEntryAndGroup(Scope scope, 
                Collection<? super TractionId> entriesDisplayed) {
            
            scope.setCurrentEntry(this.entry);
            this.entry.modifyScopeForEntryResult(scope);
            
            Entries.modifyScopeForDocument(scope, this.entry, entriesDisplayed, true);
            SimpleProperties.saveBoolean(scope, "entries.group.first", this.firstInGroup);
            SimpleProperties.saveBoolean(scope, "entries.group.last", this.lastInGroup);
            // Inner means neither first nor last; an entry alone in its group is both first and
            // last, so it is never inner.
            SimpleProperties.saveBoolean(scope, "entries.group.inner", !(this.firstInGroup || this.lastInGroup));
            SimpleProperties.saveString(scope,"entries.group.name", this.group.getName());
            SimpleProperties.saveString(scope,"entries.group.heading", this.group.getHeading());
            SimpleProperties.saveString(scope,"entries.group.description", this.group.getDescription());
            SimpleProperties.saveString(scope,"entries.group.url", this.group.getUrl(scope.getCurrentUrlGenerator()));
        }
    }
}
