/*
 * Writes an HTML project-activity table with Project Name and Total Entries columns, using the
 * same begin, entry and end call order as the label table. display fills its one row with literal
 * #$projectname$, #$totallink$ and #$total$ tokens.
 */
package com.bralatix.template.modern.portlet.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class modernProjectActivityTable
{

    public void display(PrintWriter out)
    {

        out.print("<!-- saved from url=(0022)http://internet.e-mail -->");
        writeBeginTable(out);
        {
            writeTableEntry(out, "#$projectname$", "#$totallink$", "#$total$");
        }
        writeEndTable(out);


    }   // end display method


    public void writeBeginTable(PrintWriter o)
    {
        o.println();
        o.println("<table>");
        o.println("  <tr>");
        o.println("    <td>Project Name</td>");
        o.println("    <td>Total Entries</td>");
        o.print(  "  </tr>");
    }

    /**
     * The project name cell holds plain text, while the total is wrapped in an anchor whose href
     * is totallink, printed as given.
     */
    public void writeTableEntry(PrintWriter o, String projectname, String totallink, String total)
    {
        o.println();
        o.println("  <tr>");
        o.print(  "    <td>");
        o.print(projectname);
        o.println("</td>");
        o.print(  "    <td><a href=");
        o.print(totallink);
        o.print(">");
        o.print(total);
        o.println("</a></td>");
        o.print(  "  </tr>");
    }   // end writeTableEntry method

    public void writeEndTable(PrintWriter o)
    {
        o.println();
        o.print("</table>");
    }   // end writeEndTable



    private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
    private Context context_ = null;


    public modernProjectActivityTable()
    {


    }


    /**
     * The context is only stored here; with the no-argument constructor it stays null.
     */
    public modernProjectActivityTable(Context context)
    {
        context_ = context;
    }


}   // end modernProjectActivityTable class
