package core.traction.sdk;

import com.google.common.base.Suppliers;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.AbstractIconFile;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.AbstractFileType;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.security.DescribeFilePermission;
import core.traction.sdk.util.ProxyEntryUtil;
import core.traction.sdk.view.FileViewMetadataManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Objects;
import java.util.function.Supplier;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.view.URLgen;

/**
 * Contains implementation related to {@link AbstractFile} shared by its file implementations.
 */
public abstract class AbstractFileInternal extends AbstractFile
{
  private final Supplier<TractionId> descriptionEntryId;
  /**
   * Memoized because the document ID, display ID and type all come from the same lookup.
   */
  private final Supplier<AbstractFileType.FileDocumentId> fileDocumentId = Suppliers.memoize(this::loadFileDocumentId);

  private FileViewMetadataManager.DirectoryListingJSONRenderRequest currentListingJSONRenderRequest;

  // === Public ====================================================================================================

  /**
   * Gets the Project named in a file path beginning with "/db/attachments/", "/db/share/" or "/share/".
   *
   * @param remainder If non-null, receives the part of the path after the Project part.
   * @return the Project, or null if the path does not begin with one of these prefixes
   */
  public static final Project_ getProjectFromFilePath (String fileurl, StringBuilder remainder)
  {
    if (fileurl == null)
    {
      return null;
    }
    
    if (fileurl.startsWith("/db/attachments/"))
    {
      return getProject(fileurl.substring("/db/attachments/".length()), remainder);
    }
    if (fileurl.startsWith("/db/share/"))
    {
      return getProject(fileurl.substring("/db/share/".length()), remainder);
    }
    if (fileurl.startsWith("/share/"))
    {
      return getProject(fileurl.substring("/share/".length()), remainder);
    }
    
    return null;
  }
  
  /**
   * For a valid entry file path (e.g. "/db/attachments/.../..."), returns the ID of the entry (not the attachment).
   * Returns null if there is not a valid ID.
   */
  public static final TractionId_ getEntryIdFromFilePath (String fileurl)
  {
    if (fileurl != null && fileurl.startsWith("/db/attachments/"))
    {
      return getEntry(fileurl.substring("/db/attachments/".length()));
    }
    else
    {
      return null;
    }
  }
  
  /**
   * For a valid attachment file path (e.g. "/db/attachments/.../.../..."), returns the ID of the attachment.
   * Returns null if there is not a valid attachment ID.
   */
  public static final TractionId_ getAttachmentIdFromAttachmentPath (String fileurl)
  {
    if (fileurl != null && fileurl.startsWith("/db/attachments/"))
    {
      return getAttachmentId(fileurl.substring("/db/attachments/".length()));
    }
    else
    {
      return null;
    }
  }
  
  /**
   * For a valid entry file path (e.g. "/db/attachments/.../...(/a)?"), returns the ID of the entry/attachment, if present.
   * Returns null if there is not a valid ID.
   * 
   * @param remainder The part of the file path that is not part of the TractionId and can not be parsed by this implementation.
   * 
   * @see #getProjectFromFilePath(String, StringBuilder)
   */
  public static final TractionId_ getTractionIdFromFilePath (String fileurl, StringBuilder remainder)
  {
    if (fileurl != null && fileurl.startsWith("/db/attachments/"))
    {
      return getTractionId(fileurl.substring("/db/attachments/".length()), remainder);
    }
    else
    {
      return null;
    }
  }

  /**
   * Gets the Project with the given ID/alias from a URL path part.
   */
  public static final Project_ getProject (String urlpart)
  {
    return getProject(urlpart, null);
  }
  
  /**
   * Gets the Project with the given ID/alias from a URL path part.
   * @param remainder If non-null, receives the part of the URL after the Project part.
   */
  public static final Project_ getProject (String urlPart, StringBuilder remainder)
  {
    // Without a slash the whole part is the project name and remainder stays untouched.
    final int slash = urlPart.indexOf('/');
    final String pname;
    
    if (slash != -1)
    {
      pname = urlPart.substring(0, slash);
      
      if (remainder != null)
      {
        remainder.append(urlPart.substring(slash));
      }
    }
    else
    {
      pname = urlPart;
    }
    
    return Engine.atoms.getProjectFromIdOrName(pname);
  }

