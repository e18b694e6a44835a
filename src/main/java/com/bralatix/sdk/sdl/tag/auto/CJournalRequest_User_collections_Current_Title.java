/*
 * Outputs the title of the current id collection of the current journal request's user through
 * write_if_not_null, logging instead of throwing when the chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_User_collections_Current_Title
  extends Tag
{
  public CJournalRequest_User_collections_Current_Title(Configuration configuration) {
      super(configuration);
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    try {
      write_if_not_null(theOut, theScope.getCurrentJournalRequest().getUser().getIdCollections(theScope.getContext()).getCurrent().getTitle());
    }
    catch (NullPointerException theException) {
      // NullPointerException has to be caught before RuntimeException, its superclass, or Java
      // rejects the later catch as unreachable; this order gives missing objects their own
      // warning.
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
