/*
 * Turns a search request at the current token into an RsSearch token on lookup.tokenVec. parse
 * either treats one bare or quoted token as an implicit search, or reads options after '?' or
 * "search" and takes every remaining token as search text. It gathers scored matches from the
 * label search and, when bit 0x80000 of lookup.parseFlags is set, from lookup.keywords through the
 * shared keyscorer. It then hands a unique match to RsVerb, RsColonLabel or RsKeyword, or stores
 * the matches as ambiguities. The return value counts tokens consumed; 0 leaves the token
 * unclaimed.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import tsi.search.SearchToken;
import tsi.util.TsiScoredEntry;
import tsi.util.TsiScoredVector;
import tsi.util.TsiSortedVector;

public class RsSearch<T> extends RsToken<T> {

   /**
    * Shared by every parse call to score keyword candidates.
    */
   public static RsKeywordScorer keyscorer = new RsKeywordScorer();

   /**
    * Set only when the search keyword is the last token, with no search text after it; modifyURL
    * checks it.
    */
   private boolean isOnlySearchKeyword = false;

   private RsSearch(String text) {
      this(text,false);
   }

   private RsSearch(String text, boolean isOnlySearchKeyword) {
      this.text = text;
      this.isOnlySearchKeyword = isOnlySearchKeyword;
   }

   protected static int parse(int tokenNum, String curToken, char[] c, RsLookup lookup) {
      Debug.rs.println("RsSearch.parse");
      RsSearch search = null;
      int searchtype = 0;
      Vector<String> searchtokens = new Vector<>();
      TsiScoredVector results = null;
      int r = 0;
      boolean beyondRs = false;
      boolean explicit = false;

      if (Debug.rs.enabled()) {
         Debug.rs.println("----------------------------"+curToken);
      }

      // Implicit search: the token starts neither with '?' nor with "search", and only this one
      // token is consumed.
      if (c[0] != '?' && !curToken.startsWith("search")) {
         r = 1;
         String tok = curToken;
         char[] tokc = c;
         // An unquoted token becomes one upper-cased keyword. A quoted one has its unescaped
         // quotes removed, is upper-cased and split at every space, so "big red" gives BIG and
         // RED, and it searches labels as well as keywords. Adjacent spaces yield an empty token.
         if (c[0] != '"') {
            searchtokens.addElement(tok.toUpperCase());
            searchtype |= RsSearchData.KEYWORDS;
         } else {
            tok = RsColonLabel.removeCharsIgnoringEscaped(curToken, '"').toUpperCase();
            tokc = tok.toCharArray();		
            int l = tokc.length;
            int prev = -1;
            for (int m = 0; m < l; ++m) {
               switch (tokc[m]) {
                  case ' ':
                     searchtokens.addElement(tok.substring(prev + 1, m));
                     prev = m;
               }
            }
            searchtokens.addElement(tok.substring(prev + 1));
            searchtype |= RsSearchData.LABELS | RsSearchData.KEYWORDS;
            if (Debug.rs.enabled()) {
               Debug.rs.println("searchtokens: "+searchtokens);
            }
         }
      } else {
         int sz = curToken.length();
         int n = 0;
         String t = null;
         boolean hasSlash = false;
         // Each '/' starts an option that runs to the next '/' or the end, and i jumps to just
         // before the next slash so the loop lands on it. For "?/k/l", the first slash reads "k"
         // (KEYWORDS) and i becomes 2, then the second reads "l" (LABELS). Options a, c and r also
         // set beyondRs; any other option text, including an empty one, throws.
         for (int i = 0; i < sz; ++i) {
            switch (curToken.charAt(i)) {
               case '/':
                  hasSlash = true;
                  n = curToken.indexOf('/', i + 1);
                  t = ((n == -1) ? curToken.substring(i + 1) : curToken.substring(i + 1, n));
                  if (t.equals("a") || t.equals("all")) {
                     searchtype |= RsSearchData.ALL;
                     beyondRs = true;
                     if (Debug.rs.enabled()) {
                        Debug.rs.println("search all");
                     }
                  } else if (t.equals("c") || t.equals("content")) {
                     searchtype |= RsSearchData.CONTENT;
                     beyondRs = true;
                     if (Debug.rs.enabled()) {
                        Debug.rs.println("search content");
                     }
                  } else if (t.equals("k") || t.equals("keywords")) {
                     searchtype |= RsSearchData.KEYWORDS;
                     if (Debug.rs.enabled()) {
                        Debug.rs.println("search keywords");
                     }
                  } else if (t.equals("l") || t.equals("labels")) {
                     searchtype |= RsSearchData.LABELS;
                     if (Debug.rs.enabled()) {
                        Debug.rs.println("search labels");
                     }
                  } else if (t.equals("r") || t.equals("references")) {
                     searchtype |= RsSearchData.REFERENCES;
                     beyondRs = true;
                     if (Debug.rs.enabled()) {
                        Debug.rs.println("search references");
                     }
                  } else {
                     throw new RsSyntaxException(lookup.formatXcp("Unrecognized search type: " + t));
                  }
                  if (n != -1) {
                     i = n - 1;
                  }
            }
         }
         // Giving no options means searching everything.
         if (!hasSlash) {
            searchtype |= RsSearchData.ALL;
         }

         explicit = true;
         // A bare search keyword with nothing after it yields a token flagged isOnlySearchKeyword
         // and consumes only itself.
         if (tokenNum + 1 >= lookup.numTokens) {
            RsSearch<Object> s = new RsSearch<>(curToken,true);
            lookup.tokenVec.addElement(s);

            //	since search keywords allow for their own search
            //   tokens, this should stop the parse traverse
            return 1;
         } else {
            r = 1;
            // Every later token, with quotes stripped but case kept, becomes search text, and r
            // counts this token plus each of them.
            for (int i = tokenNum + 1; i < lookup.numTokens; ++i) {
               searchtokens.addElement(RsColonLabel.removeCharsIgnoringEscaped(
                                          lookup.tokens[i],
                                          '"'
                                       )
                                      );
               ++r;
            }
         }
      }
      // Label matching runs only with LABELS; otherwise results starts empty so that keyword hits
      // can still be appended.
      if ((searchtype & RsSearchData.LABELS) != 0) {
         SearchToken[] st = new SearchToken[searchtokens.size()];
         int stsz = searchtokens.size();
         for (int i = 0; i < stsz; ++i) {
            st[i] = new SearchToken(searchtokens.elementAt(i));
         }
         results = lookup.listdata.searchLabels(st, lookup);
      } else {
         results = new TsiScoredVector<>(10);
      }
      // Needs both the 0x80000 parse flag and the KEYWORDS option. Each search token is scored
      // separately with the full token list attached, and its deduplicated hits are appended to
      // results.
      if (((lookup.parseFlags & 0x80000)) != 0) {
         if ((searchtype & RsSearchData.KEYWORDS) != 0) {
            int sz = searchtokens.size();
            for (int i = 0; i < sz; ++i) {
               RsKeywordEntry e = new RsKeywordEntry(searchtokens.elementAt(i), null);
               e.searchtokens = searchtokens;
               TsiScoredVector<RsKeywordEntry> keyresults = lookup.keywords.genScoreList(keyscorer, e);

               // we can get multiple identical keywords, but for different proj.s
               removeDuplicateKeywords(keyresults);

               if (Debug.rs.enabled()) {
                  Debug.rs.println(keyresults);
               }
               results.addElements(keyresults);
            }
         }
      }
      int sz = results.size();

      // Explicit searches record the joined search text and option bits in lookup.entry.search and
      // claim all remaining tokens. rsresults is the same vector object as search.ambiguities, so
      // matches added to the token later show up there too.
      if (explicit) {
         String rs = curToken;
         String searchstring = searchtokens.elementAt(0);
         int szt = searchtokens.size();
         for (int i = 1; i < szt; ++i) {
            searchstring += (" " + searchtokens.elementAt(i));
         }
         search = new RsSearch<>(rs + " " + searchstring);
         RsSearchData<Object> searchdata = new RsSearchData<>();
         searchdata.searchString = searchstring;
         searchdata.searchtype = searchtype;
         searchdata.rsresults = search.ambiguities;

         lookup.entry.search = searchdata;

         r = lookup.numTokens - tokenNum;

         // Options a, c and r skip the match-count handling below: the entry becomes SEARCH and
         // every match is kept, even when there are none.
         if (beyondRs) {

            // searches beyond the Rs data take whatever matches were found
            lookup.entry.type = RsResponseEntry.SEARCH;
            for (int i = 0; i < sz; ++i) {
               search.ambiguities.addElement(results.elementAt(i));
            }
            lookup.tokenVec.addElement(search);
            return r;
         }
      } else {
         search = new RsSearch<>(curToken);
      }

      // With zero matches, an explicit search fails with a message naming every search token, and
      // an implicit one returns 0.
      switch (sz) {
         case 0:
            if (beyondRs) {
               lookup.tokenVec.addElement(search);
               return r;
            }
            if (explicit) {
               String msg = "No matches could be found for the specified items: " + searchtokens.elementAt(0);
               int stsz = searchtokens.size();
               for (int i = 1; i < stsz; ++i) {
                  msg += (", " + searchtokens.elementAt(i));
               }
               throw new RsSyntaxException(lookup.formatXcp(msg));
            }
            return 0;
         case 1:
            if (Debug.rs.enabled()) {
               Debug.rs.println("found a unique match");
            }
            // A unique project type value is reparsed from its text, first as a verb and then as a
            // colon label. Any other item is reparsed as a keyword for an implicit search, while
            // an explicit search keeps it as its only ambiguity and marks the entry SEARCH.
            Object z = ((TsiScoredEntry)results.elementAt(0)).getItem();
            String zs = z.toString();
            if (z instanceof RsProjectTypeValue) {
               int rt = RsVerb.parse(tokenNum, zs, zs.toCharArray(), lookup);
               if (rt != 0) {
                  return rt;
               }

               return RsColonLabel.parse(tokenNum, zs, zs.toCharArray(), lookup);
            }
            if (!explicit) {
               return RsKeyword.parse(tokenNum, zs, zs.toCharArray(), lookup);
            }
            lookup.entry.type = RsResponseEntry.SEARCH;
            break;
      }
      // With two or more matches, or a kept explicit unique one, every result becomes an ambiguity
      // in score order.
      for (int i = 0; i < sz; ++i) {
         search.ambiguities.addElement(results.elementAt(i));
      }
      lookup.tokenVec.addElement(search);
      return r;
   }

   /**
    * Has no effect beyond reporting one token handled.
    */
   protected int processBatch(int tokenNum, RsLookup lookup) {
      return 1;
   }

   protected int modifyURL(int tokenNum, RsLookup lookup) {
      if( isOnlySearchKeyword ) {
	 lookup.url.setType("search");
      }
      return 1;
   }





   /**
    * Keeps the first entry for each RsKeywordData and removes later ones, in order, from the list
    * returned by data(). The i-- after a removal makes the loop revisit the index the next element
    * shifted into. For [A, B, A2], where A2 shares A's data, only index 2 is removed. A null
    * argument is ignored.
    */
   private static final void removeDuplicateKeywords(TsiSortedVector<TsiScoredEntry<RsKeywordEntry>> keywords) {
      if( keywords != null ) {

	 ArrayList<TsiScoredEntry<RsKeywordEntry>> data = keywords.data();
	 HashSet<RsKeywordData> mem = new HashSet<>();
	 for( int i = 0; i < data.size(); i++ ) {
	    TsiScoredEntry<RsKeywordEntry> scored = data.get(i);
	    RsKeywordEntry entry = scored.getItem();
	    RsKeywordData keydata = entry.getData();
	    if( mem.contains(keydata) ) {
	       data.remove(i--);
	    } else {
	       mem.add(keydata);
	    }
	 }

      }


   }
}
