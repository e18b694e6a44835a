/*
 * Resolves a keyword through the configured token factory into a named configured token, and hands
 * media-rendered names to RsMediaToken.parse instead. A non-media token takes every following
 * token as name/value properties and claims the rest of the line.
 */
package tsi.rs;

import java.util.HashMap;

import tsi.config.ConfigurationManager;

public class RsNamedConfiguredToken extends RsConfiguredToken {

    private RsNamedConfiguredToken(String text, String token) {
        super(text, token);
    }

    private RsNamedConfiguredToken(String text,
                                   String token,
                                   HashMap<String, String> properties) {
        super(text, token, properties);
    }

    protected static int parse(int tokenNum,
                               String curToken,
                               char c[],
                               RsLookup lookup) {
        String tokenName =
            ConfigurationManager.getTokenFactory().getTokenFromKeyword(curToken);

        // A return of 0 tells the caller that this token is not a configured keyword.
        if (tokenName == null) {
            return 0;
        }
        if (RsConfiguredToken.usesMediaRenderer(tokenName)) {
            // Passing null as the keyword makes the media token start at the current token, with
            // no earlier token in its text.
            return RsMediaToken.parse(tokenNum, curToken, tokenName, null, c, lookup);
        }

        RsNamedConfiguredToken token = new RsNamedConfiguredToken(determineText(curToken,
                                                                                tokenNum,
                                                                                lookup.tokens,
                                                                                lookup.tokens.length - tokenNum),
                                                                  tokenName);
        // Properties are read from lookup.tokens starting right after the keyword.
        parseNameValuePairs(tokenNum + 1, lookup.tokens, token.properties);
        lookup.tokenVec.addElement(token);
        return lookup.numTokens;
    }

}
