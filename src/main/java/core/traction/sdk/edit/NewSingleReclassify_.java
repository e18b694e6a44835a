/*
 * Collects label add, remove and replace requests against the items of one entry, then turns them
 * into a single reclassify record. Each request is checked and appended to requestedChanges, and
 * the cached EffectiveChanges and operations list are discarded. On the next read,
 * EffectiveChanges replays the requests in order against the labels the entry currently carries,
 * so requests that cancel out or change nothing drop away. The resulting per-item add and remove
 * sets feed the record details, the operation tokens and hasChangesToPerform.
 */
package core.traction.sdk.edit;

import com.google.common.base.Joiner;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperation;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.SingleReclassifyDetails;
import core.traction.journal.record.SingleReclassifyRecord;
import core.traction.journal.record.TractionIdField;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.sdk.AbstractEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.edit.ReclassifyOperation;
import tsi.sdk.edit.SingleReclassifyAddLabel;
import tsi.sdk.edit.SingleReclassifyOperation;
import tsi.sdk.edit.SingleReclassifyRemoveLabel;

public final class NewSingleReclassify_ extends NewReclassify_<SingleReclassifyRecord> implements NewSingleReclassify {

    /**
     * The final content is these two tokens separated by a blank line, as built in
     * getFinalContent.
     */
    public static final String SRECAT_TITLE_TOKEN = "[[/token sreclasstitle]]"; //$NON-NLS-1$
    public static final String SRECAT_BODY_TOKEN = "[[/token sreclassbody]]"; //$NON-NLS-1$

    /**
     * One user request on one item, kept unreduced in requestedChanges so the net effect can be
     * recomputed from the whole list.
     */
    private static abstract class RequestedChange {

        protected final int itemId;

        protected RequestedChange(int itemId) {
            this.itemId = itemId;
        }

        public final int getItemId() {
            return itemId;
        }

        /**
         * Equal only when the concrete class, item ID, addition and removal all match, so an
         * addition and a removal of the same label on the same item are never equal.
         */
        @Override
        public final boolean equals(Object other) {
            if (other != null && other.getClass() == getClass()) {
                RequestedChange otherChange = (RequestedChange) other;
                return itemId == otherChange.itemId && Objects.equals(getAddition(), otherChange.getAddition())
                        && Objects.equals(getRemoval(), otherChange.getRemoval());
            }
            return false;
        }

        /**
         * The class name is hashed in, which separates an addition from a removal of the same
         * label, in line with equals.
         */
        @Override
        public final int hashCode() {
            return Objects.hash(getClass().getName(), itemId, getAddition(), getRemoval());
        }

        public abstract LabelName getAddition();

        public abstract LabelName getRemoval();
    }

    /**
     * Shared base for the requests that name a single label; the subclass decides whether that
     * label counts as the addition or the removal.
     */
    private static abstract class RequestedSingleLabelNameChange extends RequestedChange {

        protected final LabelName labelName;

        protected RequestedSingleLabelNameChange(int itemId, LabelName labelName) {
            super(itemId);
            this.labelName = labelName;
        }
    }

    private static final class RequestedAddition extends RequestedSingleLabelNameChange {

        private RequestedAddition(int itemId, LabelName labelName) {
            super(itemId, labelName);
        }

        @Override
        public final LabelName getAddition() {
            return labelName;
        }

        @Override
        public final LabelName getRemoval() {
            return null;
        }

    }

    private static final class RequestedRemoval extends RequestedSingleLabelNameChange {

        private RequestedRemoval(int itemId, LabelName labelName) {
            super(itemId, labelName);
        }

        @Override
        public final LabelName getAddition() {
            return null;
        }

        @Override
        public final LabelName getRemoval() {
            return labelName;
        }

    }

    /**
     * For a replacement, getAddition returns from and getRemoval returns to; createInstance then
     * passes those two values to change in that order, so from still reaches change as the label
     * to drop.
     */
    private static final class RequestedReplacement extends RequestedChange {

