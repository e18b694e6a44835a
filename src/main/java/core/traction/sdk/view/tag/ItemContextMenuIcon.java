/*
 * Prints the context-menu icon for the scope's current item through the current ContextMenu_.
 */
package core.traction.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.view.contextmenu.ContextMenu_;

public final class ItemContextMenuIcon extends Tag {

    public ItemContextMenuIcon(Configuration config) {
        super(config);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {

        // A missing item logs a warning and prints nothing; a missing context menu prints nothing
        // without a warning.
        final Item item = scope.getCurrentItem();
        if (item == null) {
            logMissingObjectWarning(scope, Item.class);
            return;
        }

        final ContextMenu_ cm = ContextMenu_.getCurrentContextMenu_(scope);
        if (cm != null) {

            // The icon is chosen by the item's Traction id only.
            cm.printMenuIcon(out, item.getTractionId());
        }
    }
}
