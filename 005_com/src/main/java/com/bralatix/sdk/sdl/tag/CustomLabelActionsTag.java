/*
 * Loops over the custom label actions of the current journal's properties. Each action is exposed
 * as "current.CustomLabelAction" in a child scope before the body is evaluated.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class CustomLabelActionsTag extends LoopTag {
    public CustomLabelActionsTag(Configuration config) {
        super(config);
    }


    public void eval(Scope scope, PrintWriter out) throws IOException {
        
        Context context = scope.getContext();
        Journal journal = context.getJournal();
        JournalProperties jprops = journal.getJournalProperties();
        CustomLabelAction[] actions = jprops.getCustomLabelActionSet(context).getCustomLabelActions();        
        Scope s = scope.create(this);
    
        int loopcounter = 0;
        int max = getMaxAttribute(scope);
        
        for (int i = getSkipAttribute(scope); i < actions.length; i++) {
            // A false check only skips this action rather than breaking the loop. The loop keeps
            // walking the array and loopcounter keeps growing, so evalNones sees every action
            // after the skip. For example, 4 actions with skip 1 give loopcounter 3.
            if (shouldContinueLoop(loopcounter++,(i + 1 < actions.length),s,max)) {
                s.setVariable("current.CustomLabelAction",actions[i]);
                evalChildren(s, out);
            }
        }
        evalNones(loopcounter,s,out);
    }

}
