/*
 * Presents an uploaded temp file as an attachment of a preview entry. Content, name, description,
 * size, dates and URLs come from the TempFile; owner, project, id and status come from the entry.
 * The caller's attachment number sets both the attachment id and the number in the returned file
 * data. It is never a directory and has no children or search result.
 */
package core.traction.sdk;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import tsi.sdk.Context_;

/**
 * A wrapper for a temp file that turns it into an attachment on a temporary
 * entry in order to support previewing of files before they are actually
 * uploaded.
 */
public final class TempFileAttachment extends AbstractFileInternal implements Attachment {
  private final Entry previewEntry;
  private final TempFile temp;
  private final int useAttachmentNumber;
  
  public TempFileAttachment(Entry previewEntry, TempFile temp, int useAttachmentNumber) {
    // The entry's context is cast to Context_, so the preview entry must carry that
    // implementation; the other two superclass arguments are null and false.
    super((Context_)previewEntry.getContext(), null, false);
    this.previewEntry = previewEntry;
    this.temp = temp;
    this.useAttachmentNumber = useAttachmentNumber;
  }
  
  @Override
  public final Entry getOwningEntryIfAlreadyLoaded() {
    return previewEntry;
  }
  
  @Override
  public final Entry getOwningEntry() {
    return previewEntry;
  }
  
  @Override
  public final TractionId getTractionId() {
    // The id is derived from the preview entry's id; for example, number 2 gives that entry's
    // attachment 2 id.
    return previewEntry.getTractionId().getAttachmentId(useAttachmentNumber);
  }
  
  @Override
  public final FileData getFileData() {
    // The number is set on a separate FileData, filled through copyTo, rather than on the temp
    // file's own data.
    FileData modified = new FileData();
    temp.getFileData().copyTo(modified);
    modified.setNumber(useAttachmentNumber);
    return modified;
  }
  
  @Override
  public final boolean isDirectory() {
    return false;
  }
  
  @Override
  public final FileIterator getChildren(FileRequest<File> request) {
    // Returns null rather than an empty iterator, because the attachment is not a directory.
    return null;
  }
  
  @Override
  public final File getParent() {
    // Asking for the parent always throws NotQuiteImplementedException.
    throw new NotQuiteImplementedException();
  }
  
  @Override
  public final Project getProject() {
    return previewEntry.getContainingProject();
  }
  
  @Override
  public final boolean isValid() {
    return temp.isValid();
  }
  
  @Override
  public final InputStream getInputStream() throws IOException {
    return temp.getInputStream();
  }

  @Override
  public final String getFilename() {
    return temp.getFilename();
  }

  @Override
  public final String getDescription() {
    return temp.getDescription();
  }

  @Override
  public final Date getLastModified() {
    return temp.getLastModified();
  }

  @Override
  public String getDirectURL(TractionUrlGenerator urlgen) {
    return temp.getDirectURL(urlgen);
  }

  @Override
  public final String getPath() {
    // The path is the temp file's storage path, not a location under the entry.
    return temp.getTempFilePath();
  }

  @Override
  public final long getByteSize() {
    return temp.getByteSize();
  }
  
  @Override
  public final TractionId getEntryTractionId() {
    return previewEntry.getTractionId();
  }
  
  @Override
  public final int getStatus() {
    // The status follows the preview entry, not the temp file.
    return previewEntry.getStatus();
  }

  @Override
  protected final String getLocalUrlImpl() {
    return temp.getLocalURL();
  }

  @Override
  public final UnifiedSearchResult<? extends Attachment> getUnifiedSearchResult() {
    return null;
  }
}
