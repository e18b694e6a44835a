/*
 * Supplies the scope's current attachment as the file that the inherited FileSend behaviour
 * streams out.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;

/**
 * Streams the current attachment as described in FileSend
 */
public final class AttachmentSend extends FileSend
  {

  public AttachmentSend(Configuration config) {
    super(config);
  }
  
  protected final FileInfo getFileInfo(Scope scope)
    {
    // A missing attachment is returned as is.
    return scope.getCurrentAttachment();
    }
  
  }
