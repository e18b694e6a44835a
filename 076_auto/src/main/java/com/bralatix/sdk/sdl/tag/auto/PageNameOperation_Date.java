/*
 * Supplies DateTag with the date of the PageNameOperation held under "current.PageNameOperation".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class PageNameOperation_Date extends DateTag {
  
  protected final Date getDate(Scope context) 
  {
    try 
    {
      return((PageNameOperation) context.getVariable("current.PageNameOperation", PageNameOperation.class)).getDate();
    } 
    catch(NullPointerException npe) 
    {
      logMissingObjectWarning(context, npe);
    }
    catch (RuntimeException re)
    {
      logWarning(context, re, "Unexpected SDL tag evaluation error");
    }
    // The caller receives null whenever the lookup or getDate threw, after the exception has been
    // logged.
    return(null);
  }    
}
