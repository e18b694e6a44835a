/*
 * Tag that prints the URL of the OnThisPageEntry held under "current.OnThisPageEntry", built with
 * the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.io.IOException;
import java.io.PrintWriter;

public final class OnThisPageEntry_Url extends Tag {
  
  public final void eval(Scope context, PrintWriter out) throws IOException 
  {
    try 
    {
      write_if_not_null(out, ((OnThisPageEntry) context.getVariable("current.OnThisPageEntry", OnThisPageEntry.class)).getUrl(context.getCurrentUrlGenerator()));
    } 
    catch(NullPointerException npe) 
    {
      // A missing entry gives a NullPointerException before any write, so the page gets no URL
      // text.
      logMissingObjectWarning(context, npe);
    }
    catch (RuntimeException re)
    {
      logWarning(context, re, "Unexpected SDL tag evaluation error");
    }
  }    
}
