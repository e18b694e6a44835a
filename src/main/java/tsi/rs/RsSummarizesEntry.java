/*
 * One item of a summarizes request as built by RsSummarizes.processBatch: a type code, an error
 * code, and either entry bounds or date strings.
 */
package tsi.rs;

public class RsSummarizesEntry
{
  public static final int NO_ERROR = 0;
  public static final int BACK_IN_TIME = 10;
  public static final int DIFF_PROJECT = 11;
  public int type = 0, error = 0;
  public RsProjectEntryID start = null, end = null;
  public String sdate = null, edate = null;
  public RsSummarizesEntry()
  {
  }
  public String toString()
  {
    return "\n"+
      toString(start,"start")+
      toString(end,"end") +
      toString(sdate,"sdate") +
      toString(edate,"edate") +
      "\n";
  }
  /**
   * Produces an indented name=value line, or nothing when the value is null.
   */
  public String toString( Object obj, String name )
  {
    if ( obj != null )
    {
      return "             "+name+"="+obj+"\n";
    }
    return "";
  }

  public static final int DATE = 1, DATE_RANGE = 2, ENTRY = 3, ENTRY_RANGE = 4;
}
