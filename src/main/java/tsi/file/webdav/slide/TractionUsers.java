package tsi.file.webdav.slide;

import java.util.HashMap;

import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.Uri;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;

public class TractionUsers
  extends TractionService {

  private final HashMap<Uri, ObjectNode> nodes_ = new HashMap<Uri, ObjectNode>();

  @Override
  public ObjectNode retrieveObject(Uri uri) throws ServiceAccessException, ObjectNotFoundException {
    // Nodes are cached per URI in a HashMap guarded by its own lock and are never evicted. The scope root
    // maps to root_.
    synchronized (nodes_) {
      ObjectNode o = nodes_.get(uri);
      if (o == null) {
        String user = getLocalPath(uri);
        if (user.isEmpty())
          o = root_;
        else
          o = new TractionUser(uri, user);
        nodes_.put(uri, o);
      }
      return o;
    }
  }

}
