/*
 * Parses a name=value token into the lookup's shared properties map and records it as an
 * RsAttribute. Processing an attribute later attaches that whole map to the lookup entry.
 */
package tsi.rs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RsAttribute extends RsToken<RsAttribute> {

    protected RsAttribute(String text) {
        this.text = text;
    }

    protected static int parse(int tokenNum, String curToken, char[] c, RsLookup lookup) {
        int idxequals = curToken.indexOf('=');
        // A token that starts with '=' or has no '=' is not an attribute; returning 0 tells the
        // caller nothing was consumed.
        if (idxequals > 0) {
            if (lookup.properties == null) {
                lookup.properties = new HashMap<String, String>();
                lookup.repeated = new HashSet<String>();
            }
            ArrayList<String> joined = new ArrayList<String>();
            // Joins tokens so that a quoted value spread over several tokens forms one pair; added
            // counts the extra tokens taken.
            int added = RsConfiguredToken.joinTokens(tokenNum, lookup.tokens, joined, true);
            String pair = joined.get(0);
            // A name seen before gets its values comma-joined with escaping, tracked through the
            // repeated set.
            RsConfiguredToken.addpair(0, pair, lookup.properties, lookup.repeated);
            lookup.tokenVec.addElement(new RsAttribute(pair));
            return 1 + added;
        }
        return 0;
    }

    @Override
    protected int processBatch(int tokenNum, RsLookup lookup) {
        return modifyURL(tokenNum, lookup);
    }

    @Override
    protected int modifyURL(int tokenNum, RsLookup lookup) {
        // Every attribute assigns the same shared map, so all pairs in the expression end up on
        // the entry.
        lookup.entry.properties = lookup.properties;
        return 1;
    }
}
