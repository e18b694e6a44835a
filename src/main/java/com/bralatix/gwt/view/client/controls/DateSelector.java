/*
 * Turns each date-range control click into a navigation: every handler derives a new view state
 * from ViewEngine.state and passes it to ViewEngine.navigate. The all, year, month, week and day
 * clicks give toEdate a range name, while today passes null to both ends of toDateRange.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.bralatix.gwt.view.client.ViewEngine;

public class DateSelector
  extends AbstractDateSelector
{
  @Override
  public void allClick(ClickEvent event)
  {
    ViewEngine.navigate(ViewEngine.state.toEdate("all"));
  }

  @Override
  public void yearClick(ClickEvent event)
  {
    ViewEngine.navigate(ViewEngine.state.toEdate("year"));
  }

  @Override
  public void weekClick(ClickEvent event)
  {
    ViewEngine.navigate(ViewEngine.state.toEdate("week"));
  }

  @Override
  public void todayClick(ClickEvent event)
  {
    ViewEngine.navigate(ViewEngine.state.toDateRange(null, null));
  }

  @Override
  public void monthClick(ClickEvent event)
  {
    ViewEngine.navigate(ViewEngine.state.toEdate("month"));
  }

  @Override
  public void dayClick(ClickEvent event)
  {
    ViewEngine.navigate(ViewEngine.state.toEdate("day"));
  }
}
