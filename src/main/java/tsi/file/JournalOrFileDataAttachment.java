/*
 * Presents an attachment supplied by the journal, checking it lazily and swapping in a fallback
 * the first time a caller needs real file content. State lives in `wrapped` and `verified`.
 * `getVerifiedAttachment` runs the validity check and the fallback chain (filedata.txt name, then
 * a sibling file in the parent directory, then an invalid local attachment) at most once per
 * instance. Identity, URL, status and flag queries go through `getWrappedAttachment`, which never
 * triggers that check. Those queries therefore answer from whichever attachment is held at call
 * time, and the answer can change once any verifying method has run.
 */
package tsi.file;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.search.unified.DocumentUnifiedSearchResultUtil;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.file.SimpleAttachmentInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;
import tsi.file.webdav.slide.SlideAttachment;
import tsi.sdk.Context_;

/**
 *  Wraps an attachment supplied by the journal.  If that attachment turns out not to be valid,
 *  alternative sources are tried: the file name recorded in the filedata.txt metadata, then a likely
 *  renamed file in the attachment directory.  If neither yields a file, an invalid local file
 *  attachment is used.
 */
public final class JournalOrFileDataAttachment extends AbstractFileInternal implements Attachment
{

  /**
   * Request used to look up replacement attachments and to decide draft preview mode for them.
   */
  private final CJournalRequest jrequest;

  /**
   * Built once in the constructor and returned unchanged by getUnifiedSearchResult, so it always
   * describes this wrapper rather than any replacement.
   */
  private final UnifiedSearchResult<? extends Attachment> unifiedSearchResult;

  /**
   * Starts as the journal's attachment and is reassigned at most once, by getVerifiedAttachment,
   * when that attachment is invalid.
   */
  private Attachment wrapped;
  /**
   * Set after the first verification attempt, even if it threw, so the fallback search is never
   * repeated for this instance.
   */
  private boolean verified;

  // ============= CONSTRUCTOR ===============
  
  public JournalOrFileDataAttachment(CJournalRequest jrequest, Attachment fromJournal,
      SearchResult<?> searchResult, boolean searchActive)
  {
    super((Context_)jrequest.getContext(), searchResult, searchActive);
    this.jrequest = jrequest;
    this.wrapped = fromJournal;
    this.verified = false;
    // Runs after jrequest and wrapped are assigned, because `this` is handed to the search result
    // factory.
    unifiedSearchResult = DocumentUnifiedSearchResultUtil.createAttachmentResultForCurrentFind(jrequest, this);
  }
  
  /*======================================================
   * WRAPPER STRUCTURE - PROVIDE A WORKING SOLUTION THAT OWNS AND MANAGES A REFERENCED STANDARD IMPLEMENTATION
  ======================================================*/
  
  @Override
  public String getIdentifierString()
  {
    // Reads the field directly, so producing an identifier never triggers verification.
    return "wrapping " + wrapped.toString();
  }

  /**  @return  The currently wrapped attachment, without verifying it. */
  @VisibleForTesting
  final Attachment getWrappedAttachment()
  {
    // Before any verifying call this is the journal's original; afterwards it may be the
    // replacement chosen by getVerifiedAttachment.
    return wrapped;
  }
  
  /*======================================================
   * WRAPPER STRUCTURE - NON-WRAPPED METHODS 
  ======================================================*/
  
  @Override
  public final Entry getOwningEntryIfAlreadyLoaded()
  {
    // Delegates without verification, so loading the owning entry never triggers the fallback
    // search.
    return wrapped.getOwningEntryIfAlreadyLoaded();
  }
  
  @Override
  public final Entry getOwningEntry()
  {
    return wrapped.getOwningEntry();
  }
  
  /*======================================================
   * TRY-AND-LOAD WRAPPER METHOD - REPLACES THE WRAPPED ATTACHMENT WHERE FAILURE IS DETECTED
  ======================================================*/
  
