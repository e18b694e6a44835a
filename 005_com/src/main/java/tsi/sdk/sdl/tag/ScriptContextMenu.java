package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.view.contextmenu.ContextMenu_;

/**
 * Writes out the context menu and its form
 */
public final class ScriptContextMenu extends Tag {

  public ScriptContextMenu(Configuration config) {
    super(config);
  }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {

        // Create the context menu for this context...
        final Context context = scope.getContext();
        ContextMenu_ cm = new ContextMenu_(context);

        // also find the current url
        CTractionUrl url = scope.getCurrentUrlGenerator().getUrl(context);
        TractionPrintWriter tos = new TractionPrintWriter(out);

        // Only the exact lowercase value "proteus" selects proteus mode.
        boolean isProteusMode = "proteus".equals(getAttributeValue("mode", scope));
        if (cm.getDisplayMenu()) {
            cm.printMenu(tos, isProteusMode);
        }

        // The form is printed even when the menu itself is hidden.
        cm.printForm(tos, url);
        // The menu is stored in the scope only when it is displayed, so ScriptContextMenuEntries
        // prints nothing for a hidden menu.
        if (cm.getDisplayMenu()) {
            // Save cm so we can access it from the context menu entries tag
            ContextMenu_.setCurrentContextMenu_(scope, cm);
        }

    }

}
