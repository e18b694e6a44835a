/*
 * Tag that prints the description of the OnThisPageEntry held under "current.OnThisPageEntry",
 * passing the scope's current journal request to the getter.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.io.IOException;
import java.io.PrintWriter;

public final class OnThisPageEntry_Description extends Tag {
  
  public final void eval(Scope context, PrintWriter out) throws IOException 
  {
    try 
    {
      write_if_not_null(out, ((OnThisPageEntry) context.getVariable("current.OnThisPageEntry", OnThisPageEntry.class)).getDescription(context.getCurrentJournalRequest()));
    } 
    catch(NullPointerException npe) 
    {
      // A null entry or null journal request lands here; nothing is written for this tag.
      logMissingObjectWarning(context, npe);
    }
    catch (RuntimeException re)
    {
      logWarning(context, re, "Unexpected SDL tag evaluation error");
    }
  }    
}
