package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * An extension of the generic {@link FileTag} used to expose the folder share
 * for the current entry.
 */
public class EntryShareFolder extends FileTag {

  /**
   * {@inheritDoc}
   */
  @Override
  protected File getFileFromNoUrl(Scope scope) throws AuthenticationException, 
  DocumentLoadFailedException, MessageException {
    Entry entry = scope.getCurrentEntry();
    if (entry == null) {
      logMissingObjectWarning(scope, Entry.class);
      // Without an entry this falls back to the parent's no-url behaviour instead of returning
      // null.
      return super.getFileFromNoUrl(scope);
    }
    return entry.getShare();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean shouldValidateByDefault(Scope scope) {
    // we want to validate by default
    return true;
  }
  
}
