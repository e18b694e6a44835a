/*
 * Turns the rows of the current query result into running totals of opened, closed, estimate and
 * progress, carried from row to row as a DataRow stored in the scope. Each row holds changes, and
 * its values are added to the previous totals. The body is evaluated twice per row, both times at
 * that row's date: first with the previous totals, then with the new ones. This gives each date
 * the totals both before and after that row's change. Totals start at zero when the scope holds no
 * DataRow yet.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.dbconnect.sdk.DbQuery;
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

public class BurnData extends DbQuery
{
  @Override
  public void evalChildren(Scope scope, PrintWriter out) throws IOException
  {
    Map<String, String> result = JdbcUtil.getCurrentQueryResult(scope);
    // On the first row the scope holds no DataRow, so the totals start from zero.
    DataRow prev = getCurrentRow(scope);
    DeltaRow delta = new DeltaRow(result);
    // Each count field is the previous total plus this row's value, e.g. a previous opened of 3
    // plus OPENED 2 gives 5. Only the date is taken as it is, not added.
    DataRow next = prev.getNext(delta);

    // The first pass publishes the old totals, stamped with the new row's date.
    next.setPreviousEnd(scope, prev);
    super.evalChildren(scope, out);

    next.setNextBegin(scope);
    super.evalChildren(scope, out);

    // Stored only after both passes, so the next row builds on these totals.
    setCurrentRow(scope, next);
  }

  private static DataRow getCurrentRow(Scope scope)
  {
    DataRow current = scope.getCurrent(DataRow.class);
    return (current != null) ? current : new DataRow();
  }

  private static void setCurrentRow(Scope scope, DataRow row)
  {
    scope.setCurrent(DataRow.class, row);
  }

  /**
   * A read-only view over one result row. OPENED, CLOSED, ESTIMATE and PROGRESS are converted with
   * 0 passed as the fallback value.
   */
  private static class DeltaRow
  {
    private Map< String, String > result;
    
    public DeltaRow(Map< String, String > result)
    {
      this.result = result;
    }
    
    public Date getDate()
    {
      return JdbcUtil.getParsedDate(result.get("DATE"));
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
      return NativeTypeConversion.string2double(result.get("ESTIMATE"), 0);
    }
    
    public double getProgressDelta()
    {
      return NativeTypeConversion.string2double(result.get("PROGRESS"), 0);
    }
  }

  private static class DataRow
  {
    private Date date;
    private int opened;
    private int closed;
    private double estimate;
    private double progress;

    public DataRow()
    {
    }

    public DataRow getNext(DeltaRow delta)
    {
      DataRow d = new DataRow();
      d.date = delta.getDate();
      d.opened = opened + delta.getOpenedDelta();
      d.closed = closed + delta.getClosedDelta();
      d.estimate = estimate + delta.getEstimateDelta();
      d.progress = progress + delta.getProgressDelta();
      return d;
    }

    /**
     * Publishes this row's totals as scope variables. It uses the given date rather than the row's
     * own, so a previous row can be shown at a later date.
     */
    private void set(Scope s, Date override)
    {
      s.setVariable("date", override);
      s.setVariable("jsdate", jsdate(override));
      SimpleProperties.saveInt(s, "opened", opened);
      SimpleProperties.saveInt(s, "closed", closed);
      SimpleProperties.saveDouble(s, "estimate", estimate);
      SimpleProperties.saveDouble(s, "progress", progress);
    }

    /**
     * Builds a constructor-style string from Calendar fields. Calendar.MONTH is zero-based, so
     * January is written as 0, which matches the month numbering of the JavaScript Date
     * constructor.
     */
    private String jsdate(Date override)
    {
      Calendar cal = DateFormats.getGregorianCalendar(override);
      return "Date(" + cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + cal.get(Calendar.DATE) +
          "," + cal.get(Calendar.HOUR_OF_DAY) + "," + cal.get(Calendar.MINUTE) + "," + cal.get(Calendar.SECOND) + ")";
    }

    public void setPreviousEnd(Scope s, DataRow previous)
    {
      // The previous totals are published with a separate Date copy of this row's date.
      Date override = new Date(date.getTime());
      previous.set(s, override);
    }
    
    public void setNextBegin(Scope s)
    {
      set(s, date);
    }
  }
}
