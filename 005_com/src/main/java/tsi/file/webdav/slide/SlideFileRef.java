package tsi.file.webdav.slide;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.file.WebdavFileRef;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.file.AbstractWebdavFileRefImpl;
import core.traction.sdk.file.FileManipulationException;
import core.traction.sdk.file.FileRefImpl;
import core.traction.sdk.file.WebdavFileManipulationException;
import core.traction.sdk.file.WebdavFileRefImplWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.ProcessedXMLResponse;
import org.apache.webdav.lib.methods.WebdavRequestResult;
import org.apache.webdav.lib.methods.WebdavRequestServerException;

import tsi.sdk.Context_;

/**
 * The HTTP(S) WebDAV implementation of {@link FileRef}.
 */
@SuppressWarnings("deprecation")
public final class SlideFileRef
  extends AbstractWebdavFileRefImpl
{
  //--------------------------------------------------------------------------------
  // Static instance creation
  
  /**
   * Retrieves a file reference.  An {@link AuthenticationException} will
   * be thrown if the caller lacks permission to reference anything under the requested URI.
   * 
   * @see #getWebdavFileRef(Context_, String, Set)
   */
  public static final WebdavFileRef getWebdavFileRef(Context_ ctx, String uri)
    throws AuthenticationException, TractionRuntimeException
  {
    Objects.requireNonNull(ctx, "Context");
    Objects.requireNonNull(uri, "URI");
    
    // The permission check runs before any WebDAV resource is created, so an unauthorized caller
    // gets an AuthenticationException without a connection being initialized.
    hasAnyFileRefPermission(ctx, uri);
    
    return new WebdavFileRefImplWrapper(getInstance(ctx, uri));
  }
  
  /**
   * Retrieves a file reference under the given special permissions.  An
   * {@link AuthenticationException} will be thrown if the caller lacks permission to reference
   * anything under the requested URI.
   * 
   * @param specialPermissions
   *        The special permissions to grant in addition to the caller's own.
   * 
   * @see #getWebdavFileRef(Context_, String)
   */
  public static final WebdavFileRef getWebdavFileRef(Context_ ctx, String uri, Set<FilePermission> specialPermissions)
    throws AuthenticationException, TractionRuntimeException
  {
    Objects.requireNonNull(ctx, "Context");
    Objects.requireNonNull(uri, "URI");
    
    // The special permissions count in this check, so a caller can be admitted here only through
    // the extra permissions being granted.
    hasAnyFileRefPermission(ctx, uri, specialPermissions);
    
    return new WebdavFileRefImplWrapper(getInstance(ctx, uri, specialPermissions));
  }
  
  /**
   * Retrieves a file reference with the default special permissions for the given URI.
   */
  public static final SlideFileRef getInstance(Context_ ctx, String uriSpec)
    throws TractionRuntimeException
  {
    Objects.requireNonNull(ctx, "Context");
    Objects.requireNonNull(uriSpec, "URI");
    
    // Callers that pass no explicit permissions get the path-based defaults, for example
    // CREATE_DIRECTORY directly under a project share.
    return getInstance(ctx, uriSpec, getDefaultSpecialPermissions(uriSpec));
  }
  
  /**
   * Determines whether a file resource is viewable.
   * 
   * @param ctx
   *        Used to create the {@link DeferredWebdavResourceWrapper}.
   * @param url
   *        The API-protocol URI.  See {@link DeferredWebdavResourceWrapper#isValid()}
   *        for the forms supported by this method.
   */
  public static final boolean isValid(Context_ ctx, String url)
  {
    return DeferredWebdavResourceWrapper.createInstance(ctx, url).isValid();
  }
  
  /**
   * Returns the special permissions granted by default:
   * <ul>
   *   <li><code>/db/share/{project}/</code>: create directory</li>
   *   <li><code>/db/attachments/</code>: create directory</li>
   * </ul>
   * and none for any other URI.
   */
  private static final Set<FilePermission> getDefaultSpecialPermissions(String uri)
  {
    boolean oneLevelDeepUnderProject;
    final String projectPrefix = "/db/share/";
    // The prefix includes its trailing slash, so "/db/share" itself never matches and gets no
    // special permission from this branch.
    if (uri.startsWith(projectPrefix)) {
      String uriAfterPrefix = uri.substring(projectPrefix.length());
      int nextSlashPos = uriAfterPrefix.indexOf('/');
      // Example: "/db/share/p" and "/db/share/p/" both count as one level deep, while
      // "/db/share/p/docs" does not, because its first slash after the prefix is not the final
      // character.
      oneLevelDeepUnderProject =
          nextSlashPos == -1 || nextSlashPos == uriAfterPrefix.length() - 1;
    }
    else {
      oneLevelDeepUnderProject = false;
    }
    
    if (oneLevelDeepUnderProject) {
      return EnumSet.of(FilePermission.CREATE_DIRECTORY);
    }
    
    // Only the attachments root itself matches, with or without a trailing slash; paths below it
    // fall through to the empty set.
    boolean isAttachmentsDirectory = uri.equals("/db/attachments") || uri.equals("/db/attachments/");
    if (isAttachmentsDirectory) {
      return EnumSet.of(FilePermission.CREATE_DIRECTORY);
    }
    
    // Else, no known special case:
    return EnumSet.noneOf(FilePermission.class);
  }
  
  /**
   * Retrieves a file reference to be used under the requested special permissions.
   * 
   * @param ctx
   *        The context.
   * @param uriSpec
   *        The API-protocol URI.
   * @param specialPermissions
   *        The special permissions to grant in addition to the caller's own.
   */
  public static final SlideFileRef getInstance(Context_ ctx, String uriSpec,
      Set<FilePermission> specialPermissions)
    throws TractionRuntimeException
  {
    Objects.requireNonNull(ctx, "Context");
    Objects.requireNonNull(uriSpec, "URI");
    Objects.requireNonNull(specialPermissions, "special permissions");
    
    URI uri = getHttpURI(uriSpec);
    WebdavResource resource = getWebdavResource(uri, uriSpec, 1);
    return new SlideFileRef(ctx, uriSpec, uri, resource, specialPermissions);
  }
  
  private static final URI getHttpURI(String uriSpec)
  {
    try {
      return DeferredWebdavResourceWrapper.getWebdavConnectionURI(uriSpec);
    }
    catch (URISyntaxException u) {
      throw new TractionRuntimeException("Failed to create the HTTP URI for URI string " + uriSpec, u);
    }
  }
  
  /**
   * Instantiates a WebdavResource object.
   */
  private static final WebdavResource getWebdavResource(URI uri, String requestedUri, int attemptNumber)
    throws SlideResourceCreationException
  {
    try {
      return WebdavResource.createDefaultInstanceInitialized(uri);
    }
    catch (RuntimeException r) {
      Debug.logError(r,
        "An error was encountered while attempting to initialize a slide file reference for "
          + uri);
      throw SlideResourceCreationException.createInstanceForOtherError(r, requestedUri);
    }
  }
  
  //--------------------------------------------------------------------------------

  private final URI uri;
  private final WebdavResource resource;
  private final Set<FilePermission> specialPermissions;
  
  /**
   * Constructs a slide file reference.
   * 
   * @param _uri
   *        The WebDAV connection URI.
   * @param _resource
   *        The Slide resource.
   * @param _specialPermissions
   *        The special permissions.
   */
  private SlideFileRef(Context_ ctx, String uriSpec, URI _uri, WebdavResource _resource,
      Set<FilePermission> _specialPermissions)
  {
    super(ctx, uriSpec);
    
    uri = _uri;
    resource = _resource;
    specialPermissions = _specialPermissions;
  }
  
  @Override
  public final String toString()
  {
    return "[slide file reference " + uri + "] ";
  }
  
  @Override
  protected final void closeImpl()
  {
    // This implementation requires no cleanup:
  }
  
  //------------------------------------------------------------------------------
  // Manipulations
  
  @Override
  public final boolean exists()
  {
    checkClosedReadX();
    
    // Existence is checked afresh through a new deferred wrapper of the API-protocol URI rather
    // than through the cached resource.
    return isValid(ctx, uriSpec);
  }
  
  @Override
  public final SlideClientFile get(CJournalRequest jrequest)
  {
    checkClosedReadX();
    
    // These lookups are run for their effect only and their results are discarded; any exception
    // they throw stops the call before a client file is built.
    AbstractFileInternal.getEntryIdFromFilePath(uriSpec);
    AbstractFileInternal.getProjectFromFilePath(uriSpec, null);
    return SlideClientFile.createInstanceForAllowedResource(ctx, uriSpec, jrequest.isDraftPreviewMode(), null,
        false);
  }
  
  @Override
  public final void put(FileInfo file)
    throws FileManipulationException
  {
    checkClosedWriteX();
    
    try (InputStream input = file.getInputStream()) {
      // A false return is a server-side failure and is reported with the resource's last status;
      // I/O and WebDAV exceptions are reported separately below.
      if (!resource.putMethod(input, file.getByteSize(), file.getContentType())) {
        throw webdavError("Put failed");
      }
      // Cached permissions are dropped after each successful change, since a write can alter what
      // the caller may do with the file.
      expireFilePermissions();
    }
    catch (IOException | WebdavException e) {
      throw webdavError("Put failed", e);
    }
    
    // The upload name is set only after the content is stored, and a failure here is logged rather
    // than thrown, so a successful put is never undone by it.
    try {
      proppatch("uploadname", file.getFilename());
    }
    catch (Exception e) {
      Debug.logWarning(Debug.webdav, e, "Failed to set the upload file name from " + file + " on " + this);
    }
  }
  
  /**
   * Returns false rather than throwing when the server answers with 409 or 405.
   */
  @Override
  public final boolean mkdir()
    throws FileManipulationException
  {
    checkClosedWriteX();
    
    try {
      if (resource.mkcolMethod()) {
        expireFilePermissions();
        return true;
      }
      return false;
    }
    catch (WebdavRequestServerException e) {
      int statusCode = e.getHttpResponseStatusCode();
      
      // Conflict and method-not-allowed are reported as a failed mkdir, not an error:
      if (statusCode == 409 || statusCode == 405) {
        return false;
      }
      
      throw webdavError("mkcol failed", e);
    }
    catch (WebdavException e) {
      throw webdavError("mkcol failed", e);
    }
  }
  
  @Override
  public final void delete()
    throws FileManipulationException
  {
    checkClosedWriteX();
    
    try {
      if (!resource.deleteMethod()) {
        throw webdavError("delete failed");
      }
      expireFilePermissions();
    }
    catch (WebdavException e) {
      throw webdavError("delete failed", e);
    }
  }
  
  /**
   * Renames the current file within its containing directory.
   * <p>
   * If the new name equals the current file name, nothing is moved and another file reference
   * for the same file is returned.
   */
  @Override
  public final FileRef rename(String name)
    throws FileManipulationException
  {
    checkClosedWriteX();
    
    Objects.requireNonNull(name, "new name");
    
    String dest;
    try {
      // The parent URI is expected to end with a slash, because the new name is appended to it
      // directly.
      String containingDirectoryUri = getParentUri();
      if (containingDirectoryUri == null) {
        // The destination is built from the parent URI, so it's needed here.
        throw new FileManipulationException("Cannot rename " + uriSpec + " to " + name);
      }
      
      // Comparing against the last path segment lets a same-name rename skip the MOVE, which would
      // otherwise target the file itself.
      if (name.equals(JavaFileUtil.stripPath(uriSpec))) {
        Debug.logWarning("Ignoring no-op rename requested for " + uriSpec);
        return new WebdavFileRefImplWrapper(this);
      }
      
      dest = containingDirectoryUri + name;
      // The destination is URL-encoded, and false asks the server not to overwrite an existing
      // resource of that name.
      if (!resource.moveMethod(UrlUtil.getUrlEncoding(dest), false)) {
        throw webdavError("rename failed");
      }
      expireFilePermissions();
    }
    catch (WebdavException e) {
      throw webdavError("rename (" + uriSpec + " to " + name + ") failed", e);
    }
    
    // The MOVE has already succeeded at this point, so a failure here only means the new reference
    // could not be built.
    try {
      // The new reference gets the default special permissions for its new path, not the ones held
      // by this reference.
      return new WebdavFileRefImplWrapper(getInstance(ctx, dest));
    }
    catch (TractionRuntimeException t) {
      throw webdavError(
        "The rename operation appeared to complete successfully, but there was an error attempting to retrieve a reference to the file at its new location, "
          + dest, t);
    }
  }
  
  /**
   * Moves the source file to this location: directly if it is another Slide file, otherwise
   * by copying and then deleting it.
   */
  @Override
  public final void moveFrom(FileRefImpl sourceFile)
    throws FileManipulationException
  {
    checkClosedWriteX();
    
    // A Slide source can be moved with a single server-side MOVE; any other source has to be
    // copied through this reference and then deleted.
    if (sourceFile instanceof SlideFileRef) {
      moveOtherSlideFileFrom((SlideFileRef) sourceFile);
    }
    else {
      moveByCopyingAndDeleting(sourceFile);
    }
  }
  
  @Override
  public final void lock(int timeoutSeconds)
    throws FileManipulationException
  {
    checkClosedWriteX();

    try {
      // The lock owner is recorded as the user's numeric id, which is the same form unlock sends
      // back.
      if (resource.lockMethod(String.valueOf(ctx.getUser().getId()), timeoutSeconds)) {
        expireFilePermissions();
        return;
      }
      throw webdavError("lock failed");
    }
    catch (WebdavException e) {
      throw webdavError("lock failed", e);
    }
  }
  
  @Override
  public final void unlock(boolean steal)
    throws FileManipulationException
  {
    checkClosedWriteX();
    
    try {
      URI actualURI = DeferredWebdavResourceWrapper.getWebdavConnectionURI(uriSpec);
      
      // Unlock through a resource for the actual connection URI if this one points elsewhere.
      WebdavResource unlockResource = resource;
      
      // The resource may have been opened at a different URI than the one the API-protocol URI now
      // resolves to; the unlock is sent to the resolved one, reusing the same client.
      if (!unlockResource.getURI().equals(actualURI)) {
        unlockResource = WebdavResource.createInstance(resource.getClient(), actualURI);
      }
      
      String unlockAsUser = String.valueOf(ctx.getUser().getId());
      if (steal) {
        // When stealing, unlock as the owner of the current lock.
        try {
          // The owner is used only when there is exactly one lock; with none, or if the lookup
          // fails, the unlock is sent as the current user.
          Lock lock = Iterables.getOnlyElement(get().getLocks(), null);
          if (lock != null) {
            unlockAsUser = String.valueOf(lock.getOwner().getId());
          }
        }
        catch (Exception e) {
          Debug.logWarning(Debug.webdav, e, "Could not determine lock owner");
        }
      }
      
      if (!unlockResource.unlockMethod(unlockAsUser)) {
        throw webdavError("unlock failed");
      }
      expireFilePermissions();
    }
    catch (URISyntaxException | WebdavException e) {
      throw webdavError("unlock failed", e);
    }
  }
  
  @Override
  public final void checkin(String checkinComment)
    throws FileManipulationException
  {
    checkClosedWriteX();
    
    try {
      // The checkin comment is stored as the 'comment' property before checking in.
      if (checkinComment != null) {
        proppatch("comment", checkinComment);
      }
    }
    catch (FileManipulationException e) {
      Debug.logWarning(Debug.webdav, e, "pre-checkin proppatch failed");
    }
    
    try {
      resource.checkinMethod();
      expireFilePermissions();
    }
    catch (WebdavException e) {
      throw webdavError("checkin failed", e);
    }
  }
  
  @Override
  public final void checkout()
    throws FileManipulationException
  {
    checkClosedWriteX();
    
    try {
      resource.checkoutMethod();
      expireFilePermissions();
    }
    catch (WebdavException e) {
      throw webdavError("checkout failed", e);
    }
  }
  
  @Override
  public final void uncheckout()
    throws FileManipulationException
  {
    checkClosedWriteX();
    
    try {
      resource.uncheckoutMethod();
      expireFilePermissions();
    }
    catch (WebdavException e) {
      throw webdavError("uncheckout failed", e);
    }
  }
  
  @Override
  public final void proppatch(String name, String value)
    throws FileManipulationException
  {
    checkClosedWriteX();
    
    try {
      boolean action = true;
      // A null value removes the property instead of setting it; the empty string only fills the
      // required argument.
      if (value == null) {
        value = "";
        action = false;
      }
      
      // Properties are written in the DAV: namespace, and ampersands in the value are escaped so
      // the request body stays valid XML.
      if (!resource.proppatchMethod(new PropertyName("DAV:", name),
        HtmlUtil.escapeAmps(value),
        action)) {
        throw webdavError("proppatch failed");
      }
      expireFilePermissions();
    }
    catch (WebdavException e) {
      throw webdavError("proppatch failed", e);
    }
  }
  
  @Override
  public final void updateDescription(String value)
    throws FileManipulationException
  {
    proppatch("description", value);
  }
  
  @Override
  public final void versionControl()
    throws FileManipulationException
  {
    checkClosedWriteX();
    
    try {
      resource.versionControlMethod(null);
      expireFilePermissions();
    }
    catch (WebdavException e) {
      throw webdavError("Version control failed", e);
    }
  }
  
  @Override
  public final void search(String xml)
    throws FileManipulationException
  {
    checkClosedReadX();
    
    try {
      WebdavRequestResult<ProcessedXMLResponse> result = resource.search(xml);
      
      // The results are only written to the WebDAV debug log and nothing is returned.
      Debug.webdav.println("----------------------------------------------------------------------");
      Debug.webdav.println("statusCode: ", result.getResponseStatusCode());
      ProcessedXMLResponse searchResults = result.get();
      for (String url : searchResults.getResponseUrls()) {
        Debug.webdav.println("url: ", url);
        for (Property p : searchResults.getResponsePropertiesForPath(url)) {
          Debug.webdav.println(p.getName(), " = ", p.getPropertyAsString());
        }
      }
      Debug.webdav.println("----------------------------------------------------------------------");
    }
    catch (Exception e) {
      // Every failure, including one while processing the response, is reported as a search
      // failure carrying only the message text.
      throw new FileManipulationException("Search failed: " + e.getMessage());
    }
  }
  
  //------------------------------------------------------------------------
  // Moves
  
  // Move into this location from another file: copy the directory structure or the file
  // contents, then delete the source.
  public final void moveByCopyingAndDeleting(FileRefImpl sourceFile)
    throws FileManipulationException, TractionRuntimeException
  {
    checkClosedWriteX();
    
    File sourceObj = sourceFile.get();
    
    // A directory source has its structure copied; a plain file has its content and metadata put
    // through this reference.
    if (sourceObj.isDirectory()) {
      copyDirectoryStructure(sourceObj);
    }
    else {
      try {
        put(sourceObj);
      }
      catch (Exception e) {
        throw webdavError("move (" + sourceFile.getUri() + " to " + uriSpec + ") failed", e);
      }
    }
    
    // The source is deleted only after the copy has succeeded, so a failed copy leaves the
    // original in place.
    try {
      sourceFile.delete();
      // Move complete.
    }
    catch (Exception e) {
      Debug.logWarning(Debug.webdav, e,
        "The file " + sourceFile.getUri()
          + " should have been able to have been deleted after having been copied to the new location "
          + uriSpec + " for this move operation, but it failed unexpectedly");
      // This is unchecked rather than a FileManipulationException, so callers can tell that the
      // copy exists at both locations.
      throw new TractionRuntimeException(
        "The file was copied, but the original file could not be deleted.", e);
    }
  }
  
  public final void moveOtherSlideFileFrom(SlideFileRef sourceFile)
    throws FileManipulationException
  {
    checkClosedWriteX();

    String dest = getUri();
    try {
      if (!sourceFile.resource.moveMethod(UrlUtil.getUrlEncoding(dest), false)) {
        throw sourceFile.webdavErrorFromLastResponse("move failed");
      }
      // Both ends changed, so the cached permissions of the destination and of the source are
      // dropped.
      expireFilePermissions();
      sourceFile.expireFilePermissions();
    }
    catch (WebdavException e) {
      throw webdavError("move (" + sourceFile.getUri() + " to " + uriSpec + ") failed", e);
    }
  }
  
  //------------------------------------------------------------------------
  // Access to permissions applicable to this file resource
  
  /**
   * Combines the special permissions of this reference with the inherited file permissions.
   */
  @Override
  protected final FilePermissions getInitFilePermissions()
  {
    // The special permissions are added to the inherited ones; they can grant more but never take
    // anything away.
    return FilePermission.either(
      FilePermission.forSet(specialPermissions),
      super.getInitFilePermissions());
  }
  
  //------------------------------------------------------------------------
  // Error handling
  
  private final FileManipulationException webdavError(String msg, Exception e)
  {
    Debug.logWarning(Debug.webdav, e, msg);
    
    // The exception text goes into the message, and the status code comes from the resource's last
    // response.
    return webdavError(msg + ": " + e);
  }
  
  private final FileManipulationException webdavError(String msg)
  {
    return webdavError(msg + " " + resource.getLastStatusMessage(), resource.getLastStatusCode());
  }
  
  private final FileManipulationException webdavError(String fullMessage, int statusCode)
  {
    return new WebdavFileManipulationException(fullMessage, statusCode);
  }
  
  /**
   * Builds a {@link WebdavFileManipulationException} from the first response of the last
   * request if it returned a multistatus (207).  Otherwise, or if there were no responses,
   * the error is built from the resource's last status.
   */
  private final FileManipulationException webdavErrorFromLastResponse(String fallback)
  {
    // A 207 multistatus hides the real failure in its individual responses, so the first one
    // supplies the message and code.
    if (resource.getLastStatusCode() == 207) {
      List<? extends ResponseEntity> resps = resource.getAllResponses();
      if (!CollectionsUtil.isNullOrEmpty(resps)) {
        ResponseEntity ent = resps.getFirst();
        return new WebdavFileManipulationException(ent.getStatusMessage(), ent.getStatusCode());
      }
    }
    return webdavError(fallback);
  }
  
}
