/*
 * parse accepts any token, appends it to lookup.tokenVec as an RsEvalToken literal, and returns 1.
 */
package tsi.rs;

public class RsEvalToken extends RsLiteral
{
	protected RsEvalToken(String text)
	{
		super(text);
	}

	// ---------------------------------------------------------------------
	protected static int parse(int tokenNum, String curToken, char [] c, RsLookup lookup)
	{
		lookup.tokenVec.addElement(new RsEvalToken(curToken));
		return 1;
	}
}
