/*
 * Turns per-row query changes into running burn-chart totals. Each query row is wrapped in a
 * DeltaRow and added to the DataRow kept in the scope under the DataRow.class key. The children
 * are then evaluated twice per row: once with the old totals stamped with the new row's date, and
 * once with the new totals. Two points at one date draw a step rather than a slope between rows.
 * Totals build up in the order the query returns rows, and the first row starts from an all-zero
 * DataRow.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.dbconnect.sdk.DbQuery;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Keeps running totals of opened, closed, estimated and progress
 * values across the query rows. For each row the children are
 * evaluated twice: first with the previous totals at the row's date,
 * then with the new totals.
 */
public class BurnData extends DbQuery
{
    /**
     * Read-only view of one query result row, keyed by the upper-case columns DATE, OPENED,
     * CLOSED, ESTIMATE and PROGRESS. Each numeric getter passes 0 as the conversion fallback.
     */
    private static class DeltaRow
    {
        private final Map<String,String> result;

        public DeltaRow(final Map<String,String> result)
        {
            this.result = result;
        }

        public Date getDate()
        {
            return JdbcUtil.getParsedDate(result.get("DATE"), Date::new);
        }

        public int getOpenedDelta()
        {
            return NativeTypeConversion.string2int(result.get("OPENED"), 0);
        }

        public int getClosedDelta()
        {
            return NativeTypeConversion.string2int(result.get("CLOSED"), 0);
        }

        public double getEstimateDelta()
        {
            return NativeTypeConversion.string2double(result.get("ESTIMATE"), 0.0);
        }

        public double getProgressDelta()
        {
            return NativeTypeConversion.string2double(result.get("PROGRESS"), 0.0);
        }
    }

    /**
     * Running totals up to and including one row. getNext never changes the receiver, so the
     * stored previous row stays usable for the first evaluation pass.
     */
    private static class DataRow
    {
        private Date date;
        private int opened, closed;
        private double estimate, progress;

        public DataRow()
        {
        }

        /**
         * Example: totals of opened 2 and estimate 8.0, plus a row with OPENED 3 and ESTIMATE 1.5,
         * give opened 5 and estimate 9.5. The date comes from the delta, not from this row.
         */
        public DataRow getNext(DeltaRow delta)
        {
            DataRow next = new DataRow();

            next.date = delta.getDate();
            next.opened = this.opened + delta.getOpenedDelta();
            next.closed = this.closed + delta.getClosedDelta();
            next.estimate = this.estimate + delta.getEstimateDelta();
            next.progress = this.progress + delta.getProgressDelta();

            return next;
        }

        /**
         * Publishes the totals as the scope variables date, jsdate, opened, closed, estimate and
         * progress, using the given date instead of this row's own date.
         */
        private void set(Scope scope, Date override)
        {
            scope.setVariable("date", override);
            scope.setVariable("jsdate", jsdate(override));
            SimpleProperties.saveInt(scope, "opened", this.opened);
            SimpleProperties.saveInt(scope, "closed", this.closed);
            SimpleProperties.saveDouble(scope, "estimate", this.estimate);
            SimpleProperties.saveDouble(scope, "progress", this.progress);
        }

        /**
         * Builds a JavaScript Date constructor string from the calendar fields. Calendar.MONTH is
         * zero-based like the JavaScript month argument, so the fifth month prints as 4.
         */
        private String jsdate(Date override)
        {
            Calendar cal = DateFormats.getGregorianCalendar(override);
            return "Date("
                + cal.get(Calendar.YEAR) + ","
                + cal.get(Calendar.MONTH) + ","
                + cal.get(Calendar.DAY_OF_MONTH) + ","
                + cal.get(Calendar.HOUR_OF_DAY) + ","
                + cal.get(Calendar.MINUTE) + ","
                + cal.get(Calendar.SECOND) + ")";
        }

        public void setPreviousEnd(Scope scope, DataRow previous)
        {
            // Stamps the previous totals with this row's date, which gives the point just before
            // the step.
            Date override = new Date(this.date.getTime());
            previous.set(scope, override);
        }

        public void setNextBegin(Scope scope)
        {
            set(scope, this.date);
        }
    }

    public BurnData(Configuration config)
    {
        super(config);
    }

    /**
     * Runs once per query row, and both child passes see the same date. The stored row only
     * advances after both passes, so the next row's first pass starts from these new totals.
     */
    @Override
    public final void evalChildren(Scope scope, PrintWriter out) throws IOException
    {
        Map<String,String> result = JdbcUtil.getCurrentQueryResult(scope);
        DataRow prev = getCurrentRow(scope);

        DeltaRow delta = new DeltaRow(result);
        DataRow next = prev.getNext(delta);
        next.setPreviousEnd(scope, prev);
        super.evalChildren(scope, out);

        next.setNextBegin(scope);
        super.evalChildren(scope, out);

        setCurrentRow(scope, next);
    }

    private static DataRow getCurrentRow(Scope scope)
    {
        // A missing current row means this is the first row, so totals start at zero.
        DataRow current = scope.getCurrent(DataRow.class);
        return (current != null) ? current : new DataRow();
    }

    private static void setCurrentRow(Scope scope, DataRow row)
    {
        scope.setCurrent(DataRow.class, row);
    }
}
