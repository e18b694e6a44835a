package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Provides iteration over a string diff.
 * 
 * Must have the following attributes:
 * 
 * <ul>
 * <li><code>old</code> : old string</li>
 * <li><code>new</code> : new string</li>
 * </ul>
 * 
 * Optionally supports:
 * <ul>
 * <li><code>beforeChange</code> : HTML to emit before and change chunk</li>
 * <li><code>afterChange</code> : HTML to emit after each and change chunk</li>
 * <li><code>context</code> : number of context chunks to include around each
 * change</li>
 * <li><code>minCorrelation</code> : minimum number of tokens in one of the
 * two strings to look for an anchor while matching the two strings.</li>
 * </ul>
 * 
 * See {@link Diff} for more details on the diff algorithms and the attributes.
 * 
 * Emits one variable per loop iteration as follows :
 * 
 * <ul>
 * <li><code>current.Difference</code></li>
 * </ul>
 * 
 * Both old and new strings should have their html escaped prior to pass in.
 * 
 */
public class Diffs extends LoopTag {
    public Diffs(Configuration config) {
        super(config);
    }


    //
    // default options and attribute names
    //
    
    public static final String ATTR_OLD               = "old";
    
    public static final String ATTR_NEW               = "new";
    
    public static final String ATTR_TYPE              = "type";

    public static final String ATTR_BEFORE_CHANGE     = "beforeChange";

    public static final String ATTR_AFTER_CHANGE      = "afterChange";

    public static final String ATTR_CONTEXT           = "context";
    
    public static final String ATTR_MIN_CORRELATION   = "minCorrelation";

    /**
     * emit the results of the Diff algorithm
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // A missing old or new string is compared as empty, so the whole of the other string shows
        // as a change.
        String oldText = getAttributeValue(ATTR_OLD, scope, "");
        String newText = getAttributeValue(ATTR_NEW, scope, "");
        
        Diff.Options opts = new Diff.Options();
        
        opts.beforeChange = getAttributeValue(ATTR_BEFORE_CHANGE, scope, "<span class=\"diff-change\">");

        opts.afterChange = getAttributeValue(ATTR_AFTER_CHANGE, scope, "</span>");

        // Context and minimum correlation both default to 1 when absent or not numeric.
        opts.context  = NativeTypeConversion.string2int(
                getAttributeValue(ATTR_CONTEXT, scope, null),1);
        
        opts.minCorrelation = NativeTypeConversion.string2int(
                getAttributeValue(ATTR_MIN_CORRELATION, scope, null),1);
        
        Difference[] diffs = Diff.compute(oldText, newText, opts);
        
        //
        // loop over all diffs emitting and incrementing counter
        //
        int loopcounter = 0;
        Scope loopScope = scope.create(this);
        int max = getMaxAttribute(scope);
        // The skip attribute sets the first index; the counter counts iterations after the skip,
        // so "max" limits how many are emitted.
        for (int i = getSkipAttribute(scope); i<diffs.length; i++) {
            // The second argument tells the loop whether another difference follows this one.
            if (shouldContinueLoop(loopcounter++, ((i+1)<diffs.length), loopScope, max)) {
                // One loop scope is reused, so each iteration overwrites the previous difference.
                loopScope.setVariable("current.Difference", diffs[i]);
                evalChildren(loopScope, out);
            }
            else {
                break;
            }
        }
        // Lets the "none" children render when no iteration ran.
        evalNones(loopcounter, loopScope, out);
    }
}
