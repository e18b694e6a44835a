/*
 * Takes the lowercased token after the type keyword as a view type and consumes both tokens.
 * process later stores it as the modifiers' type parameter. A missing token raises a syntax
 * exception.
 */
package tsi.rs;

class RsTypeKeywordState extends RsKeywordState {

	private String type = null;

	public int parse(RsLookup lookup, int tokenNum) {
		if (tokenNum + 1 < lookup.numTokens) {
			type = lookup.tokens[tokenNum+1].toLowerCase();
	        return 2; // eat the 2 tokens for the type modifier
		}
		else
			throw new RsSyntaxException(lookup.formatXcp("The type keyword must be followed by the name of a view type"));
	}

	public int process(RsLookup lookup, int tokenNum) {
		lookup.mods.setParam("type", type);
        return 1; // success
	}
}
