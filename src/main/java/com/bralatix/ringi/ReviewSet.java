/*
 * Groups the reviews of one request by phase number and answers questions about them: which phase
 * comes next, who reviews each phase, who has finished, and what each review decided. The
 * factories set the next phase one past the last phase whose review has an entry, and the final
 * phase to the highest key. Lookups by phase or by entry return a default supplied by the caller
 * when nothing matches. The four reviewer groupings are built together on first use and cached, so
 * the map must not change after construction.
 */
package com.bralatix.ringi;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;

import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Function;
import java.util.stream.Stream;

public final class ReviewSet {

    public static final ReviewSet createEmptyInstance(Context context) {
        // A next phase of -1 means no phase is ever current; the final phase is 0.
        return new ReviewSet(null, context.createCleanJournalRequest(), ImmutableSortedMap.of(), -1, 0);
    }

    public static final ReviewSet createInstanceForSingleReviewAndMissingRequest(Entry reviewEntry, ReviewResult result) {
        // The next phase stays at -1 even though phase 1 is present. As a result, in
        // computedUserSets the author appears only in the all group, and in neither the completed
        // group nor the next group.
        return new ReviewSet(null, reviewEntry.getJournalRequest(), ImmutableSortedMap.of(1, ReviewDetails.createInstanceForNoRequest(reviewEntry, result)), -1, 0);
    }

    public static final ReviewSet createInstance(User requestAuthor, CJournalRequest jrequest, SortedMap<Integer, ReviewDetails> phase2review) {
        if (phase2review.isEmpty()) {
            return new ReviewSet(requestAuthor, jrequest, phase2review, 0, 0);
        }
        // Values iterate in ascending phase order, so the loop ends on the highest complete phase
        // even when an earlier one is pending. For example, phases 1 complete, 2 pending and 3
        // complete give next phase 4 and final phase 3; if no phase is complete, the next phase is
        // 1.
        int lastCompletedPhase = 0;
        for (ReviewDetails review : phase2review.values()) {
            if (review.isComplete()) {
                lastCompletedPhase = review.getPhase();
            }
        }
        return new ReviewSet(requestAuthor, jrequest, phase2review, lastCompletedPhase + 1, phase2review.lastKey());
    }

    private static final class ComputedUserSets { 

        private final UserSet all;
        private final UserSet completed;
        private final UserSet nextIncompletePhase;
        private final UserSet onDeckIncompletePhase;

        private ComputedUserSets(UserSet all, UserSet completed, UserSet nextIncompletePhase, UserSet onDeckIncompletePhase) {
            this.all = all;
            this.completed = completed;
            this.nextIncompletePhase = nextIncompletePhase;
            this.onDeckIncompletePhase = onDeckIncompletePhase;
        }

        public final UserSet getAll() {
            return all;
        }

        public final UserSet getCompleted() {
            return completed;
        }

        public final UserSet getNextIncompletePhase() {
            return nextIncompletePhase;
        }

        public final UserSet getOnDeckIncompletePhase() {
            return onDeckIncompletePhase;
        }

    }

    private final User requestAuthor;
    private final CJournalRequest jrequest;
    private final SortedMap<Integer, ReviewDetails> phase2review;
    private final int nextPhase;
    private final int finalPhase;
    /**
     * Stays null until computedUserSets first fills it.
     */
    private ComputedUserSets computedUserSets;

    private ReviewSet(User requestAuthor, CJournalRequest jrequest, SortedMap<Integer, ReviewDetails> phase2review, int nextPhase, int finalPhase) {
        this.requestAuthor = requestAuthor;
        this.jrequest = jrequest;
        this.phase2review = phase2review;
        this.nextPhase = nextPhase;
        this.finalPhase = finalPhase;
    }

    public final int getNextIncompleteReviewPhase() {
        return nextPhase;
    }

    public final UserSet getReviewers(int phase) {
        // Phase 0 or below, or a phase with no details, yields an empty user set.
        return this.<UserSet>getMatchingReviewValue(phase, ReviewDetails::getReviewers, AbstractUserSet.empty());
    }

    public final int getPhaseForReview(Entry reviewEntry) {
        return this.<Integer>getMatchingReviewValue(reviewEntry, ReviewDetails::getPhase, -1);
    }

    public final UserSet getCompletedReviewers() {
        return computedUserSets().getCompleted();
    }

    public final UserSet getAllReviewers() {
        return computedUserSets().getAll();
    }

    public final UserSet getNextIncompletePhaseReviewers() {
        return computedUserSets().getNextIncompletePhase();
    }

