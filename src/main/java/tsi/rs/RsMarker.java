/*
 * Recognises numeric tokens that start with '0' as markers and, when one is processed alone, sets
 * the lookup entry to type 1 with the marker's number.
 */
package tsi.rs;

public class RsMarker extends RsToken<RsMarker> {

    protected int marker = 0;

    private RsMarker(String text, int marker) {
        this.text = text;
        this.marker = marker;
    }

    protected static int parse(int tokenNum, String curToken, char c[], RsLookup lookup) {
        // Only a leading '0' qualifies: "042" parses as decimal 42, while "0x1" fails
        // Integer.valueOf and returns 0.
        if (c[0] != '0') {
            return 0;
        }
        try {
            int n = Integer.valueOf(curToken).intValue();
            lookup.tokenVec.addElement(new RsMarker(curToken, n));
            return 1;
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    protected int processBatch(int tokenNum, RsLookup lookup) {
        // Any token in tokenVec besides this marker is an error.
        if (lookup.tokenVec.size() > 1) {
            throw new RsSyntaxException(lookup.formatXcp("Markers must be by themselves."));
        }
        lookup.entry.type = 1;
        lookup.entry.number = marker;
        return 1;
    }

    protected int modifyURL(int tokenNum, RsLookup lookup) {
        return processBatch(tokenNum, lookup);
    }

}
