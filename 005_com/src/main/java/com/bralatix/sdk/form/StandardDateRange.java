package com.bralatix.sdk.form;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.DateFormats;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
  An implementation of the standard, recognizable {@link com.bralatix.sdk.DateRange} construct,
  includes the ability to parse a "generic" focus/perspective query range.
**/

public class StandardDateRange extends DateRange {
      public  static final String DEFAULT_EDATE="week";
      public static final String getDefaultEdate() {
            return DEFAULT_EDATE;
      }
      public  static final String DEFAULT_PEDATE="day";
      public static final String getDefaultPedate() {
            return DEFAULT_PEDATE;
      }

      private static final int SDATE = 0;
      private static final int EDATE = 1;
      private static final int CURDATE = 2;
      /**
       * Size of the range array: begin date, end date and focus date, indexed by SDATE, EDATE and
       * CURDATE.
       */
      private static final int DATESZ = 3;

      /**
       * A null zone falls back to the zone from i18n, so every constructor ends up with a non-null
       * zone.
       */
      private static final TimeZone getUseZone (TimeZone useZone) {
          if (useZone==null)
              useZone=i18n.getTimeZone();
          return useZone;
      }

      /**
       * 0 means an explicit begin/end range; 10 to 15 are day, week, month, quarter, year and all.
       */
      private int rangeUnit=0;
      private Date[]  range;
      private int fslice=0;
      private int bslice=0;
      private boolean time=false;
      private boolean isDefaultRangeUnit=false;
      private final TimeZone useZone;

      @Override
      public String toString() {
            return "["+range[SDATE]+" - "+range[EDATE]+"] ("+range[CURDATE]+") u="+rangeUnit;
      }

/**
 *    Builds a range from a focus date spec and a range spec.
 *    <p>
 *     <table border="1">
 *       <tr>
 *         <td valign="top"><br>   Range Spec String  </td>
 *        <td valign="top"><br>   What it does </td>
 *        </tr>
 *       <tr>
 *         <td valign="top"><br>"day" </td>
 *         <td valign="top">The focus day</td>
 *       </tr>
 *       <tr>
 *         <td valign="top">"week" </td>
 *         <td valign="top">From Sunday to Saturday, inclusive</td>
 *       </tr>
 *       <tr>
 *         <td valign="top">"month" </td>
 *         <td valign="top">The focus month</td>
 *       </tr>
 *       <tr>
 *         <td valign="top">"quarter" </td>
 *         <td valign="top">The focus quarter</td>
 *       </tr>
 *       <tr>
 *         <td valign="top">"year" </td>
 *         <td valign="top">The focus year</td>
 *       </tr>
 *       <tr>
 *         <td valign="top">"all" </td>
 *         <td valign="top">From the first entry of the current journal until now</td>
 *       </tr>
 *       <tr>
 *         <td valign="top">"now" </td>
 *         <td valign="top">From the focus date until now</td>
 *       </tr>
 *       <tr>
 *         <td valign="top">yymmdd (6 chars), yyyymmdd (8 chars) </td>
 *         <td valign="top">From the focus date until 23:59:59 of the given date</td>
 *       </tr>
 *       <tr>
 *         <td valign="top">yyyyMMddHHmmss (14 chars), yyyyMMddHHmmssZ (19 chars) </td>
 *         <td valign="top">From the focus date until the given time</td>
 *       </tr>
 *       <tr>
 *         <td valign="top"><i>&lt;unit&gt;</i>*N</td>
 *         <td valign="top">The unit range extended by N-1 units ahead</td>
 *       </tr>
 *       <tr>
 *         <td valign="top"><i>&lt;unit&gt;</i>*B-F</td>
 *         <td valign="top">The unit range extended by B-1 units back
 *         and F-1 units ahead</td>
 *       </tr>
 *     </table>
 *
 * @param sdate  "Focus" date spec.
 * @param edate  "Range" date spec.
**/
      public StandardDateRange(String sdate,String edate) {
            // A missing range spec is recorded as the default, so callers can tell an explicit
            // "week" from an implied one.
            if (edate==null) {
                  isDefaultRangeUnit=true;
                  edate=getDefaultEdate();
            }
            range = new Date[DATESZ];
            // The zone must be set before parseDate, which builds its calendar from it.
            useZone=getUseZone(null);
            parseDate(sdate, edate);
      }

