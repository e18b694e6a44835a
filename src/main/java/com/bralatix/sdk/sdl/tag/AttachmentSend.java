/*
 * Supplies the scope's current attachment as the file that the inherited FileSend logic sends,
 * logging a missing-object warning and returning null when the scope holds no attachment.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;

/**
 * {@link FileSend} for sending the
 * {@linkplain Scope#getCurrentAttachment() current attachment}.
 */
public final class AttachmentSend extends FileSend
{
    public AttachmentSend(Configuration config)
    {
        super(config);
    }


   /**
    * @see FileSend#getFileInfo(Scope)
    */
   @Override
   protected final FileInfo getFileInfo(final Scope scope)
   {
      final Attachment attachment = scope.getCurrentAttachment();
      if (attachment == null) {
         logMissingObjectWarning(scope, Attachment.class);
         return null;
      }

      // The attachment is returned directly because Attachment is itself a FileInfo.
      return attachment;
   }

}
