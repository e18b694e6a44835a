/*
 * Points the URL at the profile-settings page, either for the user named by an optional quoted
 * numeric id or for the URL's own user.
 */
package tsi.rs;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.util.FormUtil;

import core.traction.Engine;

class RsUserProfileEditState extends RsKeywordState {
	public RsUserProfileEditState() {}
	
    @Override
    public int parse(RsLookup lookup,int tokenNum) {
        lookup.entry.type = 4;
        lookup.url.setType(PropNamespace.ns("userprofile","settings_profile"));
        if (tokenNum+1<lookup.numTokens) {
            int userId = NativeTypeConversion.stringToInt(FormUtil.removeQuotes(lookup.tokens[tokenNum + 1],'"'),Integer.MIN_VALUE);
            // An id that fails this validity check leaves the token unconsumed and falls through
            // to the URL's own user below.
            if (Engine.atoms.getUser(userId).isValid()) {
                lookup.url.setRec(String.valueOf(userId));
                return 2;
            }
        }
        // Fallback for a missing or invalid id: returns 1, so only the keyword is consumed.
        lookup.url.setRec(String.valueOf(lookup.url.getUser().getId()));
        return 1;
    }
    
    @Override
    public int process(RsLookup lookup,int tokenNum) {
        // Nothing more to do; parse has already set up the URL.
        return 1;
    }
}
