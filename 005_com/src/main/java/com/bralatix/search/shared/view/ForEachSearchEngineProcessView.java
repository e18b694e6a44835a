/*
 * Base for views that call process once per search engine passing getFilter, which by default
 * keeps only configured engines. generate snapshots the filtered engines into a list, then calls
 * process on each in turn. An IOException from one engine stops the remaining ones.
 */
package com.bralatix.search.shared.view;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * View base class for views that run once for each configured search engine.
 */
public abstract class ForEachSearchEngineProcessView extends TractionView {

    @Override
    public final void generate() throws IOException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            process(engine);
        }
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }

    private final Iterable<SearchEngine<?, ?>> getSearchEngines() {
        return ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines()
                .stream()
                .filter(getFilter())
                .collect(Collectors.toList());
    }

    /**
     * Subclasses may override this to widen or narrow the set of engines that process receives.
     */
    protected Predicate<? super SearchEngine<?, ?>> getFilter() {
        return SearchEngine.CONFIGURED_ENGINES_ONLY;
    }
    
    protected abstract void process(SearchEngine<?, ?> engine) throws IOException;
}
