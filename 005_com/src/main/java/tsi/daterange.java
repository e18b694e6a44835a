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

/**
 * Holds a span of dates in raw milliseconds, plus the entry index range [startind, stopind) that
 * tsiDb.Meta.cvtDate2Ind derives from those dates. The index fields are only valid after that
 * conversion, and toString shows both forms.
 */
public class daterange
    {

    /**
     * Creates a date range from the focus range of the journal request.
     */
    public static final daterange createDefaultInstance(JournalRequest_ jreq)
        {
        return new daterange(jreq.getFocusRange());
        }

    /**
     * Period names accepted by parseDate, compared without regard to case. The STR_ constants
     * below index into this array, so their order has to match.
     */
    public static final String mn[] = { "day", "week", "month", "quarter", "year", "all" };

    public static final int STR_TODAY = 0;
    public static final int STR_WEEK = 1;
    public static final int STR_MONTH = 2;
    public static final int STR_QTR = 3;
    public static final int STR_YEAR = 4;
    public static final int STR_ALL = 5;

    /**
     * Days per month for a non-leap year, indexed from 0 for January. February's leap day is added
     * in days_in_month.
     */
    static final int[] monthdays = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    
    public static final int RANGE_NORMAL = 0;

    public int startind, stopind;
    public long startDateRaw;
    public long endDateRaw;
    public long curDateRaw;

    /**
     * Creates a range from 1 January 1980 up to now, with startind and stopind already
     * converted for the given project.
     */
    public static final daterange createAll(short proj_id)
        {
        daterange ret = new daterange();

        Calendar cal = DateFormats.getGregorianCalendar();
        cal.set(1980, Calendar.JANUARY, 1, 23, 59, 59);

        ret.startDateRaw = cal.getTimeInMillis();
        ret.endDateRaw = System.currentTimeMillis();
        
        tsiDb.Meta.cvtDate2Ind(proj_id, ret);

        return ret;
        }

    public static final DateFormat toStringDateTimeFormat()
        {
        SimpleDateFormat ret = new SimpleDateFormat("yyyyMMddHHmmss.SSS Z", Locale.US);
        ret.setTimeZone(ThreadLocalData.getTimeZone());
        return ret;
        }//toStringDateTimeFormat

    public static final DateFormat toSdkStringDateTimeFormat()
        {
        SimpleDateFormat ret = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        ret.setTimeZone(ThreadLocalData.getTimeZone());
        return ret;
        }//toSdkStringDateTimeFormat
    
    /**
     * mon is zero-based, 0 to 11, as Calendar uses it. Any other value throws
     * ArrayIndexOutOfBoundsException. Gregorian leap rule: 2000 gives February 29 days, 1900 gives
     * 28, 2024 gives 29.
     */
    public static int days_in_month(int mon, int yr)
        {
        int day = monthdays[mon];
        if (mon == 1)
            {
            if  (yr % 400 == 0)
                day++;
            else if (yr % 100 != 0 && yr % 4 == 0)
                day++;
            }

        return day;
        }//days_in_month

    /**
     * Walks the index range [startind, stopind) one step at a time. It reads startind and stopind
     * on every hasNext, so changing them through collapse while iterating shortens the walk.
     */
    public abstract static class IndexIterator
        {

        private int last = -1;
        protected int next;
        private int returnedResultCount = 0;

        private IndexIterator(int first)
            {
            this.next = first;
            }

        public abstract boolean hasNext();

        public final int next()
            {
            if (hasNext())
                {
                last = next;
                // The following index is worked out as soon as the current one is handed out, so
                // hasNext always tests the value the next call will return.
                next = getNext(last);
                returnedResultCount++;
                return last;
                }
            else
                throw new NoSuchElementException();
            }

        public abstract boolean isDescending();

        protected abstract int getNext(int current);

        public final int returnedResultCount()
            {
            return returnedResultCount;
            }

        }//IndexIterator

    private final class DescendingIndexIterator extends IndexIterator
        {

        private DescendingIndexIterator()
            {
            // Starts at stopind - 1 because stopind is exclusive. With startind 3 and stopind 6 it
            // yields 5, 4, 3.
            super(daterange.this.getLastIndex());
            }

        @Override
        public final String toString()
            {
            return "Descending index iterator for " + daterange.this;
            }

        @Override
        public final boolean hasNext()
            {
            // startind is inclusive, so the walk ends once next drops below it.
            return next >= startind;
            }

        @Override
        public final boolean isDescending()
            {
            return true;
            }

        @Override
        protected final int getNext(int current)
            {
            return current - 1;
            }

        }//DescendingIndexIterator

    private final class AscendingIndexIterator extends IndexIterator
        {

        private AscendingIndexIterator()
            {
            super(daterange.this.getFirstIndex());
            }

        @Override
        public final String toString()
            {
            return "Ascending index iterator for " + daterange.this;
            }

        @Override
        public final boolean hasNext()
            {
            // stopind is exclusive. With startind 3 and stopind 6 this yields 3, 4, 5.
            return next < stopind;
            }

        @Override
        public final boolean isDescending()
            {
            return false;
            }

        @Override
        protected final int getNext(int current)
            {
            return current + 1;
            }

        }//AscendingIndexIterator


    /**
     * Accepts an entry id only when its date lies strictly between the range's start and end. An
     * entry dated exactly at either bound is rejected.
     */
    private final class LocalFqidPredicate implements Predicate<Long>
        {

        @Override
        public final boolean test(Long fqidObj)
            {
            long dateRaw = tsiDb.Meta.getEntryDateRaw(fqidObj.longValue());

            // The end bound is inclusive.
            if (dateRaw > daterange.this.endDateRaw)
                return false;

            // The start bound is inclusive as well.
            if (dateRaw < daterange.this.startDateRaw)
                return false;

            return true;
            }//test

        @Override
        public final String toString()
            {
            return daterange.this.toSdkString();
            }//toString

        }//LocalFqidPredicate

    /**
     * All dates are 0 and both indices are 0, so a fresh instance reports isEmpty until its fields
     * are set.
     */
    public daterange()
        {
        startDateRaw = 0;
        endDateRaw = 0;
        curDateRaw = 0;
        }

    public daterange(DateRange focusRange)
        {
        startDateRaw = focusRange.getBeginDate().getTime();
        endDateRaw = focusRange.getEndDate().getTime();
        curDateRaw = focusRange.getFocusDate().getTime();
        }//daterange

    /**
     * If this constructor is used, you have to call cvtDate2Ind() to set startind and
     * stopind.
     */
    public daterange(Date startDate, Date endDate)
        {
        startDateRaw = startDate.getTime();
        endDateRaw = endDate.getTime();
        // The current date is the moment of construction, not either end of the range.
        curDateRaw = System.currentTimeMillis();
        }//daterange

    public String toString() { return daterangeStr() + " startind=" + startind + " stopind=" + stopind; }

    public String daterangeStr()
        {
        DateFormat fmt = toStringDateTimeFormat();
        return (fmt.format(new Date(startDateRaw))
               + "-" + fmt.format(new Date(endDateRaw)));
        }

    public String toSdkString()
        {
        DateFormat fmt = toSdkStringDateTimeFormat();
        return "[" + (fmt.format(new Date(startDateRaw))
               + " - " + fmt.format(new Date(endDateRaw))) + "]";
        }

    /**
     * Must be called prior to using startind and stopind, after the start and end dates
     * are set.
     */
    public final void cvtDate2Ind(short projectId)
        {
        tsiDb.Meta.cvtDate2Ind(projectId, this);
        }//cvtDate2Ind

    /**
     * Creates a duplicate of all the information in this object in another object.
     */
    public daterange getCopy()
        {
        daterange copy = new daterange();
        copy.startind = startind;
        copy.stopind  = stopind;
        copy.startDateRaw = startDateRaw;
        copy.endDateRaw = endDateRaw;
        copy.curDateRaw = curDateRaw;

        return copy;
        }//getCopy

    /**
     * Parses a yymmdd or yyyymmdd formatted date and sets it on cal at the given time.
     */
    private void setYYMMDD(Calendar cal, String sdate, int dlen,
                           int hh, int mm, int ss)
        {
        // dlen is 2 or 4. A two-digit year above 50 maps to 19yy; 50 and below map to 20yy, so
        // "500101" becomes 2050 and "510101" becomes 1951. A non-digit string throws
        // NumberFormatException.
        int yy = Integer.parseInt(sdate.substring(0, dlen));
        if (dlen == 2)
             yy = (yy > 50) ? yy + 1900 : yy + 2000;

        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, hence
        // the two adjustments.
        cal.setTime(new Date(yy - 1900,
                     Integer.parseInt(sdate.substring(dlen, dlen + 2)) - 1,
                     Integer.parseInt(sdate.substring(dlen + 2, dlen + 4)),
                     hh, mm, ss));
        }//setYYMMDD

    /**
     * Sets the start, end and current dates from the given strings.
     *
     * @param sdate yymmdd or yyyymmdd; anything else (or null) means today
     * @param edate one of the names in mn, optionally followed by "*forward" or
     *              "*back-forward" period counts; or a yymmdd / yyyymmdd end date;
     *              null gives a range that starts and ends at sdate
     */
    public void parseDate(String sdate, String edate)
        {
        int ind, multb, multf, dy, mon, yr;

        long rawCalDateTime;
        Calendar cal = DateFormats.getGregorianCalendar();
        rawCalDateTime = System.currentTimeMillis();
        cal.setTimeInMillis(rawCalDateTime);
        if (sdate != null)
            {
            if (sdate.length() == 6)
                setYYMMDD(cal, sdate, 2, 0, 0, 0);
            else if (sdate.length() == 8)
                setYYMMDD(cal, sdate, 4, 0, 0, 0);
            else
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE), 0, 0, 0);
            }
        else
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DATE), 0, 0, 0);

        // The current date is the start of day for sdate, or for today, before any period
        // arithmetic is applied.
        curDateRaw = cal.getTimeInMillis();

        if (edate != null)
            {
           /* Period counts back and forward default to one, i.e. just the current period. */
            multb = multf = 1;
            // Requires a character before the "*" (ind > 0). A leading "*" leaves the whole string
            // as edate, so it falls through to the day-range default.
            ind = edate.indexOf("*");
            if (ind > 0)
                {
                String parm = edate.substring(ind + 1);
                edate = edate.substring(0, ind);

                int sep = parm.indexOf("-");
                // For "back-forward" the separator has to come after at least one digit, so "2-3"
                // sets both counts. A single number sets only the forward count.
                if (sep > 0)
                    {
                    multb = Integer.parseInt(parm.substring(0, sep));
                    multf = Integer.parseInt(parm.substring(sep + 1));
                    }
                else
                    multf = Integer.parseInt(parm);
                }

           /* Turn the counts into offsets from the current period. */
            multb--;
            // After this, a count of 1 gives offset 0, the current period only. For example
            // "month*3-2" reaches two months back and one month forward.
            multf--;

            /* parse start and end dates */
            dy = cal.get(Calendar.DAY_OF_MONTH);
            mon = cal.get(Calendar.MONTH);
            yr = cal.get(Calendar.YEAR);
            if (edate.equalsIgnoreCase(mn[STR_TODAY]))
                {
                if (multb != 0)
                    cal.add(Calendar.DATE, -multb);
                startDateRaw = cal.getTimeInMillis();

                cal.setTime(new Date(yr - 1900, mon, dy, 23, 59, 59));
                // The day field may overflow the month, for example day 30 plus 5. The lenient
                // Calendar rolls that into the next month.
                cal.set(yr, mon, cal.get(Calendar.DATE) + multf, 23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
                }
            else if (edate.equalsIgnoreCase(mn[STR_WEEK]))
                {
                /* Sunday is first, Saturday is 7th. Minus 1 force it to the first. */
                cal.add(Calendar.DATE, -(cal.get(Calendar.DAY_OF_WEEK) - 1 + (7 * multb)));
                /* Hours minutes and seconds are set to zero for start. */
                cal.set(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE), 0, 0, 0);
                startDateRaw = cal.getTimeInMillis();

                cal.setTime(new Date(yr - 1900, mon, dy, 23, 59, 59));
                // Moves to Saturday of the current week, then on by whole weeks. This assumes the
                // calendar's DAY_OF_WEEK numbering starts with Sunday at 1.
                cal.add(Calendar.DATE, -(cal.get(Calendar.DAY_OF_WEEK) - 1) + 6 + (7 * multf));
                cal.set(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE), 23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
                }
            else if (edate.equalsIgnoreCase(mn[STR_MONTH]))
                {
                cal.add(Calendar.MONTH, -multb);
                /* start at the first day of the month */
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        1, 0, 0, 0);
                startDateRaw = cal.getTimeInMillis();

                cal.setTime(new Date(yr - 1900, mon, dy, 23, 59, 59));
                int md = mon + multf;
                // Rolls a month index past December into later years, or before January into
                // earlier ones. For example, mon 10 with multf 3 gives md 13, which becomes
                // month 1 of the next year.
                while (md > 11)
                    { yr++;  md -= 12; }
                while (md < 0)
                    { yr--;  md += 12; }
                cal.set(yr, md, days_in_month(md, yr), 23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
                }
            else if (edate.equalsIgnoreCase(mn[STR_QTR]))
                {
                // Rounds down to the first month of the quarter, for example 7 (August) to 6
                // (July).
                int smon = (cal.get(Calendar.MONTH) / 3) * 3;
                int syr = yr;
                if (multb != 0)
                    {
                    smon = smon - 3 * multb;
                    // One wrap only, enough for back counts of up to about four quarters.
                    if (smon < 0)
                        { syr--; smon += 12; }
                    }
                // The quarter starts one second past midnight, unlike the other periods, which
                // start at 00:00:00.
                cal.set(syr, smon, 1, 0, 0, 1); startDateRaw = cal.getTimeInMillis();

                cal.setTime(new Date(yr - 1900,mon,dy, 23, 59, 59));
                // Last month of the quarter, pushed forward by whole quarters.
                int md = (mon / 3) * 3 + 2 + (3 * multf);
                while (md > 11)
                    { yr++;  md -= 12; }
                cal.set(yr, md, days_in_month(md, yr), 23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
                }
            else if (edate.equalsIgnoreCase(mn[STR_YEAR]))
                {
                cal.set(yr - multb, 0, 1, 0, 0, 0);
                startDateRaw = cal.getTimeInMillis();

                cal.setTime(new Date(yr - 1900, mon, dy, 23, 59, 59));
                cal.set(yr + multf, 11, 31, 23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
                }
            else if (edate.equalsIgnoreCase(mn[STR_ALL]))
                {
                cal.setTime(new Date(1980, 0, 1, 23, 59, 59));
                // The calendar set here, not the Date above, decides the start: 1 January 1980 at
                // 23:59:59, the same as createAll.
                cal.set(1980, 0, 1, 23, 59, 59);
                startDateRaw = cal.getTimeInMillis();
                // The end is the moment parseDate began, not the end of today.
                endDateRaw = rawCalDateTime;
                }
            else if (edate.length() == 6)
                {
                // An explicit end date keeps the start at the beginning of sdate's day. The end is
                // set at 23:59:59.
                startDateRaw = cal.getTimeInMillis();
                setYYMMDD(cal, edate, 2, 23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
                }
            else if (edate.length() == 8)   // yyyymmdd
                {
                startDateRaw = cal.getTimeInMillis();
                setYYMMDD(cal, edate, 4, 23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
                }
            else
                {
                /* anything else is treated like a day range */
                if (multb != 0)
                    cal.add(Calendar.DATE, -multb);
                startDateRaw = cal.getTimeInMillis();

                cal.setTime(new Date(yr - 1900, mon, dy, 23, 59, 59));
                cal.set(yr, mon, cal.get(Calendar.DATE) + multf, 23, 59, 59);
                endDateRaw = cal.getTimeInMillis();
                }
            } //if edate contains anything, else, its just the sdate's range
        else
            startDateRaw = endDateRaw = cal.getTimeInMillis();

        // The order is swapped when needed, so an end date before sdate still gives startDateRaw
        // <= endDateRaw.
        if (startDateRaw > endDateRaw)
            {
            long tmp = startDateRaw;
            startDateRaw = endDateRaw;
            endDateRaw = tmp;
            }
        }//parseDate

    /**
     * Creates a range from the first entry date up to the start of this range.
     */
    public daterange createRangeForStartToHere()
        {
        // Only the dates are set. Call cvtDate2Ind before using the indices.
        daterange dt = new daterange();
        dt.startDateRaw = tsiDb.Meta.getFirstEntryDateRaw();
        dt.endDateRaw = startDateRaw;
        return dt;
        }

    /**
     * Creates a range from the first entry date up to the end of this range.
     */
    public daterange createRangeExtendedToStartOfTime()
        {
        daterange dt = new daterange();
        dt.startDateRaw = tsiDb.Meta.getFirstEntryDateRaw();
        dt.endDateRaw = endDateRaw;
        return dt;
        }

    /**
     * @return an index iterator, in reverse or forward order (descending option), by
     *         which the daterange index values (start <= x < stop) are iterated.
     */
    public IndexIterator getIndexIterator(boolean descending)
        {
        return descending ?new DescendingIndexIterator() :new AscendingIndexIterator();
        }

    /**
     * Collapses the range to an empty one at its start (descending) or at its end
     * (ascending).
     */
    public void collapse(boolean descending)
        {
        // An empty index range is kept in place (startind == stopind), so isEmpty is true
        // afterwards and iterators return nothing.
        if (descending)
            stopind = startind;
        else
            startind = stopind;
        //and collapse the dates the same way
        if (descending)
            endDateRaw = startDateRaw;
        else
            startDateRaw = endDateRaw;
        }//collapse

    public final long getFirstResult(EntryMapping mapping)
        {
        // -1 means there is no entry. The index-to-id mapping is never asked for an empty range.
        if (isEmpty())
            return -1;
        else
            try
                {
                return mapping.cvtIndex2Fqmessid(getFirstIndex());
                }
            catch (EntryOutOfRangeException e)
                {
                // The range's indices are expected to fit the mapping, so a miss is rethrown
                // unchecked.
                throw new TractionRuntimeException(e);
                }
        }//getFirstResult

     public final long getLastResult(EntryMapping mapping)
        {
        if (isEmpty())
            return -1;
        else
            try
                {
                return mapping.cvtIndex2Fqmessid(getLastIndex());
                }
            catch (EntryOutOfRangeException e)
                {
                throw new TractionRuntimeException(e);
                }
        }

    /**
     * Returns true if the index range holds no entries.
     */
    public final boolean isEmpty()
        {
        // Empty also covers a reversed index range, where startind > stopind.
        if (startind < stopind)
            return false;
        else
            return true;
        }//isEmpty

    public final Date getCurrentDate() { return new Date(curDateRaw); }

    /**
     * Inclusive first index of the range.
     */
    private final int getFirstIndex() { return startind; }

    /**
     * Inclusive last index of the range.
     */
    private final int getLastIndex() { return stopind - 1; }

    /**
     * Returns a predicate accepting entry ids whose date lies strictly inside this
     * date range.
     */
    public final Predicate<Long> getDateRangeFilter()
        {
        return new LocalFqidPredicate();
        }//getDateRangeFilter

    /**
     * @return this date range, but in the SDK DateRange interface.
     */
    public final DateRange toSdkDateRange()
        {
        return new StandardDateRange(new Date(startDateRaw), new Date(endDateRaw));
        }//toSdkDateRange

    }//daterange class
