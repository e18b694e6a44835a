/*
 * Keyword state that marks a lookup as adding or removing a category. process writes the type
 * parameter named by the constructor's code, and drops the URL's category unless the URL type is
 * "cat" and the lookup has no existing type parameter.
 */
package tsi.rs;

import java.util.ArrayList;

class RsAddRemState extends RsKeywordState
{
    public static final int ADDED = 1;
    public static final int REMOVED = -1;
    public static final int ADDEDPRESENT = 2;
    public static final int REMOVEDGONE = -2;
    private int type_;

    public RsAddRemState(int type)
    {
        type_ = type;
    }

    public String getType()
    {
        switch (type_)
        {
            case REMOVEDGONE: return "remcatgone";
            case REMOVED: return "remcat";
            case ADDEDPRESENT: return "addcatpresent";
            // ADDED and any unrecognised code fall through to "addcat".
            default: return "addcat";
        }
    }

    @Override
    public int process(RsLookup lookup, int tokenNum)
    {
        boolean remcat = !"cat".equals(lookup.url.getType());
        if (!remcat)
        {
            ArrayList v = lookup.mods.getParams("type");
            // The type parameter is read before it is overwritten on the next line, so an earlier
            // type still forces removal.
            remcat = (v != null) && (v.size() > 0);
        }
        lookup.mods.setParam("type", getType());

        if (remcat) lookup.url.removeCat();
        return 1;
    }
}
