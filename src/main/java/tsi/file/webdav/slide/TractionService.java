/*
 * Base Slide store for the node, lock, revision-descriptor, security and content interfaces;
 * subclasses supply retrieveObject. The store, create and remove calls return without effect,
 * revision descriptors are empty and unversioned, and every URI reports the single permission
 * built in setScope. Locks live in a per-URI in-memory map owned by the instance. The service
 * always reports itself connected, and its connect, disconnect, initialize and reset calls do
 * nothing. setScope must run before getLocalPath, root_ or the permission list give scope-based
 * results.
 */
package tsi.file.webdav.slide;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.slide.authenticate.CredentialsToken;
import org.apache.slide.common.AbstractService;
import org.apache.slide.common.Namespace;
import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.common.Scope;
import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.ServiceConnectionFailedException;
import org.apache.slide.common.ServiceDisconnectionFailedException;
import org.apache.slide.common.ServiceInitializationFailedException;
import org.apache.slide.common.ServiceParameterErrorException;
import org.apache.slide.common.ServiceParameterMissingException;
import org.apache.slide.common.ServiceResetFailedException;
import org.apache.slide.common.Uri;
import org.apache.slide.content.NodeRevisionContent;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.NodeRevisionNumber;
import org.apache.slide.content.RevisionAlreadyExistException;
import org.apache.slide.content.RevisionDescriptorNotFoundException;
import org.apache.slide.content.RevisionNotFoundException;
import org.apache.slide.lock.LockTokenNotFoundException;
import org.apache.slide.lock.NodeLock;
import org.apache.slide.security.NodePermission;
import org.apache.slide.store.ContentStore;
import org.apache.slide.store.LockStore;
import org.apache.slide.store.NodeStore;
import org.apache.slide.store.RevisionDescriptorStore;
import org.apache.slide.store.RevisionDescriptorsStore;
import org.apache.slide.store.SecurityStore;
import org.apache.slide.structure.ObjectAlreadyExistsException;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;
import org.apache.slide.structure.SubjectNode;