  /**
   * Gets Traction ID of the entry (not the attachment) with the given IDs from a URL path part.
   */
  public static final TractionId_ getEntry (String urlpart)
  {
    final TractionId_ id = getTractionId(urlpart, null);
    // Strips any attachment part so the result always names the entry itself.
    return id != null ? (TractionId_)id.removeItem() : null;
  }

  /**
   * Gets the Traction ID of the attachment with the given IDs from a URL path part, or null if that part does not identify an attachment.
   */
  public static final TractionId_ getAttachmentId (String urlpart)
  {
    TractionId_ id = getTractionId(urlpart, null);
    
    if (id == null)
    {
      return null;
    }
    
    // type 2 identifies an attachment
    if (id.getType() != 2)
    {
      id = null;
    }
    
    return id;
  }

  /**
   * Retrieves the TractionId identified by a URL path part.
   * @param remainder If non-null, receives the part of the URL after the TractionId.
   */
  public static final TractionId_ getTractionId (String urlPart, StringBuilder remainder)
  {
    // Expects "project/entry[/item[/rest]]". For example "P/12/3/x" gives project "P", entry 12,
    // item 3 and remainder "/x"; "P/12" gives entry 12 with no item.
    final int s = urlPart.indexOf('/');
    
    if (s == -1)
    {
      return null;
    }
    
    int ss = urlPart.indexOf('/', s + 1);
    final String istr;
    String rem;
    
    if (ss == -1)
    {
      // With no second slash, the entry part runs to the end of the string.
      ss = urlPart.length();
    }
    
    final int sss = urlPart.indexOf('/', ss + 1);
    
    final String pstr = urlPart.substring(0, s);
    final String estr = urlPart.substring(s + 1, ss);
    
    if (sss != -1)
    {
      istr = urlPart.substring(ss + 1, sss);
    }
    else if (ss < urlPart.length())
    {
      istr = urlPart.substring(ss + 1);
    }
    else
    {
      istr = "";
    }
    
    // A non-numeric entry part yields -1, so the path has no valid ID.
    final int entry = NativeTypeConversion.string2int(estr, -1);
    
    if (entry == -1)
    {
      return null;
    }
    
    final Project_ proj = Engine.atoms.getProjectFromIdOrName(pstr);
    
    if (!proj.isValid())
    {
      return null;
    }
    
    final int id = NativeTypeConversion.string2int(istr, -1);
    
    if (id == -1)
    {
      // no attachment ID: the remainder is everything after the folder that follows the entry ID
      // (e.g. the path below its share folder), unless it is just a slash
      if (remainder != null && sss != -1)
      {
        rem = urlPart.substring(sss);

        if (!rem.equals("/"))
        {
          remainder.append(rem);
        }
      }

      return proj.getEntryId(entry);
    }
    else
    {
      if (remainder != null && sss != -1)
      {
        // An item was parsed; a remainder exists only when a slash follows the item.
        rem = urlPart.substring(sss);

        if (!rem.equals("/"))
        {
          remainder.append(urlPart.substring(sss));
        }
      }

      return proj.getAttachmentId(entry, id);
    }
  }

