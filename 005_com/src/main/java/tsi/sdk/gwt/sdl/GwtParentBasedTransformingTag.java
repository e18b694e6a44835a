package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;

import java.io.PrintWriter;

public abstract class GwtParentBasedTransformingTag extends TransformingTag {
 
  
  /** the name of the parent variable, as in the name of the parent widget or table */
  protected static final String VAR_PARENT = GwtControl.VAR_PARENT;

  /**
   * When there is no parent, a Java comment is written in place of the transformation, and false
   * tells the caller to skip it.
   */
  @Override
  protected boolean transformationAvailable(Scope scope, PrintWriter out) {
    String parent = SimpleProperties.loadString(scope, VAR_PARENT);
    if (parent == null) {
      logMissingObjectWarning(scope, new MissingObjectException("parent variable"));
      out.println("// " + getName() + " requires a parent");
    } else {
      return true;
    }
    return false;
  }
}
