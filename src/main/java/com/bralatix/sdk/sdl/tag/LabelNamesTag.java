package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.tag.AbstractLabelNameTag;

/**
 * Loops over the LabelName objects of a LabelNameSet, making each the current LabelName.
 *
 */
public abstract class LabelNamesTag extends LoopTag {
	protected LabelNamesTag(Configuration config)
	{
		super(config);
	}

    
    /**
     * The default null makes eval output only the "none" content; subclasses override this or the
     * Scope overload.
     */
    public LabelNameIterator getLabelNameIterator(LabelNameSet labelNameSet) { return null; }
    
    /**
     * Overload that can see the scope; LabelNamesVariableTag overrides this one and ignores the
     * set.
     */
    public LabelNameIterator getLabelNameIterator(Scope scope, LabelNameSet labelNameSet)
    {
    	return getLabelNameIterator(labelNameSet);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        Scope s = scope.create(this);
        LabelNameIterator iter = getLabelNameIterator(scope, getLabelNameSet(scope));
        if (iter != null) {
            applySkipAttribute(scope, iter);
	        int max = getMaxAttribute(scope);
	        while (iter.hasNext()) {
	            LabelName cur = iter.nextLabelName();
	            // The loop counter increments even on the stopping item, so evalNones sees the
	            // number of items examined.
	            if (shouldContinueLoop(loopcounter++, iter, s, max)) {
	                // Stored in the child scope only, so the outer current LabelName is untouched
	                // after the loop.
	                AbstractLabelNameTag.setCurrentLabelName(s, cur);
	                evalChildren(s, out);
	            } else {
	                break;
	            }
	        }
        }
        evalNones(loopcounter, s, out);
    }
    
    /**
     * This function provides the label set for the iterator.
     * If there is a current label group then its labels are used.
     * Otherwise the information is taken from the Project.
     * @param scope the Scope
     * @return the LabelNameSet
     */
    protected LabelNameSet getLabelNameSet(Scope scope) {
        LabelGroup currentLabelGroup = LabelGroups.getCurrentLabelGroup(scope);
        if (currentLabelGroup != null) {
        	return currentLabelGroup.getLabels();
        } else {
        	return scope.getCurrentJournalRequest().getProject().getLabelNames(scope.getContext());
        }
    }
    
}
