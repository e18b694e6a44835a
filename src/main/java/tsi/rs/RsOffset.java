/*
 * Parses tokens of the form '.' followed by an integer into a project entry ID. When processed, it
 * appends that ID's text to the lookup URL and turns on link parsing.
 */
package tsi.rs;

public class RsOffset extends RsToken<RsOffset> {

    protected RsProjectEntryID pei;


    private RsOffset(String text, RsProjectEntryID pei) {
        this.text = text;
        this.pei = pei;
    }

    protected static int parse(int tokenNum, String curToken, char c[], RsLookup lookup) {
        // For example, ".12" gives type 1 with id 12, ".012" gives type 3 with id 12, and "."
        // alone or ".ab" returns 0.
        if ((c[0] != '.') || (c.length < 2)) {
            return 0;
        }
        int n;
        try {
            n = Integer.valueOf(curToken.substring(1)).intValue();
        } catch (NumberFormatException nfe) {
            return 0;
        }

        RsProjectEntryID pei = new RsProjectEntryID();
        pei.type = (c[1] == '0') ? 3 : 1;
        pei.id = n;
        lookup.tokenVec.addElement(new RsOffset(curToken, pei));
        return 1;
    }

    protected int processBatch(int tokenNum, RsLookup lookup) {
        lookup.parseLink = true;
        lookup.url.setAppend(pei.toString());
        return 1;
    }

    protected int modifyURL(int tokenNum, RsLookup lookup) {
        return processBatch(tokenNum, lookup);
    }

}