  private final Attachment getVerifiedAttachment()
  {
    // Only the first call checks validity; later calls return the cached result.
    if (!verified)
    {
      try
      {
        // A valid journal attachment is kept as is; only an invalid one is replaced.
        if (!wrapped.isValid())
        {
          // The fallback helpers read `wrapped` while it still holds the invalid original. The
          // chain ends by constructing a new attachment, so the result is never null.
          wrapped = tryToLoadAttachmentFromAlternativeSources();
        }
      }
      finally
      {
        // Marked as verified in `finally`, so an exception from isValid or a fallback is not
        // retried on the next call.
        verified = true;
      }
    }
    return wrapped;
  }

  /**
   *  Invoked when the wrapped attachment was found not to be valid.
   *  Tries two alternative methods of resolution, in priority order, until one yields
   *  a solution.
   *      
   *  @return   Either a usable solution, or an invalid (file not found) solution.
   */
  private final Attachment tryToLoadAttachmentFromAlternativeSources()
  {
    // Metadata is tried first because it names the file explicitly; the directory scan is only a
    // guess.
    Attachment fromFileData = tryToLoadAttachmentFromFileData();
    if (fromFileData != null) return fromFileData;

    Attachment fromSlide = tryToLoadFirstLikelyFileFromAttachmentDirectory();
    if (fromSlide != null) return fromSlide;
    
    // Last resort: an attachment over the same info that still reports itself as not found, rather
    // than a null.
    return invalidFileAttachment();
  }
  
  /**
   *  In case an attachment seems to not exist but there is a filedata.txt file specifying a file name,
   *  try to instantiate an attachment for that metadata value.
   */
  private final Attachment tryToLoadAttachmentFromFileData()
  {
    // Null means no filedata.txt metadata could be found for this attachment.
    FileDataDotText rawFileData = tryToLoadRawFileData();
    if (rawFileData == null) return null;
    // Keeps the original id; only the file name is taken from the metadata.
    TractionId id = wrapped.getTractionId();
    SimpleAttachmentInfo infoFromFileData = new SimpleAttachmentInfo(id, rawFileData.getFilename());
    try
    {
      // Loads through the repository with the same owning entry and search state as this wrapper.
      Attachment attachmentFromFileData = getFAttachmentStore().getUnwrappedAttachment(jrequest,
          infoFromFileData, wrapped.getOwningEntry(),
          getSearchResult(), isSearchActive());
      // A missing result and an invalid one are treated the same, so the caller moves on to the
      // directory scan.
      if (attachmentFromFileData == null || !attachmentFromFileData.isValid())
      {
        Debug.logWarning("Unable to retrieve attachment " + infoFromFileData + ".");
        return null;
      }
      // If the metadata names the same file the journal supplied, it offers nothing new. Returning
      // null lets the directory scan run instead of reusing the invalid file.
      if (wrapped.getFilename().equals(attachmentFromFileData.getFilename()))
        return null;
      
      Debug.logWarning("Retrieved attachment file name " + rawFileData.getFilename() + " from"
          + " filedata.txt file; the file name originally supplied from the journal did not"
          + " seem to refer to a valid file.");
      return attachmentFromFileData;
    }
    catch (AuthenticationException | DocumentLoadFailedException e)
    {
      // Load or authentication failures are logged and treated as no result, so the next fallback
      // still runs.
      Debug.logWarning(Debug.file, e, "Unable to retrieve attachment for " + infoFromFileData);
      return null;
    }
    
  }
  
  private final FileDataDotText tryToLoadRawFileData()
  {
    // A local file attachment already carries its parsed metadata. Any other attachment is looked
    // up by id, which must be a TractionId_ for the cast to succeed.
    if (wrapped instanceof LocalFileAttachment laWrapped)
    {
      return laWrapped.fileData();
    }
    return FileRepositoryUtil.findAttachmentMetadata((TractionId_)wrapped.getTractionId());
  }
  
