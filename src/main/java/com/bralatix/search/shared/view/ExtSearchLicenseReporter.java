/*
 * Runs the license-report check on every search engine chosen by the parent's default filter,
 * letting each engine decide whether a report is due.
 */
package com.bralatix.search.shared.view;

import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

public final class ExtSearchLicenseReporter extends ForEachSearchEngineProcessView {
    public ExtSearchLicenseReporter(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    protected final void process(SearchEngine engine) throws IOException {
        engine.sendLicenseReportIfTime(this.context);
    }
}
