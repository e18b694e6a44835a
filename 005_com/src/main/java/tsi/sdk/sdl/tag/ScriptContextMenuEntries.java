/*
 * Tag that writes a JavaScript statement adding the entries displayed in the scope to the current
 * context menu. It prints nothing when no context menu is current or when no list of displayed
 * entries is available.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.query.tag.Entries;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import tsi.sdk.view.contextmenu.ContextMenu_;

/** Prints a javascript statement adding the displayed entries to
 *  the current context menu.
 */

public final class ScriptContextMenuEntries
    extends Tag
{
    public ScriptContextMenuEntries(Configuration config)
    {
        super(config);
    }

  public final void eval(Scope scope,
                         PrintWriter out)
      throws IOException
    {
        ContextMenu_ cm = ContextMenu_.getCurrentContextMenu_(scope);
        if (cm != null) {
          List<TractionId> entries = Entries.getEntriesDisplayed(scope);
          if (entries != null) {
            // The output is wrapped in a TractionPrintWriter because printAddToEntryId writes
            // through that type.
            cm.printAddToEntryId(new TractionPrintWriter(out), entries);
          }
        }
    }

}     /* end class ScriptContextMenuEntries */
