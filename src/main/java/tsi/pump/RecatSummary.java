/*
 * Base for summaries that describe how one journal entry's labels were reclassified. It keeps the
 * context, request and entry, and lets subclasses find the entry's inflator encodings by type and
 * by the marker character at index 2. On the first lookup, the encodings are gathered from the
 * entry's items into a multimap keyed by type, and that map is reused afterwards. Subclasses turn
 * the encodings into label names and traction ids with the tokenizer and parsing helpers here.
 */
package tsi.pump;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;
import java.util.Iterator;

import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbAtomFactory;
import tsi.entry;
import tsi.item;
import tsi.render.ItemToken;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

public abstract class RecatSummary implements ReclassificationSummary {

    protected final Context_ ctx;
    protected final JournalRequest_ jreq;
    protected final entry msg;
    /**
     * This map is filled on the first findInflator call and never refreshed, so this instance does
     * not see later changes to the entry's items.
     */
    private Multimap<Inflator.Type, String> type2inflators;
    
    protected RecatSummary(Context_ ctx, JournalRequest_ jreq, entry msg) {
        this.ctx = ctx;
        this.jreq = jreq;
        this.msg = msg;
    }
    
    @Override
    public final EntryIterator getTargetEntries(CJournalRequest jreq) {
        return ctx.getJournal().getEntries(getTargetIds(), jreq);
    }
    
    /**
     * Returns the first encoding of the type, in item order, whose third character equals the
     * prefix, or null if there is none. A type with no encodings gives an empty Guava collection,
     * so a missing type also yields null. The length check stops charAt(2) from throwing on short
     * encodings.
     */
    protected final String findInflator(Inflator.Type requestedType, char prefix) {
        return getOrLoadType2Inflators().get(requestedType).stream().filter(
                encoding -> encoding.length() > 2 && encoding.charAt(2) == prefix).findFirst().orElse(null);
    }
    
    private final Multimap<Inflator.Type, String> getOrLoadType2Inflators() {
        if (type2inflators == null) type2inflators = loadType2Inflators();
        return type2inflators;
    }
    
    private final Multimap<Inflator.Type, String> loadType2Inflators() {
        final Multimap<Inflator.Type, String> type2inflators =
                ArrayListMultimap.create();
        
        final entry useMsg = getEntryWithInflators();
        for(final Iterator<item> items = useMsg.itemIteratorForSdkEntry();
                items.hasNext(); ) {
            final item itm = items.next();
            // Skips items without an inflator and encodings of UNDEFINED type, and keeps
            // duplicates in item order.
            if(itm == null || itm.inflator == null) continue;
            final Inflator.Type currentType = Inflator.getEncodingType(itm.inflator);
            if (currentType == Inflator.Type.UNDEFINED) continue;
            type2inflators.put(currentType, itm.inflator);
        }
        return type2inflators;
    }

    private final entry getEntryWithInflators() {
        // Uses the entry as it is when it already carries body and strings; otherwise it fetches
        // the entry with both through the stored request.
        if(msg.includesBody() && msg.includesStrings()) return msg;
        return msg.getEntryWithBodyAndStrings(jreq);
    }

    protected final RecatInflatorTokenizer getTokenizer(String inflator) {
        return RecatInflatorTokenizer.createInstance(inflator);
    }

    protected void parseLabels(int count, RecatInflatorTokenizer tokenizer,
            Collection<LabelName> labels) {
        for(int i = 0; i < count; ++i) parseLabel(tokenizer, labels);
    }

    protected void parseLabel(RecatInflatorTokenizer st,
            Collection<LabelName> list) {
        // Labels are resolved relative to the entry's project; only readable,
        // not yet listed labels are added
        final RapidSelector rs = ctx.getRapidSelector();
        // The token is consumed before parsing, so a label that fails to parse or is rejected
        // still advances the tokenizer and keeps the later counts aligned.
        final String labelNameSpec = st.next();
        try {
            final LabelName ret = rs.parseLabelName(labelNameSpec,
                    msg.getTractionId().getProject());
            if (ctx.getSecurityManager().
                    checkReadQ(ret.getProject()) &&
                    !list.contains(ret)) {
                list.add(ret);
            }
        } catch (UnrecognizedLabelException e) {
            Debug.logWarning(Debug.sdk, e,
                    "Unexpected error parsing label name '" + labelNameSpec +
                    "' appearing in reclassification summary for " + msg);
        }
    }

    protected final TractionId parseTractionId(String id) {
        return ctx.getRapidSelector().parseTractionId(id);
    }

    protected final TsiDbAtomFactory atoms() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
    }
    
    public abstract ItemToken getTokenToReplaceInflatorInTitle();
    public abstract ItemToken getTokenToReplaceInflatorInBody();

}
