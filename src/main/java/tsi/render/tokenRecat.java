/*
 * Prints a reclassify marker around the inherited str text, but only when the renderer's type is
 * 1; for any other renderer type it writes nothing and reports itself empty.
 */
package tsi.render;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.entry;
import tsi.item;

public class tokenRecat
  extends InternalTextToken
{
    public tokenRecat(String cat)
    {
        super(cat);
    }

    @Override
    public final void render(final TsiDbItemRenderer rend, final entry msg, final item item,
      final PrintWriter out)
      throws IOException
    {
        if (rend.type == 1)
        {
            out.print("[[reclassify "); //$NON-NLS-1$
            out.print(str);
            out.print("]]"); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isEmpty(final TsiDbItemRenderer rend, final entry msg, final item item) {
        // This check mirrors the one in render, so the token counts as content exactly when it
        // produces output.
        if (rend.type == 1) {
            return false;
        }
        return true;
    }
}
