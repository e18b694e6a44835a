package com.bralatix.sdk.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.SequencedSetUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.SequencedSet;

/**
 * Prints the compressed ids of the targets of the current url: the current item
 * or entry if there is one, otherwise the selected entries.
 */
public class UrlTargets extends Tag {

    public UrlTargets(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Output depends only on getTargets, so subclasses change what is printed by overriding
        // that method.
        TractionId.printCompressedTractionIdsSpec(out, getTargets(scope));
    }

    /**
     * The current item takes precedence over the current entry; only when neither is set are the
     * selected entries used, so a url with an item never yields the selection.
     */
    protected SequencedSet<? extends TractionId> getTargets(Scope scope) {
        CTractionUrl url = scope.getContext().getUrl();
        TractionId currentEntryOrItem = url.getCurrentItem();
        if (currentEntryOrItem == null) {
            currentEntryOrItem = url.getCurrentEntry();
        }
        if (currentEntryOrItem != null) {
            return SequencedSetUtil.singletonSequencedSet(currentEntryOrItem);
        } else {
            return url.getEntriesSelected();
        }
    }

}
