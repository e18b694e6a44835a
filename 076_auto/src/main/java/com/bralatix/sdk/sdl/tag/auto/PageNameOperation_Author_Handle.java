/*
 * Tag that prints the handle of the author of the PageNameOperation held under
 * "current.PageNameOperation".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Author_Handle extends Tag {
  
  public final void eval(Scope context, PrintWriter out) throws IOException 
  {
    try 
    {
      // Both the operation and its author are dereferenced, so a null at either step is caught and
      // nothing is written.
      write_if_not_null(out, ((PageNameOperation) context.getVariable("current.PageNameOperation", PageNameOperation.class)).getAuthor().getHandle());
    } 
    catch(NullPointerException npe) 
    {
      logMissingObjectWarning(context, npe);
    }
    catch (RuntimeException re)
    {
      logWarning(context, re, "Unexpected SDL tag evaluation error");
    }
  }    
}
