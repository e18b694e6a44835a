package tsi.search;

/**
* Used to specify which tokens are:
*     REQUIRED -- the search will be an automatic zero if this term is not found
*     ALLOW -- optional term to search for, may or may not influence the rating of the outcome
*     DISALLOWED -- a term that makes this search an automatic zero if it is found
*/
public class SearchToken
{
	public SearchToken(String text)
	{
		this(text, ALLOW);
	}

	public SearchToken(String text, int type)
	{
		this.text = text;
		this.type = type;
	}

	public String text = null;
	public int type = ALLOW;

	/**
	 * Any other type value is treated like ALLOW: it can still score matches but neither requires
	 * nor rejects a result.
	 */
	final static public int ALLOW = 1;
	final static public int REQUIRE = 2;
	final static public int DISALLOW = 3;
}
