package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

/**
 * Gets the search engine for the current view.  If the view's engine property
 * is set, that engine is used; otherwise, if the view name is extsearch, the
 * user preferences search engine is used.  Else there is none.
 */
public final class ViewSearchEngine extends SearchEngineTag {
    public ViewSearchEngine(Configuration config) {
        super(config);
    }


  /**
   * Returns the search engine for the current view, or null.
   */
  public static final SearchEngine<?, ?> getSearchEngineForViewType(Context context) {
    Configuration viewConfig = context.getViewAssembly().getConfiguration();

    // An explicit engine property takes precedence over the extsearch fallback.
    String engineName = SimpleProperties.loadString(viewConfig, "engine", null);

    if (engineName != null) {
      // The engine is looked up by name in the server's search factory.
      return ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
    } else if ("extsearch".equals(viewConfig.getName())) {
      // No defined search engine for extsearch.
      return context.getUser().getUserPreferences().getSearchEngine();
    } else {
      // Any other view without an engine property has no search engine.
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final SearchEngine<?, ?> getEngine(Scope scope) {
    return getSearchEngineForViewType(scope.getContext());
  }
}
