/*
 * Supplies a base view for tasks that run once per search engine. generate collects the engines
 * from the server's search factory, keeps those that pass getFilter, and calls process on each in
 * turn. Subclasses implement process and can override getFilter, which by default keeps only
 * configured engines.
 */
package com.bralatix.search.shared.view;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class ForEachSearchEngineProcessView extends TractionView {
    public ForEachSearchEngineProcessView(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public final void generate() throws IOException {
        for (final SearchEngine engine : getSearchEngines()) {
            process(engine);
        }
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }

    private final Iterable<SearchEngine> getSearchEngines() {
        // The engines are collected into a list before any process call, so iteration runs over a
        // snapshot taken when generate starts.
        return ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines().stream().filter(getFilter()).collect(Collectors.toList());
    }

    protected Predicate<? super SearchEngine> getFilter() {
        return SearchEngine.CONFIGURED_ENGINES_ONLY;
    }

    /**
     * An IOException from one engine propagates out of generate, and the engines after it are not
     * processed.
     */
    protected abstract void process(SearchEngine engine) throws IOException;
}
