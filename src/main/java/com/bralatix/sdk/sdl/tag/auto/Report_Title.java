/*
 * Writes the title of the scope's current Report through the inherited write helper, which is
 * handed a supplier rather than a ready value.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.report.Report;

import java.io.PrintWriter;

/**
 * Render a report title.
 */
public final class Report_Title extends Tag {

    public Report_Title(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The report lookup and getTitle both run inside the supplier, not before the helper is
        // called.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Report.class).getTitle());
    }
 
} // end class Report_Title
