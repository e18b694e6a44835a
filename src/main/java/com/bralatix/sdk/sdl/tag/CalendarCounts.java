/*
 * Loop tag over the journal's calendar activity for the current request, grouped by the "type"
 * attribute, which defaults to "single". The skip and max attributes are applied first. Each pass
 * sets the timeframe and count variables in one child scope and evaluates the children.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.CalendarCount;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public class CalendarCounts extends LoopTag
{
    public CalendarCounts(Configuration config)
    {
        super(config);
    }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException
  {
    int loopcounter = 0;
    Iterator<CalendarCount> iter;
    Scope s;
    CalendarCount count;
    int max;

    s = scope.create(this);
    iter = scope.getContext().getJournal().getCalendarActivity(scope.getCurrentJournalRequest(), getAttributeValue("type", scope, "single"));

    applySkipAttribute(scope, iter);
    max = getMaxAttribute(scope);
    while (iter.hasNext())
    {
      count = iter.next();
      // loopcounter also counts the item on which the loop stops.
      if (shouldContinueLoop(loopcounter++, iter, s, max) == false)
      {
        break;
      }

      s.setVariable("calendarcounts.timeframe", count.getTimeframe());
      s.setVariable("calendarcounts.count", count.getCount());

      evalChildren(s, out);
    }

    evalNones(loopcounter, s, out);
  }

}