public abstract class TractionService
  extends AbstractService
  implements LockStore,
  NodeStore,
  RevisionDescriptorsStore,
  RevisionDescriptorStore,
  SecurityStore,
  ContentStore {

  /** Scope. */
  protected Scope scope_;

  /** Namespace. */
  protected Namespace namespace_;

  /** Parameters. */
  protected Hashtable<?, ?> parameters_;

  /** full permissions */
  protected Vector<NodePermission> fullPermissions_ = new Vector<NodePermission>();

  /**
   * Subject for the scope root, created in setScope; TractionUsers returns it for URIs whose local
   * path is empty.
   */
  protected SubjectNode root_;

  /**
   * Lock lists keyed by the URI's string form, held only in this instance's memory.
   */
  private final Hashtable<String, Vector<NodeLock>> locks = new Hashtable<String, Vector<NodeLock>>();

  /**
   * Sets the scope and derives the full permissions and the root subject from it.
   *
   * @param scope the scope.
   */
  @Override
  public void setScope(Scope scope) {
    scope_ = scope;

    Vector<NodePermission> p = new Vector<NodePermission>();
    // Object is the scope, subject "nobody", action "/actions", inheritable true;
    // enumeratePermissions returns this one-entry list for every URI.
    p.add(new NodePermission(scope_.toString(), "nobody", "/actions", true));
    // The field is replaced by a new Vector rather than appended to, so repeated setScope calls
    // still leave exactly one entry.
    fullPermissions_ = p;
    // The root subject's URI is the scope string itself.
    root_ = new SubjectNode(scope_.toString());
  }

  @Override
  public void setNamespace(Namespace namespace) {
    namespace_ = namespace;
  }

  /**
   * Return the scope.toString() removed.
   */
  public String getLocalPath(Uri uri) {
    return getLocalPath(uri.toString());
  }

  /**
   * Return the scope.toString() removed.
   */
  public String getLocalPath(String uri) {
    try {
      // Drops the scope plus one separator: with scope "/users", the URI "/users/42" gives "42".
      // The URI "/users" itself asks for substring(7) of a six-character string, which throws and
      // yields "", as does a null scope_.
      return uri.substring(scope_.toString().length() + 1);
    }
    catch (NullPointerException | IndexOutOfBoundsException e) {
      return "";
    }
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void setParameters(Hashtable parameters) throws ServiceParameterErrorException, ServiceParameterMissingException {
    // Stored as given without checking; subclasses read parameters_.
    parameters_ = parameters;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void connect(CredentialsToken crdtoken) throws ServiceConnectionFailedException {

  }

  @Override
  public void connect() throws ServiceConnectionFailedException {
  }

  @Override
  public void disconnect() throws ServiceDisconnectionFailedException {
  }

  @SuppressWarnings("deprecation")
  @Override
  public void initialize(NamespaceAccessToken token) throws ServiceInitializationFailedException {
  }

  @Override
  public void reset() throws ServiceResetFailedException {
  }

  @Override
  public boolean isConnected() throws ServiceAccessException {
    // Always connected, so connectIfNeeded returns false because no new connection is made.
    return true;
  }

  @Override
  public boolean connectIfNeeded(CredentialsToken crdtoken) throws ServiceConnectionFailedException, ServiceAccessException {
    return false;
  }

  @Deprecated
  @Override
  public boolean connectIfNeeded() throws ServiceConnectionFailedException, ServiceAccessException {
    return false;
  }

  public boolean cacheResults() {
    return false;
  }

  //====================================================
  // NodeStore
  //====================================================

  @Override
  public abstract ObjectNode retrieveObject(Uri uri) throws ServiceAccessException, ObjectNotFoundException;

  /**
   * storeObject, createObject and removeObject accept their input and keep nothing.
   */
  @Override
  public void storeObject(Uri uri, ObjectNode object) throws ServiceAccessException, ObjectNotFoundException {
  }

  @Override
  public void createObject(Uri uri, ObjectNode object) throws ServiceAccessException, ObjectAlreadyExistsException {
  }

  @Override
  public void removeObject(Uri uri, ObjectNode object) throws ServiceAccessException, ObjectNotFoundException {
  }

  @SuppressWarnings("rawtypes")
  public void grantPermission(Uri uri, NodePermission permission) throws ServiceAccessException {
  }

  @SuppressWarnings("rawtypes")
  public void revokePermission(Uri uri, NodePermission permission) throws ServiceAccessException {
  }

  public void revokePermissions(Uri uri) throws ServiceAccessException {
  }

  @Override
  public Enumeration<NodePermission> enumeratePermissions(Uri uri) throws ServiceAccessException {
    // Every URI gets an enumeration over the same shared Vector.
    return fullPermissions_.elements();
  }

  @Override
  public synchronized void putLock(Uri uri, NodeLock lock) throws ServiceAccessException {
    // The first lock on a URI creates its list. The list stores lock.cloneObject() rather than the
    // caller's instance.
    Vector<NodeLock> value = locks.get(uri.toString());
    Vector<NodeLock> locksVector;
    if (value == null)
      locks.put(uri.toString(), locksVector = new Vector<NodeLock>());
    else
      locksVector = value;
    locksVector.addElement(lock.cloneObject());
  }

  @Override
  public void renewLock(Uri uri, NodeLock lock) throws ServiceAccessException, LockTokenNotFoundException {
    Vector<NodeLock> value = locks.get(uri.toString());
    if (value == null)
      throw new LockTokenNotFoundException(lock);
    Vector<NodeLock> locksVector = value;
    // removeElement finds the lock through NodeLock.equals. A URI with no list, or a lock not in
    // it, throws LockTokenNotFoundException, and the renewed lock is appended at the end.
    boolean wasPresent = locksVector.removeElement(lock);
    if (!wasPresent)
      throw new LockTokenNotFoundException(lock);
    locksVector.addElement(lock.cloneObject());
  }

  @Override
  public void removeLock(Uri uri, NodeLock lock) throws ServiceAccessException, LockTokenNotFoundException {
    Vector<NodeLock> value = locks.get(uri.toString());
    if (value == null)
      throw new LockTokenNotFoundException(lock);
    Vector<NodeLock> locksVector = value;
    // The emptied list stays in the map after its last lock is removed.
    boolean wasPresent = locksVector.removeElement(lock);
    if (!wasPresent)
      throw new LockTokenNotFoundException(lock);
  }

  @Override
  public void killLock(Uri uri, NodeLock lock) throws ServiceAccessException, LockTokenNotFoundException {
    // Killing a lock is handled exactly as removing it.
    removeLock(uri, lock);
  }

  @Override
  public Enumeration<NodeLock> enumerateLocks(Uri uri) throws ServiceAccessException {
    Vector<NodeLock> value = locks.get(uri.toString());
    Vector<NodeLock> locksVector;
    // A URI without locks gets a fresh empty list that is not put into the map.
    if (value == null)
      locksVector = new Vector<NodeLock>();
    else
      locksVector = value;
    return locksVector.elements();
  }

  //====================================================
  // RevisionDescriptorStore
  //====================================================

  @Override
  public NodeRevisionDescriptors retrieveRevisionDescriptors(Uri uri) throws ServiceAccessException, RevisionDescriptorNotFoundException {
    // Every URI is described as having no working revisions, latest revision numbers or branches,
    // and as not versioned.
    NodeRevisionNumber initialRevision = new NodeRevisionNumber();
    Hashtable workingRevisions = new Hashtable();
    Hashtable latestRevisionNumbers = new Hashtable();
    Hashtable branches = new Hashtable();
    boolean isVersioned = false;

    return new NodeRevisionDescriptors(
      uri.toString(),
      initialRevision,
      workingRevisions,
      latestRevisionNumbers,
      branches,
      isVersioned);
  }

  @Override
  public void createRevisionDescriptors(Uri uri, NodeRevisionDescriptors revisionDescriptors) throws ServiceAccessException {
  }

  @Override
  public void storeRevisionDescriptors(Uri uri, NodeRevisionDescriptors revisionDescriptors) throws ServiceAccessException, RevisionDescriptorNotFoundException {
  }

  @Override
  public void removeRevisionDescriptors(Uri uri) throws ServiceAccessException {
  }

  @Override
  public NodeRevisionDescriptor retrieveRevisionDescriptor(Uri uri, NodeRevisionNumber revisionNumber) throws ServiceAccessException, RevisionDescriptorNotFoundException {
    // Returns null for every revision descriptor.
    return null;
  }

  @Override
  public void createRevisionDescriptor(Uri uri, NodeRevisionDescriptor revisionDescriptor) throws ServiceAccessException {
  }

  @Override
  public void storeRevisionDescriptor(Uri uri, NodeRevisionDescriptor revisionDescriptor) throws ServiceAccessException, RevisionDescriptorNotFoundException {
  }

  @Override
  public void removeRevisionDescriptor(Uri uri, NodeRevisionNumber number) throws ServiceAccessException {
  }

  //====================================================
  // ContentStore
  //====================================================

  public NodeRevisionContent retrieveRevisionContent(Uri uri, NodeRevisionDescriptor revisionDescriptor) throws ServiceAccessException, RevisionNotFoundException {
    // Prints a banner with the URI to standard error on each call and returns null content.
    System.err.println("************************************************************");
    System.err.println();
    System.err.println("*** retrieveRevisionContent(" + uri + ")");
    System.err.println();
    System.err.println("************************************************************");

    return null;
  }

  public void createRevisionContent(Uri uri, NodeRevisionDescriptor revisionDescriptor, NodeRevisionContent revisionContent) throws ServiceAccessException, RevisionAlreadyExistException {
  }

  public void storeRevisionContent(Uri uri, NodeRevisionDescriptor revisionDescriptor, NodeRevisionContent revisionContent) throws ServiceAccessException, RevisionNotFoundException {
  }

  public void removeRevisionContent(Uri uri, NodeRevisionDescriptor revisionDescriptor) throws ServiceAccessException {
  }
}
