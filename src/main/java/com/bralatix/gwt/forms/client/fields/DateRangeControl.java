/*
 * Builds a date-range picker from a mode dropdown, a relative-period dropdown and start and end
 * date boxes, all in one FlowPanel. The mode's selected index decides which of the other three
 * controls are visible through updateDateControls. That method runs on each user change of the
 * mode, but setDateType does not call it, so code that sets the mode directly calls it afterwards.
 * Dates go in and out as M/d/y strings, and output is formatted in UTC.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.TimeZone;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.tractionsoftware.gwt.user.client.ui.UTCDateBox;

import java.util.Date;

public class DateRangeControl extends Composite {

    protected ListBox datetype;
    protected ListBox ld;
    protected UTCDateBox sd;
    protected UTCDateBox ed;

    /**
     * construct a widget to handle a date range
     */
    public DateRangeControl() {
        FlowPanel div = new FlowPanel();

        // the first dropdown
        datetype = new ListBox(false);
        div.add(datetype);

        // last # of days
        ld = new ListBox(false);
        div.add(ld);

        // starting date
        sd = new UTCDateBox();
        sd.setVisibleLength(10);
        div.add(sd);

        // ending date
        ed = new UTCDateBox();
        ed.setVisibleLength(10);
        div.add(ed);

        // add the first set of dates
        datetype.addItem(i18n.core.Anytime(), "anytime");
        datetype.addItem(i18n.core.In_the_Last(), "last");
        datetype.addItem(i18n.core.After(), "after");
        datetype.addItem(i18n.core.Before(), "before");
        datetype.addItem(i18n.core.Between(), "between");

        // handle changes
        datetype.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                updateDateControls();
            }
        });

        // add options to the last number of days list box
        ld.addItem(i18n.core.gwtctrl_extsearch_search_box_option_7_days(), "day*7-1");
        ld.addItem(i18n.core.gwtctrl_extsearch_search_box_option_14_days(), "day*14-1");
        ld.addItem(i18n.core.gwtctrl_extsearch_search_box_option_30_days(), "day*30-1");
        ld.addItem(i18n.core.gwtctrl_extsearch_search_box_option_60_days(), "day*60-1");
        ld.addItem(i18n.core.gwtctrl_extsearch_search_box_option_6_weeks(), "week*6-1");
        ld.addItem(i18n.core.gwtctrl_extsearch_search_box_option_12_weeks(), "week*12-1");
        ld.addItem(i18n.core.gwtctrl_extsearch_search_box_option_6_months(), "month*6-1");
        ld.addItem(i18n.core.gwtctrl_extsearch_search_box_option_12_months(), "month*12-1");

        initWidget(div);
    }

    public final String getDateType() {
        return GwtUtil.getSelectedValue(datetype);
    }

    public final String getLastDays() {
        return GwtUtil.getSelectedValue(ld);
    }

    public final String getStartDate() {
        return getDateString(sd);
    }

    public final String getEndDate() {
        return getDateString(ed);
    }

    public final void setDateType(String dateType) {
        GwtUtil.setSelectedValue(datetype, dateType);
    }

    public final void setLastDays(String lastDays) {
        GwtUtil.setSelectedValue(ld, lastDays);
    }

    public final void setStartDate(String startDate) {
        GwtUtil.setDateValue(sd, startDate, getUrlDateFormat());
    }

    public final void setEndDate(String endDate) {
        GwtUtil.setDateValue(ed, endDate, getUrlDateFormat());
    }

    public final void updateDateControls() {
        // Example: with Between (index 4) selected, both date boxes show and ld hides. With
        // Anytime (0), or with nothing selected (-1), all three are hidden.
        int type = datetype.getSelectedIndex();
        ld.setVisible(type == 1);
        sd.setVisible(type == 2 || type == 4);
        ed.setVisible(type == 3 || type == 4);
    }

    private final DateTimeFormat getUrlDateFormat() {
        // The same pattern is used to parse values in the setters and to format values in the
        // getters, so a string read out can be set back in.
        DateTimeFormat format = DateTimeFormat.getFormat("M/d/y");
        return format;
    }

    private final String getDateString(UTCDateBox datebox) {
        long time = getValue(datebox);
        // A negative value produces an empty string, and that includes the -1 that getValue
        // returns for an empty box.
        if (time < 0) {
            return "";
        } else {
            // Formatting with a zero-offset zone keeps the string on the UTC day held by the date
            // box, not the browser's local day.
            return getUrlDateFormat().format(new Date(time), TimeZone.createTimeZone(0));
        }
    }

    private final long getValue(UTCDateBox datebox) {
        // An empty date box gives null, which is turned into -1.
        Long time = datebox.getValue();
        if (time == null) {
            return -1;
        } else {
            return time;
        }
    }

}
