/*
 * Adds the displayed entries to the context menu that ScriptContextMenu registered earlier in the
 * scope; it needs that tag to run first.
 */
package core.traction.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import tsi.sdk.view.contextmenu.ContextMenu_;

public final class ScriptContextMenuEntries extends Tag {

    public ScriptContextMenuEntries(final Configuration confg) {
        super(confg);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final ContextMenu_ cm = ContextMenu_.getCurrentContextMenu_(scope);
        // With no registered menu, a warning is logged and nothing is printed.
        if(cm == null) {
            logMissingObjectWarning(scope, ContextMenu_.class);
            return;
        }

        final Collection<TractionId> entry_ids = Entries.getEntriesDisplayed(scope);

        // When the displayed-entries list is null, no output is written.
        if(entry_ids != null)
            cm.printAddToEntryId(out, entry_ids);
    }
}
