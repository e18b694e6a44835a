/*
 * Holds the current list data and the keyword table, and resolves rs expressions through a chain
 * of lookup overloads. The public entry points clean the expression and strip leading spaces, tabs
 * and '/'. They then choose parse flags by mode and build an RsLookup over whatever RsListData is
 * current at that moment. setListSafe replaces the list data by changing a copy and swapping it
 * in, while setListInit changes the current object in place. Reads and writes of curData go
 * through synchronized accessors.
 */
package tsi.rs;

import com.bralatix.sdk.token.WikiLink;
import com.bralatix.sdk.util.log.Debug;

import java.util.Vector;

import tsi.view.URLspec;

/////////////////////////////////////////////////////////////////////////
public class RsData
{
    /**
     * Passed to every RsLookup built here; the constructor calls init() on it before any lookup
     * runs.
     */
    public RsKeywordVector keywords = new RsKeywordVector();

    /**
     * Replaced as a whole by setListSafe and changed in place by setListInit; always read through
     * getListData.
     */
    private RsListData curData = new RsListData();

    ///////////////////////////////////////////////////////////////////
    // interface to rs package
    ///////////////////////////////////////////////////////////////////
    protected RsData()
    {
        keywords.init();   // init some special rs axis stuff (e.g cal, rs expressions)
    }

    public synchronized void setListSafe
            (String project,
             String type,
             String typeAxis,
             Vector<RsListEntry> list,
             boolean projActive)
    {
        if (Debug.rs.enabled())
        {
            Debug.rs.println("-------------------- setListSafe() called --------------------");
        }
        // setList runs on the copy, and setListData installs it only afterwards, so getListData
        // never hands out a half-updated object from this path.
        RsListData copy = getListData().copy();
        copy.setList(project, type, typeAxis, list, projActive);
        setListData(copy);
    }

    public synchronized void setListInit
            (String project,
             String type,
             String typeAxis,
             Vector<RsListEntry> list,
             boolean projActive)
    {
        if (Debug.rs.enabled())
        {
            Debug.rs.println("------ setListInit(" + project + "," + type + "," + typeAxis + ") called ------");
        }
        // Changes the live object instead of swapping in a copy, so a lookup already holding this
        // RsListData can see the change.
        curData.setList(project, type, "cat", list, projActive);
    }

    ///////////////////////////////////////////////////////////////////
    /** use this to convert an rs expression into its constituent tokens*/
    ///////////////////////////////////////////////////////////////////
    public static String[] tokenize(String rstext) { return RsLookup.tokenize(rstext); }

    ///////////////////////////////////////////////////////////////////
    /** pass in URLspec.MODE_* and return something suitable for this class */
    ///////////////////////////////////////////////////////////////////
    private final int normalize_mode(int mode)
    {
        // Maps 4 and 5 to 2 and maps 6 to 1; every other value passes through unchanged. For
        // example, 5 becomes 2 and 3 stays 3.
        switch (mode)
        {
        case 2:
        case 4:
        case 5:
            mode = 2;
            break;
        case 6:
            mode = 1;
            break;
        }
        return mode;
    }

    // strips any leading spaces, tabs and '/' which we've already
    // emitted to the preview pane but has been removed from the rs expression
    public static final String removeEscapes(String rsvalue) { return removeEscapes(rsvalue, null); }

    /**
     * Counts leading spaces, tabs and '/' and stops at the first other character by setting i to
     * len. For "  /x y", chop is 3 and the result is "x y"; an all-blank "  " gives "". removed[0]
     * reports whether anything was stripped. removed[1] is set only when more than one character
     * went and the array has a second slot. A null input returns null with removed[0] false.
     */
    public static final String removeEscapes(String rsvalue, boolean[] removed)
    {
        String ret = rsvalue;
        boolean rem = false;
        int chop = 0;

        if (rsvalue != null)
        {
            for (int i=0, len=rsvalue.length(); i<len; i++)
            {
                switch (rsvalue.charAt(i))
                {
                case ' ':
                case '\t':
                case '/':
                    chop++;
                    break;
                default:
                    i = len;
                }
            }
        }
        if (chop > 0)
        {
            ret = rsvalue.substring(chop);
            rem = true;
        }
        if (removed != null && removed.length > 0)
        {
            removed[0] = rem;
            if(chop > 1 && removed.length > 1)
            {
                System.err.println("removed " + chop + " chars from " + rsvalue);
                removed[1] = true;
            }
        }

        return ret;
    }

    protected RsResponse lookup(String rsvalue, URLspec url, int mode)
    {
        return lookup(rsvalue, url, mode, (RsContext)null);
    }

    /**
     * rsctx must not be null, since its url is read here.
     */
    protected RsResponse lookup(String rsvalue, RsContext rsctx, int mode)
    {
        return lookup(rsvalue, rsctx.url, mode, rsctx);
    }

