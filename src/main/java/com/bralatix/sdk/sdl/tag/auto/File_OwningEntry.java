package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

/**
 The <file_owningentry> tag returns the entry that owns the current file
*/

public final class File_OwningEntry extends AbstractNormalEntryTag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_OwningEntry( Configuration config ) {
    super( config );
  }


    /**
     * Only itemPrefs is passed to the loader, and prefs goes unused here. The lookup runs inside
     * the lambda so the helper's unexpected-error handling applies around it.
     */
    @Override protected final Entry getSingleEntry( Scope scope, CJournalRequest prefs, CJournalRequest itemPrefs ) throws AuthenticationException, JournalException {
    return applyLoaderWithDefaultUnexpectedErrorHandling( scope, () -> scope.getCurrentFile().getOwningEntry( itemPrefs ) );
  }

} // ends class