  private final Attachment tryToLoadFirstLikelyFileFromAttachmentDirectory()
  {
    // This is the SDK File type, not java.io.File.
    File fromSlide = getFirstLikelyCandidateFromAttachmentDirectory();
    if (fromSlide == null) return null;
    
    TractionId id = wrapped.getTractionId();
    // The id stays the same; only the file name comes from the candidate found on disk.
    SimpleAttachmentInfo infoForSlide = new SimpleAttachmentInfo(id, fromSlide.getFilename());
    // Draft preview mode is decided by the request for this id, as for the invalid fallback.
    return SlideAttachment.createInstance(ctx(), infoForSlide, getOwningEntryIfAlreadyLoaded(),
        jrequest.isDraftPreviewMode(null, infoForSlide.getTractionId()), getSearchResult(), isSearchActive());
  }
  
  /** Obtains the directory containing the wrapped attachment object, then tests
   *  the contained files to see if any of them are likely replacements.
   *  A file with the same extension as the missing one is preferred; otherwise the first
   *  non-directory file is used.
   */
  private final File getFirstLikelyCandidateFromAttachmentDirectory()
  {
    try
    {
      File parent = wrapped.getParent();
      // A missing or invalid parent directory ends the scan, because there are no siblings to
      // inspect.
      if (parent == null || !parent.isValid())
      {
        Debug.file.println("Unable to load parent folder for attachment " + wrapped
            + "; the containing directory may have been deleted.");
        return null;
      }
      
      File bestCandidate = null;
      // Strings.CI.equals compares case-insensitively and treats two null extensions as equal, so
      // an extensionless original matches an extensionless sibling.
      String ext = wrapped.getExtension();
      FileIterator children = parent.getChildren();
      // Example: missing `report.PDF`, children `[img/ (dir), notes.txt, scan.pdf]`. The directory
      // is skipped and notes.txt becomes bestCandidate. Then scan.pdf matches `PDF` and is
      // returned at once. Without scan.pdf, notes.txt would be returned.
      for (File f; children.hasNext();)
      {
        f = children.next();
        // Subdirectories are never candidates.
        if (f.isDirectory()) continue;
        
        if (Strings.CI.equals(f.getExtension(), ext))
        {
          Debug.file.println("Likely renamed attachment identified: " + f);
          return f;
        }
        else
        if (bestCandidate == null)
        {
          bestCandidate = f;
        }
      }
      if (bestCandidate == null)
      {
        Debug.file.println("Unable to find an alternative candidate for attachment " + wrapped
            + "; this file may have been deleted.");
        return null;
      }
      Debug.file.println("Using most likely renamed attachment " + bestCandidate);
      return bestCandidate;
    }
    catch (AuthenticationException | DocumentLoadFailedException e)
    {
      // Failure to list the directory is logged and treated as no candidate.
      Debug.logWarning(Debug.file, e, "Unable to retrieve children of " + wrapped
          + " to find likely renamed attachment");
      return null;
    }
  }
  
  private final Attachment invalidFileAttachment()
  {
    // Requires the original attachment to implement AttachmentInfoWrapper; the cast fails
    // otherwise.
    AttachmentInfo info = ((AttachmentInfoWrapper)wrapped).getAttachmentInfo();
    // Builds a LocalFileAttachment over the original info. Because that file is missing, the
    // result stays invalid, but callers still get a usable object.
    return new LocalFileAttachment(ctx(), info, getOwningEntry(),
        jrequest.isDraftPreviewMode(null, info.getTractionId()), getSearchResult(), isSearchActive());
  }
  
  private final BasicFileRepository getFAttachmentStore()
  {
    // Assumes the journal's repository is a BasicFileRepository, which provides
    // getUnwrappedAttachment.
    return (BasicFileRepository)ServerAdmin.getJournalInfo().getFileRepository();
  }
  
  /*======================================================
   * WRAPPER STRUCTURE - WRAPPED METHODS - VERIFIES STATUS AND MAY DELEGATE TO NEW INSTANCE
  ======================================================*/
  
  @Override
  public final FileIterator getChildren()
      throws FileLoadFailedException
  {
    // Content and listing calls go through verification, so they act on the replacement when the
    // original is invalid.
    return getVerifiedAttachment().getChildren();
  }

  @Override
  public final FileIterator getChildren(FileRequest<File> request)
      throws FileLoadFailedException
  {
    return getVerifiedAttachment().getChildren(request);
  }

