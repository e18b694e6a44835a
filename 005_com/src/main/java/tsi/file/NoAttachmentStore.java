/*
 * An attachment store in which each method it overrides, both the protected save hooks inherited
 * from AbstractAttachmentStore and the public lookups, throws UnsupportedOperationException; it
 * holds no state.
 */
package tsi.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;

public final class NoAttachmentStore extends AbstractAttachmentStore {
  
  /**
   * Saving fails before any project or entry is touched, so callers must handle the runtime
   * exception themselves.
   */
  @Override
  protected final void saveAttachment(Project_ project, int entryRid, FileData cur, UserContext context) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected final void saveAttachmentLink(TractionId_ entryTractionId, TractionId_ originalTractId, FileData cur) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Lookups also fail instead of returning null, so an attachment cannot be reported as merely
   * missing.
   */
  @Override
  public final AttachmentInfo getAttachmentInfo(TractionId tractId, UserContext userContext) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public final Attachment getAttachment(AttachmentInfo attachmentInfo, UserContext userContext) throws AuthenticationException {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public final FileInfo getFileInfo(FileData file, UserContext userContext) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Both getFileInfo overloads throw the same exception.
   */
  @Override
  public final FileInfo getFileInfo(TractionId fileTractionId, UserContext userContext) {
    throw new UnsupportedOperationException();
  }
  
}
