package com.bralatix.sdk.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.tag.ConfiguredElementsTag;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public class Tab extends ConfiguredElement
{
  public static final String PROP_NAME_URL = "url";
  public static final String PROP_NAME_JSON_SDL = "json_sdl";
  public static final String VAR_TAB_NAME = "tab.name";
  public static final String VAR_TAB_TITLE = "tab.title";
  public static final String VAR_TAB_URL = "tab.url";

  /**
   * By default, show the display name as the title.
   */

  public String getTitle()
  {
    return getDisplayName();
  }

  /**
   * By default, use the property 'url' stored in the configuration file.
   */

  public String getUrl( Context context )
  {
    // Falls back to the tab name when no 'url' property is set.
    return SimpleProperties.loadString( getConfiguration(), PROP_NAME_URL, getName() );
  }
  /**
   * By default, use the property 'url' stored in the configuration file.
   */
  @Deprecated
  public String getUrl()
  {
    return getUrlFromConfiguration();
  }
  protected final String getUrlFromConfiguration()
  {
    return SimpleProperties.loadString( getConfiguration(), PROP_NAME_URL, getName() );
  }

  /**
   * Used to evaluate the data for JSON document to be returned to the Traction client. This will store such data in the result stream.
   */

  public void evalJSONData( Scope scope, PrintWriter out ) throws IOException
  {
    // Both JSON paths share one evaluator setup, so tab variables are always set before
    // evaluation.
    SdlEvaluator eval = getEvaluatorForJSONData( scope.getContext(), scope );
    if( !eval.isValid() )
    {
      // With no template, nothing is written to the output stream and only a warning is logged.
      Debug.logWarning( "Could not find template for " + getConfiguration().getName() + " tab." );
      return;
    }
    eval.eval( out );
  }
  /**
   * @return The evaluated JSON text, or the empty string if no template was found
   */

  public String getTabJSONData( Context context )
  {
    SdlEvaluator eval = getEvaluatorForJSONData( context, null );
    if( !eval.isValid() )
    {
      Debug.logWarning( "Could not find template for " + getName() + " tab." );
      return "";
    }
    return eval.eval();
  }

  /**
   * @return the spec of the template that provides the JSON data, from the 'json_sdl' property.
   */
  protected String getJSONTemplateSpec()
  {
    return SimpleProperties.loadString( getConfiguration(), PROP_NAME_JSON_SDL );
  }
  /**
   * 
   * @param context
   * @param scope If this is not null, it is used as the evaluator's scope
   * @return an evaluator with the tab variables set
   */

  private final SdlEvaluator getEvaluatorForJSONData( Context context, Scope scope )
  {
    SdlFactory sdl = context.getSdlFactory();
    // The template spec may be null when 'json_sdl' is missing; validity is checked by the
    // callers.
    SdlEvaluator eval = sdl.createSdlEvaluator( context, getJSONTemplateSpec() );
    // use the given scope
    if( scope != null )
    {
      // Without a given scope, the evaluator keeps its own scope, and the tab variables go into
      // that one.
      eval.setScope( scope );
    }
    setTabVariables( eval.getScope() );
    return eval;
  }

  protected final void setTabVariables( Scope scope )
  {
    scope.setVariable( VAR_TAB_NAME, getName() );
    scope.setVariable( VAR_TAB_TITLE, getTitle() );
    // The URL is resolved with the scope's context, so overrides of getUrl(Context) are used here.
    scope.setVariable( VAR_TAB_URL, getUrl( scope.getContext() ) );
    ConfiguredElementsTag.setCurrentConfiguredElement( scope, this );
  }

  @Override
  public boolean validateConfiguration( Configuration config, PrintWriter errorStream )
  {
    // Valid only when the 'json_sdl' property is present.
    if( requireProperty( PROP_NAME_JSON_SDL, config, errorStream ) )
    {
      return true;
    }
    return false;
  }
  
  @Override
  public String toString()
  {
    return getDisplayName();
  }
}
