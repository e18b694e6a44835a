/*
 * Walks an EntryIterator one entry ahead, pairing each entry with the group the EntryGrouper
 * assigns and marking whether it opens or closes its group. A loop driver calls hasNext, then
 * shouldContinueLoop, then useNext for each step. shouldContinueLoop reads the lookahead entry and
 * asks the LoopTag whether to go on. useNext writes the entry and its group properties into the
 * Scope, then shifts the lookahead into the current slot. The first call to any of the three reads
 * the first entry and runs the grouper's onInit; when perGroupMax is positive, entries past that
 * count in a run of one group are dropped.
 */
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

/**
 * Used internally to filter, reorder and group entries as part of a loop
 */
public final class GroupedEntryIterator {

    /** 
     * Options to determine the maximum number of entries returned 
     */
    public static final class Options {
        /**
         * A perGroupMax of zero, the default when no options are passed, sets no limit on the
         * number of entries per group.
         */
        public int max;
        /**
         * When positive, findNext drops entries once this many consecutive entries of one group
         * were accepted; with 2 and groups A, A, A, B, the third A is skipped and B restarts the
         * count at 1.
         */
        public int perGroupMax;
    }
    
    /** Prepare a new iterator for the required options and arguments */
    public static final GroupedEntryIterator getInitializedIterator(final LoopTag loopTag,
            final CJournalRequest jrequest, 
            final EntryIterator entries,
            Options options,
            final EntryGrouperProvider group) {
        
        // A missing Options becomes one with max and perGroupMax both zero, so neither limit
        // applies here.
        if (options==null) options = new Options();
        
        // The grouper is built from the same request and entries that this iterator will read
        // from.
        return new GroupedEntryIterator(loopTag, jrequest, entries, options, group.get(jrequest, entries));
    }

    private final LoopTag loopTag;
    private final CJournalRequest jrequest;
    private final EntryIterator wrapped;
    private final EntryGrouper grouper;
    private final Options options;
    
    private GroupedEntryIterator(final LoopTag loopTag, final CJournalRequest jrequest, 
            final EntryIterator wrapped, final Options options, final EntryGrouper grouper) {
        
        this.loopTag = loopTag;
        this.wrapped = wrapped;
        this.jrequest = jrequest;
        this.options = options;
        this.grouper = grouper;
        
        // Null means the continuation check has not run for the current step, so the first
        // shouldContinueLoop computes it.
        shouldContinueLoopState = null;
        // Compared with the first entry's group in isFirst, so the grouper decides whether the
        // very first entry is marked as opening a group.
        lastUsedGroup = grouper.getInitialLastUsedEntryGroup();
    }

    /**
     * True while an entry waits to be used; the LoopTag is not consulted, so shouldContinueLoop
     * can still end the loop.
     */
    public final boolean hasNext() {
        ensureReady();
        return (useNextEntry!=null);
    }
    
    /**
     * The LoopTag is asked at most once per step; the answer is kept until useNext clears it.
     */
    public final boolean shouldContinueLoop(final Scope scope) {
        ensureReady();
        if (shouldContinueLoopState==null) {
            fillInShouldContinueLoopState(scope);
        }
        return shouldContinueLoopState;
    }

    /**
     * Calls shouldContinueLoop itself, so the lookahead is read before the shift; throws
     * NoSuchElementException when no entry is left and IllegalStateException when the LoopTag
     * ended the loop.
     */
    public final TractionId useNext(final Scope scope, final Collection<? super TractionId> entriesDisplayed) {
        
        ensureReady();
        
        if (!hasNext()) throw new NoSuchElementException();
        if (!shouldContinueLoop(scope)) throw new IllegalStateException();
        
        final GroupedEntry_ entry = getNextGroupedEntry();
        // Entry and group properties go into the scope before the grouper adds its own values for
        // this iteration.
        entry.modifyScopeForEntryAndGroup(scope, entriesDisplayed);
        grouper.modifyScopeForCurrentIteration(scope, entry);
        
        return entry.entry.getTractionId();
    }
    
    public final int getSortOrder() { return wrapped.getSortOrder(); }

    /**
     * Counts the times the LoopTag was consulted; steps where the tag skips the check leave it
     * unchanged.
     */
    public final int getLoopCounter() { return loopCounter; }

    //---------------------------------------------------------------------------
    
    private static final class GroupedEntry_ implements GroupedEntry {

        /**
         * One step's result: the entry, its group, and the first and last flags fixed in
         * getNextGroupedEntry.
         */
        public final Entry entry;
        public final boolean firstInGroup, lastInGroup;
        public final EntryGroup group;

        public GroupedEntry_(final Entry entry, final EntryGroup group, final boolean firstInGroup, final boolean lastInGroup) {
            this.entry = entry;
            this.group = group;
            this.firstInGroup = firstInGroup;
            this.lastInGroup = lastInGroup;
        }

        @Override
        public final String toString() { return group+":"+entry; }

        @Override public final Entry getEntry() { return entry; }
        @Override public final EntryGroup getGroup() { return group; }
        @Override public final boolean isFirstInGroup() { return firstInGroup; }
        @Override public final boolean isLastInGroup() { return lastInGroup; }
        
