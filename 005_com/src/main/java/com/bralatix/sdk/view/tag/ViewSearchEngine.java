/*
 * Chooses the search engine for the current view type and hands it to the shared search-engine
 * tag.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.search.shared.tag.SearchEngineTag;

public final class ViewSearchEngine
  extends SearchEngineTag
{
  /**
   * An engine named by the view's engine property wins and is flagged true. A view configuration
   * named extsearch falls back to the user's preferred engine, flagged false. Any other view gets
   * a null engine, flagged false.
   */
  public static final SelectedSearchEngine getSelectedSearchEngineForViewType( final Context context )
  {
    final Configuration viewConfig = context.getViewAssembly().getConfiguration();
    final String engineName = SimpleProperties.loadString( viewConfig, "engine" );
    if ( engineName != null )
      return new SelectedSearchEngine( ServerConfiguration.getInstance().getSearchFactory().getSearchEngine( engineName ), true );
    if ( "extsearch".equals( viewConfig.getName() ) )
      return new SelectedSearchEngine( context.getUser().getUserPreferences( context ).getSearchEngine(), false );
    return new SelectedSearchEngine( null, false );
  }

  public static final SearchEngine<?, ?> getSearchEngineForViewType( final Context context )
  {
    return getSelectedSearchEngineForViewType( context ).getEngine();
  }

  @Override
  protected final SelectedSearchEngine getSelectedEngine( final Scope scope )
  {
    return getSelectedSearchEngineForViewType( scope.getContext() );
  }
}
