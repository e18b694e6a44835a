/*
 * Handles the hide keyword: parse reads the next token and either clears the URL's new_drafts flag
 * or removes the matched characters from the URL's mods string, reporting two tokens consumed;
 * process adds nothing more.
 */
package tsi.rs;

import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.props.SimpleProperties;

class RsHideKeywordState extends RsKeywordState
{
	/**
	 * Create the state.
	 */
	public RsHideKeywordState()
	{

	}
	
	public int parse(RsLookup lookup, int tokenNum)
	{
		String hid;
		if (tokenNum + 1 < lookup.numTokens)
		{
			// Upper-casing makes the DRAFTS test case-insensitive.
			hid = lookup.tokens[tokenNum + 1].toUpperCase();
			// "hide drafts" turns off the new_drafts flag
			if("DRAFTS".equals(hid))
				SimpleProperties.saveBoolean(lookup.url, "new_drafts", false); //$NON-NLS-1$
			else {
				
				hid = RsKeywordVector.matchShowHideParam(hid);
				if (hid == null)
					return 0;
				String mods = lookup.url.getMods();
				// With no mods set, mods become empty, and both tokens still count as consumed.
				if (mods == null) {
					lookup.url.setMods(""); //$NON-NLS-1$
					return 2;
				}
				// Mods are upper-cased so each character of hid can be removed from them, then
				// stored lower-case.
				mods = mods.toUpperCase();
				String upper = mods;
				for(int i = 0, sz=hid.length(); i < sz; i++)
					upper = FormUtil.removeChars(upper, hid.charAt(i));
				lookup.url.setMods(upper.toLowerCase());
			}
			return 2;
		}
		// A hide with no following token is a syntax error rather than a zero return.
		throw new RsSyntaxException(lookup
				.formatXcp("The hide keyword must be followed by an argument")); //$NON-NLS-1$
	}

	/**
	 * The process actions.
	 */
	public int process(RsLookup lookup, int tokenNum)
	{

		return (1);
	}
}
