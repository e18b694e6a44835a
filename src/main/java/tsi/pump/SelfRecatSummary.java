/*
 * Reports the labels an entry received when it was created. The entry itself is the only target,
 * and the labels on its first item are reported as added, sorted by LabelName ordering. Nothing is
 * reported as removed or changed, hasChanged is false, and both token methods return null.
 */
package tsi.pump;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collections;
import java.util.SequencedSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import tsi.entry;
import tsi.render.ItemToken;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

/**
 * When an entry has labels when it is created, the new labels are stored in the
 * title item as normal item labels.
 *
 */
public final class SelfRecatSummary extends RecatSummary {

    public SelfRecatSummary(Context_ ctx, JournalRequest_ jreq, entry msg) {
        super(ctx, jreq, msg);
    }

    @Override
    public final SequencedSet<? extends TractionId> getTargetIds() {
        return SequencedSetUtil.singletonSequencedSet(msg.getTractionId());
    }

    @Override
    public final SortedSet<? extends LabelName> getAdded() {
        // Any failure while reading or mapping the label ids is logged and becomes an empty set,
        // so the exception never reaches the caller.
        try {
            return msg.getItemAt(0).
                    getLabelIds().stream().map(atoms()::getLabelName).
                    collect(Collectors.toCollection(TreeSet::new));
        } catch (Exception e) {
            Debug.logError(e, "Failed to retrieve label IDs for title item" +
                    " in " + msg);
            return Collections.emptySortedSet();
        }
    }

    @Override
    public final SortedSet<? extends LabelName> getRemoved() {
        return Collections.emptySortedSet();
    }

    @Override
    public final boolean hasChanged() {
        // Labels given at creation count as additions, not as a change from one set to another.
        return false;
    }

    @Override
    public final SortedSet<? extends LabelName> getChangedFrom() {
        return Collections.emptySortedSet();
    }

    @Override
    public final SortedSet<? extends LabelName> getChangedTo() {
        return Collections.emptySortedSet();
    }
    
    @Override
    public final ItemToken getTokenToReplaceInflatorInTitle() {
        return null;
    }
    
    @Override
    public final ItemToken getTokenToReplaceInflatorInBody() {
        return null;
    }

}
