/*
 * Parses a name=value token into the lookup's shared properties and adds an RsAttribute for it;
 * processing hands the whole map to the entry.
 */
package tsi.rs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RsAttribute extends RsToken<RsAttribute> {
	protected RsAttribute(String text) {
		this.text = text;
	}
	
	/*
	 * Parses a name=value attribute, joining a quoted value spread over several tokens,
	 * and records the pair in the lookup's properties.
	 */
	protected static int parse(int tokenNum, String curToken, char[]chars, RsLookup lookup) {

		// A token that starts with '=' or has no '=' is not an attribute, and 0 tells the caller
		// nothing was consumed.
		if(curToken.indexOf('=') > 0) {
			if(lookup.properties == null) {
				lookup.properties = new HashMap<String, String>();
				lookup.repeated = new HashSet<String>();
			}
			
			ArrayList<String> joined = new ArrayList<String>();
			int added = RsConfiguredToken.joinTokens(tokenNum, lookup.tokens, joined, true);
						
			String pair = joined.getFirst();
			RsConfiguredToken.addpair(0, pair, lookup.properties, lookup.repeated);
			
			lookup.tokenVec.addElement(new RsAttribute(pair));
			// This counts the current token plus any further tokens joined into a quoted value.
			return 1+added;
		}

		return 0;
	}

	@Override protected int processBatch(int tokenNum, RsLookup lookup) { return modifyURL(tokenNum,lookup); }
	
	@Override protected int modifyURL(int tokenNum, RsLookup lookup) { 
		lookup.entry.properties = lookup.properties;
		return 1; 
	}
}
