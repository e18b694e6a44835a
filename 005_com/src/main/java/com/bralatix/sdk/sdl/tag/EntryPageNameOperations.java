package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class EntryPageNameOperations extends LoopTag {

    /**
     * <pre>
     * Iterates through page name operations (Taxonomy > Out 2 and Pages)
     * from the current entry being iterated over. Any text or sub tags are
     * invoked once for each page name operation. The current page name
     * operation is set to the var named current.pagenameoperation. Use PageName
     * and FromPageName tags.
     * 
     * Paramters:
     * max:number. 
     * If set to positive integer, will only loop up to max times.
     * Optional. Defaults to no max.
     * 
     * skip:number. 
     * If set to a positive integer, skips that many items before looping.
     * Optional. 
     * Defaults to no skip.
     * 
     * 
     * Sub Tags:
     * none.
     * 
     * Pseudo Shell Template Example:
     *   &lt;tc:if condition="$current.epagenameoperations.any"&gt;
     *     &lt;tc:epagenameoperations max="3"&gt;
     *       &lt;tc:ifno&gt;..no values..&lt;/tc:ifno&gt;
     *       &lt;tc:ifnone&gt;..no values..&lt;/tc:ifnone&gt;
     *       &lt;tc:page/&gt;(&lt;tc:frompage/&gt;)&lt;br/&gt;
     *     &lt;/tc:epagenameoperations&gt;
     *     &lt;tc:if condition="$current.epagenameoperations.hasmore"&gt;...&lt;/tc:if&gt;
     * 
     *     &lt;tc:ifnone&gt;..no values..&lt;/tc:ifnone&gt;
     *   &lt;/tc:if&gt;
     * 
     * Output:
     *  None ("test page 4+")
     *  test page 3 ("test page 3")
     *  test page 2 ("test page 2")
     *  now add the ifmore(&gt;3)
     * 
     * Variables set:
     *   current.pagenameoperation 
     * </pre>
     */
    public EntryPageNameOperations(Configuration config) {
        super(config);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        // The child scope is created even without an entry so that evalNones can still report
        // none.
        Scope s = scope.create(this);
        
        Entry entry = scope.getCurrentEntry();
        
        if (entry != null) {
            
            PageNameOperationIterator iter = entry.getReferences().getPageNameOperations();
            // Skip is applied before max is read, so max counts items after the skipped ones.
            applySkipAttribute(scope, iter);
    
            int max = getMaxAttribute(scope);
            while (iter.hasNext()) {
                // The current operation is set before the continue check, which can evaluate
                // hasmore-style conditions in the child scope.
                PageNameOperations.setCurrentPageNameOperation(s, iter.nextPageNameOperation());
                // Counter increments even on the break iteration, so evalNones sees how many were
                // inspected.
                if (!shouldContinueLoop(loopcounter++, iter, s, max))
                    break;
                evalChildren(s, out);
            }
        }
        // Runs in every case, so a missing entry renders the none branches.
        evalNones(loopcounter, s, out);
    }
}
