/*
 * Records one hit of token number tokennum in word wordIndex. Equality and hash use only tokennum,
 * so a FoundToken built from just a token number matches any recorded hit of that token.
 */
package tsi.search;

class FoundToken
{
	public boolean wholeWord;
	public int wordIndex;
	public int tokennum;
	public int type;

	public FoundToken(int tokennum)
	{
		this.tokennum = tokennum;
	}

	public FoundToken(int wordIndex, int tokennum, boolean wholeWord, int type)
	{
		this.wordIndex = wordIndex;
		this.tokennum = tokennum;
		this.wholeWord = wholeWord;
		this.type = type;
	}

	public boolean equals(Object other)
	{
		if (other == null)
			return false;
		return ((FoundToken) other).tokennum == tokennum;
	}

	public int hashCode()
	{
		return Integer.valueOf(tokennum).hashCode();
	}
}
