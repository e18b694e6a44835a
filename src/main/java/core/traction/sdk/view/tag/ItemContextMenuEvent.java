/*
 * Prints the context-menu event handler text for the scope's current item, taken from the current
 * ContextMenu_ and the tag's flags attribute.
 */
package core.traction.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.view.contextmenu.ContextMenu_;

public final class ItemContextMenuEvent extends Tag {

    public static final String ATTR_FLAGS = "flags";

    public ItemContextMenuEvent(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        // Prints nothing when there is no current item or no current context menu, and logs no
        // warning in either case.
        if (scope.getCurrentItem() != null) {
            final ContextMenu_ cm = ContextMenu_.getCurrentContextMenu_(scope);
            if (cm != null) {        
                // A missing flags attribute falls back to 0.
                final int flags = NativeTypeConversion.string2int(getAttributeValue(ATTR_FLAGS, scope, null), 0);

                final Item curItem = scope.getCurrentItem();
                out.print(cm.getOnContextMenu(curItem.getTractionId(), curItem.getEntry(), flags));
            }
        }
    }
}
