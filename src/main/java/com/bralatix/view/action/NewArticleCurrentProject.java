package com.bralatix.view.action;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Creates a new entry, checking authoring rights against the only project
 * of the current journal request.
 */
public class NewArticleCurrentProject extends NewArticle
{
  
  // specialized display
  protected class Display extends NewArticleDisplay 
  {
    protected Display(Context context)
    {
      super(context);
    }

    @Override
    public int showToolMode() {
      
      // Null means all projects are in the request; the authoring checks then run without a
      // project, as in NewArticle.
      Project onlyProject = getOnlyRequestProject();
      // Both the security manager and the entry class must allow authoring in that project for the
      // tool to show.
      if (context.getSecurityManager().checkAuthorQ(onlyProject) && getEntryClass().canAuthor(context, onlyProject)) {
        return -1;
      }
      
      return 0;

    }
    
    /**
     * @return the only project in the journal request, or <code>null</code> if all projects are included
     */
    protected Project getOnlyRequestProject() {
      CJournalRequest jrequest = context.getDefaultJournalRequest();
      // Only consulted when the request is not across all projects.
      if (jrequest.includesAllProjects()) {
        return null;
      }
      
      return jrequest.getOnlyProject();
    }
  }
  
  public NewArticleCurrentProject(Configuration config)
  {
    super(config);
  }

  @Override
  public ViewActionDisplay createActionDisplay(Context context)
  {
    return new Display(context);
  }

  
  
}
