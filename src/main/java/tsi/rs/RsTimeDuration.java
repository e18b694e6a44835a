/*
 * Parses relative time expressions such as "2y", "--4m", or "for" followed by "2y" from the
 * lookup's token stream into duration tokens, and applies them to a date range. parse lowercases
 * the remaining lookup tokens into a working array. It then calls parseSingleToken repeatedly, and
 * its three chop helpers each consume a prefix of element 0 in a fixed order: span word, then
 * digit count, then unit name. The collected tokens become one RsTimeDuration added to the lookup,
 * and computeRange later moves the start or end by each token in turn.
 */
package tsi.rs;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class RsTimeDuration extends RsToken<RsTimeDuration> {

    public static final int SPAN_THIS = 0;
    public static final int SPAN_FOR = 1;
    public static final int SPAN_PLUS = 2;
    public static final int SPAN_MINUS = 3;
    public static final int SPAN_CUSTOM = 4;
    /**
     * Only the first four span codes are parsed, because the prefix loop runs below NUM_SPANS, so
     * parsing never produces SPAN_CUSTOM.
     */
    public static final int NUM_SPANS = SPAN_MINUS + 1;

    public static final String[] SPAN_STRINGS = { "this", "for", "++", "--" };
    /**
     * Parallel to SPAN_STRINGS: true means the span word may form a whole lookup token on its own,
     * so once it is consumed entirely the working array shifts to the following token.
     */
    public static final boolean[] SPAN_SEPERATE_TOKEN = { true, true, false, false };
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
    public static final int NUM_UNITS = UNIT_YEAR + 1;

    /**
     * Indexed by unit code; a quarter maps to MONTH and is scaled by UNIT_CALENDAR_MULTIPLE, so
     * one quarter adds 3 months.
     */
    public static final int[] UNIT_CALENDAR_FIELD = { 
            Calendar.SECOND, 
            Calendar.MINUTE, 
            Calendar.HOUR, 
            Calendar.DAY_OF_MONTH, 
            Calendar.WEEK_OF_YEAR, 
            Calendar.MONTH, 
            Calendar.MONTH, 
            Calendar.YEAR };

    public static final int[] UNIT_CALENDAR_MULTIPLE = { 1, 1, 1, 1, 1, 1, 3, 1 };

    /**
     * Prefixes are tried unit by unit in this order, and within a unit from the longest spelling
     * down; the first match wins, so "mins" hits minute before month's "m", while "mo" matches
     * only month. Index 0 is the plural and index 1 the singular that Token.toString uses.
     */
    public static final String[][] UNIT_STRINGS = { 
            { "seconds", "second", "secs", "sec", "ss", "s", "S" },
            { "minutes", "minute", "mins", "min", "mm", "M" }, 
            { "hours", "hour", "hrs", "hr", "hh", "h", "H" },
            { "days", "day", "da", "dy", "d" }, 
            { "weeks", "week", "wks", "wk", "we", "w" },
            { "months", "month", "mons", "mon", "mo", "mn", "m" }, 
            { "quarters", "quarter", "qtrs", "qtr", "qt", "q" },
            { "years", "year", "yrs", "yr", "ye", "y" } };

    /**
     * Represents a single duration like 2y or --4m.
     */
    public static final class Token {
        public int spanType = SPAN_THIS;
        public int count = 1;
        public int unit = UNIT_UNKNOWN;

        @Override
        public final String toString() {
            // A count of 1 uses the singular spelling and any other count the plural, and
            // SPAN_THIS prints no prefix: PLUS, 2, year gives "++2years", and THIS, 1, day gives
            // "1day".
            return (spanType != SPAN_THIS ? SPAN_STRINGS[spanType] : "") + count
                    + UNIT_STRINGS[unit][count != 1 ? 0 : 1];
        }

        @Override
        public final boolean equals(Object other) {
            if (other instanceof Token) {
                Token otherToken = (Token) other;
                // Tokens are equal when span, count and unit all match.
                if (spanType == otherToken.spanType && count == otherToken.count && unit == otherToken.unit) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            return Objects.hash();
        }
    }

    /**
     * Parses the unit at the start of tok[0] and chops it off.
     * 
     * @return the unit or UNIT_UNKNOWN if no unit could be parsed.
     */
    private static final int parseAndChopUnit(String[] tok) {
        // tok[0] must be non-null; on a match the unit text is removed and any remainder stays in
        // tok[0] for the next token, e.g. "y2m" yields UNIT_YEAR and leaves "2m".
        String unitstr = tok[0];

        // An empty string yields UNIT_UNKNOWN, which ends the parse loop.
        if (!unitstr.isEmpty()) {
            for (int i = 0; i < NUM_UNITS; i++) {

                for (int j = 0; j < UNIT_STRINGS[i].length; j++) {
                    String cur = UNIT_STRINGS[i][j];

                    if (unitstr.startsWith(cur)) {
                        tok[0] = unitstr.substring(cur.length());
                        return i;
                    }
                } // all possible unit strings for current unit
            } // all units
        }

        return UNIT_UNKNOWN;
    }

    /**
     * Parses the count, defaulting to 1 when no digits are present.
     */
    private static final int parseAndChopCount(String[] tok) {
        String work = tok[0];

        int numdigits = 0;

        // Counts the leading decimal digits; with none, tok[0] is left untouched and the count
        // defaults to 1, so "d" means one day.
        while (numdigits < work.length() && Character.isDigit(work.charAt(numdigits))) {
            numdigits++;
        }

        if (numdigits == 0) {
            return 1;
        }

        tok[0] = work.substring(numdigits);

        // "12mo" leaves "mo" and returns 12; a digit run beyond int range makes Integer.parseInt
        // throw NumberFormatException.
        return Integer.parseInt(work.substring(0, numdigits));
    }

    /**
     * Parse the span type
     */
    private static final int parseAndChopSpanType(String[] tok) {
        String work = tok[0];

        int ret = SPAN_THIS;
        int trimPrefix = 0;
        boolean nextToken = false;

        // A null element 0 means the working array is exhausted; SPAN_THIS is returned and tok is
        // left unchanged.
        if (work != null) {

            // first find out whether we have a prefix
            for (int i = 0; i < NUM_SPANS; i++) {
                // None of the span strings is a prefix of another, so at most one matches.
                if (work.startsWith(SPAN_STRINGS[i])) {
                    ret = i;
                    trimPrefix = SPAN_STRINGS[i].length();
                    nextToken = SPAN_SEPERATE_TOKEN[i];
                }
            }

            tok[0] = work.substring(trimPrefix);

            // if we are at the end now chop the prefix and the string entirely and shift
            // everything
            if (tok[0].isEmpty() && nextToken) {
                for (int i = 1; i < tok.length; i++) {
                    tok[i - 1] = tok[i];
                }
                tok[tok.length - 1] = null;
            }
        }

        return ret;
    }

    /**
     * Parses a single duration like 2y or --4m, chopping the parsed part off tok.
     * 
     * @return the parsed token or null if no unit could be parsed.
     */
    @VisibleForTesting
    public static final Token parseSingleToken(String[] tok) {
        Token ret = null;

        // The helpers run in this order and each leaves its remainder in tok[0]; when no unit
        // follows, the span and count already chopped are not restored, so "--4x" leaves "x".
        int spanType = parseAndChopSpanType(tok);
        // Null here means a span-word shift emptied the array, because the span word was the last
        // lookup token.
        if (tok[0] == null) {
            return null;
        }
        int count = parseAndChopCount(tok);
        int unit = parseAndChopUnit(tok);

        if (unit != UNIT_UNKNOWN) {
            ret = new Token();
            ret.spanType = spanType;
            ret.count = count;
            ret.unit = unit;
        } 

        return ret;
    }

    public int spanType = SPAN_THIS;
    /**
     * Duration tokens in parse order; computeRange applies them one after another.
     */
    public Token[] tokens;

    private RsTimeDuration(ArrayList<Token> tokens) {
        this.tokens = tokens.toArray(new Token[tokens.size()]);
        // The display text joins each Token's toString with no separator, e.g. "++2years1month".
        text = StringUtil.join(tokens, "");
    }

    protected static int parse(int tokenNum, String curToken, char[] c, RsLookup lookup) {
        int tokensLeft = lookup.tokens.length - tokenNum;
        String[] tok = new String[tokensLeft];
        for (int i = 0; i < tokensLeft; i++) {
            // Because of lowercasing, the capitalised spellings in UNIT_STRINGS never match input
            // coming through this path.
            tok[i] = lookup.tokens[i + tokenNum].toLowerCase();
        }

        ArrayList<Token> durTokens = new ArrayList<Token>();
        Token cur;
        // The loop stops at the first element that yields no unit, including an element left empty
        // after a full token like "2y", so parsing moves past the current lookup token only when a
        // span-word shift brings the next one into place.
        while ((cur = parseSingleToken(tok)) != null) {
            durTokens.add(cur);
        }

        // The current lookup token counts once if anything parsed, plus one for each slot emptied
        // by a span-word shift: ["for","2y"] gives 1 + 1 = 2, a bare "2y" gives 1, and no duration
        // gives 0 and adds nothing to the lookup.
        int numParsed = durTokens.isEmpty() ? 0 : 1;

        for (int i = 0; i < tokensLeft; i++) {
            if (tok[i] == null && !durTokens.isEmpty()) {
                numParsed++;
            }
        }

        if (numParsed > 0) {
            RsTimeDuration td = new RsTimeDuration(durTokens);
            lookup.tokenVec.addElement(td);
        }

        return numParsed;
    }

    @Override
    protected int processBatch(int tokenNum, RsLookup lookup) {
        // Duration tokens take no part in batch or URL processing, so both report zero further
        // tokens to skip.
        return modifyURL(tokenNum, lookup);
    }

    @Override
    protected int modifyURL(int tokenNum, RsLookup lookup) {
        return 0;
    }

    /**
     * Computes the start and end date of this duration token.
     */
    public Date[] computeRange(Date curstart, Date curend) {
        // Copies both dates into calendars so Calendar.add can carry units across month and year
        // ends; the input Date objects themselves are not changed.
        Calendar s = DateFormats.getGregorianCalendar();
        s.setTime(curstart);
        Calendar e = DateFormats.getGregorianCalendar();
        e.setTime(curend);

        Date[] ret = new Date[2];

        for (Token cur : tokens) {

            // Plus and for extend the end, minus moves the start earlier, and this or any other
            // code changes neither: from a start of 10 March, "--1q" subtracts 3 months to reach
            // 10 December of the previous year, while "++2w" adds two weeks to the end.
            switch (cur.spanType) {
            case SPAN_FOR:
            case SPAN_PLUS:
                e.add(UNIT_CALENDAR_FIELD[cur.unit], UNIT_CALENDAR_MULTIPLE[cur.unit] * cur.count);
                break;
            case SPAN_MINUS:
                s.add(UNIT_CALENDAR_FIELD[cur.unit], -1 * UNIT_CALENDAR_MULTIPLE[cur.unit] * cur.count);
                break;
            case SPAN_THIS:
            default:
                break; // don't do anything for SPAN_THIS
            }

        }

        ret[0] = s.getTime();
        ret[1] = e.getTime();

        return ret;
    }

}
