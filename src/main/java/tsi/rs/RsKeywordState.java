/*
 * Base keyword state whose parse and process both default to returning 1.
 */
package tsi.rs;

public abstract class RsKeywordState
{
	public int parse(RsLookup lookup, int tokenNum) { return 1; }
	public int process(RsLookup lookup, int tokenNum) { return 1; }
}
