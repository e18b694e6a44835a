package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.view.contextmenu.ContextMenu_;

/**
 * Prints the context menu icon for the current item, if there is a current context menu.
 */
public final class ItemContextMenuIcon extends Tag {
    
	public ItemContextMenuIcon(Configuration config) { super(config); }
    
    /**
     * Prints nothing unless there is both a current item and a current context menu.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        if (scope.getCurrentItem() != null) {
            ContextMenu_ cm = ContextMenu_.getCurrentContextMenu_(scope);
            // The output is wrapped for printMenuIcon, which takes a TractionPrintWriter.
            if (cm != null) cm.printMenuIcon(new TractionPrintWriter(out), scope.getCurrentItem().getTractionId());
        }
    }
}
