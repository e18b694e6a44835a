/*
 * Base for transforming tags that write into a parent control: the transformation runs only when a
 * parent variable is set in scope, as GwtControl and GwtWidget do before evaluating their
 * children.
 */
package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;

import java.io.PrintWriter;

public abstract class GwtParentBasedTransformingTag extends TransformingTag {
	protected static final String VAR_PARENT = "parent";

	public GwtParentBasedTransformingTag(Configuration config) {
		super(config);
	}
	
	@SuppressWarnings("deprecation")
    @Override
	protected boolean transformationAvailable(Scope scope, PrintWriter out) {
		String parent = SimpleProperties.loadString(scope, VAR_PARENT);
		// When no parent is set, a Java comment naming the tag is written in place of the output.
		if (parent == null) {
			this.logMissingObjectWarning(scope, new MissingObjectException(
					"parent variable"));
			out.println("// " + getName() + " requires a parent");
			return false;
		}
		return true;
	}
}
