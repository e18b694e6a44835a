/*
 * Parses durations such as for2days, ++1q or --3h from the remaining request tokens and applies
 * them to a date range. parse lowercases the tokens from tokenNum onward into a working array.
 * parseSingleToken then repeatedly chops a span keyword, a digit count and a unit off the head of
 * that array until no unit is found. A this or for that fills a whole token shifts the array down,
 * and the trailing nulls this leaves show how many tokens were consumed. The parsed pieces become
 * one RsTimeDuration on lookup.tokenVec, and computeRange moves the end forward for for and ++ and
 * moves the start back for --.
 */
package tsi.rs;

import com.bralatix.sdk.util.DateFormats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class RsTimeDuration extends RsToken<RsTimeDuration> {
   public static final int SPAN_THIS = 0;
   public static final int SPAN_FOR = 1;
   public static final int SPAN_PLUS = 2;
   public static final int SPAN_MINUS = 3;
   public static final int SPAN_CUSTOM = 4;
   public static final int NUM_SPANS = 4;
   /**
    * SPAN_STRINGS and SPAN_SEPERATE_TOKEN are indexed by span type; when this or for makes up a
    * whole token the next token is pulled in, while ++ and -- are chopped but never shift, so they
    * are written glued to the count as in ++2d.
    */
   public static final String[] SPAN_STRINGS = { "this", "for", "++", "--" };
   public static final boolean[] SPAN_SEPERATE_TOKEN = {true, true, false, false};
   public static final String SPAN_THIS_STR = "this";
   public static final String SPAN_FOR_STR = "for";
   public static final String SPAN_PLUS_STR = "++";
   public static final String SPAN_MINUS_STR = "--";

   public static final int UNIT_UNKNOWN = -1;
   public static final int UNIT_SECOND = 0;
   public static final int UNIT_MINUTE = 1;
   public static final int UNIT_HOUR = 2;
   public static final int UNIT_DAY = 3;
   public static final int UNIT_WEEK = 4;
   public static final int UNIT_MONTH = 5;
   public static final int UNIT_QUARTER = 6;
   public static final int UNIT_YEAR = 7;
   public static final int NUM_UNITS = 8;
   /**
    * Indexed by unit constant together with UNIT_CALENDAR_MULTIPLE; computeRange adds count times
    * the multiple to this field, so 2 quarters becomes MONTH plus 6.
    */
   public static final int[] UNIT_CALENDAR_FIELD = {
         Calendar.SECOND,
         Calendar.MINUTE,
         Calendar.HOUR,
         Calendar.DAY_OF_MONTH,
         Calendar.WEEK_OF_YEAR,
         Calendar.MONTH,
         Calendar.MONTH, // Will change the multiple to 3
         Calendar.YEAR
   };
   public static final int[] UNIT_CALENDAR_MULTIPLE = {
         1, 1, 1, 1, 1, 1,
         3, // A quarter is three months
         1
   };
   /**
    * Matched by prefix in table order, so the first hit wins: "mins" stops at minutes before
    * months' "m", while "mo" matches no minute string and falls to months.
    */
   public static final String[][] UNIT_STRINGS = {
         {"seconds", "second", "secs", "sec", "ss", "s", "S"},
         {"minutes", "minute", "mins", "min", "mm", "M"},
         {"hours", "hour", "hrs", "hr", "hh", "h", "H"},
         {"days", "day", "da", "dy", "d"},
         {"weeks", "week", "wks", "wk", "we", "w"},
         {"months", "month", "mons", "mon", "mo", "mn", "m"},
         {"quarters", "quarter", "qtrs", "qtr", "qt", "q"},
         {"years", "year", "yrs", "yr", "ye", "y"}
   };

   /**
    * One parsed piece; toString rebuilds it compactly, e.g. FOR, 2, DAY gives "for2days" and THIS,
    * 1, WEEK gives "1week", with the singular name only when count is 1.
    */
   public static class Token {
      public int spanType = SPAN_THIS;
      public int count = 1;
      public int unit = UNIT_UNKNOWN;
      public String toString() {
         return (spanType != SPAN_THIS ? SPAN_STRINGS[spanType] : "") + count + UNIT_STRINGS[unit][count != 1 ? 0 : 1];
      }
   };

   // This method is destructive it updates the tok[0] with the value after chopping the Unit
   private static final int parseAndChopUnit(String[] tok) {
      // tok[0] is null once the tokens are used up; parseSingleToken returns before calling this
      // then.
      String unitstr = tok[0];
      int i;
      int j;

      // An empty remainder, e.g. after "2d" has been fully chopped, yields UNIT_UNKNOWN, which
      // ends the caller's parse loop.
      if (unitstr.length() == 0) {
         return UNIT_UNKNOWN;
      }

      for(i=0; i<NUM_UNITS; i++) {
         for(j=0; j<UNIT_STRINGS[i].length; j++) {
            String cur = UNIT_STRINGS[i][j];
            if(unitstr.startsWith(cur)) {
               // Leftover text stays in tok[0], so "2d3h" yields a day piece and then an hour
               // piece from one token.
               tok[0] = unitstr.substring(cur.length());
               return i;
            }
         }
      }
      return UNIT_UNKNOWN;
   }

   // This method is destructive it updates the tok[0] with the value after chopping the number
   private static final int parseAndChopCount(String[] tok) {
      String work = tok[0];
      int numdigits = 0;
      while(numdigits < work.length() && Character.isDigit(work.charAt(numdigits))) {
         numdigits++;
      }
      // With no leading digits the count defaults to 1 and the token is left as is, so "week"
      // means one week.
      if(numdigits == 0) {
         return 1;
      }
      tok[0] = work.substring(numdigits);
      // A digit run beyond int range makes Integer.parseInt throw NumberFormatException.
      return Integer.parseInt(work.substring(0, numdigits));
   }

   // Chops the span keyword; a keyword that fills a whole token shifts the remaining tokens down
   private static final int parseAndChopSpanType(String[] tok) {
      String work = tok[0];
      int ret = RsTimeDuration.SPAN_THIS;
      int trimPrefix = 0;
      boolean nextToken = false;
      // tok[0] is null once every token has been shifted out; the span then stays SPAN_THIS and
      // nothing is chopped.
      if(work != null) {
         for(int i=0; i<SPAN_STRINGS.length; i++) {
            if (work.startsWith(SPAN_STRINGS[i])) {
               ret = i;
               trimPrefix = SPAN_STRINGS[i].length();
               nextToken = SPAN_SEPERATE_TOKEN[i];
            }
         }
         tok[0] = work.substring(trimPrefix);
         // Shift example: ["for","2d","x"] becomes ["2d","x",null]; each shift adds one trailing
         // null, which parse counts as one more consumed token.
         if(tok[0].length() == 0 && nextToken) {
            for(int i = 1; i<tok.length; i++) {
               tok[i-1] = tok[i];
            }
            tok[tok.length - 1] = null;
         }
      }
      return ret;
   }

   private static final Token parseSingleToken(String[] tok) {
      Token ret = null;
      int spanType = parseAndChopSpanType(tok);
      // Null here means the tokens ran out, possibly just after a lone this or for.
      if (tok[0] == null) {
         return null;
      }
      int count = parseAndChopCount(tok);
      int unit = parseAndChopUnit(tok);
      // An unknown unit returns null even though the count was already chopped from tok[0].
      if(unit != UNIT_UNKNOWN) {
         ret = new Token();
         ret.spanType = spanType;
         ret.count = count;
         ret.unit = unit;
      }
      return ret;
   }

   public static final void main(String[] args) {
      String[] tok = args;
      Vector<Token> durTokens = new Vector<Token>();
      Token cur;

      while((cur = parseSingleToken(tok)) != null) {
         durTokens.add(cur);
      }
      // Unlike parse, main starts the count at 1 even when nothing parsed.
      int numParsed = 1;
      for(int i=0; i<tok.length; i++) {
         if (tok[i] == null) {
            numParsed++;
         }
      }
      System.out.println("durTokens: " + durTokens);
      System.out.println("numParsed: " + numParsed);
   }


   public int spanType = SPAN_THIS;
   /**
    * Parsed pieces in input order; the constructor joins their toString output into text, e.g.
    * "for2days".
    */
   public Token[] tokens = null;

   private RsTimeDuration(ArrayList<Token> t) {
      tokens = new Token[t.size()];
      text = "";
      for(int i=0; i<t.size(); i++) {
         tokens[i] = t.get(i);
         text += tokens[i].toString();
      }
   }

   protected static int parse(int tokenNum, String curToken, char[] chars, RsLookup lookup) {
      int numParsed = 0;
      int tokensLeft = lookup.tokens.length - tokenNum;
      String[] tok = new String[tokensLeft];
      for (int i = 0; i < tokensLeft; i++) {
        // Lowercasing here means the uppercase unit strings S, M and H can only match input passed
        // through main.
        tok[i] = lookup.tokens[i + tokenNum].toLowerCase();
      }
      ArrayList<Token> durTokens = new ArrayList<Token>();
      Token cur;

      while((cur = parseSingleToken(tok)) != null) {
         durTokens.add(cur);
      }

      // The result is 1 plus the number of shifts, i.e. the tokens consumed: ["for","2d"] shifts
      // to ["2d",null], parses one piece and returns 2, while "2d 3h" returns 1 because a chopped
      // unit never advances to the next token.
      numParsed = durTokens.isEmpty() ? 0 : 1;
      for(int i=0; i<tokensLeft; i++) {
         if (tok[i] == null && !durTokens.isEmpty()) {
            numParsed++;
         }
      }
      if(numParsed > 0) {
         RsTimeDuration td = new RsTimeDuration(durTokens);
         lookup.tokenVec.addElement(td);
      }

      return numParsed;
   }

   protected int processBatch(int tokenNum, RsLookup lookup) {
     return modifyURL(tokenNum, lookup);
   }

   protected int modifyURL(int tokenNum, RsLookup lookup) {
     return 0;
   }

   /**
    * Works on calendar copies set from the inputs and returns a new {start, end} pair.
    */
   public Date[] computeRange(Date curstart, Date curend) {
      Calendar s = DateFormats.getGregorianCalendar();
      s.setTime(curstart);
      Calendar e = DateFormats.getGregorianCalendar();
      e.setTime(curend);
      Date[] ret = new Date[2];
      for(int i=0; i<tokens.length; i++) {
         Token cur = tokens[i];
         switch(cur.spanType) {
         // A this piece leaves the range unchanged.
         case RsTimeDuration.SPAN_THIS:
            continue;
         case RsTimeDuration.SPAN_FOR:
         case RsTimeDuration.SPAN_PLUS:
            // Example: an end on the 10th with ++1q moves to the same day three months later.
            e.add(UNIT_CALENDAR_FIELD[cur.unit], cur.count * UNIT_CALENDAR_MULTIPLE[cur.unit]);
            break;
         case RsTimeDuration.SPAN_MINUS:
            // Example: a start on the 10th with --3d moves to the 7th.
            s.add(UNIT_CALENDAR_FIELD[cur.unit], -1 * cur.count * UNIT_CALENDAR_MULTIPLE[cur.unit]);
            break;
         }
      }
      ret[0] = s.getTime();
      ret[1] = e.getTime();
      return ret;
   }
}
