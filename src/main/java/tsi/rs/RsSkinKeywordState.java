/*
 * Handles a keyword whose next token names a skin or locale. parse lowercases and stores that
 * token and consumes both tokens. process then writes the stored name to the modifiers under the
 * key chosen by the constructor's type.
 */
package tsi.rs;

class RsSkinKeywordState extends RsKeywordState {

	public static final int TYPE_SKIN = 1;
	public static final int TYPE_LOCALE = 2;

	private int type = TYPE_SKIN;
	private String skin = null;
	private final String DEF = "default";

	public RsSkinKeywordState(int type) {
		this.type = type;
	}

	public int parse(RsLookup lookup, int tokenNum) {
		if (tokenNum + 1 < lookup.numTokens) {
			String curToken = lookup.tokens[tokenNum + 1].toLowerCase();
			if (DEF.equals(curToken))
				this.skin = DEF;
			else
				this.skin = curToken;
	        return 2; // eat the 2 tokens for the new_skin modifier
		}
		else
			throw new RsSyntaxException(lookup.formatXcp("The skin keyword must be followed by the name of a skin"));
	}

	public int process(RsLookup lookup, int tokenNum) {
		switch (type) {
		case TYPE_LOCALE:
			lookup.mods.setParam("new_locale", skin);
			break;
		// Any type other than TYPE_LOCALE, including TYPE_SKIN, sets new_skin.
		default:
			lookup.mods.setParam("new_skin", skin);
		}
        return 1; // success
	}
}
