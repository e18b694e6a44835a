/*
 * Keyword token, built when the current word is found in lookup.keywords or recognized by
 * RsKeywordVector.parseImageAt. parse creates a fresh RsKeywordState from the matched data and
 * lets it consume tokens. It then records one keyword token covering all the consumed words. That
 * same state is driven again through modifyURL, which processBatch also calls. isLink reports
 * whether the state is the link variant.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import tsi.util.TsiSortedVector;

/***********************************************************************
Class: RsKeyword
Description: Resolved keyword token for rs.
*/

public class RsKeyword extends RsToken<RsKeyword>
{
	protected RsKeywordState keyword;
	protected String expanded;
	public String toString()
	{ return expanded; }
	// ---------------------------------------------------------------------
	private RsKeyword(String text, String expanded, RsKeywordState keyword)
	{
		this.text = text;
		this.expanded = expanded;
		// next step in the state machine.
		this.keyword = keyword;
	}

	// ---------------------------------------------------------------------
	protected static int parse(int tokenNum, String curToken, char [] c, RsLookup lookup)
	{
		// The probe entry carries no data, and only the iterator's current entry is used.
		TsiSortedVector<RsKeywordEntry>.Iterator iter = lookup.keywords.search(new RsKeywordEntry(curToken,null));
		if (iter.isValid())
		{
			RsKeywordEntry entry = iter.current();
			RsKeywordState key = ((RsKeywordData)entry.getData()).createState();
			int r = key.parse(lookup,tokenNum);
			// r is how many tokens the state consumed; appendTokens joins words tokenNum through
			// tokenNum+r into the keyword's text, and RsEvalTokenState results get no keyword
			// token.
			if (r != 0 && !(key instanceof RsEvalTokenState))
			{
				String text = lookup.appendTokens(tokenNum,tokenNum+r,true);
				if (Debug.rs.enabled())
					Debug.rs.println("Setting keyword text="+text);
				lookup.tokenVec.addElement(new RsKeyword(text,entry.toString(),key));
			}
			return r;
		}
		else
		{
			// Words missing from the list fall back here; a match uses the raw word as both text
			// and expanded form and consumes one token.
			RsKeywordState key = RsKeywordVector.parseImageAt(tokenNum, curToken, lookup);
			if (key != null)
			{
				lookup.tokenVec.addElement(new RsKeyword(curToken,curToken,key));
				return 1;
			}
		}
		return 0;
	}

	// ---------------------------------------------------------------------
	protected int processBatch(int tokenNum, RsLookup lookup)
	{
		return modifyURL(tokenNum, lookup);
	}
	// ---------------------------------------------------------------------
	protected int modifyURL(int tokenNum, RsLookup lookup)
	{
		return keyword.process(lookup,tokenNum);
	}

	public boolean isLink()
	{
		if (keyword instanceof RsKeywordVector.RsLinkKeywordState)
			return true;
		else
			return false;
	}
}
