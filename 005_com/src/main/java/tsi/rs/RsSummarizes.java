package tsi.rs;

import java.util.Vector;

/**
 * Parses "summarizes" (or "summarize") followed by any combination of dates,
 * date ranges, entries and entry ranges.
 */
public class RsSummarizes extends RsToken<RsSummarizes> {
  /**
   * On a match this always consumes every remaining token, so "summarizes" must be the last
   * clause.
   */
  protected static int parse(int tokenNum, String curToken, char[] chars,
      RsLookup lookup) {
    if (!curToken.equals("summarizes") && !curToken.equals("summarize")) {
      return 0;
    }
    if (tokenNum + 1 >= lookup.numTokens) {
      throw new RsSyntaxException(lookup.formatXcp(
          "summarizes takes parameters.  put them there.  please.  it will make my life much easier"));
    }
    int r = 1;
    RsSummarizes sum = new RsSummarizes(curToken);
    lookup.tokenVec.addElement(sum);

    // if next token is valid go for it
    String[] tokens = lookup.tokens;
    int cur = tokenNum + r;
    for (; cur < lookup.numTokens;) {

      // Each item may consume several tokens, for example a date range. A 0 means nothing
      // recognised it, and that is an error.
      r = RsSummarizes.parse(cur, tokens, lookup);

      if (r == 0) {
        throw new RsSyntaxException(
            lookup.formatXcp(
                "summarizes must be followed by a date, a date range, an entry, an entry range, or any combination"));
      }

      cur += r; // consume the # tokens we're supposed to consume

    }

    return lookup.numTokens; // consumed all the rest
  }

  private static int parse(int i, String[] tokens, RsLookup lookup) {
    String curToken = tokens[i];
    char[] c = curToken.toCharArray();

    // the below syntax is for summarizing a dateRange or entryRange
    // to our current view
    if (curToken.equals("-") || curToken.equalsIgnoreCase("to")) {
      return RsLiteral.parse(i, curToken, c, lookup);
    } else {
      // if the token is a date or an entry, we're good
      int r = RsDateRange.parse(i, curToken, c, lookup);
      if (r != 0) {
        return r;
      }
      r = RsEntrySpec.parse(i, curToken, c, lookup);
      if (r != 0) {
        return r;
      }
      return 0;
    }
  }

  private RsSummarizes(String text) {
    this.text = text;
  }

  protected int processBatch(int tokenNum, RsLookup lookup) {
    // the structure of a summarizes entry is as follows:
    // { summarizesToken, { date } | { dateRange } | { entry } | { entryRange } }, ...
    // if any structure is not adhered to, 0 is returned
    int i = 0;
    // Entry type 11 marks a summarize request, and its items are collected in misc.
    lookup.entry.type = 11;
    Vector<RsSummarizesEntry> misc = new Vector<RsSummarizesEntry>();
    lookup.entry.misc = misc;
    for (i = tokenNum + 1; i < lookup.tokenVec.size(); ++i) {
      RsToken<?> tk = lookup.tokenVec.elementAt(i);

      RsSummarizesEntry elem = new RsSummarizesEntry();

      if (tk instanceof RsDate) {
        // group by one
        elem.type = RsSummarizesEntry.DATE;
        RsDate dt = (RsDate) tk;
        String sdate = dt.date.finish(dt.cur, null, true);
        // keywords such as today are shown as the resolved date
        if (dt.date.today || dt.date.yesterday || dt.date.tomorrow) {
          dt.text = RsDateParser.getDisplayText(sdate);
        }
        elem.sdate = sdate;
      } else if (tk instanceof RsDateRange) {
        // group by two
        elem.type = RsSummarizesEntry.DATE_RANGE;
        RsDateRange dr = (RsDateRange) tk;
        // all the same as above
        RsDateParser s2 = dr.sdate.date;
        RsDateParser e2 = dr.edate.date;
        // The end date is finished against the start and the start against the end, so each can
        // borrow missing parts from the other. Keep this order, because finish may change the
        // parsers.
        String edt = e2.finish(dr.sdate.cur, s2, false);
        String sdt = s2.finish(dr.edate.cur, e2, true);
        if (s2.today || s2.yesterday || s2.tomorrow) {
          dr.stext = RsDateParser.getDisplayText(sdt);
        }
        if (e2.today || e2.yesterday || e2.tomorrow) {
          dr.etext = RsDateParser.getDisplayText(edt);
        }
        dr.text = dr.stext + " - " + dr.etext;
        // A start after the end is not thrown. It is recorded per item as BACK_IN_TIME.
        if (s2.cal.getTime().after(e2.cal.getTime())) {
          elem.error = RsSummarizesEntry.BACK_IN_TIME;
        }
        elem.sdate = sdt;
        elem.edate = edt;
      } else if (tk instanceof RsEntrySpec) {
        // When a lone entry is the last token, there is no following token
        // and test is null.
        RsToken<?> test = i + 1 < lookup.tokenVec.size() ? lookup.tokenVec.elementAt(i + 1) : null;
        if (test instanceof RsLiteral
            && (test.text.equals("-") || test.text.equalsIgnoreCase("to"))) {
          ++i;
          RsToken<?> t = lookup.tokenVec.elementAt(i + 1);
          if (t instanceof RsEntrySpec) {
            ++i;
            // group by three
            elem.type = RsSummarizesEntry.ENTRY_RANGE;
            elem.start = ((RsEntrySpec) tk).get();
            elem.end = ((RsEntrySpec) t).get();
            // A missing project falls back to the default, and a missing end project falls back to
            // the start's. "A12-15" compares both in A.
            if (elem.start.projectName == null) {
              elem.start.projectName = lookup.getDefaultProjectName();
            }
            if (elem.end.projectName == null) {
              elem.end.projectName = elem.start.projectName;
            }
            if (!elem.start.projectName.equals(elem.end.projectName)) {
              elem.error = RsSummarizesEntry.DIFF_PROJECT;
            } else if (elem.end.entry != -1 && elem.start.entry > elem.end.entry) {
              elem.error = RsSummarizesEntry.BACK_IN_TIME;
            }
            // id is cleared so that entries are matched by project and number only.
            elem.start.id = -1;
            elem.end.id = -1;
            // An end entry of -1 (unset) collapses the range to the single start entry.
            if (elem.end.entry == -1) {
              elem.end.entry = elem.start.entry;
            }
          } else {
            // A separator that is not followed by an entry makes the whole clause fail with 0.
            return 0;
          }
        } else {
          // group by one
          elem.type = RsSummarizesEntry.ENTRY;
          elem.start = ((RsEntrySpec) tk).get();
          elem.start.id = -1;
          if (elem.start.projectName == null) {
            elem.start.projectName = lookup.getDefaultProjectName();
          }
        }
      } else {
        // unrecognized token in middle of summarized
        return 0;
      } // end if else on what we found

      // push on the vector to store
      misc.addElement(elem);
    } // end for all the tokens
    return lookup.tokenVec.size();
  }

  protected int modifyURL(int tokenNum, RsLookup lookup) {
    return processBatch(tokenNum, lookup);
  }
}
