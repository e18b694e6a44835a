/*
 * Parses a search token and turns it into an RsSearch token on lookup.tokenVec. The token is
 * either an explicit query introduced by '?' or 'search' with optional /type selectors, or a bare
 * or quoted word treated as an implicit keyword search. parse gathers the search terms, then
 * collects label matches from lookup.listdata and keyword matches from lookup.keywords into one
 * scored list. Based on the hit count and whether the search was explicit, it fails, declines,
 * hands a single hit to the verb, project-type or keyword parsers, or records all hits as
 * ambiguities. Explicit searches also store an RsSearchData on lookup.entry whose result vector is
 * this token's own ambiguities list.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import java.util.HashSet;
import java.util.Vector;

import tsi.search.SearchToken;
import tsi.util.TsiScoredEntry;
import tsi.util.TsiScoredVector;
import tsi.util.TsiSortedVector;

public class RsSearch<T> extends RsToken<T>
{
    /**
     * Shared scorer passed to every keyword score-list lookup in parse.
     */
    public static RsKeywordScorer keyscorer = new RsKeywordScorer();
    /**
     * True only for an explicit search with no terms after it; modifyURL then marks the URL as a
     * search.
     */
    private boolean isOnlySearchKeyword;

    private RsSearch(String text) {
        this(text,false);
    }

    private RsSearch(String text, boolean isOnlySearchKeyword) {
        this.text = text;
        this.isOnlySearchKeyword = isOnlySearchKeyword;
    }

    
    /**
     * Returns the number of tokens consumed from tokenNum on, or 0 when an implicit word matches
     * nothing so other parsers can try it. Throws RsSyntaxException for an unknown /type or for an
     * explicit search with no hits.
     */
    protected static int parse(final int tokenNum, String curToken, char[] c, RsLookup lookup)
    {
        Debug.rs.println("RsSearch.parse");
        RsSearch search = null;
        int searchtype = 0;
        Vector<String> searchtokens = new Vector<String>();
        TsiScoredVector results = null;
        int r = 0;
        boolean beyondRs = false; // whether we must display a heading/result list or not
        boolean explicit = false;
        
        if (Debug.rs.enabled()) { Debug.rs.println("----------------------------"+curToken); }
        // check for leading '?' special symbol and/or omni-search keyword
        if (c[0] == '?' || curToken.startsWith("search")) {
            int sz = curToken.length();
            int n = 0;
            String t=null;
            boolean hasSlash = false;

            // Each '/' starts a selector that runs to the next '/' or to the end. For '?/c/k' the
            // first pass reads 'c' and moves i to just before the second slash; the next pass
            // reads 'k', giving searchtype CONTENT|KEYWORDS (5) with beyondRs set. Characters
            // outside selectors are ignored.
            for (int i=0; i<sz; i++) {
                switch (curToken.charAt(i)) {
                case '/':
                    hasSlash = true;
                    n=curToken.indexOf('/',i+1);
                    t = (n==-1) ? curToken.substring(i+1) : curToken.substring(i+1,n);

                    if (t.equals("a") || t.equals("all")) {
                        searchtype |= 0xFFFF;
                        beyondRs = true;
                        if (Debug.rs.enabled()) { Debug.rs.println("search all"); }
                    }
                    else if (t.equals("c") || t.equals("content")) {
                        searchtype |= RsSearchData.CONTENT;
                        beyondRs = true;
                        if (Debug.rs.enabled()) { Debug.rs.println("search content"); }
                    }
                    else if (t.equals("k")|| t.equals("keywords")) {
                        searchtype |= RsSearchData.KEYWORDS;
                        if (Debug.rs.enabled()) { Debug.rs.println("search keywords"); }
                    }
                    else if (t.equals("l")|| t.equals("labels")) {
                        searchtype |= RsSearchData.LABELS;
                        if (Debug.rs.enabled()) { Debug.rs.println("search labels"); }
                    }
                    else if (t.equals("r") || t.equals("references")) {
                        searchtype |= RsSearchData.REFERENCES;
                        beyondRs = true;
                        if (Debug.rs.enabled()) { Debug.rs.println("search references"); }
                    }
                    else {
                        throw new RsSyntaxException(lookup.formatXcp("Unrecognized search type: " + t));
                    }

                    if (n!=-1) {
                        // n-1 so the loop's i++ lands exactly on the next slash.
                        i = n-1;
                    }

                    break;
                }
            }

            if (!hasSlash) {
                // if no /??? syntax was used then turn all search types on
                searchtype |= 0xFFFF;
            }

            explicit = true;

            // With no terms after the search token, an only-keyword RsSearch consuming one token
            // is added and no lookup runs.
            if ((tokenNum + 1) >= lookup.numTokens) {
                RsSearch<Object> s = new RsSearch<Object>(curToken,true);
                lookup.tokenVec.addElement(s);
                return 1;
            }

            r=1;
            for (int i = tokenNum + 1; i < lookup.numTokens; i++) {
                // Every remaining token becomes a search term with its quote characters removed;
                // these terms keep their case.
                searchtokens.addElement(RsColonLabel.removeCharsIgnoringEscaped(lookup.tokens[i], '"'));
                r++;
            }
        }
        else {
            // check token if not starting with "?" or "search"
            final String tok;
            final char[] tokc;

            r=1;

            // treat non-quoted string as keyword search
            if (c[0] != '"') {
                tok = curToken;
                tokc = c;
                // An unquoted word is a single uppercased term searched against keywords only.
                searchtokens.addElement(tok.toUpperCase());
                searchtype |= RsSearchData.KEYWORDS;
            }
            else {
                // handle quotes
                tok = RsColonLabel.removeCharsIgnoringEscaped(curToken,'"').toUpperCase();
                tokc = tok.toCharArray();

                // Splits on every single space, so two spaces in a row yield an empty term; a
                // quoted foo bar becomes the terms FOO and BAR.
                int l=tokc.length;
                int prev=-1;
                for (int m=0; m<l; m++) {
                    switch (tokc[m]) {
                    case ' ': {
                        searchtokens.addElement(tok.substring(prev+1,m));
                        prev=m;
                        break;
                    }
                    }
                }
                searchtokens.addElement(tok.substring(prev+1));
                searchtype |= RsSearchData.LABELS | RsSearchData.KEYWORDS;
                if (Debug.rs.enabled()) { Debug.rs.println("searchtokens: " + searchtokens); }
            }
        }
        

        // Label search takes all terms at once; without LABELS, an empty list of capacity 10
        // collects the keyword hits instead.
        if ((searchtype & RsSearchData.LABELS) != 0) {
            SearchToken st[];
            st = new SearchToken[searchtokens.size()];

            int stsz = searchtokens.size();
            for (int i=0; i<stsz; i++) {
                st[i] = new SearchToken(searchtokens.elementAt(i));
            }
            results = lookup.listdata.searchLabels(st,lookup);
        }
        else {
            results = new TsiScoredVector(10);
        }

        // search keywords only when the parse flags enable it
        if ((lookup.parseFlags & 0x80000) != 0 &&
            ((searchtype & RsSearchData.KEYWORDS) != 0)) {
            int sz = searchtokens.size();
            // Each term is scored separately against the keyword table, with the full term list
            // attached to the probe entry. Duplicates are removed within that term's list only,
            // and the list is then appended to results.
            for (int i=0; i<sz; i++) {
                RsKeywordEntry e = new RsKeywordEntry(searchtokens.elementAt(i),null);
                e.searchtokens = searchtokens;
                TsiScoredVector<RsKeywordEntry> keyresults = lookup.keywords.genScoreList(keyscorer,e);
                removeDuplicateKeywords(keyresults);
                if (Debug.rs.enabled()) { Debug.rs.println(keyresults); }
                results.addElements(keyresults);
            }
        }

        final int sz = results.size();

        if (explicit) {
            String searchstring;
            String rs = curToken;

            searchstring = searchtokens.elementAt(0);
            int szt = searchtokens.size();
            for (int i=1; i<szt; i++) {
                searchstring+=" "+searchtokens.elementAt(i);
            }

            // Token text joins the original token and the terms, e.g. '?/k' with terms foo and bar
            // gives '?/k foo bar'.
            search = new RsSearch<>(rs + " " + searchstring);

            // set up search data
            RsSearchData<Object> searchdata = new RsSearchData<Object>();
            searchdata.searchString = searchstring;
            searchdata.searchtype = searchtype;
            // rsresults refers to the same Vector as search.ambiguities, so hits added below also
            // appear in lookup.entry.search.
            searchdata.rsresults = search.ambiguities;
            lookup.entry.search = searchdata;

            // An explicit search consumes every token to the end of the input.
            r = lookup.numTokens - tokenNum;


            // Content, reference and all-type searches skip unique-match handling and keep every
            // hit as an ambiguity.
            if (beyondRs) {
                lookup.entry.type = 12;

                // add RS search results to our ambiguity results
                for (int i=0; i<sz; i++) {
                    search.ambiguities.addElement(results.elementAt(i));
                }

                lookup.tokenVec.addElement(search);

                return r;
            }
        }
        else {
            search = new RsSearch<>(curToken);
        }


        switch (sz) {
        case 0: {
            if (beyondRs) {
                lookup.tokenVec.addElement(search);
                return r;
            }
            else if (explicit) {
                // The error names every term, separated by commas.
                String msg = "No matches could be found for the specified items: " + searchtokens.elementAt(0);
                int stsz = searchtokens.size();

                for (int i=1; i<stsz; i++) {
                    msg += (", " + searchtokens.elementAt(i));
                }
                throw new RsSyntaxException(lookup.formatXcp(msg));
            }
            else {
                // keywords have been called, anything else is just chaff
                return 0;
            }
        }

        case 1: {
            if (Debug.rs.enabled()) { Debug.rs.println("found a unique match"); }

            // A single hit is resolved directly: a project-type value is tried as a verb and then
            // through parsePTV, and an implicit search re-parses the hit's text as a keyword.
            Object z = ((TsiScoredEntry)results.elementAt(0)).getItem();
            String zs = z.toString();

            if (z instanceof RsProjectTypeValue) {
                int rt = RsVerb.parseVerb(tokenNum,zs,lookup);
                if (rt != 0) { return rt; }

                return RsColonLabel.parsePTV(tokenNum,zs,lookup);
            }

            if (!explicit) {
                return RsKeyword.parse(tokenNum,zs,zs.toCharArray(),lookup);
            }
            
            // An explicit single hit falls through and is recorded like multiple hits, with entry
            // type 12.
            lookup.entry.type = 12;
            break;
        }
        default: break;
        }


        // add all matches to the ambiguities list
        for (int i=0; i<sz; i++) {
            search.ambiguities.addElement(results.elementAt(i));
        }


        lookup.tokenVec.addElement(search);

        return r;
    }

    
    /**
     * Consumes one token and does nothing in batch mode.
     */
    protected int processBatch(final int tokenNum, RsLookup lookup)
    {
        return 1;
    }

    
    /**
     * Only the bare '?' or 'search' form changes the URL, setting its type to search; every form
     * consumes one token.
     */
    protected int modifyURL(final int tokenNum, RsLookup lookup)
    {
        if (isOnlySearchKeyword) {
            lookup.url.setType("search");
        }
        return 1;
    }

    /**
     * Keeps the first entry for each RsKeywordData value, compared by its equals and hashCode, and
     * removes later ones in place; a null list is left untouched.
     */
    private static final void removeDuplicateKeywords(TsiSortedVector<TsiScoredEntry<RsKeywordEntry>> keywords)
    {
        if (keywords!=null) {
            var data = keywords.data();
            var mem = new HashSet<RsKeywordData>();

            for (int i=0; i<data.size(); i++) {
                var scored = data.get(i);
                var entry = scored.getItem();
                var keydata = entry.getData();

                if (mem.contains(keydata)) {
                    // i-- re-examines the index that the removal shifted the next element into.
                    data.remove(i--);
                }
                else {
                    mem.add(keydata);
                }
            }
        }
    }

}
