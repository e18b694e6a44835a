/*
 * Keyword state that copies the token at tokenNum into lookup.evalTokens and returns 1.
 */
package tsi.rs;

public class RsEvalTokenState extends RsKeywordState
{
	public int parse(RsLookup lookup, int tokenNum)
	{
		lookup.evalTokens.addElement(new RsEvalToken(lookup.tokens[tokenNum]));
		return 1;
	}
}
