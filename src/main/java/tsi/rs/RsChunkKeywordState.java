/*
 * Handles the chunk keyword in two phases. parse reads the integer after the keyword into a field,
 * and process later copies it into the URL's chunksize parameter and clears offset and numpages.
 */
package tsi.rs;

import com.bralatix.sdk.props.NativeTypeConversion;

class RsChunkKeywordState extends RsKeywordState
{
    /**
     * Set by parse and read by process, so parse must run first on the same instance.
     */
    private int size = -1;

    public RsChunkKeywordState()
    {
    }

    @Override
    public int parse(RsLookup lookup, int tokenNum)
    {
        if (tokenNum + 1 < lookup.numTokens)
        {
            // -1 doubles as the failure default, so a literal "-1" is rejected too.
            size = NativeTypeConversion.stringToInt(lookup.tokens[tokenNum + 1].toLowerCase(), -1);
            if (size == -1) throw new RsSyntaxException(lookup.formatXcp("The chunk keyword must be followed by an integer valued chunksize."));
            return 2;
        }
        throw new RsSyntaxException(lookup.formatXcp("The chunk keyword must be followed by an integer valued chunksize."));
    }

    @Override
    public int process(RsLookup lookup, int tokenNum)
    {
        lookup.entry.type = 4;
        lookup.parseLink = true;
        lookup.url.setParam("chunksize", String.valueOf(size));
        lookup.url.setParam("offset", null);
        lookup.url.setParam("numpages", null);
        return 1;
    }
}
