package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.query.tag.FileTag;

/**
 * evaluate tag if the current file has a version actually recorded in the journal -- useful for handling files that
 * have been created but not uploaded yet.
 * 
 * TODO: add an error attribute: e.g. isrequired
 */
public class FileEntry extends BooleanScopeTag {
    public FileEntry(Configuration config) {
        super(config);
    }


  @Override
  public final boolean isTrue(Scope scope) {
    File file = scope.getCurrentFile();
    if (file == null) {
      return false;
    }

    try {
      // The entry lookup may throw; both journal and authentication failures are logged and turn
      // into false rather than stopping the view.
      Entry entry = getFileEntry(scope, file);
      if (entry == null) {
        // pretend we didn't see it -- though we already loaded it...
        // TODO: clear it?
        return false;
      }
      // The entry becomes current only when it exists, so nested tags never see a null current
      // entry from this tag.
      scope.setCurrentEntry(entry);
      return true;
    } catch (AuthenticationException | JournalException e) {
      Debug.sdl.print(e);
      Debug.sdltag.printStackTrace(e);
    }
    return false;
  }

  /**
   * Returns the description entry when the "type" attribute is "description", otherwise the file's own entry.
   */
  protected Entry getFileEntry(Scope scope, File file) throws AuthenticationException, JournalException {
    // Any value other than "description", including a missing attribute (defaulting to "normal"),
    // selects the file's own entry.
    switch (getAttributeValue("type", scope, "normal")) {
    case "description":
      return file.getDescriptionEntry(scope.getCurrentJournalRequest());
    default:
      return file.getEntry(scope.getCurrentJournalRequest());
    }
  }
}