      public StandardDateRange(Date focus,int rangeUnit) {
            this(focus,rangeUnit,null);
      }
      public StandardDateRange(Date focus,int rangeUnit,TimeZone useZone) {
            this(focus,rangeUnit,0,0,useZone);
      }

      public StandardDateRange(Date focus,int rangeUnit,int fslice,int bslice) {
            this(focus,rangeUnit,fslice,bslice,null);
      }
      public StandardDateRange(Date focus,int rangeUnit,int fslice,int bslice,TimeZone useZone) {
            // A unit of 0 would make determineRange do nothing and leave begin and end null, so it
            // is promoted to day.
            if (rangeUnit==0)
                  rangeUnit=10; // "day"
            range = new Date[DATESZ];
            range[CURDATE]=focus;
            this.rangeUnit=rangeUnit;
            this.fslice=fslice;
            this.bslice=bslice;
            this.useZone=getUseZone(useZone);
            determineRange(focus,rangeUnit,bslice,fslice,range,useZone);
      }

      /**
       * An explicit range keeps the dates as given: unit 0, no extends, and the focus is the begin
       * date. Begin and end are neither checked for null nor swapped into order.
       */
      public StandardDateRange(Date begin,Date end) {
            range = new Date[DATESZ];
            range[SDATE]=begin;
            range[EDATE]=end;
            range[CURDATE]=begin;
            rangeUnit=0;
            fslice=0;
            bslice=0;
            this.useZone=getUseZone(null);

      }

      @Override
      public int getRangeUnit() {
            return rangeUnit;
      }

      @Override
      public Date getFocusDate() {
            return range[CURDATE];
      }

      @Override
      public Date getBeginDate() {
            return range[SDATE];
      }

      @Override
      public Date getEndDate() {
            return range[EDATE];
      }

      @Override
      public int getForwardExtend() {
            return fslice;
      }

      @Override
      public int getBackwardExtend() {
            return bslice;
      }

      @Override
      public boolean hasTime() { return time; }

      @Override
      public boolean isDefaultRangeUnit() { return isDefaultRangeUnit; }

      /**
       * Order matters: index STR_TODAY..STR_ALL maps to unit 10..15 in parseDate and
       * createStandardDate.
       */
      public static final String[] mn = {"day","week","month","quarter","year","all","now"};
      public static final int STR_TODAY=0;
      public static final int STR_WEEK=1;
      public static final int STR_MONTH=2;
      public static final int STR_QTR=3;
      public static final int STR_YEAR=4;
      public static final int STR_ALL=5;
      public static final int STR_NOW=6;

      /**
       * dlen is the number of year digits (2 or 4); month and day follow as two digits each. A
       * two-digit year above 50 is read as 19yy, otherwise 20yy, so "510101" is 1951 and "500101"
       * is 2050. Non-digit text throws NumberFormatException.
       */
      private static final void setYYMMDD(Calendar cal,String sdate,int dlen,int hh,int mm,int ss) {
            int yy=Integer.parseInt(sdate.substring(0,dlen));
            if (dlen==2) {
                  yy=(yy>50) ? yy+1900 : yy+2000;
            }
            // Calendar months are zero-based, hence the minus one.
            cal_set(cal,yy,Integer.parseInt(sdate.substring(dlen,dlen+2))-1,
            Integer.parseInt(sdate.substring(dlen+2,dlen+4)),hh,mm,ss);
      }

