/*
 * Gives the token after the keyword to RsUrlLabel.parse. A result of 0 makes that token the url
 * and sends the next one to label parsing. Otherwise the token after it becomes the url.
 */
package tsi.rs;

class RsUrlKeywordState extends RsKeywordState {

	public RsUrlKeywordState() { }

	private String url = null;

	public int parse(RsLookup lookup, int tokenNum) {
		lookup.parseLink = true;
		lookup.entry.type = 14;
		if (tokenNum + 2 < lookup.numTokens) {
			int r = RsUrlLabel.parse(tokenNum+1, lookup.tokens[tokenNum+1], lookup.tokens[tokenNum+1].toCharArray(), lookup);
			if (r==0) {
				url = lookup.tokens[tokenNum + 1];
				r = RsUrlLabel.parse(tokenNum+2, lookup.tokens[tokenNum+2], lookup.tokens[tokenNum+2].toCharArray(), lookup);
			}
			else
				url = lookup.tokens[tokenNum + 2];
		}
		else if (tokenNum + 1 < lookup.numTokens) {
			url = lookup.tokens[tokenNum + 1];
		}
		else
			throw new RsSyntaxException(lookup.formatXcp("The url keyword must be followed by a url"));
	    // Every remaining token is consumed, so nothing after this keyword is parsed separately.
	    return lookup.numTokens; // eat the rest of the tokens for the url modifier
	}

	public int process(RsLookup lookup, int tokenNum) {
		lookup.entry.url = url;
		lookup.entry.type = 14;
        return 1; // success
	}
}
