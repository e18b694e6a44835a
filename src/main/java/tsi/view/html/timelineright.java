/*
 * Renders a fixed timeline page as HTML into a caller-supplied PrintWriter. display drives the
 * output: writeOpen starts the document and opens a borderless table, one data row and five
 * literal legend rows follow, a date row comes next, and writeClose ends the table and the
 * document. The small write methods each print one table cell or row tag with print rather than
 * println, so the caller decides where line breaks fall. Each row emits 17 cells, and column 12 is
 * always the label or link column, so the grid stays aligned. Nothing is flushed or closed here;
 * the writer stays with the caller.
 */
package tsi.view.html;

import tsi.admin.ServerAdmin;

/**
 * Has no state that the rendering methods read; every write method works only on the writer it is
 * given, so one instance can render any number of pages in sequence.
 */
public class timelineright
{

  /**
   * Writes the whole document in a fixed order: writeOpen must come first because it opens the
   * table that every row lands in, and writeClose must come last because it closes that table, the
   * body and the html element.
   */
  public void display(java.io.PrintWriter out )
  {
    writeOpen(out);
    out.print("");

// First row, built from helper calls: six spacer cells, the filled circle at column 7, four more
// cells, the legend at column 12, four more cells, and writeEmptyCell at column 17, for 17 cells
// in total.
writeRowBegin(out);
out.println("");
out.println("  <td align=\"center\"></td>"); // 1st
out.println("  <td align=\"center\"></td>"); // 2nd
out.println("  <td align=\"center\"></td>"); // 3rd
out.println("  <td align=\"center\"></td>"); // 4th
out.println("  <td align=\"center\"></td>"); // 5th
out.print("  <td align=\"center\"></td>"); // 6th
// The literal strings "#$color$", "#$target$", "#$url$" and "#$entrytitle$" are passed exactly as
// written, so they end up verbatim in the bgcolor, target, href and alt attributes.
writeFilledCell( out, "#$color$", "#$target$", "#$url$", "#$entrytitle$" );
// println("") only ends the current output line after the helper's cell; it adds no cell and does
// not change the column count.
out.println("");
out.println("  <td align=\"center\"></td>"); // 7th
out.println("  <td align=\"center\"></td>"); // 8th
out.println("  <td align=\"center\"></td>"); // 9th
out.print("  <td align=\"center\"></td>"); // 10th
// Lands in column 12, the same column that holds the text label in every literal row below, so the
// legend stays lined up with them.
writeLegendCell( out, "#$color$", "#$verb$" );
out.println("");
out.println("  <td align=\"center\"></td>"); // 11th
out.println("  <td align=\"center\"></td>"); // 12th
out.println("  <td align=\"center\"></td>"); // 13th
out.print("  <td align=\"center\"></td>"); // 14th
// The seventeenth and last cell of this row, a 10x10 spacer; dropping it would leave this row one
// cell shorter than the rest of the grid.
writeEmptyCell( out );
out.print("");
// Closes the row opened by writeRowBegin; the literal rows below write their own tr tags instead
// of calling the row helpers.
writeRowEnd(out);
out.println("");

   // Disagrees row of logo
   out.println(" <tr> "); // Row Begin
   // Disagrees row: its colored circles and its label all use #6699CC, so a circle's colour
   // matches the label in column 12 of the same row; the cells add up to 17 like every other row.
   out.println("    <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\" bgcolor=\"#6699CC\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>"
             + "  <td align=\"center\" bgcolor=\"#6699CC\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
   out.print("    <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
           + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   // Column 7 gets the vertical line image, the same column as the filled circle in the first row,
   // so the line runs straight down under that marker.
   writeLineCell(out);
   out.println("  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   // Column 12 label for this row; the font colour matches the circles' bgcolor, and the link goes
   // to "#", so clicking it stays on the current page.
   out.println("  <td><font face=\"geneva, verdana, helvetica\" size=1 color=\"#BBBBBB\"><a href=\"#\" class=\"timelinelink\"><font color=\"#6699CC\">Disgrees</font></a></font></td>");
   out.println("    <td><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td bgcolor=\"#6699CC\" align=\"center\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println(" </tr>"); // Row End

   // Replies row of logo
   out.println(" <tr> "); // Row Begin
   // Replies row, coloured #666666: two spacers, then line images at columns 3 and 7 continue the
   // vertical lines from the rows above.
   out.println("    <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\" bgcolor=\"#666666\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   // Replies label in column 12, in the same #666666 as this row's circles at columns 10 and 15.
   out.println("  <td><font face=\"geneva, verdana, helvetica\" size=1 color=\"#BBBBBB\"><a href=\"#\" class=\"timelinelink\"><font color=\"#666666\">Replies</font></a></font></td>");
   out.println("    <td><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td bgcolor=\"#666666\" align=\"center\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println(" </tr>"); // Row end

   // Updates row of logo
   out.println(" <tr> "); // Row Begin
   // Updates row, coloured #999900: circles at columns 6 and 7, and line images at columns 3, 10
   // and 14, 15, keep the vertical lines drawn through this row.
   out.println("    <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\" bgcolor=\"#999900\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>"
             + "  <td align=\"center\" bgcolor=\"#999900\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   // Updates label at column 12; the two cells that follow bring the row up to 17 cells.
   out.println("  <td><font face=\"geneva, verdana, helvetica\" size=1 color=\"#BBBBBB\"><a href=\"#\" class=\"timelinelink\"><font color=\"#999900\">Updates</font></a></font></td>");
   out.println("    <td><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println(" </tr>"); // Row end

   // Reclassifies row of logo
   out.println(" <tr> "); // Row Begin
   // Reclassifies row, coloured #FF9900: circles in columns 1 and 2 and later at 8, 16 and 17; the
   // line cells in between keep the other vertical lines unbroken.
   out.println("    <td align=\"center\" bgcolor=\"#FF9900\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
   out.println("    <td align=\"center\" bgcolor=\"#FF9900\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td align=\"center\" bgcolor=\"#FF9900\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   // Reclassifies label in column 12, matching the #FF9900 circles of this row.
   out.println("  <td><font face=\"geneva, verdana, helvetica\" size=1 color=\"#BBBBBB\"><a href=\"#\" class=\"timelinelink\"><font color=\"#FF9900\">Reclassifies</font></a></font></td>");
   out.println("    <td><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td bgcolor=\"#FF9900\" align=\"center\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>"
             + "  <td bgcolor=\"#FF9900\" align=\"center\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
   out.println(" </tr>"); // Row end

   // References row of logo
   out.println(" <tr> "); // Row Begin
   // References row, coloured #996666: this row is mostly vertical line images, with circles only
   // at columns 5 and 9.
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>"
             + "  <td bgcolor=\"#996666\" align=\"center\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td align=\"center\" bgcolor=\"#996666\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   // References label in column 12; columns 13 to 17 that follow end this last legend row.
   out.println("  <td><font face=\"geneva, verdana, helvetica\" size=1 color=\"#BBBBBB\"><a href=\"#\" class=\"timelinelink\"><font color=\"#996666\">References</font></a></font></td>");
   out.println("    <td><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
   out.println("    <td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>"
             + "  <td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
   out.println(" </tr>"); // Row end

 // Date row of the timeline
 out.print(" <tr> ");
 // Column 1; the literal "#$date$" goes into the crosshair image's alt text via writeDateCell.
 writeDateCell( out, "#$date$" );
 out.print("  <td background=\"/images/timelinebg.gif\" align=\"center\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>"
         + "  <td background=\"/images/timelinebg.gif\" align=\"center\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
 // Column 4 is left blank with a non-breaking space instead of a crosshair, but it keeps the axis
 // background.
 writeDateOmitCell ( out );
 out.println("");
 out.println("    <td background=\"/images/timelinebg.gif\" align=\"center\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>"
           + "  <td background=\"/images/timelinebg.gif\" align=\"center\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>"
           + "  <td background=\"/images/timelinebg.gif\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>"
           + "  <td background=\"/images/timelinebg.gif\" align=\"center\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>"
           + "  <td background=\"/images/timelinebg.gif\" align=\"center\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>"
           + "  <td background=\"/images/timelinebg.gif\" align=\"center\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
 // Column 11 is another blank axis cell, just before the entry link.
 out.print("  <td background=\"/images/timelinebg.gif\" align=\"center\">&nbsp;</td>");
 // Column 12 holds the bold entry link, the same column as the legend labels above.
 writeThisEntryCell( out, "#$target$", "#$url$", "#$entryid$");
 out.println("");
 out.println(" <td background=\"/images/timelinebg.gif\">&nbsp;</td>");
 out.println("    <td background=\"/images/timelinebg.gif\" align=\"center\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>"
           + "  <td background=\"/images/timelinebg.gif\" align=\"center\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>"
           + "  <td background=\"/images/timelinebg.gif\" align=\"center\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
  // The seventeenth cell of the date row, so this row is exactly as wide as the others.
  out.println("  <td background=\"/images/timelinebg.gif\" align=\"center\">&nbsp;</td>");
 out.print(" </tr>"); // end row
    // Must run after the final tr closes, because it ends the table that writeOpen opened.
    writeClose(out);
  }

  /**
   * Writes everything up to and including the opening table tag; rows printed afterwards belong
   * inside that table until writeClose runs.
   */
  public void writeOpen( java.io.PrintWriter out )
  {
    out.println("<html>");
    out.println("<head>");
    // Declares UTF-8 in the page itself; the bytes the writer actually produces depend on how the
    // caller set up its encoding.
    out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    out.println("<title>Untitled Document</title>");
    out.println("<!-- Changed by: RHS Linux User,  9-Oct-1998 -->");
    out.println();
    out.println("<style type=\"text/css\">");
    out.println("<!--");
    // Defines the timelinelink class that every label and entry link uses to remove underlining.
    out.println(".timelinetable {  font-size: 9pt}");
    out.println(".timelinelink {text-decoration: none}");
    out.println("-->");
    out.println("</style></head>");
    out.println();
    out.println("<body bgcolor=\"#FFFFFF\">");
    // The table uses zero spacing and padding so the 10-pixel cells sit edge to edge and the
    // images join into continuous lines.
    out.print("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\">");
  }

  /**
   * Prints only the tr tag with no newline; a matching writeRowEnd call is needed to close the
   * row.
   */
  public void writeRowBegin( java.io.PrintWriter out )
  {
    out.print("<tr>");
  }

  /**
   * Writes one coloured cell with a clickable circle: color becomes the cell background, target
   * and url form the link, and entrytitle becomes the image's alt text. Every argument is printed
   * verbatim inside a double-quoted attribute, so a value containing a double quote would end that
   * attribute early.
   */
  public void writeFilledCell( java.io.PrintWriter out,
                               String color,
                               String target,
                               String url,
                               String entrytitle )
  {
    out.print("<td bgcolor=\"");
    out.print( color );
    out.print("\" align=\"center\"><a target=\"");
    out.print( target );
    out.print("\" href=\"");
    out.print( url );
    // border="0" keeps the image inside the anchor from getting a link border that would break the
    // 10x10 grid.
    out.print("\"><img src=\"/images/circlealpha.gif\" border=\"0\" width=\"10\" height=\"10\" alt=\"");
    out.print( entrytitle );
    out.print("\"></a></td>");
  }

  /**
   * Writes a label cell whose text, verb, is padded with two non-breaking spaces on each side and
   * shown in the given colour.
   */
  public void writeLegendCell( java.io.PrintWriter out,
                               String color,
                               String verb )
  {
    // The href and target="_parent" here are fixed, so every legend cell links to the same page
    // whatever verb it shows, and that page opens in the parent frame.
    out.print("<td><font face=\"geneva, verdana, helvetica\" size=1 color=\"#BBBBBB\"><a href=\"verticalframesettimelineagrees.htm\" class=\"timelinelink\" target=\"_parent\"><font color=\"");
    out.print( color );
    out.print("\">&nbsp;&nbsp;");
    out.print( verb );
    out.print("&nbsp;&nbsp;</font></a></font></td>");
  }

  /**
   * A 10x10 spacer cell, the same size as a circle, so the column keeps its width even when it
   * shows nothing.
   */
  public void writeEmptyCell( java.io.PrintWriter out )
  {
    out.print("<td align=\"center\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
  }

  /**
   * Only closes a row; it writes no newline, so the caller adds one when it wants the next row on
   * a new line.
   */
  public void writeRowEnd( java.io.PrintWriter out )
  {
    out.print("</tr>");
  }

  /**
   * The vertical line image is 3x12 while other cells are 10x10; centring the image keeps it in
   * the middle of the column.
   */
  public void writeLineCell( java.io.PrintWriter out )
  {
    out.print("<td align=\"center\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
  }

    /**
     * Writes a crosshair cell on the axis background; the date string is printed verbatim into the
     * alt attribute, so hovering the crosshair shows it.
     */
    public void writeDateCell( java.io.PrintWriter out, String date )
   {
     out.print("<td background=\"/images/timelinebg.gif\" align=\"center\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"");
	 out.print(date);
	 out.print("\"></td>");
   }

     /**
      * Keeps the axis background but shows no crosshair, used where the axis should have a gap.
      */
     public void writeDateOmitCell( java.io.PrintWriter out )
   {
     out.print("<td background=\"/images/timelinebg.gif\" align=\"center\">&nbsp;</td>");
   }

     /**
      * Writes the current entry's cell on the axis: entryid appears bold in black between two
      * pairs of non-breaking spaces and links to url in the target frame. Like the other helpers,
      * it prints each argument directly into the markup without escaping it.
      */
     public void writeThisEntryCell( java.io.PrintWriter out, String target, String url, String entryid )
  {
  	out.print("<td background=\"/images/timelinebg.gif\"><font face=\"geneva, verdana, helvetica\" size=1 color=\"#BBBBBB\"><a target=\"");
  	out.print( target );
  	out.print("\" href=\"");
  	out.print( url );
  	out.print("\" class=\"timelinelink\"><font color=\"#000000\"><b>&nbsp;&nbsp;");
  	out.print( entryid );
  	out.print("&nbsp;&nbsp;</b></font></a></font></td>");
  }

  /**
   * Ends the table, body and html in that order, so it must be the last call after every row is
   * closed; the final tag is printed without a trailing newline.
   */
  public void writeClose( java.io.PrintWriter out )
  {
    out.println();
    out.println("</table>");
    out.println("</body>");
    out.print("</html>");
  }
   /**
    * The version of the entire suite.
    */
   private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

   /**
    * The single Context
    */
   private com.bralatix.sdk.Context context_ = null;

    /**
     * Constructor
     */
   public timelineright() {}

    /**
     * Constructor that stores the given context
     */
   public timelineright(com.bralatix.sdk.Context context)
   {  context_ = context; }
}