  /**
   * Computes the "aggregate" status--the union of statuses--of the revisions of an entry relative to a file. A readable
   * revision is included if <code>attachId</code> is null or the revision has that attachment.
   * 
   * @param entryId
   *          The ID of the Entry to include
   * @param attachId
   *          The ID of the Attachment to include
   * @param context
   *          The context
   * @return The aggregated status as flags
   */
  public static final int getFileStatus (TractionId entryId, final TractionId attachId, final Context context)
  {
    // Without an entry ID, an attachment ID (type 2) is needed to find the history; otherwise no
    // status is computed and 0 is returned.
    if (entryId == null && (attachId == null || attachId.getType() != 2))
    {
      return 0;
    }
    
    // start with the restrictive statuses, each replaced once a revision shows the opposite status
    int ret = Status.DRAFT.getBitmask() | Status.HIDDEN.getBitmask() | Status.LOCKED.getBitmask() | Status.HISTORIC.getBitmask();
    
    if (entryId == null)
    {
      entryId = attachId;
    }
    
    final TractionId_ original = (TractionId_) entryId.getOriginal();
    // The request is copied so the raw-history read cannot change the context's default request.
    final JournalRequest_ jreq = (JournalRequest_)context.getDefaultJournalRequest().copy();
    final TractionSecurityManager security = context.getSecurityManager();
    
    try
    {
      final EntryIterator history = Engine.journal.getSdkJournal().getRawHistory(original, jreq);
      
      while (history.hasNext())
      {
        final Entry cur = history.nextEntry();
        
        // Revisions without the requested attachment, or that the current user cannot read, do not
        // contribute to the status.
        if ((attachId != null && !cur.hasAttachment(attachId.getId())) || !security.checkReadQ(cur.getTractionId()))
        {
          continue;
        }
        
        // if the file is published, visible, unlocked or current at all, turn off the respective opposite status
        final int status = cur.getStatus();

        if ((status & Status.PUBLISHED.getBitmask()) != 0)
        {
          ret &= ~Status.DRAFT.getBitmask();
          ret |=  Status.PUBLISHED.getBitmask();
        }

        if ((status & Status.VISIBLE.getBitmask()) != 0)
        {
          ret &= ~Status.HIDDEN.getBitmask();
          ret |=  Status.VISIBLE.getBitmask();
        }

        if ((status & Status.UNLOCKED.getBitmask()) != 0)
        {
          ret &= ~Status.LOCKED.getBitmask();
          ret |=  Status.UNLOCKED.getBitmask();
        }

        if ((status & Status.CURRENT.getBitmask()) != 0)
        {
          ret &= ~Status.HISTORIC.getBitmask();
          ret |=  Status.CURRENT.getBitmask();
        }
      }

      // if the file is still hidden, it overrides the draft state
      if (Status.HIDDEN.isInStatus(ret))
      {
        ret &= ~Status.DRAFT.getBitmask();
      }
    }
    catch (RuntimeException e)
    {
      Debug.logError(e, "Unexpected error determining status of " + entryId + " / " + attachId);
    }
    
    return ret;
  }
  
  public AbstractFileInternal (Context_ ctx, SearchResult<?> searchResult)
  {
    super(ctx, searchResult);
    
    // Memoized so the description entry ID is looked up at most once per file object; a failed
    // lookup is cached as null.
    descriptionEntryId = Suppliers.memoize(this::loadDescriptionEntryId);
  }

  /**
   * Type-checked method for this file's {@link Context}.
   */
  
  protected final Context_ ctx ()
  {
    return (Context_) getContext();
  }
  
  @Override
  public final String getDocumentId ()
  {
    return fileDocumentId.get().getId();
  }
  
  @Override
  public final String getDocumentDisplayId ()
  {
    return fileDocumentId.get().getDisplayId(ctx());
  }
  
  @Override
  public final DocumentType getDocumentType ()
  {
    return fileDocumentId.get().getType();
  }

  @Override
  public final Entry getEntry (CJournalRequest jrequest) throws AuthenticationException, JournalException
  {
    TractionId id = getEntryTractionId();
    
    if (id == null)
    {
      return null;
    }
    
    return getContext().getJournal().getEntry(id, jrequest);
  }
  
  @Override
  public final boolean hasDescriptionEntry ()
  {
    if (getDescriptionEntryId() == null)
    {
      return false;
    }
    
    return true;
  }
  
