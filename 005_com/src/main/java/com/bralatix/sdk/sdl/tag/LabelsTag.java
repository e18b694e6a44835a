/*
 * Drives a loop over Label objects that a subclass supplies through the Labels interface, which
 * pairs a LabelIterator with a hook run before each body evaluation. eval creates a child scope
 * and asks getLabels for the source. If there is one, handleLabels applies skip and max, makes
 * each Label current in the child scope, and runs the hook and then the children.
 * LabelsWithOnThisPage uses the hook to add every looped label to a shared on-this-page map.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

public abstract class LabelsTag extends LoopTag
{
	protected LabelsTag(Configuration config) {
		super(config);
	}

    public interface Labels
    {
        public LabelIterator getLabelIterator();
        public void onBeforeEvalChildren(Scope scope, Label label);
    }
    
    protected abstract static class AbstractSimpleLabels<I extends LabelIterator> implements Labels {
        
        protected final I iter;
        
        public AbstractSimpleLabels(I iter) {
            this.iter = iter;
        }
        
        public final LabelIterator getLabelIterator() {
            return iter;
        }

        public void onBeforeEvalChildren(Scope scope, Label label) {
        }
    }
    
    protected static final class SimplestLabels<I extends LabelIterator> extends AbstractSimpleLabels<I> {
        public SimplestLabels(I iter) {
            super(iter);
        }
    }
    
    /**
     * Entries are added only when the map passed in is non-null; with a null map this class
     * behaves like SimplestLabels.
     */
    protected static final class LabelsWithOnThisPage<I extends LabelIterator> extends AbstractSimpleLabels<I> {
        
        private final TractionId onThisPageId;
        private final CJournalRequest jrequest;
        private final Map<String, OnThisPageEntry> onThisPageData;
        
        public LabelsWithOnThisPage(I iter, TractionId onThisPageId, CJournalRequest jrequest, Map<String, OnThisPageEntry> onThisPage) {
            super(iter);
            this.onThisPageId = onThisPageId;
            this.jrequest = jrequest;
            this.onThisPageData = onThisPage;
        }
        
        @Override
        public final void onBeforeEvalChildren(Scope scope, Label label) {
            if (onThisPageData != null) {
                OnThisPage.addOnThisPageEntry(onThisPageData, label, onThisPageId, jrequest);
            }
        }
    }


    protected abstract Labels getLabels(Scope scope);

    
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        int loopcounter = 0;
        Scope s = scope.create(this);
        Labels labels = getLabels(scope);
        // A null Labels skips the loop, and evalNones receives zero.
        if (labels != null) {
            loopcounter = handleLabels(scope, s, out, labels);
        }
        evalNones(loopcounter, s, out);
    }


    private final int handleLabels(Scope scope, Scope s, PrintWriter out, Labels labels) throws IOException {
        LabelIterator iter = labels.getLabelIterator();
        applySkipAttribute(scope, iter);
        int max = getMaxAttribute(scope);
        int loopcounter = 0;
        while (iter.hasNext()) {
            Label l = iter.nextLabel();
			// The current label is set before the max check, so the label that stops the loop is
			// still left current in s.
			s.setCurrentLabel(l);
            // The counter is post-incremented, so the returned count includes the item for which
            // shouldContinueLoop returned false.
            if (shouldContinueLoop(loopcounter++, iter, s, max)) {
                labels.onBeforeEvalChildren(s, l);
                evalChildren(s, out);
            } else {
                break;
            }
        }
        return loopcounter;
    }   
     
}
