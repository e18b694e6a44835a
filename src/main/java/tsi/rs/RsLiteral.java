/*
 * Accepts any token as plain text and pushes it onto tokenVec; processing a literal changes
 * nothing in the lookup and only reports one token consumed.
 */
package tsi.rs;

public class RsLiteral extends RsToken<RsLiteral> {

    protected RsLiteral(String text) {
        this.text = text;
    }

    protected static int parse(int tokenNum, String curToken, char c[], RsLookup lookup) {
        lookup.tokenVec.addElement(new RsLiteral(curToken));
        return 1;
    }

    protected int processBatch(int tokenNum, RsLookup lookup) {
        return 1;
    }

    protected int modifyURL(int tokenNum, RsLookup lookup) {
        return processBatch(tokenNum, lookup);
    }

}
