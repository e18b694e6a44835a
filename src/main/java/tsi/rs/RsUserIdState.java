/*
 * Handles a keyword that takes a numeric user id: parse points the URL at that user's profile and
 * adds the user object to the entry's misc list.
 */
package tsi.rs;

import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.Engine;

import java.util.Vector;

class RsUserIdState extends RsKeywordState {
	public RsUserIdState() {}
	
    @Override
    public int parse(RsLookup lookup,int tokenNum) {
    	lookup.entry.type = 4;
        if (tokenNum+1<lookup.numTokens) {
            String userId = lookup.tokens[tokenNum + 1];
            lookup.url.setType("userprofile");
            lookup.url.setRec(userId);
            // misc is created on first use so other keywords' values already in it are kept.
            if (lookup.entry.misc==null) lookup.entry.misc = new Vector<Object>();
			lookup.entry.misc.add(Engine.atoms.getUser(NativeTypeConversion.stringToInt(userId,Integer.MIN_VALUE)));
            // Returns 2 when the keyword and its id are consumed, and 0 when no argument follows.
            return 2;
        }
        return 0;
    }
}
