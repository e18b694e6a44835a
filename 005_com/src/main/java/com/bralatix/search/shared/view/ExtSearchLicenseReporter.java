/*
 * Asks each search engine that passes the base class filter to send its license report if one is
 * due.
 */
package com.bralatix.search.shared.view;

import com.bralatix.sdk.search.SearchEngine;

import java.io.IOException;

public final class ExtSearchLicenseReporter extends ForEachSearchEngineProcessView {
    
    @Override
    protected final void process(SearchEngine<?, ?> engine) throws IOException {
        engine.sendLicenseReportIfTime(context);
    }
}