  @Override
  public final Entry getDescriptionEntry (CJournalRequest jrequest) throws AuthenticationException, JournalException
  {
    // No description entry, or its ID could not be loaded. See hasDescriptionEntry.
    final TractionId descriptionEntryId = getDescriptionEntryId();
    
    if (descriptionEntryId == null)
    {
      return null;
    }
    
    return getContext().getJournal().getEntry(descriptionEntryId, jrequest);
  }

  @Override
  public final void writeMetadataJSON (PrintWriter out) throws IOException
  {
    FileViewMetadataManager.getInstance().writeJSON(this, out);
  }

  @Override
  public final String getMetadataJSON ()
  {
    return FileViewMetadataManager.getInstance().getJSON(this);
  }

  @Override
  protected final boolean checkDescribeQ ()
  {
    return DescribeFilePermission.checkQ(ctx(), this);
  }

  /**
   * @return the memoized TractionId of the Entry describing this file, or null if there is none or it could not be loaded
   */
  protected final TractionId getDescriptionEntryId ()
  {
    return descriptionEntryId.get();
  }
  
  /**
   * Builds the local URL of this file; only called when the Context may use local file URLs.
   */
  
  protected abstract String getLocalUrlImpl ();
  
  @Override
  public final String getLocalURL ()
  {
    // Local URLs are only built when the context allows them; otherwise the call is forbidden
    // rather than returning null.
    if (ctx().canUseLocalFileUrls())
    {
      return getLocalUrlImpl();
    }
    else
    {
      throw new ForbiddenException();
    }
  }
  
  public final Icon getImageWithoutLoadingIfPossible (CJournalRequest jrequest, Dimensions<Integer> dimensions)
  {
    if (dimensions == null)
    {
      return getImage(jrequest);
    }
    else
    {
      // With dimensions given, an icon file that delegates to this file is used instead of loading
      // the image.
      final IconFile iconFile = createNoLoadingIconFile(dimensions);
      return iconFile.getIcon(jrequest);
    }
  }

  /**
   * Set the {@link FileViewMetadataManager.DirectoryListingJSONRenderRequest} of the directory listing this file
   * is currently being rendered for.
   *
   * @param request
   */
  public final void setCurrentDirectoryListingJSONRenderRequest (FileViewMetadataManager.DirectoryListingJSONRenderRequest request)
  {
    currentListingJSONRenderRequest = request;
  }

  /**
   * Returns the request set by {@link #setCurrentDirectoryListingJSONRenderRequest(FileViewMetadataManager.DirectoryListingJSONRenderRequest)}.
   *
   * @see #setCurrentDirectoryListingJSONRenderRequest(FileViewMetadataManager.DirectoryListingJSONRenderRequest)
   */
  public final FileViewMetadataManager.DirectoryListingJSONRenderRequest getCurrentDirectoryListingJSONRenderRequest () { return currentListingJSONRenderRequest; }

  /**
   * If this returns true, this file's metadata may be cached for use with its children. False by default.
   */
  public boolean shouldUseFileMetadataCacheForChildren ()
  {
    return false;
  }

  /**
   * Returns the full permissions if extended details are wanted, otherwise only the default permission set.
   *
   * @param includeExtendedDetails whether the full {@link FilePermissions} should be returned.
   */
  public final FilePermissions getPermissionsForMetadata (boolean includeExtendedDetails)
  {
    // Without extended details only the default permission set is exposed in metadata.
    return includeExtendedDetails ? getPermissions() : FilePermission.forSet(getDefaultPermissions(false));
  }
  
  public String getBaseDisplayURL ()
  {
    if (isDirectory())
    {
      return getDisplayURL(null);
    }
    else
    {
      return null;
    }
  }
  
  public String getBaseDetailsURL ()
  {
    if (isDirectory())
    {
      // Fully-qualify mode 0 is set on the current generator before building the URL; the same
      // holds for the child and subdirectory URLs below.
      final TractionUrlGenerator urlgen = getContext().getCurrentScope().getCurrentUrlGenerator().setFullyQualifyMode(0);
      return urlgen.fileDetails(this);
    }
    else
    {
      return null;
    }
  }