  @Override
  public final File getParent()
      throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException
  {
    // Parent, project and name-derived properties skip verification and answer from the currently
    // held attachment.
    return getWrappedAttachment().getParent();
  }
  
  @Override
  public final Project getProject()
  {
    return getWrappedAttachment().getProject();
  }
  
  @Override
  public final boolean isValid()
  {
    // Reports the validity of whatever verification settled on: true when a replacement was found,
    // false when the final fallback was used.
    return getVerifiedAttachment().isValid();
  }
  
  @Override
  public final String getFilename()
  {
    // May differ from the journal's name when a replacement was chosen; getUploadFilename and
    // getExtension below do not force that replacement.
    return getVerifiedAttachment().getFilename();
  }

  @Override
  public final String getUploadFilename()
  {
    return getWrappedAttachment().getUploadFilename();
  }

  @Override
  public final String getExtension()
  {
    return getWrappedAttachment().getExtension();
  }

  @Override
  public final String getDescription()
  {
    return getVerifiedAttachment().getDescription();
  }

  @Override
  public final User getOwner()
  {
    return getVerifiedAttachment().getOwner();
  }

  @Override
  public final Date getLastModified()
  {
    return getVerifiedAttachment().getLastModified();
  }

  @Override
  public final User getLastModifiedBy()
  {
    return getVerifiedAttachment().getLastModifiedBy();
  }

  @Override
  public final User getCreatedBy()
  {
    return getVerifiedAttachment().getCreatedBy();
  }

  @Override
  public final String getURL(TractionUrlGenerator urlgen)
  {
    // URL generation does not force verification, so it can point at the original until a
    // verifying method has run.
    return getWrappedAttachment().getURL(urlgen);
  }

  @Override
  public final String getEmbeddingURL(TractionUrlGenerator urlgen)
  {
    return getWrappedAttachment().getEmbeddingURL(urlgen);
  }

  @Override
  public final String getDisplayURL(TractionUrlGenerator urlgen)
  {
    // Display and direct URLs are verified, so they point at the file that will actually be
    // served.
    return getVerifiedAttachment().getDisplayURL(urlgen);
  }

  @Override
  public final String getDirectURL(TractionUrlGenerator urlgen)
  {
    return getVerifiedAttachment().getDirectURL(urlgen);
  }

  @Override
  public final String getPath()
  {
    return getWrappedAttachment().getPath();
  }
  
  @Override
  public final Icon getIcon(CJournalRequest jrequest)
  {
    // Icons, thumbnails and sizes depend on the actual file, so they trigger verification.
    return getVerifiedAttachment().getIcon(jrequest);
  }
  
  @Override
  public final Icon getIcon12()
  {
    return getVerifiedAttachment().getIcon12();
  }
  
  @Override
  public final Icon getThumbnail(CJournalRequest jreq)
  {
    return getVerifiedAttachment().getThumbnail(jreq);
  }

  @Override
  public final String getStyleName()
  {
    return getWrappedAttachment().getStyleName();
  }

  @Override
  public final boolean isImage()
  {
    return getWrappedAttachment().isImage();
  }

  @Override
  public final int getVersion()
  {
    return getVerifiedAttachment().getVersion();
  }

  @Override
  public final long getByteSize()
  {
    return getVerifiedAttachment().getByteSize();
  }

  @Override
  public final String getFormattedSize()
  {
    return getVerifiedAttachment().getFormattedSize();
  }

  @Override
  public final String getFormattedByteSize()
  {
    return getVerifiedAttachment().getFormattedByteSize();
  }

