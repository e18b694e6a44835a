/*
 * Loops over the tips of the requested type from the server's view factory, exposing each as
 * current.Tip in a child scope. One visited tip, chosen at random, is flagged through
 * tip.selected. The skip and max attributes limit which tips are visited, and the none branch runs
 * with the final loop count.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.view.Tip;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class Tips extends LoopTag {

    public static final String ATTR_TYPE = "type";


    private final Random random = new Random();

    private static final void setCurrentTip(Scope scope, Tip tip, boolean selected) {
        scope.setVariable("current.Tip", tip);
        SimpleProperties.saveBoolean(scope, "tip.selected", selected);
    }


    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter=0;
        Scope s=scope.create(this);

        List<Tip> tips = ServerConfiguration.getInstance().getViewFactory().getTips(getAttributeValue(ATTR_TYPE, scope));

        int tipCount=getTipCount(scope, tips);

        if (tipCount>0) {
            int max=getMaxAttribute(scope);
            // pick one of the displayed tips at random to mark as selected
            int selected=random.nextInt(Math.min(tipCount, max));
            Iterator<Tip> iter=tips.iterator();
            applySkipAttribute(scope, iter);
            while (iter.hasNext()) {
                setCurrentTip(s, iter.next(), loopcounter == selected);
                if (!shouldContinueLoop(loopcounter++, iter, s, max)) {
                    break;
                }
                evalChildren(s, out);
            }
        }
        
        evalNones(loopcounter, s, out);
    }

    private final int getTipCount(Scope scope, List<Tip> tips) {
        if (CollectionsUtil.isNullOrEmpty(tips)) {
            return 0;
        }
        else {
            // This counts the tips left after skipping; a result of zero or less means no loop
            // runs.
            return tips.size()-getSkipAttribute(scope);
        }
    }
}
