package tsi.search;

/**
* Generic "Search" class.
* The basic search implementation assigns one point for each matching token, one point for the entire string matching the token
* and one point if the matching tokens are in the same order.
*/
public abstract class Search
{
	//flags
	final static public int COMPLETE_WORDS = 1 << 1;
	/**
	 * The flags are single bits, meant to be OR-ed together into the flags argument. Bit 0 is not
	 * used by any flag.
	 */
	final static public int MATCH_CASE = 1 << 2;
	final static public int ORDER_DEPENDENT = 1 << 3;
	final static public int PREFIX_MATCH = 1 << 4;
	/**
	 * No search shown here reads IGNORE_VERB_TENSE.
	 */
	final static public int IGNORE_VERB_TENSE = 1 << 5;
	final static public int ADJACENCY_BONUS = 1 << 6;

	/**
	* &gt; 0 if matches, 0 if doesn't match.
	* The return value should contain some sort of matching value, such
	* as the number of times the pattern matches the content, or
	* the number of words that match etc.
	*/
	public abstract int search(String content, SearchToken[] tokens, int flags,
							   String extraWhitespaceChars);

	/** search, using default whitespace chars */
	public int search(String content, SearchToken[] tokens, int flags)
	{
		// An empty extra set means only the implementation's default whitespace characters split
		// the words.
		return search(content, tokens, flags, "");
	}
}
