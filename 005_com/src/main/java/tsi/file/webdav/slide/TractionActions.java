/*
 * Resolves WebDAV URIs to Slide object nodes and caches each resolved node by URI; an empty local
 * path maps to the root node, and any other path maps to a permission looked up in the configured
 * user directories.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.util.log.Debug;

import java.util.HashMap;

import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.Uri;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;

import tsi.config.ConfigurationManager;
import tsi.config.UserDirectoryFactory;

public class TractionActions extends TractionService {
	/**
	 * Cache shared by all callers; every read and write locks on the map itself.
	 */
	private HashMap<Uri, ObjectNode> nodes_;
	public TractionActions() {
		nodes_ = new HashMap<Uri, ObjectNode>();
	}
	@SuppressWarnings("unchecked")
	public ObjectNode retrieveObject(Uri uri) throws ServiceAccessException,
			ObjectNotFoundException {
		Object o;
		synchronized (nodes_) {
			o = nodes_.get(uri);
		}
		if (o == null) {
			String perm = getLocalPath(uri);
			if (perm.length() == 0) {
				o = root_;
			} else {
				UserDirectoryFactory factory = ConfigurationManager.getUserDirectories();
				Permission p;
				// A one-character path is looked up through the char overload, and longer paths by
				// string.
				if (perm.length() == 1) {
					p = factory.getPermission(perm.charAt(0));
				} else {
					p = factory.getPermission(perm);
				}
				if (p != null) {
					o = new TractionPermission(uri, p);
				} 
				// An unknown permission throws before the cache is reached, so a failed lookup is
				// retried on every call.
				if (o == null) {
					throw new ObjectNotFoundException(uri);
				} 
			}
			// don't do this when there is no permission!
			synchronized (nodes_) {
				nodes_.put(uri, (ObjectNode) o);
			}
		}
		Debug.webdav.println(uri, " -> ", o);
		return (ObjectNode) o;
		
	}
}