  @Override
  public final FileCollectionStats getDirectorySize()
  {
    // Directory sizes are not supported on this wrapper; every call throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public final String getMimetype()
  {
    return getVerifiedAttachment().getMimetype();
  }
  
  @Override
  public final boolean isWebDAV()
  {
    return getWrappedAttachment().isWebDAV();
  }
  
  @Override
  public final boolean isVersioned()
  {
    // Version, lock and checkout state is read from the verified attachment, since it belongs to
    // the file actually served.
    return getVerifiedAttachment().isVersioned();
  }
  
  @Override
  public final FileIterator getHistory() throws AuthenticationException, FileLoadFailedException
  {
    return getVerifiedAttachment().getHistory();
  }
  
  @Override
  public final boolean isLockSupported()
  {
    return getWrappedAttachment().isLockSupported();
  }
  
  @Override
  public final boolean isLocked()
  {
    return getVerifiedAttachment().isLocked();
  }

  @Override
  public final List<? extends Lock> getLocks()
  {
    return getVerifiedAttachment().getLocks();
  }

  @Override
  public final Lock getFirstLock()
  {
    return getVerifiedAttachment().getFirstLock();
  }
  
  @Override
  public final boolean isVersionControlled()
  {
    return getVerifiedAttachment().isVersionControlled();
  }

  @Override
  public final String getVersionComment()
  {
    return getVerifiedAttachment().getVersionComment();
  }

  @Override
  public final boolean isCheckOutSupported()
  {
    return getWrappedAttachment().isCheckOutSupported();
  }

  @Override
  public final boolean isVersionControlSupported()
  {
    return getWrappedAttachment().isVersionControlSupported();
  }
  
  @Override
  public final boolean isCheckedOut()
  {
    return getVerifiedAttachment().isCheckedOut();
  }
  
  @Override
  public final User getCheckOutOwner()
  {
    return getVerifiedAttachment().getCheckOutOwner();
  }

  @Override
  public final TractionId getEntryTractionId()
  {
    return getWrappedAttachment().getEntryTractionId();
  }

  @Override
  public final boolean isDraft()
  {
    // Entry-level and status flags skip verification; they come from the held attachment's entry
    // data, not from the file.
    return getWrappedAttachment().isDraft();
  }

  @Override
  public final boolean isPublished()
  {
    return getWrappedAttachment().isPublished();
  }
  
  @Override
  public final boolean isHidden()
  {
    return getWrappedAttachment().isHidden();
  }

  @Override
  public final boolean isVisible()
  {
    return getWrappedAttachment().isVisible();
  }  
  
  @Override
  public final boolean isEntryLocked()
  {
    return getWrappedAttachment().isEntryLocked();
  }
  
  @Override
  public final boolean isEntryUnlocked()
  {
    return getWrappedAttachment().isEntryUnlocked();
  }
  
  @Override
  public final boolean isHistoric()
  {
    return getWrappedAttachment().isHistoric();
  }

  @Override
  public final boolean isCurrent()
  {
    return getWrappedAttachment().isCurrent();
  }
  
  @Override
  public final int getStatus()
  {
    return getWrappedAttachment().getStatus();
  }

  @Override
  public final Set<Status> getStatuses()
  {
    return getWrappedAttachment().getStatuses();
  }

  @Override
  public final String getStatusDisplayName()
  {
    return getWrappedAttachment().getStatusDisplayName();
  }

  @Override
  public final TractionId getTractionId()
  {
    // Skips verification. Every replacement reuses the original id, so the value is the same
    // either way.
    return getWrappedAttachment().getTractionId();
  }
  
  @Override
  public final FileData getFileData()
  {
    // Verifies first, so the metadata comes from the attachment that will actually be served.
    FileData metadata = getVerifiedAttachment().getFileData();
    // Read after verification, so this is the metadata for the attachment now held, which may be
    // the replacement.
    FileDataDotText rawFileData = tryToLoadRawFileData();
    if (rawFileData != null)
    {
      // Only the content location is taken from filedata.txt; all other fields keep the verified
      // attachment's values.
      metadata.setContentLocation(rawFileData.getContentLocation());
    }
    return metadata;
  }

  @Override
  public final InputStream getInputStream() throws IOException
  {
    return getVerifiedAttachment().getInputStream();
  }

  @Override
  public final UnifiedSearchResult<? extends Attachment> getUnifiedSearchResult()
  {
    // Precomputed in the constructor; never recomputed after a replacement.
    return unifiedSearchResult;
  }

  @Override
  protected final String getLocalUrlImpl()
  {
    // The local URL comes from the verified attachment, matching getDisplayURL and getDirectURL.
    return getVerifiedAttachment().getLocalURL();
  }

}
