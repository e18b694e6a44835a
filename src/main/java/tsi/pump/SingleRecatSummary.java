/*
 * Summarizes a single-reclassify record stored in an entry's 'H' and 'N' inflator encodings. The
 * target comes from the entry name in the heading, narrowed to the first changed item when the 'N'
 * record lists one. Labels are reported only as changed from (the removed labels) and changed to
 * (the added labels), while getAdded and getRemoved stay empty. Each getter tokenizes the cached
 * encoding again, so the calls do not depend on each other and can be made in any order.
 */
package tsi.pump;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.SequencedSetUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.SequencedSet;
import java.util.SortedSet;
import java.util.TreeSet;

import tsi.entry;
import tsi.render.ItemToken;
import tsi.render.tokenConfigured;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

public final class SingleRecatSummary extends RecatSummary {

    public SingleRecatSummary(Context_ ctx, JournalRequest_ jreq, entry msg) {
        super(ctx, jreq, msg);
    }

    @Override
    public final SequencedSet<? extends TractionId> getTargetIds() {
        final String inflator = findInflator(Inflator.Type.SINGLE_RECAT, 'H');
        TractionId id = null;
        if(inflator != null) {
            // A single target; if a changed item is recorded, the returned id
            // is adjusted to point at that item.
            String idStr = inflator.substring(3);
            // idStr is the entry name written by deflateHeading, after PREFIX and the 'H' marker
            // are dropped.
            id = getSingleId(idStr);
        }
        // An id that cannot be parsed or is invalid gives an empty set rather than an error.
        if(id != null && id.isValid()) return SequencedSetUtil.singletonSequencedSet(id);
        return SequencedSetUtil.emptySequencedSet();
    }

    private final TractionId getSingleId(String idSpec) {
        TractionId ret = parseTractionId(idSpec);
        if(ret == null || !ret.isValid()) return null;
        int itemId = getFirstTargetItemId();
        // An item id of zero or below, including the -1 returned when there is no record, keeps
        // the id at entry level.
        if(itemId > 0) {
            ret = ctx.getSdkFactory().createTractionId(
                    ret.getProject(),
                    ret.getEntry(), itemId, 3);
        }
        return ret == null ? null : ret.getOriginal();
    }
    
    private final int getFirstTargetItemId() {
        String inflator = findInflator(Inflator.Type.SINGLE_RECAT, 'N');
        if(inflator == null) return -1;

        RecatInflatorTokenizer tokenizer = getTokenizer(inflator);
        int sz = tokenizer.nextInt();
        // An 'N' record with a count of 0 returns -1, so the target stays at entry level.
        if(sz > 0) {
            return tokenizer.nextInt(); // first tokens are item number
        }
        return -1;
    }

    @Override
    public final SortedSet<? extends LabelName> getAdded() {
        return Collections.emptySortedSet();
    }

    @Override
    public final SortedSet<? extends LabelName> getRemoved() {
        return Collections.emptySortedSet();
    }

    @Override
    public final SortedSet<? extends LabelName> getChangedFrom() {
        String inflator = findInflator(Inflator.Type.SINGLE_RECAT, 'N');
        if(inflator == null) return Collections.emptySortedSet();

        RecatInflatorTokenizer tokenizer = getTokenizer(inflator);
        // Labels from every listed item are merged into one sorted set, so a label removed from
        // two items appears once.
        final TreeSet<LabelName> labels = new TreeSet<>();
        int sz = tokenizer.nextInt();
        for(int i = 0; i < sz; ++i) {
            // The item id is read only to move the tokenizer past it.
            tokenizer.nextInt();
            tokenizer.skipTokens(); // skip the "added" labels,
            // we want the "removed" ones that follow
            parseLabels(tokenizer.nextInt(), tokenizer, labels);
        }
        return labels;
    }

    @Override
    public final SortedSet<? extends LabelName> getChangedTo() {
        String inflator = findInflator(Inflator.Type.SINGLE_RECAT, 'N');
        if(inflator == null) return Collections.emptySortedSet();

        RecatInflatorTokenizer tokenizer = getTokenizer(inflator);
        final TreeSet<LabelName> labels = new TreeSet<>();
        int sz = tokenizer.nextInt();
        for(int i = 0; i < sz; ++i) {
            tokenizer.nextInt();
            parseLabels(tokenizer.nextInt(), tokenizer, labels);
            tokenizer.skipTokens(); // "removed", we want "added" here
        }
        return labels;
    }

    @Override
    public final boolean hasChanged() {
        return true;
    }
    
    @Override
    public final ItemToken getTokenToReplaceInflatorInTitle() {
        // A new token is created on each call, using the same name for both arguments and an empty
        // map.
        return new tokenConfigured("sreclasstitle", "sreclasstitle", new HashMap<>());
    }
    
    @Override
    public final ItemToken getTokenToReplaceInflatorInBody() {
        return new tokenConfigured("sreclassbody", "sreclassbody", new HashMap<>());
    }

}
