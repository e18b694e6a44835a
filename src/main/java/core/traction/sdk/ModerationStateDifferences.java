/*
 * Works out how moderation actions (publishing, unpublishing, hiding, showing, erasing) change
 * which versions of a journal entry count as its current published, draft and hidden versions.
 * Each action maps to a strategy chosen by entry type; a strategy can find the entries the action
 * touched and apply the action to a per-entry tracker. For each touched entry, the code replays
 * that entry's earlier moderation changes in creation-date order, takes a snapshot, applies the
 * action and compares the two snapshots slot by slot. The same replay with no date cutoff gives an
 * entry's current state.
 */
package core.traction.sdk;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.EntrySort;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.TractionId_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Entry point: getAllDifferences treats the wrapped entry as a moderation action, and
 * getCurrentState treats it as the entry whose versions are moderated.
 */
public final class ModerationStateDifferences {

    /**
     * Immutable snapshot of the three current-version slots of one entry, where a null slot means
     * no version holds that state; the tracker builds it and getDifferences compares two of them.
     */
    @VisibleForTesting
    protected static final class SimplestModerationStateCurrentVersions
            implements Entry.ModerationStateCurrentVersions {

        /**
         * Any version of the entry, used to find the entry and to check that compared snapshots
         * belong to it; it is never null.
         */
        private final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry;

        /**
         * Current version in each state, or null when none is.
         */
        private final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> published;

        private final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> draft;

        private final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> hidden;

        /**
         * Only the entry is required; any or all of the three slots may be null.
         */
        public static final SimplestModerationStateCurrentVersions createInstance(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> published,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> draft,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> hidden
        ) {

            Objects.requireNonNull(entry, "Entry");

            return new SimplestModerationStateCurrentVersions(entry, published, draft, hidden);

        }

        private SimplestModerationStateCurrentVersions(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> published,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> draft,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> hidden
        ) {

            this.entry = entry;

            this.published = published;
            this.draft = draft;
            this.hidden = hidden;

        }

        @Override
        public final String toString() {

            // Empty slots print as "-", so a snapshot with only a published version reads like
            // "E:(V1, -, -)".
            return this.entry + ":("
                    + Objects.toString(this.published, "-") + ", "
                    + Objects.toString(this.draft, "-") + ", "
                    + Objects.toString(this.hidden, "-") + ")";

        }

        @Override
        public final boolean equals(final Object other) {

            // Snapshots are equal when both belong to the same entry (any version of it may be
            // held) and all three slots hold equal versions or are both null.
            if (other instanceof SimplestModerationStateCurrentVersions otherVersions) {
                if (this.entry.isVersionOfSameEntry(otherVersions.entry)) {
                    if (Objects.equals(this.published, otherVersions.published)) {
                        if (Objects.equals(this.draft, otherVersions.draft)) {
                            return Objects.equals(this.hidden, otherVersions.hidden);
                        }
                    }
                }
            }

            return false;

        }

        @Override
        public final int hashCode() {
            // Hashes the original id, not the held version, so two snapshots that hold different
            // versions of one entry still hash alike, as equals requires.
            return Objects.hash(this.entry.getOriginalId(), this.published, this.draft, this.hidden);
        }

        @Override
        public final Entry getEntry() {
            return this.entry;
        }

        @Override
        public final Entry getCurrentPublished() {
            return this.published;
        }

        @Override
        public final Entry getCurrentDraft() {
            return this.draft;
        }

        @Override
        public final Entry getCurrentHidden() {
            return this.hidden;
        }

        @Override
        public final Entry.ModerationStateVersionDifferences getDifferences(
            final Entry.ModerationStateCurrentVersions previousState
        ) {

            // Both snapshots must describe the same entry; a null previous state counts as
            // "nothing before", so every non-null slot shows up as added.
            if (previousState != null && !this.entry.isVersionOfSameEntry(previousState.getEntry())) {
                throw new MessageException(this.originalId() + " vs. " + previousState.getEntry().getOriginalId());
            }

            // Each slot is compared on its own, and an unchanged slot gives null instead of a
            // difference object.
            final Entry.ModerationStateVersionDifference pubDiff
                    = SimplestModerationStateVersionDifference.getInstanceForPublishedVersion(
                            previousState == null ? null : (AbstractEntry) previousState.getCurrentPublished(),
                            this.published
                    );

            final Entry.ModerationStateVersionDifference draftDiff
                    = SimplestModerationStateVersionDifference.getInstanceForDraftVersion(
                            previousState == null ? null : (AbstractEntry) previousState.getCurrentDraft(),
                            this.draft
                    );

            final Entry.ModerationStateVersionDifference hiddenDiff
                    = SimplestModerationStateVersionDifference.getInstanceForHiddenVersion(
                            previousState == null ? null : (AbstractEntry) previousState.getCurrentHidden(),
                            this.hidden
                    );

            // Null tells the caller that the action changed nothing for this entry, and such
            // results are left out of the result list.
            if (pubDiff == null && draftDiff == null && hiddenDiff == null) {
                return null;
            }

            return new ModerationStateVersionDifferencesImpl(
                    this.entry,
                    pubDiff, draftDiff, hiddenDiff
            );

        }

        private final TractionId originalId() {
            return this.entry.originalId();
        }

    }

