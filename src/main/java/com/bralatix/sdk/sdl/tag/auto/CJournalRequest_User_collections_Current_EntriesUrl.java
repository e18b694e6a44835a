/*
 * Writes the entries URL of the current id collection of the current journal request's user, built
 * with the scope's current URL generator, to the tag's output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_User_collections_Current_EntriesUrl
  extends Tag
{
  public CJournalRequest_User_collections_Current_EntriesUrl(Configuration configuration) {
      super(configuration);
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    try {
      write_if_not_null(theOut, theScope.getCurrentJournalRequest().getUser().getIdCollections(theScope.getContext()).getCurrent().getEntriesUrl(theScope.getCurrentUrlGenerator()));
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      // Runtime failures are only logged, so eval returns normally; an IOException from writing is
      // declared and passes to the caller.
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
