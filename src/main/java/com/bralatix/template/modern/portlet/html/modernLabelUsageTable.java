/*
 * Writes an HTML label-usage table to a PrintWriter: a header row with an empty heading and +, -
 * and # headings, then rows holding a label name and three linked values. display calls
 * writeBeginTable, writeTableEntry and writeEndTable in that order, and fills its single row with
 * literal #$...$ tokens. Each writer starts with a newline and leaves its last tag unterminated,
 * so the next call begins on a fresh line.
 */
package com.bralatix.template.modern.portlet.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class modernLabelUsageTable
{

    public void display(PrintWriter out)
    {

        out.print("<!-- saved from url=(0022)http://internet.e-mail -->");
        writeBeginTable(out);
        {
            writeTableEntry(out, "#$labelname$", "#$addedlink$", "#$added$", "#$removedlink$", "#$removed$", "#$totallink$", "#$total$");
        }
        writeEndTable(out);


    }   // end display method


    /**
     * The first heading cell is left empty so that the +, - and # headings line up over the three
     * linked columns written by writeTableEntry.
     */
    public void writeBeginTable(PrintWriter o)
    {
        o.println();
        o.println("<table>");
        o.println("  <tr>");
        o.println("    <td class=\"size3\"><span class=\"content\"></span></td>");
        o.println("    <td class=\"size3\"><span class=\"content\">+</span></td>");
        o.println("    <td class=\"size3\"><span class=\"content\">-</span></td>");
        o.println("    <td class=\"size3\"><span class=\"content\">#</span></td>");
        o.print(  "  </tr>");
    }


    /**
     * Each argument is printed as given. Each of the three value cells wraps its value in an
     * anchor whose href is the matching link argument, such as addedlink for added.
     */
    public void writeTableEntry(PrintWriter o, String labelname, String addedlink, String added, String removedlink, String removed, String totallink, String total)
    {
        o.println();
        o.println("  <tr>");
        o.print(  "    <td class=\"size3\"><span class=\"content\">");
        o.print(labelname);
        o.println("</span></td>");
        o.print(  "    <td class=\"size3\"><span class=\"content\"><a href=");
        o.print(addedlink);
        o.print(">");
        o.print(added);
        o.println("</a></span></td>");
        o.print(  "    <td class=\"size3\"><span class=\"content\"><a href=");
        o.print(removedlink);
        o.print(">");
        o.print(removed);
        o.println("</a></span></td>");
        o.print(  "    <td class=\"size3\"><span class=\"content\"><a href=");
        o.print(totallink);
        o.print(">");
        o.print(total);
        o.println("</a></span></td>");
        o.print(  "  </tr>");
    }   // end writeTableEntry


    public void writeEndTable(PrintWriter o)
    {
        o.println();
        o.print("</table>");
    }

    /**
     * Evaluated for every instance before either constructor body runs.
     */
    private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
    private Context context_ = null;


    public modernLabelUsageTable()
    {


    }


    public modernLabelUsageTable(Context context)
    {
        context_ = context;
    }


}   // end modernLabelUsageTable class
