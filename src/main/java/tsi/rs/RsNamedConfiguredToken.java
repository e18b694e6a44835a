/*
 * Recognises a configured token keyword and turns it into a token on lookup.tokenVec. parse
 * returns 0 when the token factory knows no token for the keyword, hands tokens rendered as media
 * to RsMediaToken, and otherwise builds a named token whose properties come from the name/value
 * pairs after the keyword.
 */
package tsi.rs;

import java.util.HashMap;

import tsi.config.ConfigurationManager;

public class RsNamedConfiguredToken extends RsConfiguredToken {

    private RsNamedConfiguredToken(String text, String token) {
        super(text, token);
    }
    
    private RsNamedConfiguredToken(String text, String token, HashMap<String, String>properties) {
        super(text, token, properties);
    }

    protected static int parse(int tokenNum, String curToken, char[] c, RsLookup lookup) {
        final String tokenName = ConfigurationManager.getTokenFactory().getTokenFromKeyword(curToken);
        if (tokenName == null) {
            return 0;
        }
        
        // Catch designated Media tokens
        if (RsConfiguredToken.usesMediaRenderer(tokenName)) {
            // Passing a null keyword makes the media expression start at tokenNum itself.
            return RsMediaToken.parseMediaToken(tokenNum, tokenName, null, c, lookup);
        }

        RsNamedConfiguredToken token = new RsNamedConfiguredToken(
                determineText(curToken, tokenNum, lookup.tokens, lookup.tokens.length - tokenNum), tokenName);
        parseNameValuePairs(tokenNum + 1, lookup.tokens, token.properties);
        lookup.tokenVec.addElement(token);
        return lookup.numTokens;
    }
}
