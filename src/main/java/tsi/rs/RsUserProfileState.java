/*
 * Maps a profile keyword to a URL of the configured type: a following token starts a username
 * search that carries the target type as nexttype.
 */
package tsi.rs;

import com.bralatix.sdk.util.FormUtil;

class RsUserProfileState extends RsKeywordState {
	/**
	 * URL type used for a direct profile view and passed on as nexttype after a search.
	 */
	private String type = "userprofile";
	
	public RsUserProfileState() {}
	public RsUserProfileState(String type) {
		this.type = type;
	}
	
    @Override
    public int parse(RsLookup lookup,int tokenNum) {
        lookup.entry.type = 4;
        if (tokenNum+1<lookup.numTokens) {
            // user search
            String username = FormUtil.removeQuotes(lookup.tokens[tokenNum + 1],'"');
            // Quotes are stripped so a quoted name such as "a b" is searched as a b; returns 2 for
            // the keyword plus the name.
            lookup.url.setType("userprofilesearch");
            lookup.url.setParam("user",username);
            lookup.url.setParam("nexttype",type);
            return 2;
        }
        if (lookup.user!=null) {
            // current user/viewing user's profile
            lookup.url.setType(type);
            lookup.url.setRec(String.valueOf(lookup.user.getId()));
        } else {
            // not logged in
            lookup.url.setType("userprofilesearch");
        }
        return 1;
    }
    
    @Override
    public int process(RsLookup lookup,int tokenNum) {
        // Nothing more to do; parse has already set up the URL.
        return 1;
    }
}
