/*
 * Sets a view parameter from the keyword's required argument: parse keeps the lowercased argument
 * in a field, and process later writes it to the URL.
 */
package tsi.rs;

class RsViewKeywordState extends RsKeywordState {
    private String param = null;
    /**
     * Held between parse and process, so parse must run first.
     */
    private String value = null;
    private final String DEF = "default";
    
    public RsViewKeywordState(String param) {
        this.param = param;
    }
    
    @Override
    public int parse(RsLookup lookup,int tokenNum) {
        if (tokenNum+1<lookup.numTokens) {
            String curToken = lookup.tokens[tokenNum + 1].toLowerCase();
            if (DEF.equals(curToken)) {
                // The word default, in any case, maps to null.
                value = null;
            } else {
                value = curToken;
            }
            return 2;
        }
        // A missing argument is a syntax error, not a skipped keyword.
        throw new RsSyntaxException(lookup.formatXcp("The view keyword must be followed by an argument"));
    }
    
    @Override
    public int process(RsLookup lookup,int tokenNum) {
        lookup.entry.type = 4;
        lookup.parseLink = true;
        lookup.url.setParam(param,value);
        return 1;
    }
}
