/*
 * Base for the Atom and RSS setup tags. On eval it creates a scope for this tag and rewrites a
 * copy of the current journal request and several scope properties for feed output. It then
 * evaluates the child tags through an XML-safe writer. modifyScope derives an effective view type
 * from the view configuration name and maps it to a results type. Together these pick the
 * renderer, volume, current section, fully qualified URLs, display flags, entry limits, and either
 * a search engine or a search expression. The protected hooks let subclasses change each of these
 * choices.
 */
package com.bralatix.sdk.feed.output.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.XmlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.SectionList;
import com.bralatix.sdk.view.tag.ViewSearchEngine;
import com.bralatix.search.shared.tag.SearchEngineTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractXmlSyndicationFormatSetupTag extends Tag {
  /**
   * The chosen value is stored lowercased as the scope variable "resultsType", for example
   * "extsearch".
   */
  protected enum ResultsType {
    DEFAULT, SECTION, EXTSEARCH
  }

  protected static final boolean loadUrlParameterOrUaConfigBoolean( final Scope scope, final String urlParamName,
                                                                    final String uaPropName,
                                                                    final boolean defaultValue ) {
    // The user-agent value, or defaultValue, is passed as the fallback of the URL lookup, so a URL
    // parameter takes precedence over the user-agent setting.
    return SimpleProperties.loadBoolean( scope.getContext().getUrl(), urlParamName,
        SimpleProperties.loadBoolean( scope.getContext().getUserAgent(), uaPropName, defaultValue ) );
  }

  protected static final int loadUrlParameterOrSkinConfigInt( final Scope scope, final String urlParamName,
                                                              final String skinPropertyName,
                                                              final int defaultValue ) {
    // Same precedence as the boolean helper, with the skin configuration in place of the user
    // agent.
    return SimpleProperties.loadInt( scope.getContext().getUrl(), urlParamName,
        SimpleProperties.loadInt( scope.getContext().getViewAssembly().getSkin().getConfiguration(), skinPropertyName,
            defaultValue ) );
  }

  public AbstractXmlSyndicationFormatSetupTag( final Configuration config ) {
    super( config );
  }

  @Override
  public final void eval( final Scope parentScope, final PrintWriter out ) throws IOException {
    final Scope scope = parentScope.create( this );

    modifyScope( scope );

    // Child output goes through the XML-safe writer; flushing in finally pushes buffered output to
    // out even when a child tag throws.
    final PrintWriter pw = SingleThreadPrintWriter.createInstance( XmlUtil.createSafeWriter( out ) );

    try {
      evalChildren( scope, pw );
    } finally {
      pw.flush();
      // the PrintWriter is not closed, so the underlying Writer stays open
    }
  }

  /**
   * Examples: "mysearch" gives "extsearch"; "home" with no target sections gives "rchron" but
   * stays "home" when sections exist; "userprofile" without sections gives "authoredby"; null
   * stays null.
   */
  protected final String getEffectiveViewType( final String currentViewType, final CJournalRequest jrequest ) {
    if ( currentViewType == null ) {
      return null;
    }

    if ( currentViewType.endsWith( "search" ) ) {
      return "extsearch";
    }

    String result;

    switch ( currentViewType ) {
      case "home", "dashboard", "np":
        result = SectionList.isEmpty( jrequest.getTargetSections() ) ? "rchron" : currentViewType;
        break;
      case "userprofile":
        result = SectionList.isEmpty( jrequest.getTargetSections() ) ? "authoredby" : currentViewType;
        break;
      default:
        result = currentViewType;
        break;
    }

    return result;
  }

  protected final ResultsType getResultsType( final String viewType ) {
    return switch ( viewType ) {
      // Because this receives the effective view type, "home", "dashboard", "np" and "userprofile"
      // reach SECTION only when target sections exist.
      case "home", "dashboard", "np", "userprofile" -> ResultsType.SECTION;
      case "extsearch" -> ResultsType.EXTSEARCH;
      case null, default -> ResultsType.DEFAULT;
    };
  }

  private final void modifyScope( final Scope scope ) {
    // The copy is modified throughout and only set on this tag's scope at the end.
    final JournalRequest jreq = scope.getCurrentJournalRequest().copy();
    final Context context = scope.getContext();
    final Configuration config = context.getViewAssembly().getConfiguration();

    // The view configuration's name serves as the current view type.
    final String viewType = getEffectiveViewType( config.getName(), jreq );

    final ResultsType resultsType = getResultsType( viewType );

    jreq.setRenderer( getPreferredRenderer( scope ) );

    if ( "feed".equals( viewType ) ) {
      jreq.setVolume( 'f' );
    }

    if ( resultsType == ResultsType.SECTION ) {
      final SectionList sections = jreq.getTargetSections();
      // The first target section becomes the current section for the feed.
      if ( SectionList.isNotEmpty( sections ) ) {
        scope.setCurrentSection( sections.getFirst() );
      }
    }

    scope.setVariable( "resultsType", resultsType.name().toLowerCase() );

    // generated feeds need fully qualified URLs
    final CTractionUrl home = scope.getCurrentUrlGenerator().getUrl( context );
    final TractionUrl homeUrl = home.copy();
    // The copy, switched to fully qualified mode, supplies the URL generator for this scope only.
    homeUrl.setFullyQualifyMode( 2 );
    scope.setCurrentUrlGenerator( homeUrl.getUrlGenerator() );

    setAncestorDepth( context );

    SimpleProperties.saveBoolean( scope, "showlabels", showLabels( scope ) );
    SimpleProperties.saveBoolean( scope, "showtitle", showTitles( scope ) );
    SimpleProperties.saveBoolean( scope, "showdetails", showDetails( scope ) );
    // With no URL parameter and no skin property, both limits are stored as -1.
    SimpleProperties.saveInt( scope, "entriesMin", getMin( scope ) );
    SimpleProperties.saveInt( scope, "entriesMax", getMax( scope ) );
    SimpleProperties.saveString( scope, "viewtype", viewType );
    // The view configuration's "viewtype" property, if set, overrides the effective view type for
    // "sdlviewtype".
    SimpleProperties.saveString( scope, "sdlviewtype",
        SimpleProperties.loadString( config, "viewtype", viewType ) );

    if ( resultsType == ResultsType.EXTSEARCH ) {
      final SearchEngineTag.SelectedSearchEngine selectedEngine =
          ViewSearchEngine.getSelectedSearchEngineForViewType( context );
      final SearchEngine engine = selectedEngine.getEngine();

      // A missing or unavailable engine throws MessageException, so setup stops before the journal
      // request is stored in the scope.
      if ( engine == null ) {
        throw new MessageException();
      }

      if ( !engine.isAvailable() ) {
        throw new MessageException();
      }

      SearchEngineTag.setCurrentSelectedSearchEngine( scope, selectedEngine );
    } else {
      SimpleProperties.saveString( scope, "entriesType",
          SimpleProperties.loadString( config, "entries_type", viewType ) );

      // A null expression leaves the request's existing search unchanged.
      final SearchExpression search = getSearchExpression( jreq );
      if ( search != null ) {
        jreq.setSearch( search );
        jreq.setSearchActive( true );
      }
    }

    scope.setCurrentJournalRequest( jreq );
  }

  protected final void setAncestorDepth( final Context context ) {
    // Evaluates a named SDL template with the comment-ancestry preference as "userpref" and
    // discards its output. Failures are only logged, so feed generation continues.
    final SdlEvaluator eval =
        context.getSdlFactory().createSdlEvaluator( context, "com.bralatix.sdl.modern.plain#setancestordepth" );
    eval.setVariable( "userpref", "newsfeed_comment_ancestry" );

    if ( eval.isValid() ) {
      try {
        eval.evalIgoringOutput();
      } catch ( IOException e ) {
        Debug.logWarning( Debug.sdl, e,
            "Failed to evaluate SDL template for ancestor depth preference (" + getName() + ")" );
      }
    } else {
      Debug.logWarning( "Failed to set ancestor depth for RSS feed generation (" + getName() + ")." );
    }
  }

  @SuppressWarnings("static-method")
  protected String getPreferredRenderer( final Scope scope ) {
    final Configuration cfg = scope.getContext().getViewAssembly().getSkin().getConfiguration();
    // Falls back to "rsshtml" when the skin configuration sets no renderer.
    String renderer = SimpleProperties.loadString( cfg, "renderer", "rsshtml" );
    return renderer;
  }

  @SuppressWarnings("static-method")
  protected boolean showLabels( final Scope scope ) {
    return loadUrlParameterOrUaConfigBoolean( scope, "showlabels", "newsfeed.show_labels", true );
  }

  @SuppressWarnings("static-method")
  protected boolean showTitles( final Scope scope ) {
    return loadUrlParameterOrUaConfigBoolean( scope, "showtitle", "newsfeed.show_title_in_item", true );
  }

  @SuppressWarnings("static-method")
  protected boolean showDetails( final Scope scope ) {
    return loadUrlParameterOrUaConfigBoolean( scope, "showdetails", "newsfeed.show_details", true );
  }

  @SuppressWarnings("static-method")
  protected int getMin( final Scope scope ) {
    return loadUrlParameterOrSkinConfigInt( scope, "min", "rss.min.entries", -1 );
  }

  @SuppressWarnings("static-method")
  protected int getMax( final Scope scope ) {
    return loadUrlParameterOrSkinConfigInt( scope, "max", "rss.max.entries", -1 );
  }

  /**
   * Reads "entries_find" from the view configuration and runs it through MessageFormat with the
   * target user's name, so a {0} placeholder becomes that name. If the request already has an
   * active search, both are combined: a find spec A and an existing prefix expression B give "(and
   * A B)".
   */
  protected SearchExpression getSearchExpression( final CJournalRequest jrequest ) {
    final Context context = jrequest.getContext();

    String search = SimpleProperties.loadString( context.getViewAssembly().getConfiguration(), "entries_find", "" );

    if ( !StringUtils.isBlank( search ) ) {
      final User user = jrequest.getTargetUser();
      if ( user != null ) {
        search = MessageFormat.format( search, user.getName() );
      }

      if ( jrequest.getSearchActive() ) {
        return createSearchExpression( jrequest, "(and " + search + " " + jrequest.getSearch().getPrefixExpression()
            + ")" );
      }

      return createSearchExpression( jrequest, search );
    }

    return null;
  }

  /**
   * Invalid search syntax is logged and yields null rather than failing the feed.
   */
  private final SearchExpression createSearchExpression( final CJournalRequest jrequest, final String findSpec ) {
    try {
      return jrequest.getContext().getSdkFactory().createPrefixExpression( findSpec, jrequest.getProjects() );
    } catch ( InvalidSearchException e ) {
      Debug.logWarning( Debug.sdl, e, "Failed to create prefix search expression from " + findSpec );
      return null;
    }
  }
}
