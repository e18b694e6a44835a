/*
 * Loops a template body over the reports listed in the current entry's cooccurrencereport_urls
 * property, exposing each report as loop variables in a child scope. eval first resolves the
 * default search engine and stores it as the current one on the caller's scope, so nested tags
 * such as the query-permutation loop and the permutation search tag can find it. It then parses
 * the property into Report objects, applies the skip and max attributes, and evaluates the body
 * once per report. Without a current entry no report is visited, and evalNones still runs with the
 * count reached.
 */
package com.bralatix.cooccurrencereports.sdl.tag;

import com.bralatix.cooccurrencereports.Report;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.search.shared.tag.SearchEngineSearchTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Loop over the reports in the current Entry.
 * </p>
 * Usage...
 * <blockquote><pre>
 * &lt;tcs:for-EntryReports&gt;
 *   &lt;!---
 *     loop variables:
 *       ${current.Report},       {@link Report}
 *       ${cooccurrencereport.url},   String
 *       ${cooccurrencereport.title}, String
 *--->
 *  ...
 * &lt;/tcs:for-EntryReports&gt;
 * </pre></blockquote>
 */
public final class EntryReports extends LoopTag {
    /**
     * Scope variable that holds the Report object itself; getCurrentReport reads it back, and
     * QueryPermutations depends on it to find the report whose permutations it loops over.
     */
    public static final String VAR_REPORT = "current.Report";

    public static final String VAR_REPORT_URL = "cooccurrencereport.url";

    public static final String VAR_REPORT_TITLE = "cooccurrencereport.title";

    public EntryReports(Configuration config) {
        super(config);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        Scope s = scope.create(this);

        final Entry curEntry = scope.getCurrentEntry();

        // Pick the default search engine and make it the current one for the loop body.
        SearchEngineTag.SelectedSearchEngine selectedEngine = SearchEngineSearchTag.getDefaultSelectedSearchEngine(this, scope);
        SearchEngine engine = selectedEngine.getEngine();
        // A missing engine raises a configuration error instead of producing an empty loop, and
        // this check runs even when there is no current entry.
        if (engine == null) {
            throw new ConfigurationException("Failed to find a SearchEngine to use for this entry's query co-occurrence reports.");
        }
        SearchEngineTag.setCurrentSelectedSearchEngine(scope, selectedEngine);

        if (curEntry != null) {
            Iterator<Report> iter = getReportsFromEntryUrls(curEntry, scope.getContext()).iterator();
            applySkipAttribute(scope, iter);
            int max = getMaxAttribute(scope);
            while (iter.hasNext()) {
                setCurrentReport(s, iter.next());
                // shouldContinueLoop receives the count before it is incremented, so the first
                // report is index 0; once it returns false the loop stops and later reports are
                // not evaluated.
                if (shouldContinueLoop(loopcounter++, iter, s, max)) {
                    evalChildren(s, out);
                } else {
                    break;
                }
            }
        }
        evalNones(loopcounter, s, out);
    }

    /**
     * Sets all three loop variables together so they stay consistent; report must be non-null
     * because its url and title are read. ReportTag also uses this for ad-hoc reports.
     */
    public static final void setCurrentReport(Scope scope, Report report) {
        scope.setVariable(VAR_REPORT, report);
        scope.setVariable(VAR_REPORT_URL, report.getUrl());
        scope.setVariable(VAR_REPORT_TITLE, report.getTitle());
    }

    public static final Report getCurrentReport(Scope scope) {
        return scope.getVariable(VAR_REPORT, Report.class);
    }

    public static final List<Report> getReportsFromEntryUrls(Entry entry, Context context) {
        final String urls = entry.getProperties().getProperty("cooccurrencereport_urls");
        if (StringUtils.isBlank(urls)) {
            return Collections.emptyList();
        }
        ArrayList<Report> ret = new ArrayList<Report>();
        // Splits on any run of CR and LF characters, so Windows line endings and consecutive
        // newlines produce no empty pieces; whitespace-only lines are skipped just below.
        for (String line : urls.split("[\\n\\r]+")) {
            if (StringUtils.isBlank(line)) {
                continue;
            }
            String title;
            String url;
            // Only the first '=' separates title from url, so a url containing '=' stays intact:
            // 'Top=/r?a=1' gives title 'Top' and url '/r?a=1'. A line without '=' is taken whole
            // as the url under the title 'Report'. Neither part is trimmed.
            final int equals = line.indexOf("=");
            if (equals != -1) {
                title = line.substring(0, equals);
                int len = line.length();
                // A trailing '=' leaves an empty url, e.g. 'Top=' gives title 'Top' and url ''.
                if (equals+1 == len) {
                    url = "";
                } else {
                    url = line.substring(equals+1, len);
                }
            } else {
                title = "Report";
                url = line;
            }

            ret.add(new Report(title, url));
        }
        return ret;
    }
}
