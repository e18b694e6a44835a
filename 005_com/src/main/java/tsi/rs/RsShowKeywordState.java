/*
 * Handles the show keyword: parse either sets the new_drafts flag on the lookup URL or merges the
 * modifier letters matched from the next token into the URL's mods, and process does no further
 * work.
 */
package tsi.rs;

import com.bralatix.sdk.props.SimpleProperties;

class RsShowKeywordState extends RsKeywordState {

	public RsShowKeywordState() { }

	public int parse(RsLookup lookup, int tokenNum) {
		if (tokenNum + 1 < lookup.numTokens) {
			String next = lookup.tokens[tokenNum+1].toUpperCase();
			if ("DRAFTS".equals(next)) {
				SimpleProperties.saveBoolean(lookup.url, "new_drafts", true);
			} else {
				String match = RsKeywordVector.matchShowHideParam(next);
				if (null == match) {
					// An unrecognised argument returns 0 instead of consuming the two tokens.
					return 0;
				}
				String exist = lookup.url.getMods();
				String set;
				if (exist != null) {
					exist = exist.toUpperCase();
					set = exist;
				}
				else {
					set = "";
				}
				int sz = match.length();
				// Adds only letters not already present, so existing mods "ab" with match "BC"
				// become "ABC", stored as "abc".
				for (int i=0; i < sz; i++) {
					if (set.indexOf(match.charAt(i)) == -1) {
						set += match.charAt(i);
					}
				}
				lookup.url.setMods(set.toLowerCase());
			}
	        return 2; // eat the two tokens for the show modifier
		}
		else
			throw new RsSyntaxException(lookup.formatXcp("The show keyword must be followed by an argument"));
	}

	public int process(RsLookup lookup, int tokenNum) {
        return 1;
	}
}
