package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.view.contextmenu.ContextMenu_;

/**
 * Prints the context menu event handler for the current item, if there is a current context menu.
 */
public final class ItemContextMenuEvent extends Tag {
    
    /** flags value passed as part of context menu - value passed again on onContextMenu */
    public static final String ATTR_FLAGS = "flags";
    
    public ItemContextMenuEvent(Configuration config) { super(config); }
    
    /**
     * Prints the onContextMenu handler for the current item, or nothing when there is no item or
     * no current context menu.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        if (scope.getCurrentItem() != null) {
            ContextMenu_ cm = ContextMenu_.getCurrentContextMenu_(scope);
            if (cm != null) {
                // A missing or unparsable "flags" value falls back to 0.
                int flags = NativeTypeConversion.string2int(getAttributeValue(ATTR_FLAGS, scope, null), 0);
                Item curItem = scope.getCurrentItem();
            	out.print(cm.getOnContextMenu(curItem.getTractionId(), curItem.getEntry(), flags));
            }
        }
    }
}
