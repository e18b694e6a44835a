/*
 * Fills a date-selector side box from view properties. unit picks which period link gets the
 * selected style, current decides whether the today link shows, and start, end, prev and next
 * build the HTML of the range label.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.controls.DateSelector;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class DateSelectorRenderer extends SideBoxWidgetRenderer<DateSelector> {

  public DateSelectorRenderer() {
    super(i18n.core.gwtctrl_date_selector_title(), "sect-date-select");
  }

  public DateSelector createControl(ViewRequest request, ViewData view,
      Panel container) {
    return new DateSelector();
  }

  public void renderControl(SideBoxWidget<DateSelector> box,
      DateSelector dateselect, ViewRequest request, ViewData view,
      Panel container) {

    String start = view.getProperty("start");
    String end = view.getProperty("end");
    // A missing unit gives -1, which matches none of the codes below, so no period link is marked
    // selected.
    int unit = view.getPropertyInt("unit", -1);
    // current defaults to 1, so without the property the view counts as current and the today link
    // is hidden.
    boolean current = view.getPropertyInt("current", 1) == 1;
    String prev = view.getProperty("prev");
    String next = view.getProperty("next");

    GWT.log(view.getProperty("current"), null);

    // Each call either sets or clears the style, so a selection left from an earlier render is
    // removed; codes 15, 14, 12, 11 and 10 map to all, year, month, week and day.
    toggle(dateselect.all, unit == 15);
    toggle(dateselect.year, unit == 14);
    toggle(dateselect.month, unit == 12);
    toggle(dateselect.week, unit == 11);
    toggle(dateselect.day, unit == 10);

    dateselect.ptoday.setVisible(!current);

    if (start != null && end != null) {
      // When start equals end, only one value is shown; otherwise both are joined with a spaced
      // dash.
      String range = start.equals(end) ? start : start + " - " + end;

      // Each link is prepended, so when both exist the next link comes before the previous link,
      // and both precede the range text.
      if (prev != null && prev.length() > 0)
        range = "<a href=\"" + prev + "\" class=\"p\">previous</a>" + range;

      if (next != null && next.length() > 0)
        range = "<a href=\"" + next + "\" class=\"n\">next</a>" + range;

      dateselect.prange.getElement().setInnerHTML(range);
      dateselect.prange.setVisible(true);
    } else {
      dateselect.prange.setVisible(false);
    }
  }

  private void toggle(Widget w, boolean on) {
    ElementPanel.toggleStyleName(w.getElement(), "selected", on);
  }

} // class DateSelectorRenderer