        private final LabelName from, to;

        private RequestedReplacement(int itemId, LabelName from, LabelName to) {
            super(itemId);
            this.from = from;
            this.to = to;
        }

        @Override
        public final LabelName getAddition() {
            return from;
        }

        @Override
        public final LabelName getRemoval() {
            return to;
        }
    }

    /**
     * Net per-item label changes, computed by replaying requests against the entry's current
     * labels, so a label ends up listed only if it really changes.
     */
    private static final class EffectiveChanges {

        /**
         * Requests are replayed in list order, and a later request can cancel an earlier one.
         * Example: item 5 carries A; remove(5, A) records a removal, a later add(5, A) undoes it,
         * and the item drops out entirely.
         */
        public static EffectiveChanges createInstance(EntryInfo<?, ?, ?, ?, ?, ?, ?> msg, List<RequestedChange> requestedChanges) {
            EffectiveChanges instance = new EffectiveChanges();
            for (RequestedChange requested : requestedChanges) {
                int itemId = requested.getItemId();
                LabelName addition = requested.getAddition();
                LabelName removal = requested.getRemoval();
                if (addition == null) {
                    if (removal == null) {
                        // Nothing to do.
                    } else {
                        // This works whether or not the label is currently applied.
                        instance.remove(msg, itemId, removal);
                    }
                } else {
                    if (removal == null) {
                        instance.add(msg, itemId, addition);
                    } else {
                        // Both labels are present, which only a RequestedReplacement produces.
                        instance.change(msg, itemId, addition, removal);
                    }
                }
            }
            return instance;
        }

        /**
         * Pending additions and removals for one item. addAdd and addRemove keep a label out of
         * both sets at once.
         */
        private static final class ItemChangesBuilder {

            private final int itemId;
            /**
             * Insertion-ordered, so the record details and the operations list labels in the order
             * they were first requested.
             */
            private final LinkedHashSet<LabelName> additions;
            private final LinkedHashSet<LabelName> removals;

            private ItemChangesBuilder(int itemId) {
                this.itemId = itemId;
                this.additions = new LinkedHashSet<>();
                this.removals = new LinkedHashSet<>();
            }