    public final UserSet getOnDeckIncompletePhaseReviewers() {
        return computedUserSets().getOnDeckIncompletePhase();
    }

    public final List<ReviewResult> getResults() {
        if (phase2review.isEmpty()) {
            return ImmutableList.of();
        }
        // Only phases that have a review entry contribute, in ascending phase order; pending
        // phases are skipped rather than reported as NONE.
        return ImmutableList.copyOf(completedReviews().map(ReviewDetails::getResult).iterator());
    }

    public final Entry getReview(int phase) {
        return this.<Entry>getMatchingReviewValue(phase, ReviewDetails::getEntry, null);
    }

    /**
     * Phases at or below zero are never looked up, so a phase of -1, as set by the special
     * factories, returns the default.
     */
    public final <T> T getMatchingReviewValue(int phase, Function<? super ReviewDetails, ? extends T> value, T defaultValue) {
        if (phase > 0) {
            ReviewDetails review = phase2review.get(phase);
            if (review != null) {
               return value.apply(review);
            }
        }
        return defaultValue;
    }

    public final <T> T getMatchingReviewValue(Entry reviewEntry, Function<ReviewDetails, ? extends T> value, T defaultValue) {
        // Matches on entry versions rather than equality; the first match in ascending phase order
        // wins, and reviewEntry must be non-null.
        for (ReviewDetails review : phase2review.values()) {
           if (reviewEntry.isVersionOfSameEntry(review.getEntry())) {
               return value.apply(review);
           }
        }
        return defaultValue;
    }

    public final EntrySet getReviews() {
        // Built against the request's journal request; phases with no entry are left out.
        SimpleEntrySet.Builder builder = SimpleEntrySet.builder(this.jrequest);
        for (ReviewDetails review : phase2review.values()) { 
            Entry entry = review.getEntry();
            if (entry != null) { 
               builder.add(entry);
            }
        }
        return builder.build();
    }

    public final ReviewResult getResultForReview(Entry entry) {
        // UNDEFINED separates an entry that is not in this set from a review whose result is NONE.
        return this.<ReviewResult>getMatchingReviewValue(entry, ReviewDetails::getResult, ReviewResult.UNDEFINED);
    }

    private final ComputedUserSets computedUserSets() {
        if (computedUserSets == null) {
            ImmutableSet.Builder<User> all = ImmutableSet.<User>builder();
            ImmutableSet.Builder<User> completed = ImmutableSet.<User>builder();
            Set<User> nextIncompletePhaseAssignees = null;
            Set<User> onDeckIncompletePhaseAssignees = null;
            // Every phase's reviewers go into the all group. Phases below nextPhase count as
            // completed even when their own entry is missing; nextPhase supplies the next group
            // and nextPhase + 1 the on-deck group. For example, with next phase 2 over phases 1 to
            // 3, the phase 1 reviewers are completed, phase 2 is next and phase 3 is on deck.
            for (ReviewDetails review : phase2review.values()) {
                Set<User> forPhase = ImmutableSet.<User>copyOf(review.getReviewers().getAll());
                all.addAll(forPhase);
                int phase = review.getPhase();
                if (phase < nextPhase) {
                    completed.addAll(forPhase);
                    continue;
                }
                if (phase == nextPhase) { 
                   nextIncompletePhaseAssignees = forPhase;
                   continue;
                }
                if (phase == nextPhase + 1) { 
                   onDeckIncompletePhaseAssignees = forPhase;
                }
            }
            // When no phase equals nextPhase, for example when every phase is complete, the
            // request author becomes the next assignee; the special factories have no author, so
            // this group stays null.
            if (nextIncompletePhaseAssignees == null && this.requestAuthor != null) { 
               nextIncompletePhaseAssignees = ImmutableSet.<User>of(requestAuthor);
            } 
            computedUserSets = new ComputedUserSets(
               CollectionUserSet.getUserSet(all.build()), 
               CollectionUserSet.getUserSet(completed.build()), 
               CollectionUserSet.getUserSet(nextIncompletePhaseAssignees), 
               CollectionUserSet.getUserSet(onDeckIncompletePhaseAssignees));
        }
        return computedUserSets;
    }

    private final Stream<ReviewDetails> completedReviews() {
        return phase2review.values().stream().filter(ReviewDetails::isComplete);
    }

    /**
     * Highest phase key, or 0 when there are no phases or when one of the special factories built
     * the set.
     */
    public final int getFinalReviewPhase() {
        return finalPhase;
    }

}
