/*
 * Recognises tokens of the form ?<number>, such as ?42, and stores the long value; both processing
 * paths copy it to lookup.entry.id. Text that Long.parseLong rejects, such as ? alone or ?4a,
 * makes parse return 0 and add nothing.
 */
package tsi.rs;

public class RsId extends RsToken<RsId>
{
	protected static final char PREFIX = '?';
	private RsId(String rstext, long id)
	{
		this.text = rstext;
		this.id = id;
	}

	protected long id;
	// ---------------------------------------------------------------------
	protected static int parse(int tokenNum, String curToken, char [] c, RsLookup lookup)
	{
		if (c[0] != PREFIX)
			return 0;
		try
        {
            long id = Long.parseLong(curToken.substring(1));
            lookup.tokenVec.addElement(new RsId(curToken,id));
            return 1;
        }
        catch (NumberFormatException e)
        {
        }
		return 0;
	}

	// ---------------------------------------------------------------------
	protected int processBatch(int tokenNum, RsLookup lookup)
	{
		lookup.entry.id = id;
		return 1;
		}
	// ---------------------------------------------------------------------
	protected int modifyURL(int tokenNum, RsLookup lookup)
	{
		return processBatch(tokenNum,lookup);
	}
}