            @Override
            public final boolean equals(Object other) {
                if (other instanceof ItemChangesBuilder otherWrapper) {
                    if (itemId == otherWrapper.itemId && additions.equals(otherWrapper.additions) && removals.equals(otherWrapper.removals)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public final int hashCode() {
                return Objects.hash(itemId, additions, removals);
            }

            /**
             * Renders as the item ID, then "+{" with the additions, then "}, -{" with the
             * removals, then "}"; for item 7 this reads 7+{additions}, -{removals}.
             */
            @Override
            public final String toString() {
                StringBuilder buff = new StringBuilder(50);
                buff.append(itemId);
                buff.append("+{");
                Joiner joiner = StringUtil.getNullSkippingJoiner(',');
                joiner.appendTo(buff, additions);
                buff.append("}, -{");
                joiner.appendTo(buff, removals);
                buff.append('}');
                return buff.toString();
            }

            /**
             * Read-only view over the live set; later edits to this builder show through it.
             */
            public final SequencedSet<? extends LabelName> getAdditions() {
                return Collections.unmodifiableSequencedSet(additions);
            }

            public final SequencedSet<? extends LabelName> getRemovals() {
                return Collections.unmodifiableSequencedSet(removals);
            }

            public final boolean hasAdd(LabelName labelName) {
                if (additions.contains(labelName)) {
                    return true;
                }
                return false;
            }

            public final boolean hasRemove(LabelName labelName) {
                if (removals.contains(labelName)) {
                    return true;
                }
                return false;
            }

            public final boolean isEmpty() {
                if (additions.isEmpty() && removals.isEmpty()) {
                    return true;
                }
                return false;
            }

            public final SingleReclassifyDetails.ItemChanges build() {
                return new SingleReclassifyDetails.ItemChanges(itemId, LabelNameField.fromLabelNames(additions),
                        LabelNameField.fromLabelNames(removals));
            }

            /**
             * All additions for the item come first, then all removals, each turned into an
             * operation from the label's rapid selector format.
             */
            public final Stream<SingleReclassifyOperation> operations() {
                return Stream.concat(additions.stream().map(add -> {
                    return new SingleReclassifyAddLabel(itemId, add.getRapidSelectorFormat());
                }), removals.stream().map(remove -> {
                    return new SingleReclassifyRemoveLabel(itemId, remove.getRapidSelectorFormat());
                }));
            }

            /**
             * Adding a label also drops any pending removal of it. Returns true only if the label
             * was not already a pending addition.
             */
            public final boolean addAdd(LabelName labelName) {
                boolean setUpAdd = additions.add(labelName);
                removals.remove(labelName);
                return setUpAdd;
            }

            /**
             * Mirror of addAdd: it records the removal and drops any pending addition of the same
             * label.
             */
            public final boolean addRemove(LabelName labelName) {
                boolean setUpRemove = removals.add(labelName);
                additions.remove(labelName);
                return setUpRemove;
            }

            /**
             * Only cancels a pending addition, without recording a removal; used when the label is
             * not currently on the item.
             */
            public final void undoAdd(LabelName labelName) {
                additions.remove(labelName);
            }

            public final void undoRemove(LabelName labelName) {
                removals.remove(labelName);
            }

        }

        /**
         * Keyed by item ID in a TreeMap, so details and operations come out in ascending item
         * order. An item with no pending changes has no entry here.
         */
        private final TreeMap<Integer, ItemChangesBuilder> id2changes;

        private EffectiveChanges() {
            id2changes = new TreeMap<>();
        }

        /**
         * Returns an empty set for items with no pending changes, never null.
         */
        public final SequencedSet<? extends LabelName> getAdditionsForItem(int itemId) {
            return getPublishedSet(itemId, ItemChangesBuilder::getAdditions);
        }

        public final SequencedSet<? extends LabelName> getRemovalsForItem(int itemId) {
            return getPublishedSet(itemId, ItemChangesBuilder::getRemovals);
        }

        public final boolean isEmpty() {
            return id2changes.isEmpty();
        }

        public final Stream<SingleReclassifyDetails.ItemChanges> get() {
            return id2changes.values().stream().map(ItemChangesBuilder::build);
        }

        public final Stream<SingleReclassifyOperation> operations() {
            return id2changes.values().stream().flatMap(ItemChangesBuilder::operations);
        }

        /**
         * If the item already carries the label, adding it only cancels a pending removal.
         * Otherwise it records a real addition.
         */
        private final void add(EntryInfo<?, ?, ?, ?, ?, ?, ?> msg, int itemId, LabelName labelName) {
            if (msg.getCurrentLabelNameIDs(itemId).contains(labelName.getId())) {
                apply(itemId, labelName, ItemChangesBuilder::undoRemove);
            } else {
                addImpl(itemId, labelName);
            }
        }

        /**
         * If the item carries the label, a real removal is recorded. If not, removing it only
         * cancels a pending addition, so nothing is ever listed for removal that isn't there.
         */
        private final void remove(EntryInfo<?, ?, ?, ?, ?, ?, ?> msg, int itemId, LabelName labelName) {
            if (msg.getCurrentLabelNameIDs(itemId).contains(labelName.getId())) {
                removeImpl(itemId, labelName);
            } else {
                apply(itemId, labelName, ItemChangesBuilder::undoAdd);
            }
        }

        /**
         * Nothing happens when itemId does not currently carry from. Otherwise from is marked for
         * removal on itemId and to is added to itemId.
         */
        private final void change(EntryInfo<?, ?, ?, ?, ?, ?, ?> msg, int itemId, LabelName from, LabelName to) {
            // The check uses the entry's current labels, not pending changes, so replacing a label
            // that an earlier request added in this batch does nothing.
            if (msg.getItemIDsWithLabel(from.getId()).contains(itemId)) {
                // Apply removal to specified item, then addition to the same item.
                removeImpl(itemId, from);
                add(msg, itemId, to);
            }
        }

        /**
         * Creates the item's builder on first use. Only addImpl and removeImpl create entries.
         */
        private final void addImpl(int itemId, LabelName labelName) {
            id2changes.computeIfAbsent(itemId, ItemChangesBuilder::new).addAdd(labelName);
        }

        private final void removeImpl(int itemId, LabelName labelName) {
            id2changes.computeIfAbsent(itemId, ItemChangesBuilder::new).addRemove(labelName);
        }

        /**
         * Runs an undo only when the item already has pending changes, and drops the builder once
         * both of its sets are empty, so isEmpty reflects real work.
         */
        private final void apply(int itemId, LabelName labelName, BiConsumer<? super ItemChangesBuilder, LabelName> callback) {
            ItemChangesBuilder builder = id2changes.get(itemId);
            if (builder != null) {
                callback.accept(builder, labelName);
                if (builder.isEmpty()) {
                    id2changes.remove(itemId);
                }
            }
        }

        private final SequencedSet<? extends LabelName> getPublishedSet(int itemId,
                Function<ItemChangesBuilder, SequencedSet<? extends LabelName>> get) {
            ItemChangesBuilder builder = id2changes.get(itemId);
            if (builder == null) {
                return SequencedSetUtil.emptySequencedSet();
            } else {
                return get.apply(builder);
            }
        }

    }

    /**
     * Builds a reclassify for the entry behind targetId. An item-specific ID is remembered as the
     * activity target, while the record itself always targets the entry.
     */
    public final static NewSingleReclassify_ createInstance(Context_ ctx, TractionId_ targetId) throws
            AuthenticationException, EntryOutOfRangeException {
        targetId = getValidatedOriginalTargetId(ctx, targetId);
        TractionId_ requestedTargetItemId;
        // Only a validated ID of type 3 with a positive ID is kept whole as the requested item
        // target; any other ID leaves it null.
        if (targetId.getType() == 3 && targetId.getId() > 0) {
            requestedTargetItemId = targetId;
        } else {
            requestedTargetItemId = null;
        }
        // From here on, targetId is reduced to the entry part for the read check, the entry lookup
        // and the record.
        targetId = targetId.entryIdOnly();
        if (!targetId.isValid() || targetId.getEntry() != 0) {
            ctx.security().checkReadX(targetId);
        }
        // The reclassify permission is checked with no project here; each label is checked again
        // as it is added, removed or replaced.
        ctx.security().checkReclassifyX((Project) null);
        return new NewSingleReclassify_(ctx, Engine.meta.getLatestVisibleEntryInfo(targetId.getFqid(), ctx.security()), targetId,
                requestedTargetItemId);
    }

    /**
     * Reclassify for an already loaded entry. It is never item-specific, so the activity target is
     * the entry itself.
     */
    public final static NewSingleReclassify_ createInstance(AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry)
            throws AuthenticationException {
        Context_ ctx = entry.ctx();
        if (entry.isPreview()) {
            throw new MessageException("Can't change tags on a preview entry.");
        }
        ctx.security().checkReclassifyX((Project) null);
        return new NewSingleReclassify_(ctx, entry.getEntryInfo(), entry.originalId(), null);
    }

    /**
     * Every accepted request in call order; equals, hashCode and debugDescription use this raw
     * list rather than the net effect.
     */
    private final List<RequestedChange> requestedChanges;
    /**
     * Lazily built from requestedChanges and set back to null by each new request.
     */
    private EffectiveChanges effective;

    private final EntryInfo<?, ?, ?, ?, ?, ?, ?> msg;
    private final TractionId_ targetEntryId;
    private final TractionId_ requestedTargetItemId;
    /**
     * Fixed at construction; decides whether checkItemX accepts items the entry has held at any
     * time or only its current items.
     */
    private final boolean canReadHistory;

    /**
     * Lazy cache derived from effective; cleared together with it.
     */
    private ArrayList<SingleReclassifyOperation> operations;

    /**
     * The record's project comes from the target entry, which is why setProject is refused.
     */
    private NewSingleReclassify_(Context_ ctx, EntryInfo<?, ?, ?, ?, ?, ?, ?> msg, TractionId_ targetEntryId,
            TractionId_ requestedTargetItemId) {
        super(ctx, targetEntryId.project());
        requestedChanges = new ArrayList<>();
        this.msg = msg;
        this.targetEntryId = targetEntryId;
        this.requestedTargetItemId = requestedTargetItemId;
        canReadHistory = ctx.security().checkReadHistoryQ(targetEntryId);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof NewSingleReclassify_ otherReclassify) {
            if (!targetEntryId.equals(otherReclassify.targetEntryId)) {
                return false;
            }
            if (!requestedChanges.equals(otherReclassify.requestedChanges)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Hashes the target's original ID and the request list, while equals compares
        // targetEntryId directly.
        return Objects.hash(targetEntryId.getOriginal(), requestedChanges);
    }

    @Override
    public final TractionId getEntryId() {
        return targetEntryId;
    }

    /**
     * Reports the specific item when createInstance was given an item ID, otherwise the entry.
     */
    @Override
    public final Target getActivityTarget() {
        if (requestedTargetItemId == null) {
            return ctx.getSdkFactory().getTargetFactory().fromTractionId(targetEntryId);
        } else {
            return ctx.getSdkFactory().getTargetFactory().fromTractionId(requestedTargetItemId);
        }
    }

    @Override
    public final Operation getActivityOperation() {
        return StandardOperation.ENTRY_LABEL;
    }

    @Override
    public final void setProject(Project project) {
        throw new MessageException("Can't set the space for a single reclassify record.");
    }

    /**
     * The label must be non-null, the item visible and the label reclassifiable before the request
     * is stored. A failed check leaves the request list unchanged.
     */
    @Override
    public final void add(int itemId, LabelName labelName) throws AuthenticationException {
        Objects.requireNonNull(labelName, "label name");
        checkItemX(itemId);
        getSecurityManager().checkReclassifyX(labelName);
        requestedChanges.add(new RequestedAddition(itemId, labelName));
        // New requests can change the net result, so the cached effective changes and operations
        // are dropped.
        expireEffectiveChanges();
    }

    @Override
    public final void remove(int itemId, LabelName labelName) throws AuthenticationException {
        Objects.requireNonNull(labelName, "label name");
        checkItemX(itemId);
        getSecurityManager().checkReclassifyX(labelName);
        requestedChanges.add(new RequestedRemoval(itemId, labelName));
        expireEffectiveChanges();
    }

    /**
     * This method does no null check, unlike add and remove.
     */
    @Override
    public final void change(int itemId, LabelName from, LabelName to) throws AuthenticationException {
        checkItemX(itemId);
        getSecurityManager().checkReclassifyX(from);
        getSecurityManager().checkReclassifyX(to);
        requestedChanges.add(new RequestedReplacement(itemId, from, to));
        expireEffectiveChanges();
    }

    /**
     * Net additions after replaying all requests, not the raw requests; empty when the item has
     * none.
     */
    @Override
    public final SequencedSet<? extends LabelName> getAddedLabels(int itemId) {
        return getEffectiveChanges().getAdditionsForItem(itemId);
    }

    @Override
    public final SequencedSet<? extends LabelName> getRemovedLabels(int itemId) {
        return getEffectiveChanges().getRemovalsForItem(itemId);
    }

    /**
     * False when no requests were made, or when every request cancelled out or matched the entry's
     * current state.
     */
    @Override
    public final boolean hasChangesToPerform() {
        return !getEffectiveChanges().isEmpty();
    }

    @Override
    protected final Stats.Counter getStatsCounter() {
        return Stats.reclassify_single;
    }

    @Override
    protected final Meter getMeter() {
        return Meter.sdkRecordSingleReclassify;
    }

    @Override
    protected final String getFinalContent() {
        return SRECAT_TITLE_TOKEN + "\n\n" + SRECAT_BODY_TOKEN;
    }

    /**
     * Reads the operations field directly, so it needs getOperations (through
     * getReclassifyOperations) to have run since the last request; otherwise the field is null.
     */
    @Override
    protected final String getFinalOperations() {
        StringBuilder opTokens = new StringBuilder();
        for (ReclassifyOperation op : operations) {
            opTokens.append(op.getRs(targetEntryId));
        }
        Debug.edit.println("Single reclassify record operations:\n", opTokens);
        return opTokens.toString();
    }

    /**
     * Record details are rebuilt from the current effective changes, one ItemChanges per item in
     * ascending item order.
     */
    @Override
    protected final void setRecordFieldsOther(SingleReclassifyRecord record) {
        record.target = TractionIdField.fromTractionId(targetEntryId);
        SingleReclassifyDetails details = new SingleReclassifyDetails();
        getEffectiveChanges().get().forEach(details::addItemChanges);
        record.details = details;
    }

    @Override
    protected final SingleReclassifyRecord createInitEntryRecord() {
        return new SingleReclassifyRecord();
    }

    @Override
    protected final EntryRecordProcessor.Result processRecord(SingleReclassifyRecord record) {
        // Hands the processor whatever copy() returns for the context's default journal request,
        // not that request object itself.
        return Engine.processors.processSingleReclassifyRecord(record, (JournalRequest_) ctx.getDefaultJournalRequest().copy());
    }

    @Override
    protected final List<? extends ReclassifyOperation> getReclassifyOperations() {
        return getOperations();
    }

    /**
     * Lists the raw requests, so changes that cancelled out still appear here.
     */
    @Override
    protected final String debugDescription() {
        StringBuilder desc = new StringBuilder();
        desc.append("single reclassify (tag change) on ");
        desc.append(targetEntryId);
        if (!requestedChanges.isEmpty()) {
            desc.append(" (");
            StringUtil.getNullSkippingJoiner(',').appendTo(desc, requestedChanges);
            desc.append(')');
        }
        return desc.toString();
    }

    /**
     * Item ID 0 is accepted without checking; any other ID must pass hasEverHadVisibleItemId or
     * the call fails with a MessageException.
     */
    private final void checkItemX(int itemId) {
        if (itemId != 0 && !hasEverHadVisibleItemId(itemId)) {
            throw new MessageException("Bad item ID " + itemId + ".");
        }
    }

    /**
     * Users who may read history can target items the entry has ever held; everyone else only
     * items it holds now.
     */
    private final boolean hasEverHadVisibleItemId(int itemId) {
        if (canReadHistory) {
            return msg.hasEverHadItemId(itemId);
        } else {
            return msg.hasItemId(itemId);
        }
    }

    /**
     * Computed once per batch of requests; later calls reuse it until expireEffectiveChanges
     * clears it.
     */
    private final EffectiveChanges getEffectiveChanges() {
        if (effective == null) {
            effective = EffectiveChanges.createInstance(msg, requestedChanges);
        }
        return effective;
    }

    private final ArrayList<SingleReclassifyOperation> getOperations() {
        if (operations == null) {
            operations = loadOperations();
        }
        return operations;
    }

    private final ArrayList<SingleReclassifyOperation> loadOperations() {
        return getEffectiveChanges().operations().collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Both caches must be cleared together, since operations is derived from effective and would
     * otherwise describe an older request list.
     */
    private final void expireEffectiveChanges() {
        if (effective != null) {
            effective = null;
        }
        if (operations != null) {
            operations = null;
        }
    }

}
