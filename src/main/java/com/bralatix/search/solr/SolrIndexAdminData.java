/*
 * Fills the admin scope with Solr figures. It runs a match-all query limited to one result to read
 * the total hit count, then stores it both as solr_searchable and in a searchableCount map with
 * external fixed at 0. Any failure is stored as engine_error instead of the counts, and
 * last_optimization is always set to the localized "n/a".
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.IndexAdminData;
import com.bralatix.sdk.search.SearchFailedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;


public final class SolrIndexAdminData extends IndexAdminData {

    private final SolrEngine engine;

    public SolrIndexAdminData(SolrEngine engine) {
        this.engine = engine;
    }

    @Override
    public final SolrEngine getEngine() {
        return engine;
    }

    protected final void modifyScopeCustom(Scope scope) {

        SolrConnector connector = engine.getSearchConnector();

        CJournalRequest jrequest = scope.getCurrentJournalRequest();

        try {
            JournalRequest jreq = jrequest.copy();
            jreq.setResultsOffset(0);
            jreq.setMaxResults(1);

            long total = getSearchableCount(jrequest, engine, connector, "");

            scope.setVariable("solr_searchable", total);

            Map<String, Long> searchableCounts = new HashMap<>();

            searchableCounts.put("external", 0L);
            searchableCounts.put("total", total);

            scope.setVariable("searchableCount", searchableCounts);
        } catch (Exception e) {
            // Catching everything lets the page still render; on failure the count variables are
            // simply not set.
            scope.setVariable("engine_error", e.getMessage());
        }

        scope.setVariable("last_optimization", i18n.core("n_a"));
    }

    private final long getSearchableCount(CJournalRequest jrequest, SolrEngine engine, SolrConnector connector,
            String filter) throws IOException, SearchFailedException {
        // Only the total hit count is needed, so the query matches everything and asks for one
        // row.
        SolrQuery query = new SolrQuery(jrequest.getContext(), true);
        query.setQuery("*:*");
        if (filter != null) {
            query.setFilter(filter);
        }

        JournalRequest jreq = jrequest.copy();
        jreq.setResultsOffset(0);
        jreq.setMaxResults(1);

        // numFound is the total number of matches, independent of the one-row limit.
        return connector.search(jreq, query).getResults().getNumFound();
    }

}
