package com.bralatix.cooccurrencereports.sdl.tag;

import com.bralatix.cooccurrencereports.Report;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Set up a local {@link Report}. Useful for creating quick ad-hoc reports and iterating over their query permutations.
 * </p>
 * Usage...
 * <blockquote><pre>
 * &lt;tcs:report title="Query Permutation Report" url="http://...some-report-url..."/&gt;
 * </pre></blockquote>
 * or
 * <blockquote><pre>
 * &lt;tcs:report url="http://...some-report-url..."/&gt;
 * </pre></blockquote>
 */
public final class ReportTag extends Tag {
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_URL = "url";

    public ReportTag(Configuration config) {
        super(config);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Rebinding scope to the child means the report is set in the tag's own scope, not in the
        // caller's.
        scope = scope.create(this);

        // Defaults match EntryReports: title "Report" and an empty URL when the attribute is
        // absent.
        final String title = getAttributeValue(ATTR_TITLE, scope, "Report");
        final String url = getAttributeValue(ATTR_URL, scope, "");

        EntryReports.setCurrentReport(scope, new Report(title, url));
    }
}
