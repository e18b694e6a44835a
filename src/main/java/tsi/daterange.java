package tsi;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.ThreadLocalData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import tsi.sdk.EntryMapping;
import tsi.sdk.JournalRequest_;

public
class daterange {

    public static final
    daterange createDefaultInstance(JournalRequest_ jreq) {
        return new daterange(jreq.getFocusRange());
    }

    // date constants
    public final static String mn[] =
            { "day", "week", "month", "quarter", "year", "all" };
    public final static int STR_TODAY = 0;
    public final static int STR_WEEK = 1;
    public final static int STR_MONTH = 2;
    public final static int STR_QTR = 3;
    public final static int STR_YEAR = 4;
    public final static int STR_ALL = 5;
    final static int monthdays[] = {
            31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    public final static int RANGE_NORMAL = 0;

    public int startind;        // start index of this date range
    public int stopind;         // end index of this date range

    // raw millisecond dates for start/end/current
    public long startDateRaw;
    public long endDateRaw;
    public long curDateRaw;

    // range from 1980-01-01 up to now, converted to indexes for the project
    public static final daterange createAll(short proj_id) {
        daterange ret = new daterange();
        Calendar cal = DateFormats.getGregorianCalendar();
        // The start is 23:59:59 on the first day, not midnight.
        cal.set(1980, Calendar.JANUARY, 1, 23, 59, 59);
        ret.startDateRaw = cal.getTimeInMillis();
        ret.endDateRaw = System.currentTimeMillis();
        // The Meta lookup fills startind and stopind from the raw dates just set.
        tsiDb.Meta.cvtDate2Ind(proj_id, ret);
        return ret;
    }

    public static final DateFormat toStringDateTimeFormat() {
        SimpleDateFormat ret =
                new SimpleDateFormat("yyyyMMddHHmmss.SSS Z", Locale.US);
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe; it
        // uses the current thread's time zone.
        ret.setTimeZone(ThreadLocalData.getTimeZone());
        return ret;
    }

    public static final DateFormat toSdkStringDateTimeFormat() {
        SimpleDateFormat ret =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        ret.setTimeZone(ThreadLocalData.getTimeZone());
        return ret;
    }

    // in: month is 0-11 value, year is 4 digits
    // out: number of days in month (corrects for leap years)
    public static int days_in_month(int mon, int yr) {
        // mon must be 0 to 11 or the array lookup throws.
        int day = monthdays[mon];
        if (mon == 1) {
            // Leap rule: divisible by 400, or by 4 but not by 100; for example 2000 gives 29 days
            // and 1900 gives 28.
            if (yr % 400 != 0) {
                if ((yr % 100 != 0) && (yr % 4 == 0))
                    day++;
            } else {
                day++;
            }
        }
        return day;
    }    // days_in_month


    // empty range constructor
    public daterange() {
        // All three raw dates are 0 and both indexes keep their default of 0, so the range is
        // empty.
        curDateRaw = startDateRaw = endDateRaw = 0;
    }    // daterange

    public daterange(DateRange focusRange) {
        startDateRaw = focusRange.getBeginDate().getTime();
        endDateRaw = focusRange.getEndDate().getTime();
        curDateRaw = focusRange.getFocusDate().getTime();
    }

    // range defined by the given dates, focus time is the system date/time
    public daterange(
            Date startDate,
            Date endDate) {
        curDateRaw = System.currentTimeMillis();
        startDateRaw = startDate.getTime();
        endDateRaw = endDate.getTime();
    }    // daterange raw constructor

    /**
     * Returns a readable date range.
     */
    public String toString() {
        return daterangeStr() + " startind=" + startind
                + " stopind=" + stopind;
    }    // toString

    // start and end dates formatted with toStringDateTimeFormat
    public String daterangeStr() {
        DateFormat fmt = toStringDateTimeFormat();
        return fmt.format(new Date(startDateRaw))
                + "-"
                + fmt.format(new Date(endDateRaw));
    }    // Str

    /**
     * Returns a string representation suitable for display to an SDK user.
     *
     * @return A string representation suitable for display to an SDK user.
     */
    public String toSdkString() {
        DateFormat fmt = toSdkStringDateTimeFormat();
        return '[' + fmt.format(new Date(startDateRaw))
                + " - "
                + fmt.format(new Date(endDateRaw))
                + ']';
    }

    // converts date range to index range using the meta record info
    public final void cvtDate2Ind(short projectId) {
        tsiDb.Meta.cvtDate2Ind(projectId, this);
    }    // cvtDate2Ind

    // return a copy of the object
    public daterange getCopy() {
        // All five fields are copied, so the copy is independent of this instance.
        daterange copy = new daterange();
        copy.startind = startind;
        copy.stopind = stopind;
        copy.startDateRaw = startDateRaw;
        copy.endDateRaw = endDateRaw;
        copy.curDateRaw = curDateRaw;
        return copy;
    }    // getCopy

    private void setYYMMDD(
            Calendar cal,
            String sdate,
            int dlen,
            int hh, int mm, int ss) {
        // Expects digits only; a non-numeric sdate throws NumberFormatException from here.
        int yy = Integer.parseInt(sdate.substring(0, dlen));
        if (dlen == 2) {
            // 2-digit year: above 50 means 19xx, otherwise 20xx
            yy = ((yy > 50) ? (yy + 1900) : (yy + 2000));
        }
        // The deprecated Date constructor works in the JVM default time zone, not the calendar's
        // zone.
        cal.setTime(
                new Date(yy - 1900,
                        Integer.parseInt(sdate.substring(dlen, dlen + 2)) - 1,
                        Integer.parseInt(sdate.substring(dlen + 2, dlen + 4)),
                        hh, mm, ss));
    }    // setYYMMDD

    // update instance to have dates covered by sdate-edate
    // edate may be a date or a "relative" of form <datedesc>*<multiplier>
    //   or <datedesc>*<back>-<forward>
    // e.g. "day*3" means 3 periods of the date description
    // dates may be NULL - signifies default values
    // SIDE EFFECT ALERT - alters the instance to be the values per the dates
    public void parseDate(String sdate, String edate) {
        int mon;
        int yr;
        int dy;
        Calendar cal = DateFormats.getGregorianCalendar();
        long rawCalDateTime = System.currentTimeMillis();
        cal.setTimeInMillis(rawCalDateTime);
        // charge forward with a variety of date formats
        if (sdate != null) {
            if (sdate.length() == 6) {    // YYMMDD format
                setYYMMDD(cal, sdate, 2, 0, 0, 0);
            } else if (sdate.length() == 8) {    // YYYYMMDD format
                setYYMMDD(cal, sdate, 4, 0, 0, 0);
            } else {
                // 1-day range is the current Date value (year, mon, day,
                //   start time)
                cal.set(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE), 0, 0, 0);
            }
        } else {
            // current day at start time
            cal.set(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DATE), 0, 0, 0);
        }
        // The focus date is always midnight of sdate, or of today when sdate is null or not 6 or 8
        // characters long.
        curDateRaw = cal.getTimeInMillis();

