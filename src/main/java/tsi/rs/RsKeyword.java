/*
 * A token for a recognized keyword. parse looks the current token up in the lookup's keyword
 * table, lets a new keyword state decide how many tokens it spans, and pushes an RsKeyword onto
 * lookup.tokenVec. A token missing from the table may still become a keyword through parseImageAt.
 * processBatch and modifyURL both delegate to the stored state's process.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import tsi.util.TsiSortedVector;

/////////////////////////////////////////////////////////////////////
public class RsKeyword extends RsToken<RsKeyword>
{
    protected RsKeywordState keyword;
    protected String expanded;

    public String toString()
    {
        return expanded;
    }


    private RsKeyword(String text, String expanded, RsKeywordState keyword)
    {
        this.text = text;
        this.expanded = expanded;
        this.keyword = keyword;
    }

    /**
     * Returns the number of tokens consumed, with 0 meaning no match.
     */
    protected static int parse(int tokenNum, String curToken, char[] c, RsLookup lookup)
    {
        // look up the keyword; the keyword state decides how many
        // tokens it consumes
        TsiSortedVector<RsKeywordEntry>.TsiIterator iter = lookup.keywords.search(new RsKeywordEntry(curToken, null));
        if (iter.isValid())
        {
            // we got a match
            RsKeywordEntry entry = iter.current();
            RsKeywordState key = entry.getData().createState();
            int r = key.parse(lookup, tokenNum);
            // When the state is an RsEvalTokenState, no RsKeyword is added here, yet r is still
            // returned.
            if (r != 0 && !(key instanceof RsEvalTokenState))
            {
                // actually have a match
                String text = lookup.appendTokens(tokenNum, tokenNum + r, true);
                if (Debug.rs.enabled())
                {
                    Debug.rs.println("Setting keyword text=" + text);
                }
                lookup.tokenVec.addElement(new RsKeyword(text, entry.toString(), key));
            }
            return r;
        }
        else
        {
            // probably cal:<stuff>
            // or [p:/!foo]
            RsKeywordState key = RsKeywordVector.parseImageAt(tokenNum, curToken, lookup);
            if (key != null)
            {
                // The raw token serves as both text and expanded form, and exactly one token is
                // consumed.
                RsKeyword result = new RsKeyword(curToken, curToken, key);
                lookup.tokenVec.addElement(result);
                return 1;
            }
            else
            {
                return 0;
            }
        }
    }

    protected int processBatch(int tokenNum, RsLookup lookup)
    {
        return modifyURL(tokenNum, lookup);
    }

    protected int modifyURL(int tokenNum, RsLookup lookup)
    {
        return keyword.process(lookup, tokenNum);
    }

    /**
     * True only for link keyword states.
     */
    public boolean isLink()
    {
        if (this.keyword instanceof RsKeywordVector.RsLinkKeywordState)
            return true;
        else
            return false;
    }
}
