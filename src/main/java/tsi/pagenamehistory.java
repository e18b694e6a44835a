/*
 * Records one operation on a page name: its kind, raw date, target name ID, FQID, and old and new
 * names. The static helpers pack a 16-bit project ID and a 32-bit index into a 64-bit page name
 * ID, and unpack them again.
 */
package tsi;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class pagenamehistory
{
    public static final int PAGENAME_ADDED		= 0x01;
    public static final int PAGENAME_REMOVED	= 0x02;
    public static final int PAGENAME_SET		= 0x04;
    public static final int PAGENAME_REFER		= 0x08;
    public static final int PAGENAME_REMAP		= 0x10;
    public static final int PAGENAME_SYNTHETIC	= 0x40;
    /**
     * Covers only ADDED, REMOVED and SET; REFER, REMAP and SYNTHETIC lie outside this mask.
     */
    public static final int PAGENAME_ALL = 0x07;

    public long			opDateRaw;
    public short 		operation;
    public long			targetNameId;
    public long			fqid;
    public String			name;
    public String			newname;

    public pagenamehistory()
    {
    }

    public pagenamehistory(pagenamehistory pn)
    {
        opDateRaw = pn.opDateRaw;
        operation = pn.operation;
        targetNameId = pn.targetNameId;
        fqid = pn.fqid;
        name = pn.name;
        newname = pn.newname;
    }
    
    public static int pagenameidx(long pagenameid)
    {
        // The int cast keeps the low 32 bits, which hold the index.
        return((int)(pagenameid & 0xFFFFFFFF));
    }

    public static long idfromidx(short pjid, int idx)
    {
        // The project ID goes in the high half and the index in the low half; masking idx stops a
        // negative index from sign-extending over the project bits. idfromidx(3, 7) gives
        // 0x300000007, which unpacks to index 7 and project 3.
        return(((long)pjid << 32) | ((long)idx & 0xFFFFFFFFL));
    }

    public static short projidFromPageNameId(long pnid)
    {
        // Shifts out the index; the short cast keeps bits 32 to 47.
        return (short)(pnid>>32);
    }

    @Override
    public String toString()
    {
        /*
         * The new name is only appended for set and remap operations. */
        return "\nop = " + operation + ", date = " + opDateRaw + ", targetNameId = "
            + targetNameId + ", fqid = " + fqid + ", name = " + name
            + (operation == PAGENAME_SET || operation == PAGENAME_REMAP ? ", newname = " + newname : "") + "\n";
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof pagenamehistory))
        {
            return false;
        }
        pagenamehistory otherPn = (pagenamehistory) other;
        if (fqid == otherPn.fqid
            && operation == otherPn.operation
            && targetNameId == otherPn.targetNameId
            && opDateRaw == otherPn.opDateRaw
            && Objects.equals(name, otherPn.name)
            && Objects.equals(newname, otherPn.newname))
        {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // equals compares targetNameId but the hash leaves it out; equal objects still hash equal.
        return Objects.hash(fqid, operation, opDateRaw, name, newname);
    }

    private static final int INSTANCE_FIELD_OVERHEAD_BYTES = 38;

    public int getMoreAccurateByteSize()
    {
        // A fixed figure for the non-string fields plus one per character of each name;
        // StringUtils.length counts null as 0.
        int len = INSTANCE_FIELD_OVERHEAD_BYTES;
        len += StringUtils.length(name);
        len += StringUtils.length(newname);
        return len;
    }
}