    /**
     * Holds the moderation state of each known version of one entry while changes are replayed;
     * versions must first be created through a create method before any other call can change
     * their state.
     */
    @VisibleForTesting
    protected static final class VersionModerationStateTracker {

        private enum TrackedModerationState {

            /**
             * ERASED is final: once a version is erased, later updates leave it erased.
             */
            PUBLISHED, DRAFT, HIDDEN, ERASED;

        }

        public static final VersionModerationStateTracker createInstance(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry
        ) {

            Objects.requireNonNull(entry, "Entry");

            return new VersionModerationStateTracker(entry);

        }

        /**
         * Keyed by version in SORT_ORDER_HISTORY_DESCENDING order, so two version objects with the
         * same traction id are the same key and iteration runs from the highest id to the lowest.
         */
        private final SortedMap<AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>, TrackedModerationState> id2state
                = new TreeMap<>(SORT_ORDER_HISTORY_DESCENDING);

        private final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry;

        private VersionModerationStateTracker(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry
        ) {

            this.entry = entry;

        }

        /**
         * The create methods register a new version and throw IllegalArgumentException if a
         * version with the same id is already tracked.
         */
        public final void createErased(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> version
        ) {
            this.init(version, TrackedModerationState.ERASED);
        }

        public final void createPublished(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> version
        ) {
            this.init(version, TrackedModerationState.PUBLISHED);
        }

        public final void createDraft(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> version
        ) {
            this.init(version, TrackedModerationState.DRAFT);
        }

        /**
         * These methods change a version that is already tracked and throw
         * IllegalArgumentException for an unknown one; on an erased version they do nothing.
         */
        public final void publish(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> version) {
            this.update(version, TrackedModerationState.PUBLISHED);
        }

        public final void unpublish(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> version) {
            this.update(version, TrackedModerationState.DRAFT);
        }

        /**
         * Showing puts a hidden version back into DRAFT, the same state unpublish gives, so it
         * competes for the draft slot again.
         */
        public final void show(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> version) {
            this.update(version, TrackedModerationState.DRAFT);
        }

        public final void hide(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> version) {
            this.update(version, TrackedModerationState.HIDDEN);
        }

        public final void erase(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> version) {
            this.update(version, TrackedModerationState.ERASED);
        }

        /**
         * Example: with v3 HIDDEN, v2 DRAFT, v1 PUBLISHED the result is hidden v3, draft v2,
         * published v1; with v3 DRAFT, v2 HIDDEN, v1 PUBLISHED the hidden slot stays null because
         * a draft was already found.
         */
        public final Entry.ModerationStateCurrentVersions getCurrentModerationStateVersions() {

            AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> published = null;

            AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> draft = null;

            AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> hidden = null;

            // Versions are visited newest first; the scan ends at the first published version.
            for (
                    final Map.Entry<
                            AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>,
                            TrackedModerationState
                    > e : this.id2state.entrySet()
            ) {

                final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> version = e.getKey();

                switch (e.getValue()) {

                    case PUBLISHED:
                        // Only the first published version reached is kept, since the loop stops
                        // right after it.
                        published = version;
                        break;

                    case DRAFT:
                        // The highest-ordered draft wins; lower drafts are ignored.
                        if (draft == null) {
                            draft = version;
                        }
                        break;

                    case HIDDEN:
                        // A hidden version counts only if no draft has been seen yet, so a draft
                        // ordered above a hidden version hides the hidden one from the snapshot.
                        if (hidden == null && draft == null) {
                            hidden = version;
                        }
                        break;

                    case ERASED:
                    default:
                        break;

                }

                // Versions below the current published one cannot fill any slot, so the scan stops
                // here; if no version is published the whole map is scanned.
                if (published != null) {
                    break;
                }

            }

            return SimplestModerationStateCurrentVersions.createInstance(
                    this.entry,
                    published, draft, hidden
            );

        }

