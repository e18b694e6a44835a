/*
 * Prints the current context menu's icon for the current item in a template. Without a current
 * item it logs a missing-object warning and prints nothing. Without a current context menu it
 * prints nothing and logs nothing.
 */
package core.traction.sdk.view.tag;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.view.contextmenu.ContextMenu_;

public final class ItemContextMenuIcon extends Tag {

    /**
     * @see Tag#eval(Scope, PrintWriter)
     */
    /*
     * (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    @Override public final void eval(Scope scope, PrintWriter out) throws IOException {
        Item item = scope.getCurrentItem();
        if (item == null) {
            logMissingObjectWarning(scope, Item.class);
            return;
        }

        // The item is checked first, so a missing item is logged even when no context menu is
        // active.
        ContextMenu_ cm = ContextMenu_.getCurrentContextMenu_(scope);
        if (cm != null) {
            cm.printMenuIcon(out, item.getTractionId());
        }
    }
}