  public String getBaseChildURL ()
  {
    if (isDirectory())
    {
      final URLgen urlgen = (URLgen) getContext().getCurrentScope().getCurrentUrlGenerator().setFullyQualifyMode(0);
      return urlgen.getBaseChildURL(this);
    }
    
    return null;
  }

  public String getBaseSubdirectoryURL ()
  {
    if (isDirectory())
    {
      final URLgen urlgen = (URLgen) getContext().getCurrentScope().getCurrentUrlGenerator().setFullyQualifyMode(0);
      return urlgen.file(this);
    }
    
    return null;
  }

  // === Private ====================================================================================================

  private final AbstractFileType.FileDocumentId loadFileDocumentId ()
  {
    return AbstractFileType.getDocumentIdForAnyFile(this);
  }

  private final TractionId loadDescriptionEntryId ()
  {
    try
    {
      return ProxyEntryUtil.getDescriptionEntry(this);
    }
    catch (Exception e)
    {
      Debug.logError(e, "Failed to load description entry ID for " + this);
    }

    return null;
  }

  // === Inner ======================================================================================================

  protected IconFile createNoLoadingIconFile (Dimensions<Integer> dimensions)
  {
    return new NoLoadingIconFile(dimensions);
  }

  /**
   * Icon file that delegates everything to the enclosing file.
   */
  
  private final class NoLoadingIconFile extends AbstractIconFile
  {  
    // === Public ====================================================================================================

    public NoLoadingIconFile (Dimensions<Integer> preferredDimensions)
    {
      super(preferredDimensions);
    }

    @Override
    public final boolean equals (Object other)
    {
      if (!(other instanceof NoLoadingIconFile))
      {
        return false;
      }
      
      // Two icon files are equal when they wrap equal files, regardless of preferred dimensions,
      // which matches hashCode using only the file.
      if (file().equals(((NoLoadingIconFile)other).file()))
      {
        return true;
      }
      
      return false;
    }
    
    @Override
    public final int hashCode ()
    {
      return Objects.hash(AbstractFileInternal.this);
    }

    @Override
    protected final boolean isUnderlyingFileValid ()
    {
      return AbstractFileInternal.this.isValid();
    }

    // === Overrides / Implementations ===============================================================================
    
    @Override
    public final String getURL (TractionUrlGenerator urlgen)
    {
      return file().getEmbeddingURL(urlgen);
    }

    @Override
    public final String getDirectURL (TractionUrlGenerator urlgen)
    {
      return file().getDirectURL(urlgen);
    }

    @Override
    public final String getEmbeddingURL (TractionUrlGenerator urlgen)
    {
      return file().getEmbeddingURL(urlgen);
    }
    
    @Override
    public final Icon.ImageResourceType getImageResourceType ()
    {
      return Icon.ImageResourceType.CONTENT;
    }
    
    @Override
    public final String toDebugString ()
    {
      StringBuilder ret = new StringBuilder();
      
      ret.append(getClass().getSimpleName());
      ret.append(":{");
      ret.append(AbstractFileInternal.this);
      Dimensions<Integer> originalDimensions = getOriginalDimensions();
      if (originalDimensions != null)
      {
        ret.append(" (");
        ret.append(originalDimensions);
        ret.append(")");
      }
      ret.append("}");
      
      return ret.toString();
    }

    @Override
    public final InputStream getInputStream() throws IOException
    {
      return file().getInputStream();
    }

    @Override
    public final String getFilename()
    {
      return file().getFilename();
    }

    @Override
    public final String getContentType()
    {
      return file().getContentType();
    }

    @Override
    public final long getByteSize()
    {
      return file().getByteSize();
    }

    @Override
    public final Date getLastModified()
    {
      return file().getLastModified();
    }

    @Override
    public final String getLocalURL()
    {
      return file().getLocalURL();
    }

    // === Private ===================================================================================================
    
    private final AbstractFileInternal file ()
    {
      return AbstractFileInternal.this;
    }
  }
}