        private final void init(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> version,
            final TrackedModerationState initialState
        ) {

            // A version created twice (for example a self-moderating entry replayed twice) is
            // rejected instead of overwriting its state.
            if (this.id2state.containsKey(version)) {
                throw new IllegalArgumentException("Version " + version + " already exists.");
            }

            this.id2state.put(version, initialState);

        }

        private final void update(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> version,
            final TrackedModerationState newState
        ) {

            final TrackedModerationState currentState = this.id2state.get(version);

            if (currentState == null) {
                throw new IllegalArgumentException("Version " + version + " does not yet exist.");
            }

            // Erasure is permanent, so a publish or hide replayed after an erase cannot bring the
            // version back.
            if (currentState == TrackedModerationState.ERASED) {
                return;
            }

            this.id2state.put(version, newState);

        }

    }

    /**
     * Change of one slot between two snapshots: which state it concerns, and the version that held
     * it before and after, either of which may be null.
     */
    private static final class SimplestModerationStateVersionDifference
            implements Entry.ModerationStateVersionDifference {

        private final Entry.PerVersionModerationState state;

        private final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> before;

        private final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> after;

        private static final SimplestModerationStateVersionDifference getInstanceForPublishedVersion(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> before,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> after
        ) {
            return getInstance(Entry.PerVersionModerationState.PUBLISHED, before, after);
        }

        private static final SimplestModerationStateVersionDifference getInstanceForDraftVersion(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> before,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> after
        ) {
            return getInstance(Entry.PerVersionModerationState.DRAFT, before, after);
        }

        private static final SimplestModerationStateVersionDifference getInstanceForHiddenVersion(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> before,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> after
        ) {
            return getInstance(Entry.PerVersionModerationState.HIDDEN, before, after);
        }

        private static final SimplestModerationStateVersionDifference getInstance(
            final Entry.PerVersionModerationState state,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> before,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> after
        ) {

            // Equal versions, including both null, produce no difference object, so a non-null
            // result always has differing before and after versions.
            if (Objects.equals(before, after)) {
                return null;
            }

            return new SimplestModerationStateVersionDifference(state, before, after);

        }

        /**
         * Empty sides print as "-" and others as their traction id, giving for example "V1 -> -"
         * when a published version was withdrawn.
         */
        private static final String versionString(final Entry version) {

            if (version == null) {
                return "-";
            }

            return version.getTractionId().toString();

        }

        private SimplestModerationStateVersionDifference(
            final Entry.PerVersionModerationState state,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> before,
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> after
        ) {

            this.state = state;

            this.before = before;
            this.after = after;

        }

        @Override
        public final String toString() {

            // Prints "-" when both sides are equal.
            if (Objects.equals(this.before, this.after)) {
                return "-";
            }

            return this.beforeString() + " -> " + this.afterString();

        }

        private final String beforeString() {
            return versionString(this.before);
        }

        private final String afterString() {
            return versionString(this.after);
        }

        @Override
        public final Entry.PerVersionModerationState getState() {
            return this.state;
        }

        @Override
        public final Entry getVersionBefore() {
            return this.before;
        }

        @Override
        public final Entry getVersionAfter() {
            return this.after;
        }

        @Override
        public final Difference.Type getDiffType() {

            // Mapping: null to version is ADDED, version to null is REMOVED, version to another
            // version is CHANGED, and null to null is SAME.
            if (this.before == null) {

                if (this.after == null) {
                    return Difference.Type.SAME;
                }

                return Difference.Type.ADDED;

            }

            if (this.after == null) {
                return Difference.Type.REMOVED;
            }

            return Difference.Type.CHANGED;

        }

        @Override
        public final Entry.MetadataDifferences getMetadataDifferences() {
            // Field-level comparison of the before and after versions is delegated, with the same
            // null sides.
            return EntryMetadataDifferences.createInstance(this.before, this.after);
        }

    }