      private static void cal_set(Calendar cal,int yyyy,int MM,int dd,int hh,int mm,int ss)
      {
              cal.set(yyyy, MM, dd, hh, mm, ss);
              // Without this the milliseconds of the current time would remain, and ranges built
              // at different moments would not compare equal.
              cal.clear(Calendar.MILLISECOND); // Milliseconds are not used by StandardDateRange.
      }

      private static final int[] monthdays = {31,28,31,30,31,30,31,31,30,31,30,31};
      /**
       * mon is zero-based (1 is February). Gregorian leap rule: 2000 gives 29, 1900 gives 28, 2024
       * gives 29.
       */
      public static final int days_in_month(int mon,int yr) {
            int day = monthdays[mon];
            if (mon==1) {
                if (yr%400!=0) {
                    if ((yr%100!=0)&&(yr%4==0)) {
                        day++;
                    }
                } else {
                    day++;
                }
            }
            return day;
      }

      /**
         Parses a focus date specification into the given calendar.
         <p>
         Recognized forms: yymmdd (6 chars), yyyymmdd (8 chars), yyyyMMddHHmmss (14 chars)
         and yyyyMMddHHmmssZ (19 chars). Any other value, or <code>null</code>, yields
         today at 00:00:00.
         @param sdate String date specification.
         @param cal Calendar calendar to apply date parsing to.
         @param hasTime boolean[] array - its first element is set if a time portion is
                           provided in the date specification.
         @return Date resulting &quot;parsed&quot; date.
      **/

