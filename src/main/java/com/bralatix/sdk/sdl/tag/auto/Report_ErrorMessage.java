package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.report.Report;

import java.io.PrintWriter;

/**
 * Render the current error message for a report.
 */
public final class Report_ErrorMessage extends Tag {

    public Report_ErrorMessage(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The lookup runs inside the supplier, under the helper's error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Report.class).getErrorMessage());
    }
 
} // end class Report_ErrorMessage