    /**
     * Per-entry result of one moderation action: the entry plus one difference per slot, where a
     * null difference means that slot did not change.
     */
    @VisibleForTesting
    protected static final class ModerationStateVersionDifferencesImpl
            implements Entry.ModerationStateVersionDifferences {

        private final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry;

        private final Entry.ModerationStateVersionDifference pubDiff;

        private final Entry.ModerationStateVersionDifference draftDiff;

        private final Entry.ModerationStateVersionDifference hiddenDiff;

        /**
         * Builds an instance directly, with no null check and no requirement that any difference
         * be non-null.
         */
        public static final ModerationStateVersionDifferencesImpl createInstanceForTesting(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
            final Entry.ModerationStateVersionDifference pubDiff,
            final Entry.ModerationStateVersionDifference draftDiff,
            final Entry.ModerationStateVersionDifference hiddenDiff
        ) {

            return new ModerationStateVersionDifferencesImpl(
                    entry, pubDiff,
                    draftDiff, hiddenDiff
            );

        }

        private ModerationStateVersionDifferencesImpl(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
            final Entry.ModerationStateVersionDifference pubDiff,
            final Entry.ModerationStateVersionDifference draftDiff,
            final Entry.ModerationStateVersionDifference hiddenDiff
        ) {

            this.entry = entry;

            this.pubDiff = pubDiff;
            this.draftDiff = draftDiff;
            this.hiddenDiff = hiddenDiff;

        }

        @Override
        public final String toString() {

            return this.entry + ":{"
                    + Objects.toString(this.pubDiff, "-") + ","
                    + Objects.toString(this.draftDiff, "-") + ","
                    + Objects.toString(this.hiddenDiff, "-") + "}";

        }

        @Override
        public final Entry getEntry() {
            return this.entry;
        }

        @Override
        public final Entry.ModerationStateVersionDifference getPublishedDifference() {
            return this.pubDiff;
        }

        @Override
        public final Entry.ModerationStateVersionDifference getDraftDifference() {
            return this.draftDiff;
        }

        @Override
        public final Entry.ModerationStateVersionDifference getHiddenDifference() {
            return this.hiddenDiff;
        }

    }

    /**
     * Base for both roles an entry can play: Operation (an action that moderates others) and
     * Target (an entry whose versions are moderated). It also holds the strategies that apply each
     * kind of action.
     */
    private static abstract class EntryWrapper {

        /**
         * Strategy for one kind of moderation entry: apply it to a target's tracker, or list the
         * entries it affects.
         */
        interface ModerationComputations {

            void applyModerationStateChanges(
                AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> modStateChange,
                SortedMap<TractionId, ? extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> history2version,
                VersionModerationStateTracker builder
            );

            Set<Target> getModerationStateChangedTargets(AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> modStateChange);

        }

        /**
         * Entry types 4, 8, 9, 12 and 13 select a specific action; every other type is treated as
         * a version of the entry itself.
         */
        static final ModerationComputations getModerationComputations(
            final int entryType
        ) {

            final ModerationComputations computations;

            switch (entryType) {

                case 4:
                    computations = EntryWrapper.ERASE;
                    break;

                case 8:
                    computations = ModerationOperation.PUBLISH;
                    break;
                case 9:
                    computations = ModerationOperation.UNPUBLISH;
                    break;

                case 12:
                    computations = ModerationOperation.HIDE;
                    break;
                case 13:
                    computations = ModerationOperation.SHOW;
                    break;

                // Any entry that is not a listed action is replayed as a new version of the
                // target.
                default:
                    computations = EntryWrapper.SELF_MODERATE;
                    break;

            }

            return computations;

        }

        /**
         * Actions that moderate other entries through references: each constant pairs a reference
         * type, the reference sign it responds to, and the tracker method it calls.
         */
        enum ModerationOperation implements ModerationComputations {