        // end date gets more interesting
        if (edate != null) {
            // parse possible multiplier (forward, or back-forward) first
            int multb = 1;
            int multf = 1;
            int ind = edate.indexOf('*');
            // A '*' at position 0 is ignored, so the whole string is treated as the date
            // description with both multipliers at 1.
            if (ind > 0) {
                String parm = edate.substring(ind + 1);
                edate = edate.substring(0, ind);
                int sep = parm.indexOf('-');
                // A '-' at position 0 is not a separator, so "-2" parses as a single negative
                // forward multiplier.
                if (sep > 0) {
                    multb = Integer.parseInt(parm.substring(0, sep));
                    multf = Integer.parseInt(parm.substring(sep + 1));
                } else {
                    multf = Integer.parseInt(parm);
                }
            }
            // 0-value is 1 period, 1-value is 2 periods...
            multb--;
            multf--;

            dy = cal.get(Calendar.DATE);
            mon = cal.get(Calendar.MONTH);
            yr = cal.get(Calendar.YEAR);
            // starting with day and week, end date keeps marching out
            // from the start date; others return to pegs then extend out
            if (edate.equalsIgnoreCase(mn[STR_TODAY])) {
                if (multb != 0)
                    cal.add(Calendar.DATE, -multb);
                startDateRaw = cal.getTimeInMillis();
                cal.setTime(
                        new Date(yr - 1900, mon, dy, 23, 59, 59));
                cal.set(yr, mon, cal.get(Calendar.DATE) + multf,
                        23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
            } else if (edate.equalsIgnoreCase(mn[STR_WEEK])) {    // week range
                // range goes back to the first day of the week
                cal.add(Calendar.DATE,
                        -((cal.get(Calendar.DAY_OF_WEEK) - 1)
                                + (7 * multb)));
                cal.set(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE),
                        0, 0, 0);
                startDateRaw = cal.getTimeInMillis();
                cal.setTime(
                        new Date(yr - 1900, mon, dy, 23, 59, 59));
                cal.add(Calendar.DATE,
                        -(cal.get(Calendar.DAY_OF_WEEK) - 1) + 6 + (7 * multf));
                cal.set(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE),
                        23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
            } else if (edate.equalsIgnoreCase(mn[STR_MONTH])) {    // month range
                cal.add(Calendar.MONTH, -multb);
                cal.set(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        1, 0, 0, 0);
                startDateRaw = cal.getTimeInMillis();
                cal.setTime(
                        new Date(yr - 1900, mon, dy, 23, 59, 59));
                // The month is advanced and wrapped into 0-11 over any number of years, forward or
                // back, before days_in_month is looked up.
                mon += multf;
                while (mon > 11) {
                    yr++;
                    mon -= 12;
                }
                while (mon < 0) {
                    yr--;
                    mon += 12;
                }
                cal.set(yr, mon, days_in_month(mon, yr),
                        23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
            } else if (edate.equalsIgnoreCase(mn[STR_QTR])) {
                // range starts at quarter beginning (Jan, Apr, Jul, or Oct)
                int smon = (cal.get(Calendar.MONTH) / 3) * 3;
                int syr = yr;
                if (multb != 0) {
                    // going back past January moves to the previous year
                    smon -= (3 * multb);
                    if (smon < 0) {
                        smon += 12;
                        syr--;
                    }
                }
                // The quarter start is set to 00:00:01, one second later than the other range
                // starts.
                cal.set(syr, smon, 1, 0, 0, 1);
                startDateRaw = cal.getTimeInMillis();
                cal.setTime(
                        new Date(yr - 1900, mon, dy, 23, 59, 59));
                // Adding 2 gives the last month of the current quarter, then 3 more per forward
                // period; the loop wraps any number of years, e.g. month 9 plus 2 plus 3 gives 14,
                // so year plus 1 and month 2 (March).
                smon = (mon / 3) * 3 + 2 + (3 * multf);    // add 2 for end of quarter
                while (smon > 11) {
                    yr++;
                    smon -= 12;
                }
                cal.set(yr, smon, days_in_month(smon, yr),
                        23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
            } else if (edate.equalsIgnoreCase(mn[STR_YEAR])) {    // year range
                // Year ranges run from January 1 multb years back to December 31 multf years
                // forward.
                cal.set(yr - multb, 0, 1, 0, 0, 0);
                startDateRaw = cal.getTimeInMillis();
                cal.setTime(
                        new Date(yr - 1900, mon, dy, 23, 59, 59));
                cal.set(yr + multf, 11, 31, 23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
            } else if (edate.equalsIgnoreCase(mn[STR_ALL])) {    // all range
                // everything from 1980-01-01 up to now
                cal.setTime(new Date(1980, 0, 1, 23, 59, 59));
                cal.set(1980, Calendar.JANUARY, 1, 23, 59, 59);
                startDateRaw = cal.getTimeInMillis();
                // The end is the moment parseDate began, not the end of the day.
                endDateRaw = rawCalDateTime;
            } else if (edate.length() == 6) {    // YYMMDD format
                // With an explicit end date the range starts at the midnight that sdate resolved
                // to and ends at 23:59:59 on the given end date.
                startDateRaw = cal.getTimeInMillis();
                setYYMMDD(cal, edate, 2, 23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
            } else if (edate.length() == 8) {    // YYYYMMDD format
                startDateRaw = cal.getTimeInMillis();
                setYYMMDD(cal, edate, 4, 23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
            } else {
                // range starts multb days back and ends multf days forward from sdate
                if (multb != 0)
                    cal.add(Calendar.DATE, -multb);
                startDateRaw = cal.getTimeInMillis();
                cal.setTime(
                        new Date(yr - 1900, mon, dy, 23, 59, 59));
                cal.set(yr, mon, cal.get(Calendar.DATE) + multf, 23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
            }
        } else {
            // null range means start and end are the same date
            startDateRaw = cal.getTimeInMillis();
            endDateRaw = startDateRaw;
        }
        // swap the dates when the range is reversed
        if (startDateRaw > endDateRaw) {
            long tmp;
            tmp = startDateRaw;
            startDateRaw = endDateRaw;
            endDateRaw = tmp;
        }
    }    // parseDate

    /**
     * Returns a new date range starting at the first entry date and ending at the start of this instance.
     *
     * @return A new date range starting at the first entry date and ending at the start of this instance.
     */
    public daterange createRangeForStartToHere() {
        daterange dt = new daterange();
        dt.startDateRaw = tsiDb.Meta.getFirstEntryDateRaw();
        dt.endDateRaw = this.startDateRaw;
        return dt;
    }

    /**
     * Returns a new date range with the end date of this instance, starting at the first entry date instead of the original start date.
     *
     * @return A new date range starting at the first entry date and ending at the same end date of this instance.
     */
    public daterange createRangeExtendedToStartOfTime() {
        daterange dt = new daterange();
        dt.startDateRaw = tsiDb.Meta.getFirstEntryDateRaw();
        dt.endDateRaw = this.endDateRaw;
        return dt;
    }

    /**
     * Hands out indexes from one end of the half-open range [startind, stopind); subclasses decide
     * direction and when to stop.
     */
    public static abstract class IndexIterator {

        private int last = -1;
        protected int next;
        private int returnedResultCount = 0;

        private IndexIterator(int firstIndex) {
            next = firstIndex;
        }

        public abstract boolean hasNext();

        /**
         * Records the returned index and counts it before advancing, so returnedResultCount always
         * equals the number of successful next calls.
         */
        public final int next() {
            if (hasNext()) {
                last = next;
                next = getNext(last);
                returnedResultCount++;
                return last;
            }

            throw new NoSuchElementException();
        }

        public abstract boolean isDescending();

        protected abstract int getNext(int last);

        /**
         * Returns the total number of results returned by this iterator, calculated as the number of times the {@link #next()} method has been invoked.
         * Note that this is not necessarily the number of results that may be returned by this iterator in total.
         * Use {@link #hasNext()} to determine if {@link #next()} may return more results.
         *
         * @return The total number of results returned by this iterator.
         */
        public final int returnedResultCount() {
            return returnedResultCount;
        }
    }

    private final class DescendingIndexIterator extends IndexIterator {

        private DescendingIndexIterator() {
            // Starts at stopind - 1 because stopind itself is outside the range.
            super(getLastIndex());
        }

        public final String toString() {
            return "Descending index iterator for " + daterange.this;
        }

        public final boolean hasNext() {
            // Includes startind itself, so a range of startind 3 and stopind 5 yields 4 and then
            // 3.
            if (next >= startind) {
                return true;
            }

            return false;
        }

        public final boolean isDescending() {
            return true;
        }

        protected final int getNext(int last) {
            return last - 1;
        }
    }

    private final class AscendingIndexIterator extends IndexIterator {

        private AscendingIndexIterator() {
            super(getFirstIndex());
        }

        public final String toString() {
            return "Ascending index iterator for " + daterange.this;
        }

        public final boolean hasNext() {
            // stopind is exclusive, so startind 3 and stopind 5 yields 3 and then 4.
            if (next < stopind) {
                return true;
            }

            return false;
        }

        public final boolean isDescending() {
            return false;
        }

        protected final int getNext(int last) {
            return last + 1;
        }
    }

    public IndexIterator getIndexIterator(boolean descending) {
        if (descending) {
            return new DescendingIndexIterator();
        } else {
            return new AscendingIndexIterator();
        }
    }

    /**
     * Collapses the date range onto one of its ends, leaving no indexes in it.
     *
     * @param descending If true, the range is collapsed onto its start; otherwise onto its end.
     */
    public void collapse(boolean descending) {
        // Collapsing sets both indexes equal, which makes isEmpty return true.
        if (descending) {
            stopind = startind;
            endDateRaw = startDateRaw;
        } else {
            startind = stopind;
            startDateRaw = endDateRaw;
        }
    }
    public final long getFirstResult(EntryMapping mapping) {
        // -1 marks an empty range instead of a message id.
        if(isEmpty()) {
            return -1;
        }

        // An index that the mapping cannot convert is rethrown unchecked.
        try {
            return mapping.cvtIndex2Fqmessid(getFirstIndex());
        } catch (EntryOutOfRangeException e) {
            throw new TractionRuntimeException(e);
        }
    }
    public final long getLastResult(EntryMapping mapping) {
        if(isEmpty()) {
            return -1;
        }

        try {
            return mapping.cvtIndex2Fqmessid(getLastIndex());
        } catch (EntryOutOfRangeException e) {
            throw new TractionRuntimeException(e);
        }
    }
    public final boolean isEmpty() {
        // The range is empty unless startind is strictly below stopind, so reversed indexes also
        // count as empty.
        if (startind < stopind) {
            return false;
        }

        return true;
    }
    public final java.util.Date getCurrentDate() {
        return new java.util.Date(curDateRaw);
    }
    private final int getFirstIndex() {
        return startind;
    }
    private final int getLastIndex() {
        return stopind - 1;
    }

    private final class LocalFqidPredicate implements Predicate<Long> {

        public final boolean test(Long fqidObj) {
            long dateRaw = tsiDb.Meta.getEntryDateRaw(fqidObj.longValue());
            // Both bounds are inclusive: an entry dated exactly at the start or end is
            // matched.
            if (dateRaw <= endDateRaw && dateRaw >= startDateRaw) {
                return true;
            }

            return false;
        }

        public final String toString() {
            return toSdkString();
        }
    }

    public final Predicate<Long> getDateRangeFilter() {
        return new LocalFqidPredicate();
    }

    public final DateRange toSdkDateRange() {
        return new StandardDateRange(new Date(startDateRaw), new Date(endDateRaw));
    }
}    // daterange
