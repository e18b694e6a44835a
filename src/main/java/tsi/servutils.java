/*
 * Splits delimited strings into trimmed fields, and reads and writes string attribute maps in a
 * binary record. The map layout is a short count, then each key and value as a UTF-8 line. A null
 * or empty map is written as a zero count plus a pad, which the reader skips using servio's pad
 * size.
 */
package tsi;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tsi.journal.servio;

public class servutils
{

    /**
     * Every delimiter ends a field, so "a, ,b" with ',' gives "a", "" and "b", and an empty string
     * gives one empty field.
     */
    public static String[] convFromString(String str, char delim)
    {
        int last = 0;
        int x=0;
        Vector<String> vec = new Vector<String>();
        while ((x=str.indexOf(delim, last))!=-1) {
            vec.addElement(str.substring(last,x).trim());
            last = x+1;
        }
        vec.addElement(str.substring(last).trim());

        String[] retarr = new String[vec.size()];
        vec.copyInto(retarr);
        return retarr;
    }


    public static Hashtable<String, String> readAttributes(Hashtable<String, String> ht, BufferedRandomAccessFile ra)
            throws IOException
    {
        int num = servio.readshort(ra);
        if (num>0) {
            // Entries are added to the passed table, so existing keys are overwritten and a
            // repeated key keeps its last value.
            while (num-->0) {
                String s1 = ra.readLineUTF8();
                String s2 = ra.readLineUTF8();
                ht.put(s1,s2);
            }
        }
        else
            ra.skipBytes(servio.szpad());
        return ht;
    }

    public static void writeAttributes(servio sb, Hashtable<String, String> ht)
    {
        if (ht==null) {
            sb.writeshort((short)0);
            sb.writepad();
        }
        else {
            short num = (short) ht.size();
            sb.writeshort(num);
            if (ht.size()==0)
                sb.writepad();
            else {
                // Pairs follow Hashtable enumeration order, so the written order is not fixed.
                Enumeration<String> en = ht.keys();
                while (en.hasMoreElements()) {
                    String s1 = en.nextElement();
                    String s2 = ht.get(s1);
                    sb.writestringUTF8(s1);sb.writestringUTF8("\n");
                    sb.writestringUTF8(s2);sb.writestringUTF8("\n");
                }
            }
        }
    }
}