            /**
             * PUBLISH and UNPUBLISH share a reference type and differ only by sign, and so do HIDE
             * and SHOW, so one entry can carry both kinds of reference and each constant reacts
             * only to its own.
             */
            PUBLISH(2048, true, VersionModerationStateTracker::publish),
            UNPUBLISH(2048, false, VersionModerationStateTracker::unpublish),

            SHOW(4096, false, VersionModerationStateTracker::show),
            HIDE(4096, true, VersionModerationStateTracker::hide);

            private final int referenceType;
            private final boolean positiveRef;

            private final BiConsumer<
                    VersionModerationStateTracker, AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>
                > applyAction;

            private ModerationOperation(
                final int referenceType, final boolean positiveRef,
                final BiConsumer<
                        VersionModerationStateTracker, AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>
                    > applyAction
            ) {

                this.referenceType = referenceType;
                this.positiveRef = positiveRef;

                this.applyAction = applyAction;

            }

            @Override
            public final void applyModerationStateChanges(
                final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> modStateChange,
                final SortedMap<TractionId, ? extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> history2version,
                final VersionModerationStateTracker builder
            ) {

                // Target ids here are exact version ids, not original ids, so each reference
                // moderates one specific version of the target.
                final Set<TractionId> targetIds = this.getReferenceTargets(modStateChange);

                final Consumer<AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> action = this.getApplyAction(builder);

                // Ids that are not versions in the target's history (for example versions of other
                // entries referenced by the same action) are dropped before the tracker is called,
                // so the tracker never sees an unknown version from this path.
                targetIds.stream()
                        .map(history2version::get)
                        .filter(Objects::nonNull)
                        .forEach(action);

            }

            @Override
            public final Set<Target> getModerationStateChangedTargets(
                final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> modStateChange
            ) {

                // Unlike the apply step, this takes references of both signs, because any
                // referenced entry may have had its state changed.
                final ReferenceIterator refs
                        = modStateChange.getReferences()
                                .getReferences(this.referenceType, 2);

                // Versions are reduced to their original ids so several versions of one entry give
                // a single target, with insertion order kept.
                final Set<TractionId> ids
                        = refs.stream()
                                .map(Reference::getObjectId)
                                .map(TractionId::getOriginal)
                                .collect(Collectors.toCollection(LinkedHashSet::new));

                final CJournalRequest jrequest = modStateChange.getContext().createCleanJournalRequest();

                final Set<Target> targets = new LinkedHashSet<>();

                for (final TractionId id : ids) {

                    // An action that references its own entry is not treated as one of its own
                    // targets.
                    if (id.equals(modStateChange.getTractionId())) {
                        continue;
                    }

                    // An entry that cannot be loaded is logged and skipped, so one failure does
                    // not lose the other targets.
                    try {
                        targets.add(Target.createInstance(getEntry(id, jrequest)));
                    } catch (final Exception e) {
                        Debug.logWarning(Debug.sdk, e, "Failed");
                    }

                }

                return targets;

            }

            /**
             * A plain set, so duplicate references to one version apply the action only once.
             */
            private final Set<TractionId> getReferenceTargets(
                final Entry modStateChange
            ) {
                return modStateChange.getReferences()
                        .getReferences(this.referenceType, 2).stream()
                        .filter(ref -> ref.isPositive() == this.positiveRef)
                        .map(Reference::getObjectId)
                        .collect(Collectors.toSet());
            }

            private final Consumer<AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> getApplyAction(
                final VersionModerationStateTracker builder
            ) {

                // Binds the tracker so the stream can feed each resolved version straight to the
                // stored method reference.
                return entry -> this.applyAction.accept(builder, entry);

            }

        }

        /**
         * Strategy for ordinary entries: each one is a new version of the target and enters the
         * tracker as published or as draft depending on whether it was published itself.
         */
        private static final ModerationComputations SELF_MODERATE = new ModerationComputations() {

            @Override
            public final void applyModerationStateChanges(
                final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
                final SortedMap<TractionId, ? extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> history2version,
                final VersionModerationStateTracker builder
            ) {

                // Uses createPublished or createDraft, which throw if this version is already
                // tracked.
                if (entry.wasSelfPublished()) {
                    builder.createPublished(entry);
                } else {
                    builder.createDraft(entry);
                }

            }

            @Override
            public final Set<Target> getModerationStateChangedTargets(
                final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry
            ) {

                // An erased entry affects no target; otherwise the entry is its own only target.
                if (!entry.wasErased()) {
                    return ImmutableSet.of(Target.createInstance(entry));
                }

                return ImmutableSet.of();

            }

        };