        private final void modifyScopeForEntryAndGroup(final Scope scope, final Collection<? super TractionId> entriesDisplayed) {
            
            scope.setCurrentEntry(entry);
            entry.modifyScopeForEntryResult(scope);
            
            Entries.modifyScopeForDocument(scope, entry, entriesDisplayed, true);
            
            // A group holding a single entry saves first and last as true and inner as false.
            SimpleProperties.saveBoolean(scope, "entries.group.first", firstInGroup);
            SimpleProperties.saveBoolean(scope, "entries.group.last", lastInGroup);
            SimpleProperties.saveBoolean(scope, "entries.group.inner", !firstInGroup && !lastInGroup);
            
            SimpleProperties.saveString(scope, "entries.group.name", group.getName());
            SimpleProperties.saveString(scope, "entries.group.heading", group.getHeading());
            SimpleProperties.saveString(scope, "entries.group.description", group.getDescription());
            // The group URL is built with the scope's current URL generator.
            SimpleProperties.saveString(scope, "entries.group.url", group.getUrl(scope.getCurrentUrlGenerator()));
        }
    }
    
    //---------------------------------------------------------------------------

    private boolean ready = false;
    private EntryGroup lastUsedGroup;
    /**
     * Null until computed for the current step, then TRUE or FALSE; getNextGroupedEntry resets it
     * to null.
     */
    private Boolean shouldContinueLoopState;
    /**
     * useNextEntry is what the next useNext returns; useLookAheadEntry is the entry after it, read
     * by fillInShouldContinueLoopState and null until then.
     */
    private Entry useNextEntry, useLookAheadEntry;
    private EntryGroup useNextGroup, useLookAheadGroup;
    private int loopCounter;
    /**
     * Accepted entries in the current run of one group; only updated when perGroupMax is positive.
     */
    private int currentGroupCount;
    
    private final void ensureReady() {
        if (!ready) {
            initUseNext();
            // Let the grouper set itself up before any loop continuation check runs.
            grouper.onInit(this);
            ready = true;
        }
    }
    
    private final void initUseNext() {
        useNextEntry = findNext();
        // With no entries at all, the grouper's no-entry group becomes the current group.
        if (useNextEntry==null) useNextGroup = grouper.getNoEntryGroup();
        else useNextGroup = grouper.getEntryGroup(useNextEntry, this);
    }
    
    private final Entry findNext() {
        Entry entry = getNextUniqueFromWrapped();
        while (entry!=null && belongsToMaxedGroup(entry)) entry = getNextUniqueFromWrapped();
        // The accepted entry's group is compared with the current entry's group: a match extends
        // the run, any other group starts a new run at 1.
        if (entry!=null && options.perGroupMax > 0) currentGroupCount = grouper.getEntryGroup(entry, this).equals(useNextGroup) ? currentGroupCount+1 : 1;
        return entry;
    }

    private final Entry getNextUniqueFromWrapped() {
        return (wrapped.hasNext()) ? wrapped.nextEntry():null;
    }

    private final boolean belongsToMaxedGroup(final Entry entry) {
        // currentGroupCount holds the number of accepted entries in the current group.
        // A perGroupMax of zero sets no limit, so no entry is marked as maxed.
        if (options.perGroupMax <= 0 || currentGroupCount < options.perGroupMax) return false;
        // Only an entry of the current entry's group is dropped; an entry of another group ends
        // the run and is kept.
        final EntryGroup group = grouper.getEntryGroup(entry, this);
        return group.equals(useNextGroup);
    }
    
    private final void fillInShouldContinueLoopState(final Scope scope) {
        if (shouldContinueLoopState!=null) return;
        if (useNextEntry==null) {
            shouldContinueLoopState = Boolean.FALSE;
            return;
        }
        // Reading the lookahead here tells the LoopTag whether another entry follows and gives
        // isLast a group to compare.
        useLookAheadEntry = findNext();
        // When the loop tag skips the continuation check, the loop continues
        // and the loop counter is not advanced.
        if (!loopTag.skipLoopContinuationCheck(scope)
                && !loopTag.shouldContinueLoop(loopCounter++, hasNextEntry(), scope, options.max)) {
            shouldContinueLoopState = Boolean.FALSE;
            return;
        }
        shouldContinueLoopState = Boolean.TRUE;
    }

    private final boolean hasNextEntry() {
        if (useLookAheadEntry!=null) return true;
        // Without a lookahead, a request answers through hadMoreResults; with no request, the
        // wrapped iterator is asked.
        return (jrequest==null) ? wrapped.hasNext():jrequest.hadMoreResults();
    }
    
    /**
     * If the last used group differs from the current group, the current
     * entry is the first of its group.
     */
    private final boolean isFirst() {
        // A null initial group marks the first entry as first.
        if (lastUsedGroup==null) return true;
        return !lastUsedGroup.equals(useNextGroup);
    }
    
    /**
     * If the current group differs from the lookahead group, the current
     * entry is the last of its group.
     */
    private final boolean isLast() {
        if (useLookAheadGroup==null) return true;
        return !useNextGroup.equals(useLookAheadGroup);
    }

    private final GroupedEntry_ getNextGroupedEntry() {
        // When no lookahead entry exists, isLast compares the current group with the grouper's
        // no-entry group.
        useLookAheadGroup = (useLookAheadEntry==null) ? grouper.getNoEntryGroup():grouper.getEntryGroup(useLookAheadEntry, this);
        // isFirst and isLast must run before the shift below; with groups A, A, B, the second A is
        // last but not first, and B is first.
        GroupedEntry_ ret = new GroupedEntry_(useNextEntry, useNextGroup, isFirst(), isLast());
        lastUsedGroup = useNextGroup; 
        useNextEntry = useLookAheadEntry; useNextGroup = useLookAheadGroup;
        // Clearing the cached decision makes the next shouldContinueLoop read a new lookahead and
        // ask the LoopTag again.
        useLookAheadEntry = null; shouldContinueLoopState = null; 
        return ret;
    }
    
}
