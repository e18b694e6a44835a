/*
 * Recognises date ranges in the token stream and merges two RsDate tokens into one range token.
 * parse tries four forms in order: a single token with one inner dash, a token starting with a
 * dash after a date, a token ending with a dash before another token, and a date followed by a
 * separate "-" or "to" token. Each range form parses both ends with RsDate.parse, then pops the
 * two results and pushes one RsDateRange in their place. modifyURL later resolves both ends
 * together and writes sdate and edate to the url.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

public class RsDateRange extends RsToken<RsDateRange>
{
    protected RsDate sdate = null;
    protected RsDate edate = null;
    protected String etext;		// edate.text
    protected String stext;		// sdate.text

    private RsDateRange(String stext, String etext) {
    	this.text = stext + " - " + etext;
    	this.stext = stext;
    	this.etext = etext;
    }

	/**
	 * Returns the number of tokens consumed, or 0 when curToken starts no date. A dash or "to"
	 * that is not followed by a valid date throws RsSyntaxException.
	 */
	protected static int parse(int tokenNum, String curToken, char[] chars, RsLookup lookup)
	{
    	int consumed = 0;
    	
		/* Handle "4/15-6/27", a date range written as a single token without spaces. */
    	
        int dash = curToken.indexOf('-');
        // A token is split only when it holds exactly one dash, not at either end, and is longer
        // than five characters. "3-15" and "2024-03-15" stay whole and go to the plain date path.
        if (dash != -1 && (curToken.indexOf('-', dash + 1)) == -1 && (chars.length > 5) && (dash != 0) && (dash != chars.length - 1)) {
            String sdt = curToken.substring(0, dash);
            String edt = curToken.substring(dash + 1);
            
            /* See if both parts parse as dates */
            consumed = RsDate.parse(tokenNum, sdt, sdt.toCharArray(), lookup);
            if (consumed != 0) {
                consumed = RsDate.parse(tokenNum, edt, edt.toCharArray(), lookup);
            	if (consumed != 0) {
		            RsDateRange range = new RsDateRange(sdt, edt);
		            // The end date was pushed last, so it is popped first.
		            range.edate = (RsDate) lookup.tokenVec.removeLastElement();
		            range.sdate = (RsDate) lookup.tokenVec.removeLastElement();
		            lookup.tokenVec.addElement(range);
		            return 1;
            	}
            	// The end failed, so the start's RsDate is removed and the token is tried again as
            	// a single date below.
            	lookup.tokenVec.removeLastElement();
            }
        }
		
		// Form "4/15 -6/27": the start is the RsDate already pushed for the previous token, and
		// that token's raw text becomes stext.
		if (chars[0] == '-' && chars.length > 1 && lookup.tokenVec.lastElement() instanceof RsDate) {
            String edt = curToken.substring(1);
            consumed = RsDate.parse(tokenNum, edt, edt.toCharArray(), lookup);
            if (consumed != 0) {
	            RsDateRange range = new RsDateRange(lookup.tokens[tokenNum-1], edt);
	            range.edate = (RsDate) lookup.tokenVec.removeLastElement();
	            range.sdate = (RsDate) lookup.tokenVec.removeLastElement();
	            lookup.tokenVec.addElement(range);
                return consumed;
            }
        }
        
        // Form "4/15- 6/27": once the start parses, the next token must be a date or an error is
        // thrown; consumed then counts both tokens.
        if (chars[chars.length-1] == '-' && chars.length > 1 && tokenNum + 1 < lookup.numTokens) {
            consumed = 0;
            String sdt = curToken.substring(0, chars.length - 1);
            int startConsumed = RsDate.parse(tokenNum, sdt, sdt.toCharArray(), lookup);
            if (startConsumed != 0) {
            	consumed = 1;
                int endConsumed = RsDate.parse(tokenNum + consumed, lookup.tokens[tokenNum + consumed], lookup.tokens[tokenNum + consumed].toCharArray(), lookup);
                if (endConsumed == 0)
                	throw new RsSyntaxException(lookup.formatXcp("A date followed by a dash must be followed by another valid date to form a date range"));
                consumed += endConsumed;

	            RsDateRange range = new RsDateRange(sdt, lookup.appendTokens(tokenNum + consumed - endConsumed, tokenNum + consumed, true));
	            range.edate = (RsDate) lookup.tokenVec.removeLastElement();
	            range.sdate = (RsDate) lookup.tokenVec.removeLastElement();
	            lookup.tokenVec.addElement(range);
                if (Debug.rs.enabled()) Debug.rs.println("------------------------------" + consumed);
                return consumed;
            }
        }
        
        int rs = RsDate.parse(tokenNum, curToken, chars, lookup);
        if (rs == 0)
        	return 0;
        consumed += rs;
        // Form "4/15 - 6/27" or "4/15 to 6/27" returns 3. A date with no separator after it
        // returns 1 and stays a plain RsDate.
        if ((tokenNum + consumed) < lookup.numTokens &&
			(lookup.tokens[tokenNum + consumed].equals("-") || 
			 lookup.tokens[tokenNum + consumed].equalsIgnoreCase("to"))) {
        	// they gave a start-end range
        	++consumed;
        	if ((tokenNum + consumed) >= lookup.numTokens)
        		throw new RsSyntaxException(lookup.formatXcp("Date range should be entered as StartDate - EndDate"));

            int endConsumed = RsDate.parse(tokenNum + consumed, lookup.tokens[tokenNum + consumed], lookup.tokens[tokenNum + consumed].toCharArray(), lookup);
            if (endConsumed == 0)
            	throw new RsSyntaxException(lookup.formatXcp("A date followed by a dash must be followed by another valid date to form a date range"));
            consumed += endConsumed;

            // Both texts are rebuilt from the raw tokens that each date consumed.
            RsDateRange range = new RsDateRange(lookup.appendTokens(tokenNum, tokenNum + rs, true), lookup.appendTokens(tokenNum + consumed - endConsumed, tokenNum + consumed, true));
            range.edate = (RsDate) lookup.tokenVec.removeLastElement();
            range.sdate = (RsDate) lookup.tokenVec.removeLastElement();
            lookup.tokenVec.addElement(range);
        }
        return consumed;
    }
	
	@Override
	protected int processBatch(int tokenNum, RsLookup lookup)
	{
		lookup.entry.type = 4;
		lookup.parseLink = true;

		modifyURL(tokenNum, lookup);
        return -1;
    }

	@Override
    protected int modifyURL(int tokenNum, RsLookup lookup)
    {
        RsDateParser startParser = sdate.date;
        RsDateParser endParser = edate.date;
        // The end is finished first with isFirst false, so a missing day becomes the month's last
        // day and its year is settled. Finishing the start afterwards sees that year and steps
        // back one year when the start's month and day are later, as in "Dec 20 - Jan 5". Both
        // ends use the start's current date.
        String edt = endParser.finish(sdate.cur, startParser, false);
        String sdt = startParser.finish(sdate.cur, endParser, true);
        
        // Relative words are shown as concrete dates.
        if (startParser.today || startParser.yesterday || startParser.tomorrow)
        	stext = RsDateParser.getDisplayText(sdt);
        
        if (endParser.today || endParser.yesterday || endParser.tomorrow)
        	etext = RsDateParser.getDisplayText(edt);
       
        text = stext + " - " + etext;

        lookup.url.setSdate(sdt);
        lookup.url.setEdate(edt);

        return 1;
    }
}
