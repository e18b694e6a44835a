/*
 * Resolves each user URI once, to the root subject node or a TractionUser, and caches the result
 * for later calls.
 */
package tsi.file.webdav.slide;

import java.util.HashMap;

import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.Uri;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;

public class TractionUsers extends TractionService {
	
  private HashMap<Uri,ObjectNode> nodes_ = new HashMap<>();

  @Override
	public ObjectNode retrieveObject (Uri uri) throws ServiceAccessException,ObjectNotFoundException {
  	// Locking the map makes check-then-put atomic, so concurrent lookups of one URI share a single
  	// node.
  	synchronized (nodes_) {
  	ObjectNode node = (ObjectNode)nodes_.get(uri);
  	if ( node == null ) {
  	  String user = getLocalPath(uri);
  	  // An empty local path means the scope URI itself or one getLocalPath could not split.
  	  if ( user.length() == 0 ) {
  	  	node = root_;
  	  } else {
    	  node = new TractionUser(uri,user);
  	  }
  	    nodes_.put(uri,node);
  	}
  	return node;
  	}
  }
  
}
