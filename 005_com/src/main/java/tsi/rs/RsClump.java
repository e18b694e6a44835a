/*
 * Parses a token whose every character names a one-letter keyword, so "ab" stands for the two
 * keywords "a" and "b". The whole token is rejected if any character repeats or has no keyword.
 * When processed, each matched keyword creates its own state and runs it in character order.
 */
package tsi.rs;

import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import tsi.util.TsiSortedVector;

public class RsClump extends RsToken<RsClump> {
    public Vector<RsKeywordEntry> keywords;

    /**
     * Determines if the character at index i appears again later in the char array.
     */
    private static boolean duplicateExists(char[] c, int i) {
        // Compares only with later characters, so each pair is checked once.
        for (int j = i + 1; j < c.length; j++) {
            if (c[i] == c[j]) {
                return true;
            }
        }
        return false;
    }

    protected static int parse(int tokenNum, String curToken, char[] c, RsLookup lookup) {
        List<TsiSortedVector<RsKeywordEntry>.Iterator> iters = new ArrayList<TsiSortedVector<RsKeywordEntry>.Iterator>(c
            .length);
        TsiSortedVector<RsKeywordEntry>.Iterator iter;

        // For "aba", index 0 finds the later 'a' and the clump is rejected before any lookup.
        for (int i = 0; i < c.length; i++) {
            /*
             * Reject clumps with repeated characters.
             */
            if (duplicateExists(c, i)) {
                return 0;
            }
            // A probe entry holding just the character, with null data, is used as the search key.
            iter = lookup.keywords.search(new RsKeywordEntry(String.valueOf(c[i]), null));
            iters.add(iter);
            // One unknown character aborts the whole clump and returns 0, so nothing is consumed.
            if (!iter.isValid()) {
                if (Debug.rs.enabled()) {
                    Debug.rs.println("Clump: " + c[i] + " failed to parse");
                }
                return 0;
            }
        }
        // Keywords are collected only after every character has matched, so a partial clump is
        // never added.
        Vector<RsKeywordEntry> keywords = new Vector<RsKeywordEntry>();
        for (TsiSortedVector<RsKeywordEntry>.Iterator i : iters) {
            keywords.addElement(i.current());
        }
        lookup.tokenVec.addElement(new RsClump(curToken, keywords));
        return 1;
    }

    private RsClump(String text, Vector<RsKeywordEntry> keywords) {
        this.text = text;
        this.keywords = keywords;
    }

    @Override
    public String toString() {
        if (keywords.isEmpty()) {
            return "<no keywords>";
        } else {
            return StringUtil.join(keywords, ' ');
        }
    }

    @Override
    protected int processBatch(int tokenNum, RsLookup lookup) {
        return modifyURL(tokenNum, lookup);
    }

    @Override
    protected int modifyURL(int tokenNum, RsLookup lookup) {
        for (RsKeywordEntry keyword : keywords) {
            // Each keyword gets a fresh state and processes the same token number.
            keyword.getData().createState().process(lookup, tokenNum);
        }
        return 1;
    }
}
