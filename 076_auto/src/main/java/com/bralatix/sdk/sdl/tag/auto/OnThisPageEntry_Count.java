/*
 * Tag that prints the count of the OnThisPageEntry held under "current.OnThisPageEntry", turned
 * into text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.io.IOException;
import java.io.PrintWriter;

public final class OnThisPageEntry_Count extends Tag {
  
  public final void eval(Scope context, PrintWriter out) throws IOException 
  {
    try 
    {
      write_if_not_null(out, String.valueOf(((OnThisPageEntry) context.getVariable("current.OnThisPageEntry", OnThisPageEntry.class)).getCount()));
    } 
    catch(NullPointerException npe) 
    {
      // An absent scope variable surfaces here as a NullPointerException during argument
      // evaluation, so write_if_not_null is never called and this tag prints nothing.
      logMissingObjectWarning(context, npe);
    }
    catch (RuntimeException re)
    {
      logWarning(context, re, "Unexpected SDL tag evaluation error");
    }
  }    
}
