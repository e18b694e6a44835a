package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.tag.LabelNameTag;

/**
 * True when a description exists, either from the view configuration or from a single project or
 * label name in the URL, and stores it as "description".
 */
public class ViewDescription
  extends BooleanScopeTag
{
  public static final String VIEW_DESCRIPTION_PROPERTY_NAME = "viewdescription";
  public static final String VIEW_DESCRIPTION_VARIABLE_NAME = "description";
  
  public static final String NEWS_PAGE_VIEW_TYPE = "np";
  /**
   * Bars around each type and around the lookup stop partial matches, e.g. "cat" does not match
   * "addcat".
   */
  public static final String TOPIC_VIEW_TYPES = "|cat|addcat|addcatpresent|remcat|remcatgone|";

  @Override
  public boolean isTrue( Scope scope )
  {
    // setup some default values
    final Context context = scope.getContext();
    String description = null;
    String staticdescription = context.getViewAssembly().getConfiguration().getProperty(
        ViewDescription.VIEW_DESCRIPTION_PROPERTY_NAME );
    // A configured description, even an empty one, always wins over anything taken from the URL.
    if ( staticdescription == null )
    {
      // we try and attempt to get it from the url
      CTractionUrl url = context.getUrl();
      // URLs with a handler never get a URL-based description.
      if ( url.getHandler() == null || "".equals( url.getHandler() ) )
      {
        String type = url.getType();
        String setupdescription = null;
        
        if ( NEWS_PAGE_VIEW_TYPE.equals( type ) )
        {
          // see if there is one and only one PROJECT that might be involved
          Project [] projects = context.getDefaultJournalRequest().getProjects();
          // With zero or several projects no one description applies, so none is chosen.
          if ( projects != null && projects.length == 1 && projects[ 0 ].isValid() )
          {
            // get the description...
            setupdescription = projects[ 0 ].getDescription( context );
    
            // a ZERO length description means it
            // exists, but isn't set so consider it null.
            if ( "".equals( setupdescription ) )
            {
              setupdescription = null;
            }
            else
            {
              // the url had a single valid project, so we'll
              // mark that so it can be used in SDL
              scope.setCurrentProject( projects[ 0 ] );
            }
          }
      
        }
        else if ( TOPIC_VIEW_TYPES.contains( "|" + type + "|" ) )
        {
          // see if there is one labelname valid...
          LabelName [] labelnames = context.getUrl().getLabelNames();
          if ( labelnames != null && labelnames.length == 1 && labelnames[ 0 ].isValid() )
          {
            // A blank description is treated as absent, as with projects.
            setupdescription = labelnames[ 0 ].getDescription( scope.getCurrentJournalRequest() );
    
            if ( "".equals( setupdescription ) )
            {
              setupdescription = null;
            }
            else
            {
              // Both the project and the label name become current for later SDL.
              scope.setCurrentProject( labelnames[ 0 ].getProject() );
      
              // make this the current LabelName just in case someone wants to use it
              LabelNameTag.setCurrentLabelName( scope, labelnames[ 0 ] );
            }
          }
        }
    
        if ( setupdescription != null )
          description = setupdescription;
      }
    }
    else
    {
      description = staticdescription;
    }
    
    // now that we have a description...
    if ( description != null )
    {
      // set this for any who care about it...
      scope.setVariable( ViewDescription.VIEW_DESCRIPTION_VARIABLE_NAME, description );
    }
    
    // if we got something anywhere, return true...
    return description != null;
  }
}
