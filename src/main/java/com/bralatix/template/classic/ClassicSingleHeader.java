/*
 * Names the view after the project that owns the first entry id in the request URL, and uses that
 * same name as the HTML title.
 */
package com.bralatix.template.classic;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.SequencedSet;

@Deprecated
public class ClassicSingleHeader extends ClassicHeader {

    public ClassicSingleHeader(ViewAssembly assembly) {
        super(assembly);
    }
    
    @Override 
    public String getHtmlTitle() {
        return getViewProject();
    }
    
    @Override
    public String getViewProject() {
        final SequencedSet<? extends TractionId> ids = context.getUrl().getEntries();
        // With no entry ids in the URL, the inherited project name is kept.
        return ids.isEmpty() ? super.getViewProject() : ids.getFirst().getProject().getName();
    }
}
