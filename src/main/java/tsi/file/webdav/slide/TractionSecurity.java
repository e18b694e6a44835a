/*
 * Implements Slide's Security interface, sending checks for TractionPermission actions to the
 * subclass method hasPermission(String, TractionUser, TractionPermission) and allowing every other
 * action only on a fixed set of top-level collection URIs. Grant, deny, revoke and set calls
 * accept their input and change nothing, and role queries report no roles. Static methods also tie
 * a local file to a request. startFileUpload puts the file in the context's shared data and counts
 * its path in PENDING_FILE_UPLOADS, and getFileUploadHeaderValue encrypts that path for a request
 * header. On the receiving side, getLocalFile decrypts the header and returns the file only while
 * its path is still counted; finishFileUpload, or closing the Resource from openFileUpload,
 * releases the count.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.slide.common.Namespace;
import org.apache.slide.common.NamespaceConfig;
import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.SlideToken;
import org.apache.slide.security.AccessDeniedException;
import org.apache.slide.security.NodePermission;
import org.apache.slide.security.Security;
import org.apache.slide.structure.ActionNode;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;
import org.apache.slide.structure.SubjectNode;

import tsi.sdk.Context_;
import tsi.util.Crypt;

public abstract class TractionSecurity implements Security {

  /**
   * Header whose value comes from getFileUploadHeaderValue and is read back by getLocalFile.
   */
  public static final String FILE_UPLOAD_HEADER_NAME = "X-Traction-LocalFileUpload";
  /**
   * Key under which the context's shared data holds the File being uploaded, so each context has
   * at most one registered file at a time.
   */
  private static final String SHARED_KEY_FILE_UPLOAD = "__put_local_file";

  /** Paths of the local files currently registered for upload, with their registration count. */
  private static final ConcurrentMap<String, Integer> PENDING_FILE_UPLOADS = new ConcurrentHashMap<>();

  /**
   * Registers the file as startFileUpload does and returns a Resource whose close runs
   * finishFileUpload, so a try-with-resources block releases the registration even when it throws.
   * A null file is rejected here, while startFileUpload accepts one.
   */
  public static final Resource openFileUpload(Context_ ctx, File file) {
    Objects.requireNonNull(file, "file");
    startFileUpload(ctx, file);
    return ResourceUtil.createResourceWithTaskOnClose(() -> finishFileUpload(ctx));
  }

  /**
   * Registers the local file to upload in the context's shared data.
   */
  public static final void startFileUpload(Context_ ctx, File file) {
    // The previous file is read before it is overwritten so its count can be released after the
    // new one is added; registering the same path twice in a row goes 1 to 2 to 1, so the path
    // never leaves the map in between.
    File previous = ctx.getSharedData().get(SHARED_KEY_FILE_UPLOAD, File.class);
    ctx.getSharedData().put(SHARED_KEY_FILE_UPLOAD, file);
    // A null file is stored but not counted, so only the previous file's count, if any, changes.
    if (file != null)
      PENDING_FILE_UPLOADS.merge(file.getPath(), 1, Integer::sum);
    if (previous != null)
      releasePendingFileUpload(previous);
  }

  /**
   * Removes the registered local file from the context's shared data.
   */
  public static final void finishFileUpload(Context_ ctx) {
    // The file is read before its entry is removed so its path count can be decremented
    // afterwards.
    File file = ctx.getSharedData().get(SHARED_KEY_FILE_UPLOAD, File.class);
    ctx.getSharedData().remove(SHARED_KEY_FILE_UPLOAD, File.class);
    if (file != null)
      releasePendingFileUpload(file);
  }

  private static void releasePendingFileUpload(File file) {
    // Returning null from computeIfPresent deletes the mapping, so the entry disappears instead of
    // reaching zero: a count of 2 becomes 1, and a count of 1 removes the path. Paths not in the
    // map are left untouched.
    PENDING_FILE_UPLOADS.computeIfPresent(file.getPath(), (p, n) -> n > 1 ? n - 1 : null);
  }

  /**
   * Returns null when no file is registered, so callers can leave the header out; otherwise
   * returns the path encrypted with Crypt.license_encrypt, which getLocalFile reverses with
   * Crypt.license_decrypt.
   */
  public static final String getFileUploadHeaderValue(Context_ ctx) {
    File uploadFile = ctx.getSharedData().get(SHARED_KEY_FILE_UPLOAD, File.class);
    if (uploadFile == null)
      return null;
    return Crypt.license_encrypt(uploadFile.getPath());
  }

  /**
   * Set by init together with namespaceConfig.
   */
  protected Namespace namespace;

  protected NamespaceConfig namespaceConfig;

  public void init(Namespace namespace, NamespaceConfig namespaceConfig) {
    this.namespace = namespace;
    this.namespaceConfig = namespaceConfig;
  }

  /**
   * Turns ObjectNotFoundException into AccessDeniedException with a null subject URI, so callers
   * see a missing object as a denial.
   */
  public void checkCredentials(
    SlideToken token,
    ObjectNode object,
    ActionNode action)
      throws ServiceAccessException,
          AccessDeniedException {
    try {
      checkPermission(token, object, action);
    }
    catch (ObjectNotFoundException e) {
      throw new AccessDeniedException(object.getUri(), null, action.getUri());
    }
  }

  @Deprecated
  public void checkPermission(
    ObjectNode object,
    SubjectNode subject,
    ActionNode action)
      throws ServiceAccessException,
          AccessDeniedException,
          ObjectNotFoundException {
    // The deprecated subject-based check; the exception carries the URIs of the object, the
    // subject and the action.
    if (!hasPermission(object, subject, action)) {
      throw new AccessDeniedException(object.getUri(), subject.getUri(), action.getUri());
    }
  }

  public void checkPermission(
    SlideToken token,
    ObjectNode object,
    ActionNode action)
      throws ServiceAccessException,
          AccessDeniedException,
          ObjectNotFoundException {
    // The subject URI in the exception comes from calling getPrincipal again, which builds a new
    // TractionUser.
    if (!hasPermission(token, object, action))
      throw new AccessDeniedException(object.getUri(), getPrincipal(token).getUri(), action.getUri());
  }

  @Override
  @Deprecated
  public boolean hasPermission(
    ObjectNode object,
    SubjectNode subject,
    ActionNode action)
      throws ServiceAccessException,
          ObjectNotFoundException {
    // The subject is cast to TractionUser here, so passing any other SubjectNode with a
    // TractionPermission throws ClassCastException.
    if (action instanceof TractionPermission)
      return hasPermission(object.getUri(), (TractionUser)subject, (TractionPermission)action);

    // Other actions are only allowed on the fixed top-level collections
    String objectUri = object.getUri();
    // Matching is by exact string, so for a non-Traction action "/users" is allowed while
    // "/users/5" and "/files/" are denied.
    if (objectUri.equals("/")
      || objectUri.equals("/users")
      || objectUri.equals("/actions")
      || objectUri.equals("/files")
      || objectUri.equals("/files/share")
      || objectUri.equals("/files/attachments")
      || objectUri.equals("/test")
      || objectUri.equals("/share")
      || objectUri.equals("/attachments")
      || objectUri.equals("/history")
      || objectUri.equals("/workspace")
      || objectUri.equals("/workingresource"))
      return true;
    return false;
  }

  /**
   * Subclasses decide per URI; the user's wrapped Traction user may be null when the principal
   * could not be resolved.
   */
  public abstract boolean hasPermission(String objectUri, TractionUser user, TractionPermission action) throws ObjectNotFoundException;

  public boolean hasPermission(
    SlideToken token,
    ObjectNode object,
    ActionNode action)
      throws ServiceAccessException,
          ObjectNotFoundException {
    // getPrincipal here returns a TractionUser, so the TractionPermission branch of the deprecated
    // overload can cast it.
    return hasPermission(object, (SubjectNode)getPrincipal(token), action);
  }

  public Enumeration enumeratePermissions(SlideToken token, ObjectNode object)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {
    return enumeratePermissions(token, object.getUri());
  }

  public Enumeration enumeratePermissions(SlideToken token, String object)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {
    try {
      // If the principal is not a TractionUser, the ClassCastException is caught and no
      // permissions are listed, so the request does not fail.
      return enumeratePermissions(object, (TractionUser)getPrincipal(token));
    }
    catch (ClassCastException cce) {
      return Collections.emptyEnumeration();
    }
  }

  public Enumeration enumeratePermissions(
    SlideToken token,
    String object,
    boolean includeInherited)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {
    // includeInherited has no effect; the result is the same as the two-argument form.
    return enumeratePermissions(token, object);
  }

  public Enumeration enumeratePermissions(
    SlideToken token,
    ObjectNode object,
    boolean includeInherited)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {
    // includeInherited has no effect here either.
    return enumeratePermissions(token, object);
  }

  /**
   * Subclasses list the permissions of one user on an object URI.
   */
  public abstract Enumeration enumeratePermissions(String object, TractionUser user) throws ObjectNotFoundException, AccessDeniedException;

  /**
   * Like the grant, deny and revoke methods below, this returns without changing anything, so
   * permission changes requested through Slide leave hasPermission's answers as they were.
   */
  public void setPermissions(
    SlideToken token,
    String object,
    Enumeration namePermissionPairs)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {

  }

  public void grantPermission(
    SlideToken token,
    ObjectNode object,
    SubjectNode subject,
    ActionNode action)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {

  }

  public void grantPermission(SlideToken token, NodePermission permission)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {
  }

  public void grantPermission(
    SlideToken token,
    ObjectNode object,
    SubjectNode subject,
    ActionNode action,
    boolean inheritable)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {

  }

  public void denyPermission(
    SlideToken token,
    ObjectNode object,
    SubjectNode subject,
    ActionNode action)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {

  }

  public void denyPermission(SlideToken token, NodePermission permission)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {
  }

  public void denyPermission(
    SlideToken token,
    ObjectNode object,
    SubjectNode subject,
    ActionNode action,
    boolean inheritable)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {

  }

  public void revokePermission(
    SlideToken token,
    ObjectNode object,
    SubjectNode subject,
    ActionNode action)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {
  }

  public void revokePermission(SlideToken token, NodePermission permission)
      throws ServiceAccessException,
          ObjectNotFoundException,
          AccessDeniedException {
  }

  /**
   * Role queries report no roles: hasRole returns false and getRoles returns an empty enumeration.
   */
  public boolean hasRole(SlideToken token, String role) throws ServiceAccessException, ObjectNotFoundException {
    return false;
  }

  public boolean hasRole(ObjectNode object, String role) throws ServiceAccessException, ObjectNotFoundException {
    return false;
  }

  public Enumeration getRoles(ObjectNode object) {
    return Collections.emptyEnumeration();
  }

  public Enumeration getRoles(SlideToken token) throws ServiceAccessException, ObjectNotFoundException {
    return Collections.emptyEnumeration();
  }

  public Enumeration getRoles(SlideToken token, SubjectNode subjectNode) throws ServiceAccessException, ObjectNotFoundException {
    return Collections.emptyEnumeration();
  }

  /**
   * A request without a principal maps to user id "-1", giving a TractionUser with URI
   * "/users/-1". Each call builds a fresh TractionUser; equality goes by the wrapped Traction
   * user.
   */
  public ObjectNode getPrincipal(SlideToken token) throws ServiceAccessException, ObjectNotFoundException {
    Principal p = token.getCredentialsToken().getPrincipal();
    if (p == null)
      return new TractionUser("-1");
    return new TractionUser(p.getName());
  }

  public boolean matchAction(SlideToken slideToken, ActionNode checkAction, ActionNode permAction) throws ServiceAccessException {
    // Actions match only when equal, with no hierarchy between actions.
    return checkAction.equals(permAction);
  }

  public boolean matchPrincipal(SlideToken slideToken, SubjectNode checkSubject, SubjectNode permSubject) throws ServiceAccessException {
    return checkSubject.equals(permSubject);
  }

  /**
   * Returns null for a missing or blank header, as in a plain request. It throws
   * FileNotFoundException when the header is present but does not decrypt to a path still in
   * PENDING_FILE_UPLOADS, or when that path is not an existing, readable, regular file. A header
   * value therefore works only between startFileUpload and the matching release.
   */
  public final File getLocalFile(HttpServletRequest req)
        throws IOException {
    String headerValue = req.getHeader(FILE_UPLOAD_HEADER_NAME);
    if (StringUtils.isBlank(headerValue))
      return null;

    String path = Crypt.license_decrypt(headerValue);
    // The registry is checked before the filesystem, so an unregistered path is refused without
    // touching the disk.
    if (path == null || !PENDING_FILE_UPLOADS.containsKey(path))
      throw new FileNotFoundException();

    File file = new File(path);

    // isFile excludes directories, so a registered path naming a directory is also refused.
    if (!file.exists() || !file.canRead() || !file.isFile())
      throw new FileNotFoundException();

    return file;
  }

}