      public static final Date parseFocusDate(String sdate, Calendar cal, boolean[] hasTime) {
            // The calendar starts at now, so unrecognised lengths and null fall back to today at
            // midnight in the calendar's zone.
            Date cdate = new java.util.Date();
            if (hasTime!=null && hasTime.length>0) {
                // Cleared first so a reused array never keeps a stale true.
                hasTime[0]=false;
            }
            cal.setTime(cdate);
            if (sdate!=null) {
                  if (sdate.length()==6) {
                        setYYMMDD(cal,sdate,2,0,0,0);
                  } else if (sdate.length()==8) {
                        setYYMMDD(cal,sdate,4,0,0,0);
                  } else if (sdate.length()==14) {
      // yyyyMMddHHmmss
                        int hh = Integer.parseInt(sdate.substring(8,10));
                        int mm = Integer.parseInt(sdate.substring(10,12));
                        int ss = Integer.parseInt(sdate.substring(12,14));
                        setYYMMDD(cal,sdate,4,hh,mm,ss);
                        if (hasTime!=null && hasTime.length>0)
                            hasTime[0]=true;
                  } else if (sdate.length()==19) {
      // yyyyMMddHHmmssZ
                        SimpleDateFormat parser=new SimpleDateFormat("yyyyMMddHHmmssZ");
                        try {
              cal.setTime(parser.parse(sdate));
                        } catch (ParseException pe) {
              throw new TractionRuntimeException(pe);
                        }
                        if (hasTime!=null &&
                             hasTime.length>0)
                            hasTime[0]=true;

                  } else {
                        cal_set(cal,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),0,0,0);
                  }
            } else {
                  cal_set(cal,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),0,0,0);
            }
            return cal.getTime();
      }

      private final void parseDate(String sdate,String edate) {
            Calendar cal = DateFormats.getGregorianCalendar(useZone);
            boolean[] hasTime=new boolean[1];
            // The focus date also leaves cal positioned on it, which the branches below build
            // upon.
            range[CURDATE] = parseFocusDate(sdate,cal,hasTime);
            time=hasTime[0];

            int multb = 1;
            int multf = 1;
            if (edate!=null) {
                  int ind=edate.indexOf("*");
                  // Only a "*" after at least one character counts; "*3" alone is not split and
                  // falls through to the day branch.
                  if (ind>0) {
                        String parm=edate.substring(ind+1);
                        edate=edate.substring(0,ind);
                        int sep=parm.indexOf("-");
                        // "B-F" with B first; a missing or non-numeric B or F throws
                        // NumberFormatException here, unlike the single-count form, which keeps 1
                        // on bad input.
                        if (sep>0) {
                              multb=Integer.parseInt(parm.substring(0,sep));
                              multf=Integer.parseInt(parm.substring(sep+1));
                        } else {
                              try {
                                    multf=Integer.parseInt(parm);
                              } catch (NumberFormatException nfe) {
                              }
                        }
                  }
                  // The spec counts units including the focus one, while the stored extends count
                  // extra units only: "week*3" means 2 extra weeks ahead.
                  multb--;
                  multf--;
                  // Captured before any branch moves cal, so the day fallback can rebuild the end
                  // from the focus day.
                  int dy = cal.get(Calendar.DAY_OF_MONTH);
                  int mon = cal.get(Calendar.MONTH);
                  int yr = cal.get(Calendar.YEAR);
                  if (edate.equalsIgnoreCase(mn[STR_TODAY])) {
                        rangeUnit=10;
                  } else if (edate.equalsIgnoreCase(mn[STR_WEEK])) {
                        rangeUnit=11;
                  } else if (edate.equalsIgnoreCase(mn[STR_MONTH])) {
                        rangeUnit=12;
                  } else if (edate.equalsIgnoreCase(mn[STR_QTR])) {
                        rangeUnit=13;
                  } else if (edate.equalsIgnoreCase(mn[STR_YEAR])) {
                        rangeUnit=14;
                  } else if (edate.equalsIgnoreCase(mn[STR_ALL])) {
                        rangeUnit=15;
                  } else if (edate.equalsIgnoreCase(mn[STR_NOW])) {
                        rangeUnit=0;
                        // "now" ends at the current moment; a focus date later than now is handled
                        // by the swap below.
                        range[EDATE] = new Date();
                        range[SDATE] = cal.getTime();
                  } else if (edate.length()==6) {
                        range[SDATE] = cal.getTime();
                        setYYMMDD(cal,edate,2,23,59,59);
                        range[EDATE] = cal.getTime();
                        rangeUnit=0;
                  } else if (edate.length()==8) {
                        range[SDATE] = cal.getTime();
                        setYYMMDD(cal,edate,4,23,59,59);
                        range[EDATE] = cal.getTime();
                        rangeUnit=0;
                  } else if (edate.length()==14) {
                        range[SDATE] = cal.getTime();
                        int hh = Integer.parseInt(edate.substring(8,10));
                        int mm = Integer.parseInt(edate.substring(10,12));
                        int ss = Integer.parseInt(edate.substring(12,14));
                        setYYMMDD(cal,edate,4,hh,mm,ss);
                        range[EDATE] = cal.getTime();
                        time=true;
                        rangeUnit=0;
                  } else if (edate.length()==19) {
                        range[SDATE] = cal.getTime();
                        SimpleDateFormat parser=new SimpleDateFormat("yyyyMMddHHmmssZ");
                        try {
                              range[EDATE] = parser.parse(edate);
                        } catch (ParseException pe) {
                              throw new TractionRuntimeException(pe);
                        }
                        time=true;
                        rangeUnit=0;
                  } else {
                        if (multb!=0)
                              cal.add(Calendar.DAY_OF_MONTH,-multb);
                        range[SDATE] = cal.getTime();
                        cal_set(cal,yr,mon,dy,23,59,59);
                        // Adding multf to the day field relies on the lenient calendar rolling
                        // into following months.
                        cal_set(cal,yr,mon,cal.get(Calendar.DAY_OF_MONTH)+multf,23,59,59);
                        range[EDATE] = cal.getTime();
                        rangeUnit=0;
                  }
                  // The named units compute begin and end from cal, which still holds the focus
                  // date.
                  if (rangeUnit!=0)
                        determineRange(cal,rangeUnit,multb,multf,range);
            } else {
                  range[SDATE] = cal.getTime();
                  range[EDATE] = range[SDATE];
                  rangeUnit=10;
            }
            // A range spec earlier than the focus date would otherwise give begin after end.
            if (range[SDATE].after(range[EDATE])) {
                  Date tmp=range[SDATE];
                  range[SDATE]=range[EDATE];
                  range[EDATE]=tmp;
            } 
            // Stored so createStandardDate can rebuild the "*B-F" suffix.
            fslice=multf;
            bslice=multb;
      }

