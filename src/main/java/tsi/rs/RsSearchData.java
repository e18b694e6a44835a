/*
 * Holds the type flags, joined term string and result list of an explicit search, which
 * RsSearch.parse fills and attaches to the lookup entry; equality and hashing cover all three
 * fields.
 */
package tsi.rs;

import java.util.Objects;
import java.util.Vector;

public class RsSearchData<T>
{
    protected RsSearchData() {}

    /**
     * Selector bits combine with OR: ALL covers the low 16 bits, and the single types evaluate to
     * 1, 2, 4 and 8.
     */
    public static final int ALL			= 0xFFFF;
    public static final int CONTENT		= ALL & 0x0001;
    public static final int REFERENCES	= ALL & 0x0002;
    public static final int KEYWORDS	= ALL & 0x0004;
    public static final int LABELS		= ALL & 0x0008;

    public int searchtype = 0;
    public String searchString = null;
    public Vector<T> rsresults = null;

    
    public String toString()
    {
        String ret="\n";

        ret+=toString(String.valueOf(searchtype),"searchtype");
        ret+=toString(searchString,"searchString");
        ret+=toString(rsresults,"rsresults");

        ret+="\n";
        return ret;
    }

    public String toString(Object param,String name)
    {
        // Null fields print as nothing; searchtype always prints because it is converted to a
        // string before the check.
        return param==null?"":"             "+name+"="+param+"\n";
    }

    public boolean equals(Object ir)
    {
        if (ir instanceof RsSearchData<?>) {
            RsSearchData<?> ird = (RsSearchData<?>)ir;

            if (this.searchtype==ird.searchtype &&
                Objects.equals(this.searchString,ird.searchString) &&
                Objects.equals(this.rsresults,ird.rsresults)) {

                return true;
            }
            return false;
        }
        return false;
    }

    public int hashCode()
    {
        return Objects.hash(searchtype,searchString,rsresults);
    }
}