        /**
         * Strategy for erasure records: the versions they name become ERASED and stay so.
         */
        private static final ModerationComputations ERASE = new ModerationComputations() {

            @Override
            public final void applyModerationStateChanges(
                final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> erasureRecord,
                final SortedMap<TractionId, ? extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> history2version,
                final VersionModerationStateTracker builder
            ) {

                // Erasure targets that are not versions of this target's history are skipped.
                final Set<? extends TractionId> targetIds = erasureRecord.erasureTargets();

                targetIds.stream()
                        .map(history2version::get)
                        .filter(Objects::nonNull)
                        .forEach(builder::erase);

            }

            @Override
            public final Set<Target> getModerationStateChangedTargets(
                final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry
            ) {

                final JournalRequest jreq = entry.ctx().createCleanJournalRequest();

                // Targets are loaded oldest first, and the LinkedHashSet keeps that order in the
                // returned set.
                jreq.setSortOrder(CJournalRequest.SORT_OLDEST_FIRST);

                return entry.getErasureTargets(jreq).stream()
                        .map(e -> (AbstractEntry) e)
                        .map(Target::createInstance)
                        .collect(Collectors.toCollection(LinkedHashSet::new));

            }

        };

        /**
         * The wrapped entry; equals is defined by each subclass on this field, and hashCode below
         * matches it.
         */
        protected final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry;

        protected EntryWrapper(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry
        ) {
            this.entry = entry;
        }

        @Override
        public final int hashCode() {
            return this.entry.hashCode();
        }

        protected final Context getContext() {
            return this.entry.ctx();
        }

        /**
         * Collects every change that can affect this entry's moderation state: its own history
         * plus incoming publish or hide references from other entries, merged and returned oldest
         * first for replay.
         */
        protected final List<AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> getModerationStateChanges(
            final Date beforeDate
        ) throws AuthenticationException, JournalException {

            final JournalRequest jreq = this.getContext().createCleanJournalRequest();

            jreq.setVolume('d');

            // The cutoff is strict, so changes dated exactly at beforeDate, such as the action
            // being measured, are left out.
            if (beforeDate != null) {
                jreq.setCustomFilter(e -> e.getDate().before(beforeDate));
            }

            final List<AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> allModStateChanges = new ArrayList<>();

            this.getModerationStateChangesBySelf(jreq)
                    .forEach(allModStateChanges::add);

            this.getModerationStateChangesByOther(jreq)
                    .forEach(allModStateChanges::add);

            // Both sources are merged unordered, so this sort is what makes the replay
            // chronological; the tracker depends on creation order, because a create must come
            // before any update of the same version.
            allModStateChanges.sort(EntrySort.CREATION_DATE_ASCENDING_ORDER);

            return allModStateChanges;

        }

        /**
         * The entry's own versions, loaded with the shared request.
         */
        private final Stream<? extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> getModerationStateChangesBySelf(
            final CJournalRequest jrequest
        ) throws AuthenticationException, JournalException {

            return this.getContext().getJournal()
                    .getHistory(this.entry.originalId(), jrequest).stream()
                    .map(e -> (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) e);

        }

        private final Stream<? extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> getModerationStateChangesByOther(
            final CJournalRequest jrequest
        ) {

            // Ids of all versions of this entry, used to split references from its own versions
            // from references by other entries.
            final Set<? extends TractionId_> history
                    = (Set<? extends TractionId_>) this.entry.getHistoryIdsImpl();

            // References from outside this entry's history that point at one of its versions.
            Stream<Entry> entries
                    = this.entry.getReferences()
                            .getReferences(ReferenceType.PUBLISHES | ReferenceType.HIDES, Reference.DIRECTION_INCOMING).stream()
                                    .filter(ref ->
                                            history.contains((TractionId_) ref.getObjectId())
                                            && !history.contains((TractionId_) ref.getSubjectId())
                                    )
                                    .map(ReferenceIterator.getNormalReferenceToEntryConverter(jrequest));

            // The date cutoff set on the request is read back and applied to the converted entries
            // of this stream.
            final Predicate<? super Entry> customFilter = jrequest.getCustomFilter();

            if (customFilter != null) {
                entries = entries.filter(customFilter);
            }

            return entries.map(e -> (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) e);

        }

    }

