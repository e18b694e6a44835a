package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class EntryPageNames extends LoopTag {

    /**
     * Loops over the pages stored in an entry
     * 
     *   &lt;tc:if condition="$current.entry.pagenames.any" &gt;&lt;Pages&gt;
     *   &lt;tc:entrypagenames max="3"&gt;
     *    &lt;tc:ifno&gt;..no pages..&lt;/tc:ifno&gt;
     *    &lt;tc:ifnone&gt;..no pages..&lt;/tc:ifnone&gt;
     *     &lt;tc:load link="wiki?page=$current.pagename"&gt;&lt;tc:pagename/&gt;&lt;/tc:load&gt;
     *   &lt;/tc:entrypagenames&gt;&lt;/Pages&gt;
     *   &lt;tc:if condition="$current.entry.pagenames.hasmore"&gt;...&lt;/tc:if&gt;
     * 
     *   &lt;tc:ifnone&gt;..no pages..&lt;/tc:ifnone&gt;
     * &lt;/tc:if&gt;
     * 
     * @param max stop after this many loops, must go two beyond the max
     *      by setting hasmore in record conditions
     * @param skip number of entries to skip before getting any, negative
     *      skips that many from the end
     */
    public EntryPageNames(Configuration config) {
        super(config);
    }

    public void eval(Scope scope, PrintWriter out)
    throws IOException {
        int loopcounter = 0;
        // The child scope is created up front so that evalNones runs with no entry too.
        Scope s = scope.create(this);
        
        Entry entry = scope.getCurrentEntry();
        
        if(entry!=null) {
            PageNameIterator pageNames = entry.getPageNames(); 
    
            // Skip is applied first; max then counts only the items that remain.
            applySkipAttribute(scope,pageNames);
    
            int max = getMaxAttribute(scope);
            while(pageNames.hasNext()) {

                PageName pageName = pageNames.nextPageName();
                // Set before the loop check so conditions in the scope can see the page name.
                s.setVariable("current.PageName", pageName);
                if(!shouldContinueLoop(loopcounter++,
                                        pageNames,
                                        s,
                                        max)) {
                    break;
                }
                evalChildren(s,out);
            }
        }
        // Reached with a zero counter when there is no entry or no page names.
        evalNones(loopcounter,s,out);		
    }
}
