/*
 * Scores project elements against a probe by prefix comparison of their compare strings, through
 * one shared instance that get casts to the needed generic type. score rejects an inactive project
 * when the probe is active, then defers to prefixCompare, which RsListTypePrefixScorer also uses.
 */
package tsi.rs;

import tsi.util.TsiFastComparable;
import tsi.util.TsiScorer;

class RsListDataPrefixScorer<T extends TsiFastComparable<T>> implements TsiScorer<RsListDataElement<T>> {
    @SuppressWarnings("rawtypes")
    private static final RsListDataPrefixScorer instance = new RsListDataPrefixScorer();

    @SuppressWarnings("unchecked")
	public static final <T extends TsiFastComparable<T>> TsiScorer<RsListDataElement<RsListDataElement<T>>> get(Class<T> t) {
        return (TsiScorer<RsListDataElement<RsListDataElement<T>>>) (TsiScorer) instance;
    }

	private RsListDataPrefixScorer() {
    }

    public int score(RsListDataElement<T> src, RsListDataElement<T> lookup) {
        String s = src.getCompareString(), p = lookup.getCompareString();

        if (!src.isActive() && lookup.isActive()) {
        	return 0;
        }
        
        return prefixCompare(s,p,false);
    }

    /**
     * Returns 100 when p matches all of s with equal lengths and no '*', 1 for a partial or
     * wildcard match (0 if requireExact), and 0 for no match. When the very first character
     * differs with pc below sc, it returns quit: -1 without '*', 0 with it. Spaces and double
     * quotes in p are skipped, and ':' in p moves s past its next ':'.
     */
    public static int prefixCompare(String s, String p, boolean requireExact) 
    {
    	boolean hasStar = p.indexOf('*') == -1?false:true;
    	int quit = hasStar?0:-1;
    	
        int pl = p.length(), sl = s.length();
        if (sl == 0) return pl == 0 ? 100 : 0;
        if (pl == 0) return requireExact?0:1;

        int pi = 0, si = 0;
        loop:
        while (pi < pl && si < sl) {
            char pc = p.charAt(pi), sc = s.charAt(si);
            if (pc == sc) {
                ////// match (exact, or first char)
                pi++; si++;
                continue;
            }

            int c;
            switch (pc) {
                case '"': case ' ': pi++; continue;
                case '*':
                	////// wildcard
                	if (++pi >= pl)
                	{
                		// => everything left matches!
                		break loop;
                	}
                    int pe = p.indexOf(':', pi), se; // proj end
                    if (pe == -1)
                    {
                        pe = pl; se = sl;
                    }
                    else
                    {
                        se = s.indexOf(':', si);
                        if (se == -1)
                        {
                            continue; // delay skipping star until next ':'
                        }
                    }
                    if (pe < se)
                    {
                        // Moves si so the pattern segment after '*' lines up with the end of the
                        // same segment in s. For p "*ING" and s "TESTING": pi=1, pe=4, se=7, so
                        // si=4 and "ING" matches, giving 1, since a star never scores 100.
                        si = (se - (pe - pi));
                    }
                    continue;
                case ':':
                    if ((c = s.indexOf(':', si)) != -1) {
                        si = c + 1;
                        pi++; 
                        continue;
                    }
                    break;
            }
            return si == 0 && pc < sc ? quit : 0;
        }
        if (pi < pl) return 0;
        return pl == sl && !hasStar ? 100 : (requireExact?0:1); // note star means any length < 100.
    }
}
