/*
 * Handles a leading "set key [value]" command. parse captures the key and optional value, and
 * processBatch acts only on the key "hidden", switching the entry type between DIR_HIDE and
 * DIR_UNHIDE.
 */
package tsi.rs;

import com.bralatix.sdk.props.NativeTypeConversion;

public class RsSetCommand extends RsToken<RsSetCommand> {
	private final String key, value;

	

	protected RsSetCommand(final String rstext, final String key, final String value) {
        this.text = rstext;
		this.key = key;
		this.value = value;
    }

	/**
	 * Only the first token can start a command. It returns 2 for "set key" or 3 with a value,
	 * judged by tokens.length, and tokens after the third are not consumed here.
	 */
	protected static int parse(final int tokenNum, final String curToken, final char[] c, final RsLookup lookup) {
		if (tokenNum == 0 && "set".equals(curToken)) {
			final String[] tokens = lookup.tokens;
			if (tokens.length > 1) {
				final String key = tokens[1];
				String value = null;
				int parsed = 2;
				
				final StringBuilder rstext = new StringBuilder("set");
				rstext.append(' ');
				rstext.append(key);
				if (tokens.length > 2) {
					value = tokens[2];
					rstext.append(' ');
					rstext.append(value);
					parsed++;
				}
				
				lookup.tokenVec.addElement(new RsSetCommand(rstext.toString(), key, value));
				return parsed;
			}
		}
        
        return 0;
    }   

	@Override
	protected int processBatch(final int tokenNum, final RsLookup lookup) {
		if ("hidden".equals(key)) {
			// A value that converts to true hides the entry and anything else unhides it; other
			// keys leave the entry untouched.
			if (NativeTypeConversion.string2boolean(value, true))
				lookup.entry.type = tsi.rs.RsResponseEntry.DIR_HIDE;
			else
				lookup.entry.type = tsi.rs.RsResponseEntry.DIR_UNHIDE;
		}
		return 1;
	}

	@Override
	protected int modifyURL(int tokenNum, RsLookup lookup) {
		// Nothing in the URL changes; one token is reported handled.
		return 1;
	}
}