    /**
     * The starting flags depend on the raw mode, before normalize_mode, so modes 4 and 5 do not
     * get the mode-2 flags at this point. Modes 4 and 6 override the flags only when removeEscapes
     * stripped nothing. An expression with a leading space, tab or '/' therefore keeps the default
     * flags even in those modes.
     */
    private RsResponse lookup(String rsvalue, URLspec url, int mode, RsContext rsctx)
    {
        int parseFlags = (mode == 2) ? 107511648 : 1610612735;
        Debug.rs.println("parseFlags0=" + RsProcessor.parseflags2string(parseFlags));
        rsvalue = RsLookup.cleanExpr(rsvalue);
        boolean[] escaped = new boolean[1];
        rsvalue = removeEscapes(rsvalue, escaped);
        if(! escaped[0])
        {
            switch (mode)
            {
            case 4:
                parseFlags = 104883040;
                if (Debug.rs.enabled())
                {
                    Debug.rs.println("Search mode: " + rsvalue);
                }
                break;

            case 6:
                parseFlags = 570482997;
                break;
            }
        }
        Debug.rs.println("parseFlags1=" + RsProcessor.parseflags2string(parseFlags));
        return lookup(rsvalue, url, mode, parseFlags, escaped[0], rsctx);
    }

    protected final RsResponse lookup(String rsvalue, URLspec url, int mode, int parseFlags)
    {
        return lookup(rsvalue, url, mode, parseFlags, (RsContext)null);
    }

    protected final RsResponse lookup(String rsvalue, RsContext rsctx, int mode, int parseFlags)
    {
        return lookup(rsvalue, rsctx.url, mode, parseFlags, rsctx);
    }

    /**
     * Callers that pass their own flags skip cleanExpr and the mode-based override; only the
     * leading escapes are stripped.
     */
    private RsResponse lookup(String rsvalue, URLspec url, int mode, int parseFlags, RsContext rsctx)
    {
        boolean[] escaped = new boolean[1];
        rsvalue = removeEscapes(rsvalue, escaped);
        return lookup(rsvalue, url, mode, parseFlags, escaped[0], rsctx);
    }

    /**
     * Normalizes the mode, then runs an RsLookup against the list data current at that moment. On
     * RsBadTokenException with bit 0x20000000 set, the input is converted to rs text as a wiki
     * link and looked up again. RsException is logged and rethrown; any other exception is logged
     * and replaced by an RsSyntaxException.
     */
    private RsResponse lookup(String rsvalue, URLspec url, int mode, int parseFlags, boolean wasEscaped, RsContext rsctx)
    {
        if (Debug.rs.enabled())
        {
            Debug.rs.println("-------------------- lookup(" + rsvalue + ") called --------------------");
        }
        mode = normalize_mode(mode);

        try
        {
            RsResponse r;
            try
            {
                RsLookup l = new RsLookup(this, getListData(), keywords, rsvalue, url, mode, parseFlags, wasEscaped, rsctx);

                r = l.lookup();
                r.getRsText();
            }
            catch (RsBadTokenException e)
            {
                // Without this bit the bad-token exception is rethrown and reaches the outer
                // handlers below.
                if ((parseFlags & 0x20000000) == 0)
                {
                    throw e;
                }
                // convert wiki token to rs token
                WikiLink link = WikiLinkProcessor.process(rsvalue);
                String wikirsvalue = link.getRsText();
                // The second attempt always uses the fixed flag set 1610612735, whatever flags the
                // caller passed.
                RsLookup l = new RsLookup(this, getListData(), keywords, wikirsvalue, url, mode, 1610612735, wasEscaped, rsctx);
                r = l.lookup();
                // need to still return user text
                r.rstext = rsvalue;
            }
            return r;
        }
        catch (RsException e)
        {
            Debug.rs.printStackTrace(e);
            // In many cases, these won't be escaping up to the UI anyway, so don't be swallowing 'em.
            throw e;
        }
        catch (Exception e)
        {
            Debug.logWarning(Debug.rs, e, "An unexpected Exception was encountered while processing the RS expression / value '" + rsvalue + "'. This usually means the expression was incomplete.");
            throw new RsSyntaxException(RsLookup.formatXcp("Invalid Syntax", rsvalue));
        }
    }

    /**
     * True when the current list data has an exact match for ptv; lookup is passed straight
     * through to findExactMatch.
     */
    public boolean labelExists(RsProjectTypeValue ptv, RsLookup lookup)
    {
        return getListData().findExactMatch(ptv, null, lookup) != null;
    }

    /**
     * Synchronized so a reader sees the reference most recently installed by setListData; the
     * returned object is shared and not locked.
     */
    private synchronized RsListData getListData()
    {
        return this.curData;
    }

    private synchronized void setListData(RsListData data)
    {
        this.curData = data;
    }
}
