/*
 * Item token that holds a category and renders it as "[[summarizes<category>]]" only for renderers
 * of type 1. For all other renderers it is empty, and it has no properties.
 */
package tsi.render;

import com.bralatix.sdk.util.JavaUtil;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.entry;
import tsi.item;

public class tokenSumm extends ItemToken {
    private final String category;

    public tokenSumm(String cat) {
        category = cat;
    }

    @Override
    public String getProperty(String name){return null;}
    @Override
    public String[] getPropertyNames(){return new String[0];}

    @Override
    public final void render(final TsiDbItemRenderer rend, final entry msg, final item item,
      final PrintWriter out)
      throws IOException
    {
        if (rend.type == 1) {
            // No space separates "summarizes" from the category. A null category prints as "null".
            out.print("[[summarizes"); //$NON-NLS-1$
            out.print(category);
            out.print("]]"); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isEmpty(final TsiDbItemRenderer rend, final entry msg,
      final item item) {
        if (rend.type == 1) return false;
        return true;
    }

    @Override
    public int getApproximateByteSize() {
        return 4 + JavaUtil.getApproximateInternalByteSize(category);
    }
}
