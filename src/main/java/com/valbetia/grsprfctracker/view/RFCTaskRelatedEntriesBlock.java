/*
 * Decides whether a simple entry block is displayed by combining the inherited type, class and
 * properties check with three local checks, all of which must pass. The block shows only if the
 * scope is neither a snippet nor a feed summary and the volume is not 's' or 'f'. The renderer set
 * must also be named "gwtrpc", and the view assembly's configuration name must not be
 * "cal_details_".
 */
package com.valbetia.grsprfctracker.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.view.SimpleEntryBlock;

public final class RFCTaskRelatedEntriesBlock extends SimpleEntryBlock {

    public RFCTaskRelatedEntriesBlock(Configuration config) {
        super(config);
    }

    public final boolean shouldDisplay(CJournalRequest request, Entry entry, GetProperty blockPreferences) {
        // The nested ifs short-circuit from left to right, so each later check runs only after
        // every earlier one has passed, and the first failure gives false.
        if (this.shouldDisplayForTypeClassOrProperties(request, entry, blockPreferences))
            if (this.shouldDisplayForVolume(request, entry))
                if (this.shouldDisplayForRenderer(request, entry))
                    if (this.shouldDisplayForView(request, entry))
                        return true;
        return false;
    }

    private final boolean shouldDisplayForVolume(CJournalRequest request, Entry entry) {
        Scope scope = request.getContext().getCurrentScope();
        if (TokenRenderer.isForSnippet(scope))
            return false;
        if (TokenRenderer.inFeedSummary(scope))
            return false;
        // For example, volume 's' or 'f' hides the block, while any other character, such as 'd',
        // lets it show.
        switch (request.getVolume()) {
            case 's':
            case 'f':
                return false;
            default:
                return true;
        }
    }

    private final boolean shouldDisplayForRenderer(CJournalRequest request, Entry entry) {
        if ("gwtrpc".equals(request.getRendererSet().getName()))
            return true;
        return false;
    }

    private final boolean shouldDisplayForView(CJournalRequest request, Entry entry) {
        switch (request.getContext().getViewAssembly().getConfiguration().getName()) {
            case "cal_details_":
                return false;
            default:
                return true;
        }
    }
}