/**
    @param focus date to return range "around"
    @param rangeUnit range unit (10 day, 11 week, 12 month, 13 quarter, 14 year, 15 all)
    @param bslice how many units "before" (lookback) to set as begin date
    @param fslice how many units "after" (lookforward) to set as the ending date
    @param range two-element Date array to update with begin/end date.
**/
      public static final void determineRange(Date focus,int rangeUnit,int bslice,int fslice,Date[] range) {
            determineRange(focus,rangeUnit,bslice,fslice,range,null);
      }

      public static final void determineRange(Date focus,int rangeUnit,int bslice,int fslice,Date[] range,TimeZone useZone) {
            Calendar cal = DateFormats.getGregorianCalendar(useZone);
            cal.setTime(focus);
            determineRange(cal,rangeUnit,bslice,fslice,range);
      }
      /**
       * Ranges with unit 0 or an array with fewer than two slots are left unchanged. cal is moved
       * as a side effect.
       */
      public static final void determineRange(Calendar cal,int rangeUnit,int bslice,int fslice,Date[] range) {
            if (range==null || range.length<2)
                  return;
            if (rangeUnit==0) return;
            int dy = cal.get(Calendar.DAY_OF_MONTH);
            int mon = cal.get(Calendar.MONTH);
            int yr = cal.get(Calendar.YEAR);

            switch (rangeUnit) {
                  case 10: // day
                        // The day begins at the focus time itself, not at midnight, unless the
                        // focus already carries no time.
                        if (bslice!=0) {
                              cal.add(Calendar.DAY_OF_MONTH,-bslice);
                        }
                        range[SDATE] = cal.getTime();
                        cal_set(cal,yr,mon,dy,23,59,59);
                        cal_set(cal,yr,mon,cal.get(Calendar.DAY_OF_MONTH)+fslice,23,59,59);
                        range[EDATE] = cal.getTime();
                        break;
                  case 11: // week
                        // Steps back to Sunday (DAY_OF_WEEK is 1 for Sunday), then bslice further
                        // weeks. Wednesday with bslice 1 goes back 3+7=10 days.
                        cal.add(Calendar.DAY_OF_MONTH,-(cal.get(Calendar.DAY_OF_WEEK)-1+7*bslice));
                        cal_set(cal,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),0,0,0);
                        range[SDATE] = cal.getTime();
                        cal_set(cal,yr,mon,dy,23,59,59);
                        // From the focus day, back to Sunday, then 6 days to Saturday plus fslice
                        // weeks.
                        cal.add(Calendar.DAY_OF_MONTH,-(cal.get(Calendar.DAY_OF_WEEK)-1)+6+7*fslice);
                        cal_set(cal,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),23,59,59);
                        range[EDATE] = cal.getTime();
                        break;
                  case 12: // month
                        cal.add(Calendar.MONTH,-bslice);
                        cal_set(cal,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),1,0,0,0);
                        range[SDATE] = cal.getTime();
                        cal_set(cal,yr,mon,dy,23,59,59);
                        // yr and md are split with division and remainder so any fslice wraps
                        // into later years.
                        int md = mon+fslice;
                        yr+=md/12;
                        md%=12;
                        cal_set(cal,yr,md,days_in_month(md,yr),23,59,59);
                        range[EDATE] = cal.getTime();
                        break;
                  case 13: // quarter
                        // First month of the focus quarter: May (4) gives 3, April.
                        int smon=cal.get(Calendar.MONTH)/3*3;
                        // the end of the range counts from the focus quarter
                        md=smon+2+3*fslice;
                        // eyr and md are split with division and remainder so any fslice wraps
                        // into later years.
                        int eyr=yr+md/12;
                        md%=12;
                        if (bslice!=0) {
                              smon-=3*bslice;
                              // Only one year of lookback wraps here; larger bslice leaves smon
                              // negative for the lenient calendar to resolve.
                              if (smon<0) {
                                    yr--;
                                    smon+=12;
                              }
                        }
                        // The begin is one second past midnight, unlike the other units.
                        cal_set(cal,yr,smon,1,0,0,1);
              range[SDATE] = cal.getTime();
                        cal_set(cal,yr,mon,dy,23,59,59);
                        cal_set(cal,eyr,md,days_in_month(md,eyr),23,59,59);
                        range[EDATE] = cal.getTime();
                        break;
                  case 14: // year
                        cal_set(cal,yr-bslice,Calendar.JANUARY,1,0,0,0);
                        range[SDATE] = cal.getTime();
                        cal_set(cal,yr,mon,dy,23,59,59);
                        cal_set(cal,yr+fslice,Calendar.DECEMBER,31,23,59,59);
                        range[EDATE] = cal.getTime();
                        break;
                  case 15: // all
                        // Without a current journal the range starts at the focus day instead.
                        if (ServerConfiguration.getInstance().getServer().hasCurrentJournal())
                              cal.setTime(ServerConfiguration.getInstance().getServer().getCurrentJournal().getFirstEntryDate());
                        cal_set(cal,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),0,0,0);
                        range[SDATE] = cal.getTime();
                        // "all" always ends at the current moment regardless of the focus date.
                        range[EDATE] = new Date();
                        break;
            }
            // The focus date is not stored here, so callers with a three-slot array keep their own
            // focus.
            if (range[SDATE].after(range[EDATE])) {
                  Date tmp=range[SDATE];
                  range[SDATE]=range[EDATE];
                  range[EDATE]=tmp;
            }
      }

