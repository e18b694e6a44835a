/*
 * Sends the request to the personalsetup handler for the incoming user, with an optional page
 * parameter.
 */
package tsi.rs;

class RsUserSetupState extends RsKeywordState {
    private final String page;
    
    public RsUserSetupState() {
    	this(null);
    }
    public RsUserSetupState(String page) {
        // A null page means no page parameter is set.
        this.page = page;
    }

    @Override
    public int process(RsLookup lookup,int tokenNum) {
        lookup.entry.type = 4;
        lookup.url.setParam("handler","personalsetup");
        if (page!=null) lookup.url.setParam("page",page);
        // Uses the user from the incoming request.
        lookup.url.setParam("user",lookup.incoming.getUser().getName());
        return 1;
    }
}
