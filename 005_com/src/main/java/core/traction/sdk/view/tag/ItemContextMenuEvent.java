package core.traction.sdk.view.tag;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.view.contextmenu.ContextMenu_;

/**
 * Enable context menus for the current item.
 * <p>
 * Outputs the context menu event handler of the current context menu for the current item, to be added to the tag
 * being wrapped by this one.
 */
public final class ItemContextMenuEvent extends Tag {

    /**
     * Integer flags handed to the context menu; 0 if not given.
     */
    public static final String ATTR_FLAGS = "flags";


    /**
     * @see Tag#eval(Scope, PrintWriter)
     */
    @Override public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Nothing is printed when there is no current item or no current context menu, so the
        // wrapped tag gets no handler.
        if (scope.getCurrentItem() != null) {
            ContextMenu_ cm = ContextMenu_.getCurrentContextMenu_(scope);
            if (cm != null) {
                // A missing or non-numeric flags attribute gives 0.
                int flags = NativeTypeConversion.string2int(getAttributeValue(ATTR_FLAGS, scope, null), 0);

                Item curItem = scope.getCurrentItem();
                out.print(cm.getOnContextMenu(curItem.getTractionId(), curItem.getEntry(), flags));
            }
        }
    }
}
