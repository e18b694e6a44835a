/*
 * Tag that prints the id of the OnThisPageEntry held in the scope under "current.OnThisPageEntry".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.io.IOException;
import java.io.PrintWriter;

public final class OnThisPageEntry_Id extends Tag {
  
  public final void eval(Scope context, PrintWriter out) throws IOException 
  {
    try 
    {
      write_if_not_null(out, ((OnThisPageEntry) context.getVariable("current.OnThisPageEntry", OnThisPageEntry.class)).getId());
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
