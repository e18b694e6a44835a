/*
 * Stores a typed relationship from a source id to a destination id, printing it only for renderer
 * type 2 and reporting itself empty for every other type.
 */
package tsi.render;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.entry;
import tsi.item;
import tsi.tsiDb;

/**
 * Relationship between entries,  rendered as [[source symbol destination.eid]] for renderer type 2.
 */
public class tokenRelationship extends InternalToken
{
    private final int pint;
    private final long smid;
    private final long dmid;
    private final int eid;

    public tokenRelationship(int rel_type, long src, long dst, int eid)
    {
        pint = rel_type;
        smid = src;
        dmid = dst;
        this.eid = eid;
    }

    @Override
    public void render(final TsiDbItemRenderer rend,
      final entry msg, final item item,
      final PrintWriter out)
      throws IOException
    {
        if (rend.type == 2)
        {
            out.print("[["); //$NON-NLS-1$
            // A zero source id is omitted, so the marker then opens directly with the symbol.
            if (smid != 0) {
                out.print(smid);
            }
            // The relationship type is resolved to its symbol within the message's project.
            out.print(tsiDb.Meta.findSymbol(1,
              msg.getProjectId(), pint));
            out.print(dmid);
            // A zero eid drops the suffix, so source 5, destination 9, eid 0 prints [[5, the
            // symbol, 9]].
            if (eid != 0)
            {
                out.print('.');
                out.print(eid);
            }
            out.print("]]"); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isEmpty(TsiDbItemRenderer rend, final entry msg, final item item) {
        if (rend.type == 2) {
            return false;
        }
        return true;
    }

    @Override
    public int getApproximateByteSize() {
        // A fixed size, independent of field values.
        return 24;
    }
}
