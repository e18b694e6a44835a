/*
 * Wraps one date token of a lookup query. parse picks a reference date from the url's sdate, or
 * the present time when there is none, runs RsDateParser over the token and pushes an RsDate on
 * lookup.tokenVec when it succeeds. Later, processBatch calls modifyURL, which turns the parsed
 * pieces into a url date string and stores it as sdate.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import java.text.ParseException;
import java.util.Date;

public class RsDate extends RsToken<RsDate>
{
	protected RsDateParser date;
	/** The current time to use */
	protected Date cur;

	private RsDate(String text, RsDateParser date, Date cur)
	{
		this.text = text;
		this.date = date;
		this.cur = cur;
	}

	/**
	 * Returns the number of tokens consumed: 1 on success and 0 when the token is not a date, so
	 * other token kinds can still be tried. A malformed url date throws instead.
	 */
	protected static int parse(int tokenNum, String curToken, char[] chars, RsLookup lookup)
	{
		RsDateParser dateParser = new RsDateParser(lookup);

		String curdate = lookup.url.getSdate();
		Date cur;
		// An sdate of "day", or a blank one, gives no anchor date, so the present time is used.
		if (curdate != null && !curdate.equals("day") && !curdate.isBlank()) {
			try {
				cur = RsDateParser.urlformat().parse(curdate);
			}
			catch(ParseException ex) {
				throw new RsSyntaxException(lookup.formatXcp("The current date specified on the url is invalid: " + curdate));
			}
		}
		else {
			cur = new Date();
		}

		if (!dateParser.parse(curToken))
			return 0;

		lookup.tokenVec.addElement(new RsDate(curToken, dateParser, cur));

		return 1;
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
		// Finishing with no partner and isFirst true makes a lone month such as "Mar" start on its
		// 1st, and lets finish choose lookup.defaultViewSize.
		String sdate = date.finish(cur, null, true);

		// Relative words resolve against the clock, so the shown text is replaced by the concrete
		// date.
		if (date.today || date.yesterday || date.tomorrow)
			text = RsDateParser.getDisplayText(sdate);

		lookup.url.setSdate(sdate);
		
		/* Unless an edate was given, use the default view size chosen while finishing the date:
		   month view if no day was given, day view otherwise. */
		if (lookup.defaultViewSize != null && (lookup.mods.getParams("edate") == null))
			lookup.url.setEdate(lookup.defaultViewSize);

		Debug.rs.println("RsDate.modifyURL(): sdate=", sdate);
		return 1;
	}
}