/**
    @param range input range
    @param format format for the dates
    @return String[2] when range computation is a composite of begin and end date,
    the 2 values are returned that are based on the DateFormat argument.
**/

      public static final String[] createStandardDate(DateRange range,DateFormat format) {
            String[] ret = new String[2];
            if (range==null) {
                  ret[0]=null;
                  ret[1]=null;
            } else if (range.getRangeUnit()==0) {
                  ret[0]=format.format(range.getBeginDate());
                  ret[1]=format.format(range.getEndDate());
            } else {
                  // Named units are written as focus date plus unit name so the pair round-trips
                  // through the StandardDateRange constructor.
                  ret[0]=format.format(range.getFocusDate());
                  switch (range.getRangeUnit()) {
                        case 10:
                              ret[1]=mn[0];
                              break;
                        case 11:
                              ret[1]=mn[1];
                              break;
                        case 12:
                              ret[1]=mn[2];
                              break;
                        case 13:
                              ret[1]=mn[3];
                              break;
                        case 14:
                              ret[1]=mn[4];
                              break;
                        case 15:
                              ret[1]=mn[5];
                              break;
                        default:
                              // Unknown units are written as the week default.
                              ret[1]=mn[STR_WEEK];
                              break;
                  }
                  int fs = range.getForwardExtend();
                  int bs = range.getBackwardExtend();
                  if (fs!=0 || bs!=0) {
                        // Extends are stored as counts beyond the focus unit, so one is added
                        // back: fs 2, bs 0 becomes "*1-3".
                        ret[1]+="*"+(bs+1)+"-"+(fs+1);
                  }
            }
            return ret;
      }

}
