/*
 * Serves an Apache Slide namespace from one in-memory object that acts as the lock, node,
 * revision-descriptor, revision, security and content store at once, and leaves object lookup to
 * subclasses. It needs setScope called first: that sets the prefix getLocalPath strips, the root
 * subject node and the one permission enumeratePermissions returns. Locks are kept per URI in a
 * table in memory. Writes through the node, revision and content interfaces are discarded, and
 * reads give fixed, empty or null results. The connection methods do nothing and report the store
 * as always connected.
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

public abstract class TractionService extends AbstractService implements LockStore,NodeStore,RevisionDescriptorsStore,RevisionDescriptorStore,SecurityStore,ContentStore {

  /**
   * Prefix of the URIs this store serves; set only by setScope and used by getLocalPath and for
   * the root node and the permission.
   */
  protected Scope scope_;
  protected Namespace namespace_;
  protected Hashtable<?,?> parameters_;
  /**
   * Returned for every URI by enumeratePermissions; it stays empty until setScope replaces it with
   * a one-element vector.
   */
  protected Vector<NodePermission> fullPermissions_ = new Vector<NodePermission>();
  /**
   * Subject node for the scope URI itself, which subclasses hand out when the local path is empty.
   */
  protected SubjectNode root_;
  /**
   * Maps a URI string to the locks held on it; an entry is created by the first putLock for that
   * URI and stays even after its last lock is removed.
   */
  private Hashtable<String,Vector<NodeLock>> locks = new Hashtable<>();

  @Override
	public void setScope (Scope scope) {
    scope_ = scope;
    // Builds a new vector and swaps it in rather than adding to the old one, so a second setScope
    // still leaves exactly one permission.
    Vector<NodePermission> p = new Vector<NodePermission>();
    p.add(new NodePermission(scope_.toString(), "nobody", "/actions", true));
    fullPermissions_ = p;
    root_ = new SubjectNode(scope_.toString());
  }

  @Override
	public void setNamespace (Namespace namespace) {
    namespace_ = namespace;
  }

  public String getLocalPath (Uri uri) {return getLocalPath(uri.toString());}

  public String getLocalPath (String uri) {
  	try {
  	  // Drops the scope and the slash after it: with scope "/users", "/users/u1" gives
  	  // substring(7), which is "u1".
  	  return uri.substring(scope_.toString().length()+1);
  	} catch ( NullPointerException | IndexOutOfBoundsException ex ) {
  	  // Reached when uri or scope_ is null (setScope not yet called) or uri is shorter than the
  	  // scope plus one, such as "/users" itself; callers then treat the path as the root.
  	  return "";
  	}
  }

  @Override
  public void setParameters(Hashtable parameters) throws ServiceParameterErrorException, ServiceParameterMissingException {
    // Kept as given with no checks, so neither declared exception is raised here.
    parameters_ = parameters;
  }

  public void connect (CredentialsToken crdtoken) throws ServiceConnectionFailedException {return;}

  @Override
  public void connect () throws ServiceConnectionFailedException {return;}

  @Override
  public void disconnect () throws ServiceDisconnectionFailedException {return;}

  @Override
  public void initialize (NamespaceAccessToken token) throws ServiceInitializationFailedException {return;}

  public void reset () throws ServiceResetFailedException {return;}

  /**
   * Always true because connect and disconnect open and hold nothing.
   */
  @Override
  public boolean isConnected () throws ServiceAccessException {return true;}

  public boolean connectIfNeeded (CredentialsToken crdtoken) throws ServiceConnectionFailedException, ServiceAccessException {return false;}

  @Override
  @Deprecated
  public boolean connectIfNeeded () throws ServiceConnectionFailedException, ServiceAccessException {return false;}

  @Override
  public boolean cacheResults () {return false;}

  // LockStore

  @Override
	public synchronized void putLock (Uri uri,NodeLock lock) throws ServiceAccessException {
    Vector<NodeLock> value = locks.get(uri.toString());
    Vector<NodeLock> locksVector = null;
    if (value == null) {
     locksVector = new Vector<>();
     locks.put(uri.toString(),locksVector);
    } else {
     locksVector = (Vector<NodeLock>)value;
    }
    // Stores a clone, so later changes the caller makes to its own lock object do not alter the
    // stored copy.
    locksVector.addElement(lock.cloneObject());
  }

  @Override
	public void renewLock (Uri uri,NodeLock lock) throws ServiceAccessException,LockTokenNotFoundException {
    Vector<NodeLock> value = locks.get(uri.toString());
    Vector<NodeLock> locksVector = null;
    if (value == null) {
      throw new LockTokenNotFoundException(lock);
    } else {
      locksVector = (Vector<NodeLock>)value;
    }
    // removeElement matches by equals and drops only the first match; renewal then appends a fresh
    // clone, so the renewed lock moves to the end of the list.
    boolean wasPresent = locksVector.removeElement(lock);
    if (! wasPresent) {
      throw new LockTokenNotFoundException(lock);
    }
    locksVector.addElement(lock.cloneObject());
  }
  
  @Override
	public void removeLock (Uri uri,NodeLock lock) throws ServiceAccessException,LockTokenNotFoundException {
    Vector<NodeLock> value = locks.get(uri.toString());
    Vector<NodeLock> locksVector = null;
    if (value == null) {
      throw new LockTokenNotFoundException(lock);
    } else {
      locksVector = (Vector<NodeLock>)value;
    }
    // A missing list and a missing lock both raise LockTokenNotFoundException; the list stays in
    // the map even when this removal empties it.
    boolean wasPresent = locksVector.removeElement(lock);
    if (! wasPresent) {
      throw new LockTokenNotFoundException(lock);
    }
  }

  @Override
	public void killLock (Uri uri,NodeLock lock) throws ServiceAccessException,LockTokenNotFoundException {
  	// Handled exactly like removeLock.
  	removeLock(uri,lock);
  }

  @Override
	public Enumeration<NodeLock> enumerateLocks (Uri uri) throws ServiceAccessException {
    Vector<NodeLock> value = locks.get(uri.toString());
    Vector<NodeLock> locksVector = null;
    if (value == null) {
      // A URI with no entry yields an empty enumeration rather than null.
      locksVector = new Vector<>();
    } else {
      locksVector = (Vector<NodeLock>)value;
    }
    return locksVector.elements();
  }

  // NodeStore

  public abstract ObjectNode retrieveObject (Uri uri) throws ServiceAccessException,ObjectNotFoundException;

  /**
   * Node writes are accepted and dropped, so lookups depend only on the subclass's retrieveObject.
   */
  public void storeObject (Uri uri,ObjectNode node) throws ServiceAccessException,ObjectNotFoundException {return;}

  public void createObject (Uri uri,ObjectNode node) throws ServiceAccessException,ObjectAlreadyExistsException {return;}

  public void removeObject (Uri uri,ObjectNode node) throws ServiceAccessException,ObjectNotFoundException {return;}

  public void grantPermission (Uri uri,NodePermission permission) throws ServiceAccessException {return;}

  public void revokePermission (Uri uri,NodePermission permission) throws ServiceAccessException {return;}

  public void revokePermissions (Uri uri) throws ServiceAccessException {return;}

  /**
   * Same permission set for every uri, which is ignored.
   */
  public Enumeration<NodePermission> enumeratePermissions (Uri uri) throws ServiceAccessException {return fullPermissions_.elements();}

  // RevisionDescriptorsStore

  @Override
	public NodeRevisionDescriptors retrieveRevisionDescriptors (Uri uri) throws ServiceAccessException,RevisionDescriptorNotFoundException {
    // Built fresh on each call with an initial revision number, empty revision and branch tables
    // and versioning off; because create and store below do nothing, no descriptor state carries
    // over between calls.
    NodeRevisionNumber initialRevision = new NodeRevisionNumber();
    Hashtable<?,?> workingRevisions = new Hashtable<>();
    Hashtable<?,?> latestRevisionNumbers = new Hashtable<>();
    Hashtable<?,?> branches = new Hashtable<>();
    boolean isVersioned = false;
    return new NodeRevisionDescriptors(uri.toString(),initialRevision,workingRevisions,latestRevisionNumbers,branches,isVersioned);
  }

  @Override
	public void createRevisionDescriptors (Uri uri,org.apache.slide.content.NodeRevisionDescriptors revisionDescriptors) throws ServiceAccessException {return;}

  @Override
	public void storeRevisionDescriptors (Uri uri,org.apache.slide.content.NodeRevisionDescriptors revisionDescriptors) throws ServiceAccessException,RevisionDescriptorNotFoundException {return;}

  @Override
	public void removeRevisionDescriptors (Uri uri) throws ServiceAccessException {return;}

  // RevisionDescriptorStore

  @Override
	public NodeRevisionDescriptor retrieveRevisionDescriptor (Uri uri,NodeRevisionNumber revisionNumber) throws ServiceAccessException,RevisionDescriptorNotFoundException {return null;}

  @Override
	public void createRevisionDescriptor (Uri uri,NodeRevisionDescriptor revisionDescriptor) throws ServiceAccessException {return;}

  @Override
	public void storeRevisionDescriptor (Uri uri,NodeRevisionDescriptor revisionDescriptor) throws ServiceAccessException,RevisionDescriptorNotFoundException {return;}

  @Override
	public void removeRevisionDescriptor (Uri uri,NodeRevisionNumber number) throws ServiceAccessException {return;}

  // ContentStore

  public NodeRevisionContent retrieveRevisionContent (Uri uri,NodeRevisionDescriptor rev) throws ServiceAccessException,RevisionNotFoundException {
    // Prints a banner naming the URI to standard error and returns null, so this store never
    // serves content.
    System.err.println("************************************************************");
  	System.err.println();
  	System.err.println("*** retrieveRevisionContent("+uri+")");
  	System.err.println();
    System.err.println("************************************************************");
  	return null;
  }

  /**
   * Content writes are discarded.
   */
  public void createRevisionContent (Uri uri,NodeRevisionDescriptor rev,NodeRevisionContent content) throws ServiceAccessException,RevisionAlreadyExistException {return;}

  public void storeRevisionContent (Uri uri,NodeRevisionDescriptor rev,NodeRevisionContent content) throws ServiceAccessException,RevisionNotFoundException {return;}

  public void removeRevisionContent (Uri uri,NodeRevisionDescriptor rev) throws ServiceAccessException {return;}

}
