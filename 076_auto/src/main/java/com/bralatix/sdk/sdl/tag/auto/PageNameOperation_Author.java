package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/**
 * Supplies UserTag with the author of the PageNameOperation held under
 * "current.PageNameOperation".
 */
public final class PageNameOperation_Author extends UserTag {
  
  protected final User getUser(Scope context) 
  {
    try 
    {
      return((PageNameOperation) context.getVariable("current.PageNameOperation", PageNameOperation.class)).getAuthor();
    } 
    catch(NullPointerException npe) 
    {
      logMissingObjectWarning(context, npe);
    }
    catch (RuntimeException re)
    {
      logWarning(context, re, "Unexpected SDL tag evaluation error");
    }
    // The caller receives null whenever the lookup or getAuthor threw, after the exception has
    // been logged.
    return(null);
  }    
}