    /**
     * An entry viewed as a moderation action, whose effect on each entry it touches is measured.
     */
    private static final class Operation extends EntryWrapper {

        private static final Operation createInstance(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> moderationEntry
        ) {

            Objects.requireNonNull(moderationEntry);

            return new Operation(moderationEntry);

        }

        private Operation(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> moderationEntry
        ) {
            super(moderationEntry);
        }

        @Override
        public final boolean equals(final Object other) {

            if (other instanceof Operation otherOp) {
                if (this.entry.equals(otherOp.entry)) {
                    return true;
                }
            }

            return false;

        }

        /**
         * Each affected target is replayed up to this action's date and compared before and after
         * it; targets that fail to load or show no change are left out.
         */
        public final Collection<Entry.ModerationStateVersionDifferences> getModerationStateDifferences() {

            final ModerationComputations type = EntryWrapper.getModerationComputations(this.entry.getEntryType());

            final ImmutableList.Builder<Entry.ModerationStateVersionDifferences> results = ImmutableList.builder();

            for (final Target target : type.getModerationStateChangedTargets(this.entry)) {

                final Entry.ModerationStateVersionDifferences diffs
                        = target.computeCurrentVersionDifferences(this.entry);

                if (diffs != null) {
                    results.add(diffs);
                }

            }

            return results.build();

        }

        private final Set<Target> getModerationStateChangedTargets(
            final int referenceType
        ) {

            final Set<TractionId> ids =
                    this.entry.getReferences().getReferences(referenceType, Reference.DIRECTION_OUTGOING).stream()
                            .map(Reference::getObjectId)
                            .map(TractionId::getOriginal)
                            .collect(Collectors.toCollection(LinkedHashSet::new));

            final CJournalRequest jrequest = this.getContext().createCleanJournalRequest();

            final Set<Target> targets = new LinkedHashSet<>();

            for (final TractionId id : ids) {

                try {
                    targets.add(Target.createInstance(getEntry(id, jrequest)));
                } catch (final Exception e) {
                    Debug.logWarning(Debug.sdk, e, "Failed");
                }

            }

            return targets;

        }

    }

    /**
     * An entry viewed as the subject of moderation, whose version states are rebuilt by replay.
     */
    private static final class Target extends EntryWrapper {

        /**
         * Versions of this entry by traction id, highest first; loaded once on first use and
         * reused by every later replay step.
         */
        private SortedMap<TractionId, AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> history;

        private static final Target createInstance(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> targetEntry
        ) {

            Objects.requireNonNull(targetEntry);

            return new Target(targetEntry);

        }

        private Target(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> targetEntry
        ) {
            super(targetEntry);
        }

        @Override
        public final boolean equals(final Object other) {

            if (other instanceof Target otherTarget) {
                if (this.entry.equals(otherTarget.entry)) {
                    return true;
                }
            }

            return false;

        }

        /**
         * Result is null when the changes cannot be loaded or when the action leaves all three
         * slots unchanged.
         */
        public final Entry.ModerationStateVersionDifferences computeCurrentVersionDifferences(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> moderationEntry
        ) {

            final List<AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> allModStateChanges;

            try {
                // Only changes dated before the action are replayed, so the snapshot below is the
                // state just before it.
                allModStateChanges = this.getModerationStateChanges(moderationEntry.getDate());
            } catch (final AuthenticationException e) {
                Debug.logWarning(Debug.sdk, e, "Not allowed to load all moderation state changes for " + this);
                return null;
            } catch (final JournalException e) {
                Debug.logError(e, "Failed to load moderation state changes for " + this);
                return null;
            }

            final VersionModerationStateTracker tracker = VersionModerationStateTracker.createInstance(this.entry);

            for (final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> modStateChange : allModStateChanges) {
                this.applyModerationOperations(modStateChange, tracker);
            }

            final Entry.ModerationStateCurrentVersions beforeOperation = tracker.getCurrentModerationStateVersions();

            // The action is applied to the same tracker after the snapshot, so the next snapshot
            // differs only by this action's effect.
            this.applyModerationOperations(moderationEntry, tracker);

            return tracker.getCurrentModerationStateVersions().getDifferences(beforeOperation);

        }

