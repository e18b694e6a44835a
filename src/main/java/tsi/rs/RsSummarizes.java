/*
 * Handles 'summarize' and 'summarizes' followed by dates, date ranges, entries and entry ranges.
 * parse adds this token and then parses every remaining token into lookup.tokenVec. processBatch
 * later walks the tokens after this one and turns each into an RsSummarizesEntry in
 * lookup.entry.misc, with entry type 11. modifyURL does the same work as processBatch.
 */
package tsi.rs;

import java.util.Vector;

public class RsSummarizes extends RsToken<RsSummarizes>
{
	protected static int parse(int tokenNum,String curToken,char[] c,RsLookup lookup)
	{
		if (!curToken.equals("summarizes") && !curToken.equals("summarize"))	{
			return 0;
		}

		if ((tokenNum+1) >= lookup.numTokens) {
			throw new RsSyntaxException(lookup.formatXcp("summarizes takes parameters.  put them there.  please.  it will make my life much easier"));
		}

		int r=1;

		RsSummarizes sum = new RsSummarizes(curToken);
		lookup.tokenVec.addElement(sum);

		String[] tokens = lookup.tokens;
		// Each sub-parse returns how many tokens it used, which advances cur. A token that none of
		// them accepts aborts with a syntax error, so the whole remainder is always consumed.
		for (int cur=tokenNum+r; cur < lookup.numTokens; cur+=r) {
			r = parse(cur,tokens,lookup);
			if (r == 0) {
				throw new RsSyntaxException(lookup.formatXcp("summarizes must be followed by a date, a date range, an entry, an entry range, or any combination"));
			}
		}

		return lookup.numTokens;
	}

	private static int parse(int i,String[] tokens,RsLookup lookup)
	{
		int r;
		String curToken = tokens[i];
		char[] c = curToken.toCharArray();

		// '-' and 'to' are kept as literals so processBatch can pair the entry specs on either
		// side into a range.
		if (curToken.equals("-") || curToken.equalsIgnoreCase("to")) {
			r = RsLiteral.parse(i,curToken,c,lookup);
			if (r != 0) { return r; }
		}
		else {
			r = RsDateRange.parse(i,curToken,c,lookup);
			if (r != 0) { return r; }

			r = RsEntrySpec.parse(i,curToken,c,lookup);
			if (r != 0) { return r; }
		}

		return 0;
	}

	
	private RsSummarizes(String text)
	{
		this.text = text;
	}


	protected int processBatch(final int tokenNum, RsLookup lookup)
	{
		lookup.entry.type	= 11;
		lookup.entry.misc	= new Vector<>();
		int i=0;

		for (i=tokenNum+1; i<lookup.tokenVec.size(); i++) {
			RsToken<?> next = lookup.tokenVec.elementAt(i);
			RsSummarizesEntry elem = new RsSummarizesEntry();

			switch (next) {
			case RsDate dt -> {
				elem.type = 1;

				// Relative dates such as today, yesterday and tomorrow get their display text
				// replaced with text built from the resolved date.
				String sdate = dt.date.finish(dt.cur, null, true);
				if (dt.date.today || dt.date.yesterday || dt.date.tomorrow) {
					dt.text = RsDateParser.getDisplayText(sdate);
				}
				elem.sdate = sdate;
			}
			case RsDateRange dr -> {
				elem.type = 2;
	
				RsDateParser s = dr.sdate.date;
				RsDateParser e = dr.edate.date;
	
				String edt = e.finish(dr.sdate.cur,s,false);
				String sdt = s.finish(dr.edate.cur,e,true);
	
				if (s.today || s.yesterday || s.tomorrow) {
					dr.stext = RsDateParser.getDisplayText(sdt);
				}
				if (e.today || e.yesterday || e.tomorrow) {
					dr.etext = RsDateParser.getDisplayText(edt);
				}
				dr.text = dr.stext+" - "+dr.etext;
				
				// A range whose start falls after its end is still recorded, but marked with error
				// 10.
				if (s.cal.getTime().after(e.cal.getTime())) {
					elem.error = 10;
				}
	
				elem.sdate = sdt;
				elem.edate = edt;
			}
			case RsEntrySpec rsEntrySpec -> {
				RsToken<?> d = (i + 1 < lookup.tokenVec.size()) ? lookup.tokenVec.elementAt(i + 1) : null;
				// An entry followed by '-' or 'to' and another entry forms a range; a separator
				// without an entry after it makes the whole call return 0.
				if (d instanceof RsLiteral && (d.text.equals("-") || d.text.equalsIgnoreCase("to"))) {
					RsToken<?> to = (i + 2 < lookup.tokenVec.size()) ? lookup.tokenVec.elementAt(i + 2) : null;
					if (to instanceof RsEntrySpec) {
						elem.type = 4;
						elem.start = rsEntrySpec.get();
						elem.end = ((RsEntrySpec) to).get();
						if (elem.start.projectName == null) {
							elem.start.projectName = lookup.getDefaultProjectName();
						}
						// The end inherits the start's project, which itself falls back to the
						// default project; differing projects set error 11.
						if (elem.end.projectName == null) {
							elem.end.projectName = elem.start.projectName;
						}
	
						if (!elem.start.projectName.equals(elem.end.projectName)) {
							elem.error = 11;
						}
						else if (elem.end.entry != -1 && elem.start.entry > elem.end.entry) {
							elem.error = 10;
						}
						
						elem.start.id	= -1;
						elem.end.id		= -1;
						// An end entry of -1 makes the range cover only the start entry.
						if (elem.end.entry == -1) {
							elem.end.entry = elem.start.entry;
						}
	
						// Skips the separator and end spec already folded into this element.
						i += 2;
					}
					else {
						return 0;
					}
				}
				else {
					elem.type = 3;
					elem.start = rsEntrySpec.get();
	
					elem.start.id = -1;
	
					if (elem.start.projectName == null) {
						elem.start.projectName = lookup.getDefaultProjectName();
					}
				}
			}
			// Any other token, including a separator not preceded by an entry, ends processing
			// with 0, leaving earlier elements in misc.
			case null, default -> {
				return 0;
			}
			}
			lookup.entry.misc.addElement(elem);
		}
		return lookup.tokenVec.size();
	}

	
	protected int modifyURL(final int tokenNum, RsLookup lookup)
	{
		return processBatch(tokenNum,lookup);
	}

}
