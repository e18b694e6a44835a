package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.TractionView;

public class EntryTag extends Entries {
    public EntryTag(Configuration config) {
        super(config);
    }

    /**
     * Builds a journal request from the tag's sticky and local attributes,
     * applying NO_CHUNKING_PARAMETERS to the local ones.
     * 
     * @param tag
     * @param scope
     * @param type
     * @param efType
     * @param setCurrentSticky if true the sticky request becomes the scope's current journal request
     * @return
     */
    public static final JournalRequest getNoChunkingTagAttributesJournalRequest(final Tag tag, final Scope scope, final String type, final Class<? extends EntryFormat> efType, final boolean setCurrentSticky) {
        // Works on a copy so the scope's current request is untouched unless setCurrentSticky asks
        // for it.
        JournalRequest jreq = scope.getCurrentJournalRequest().copy();
        applyStickyAttributesToJournalRequest(tag, jreq, scope, scope, efType.getName(), false, tag.getTagAttributeFilterProvider(scope), type);
        if (setCurrentSticky) {
            scope.setCurrentJournalRequest(jreq);
            // Copies again after publishing the sticky request, so the local attributes applied
            // next never leak into the scope's current request.
            jreq = jreq.copy();
        }
        applyLocalAttributesToJournalRequest(jreq, scope, type, Entries.NO_CHUNKING_PARAMETERS);
        return jreq;
    }

    @Override
    public boolean skipLoopContinuationCheck(Scope scope) {
        return true;
    }

    
    /**
     * Sets the current entry as the view's main entry when the main attribute is true.
     */
    @Override
    protected void onBeforeEvalChildren(Scope localScope) {
        super.onBeforeEvalChildren(localScope);
        // The main flag defaults to false, so only an explicit true changes the view's main entry.
        if (NativeTypeConversion.string2boolean(getAttributeValue("main", localScope), false)) {
            TractionView view = localScope.getContext().getTractionView();
            Entry entry = localScope.getCurrentEntry();
            view.setMainEntry(entry);
        }
    }
}
