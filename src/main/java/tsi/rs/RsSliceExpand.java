/*
 * Recognises +n, -n, ++n and --n tokens and later applies them to lookup.mods. The doubled forms
 * stretch or shrink the slice by the amount, and the single forms move it forward or back. A
 * missing number means an amount of 1.
 */
package tsi.rs;

public class RsSliceExpand extends RsToken<RsSliceExpand> {
    private final int amount;
    private final boolean forward;
    private final boolean stretch;

    /**
     * Returns 0 when a non-digit follows the signs, so '++x' or '+x' may be claimed by other
     * parsers. A bad number after the doubled signs throws, so '++5x' fails while '+5x' just
     * returns 0; an int overflow behaves the same way.
     */
    protected static int parse(int tokenNum, final String curToken, char[] c, RsLookup lookup) {
        int n = 1;
        boolean f;

        if ((f = curToken.startsWith("++")) || curToken.startsWith("--")) {
            if (c.length > 2) {
                try {
                    char ch = curToken.charAt(2);
                    if (!Character.isDigit(ch)) {
                        return 0;
                    }
                    n = Integer.valueOf(curToken.substring(2));
                }
                catch (NumberFormatException e) {
                    throw new RsSyntaxException(lookup.formatXcp("++ & -- must be followed by a number: " + curToken));
                }
            }
            lookup.tokenVec.addElement(new RsSliceExpand(curToken,n,f,true));
            return 1;
        }
        else if (!(f = curToken.startsWith("+")) && !curToken.startsWith("-")) {
            return 0;
        }
        else if (c.length > 1) {
            try {
                char ch = curToken.charAt(1);
                if (!Character.isDigit(ch)) {
                    return 0;
                }
                n = Integer.valueOf(curToken.substring(1));
            }
            catch (NumberFormatException e) {
                return 0;
            }
        }

        // For '-3', forward is false and amount is 3, so modifyURL later calls moveSlice(-3).
        RsSliceExpand expand = new RsSliceExpand(curToken,n,f,false);

        lookup.tokenVec.addElement(expand);

        return 1;
    }

    private RsSliceExpand(String text, int amount, boolean forward, boolean stretch) {
        this.text = text;
        this.amount = amount;
        this.forward = forward;
        this.stretch = stretch;
    }

    /**
     * Slice changes only apply when modifying a URL; batch processing always fails with a syntax
     * error.
     */
    protected int processBatch(final int tokenNum, RsLookup lookup) {
        throw new RsSyntaxException(lookup.formatXcp("++ and -- have no meaning in Batch mode."));
    }

    protected int modifyURL(final int tokenNum, RsLookup lookup) {
        if (stretch) {
            if (forward) {
                lookup.mods.plusSlice(amount);
            }
            else {
                lookup.mods.minusSlice(amount);
            }
        }
        else if (forward) {
            lookup.mods.moveSlice(amount);
        }
        else {
            lookup.mods.moveSlice(-amount);
        }
        return 1;
    }
}
