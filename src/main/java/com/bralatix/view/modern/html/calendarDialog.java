/*
 * Writes an HTML calendar dialog page to a PrintWriter: a form posting to /servlet/tsi.Traction
 * that carries hidden state fields, a month header with previous and next buttons, a seven-column
 * date grid, month and year selects and a set-to-today link. Each small write method emits one
 * fragment, and most leave a tag open or a line unended for the next one to finish, so they must
 * be called in the order display uses. display runs that whole sequence with literal #$name$
 * tokens as arguments and prints the repeated cells itself. Only hidden-input values pass through
 * escapeAttribute; other arguments are written as given.
 */
package com.bralatix.view.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * The write methods read neither field and touch only the PrintWriter passed in, apart from static
 * calls to i18n.core and escapeAttribute.
 */
public class calendarDialog {
    /**
     * Emits the whole page in one pass by calling the fragment writers in the order their open and
     * close tags require, passing each writer the literal #$name$ token for its argument. Between
     * those calls it prints fixed markup itself: six more weekday headers, links for days 2
     * through 30 with href foo, four blank cells and the February to December options. Nothing is
     * flushed or closed here, so that is left to whoever owns out.
     */
    public void display(PrintWriter out){

        // The four hidden values go through escapeAttribute, so a token such as #$mon$ comes out
        // unchanged because it contains none of the five escaped characters.
        writeOpen(out, "#$title$","#$dialogname$", "#$mon$", "#$year$", "#$today$");



        // writeDate and writeMinDate continue on the same line, because writeOpen ends the today
        // input with print rather than println.
        writeDate(out, "#$date$");



        writeMinDate(out, "#$mindate$");



        // Ends the line left by writeMinDate and leaves a td open inside the header table for the
        // previous-month button.
        writeAfterDates(out);


        writePrevMonth(out);



        // The month name and year share one bold cell with a single space between them, giving
        // #$monthname$ #$year$ here; this call also opens the first row of the date grid.
        writeAfterPrevMonth(out, "#$monthname$", "#$year$");



        // Only the first weekday heading comes from writeWeekdayColumn; the other six, M through
        // S, are fixed text, giving the seven columns that the separator row's colspan=7 spans.
        writeWeekdayColumn(out, "#$S$");


        // An empty println ends the line that writeWeekdayColumn left open, so each fixed cell
        // starts on its own line.
        out.println("");
        out.println("          <td class=\"size2\"><span class=\"sansgreynoline\">M</span></td>");
        out.println("          <td class=\"size2\"><span class=\"sansgreynoline\">T</span></td>");
        out.println("          <td class=\"size2\"><span class=\"sansgreynoline\">W</span></td>");
        out.println("          <td class=\"size2\"><span class=\"sansgreynoline\">T</span></td>");
        out.println("          <td class=\"size2\"><span class=\"sansgreynoline\">F</span></td>");
        // The last header cell uses print so that writeAfterWeekdayColumns can end the line with
        // its own println.
        out.print("          <td class=\"size2\"><span class=\"sansgreynoline\">S</span></td>");



        writeAfterWeekdayColumns(out);



        // A clickable cell from writeDateCell and a greyed cell from writeInvalidDateCell are
        // printed back to back on one line; the empty print between them writes nothing.
        writeDateCell(out, "#$bgcolor$", "#$number$");


        out.print("");



        writeInvalidDateCell(out, "#$bgcolor$", "#$number$");


        // Fixed links for days 2 to 7 continue the first row after the two cells written above.
        out.println("");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">2</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">3</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">4</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">5</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">6</a></td>");
        out.print("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">7</a></td>");



        // writeNewRow closes the first row and opens the next; the rows for days 8 to 28 are then
        // written directly, seven cells per row.
        writeNewRow(out);


        out.println("");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">8</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">9</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">10</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">11</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">12</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">13</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">14</a></td>");
        out.println("        </tr>");
        out.println("        <tr align=\"center\"> ");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">15</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">16</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">17</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">18</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">19</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">20</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">21</a></td>");
        out.println("        </tr>");
        out.println("        <tr align=\"center\"> ");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">22</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">23</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">24</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">25</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">26</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">27</a></td>");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">28</a></td>");
        out.println("        </tr>");
        // The last row holds days 29 and 30, one cell from writeEmptyDateCell and four fixed blank
        // cells, seven in all.
        out.println("        <tr align=\"center\"> ");
        out.println("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">29</a></td>");
        out.print("          <td class=\"size2\"><a href=\"foo\" class=\"sansblacknoline\">30</a></td>");



        writeEmptyDateCell(out);


        out.println("");
        out.println("          <td class=\"size2\">&nbsp;</td>");
        out.println("          <td class=\"size2\">&nbsp;</td>");
        out.println("          <td class=\"size2\">&nbsp;</td>");
        out.print("          <td class=\"size2\">&nbsp;</td>");



        // Closes the final date row; writeBlankSpacerRow then adds a full row of blank cells
        // beneath it inside the same table.
        writeAfterDateRows(out);


        writeBlankSpacerRow(out);


        // Closes the date grid and leaves the monsel select open, so the month options that follow
        // land inside it.
        writeAfterBlankSpacerRow(out);



        // One option comes from writeMonth with the #$sel$ token printed inside its tag; the other
        // eleven use the two-digit values 02 to 12.
        writeMonth(out, "#$val$", "#$sel$", "#$month$");



        out.println("");
        out.println("              <option value=02>February</option>");
        out.println("              <option value=03>March</option>");
        out.println("              <option value=04>April</option>");
        out.println("              <option value=05>May</option>");
        out.println("              <option value=06>June</option>");
        out.println("              <option value=07>July</option>");
        out.println("              <option value=08>August</option>");
        out.println("              <option value=09>September</option>");
        out.println("              <option value=10>October</option>");
        out.println("              <option value=11>November</option>");
        out.print("              <option value=12>December</option>");



        // Closes monsel and opens yearsel, which then gets a single option from writeYear.
        writeAfterMonths(out);



        writeYear(out, "#$selected$", "#$year$");



        out.print("");



        // Closes every table, the form and the page, and prints the setupCalendarDialog call after
        // the form so the script runs once the form exists.
        writeAfterYears(out);

    }

    /**
     * Writes the head with its styles and scripts, then opens the body and the form and writes its
     * hidden fields. title is printed inside the title element as given, while dialogname, mon,
     * year and today are escaped because they sit in value attributes; the type field is always
     * calendar. The second script URL is whatever i18n.core returns for key i18n_javascript_src.
     * The last input ends with print, so the form stays open and the line is left for writeDate to
     * continue.
     */
    public void writeOpen(PrintWriter out, String title, String dialogname, String mon, String year, String today){
        out.println("<html>");
        out.println("<head>");
        out.print("<title>");
        out.print(title);
        out.println("</title>");
        out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_standard.css\" type=\"text/css\">");
        out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">");
        out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\">");
        out.println("<script type=\"text/javascript\" language=\"JavaScript1.1\" src=\"/images/modern/js/calendar.js\"></script>");
        out.print("<script type=\"text/javascript\" language=\"JavaScript\"    src=\"");
        out.print(i18n.core("i18n_javascript_src"));
        out.println("\"></script>");
        out.println("<script language=\"JavaScript\">");
        out.println("<!--");
        // The emitted script stores the window size on first load in Netscape 4 and reloads the
        // page when a later resize changes that size.
        out.println("function MM_reloadPage(init) {  //reloads the window if Nav4 resized");
        out.println("  if (init==true) with (navigator) {if ((appName==\"Netscape\")&&(parseInt(appVersion)==4)) {");
        out.println("    document.MM_pgW=innerWidth; document.MM_pgH=innerHeight; onresize=MM_reloadPage; }}");
        out.println("  else if (innerWidth!=document.MM_pgW || innerHeight!=document.MM_pgH) location.reload();");
        out.println("}");
        out.println("MM_reloadPage(true);");
        out.println("// -->");
        out.println("</script>");
        out.println("</head>");
        out.println();
        out.println("<body bgcolor=\"#666666\" text=\"#000000\">");
        // Every field inside this form, including fb_submit, monsel and yearsel written later, is
        // posted to /servlet/tsi.Traction.
        out.println("<form name=\"fm\" method=\"post\" action=\"/servlet/tsi.Traction\">");
        out.print("<input type=\"hidden\" name=\"dialogname\" value=\"");
        out.print(escapeAttribute(dialogname));
        out.println("\">");
        out.print("<input type=\"hidden\" name=\"mon\" value=\"");
        out.print(escapeAttribute(mon));
        out.println("\">");
        out.print("<input type=\"hidden\" name=\"year\" value=\"");
        out.print(escapeAttribute(year));
        out.println("\">");
        out.println("<input type=\"hidden\" name=\"type\" value=\"calendar\">");
        out.print("<input type=\"hidden\" name=\"today\" value=\"");
        out.print(escapeAttribute(today));
        out.print("\">");
        return;
    }

    /**
     * Adds the escaped date as a hidden field on the current line and writes no newline, so the
     * next writer starts with println.
     */
    public void writeDate(PrintWriter out, String date){
        out.print("<input type=\"hidden\" name=\"date\" value=\"");
        out.print(escapeAttribute(date));
        out.print("\">");
        return;
    }

    /**
     * Follows the same pattern as writeDate, for the mindate field.
     */
    public void writeMinDate(PrintWriter out, String mindate){
        out.print("<input type=\"hidden\" name=\"mindate\" value=\"");
        out.print(escapeAttribute(mindate));
        out.print("\">");
        return;
    }

    /**
     * Ends the pending line, adds an fb_submit field with an empty value, then opens the outer
     * grey table and the header table, leaving a td open for writePrevMonth.
     */
    public void writeAfterDates(PrintWriter out){
        out.println();
        out.println("<input type=\"hidden\" name=\"fb_submit\" value=\"\">");
        out.println("<table width=\"100%\" border=\"0\" bgcolor=\"#666666\" cellspacing=\"0\" cellpadding=\"0\">");
        out.println("  <tr> ");
        out.println("    <td>");
        out.println("      <table width=\"100%\" border=\"0\" cellspacing=\"0\" bgcolor=\"#CCCCCC\">");
        out.println("        <tr> ");
        out.print("          <td> ");
        return;
    }

    /**
     * Fills the open header cell with a one-cell table whose link calls prevMonth() in the page
     * script; the mouse handlers only swap the cell's CSS class among buttonoutnav, buttonovernav
     * and buttonclicknav.
     */
    public void writePrevMonth(PrintWriter out){
        out.println();
        out.println("            <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
        out.println("              <tr> ");
        out.println("                <td onMouseOver = \"this.className = 'buttonovernav'\" onMouseDown = \"this.className = 'buttonclicknav'\" onMouseOut = \"this.className='buttonoutnav'\" class=buttonoutnav width=\"11\" height=\"12\" nowrap><a href=\"javascript:prevMonth()\"><img border=\"0\" src=\"/images/modern/button/back.gif\" width=\"11\" height=\"12\"></a></td>");
        out.println("              </tr>");
        out.print("            </table>");
        return;
    }

    /**
     * Closes the previous-month cell, writes monthname and year unescaped, adds the nextMonth()
     * button, closes the header table and opens the white date table with its first row, which the
     * weekday cells then fill.
     */
    public void writeAfterPrevMonth(PrintWriter out, String monthname, String year){
        out.println();
        out.println("          </td>");
        out.print("          <td nowrap align=\"center\" class=\"size3\"><b class=\"sansblacknoline\">");
        out.print(monthname);
        out.print(" ");
        out.print(year);
        out.println("</b></td>");
        out.println("          <td align=\"right\">");
        out.println("            <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
        out.println("              <tr> ");
        out.println("                <td onMouseOver = \"this.className = 'buttonovernav'\" onMouseDown = \"this.className = 'buttonclicknav'\" onMouseOut = \"this.className='buttonoutnav'\" class=buttonoutnav width=\"11\" height=\"12\" nowrap><a href=\"javascript:nextMonth()\"><img border=\"0\" src=\"/images/modern/button/next.gif\" width=\"11\" height=\"12\"></a></td>");
        out.println("              </tr>");
        out.println("            </table>");
        out.println("          </td>");
        out.println("        </tr>");
        out.println("      </table>");
        out.println("    </td>");
        out.println("  </tr>");
        out.println("  <tr>");
        out.println("    <td>");
        out.println("      <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\" bgcolor=\"#FFFFFF\">");
        out.print("        <tr align=\"center\"> ");
        return;
    }

    /**
     * Prints one weekday header cell with the given text unescaped and no line break.
     */
    public void writeWeekdayColumn(PrintWriter out, String weekday){
        out.print("<td class=\"size2\"><span class=\"sansgreynoline\">");
        out.print(weekday);
        out.print("</span></td>");
        return;
    }

    /**
     * Closes the weekday row, inserts a one-pixel grey separator row spanning seven columns, then
     * opens the first date row.
     */
    public void writeAfterWeekdayColumns(PrintWriter out){
        out.println();
        out.println("        </tr>");
        out.println("        <tr bgcolor=\"#CCCCCC\"> ");
        out.println("          <td colspan=\"7\"> <img src=\"/images/modern/px.gif\" width=\"1\" height=\"1\"></td>");
        out.println("        </tr>");
        out.print("        <tr align=\"center\"> ");
        return;
    }

    /**
     * bgcolor is printed raw between the td tag name and its class, so it must be a whole
     * attribute such as bgcolor="#FFFF00", or nothing at all. number appears twice, as the
     * clickday argument and as the link text: for 5 the cell links to javascript:clickday(5) and
     * shows 5.
     */
    public void writeDateCell(PrintWriter out, String bgcolor, String number){
        out.print("<td ");
        out.print(bgcolor);
        out.print(" class=\"size2\"><a href=\"javascript:clickday(");
        out.print(number);
        out.print(")\" class=\"sansblacknoline\">");
        out.print(number);
        out.print("</a></td>");
        return;
    }

    /**
     * Uses the same layout as writeDateCell, but the number is grey text with no link, so that day
     * cannot be clicked.
     */
    public void writeInvalidDateCell(PrintWriter out, String bgcolor, String number){
        out.print("<td ");
        out.print(bgcolor);
        out.print(" class=\"size2\"><span class=\"sansblacknoline\"><font color=\"#999999\">");
        out.print(number);
        out.print("</font></span></td>");
        return;
    }

    /**
     * Ends the current date row and opens the next one, leaving the line unended for the following
     * cell.
     */
    public void writeNewRow(PrintWriter out){
        out.println();
        out.println("        </tr>");
        out.print("        <tr align=\"center\">");
        return;
    }

    /**
     * Writes one blank cell, used to pad a row after its last day.
     */
    public void writeEmptyDateCell(PrintWriter out){
        out.print("<td class=\"size2\">&nbsp;</td>");
        return;
    }

    /**
     * Ends the last date row but not the table, since writeBlankSpacerRow still adds a row to it.
     */
    public void writeAfterDateRows(PrintWriter out){
        out.println();
        out.print("        </tr>");
        return;
    }

    /**
     * Adds a row of seven non-breaking-space cells, which keeps the grid's seven-column width.
     */
    public void writeBlankSpacerRow(PrintWriter out){
        out.println();
        out.println("        <tr align=\"center\"> ");
        out.println("          <td class=\"size2\">&nbsp;</td>");
        out.println("          <td class=\"size2\">&nbsp;</td>");
        out.println("          <td class=\"size2\">&nbsp;</td>");
        out.println("          <td class=\"size2\">&nbsp;</td>");
        out.println("          <td class=\"size2\">&nbsp;</td>");
        out.println("          <td class=\"size2\">&nbsp;</td>");
        out.println("          <td class=\"size2\">&nbsp;</td>");
        out.print("        </tr>");
        return;
    }

    /**
     * Closes the date table, opens a grey bar labelled with the text i18n.core returns for key
     * Goto, and leaves the monsel select open for writeMonth.
     */
    public void writeAfterBlankSpacerRow(PrintWriter out){
        out.println();
        out.println("      </table>");
        out.println("      <table border=\"0\" cellspacing=\"0\" bgcolor=\"#CCCCCC\" width=\"100%\">");
        out.println("        <tr> ");
        out.print("          <td valign=\"center\"><span class=\"size2\"><span class=\"sansblacknoline\">&nbsp;");
        out.print(i18n.core("Goto"));
        out.println("&nbsp;</span></span></td>");
        out.println("          <td nowrap> ");
        out.print("            <select name=\"monsel\" class=\"size2\">");
        return;
    }

    /**
     * val, sel and month are written unescaped, and sel goes straight into the tag: for val 03,
     * sel selected and month March the output is an option with value 03, marked selected, showing
     * March.
     */
    public void writeMonth(PrintWriter out, String val, String sel, String month){
        out.print("<option value=\"");
        out.print(val);
        out.print("\" ");
        out.print(sel);
        out.print(">");
        out.print(month);
        out.print("</option>");
        return;
    }

    /**
     * Closes monsel and opens the yearsel select for writeYear.
     */
    public void writeAfterMonths(PrintWriter out){
        out.println();
        out.println("            </select>");
        out.println("          </td>");
        out.println("          <td nowrap> ");
        out.print("            <select name=\"yearsel\" class=\"size2\">");
        return;
    }

    /**
     * The option has no value attribute, so by HTML rules the form submits the option text itself
     * as yearsel; selected is printed inside the tag as given.
     */
    public void writeYear(PrintWriter out, String selected, String year){
        out.print("<option ");
        out.print(selected);
        out.print(">");
        out.print(year);
        out.print("</option>");
        return;
    }

    /**
     * Adds a setToToday() link whose text comes from i18n.core, then closes the outer table, the
     * form and the body. The final closing html tag uses print, so the output ends without a
     * trailing newline.
     */
    public void writeAfterYears(PrintWriter out){
        out.println();
        out.println("            </select>");
        out.println("          </td>");
        out.println("        </tr>");
        out.println("      </table>");
        out.println("    </td>");
        out.println("  </tr>");
        out.println("  <tr>");
        out.println("    <td> ");
        out.println("      <table width=\"100%\" border=\"0\" cellspacing=\"0\" bgcolor=\"#FFFFFF\">");
        out.println("        <tr> ");
        out.print("          <td onMouseOver = \"this.className = 'buttonovernav'\" onMouseDown = \"this.className = 'buttonclicknav'\" onMouseOut = \"this.className='buttonoutnav'\" class=buttonoutnav align=\"center\"><span class=\"size2\"><a href=\"javascript:setToToday()\" class=\"sansblacknoline\">");
        out.print(i18n.core("calendar_dialog_set_date_to_today_link_text"));
        out.println("</a></span></td>");
        out.println("        </tr>");
        out.println("      </table>");
        out.println("    </td>");
        out.println("  </tr>");
        out.println("</table>");
        out.println("</form>");
        out.println("<script language=\"JavaScript\">setupCalendarDialog()</script>");
        out.println("</body>");
        out.print("</html>");
        return;
    }

    /**
     * Field initializers run in every constructor, so each new instance calls ServerAdmin, and any
     * exception from that call propagates out of the constructor.
     */
    private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
    /**
     * Stays null when the no-argument constructor is used.
     */
    private Context context_ = null;


    public calendarDialog(){}

    public calendarDialog(Context context){
        context_ = context;
    }

    /**
     * Escapes the five characters that are special in HTML (& < > " ') so the value can sit inside
     * a double-quoted attribute. For example, a"b becomes a&quot;b. Null returns null, which
     * PrintWriter.print writes as the text "null".
     */
    private static String escapeAttribute(String s){
        if (s == null) return null;
        // Sizing the builder to the input length fits the common case where nothing is replaced;
        // each entity then grows it as needed.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // Single quotes are encoded too, so the result also holds inside a single-quoted
                // attribute.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