        /**
         * Replays all changes with no date cutoff and returns the final snapshot, or null when the
         * changes cannot be loaded.
         */
        public final Entry.ModerationStateCurrentVersions getCurrentState() {

            final List<AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> allModStateChanges;

            try {
                allModStateChanges = this.getModerationStateChanges(null);
            } catch (final AuthenticationException e) {
                Debug.logWarning(Debug.sdk, e, "Not allowed to load all moderation state changes for " + this);
                return null;
            } catch (final JournalException e) {
                Debug.logError(e, "Failed to load moderation state changes for " + this);
                return null;
            }

            final VersionModerationStateTracker tracker = VersionModerationStateTracker.createInstance(this.entry);

            for (final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> modStateChange : allModStateChanges) {

                // Erased entries are not replayed, so they never enter the tracker as versions and
                // their own moderation actions have no effect.
                if (modStateChange.wasErased()) {
                    continue;
                }

                this.applyModerationOperations(modStateChange, tracker);

            }

            return tracker.getCurrentModerationStateVersions();

        }

        /**
         * Looks up the strategy by the change's entry type and applies it against this target's
         * version map.
         */
        private final void applyModerationOperations(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> modStateChange,
            final VersionModerationStateTracker builder
        ) {

            ModerationStateDifferences.EntryWrapper.getModerationComputations(modStateChange.getEntryType())
                    .applyModerationStateChanges(modStateChange, this.history(), builder);

        }

        private final SortedMap<TractionId, AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> history() {

            if (this.history == null) {

                // The map is set before loading, so a failed load leaves it empty or partly filled
                // and later calls do not retry.
                this.history = new TreeMap<>(TractionId_.ENTRY_DESCENDING);

                try {
                    this.entry.getHistory(this.entry.getContext().createCleanJournalRequest())
                            .getAllEntries()
                            .forEachRemaining(e -> this.history.put(e.getTractionId(), (AbstractEntry) e))
                    ;
                } catch (final Exception e) {
                    // After a failure, actions find no versions to resolve and leave the tracker
                    // unchanged.
                    Debug.logError(e, "Failed to load any history for " + this.entry);
                }

            }

            return this.history;

        }

    }

    /**
     * Orders entries by traction id alone, so the tracker map treats entries with equal ids as one
     * key.
     */
    private static final Comparator<Entry> SORT_ORDER_HISTORY_DESCENDING
            = Comparator.comparing(Entry::getTractionId, TractionId_.ENTRY_DESCENDING);

    /**
     * The entry may be an action, a target, or both, depending on which method is called.
     */
    public static final ModerationStateDifferences createInstance(
        final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry
    ) {

        Objects.requireNonNull(entry, "entry");

        return new ModerationStateDifferences(entry);

    }

    /**
     * Loads through the journal of the request's context, using the request's settings.
     */
    private static final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> getEntry(
        final TractionId id, final CJournalRequest jrequest
    ) throws AuthenticationException, JournalException {

        return (AbstractEntry) jrequest.getContext().getJournal().getEntry(id, jrequest);

    }

    private final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry;

    private ModerationStateDifferences(
        final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry
    ) {

        this.entry = entry;

    }

    /**
     * Treats the wrapped entry as a moderation action and returns one result for each affected
     * entry that changed.
     */
    public final Collection<Entry.ModerationStateVersionDifferences> getAllDifferences() {
        return Operation.createInstance(this.entry).getModerationStateDifferences();
    }

    /**
     * Treats the wrapped entry as a target and returns its current published, draft and hidden
     * versions.
     */
    public final Entry.ModerationStateCurrentVersions getCurrentState() {
        return Target.createInstance(this.entry).getCurrentState();
    }

}
