/*
 * Renders the page's context menu. It builds a ContextMenu_ for the request, prints the menu when
 * it is set to display (in "proteus" form if the mode attribute asks for it), and always prints
 * its form against the current URL. A displayed menu is then registered in the scope so later tags
 * such as ScriptContextMenuEntries can add to it.
 */
package core.traction.sdk.view.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.view.contextmenu.ContextMenu_;

public final class ScriptContextMenu extends Tag {

    public ScriptContextMenu(final Configuration confg) {
        super(confg);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final Context context = scope.getContext();
        final ContextMenu_ cm = new ContextMenu_(context);
        final CTractionUrl url = scope.getCurrentUrlGenerator().getUrl(context);

        final boolean is_proteus_mode = "proteus".equals(getAttributeValue("mode", scope));

        if(cm.getDisplayMenu())
            cm.printMenu(out, is_proteus_mode);

        cm.printForm(out, url);

        // Only a displayed menu is registered, so later entry tags find none and warn when the
        // menu is hidden.
        if(cm.getDisplayMenu())
            ContextMenu_.setCurrentContextMenu_(scope, cm);
    }
}
