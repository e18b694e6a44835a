/*
 * Renders a cross-reference timeline page as HTML, printing every fragment straight to a
 * PrintWriter with arguments copied into the markup as given. The page has a positioned Map layer
 * holding an 18-column timeline table, hidden details layers (one per verb id plus a fixed ViewAll
 * layer) that each wrap a GET form, and a header bar, with inline JavaScript switching which layer
 * is visible. Many write methods leave a tag, row or script function open for a later call to
 * finish, so callers must keep the order display uses. display calls each write method once,
 * passing literal tokens such as "#$date$" that appear unchanged in the output.
 */
package tsi.view.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * No write method reads or changes the two fields. Each fragment's content comes only from its
 * arguments, fixed markup and i18n lookups, so one instance can be called for any number of pages.
 */
public class timelinenew {
  /**
   * The field initializer runs before either constructor body, so every instantiation calls into
   * ServerAdmin's server data interpreter once and keeps the returned string.
   */
  private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
  /**
   * Left null by the no-argument constructor; only the one-argument constructor assigns it.
   */
  private Context context_ = null;

  public timelinenew() {
  }

  /**
   * Stores the given reference as is; passing null leaves the field null, the same as the
   * no-argument constructor.
   */
  public timelinenew(Context context) {
    this.context_ = context;
  }

/**
 * Emits the whole page in the only order in which the fragments nest correctly: head and script,
 * the Map timeline table, one verb's details layer, the header fragments, the ViewAll layer, then
 * the closing tags. Where a fragment comes in alternatives (active and inactive legend or view-all
 * cells, entry rows with and without the hidden rec input, empty and normal header), both
 * alternatives are written one after the other, so the output shows every fragment.
 */
public void display(PrintWriter out) {
    // writeOpen ends inside the body of the JavaScript function hideAllDetailsLayers. The lines
    // that follow are therefore part of that function until writeAfterHideAllFunc prints its
    // closing brace.
    writeOpen(out,  "#$entryID$");
    // writeOpen's last print has no newline. This println ends the same output line, so the two
    // texts share one JavaScript comment line inside the function.
    out.println("  // tsigen within comments doesn't work well");
    out.println("");
    // Lands inside hideAllDetailsLayers. A layer name added here is hidden by returnToMap, and it
    // must match an id written by writeDetails for the lookup to find the div.
    out.println("  hideDetailsLayer('Agrees');");
    out.println("");
    // Begins a JavaScript line comment. writeAfterHideAllFunc starts with an empty println, which
    // ends that line, so the comment stays empty and the function's closing brace falls on a later
    // line.
    out.print("  //");
    writeAfterHideAllFunc(out);
    out.println("");
    out.print("    ");
    // First Map row. writeRowBegin opens the tr, and writeRowEnd below closes it after 18 cells.
    writeRowBegin(out);
    out.println(" ");
    out.print("      ");
    writeSpacerCell(out);
    out.println("");
    // Fixed timeline cells, with a crosshair image on the background strip. Together with the
    // helper cells they fill the row's 18 columns: a 100px margin, ten 10px timeline columns, the
    // label column, a 10px gap, four 10px columns and a 100px margin.
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\">&nbsp;</td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.print("      ");
    // writeDateCell takes the sixth timeline column, which is the seventh cell of the row.
    // writeFilledCell later uses the same column in the lower row.
    writeDateCell(out, "#$date$");
    out.println(" ");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.print("      ");
    // writeDateOmitCell keeps the background strip but shows no crosshair, so the column keeps its
    // width without marking a date.
    writeDateOmitCell(out);
    out.println("");
    out.print("      ");
    // The twelfth cell is the label column. In this row it holds the current entry's link; in the
    // rows below it holds the legend labels and the view-all link.
    writeThisEntryCell(out,  "#$target$",  "#$url$",  "#$entryid$");
    out.println(" ");
    out.println("      <td background=\"/images/timelinebg.gif\" width=\"10\">&nbsp;</td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\">&nbsp;</td>");
    // The closing 100px cell mirrors the left margin written by writeSpacerCell.
    out.println("      <td align=\"center\" width=\"100\">&nbsp;</td>");
    out.print("    ");
    writeRowEnd(out);
    out.println("");
    // The middle rows are fixed markup with the same 18 cells. Line images draw the vertical
    // connectors, tenpixel images keep empty cells at 10px, and cells with a background colour and
    // the circlealpha image draw markers in that colour.
    out.println("    <tr height=\"10\"> ");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td height=\"2\" ><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td width=\"10\" height=\"2\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
    out.println("      <td align=\"center\" width=\"10\" height=\"2\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("    </tr><tr height=\"10\"> ");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"12\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    // Marker cells take the same colour as their row's label in the twelfth cell; here both use
    // #996666.
    out.println("      <td bgcolor=\"#996666\" align=\"center\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" bgcolor=\"#996666\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    // Legend label for this row, in the marker colour. The href is a bare "#", so it opens no
    // layer, unlike the links writeActiveLegendCell produces.
    out.println("      <td ><a href=\"#\"><font color=\"#996666\"><span class=\"CrossRefText\">References</span></font></a></td>");
    out.println("      <td width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("    </tr><tr height=\"10\"> ");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" bgcolor=\"#FF9900\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" bgcolor=\"#FF9900\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    // Each fixed row repeats the pattern with its own colour. Its markers appear in the ten
    // timeline columns and the four columns after the gap.
    out.println("      <td ><a href=\"#\"><font color=\"#FF9900\"><span class=\"CrossRefText\">Reclassifies</span></font></a></td>");
    out.println("      <td width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td bgcolor=\"#FF9900\" align=\"center\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td bgcolor=\"#FF9900\" align=\"center\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("    </tr><tr height=\"10\"> ");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" bgcolor=\"#999900\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td align=\"center\" bgcolor=\"#999900\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td ><a href=\"#\"><font color=\"#999900\"><span class=\"CrossRefText\">Updates</span></font></a></td>");
    out.println("      <td width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("    </tr><tr height=\"10\"> ");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" bgcolor=\"#666666\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td ><a href=\"#\"><font color=\"#666666\"><span class=\"CrossRefText\">Replies</span></font></a></td>");
    out.println("      <td width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    // writeLineCell fills the fourteenth cell of this row. It is the one connector here whose
    // image carries a date in its title.
    out.print("      ");
    writeLineCell(out, "#$date$");
    out.println(" ");
    out.println("      <td bgcolor=\"#666666\" align=\"center\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("    </tr><tr height=\"10\"> ");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" bgcolor=\"#6699CC\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td align=\"center\" bgcolor=\"#6699CC\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td ><a href=\"#\"><font color=\"#6699CC\"><span class=\"CrossRefText\">Disgrees</span></font></a></td>");
    out.println("      <td width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td bgcolor=\"#6699CC\" align=\"center\" width=\"10\"><img src=\"/images/circlealpha.gif\" width=\"10\" height=\"10\" alt=\"Traction1425 What is the Best Kind of Cat?\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("    </tr><tr height=\"10\"> ");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    // Cells in this row are empty rather than filled with tenpixel images. Their width="10" keeps
    // the columns aligned with the rows above.
    out.println("      <td align=\"center\" width=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"></td>");
    out.print("      ");
    // writeFilledCell fills the seventh cell, the same timeline column that writeDateCell uses in
    // the top row.
    writeFilledCell(out,  "#$color$",  "#$target$",  "#$url$",  "#$img$",  "#$entrytitle$");
    out.println(" ");
    out.println("      <td align=\"center\" width=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"></td>");
    out.print("      ");
    // The active and inactive legend cells are alternatives for the twelfth cell. Writing both
    // gives this row 19 cells, one more than the fixed rows above.
    writeActiveLegendCell(out,  "#$shortverb$",  "#$color$",  "#$verb$");
    out.println("");
    out.print("      ");
    writeInactiveLegendCell(out,  "#$color$",  "#$verb$");
    out.println("");
    out.print("      ");
    // writeEmptyCell fills a cell in the right-hand group with the same empty 10px cell as its
    // neighbours.
    writeEmptyCell(out);
    out.println(" ");
    out.println("      <td align=\"center\" width=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"10\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("      <td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"10\" height=\"10\"></td>");
    out.println("    </tr><tr height=\"10\"> ");
    // The bottom row repeats the top row's strip of crosshairs, with the view-all label in the
    // twelfth cell.
    out.println("      <td align=\"center\" width=\"100\">&nbsp;</td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\">&nbsp;</td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\">&nbsp;</td>");
    out.print("      ");
    // As in the legend row, the active and inactive view-all cells are alternatives for one
    // column, so this row also has 19 cells.
    writeActiveViewAllCell(out);
    out.println("");
    out.print("      ");
    writeInactiveViewAllCell(out);
    out.println(" ");
    out.println("      <td background=\"/images/timelinebg.gif\" width=\"10\">&nbsp;</td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"Oct 2 98\"></td>");
    out.println("      <td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\">&nbsp;</td>");
    out.println("      <td align=\"center\" width=\"100\">&nbsp;</td>");
    out.println("    </tr>");
    out.print("    ");
    // Closes the table and the Map div. It must come after the last Map row and before any details
    // layer, so that the layers are siblings of Map rather than inside it.
    writeCloseMap(out);
    // One verb's details layer, written in the order its open tags need. writeDetails opens the
    // div and form, the center rec field and the header rows follow, then the entry rows, and
    // writeDetailsClose ends it. Its id is the same shortverb token that the active legend link
    // passes to showDetailsLayer.
    writeDetails(out,  "#$shortverb$",  "#$target$");
    writeDetailsCenterHidden(out,  "#$centerxref$");
    writeDetailsHiddens(out,  "#$urlhiddens$",  "#$fullverb$");
    writeDetailsBlank(out);
    writeDetailsView(out);
    // Entry rows in both orientations: the coloured entry on the left with and without its hidden
    // rec field, a spacer, then the coloured entry on the right.
    writeDetailsRowObject(out,  "#$target$",  "#$subjecturl$",  "#$color$",  "#$subjectid$",  "#$subjecttitle$",  "#$date$",  "#$author$",  "#$objecturl$",  "#$objectid$");
    writeDetailsRowObjectNoHidden(out,  "#$target$",  "#$subjecturl$",  "#$color$",  "#$subjectid$",  "#$subjecttitle$",  "#$date$",  "#$author$",  "#$objecturl$",  "#$objectid$");
    writeDetailsRowSpacer(out);
    writeDetailsRowSubject(out,  "#$target$",  "#$subjecturl$",  "#$subjectid$",  "#$date$",  "#$author$",  "#$objecturl$",  "#$color$",  "#$objectid$",  "#$objectitle$");
    writeDetailsDownArrow(out);
    writeDetailsClose(out);
    // The empty header, the instructions panel and the normal header. These are not absolutely
    // positioned, so they flow from the top of the body while the layers sit at top 45px.
    writeEmptyHeader(out,  "#$target$",  "#$entryurl$",  "#$entryid$",  "#$entrytitle$");
    writeInstructions(out);
    writeHeader(out,  "#$target$",  "#$entryurl$",  "#$entryid$",  "#$entrytitle$");
    // The ViewAll layer follows the same open, hidden fields, header, rows, arrow and close
    // sequence as the per-verb layer. Its rows also carry the verb, because this layer is not tied
    // to one verb.
    writeDetailsAll(out,  "#$target$");
    writeDetailsAllCenterHidden(out,  "#$centerxref$");
    writeDetailsAllHiddens(out,  "#$urlhiddens$");
    writeDetailsAllBlank(out);
    writeDetailsAllView(out);
    writeDetailsAllRowObject(out,  "#$target$",  "#$subjecturl$",  "#$color$",  "#$subjectid$",  "#$subjecttitle$",  "#$date$",  "#$author$",  "#$verb$",  "#$objecturl$",  "#$objectid$");
    writeDetailsAllRowSpacer(out);
    writeDetailsAllRowSubject(out,  "#$target$",  "#$subjecturl$",  "#$subjectid$",  "#$color$",  "#$verb$",  "#$date$",  "#$author$",  "#$objecturl$",  "#$objectid$",  "#$objecttitle$");
    writeDetailsAllDownArrow(out);
    writeDetailsAllClose(out);
    // By this point every div, form and table opened above has been closed, so writeClose only
    // ends the body and the html element.
    writeClose(out);
  }

  /**
   * Starts the document with a UTF-8 meta tag, style classes, and a script holding the layer
   * helpers. The title is the i18n References string followed directly by entryID with no
   * separator, so any space must come from the i18n value. The method stops partway through
   * hideAllDetailsLayers, so writeAfterHideAllFunc must be called after it.
   */
  public void writeOpen(PrintWriter out, String entryID) {
    out.println("<html>");
    out.println("<head>");
    out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    out.print("<title>");
    out.print(i18n.core("xrefs_framset_title_References"));
    out.print(entryID);
    out.println("</title>");
    out.println("<!-- Changed by: Build Account, 17-Nov-1998 -->");
    out.println("<!-- Changed by: Alex Q. Example, 14-Dec-1998 -->");
    out.println("<!-- Changed by: Jordan Sample, 18-Dec-1998 -->");
    out.println("<!-- Changed by: Alex Q. Example, 15-Feb-1999 -->");
    out.println("");
    // Classes used by the other fragments: CrossRefText for map labels and the legend,
    // CrossRefHeader for header text, CrossRefTitles for detail links, CrossRefDate for dates and
    // authors, CrossRefSubHeader for verbs and instruction text.
    out.println("<style type=\"text/css\">");
    out.println("<!--");
    out.println("a {  text-decoration: none}");
    out.println(".CrossRefTitles {  font-family: Geneva, Verdana, Helvetica; font-size: 9pt; text-decoration: none}");
    out.println(".CrossRefHeader { font-family: Geneva, Verdana, Helvetica; font-size: 9pt; text-decoration: none ; font-weight: bold}");
    out.println(".CrossRefSubHeader { font-family: Geneva, Verdana, Helvetica; text-decoration: none ; font-weight: normal; font-size: 8pt}");
    out.println(".CrossRefDate { font-family: Geneva, Verdana, Helvetica; text-decoration: none ; font-weight: normal ; color: #666666; font-size: 8pt}");
    out.println(".InstructionsDiv {  border: thin solid; background-color: #FFFFFF; border-color: #999999 solid; margin-top: 0px; margin-right: 0px; margin-bottom: 0px; margin-left: 0px; background-image: url(images/WhitePixel.gif); background-repeat: repeat}");
    out.println(".CrossRefText {  font-family: Geneva, verdana, helvetica; font-size: 8pt }");
    out.println("-->");
    out.println("</style>");
    out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    // Finds an element by name. With "name?frame" it searches the document of the named parent
    // frame. Otherwise it tries document[name], then document.all, then each form, then nested
    // layers recursively, and finally getElementById.
    out.println("function MM_findObj(n, d) { //v4.0");
    out.println("  var p,i,x;  if(!d) d=document; if((p=n.indexOf(\"?\"))>0&&parent.frames.length) {");
    out.println("    d=parent.frames[n.substring(p+1)].document; n=n.substring(0,p);}");
    out.println("  if(!(x=d[n])&&d.all) x=d.all[n]; for (i=0;!x&&i<d.forms.length;i++) x=d.forms[i][n];");
    out.println("  for(i=0;!x&&d.layers&&i<d.layers.length;i++) x=MM_findObj(n,d.layers[i].document);");
    out.println("  if(!x && document.getElementById) x=document.getElementById(n); return x;");
    out.println("}");
    out.println("");
    out.println("function MM_showHideLayers() { //v3.0");
    out.println("  var i,p,v,obj,args=MM_showHideLayers.arguments;");
    // Reads its arguments as triples of (name, unused, visibility). For showDetailsLayer('Agrees')
    // there are nine arguments, and the loop handles the triples at i = 0, 3 and 6; a trailing
    // partial triple is skipped by the args.length-2 bound.
    out.println("  for (i=0; i<(args.length-2); i+=3) if ((obj=MM_findObj(args[i]))!=null) { v=args[i+2];");
    out.println("    if (obj.style) { obj=obj.style; v=(v=='show')?'visible':(v='hide')?'hidden':v; }");
    out.println("    obj.visibility=v; }");
    out.println("}");
    out.println("");
    // Hides Map and shows both the named details layer and the element named View. Because the
    // layers sit at the same top and z-index as Map, hiding Map keeps them from overlapping.
    out.println("function showDetailsLayer(verbname) {");
    out.println("  MM_showHideLayers('Map','','hide',verbname,'','show','View','','show');");
    out.println("}");
    out.println("");
    out.println("function hideDetailsLayer(verbname) {");
    out.println("  MM_showHideLayers(verbname,'','hide');");
    out.println("}");
    out.println("");
    // Always hides ViewAll. The caller then appends one hideDetailsLayer line per verb layer
    // before the function is closed.
    out.println("function hideAllDetailsLayers() {");
    out.println("  hideDetailsLayer('ViewAll');");
    out.println("");
    // Printed without a newline and without a closing brace, so the function body is still open
    // for the lines the caller writes next.
    out.print("  //-->");
  }

  /**
   * Must follow writeOpen and any hideDetailsLayer lines. Its lone "}" closes
   * hideAllDetailsLayers. It then adds returnToMap and closePanel, ends the script and head, opens
   * the body, and opens the Map div and its table, which writeCloseMap closes later.
   */
  public void writeAfterHideAllFunc(PrintWriter out) {
    out.println("");
    out.println("");
    out.println("");
    out.println("}");
    out.println("");
    // Reverses showDetailsLayer: hideAllDetailsLayers hides whichever details layer is open, then
    // Map is shown and View hidden.
    out.println("function returnToMap() {");
    out.println("  hideAllDetailsLayers();");
    out.println("  MM_showHideLayers('Map','','show','View','','hide');");
    out.println("}");
    out.println("");
    // Sets the top window's location to the current location of its first frame, so the top window
    // then shows that frame's page alone.
    out.println("function closePanel() {");
    out.println("  try {");
    out.println("    self.top.location = self.top.frames[0].location;");
    out.println("  } catch (e) {");
    out.println("    // Exception thrown if upper frame points to URL on another site.");
    out.println("    // Don't let an exception be reported, but do nothing.  See Server7.");
    out.println("  }");
    out.println("}");
    out.println("");
    out.println("//-->");
    out.println("</script>");
    out.println("</head>");
    out.println("");
    out.println("<body bgcolor=\"#FFFFFF\" link=\"#666666\" vlink=\"#666666\" alink=\"#666666\">");
    // Placed at left 23px and top 45px. The details layers use the same top and z-index at left
    // 15px, so only one of them may be visible at a time.
    out.println("<div id=\"Map\" style=\"position:absolute; left:23px; top:45px; width:640px; height:86px; z-index:1; overflow: visible; visibility: visible\"> ");
    // Printed without a newline. writeRowBegin's first tr continues on the line the caller has
    // indented.
    out.print("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
  }

  /**
   * Opens a 10px-high Map row that stays open until writeRowEnd. It leaves six spaces of
   * indentation pending, so the next cell starts on an indented line.
   */
  public void writeRowBegin(PrintWriter out) {
    out.println("<tr height=\"10\">");
    out.print("      ");
  }

  /**
   * First column of a Map row. The 100px image gives the same left margin as the 100px first cell
   * of each fixed row.
   */
  public void writeSpacerCell(PrintWriter out) {
    out.println("<td align=\"center\" width=\"100\"><img src=\"/images/tenpixel.gif\" width=\"100\" height=\"10\"></td>");
    out.print("      ");
  }

  /**
   * Timeline cell whose crosshair image carries the date as its alt text. The date is written
   * between double quotes unchanged, so it must already be escaped for an attribute; a raw quote
   * would end the attribute early.
   */
  public void writeDateCell(PrintWriter out,  String date) {
    out.print("<td background=\"/images/timelinebg.gif\" width=\"10\"><img src=\"/images/timelinecrosshair.gif\" width=\"10\" height=\"14\" alt=\"");
    out.print(date);
    out.println("\"></td>");
    out.print("      ");
  }

  /**
   * Non-breaking space instead of the crosshair, so the background strip and the 10px width
   * remain.
   */
  public void writeDateOmitCell(PrintWriter out) {
    out.println("<td background=\"/images/timelinebg.gif\" align=\"center\" width=\"10\">&nbsp;</td>");
    out.print("      ");
  }

  /**
   * Label cell: entryid in bold black, linking to url in the window or frame named by target. All
   * three values are printed unchanged into attributes or text.
   */
  public void writeThisEntryCell(PrintWriter out,  String target,  String url,  String entryid) {
    out.print("<td background=\"/images/timelinebg.gif\" ><a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(url);
    out.print("\"><font color=\"#000000\"><b><span class=\"CrossRefText\">");
    out.print(entryid);
    out.println("</span></b></font></a></td>");
    out.print("      ");
  }

  /**
   * Closes the row opened by writeRowBegin without a newline; the caller prints the line break.
   */
  public void writeRowEnd(PrintWriter out) {
    out.print("</tr>");
  }

  /**
   * Vertical connector cell using the 3x13 line image. The date goes into the title attribute,
   * which browsers show on hover, whereas writeDateCell puts it in alt.
   */
  public void writeLineCell(PrintWriter out,  String date) {
    out.print("<td align=\"center\" width=\"10\"><img src=\"/images/timeline.line.gif\" width=\"3\" height=\"13\" title=\"");
    out.print(date);
    out.println("\"></td>");
    out.print("      ");
  }

  /**
   * Marker cell: a 10x10 image linking to url, with entrytitle used as both alt and title.
   */
  public void writeFilledCell(PrintWriter out,  String color,  String target,  String url,  String img,  String entrytitle) {
    out.print("<td align=\"center\" width=\"10\"><!-- ");
    // color is written twice, once inside an HTML comment and once as the image's inline
    // background. For "#6699CC" the output holds <!-- #6699CC --> and style="background: #6699CC".
    out.print(color);
    out.print(" --><a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(url);
    // The fixed rows set the marker colour with bgcolor on the cell; this cell sets it as an
    // inline style on the image instead.
    out.print("\"><img style=\"background: ");
    out.print(color);
    out.print("\" border=\"0\" src=\"");
    out.print(img);
    out.print("\" width=\"10\" height=\"10\" alt=\"");
    out.print(entrytitle);
    out.print("\" title=\"");
    out.print(entrytitle);
    out.println("\"></a></td>");
    out.print("      ");
  }

  /**
   * Legend label that opens a details layer. shortverb becomes a single-quoted JavaScript string,
   * so it must match the id writeDetails gave the layer and must not contain a single quote. color
   * and verb set the label's colour and text.
   */
  public void writeActiveLegendCell(PrintWriter out,  String shortverb,  String color,  String verb) {
    out.print("<td  nowrap><a href=\"javascript:showDetailsLayer('");
    out.print(shortverb);
    out.print("')\"><font color=\"");
    out.print(color);
    out.print("\"><span class=\"CrossRefText\">");
    out.print(verb);
    out.println("</span></font></a></td>");
    out.print("      ");
  }

  /**
   * Same label as writeActiveLegendCell but without the link, so nothing opens when it is clicked.
   */
  public void writeInactiveLegendCell(PrintWriter out,  String color,  String verb) {
    out.print("<td  nowrap><font color=\"");
    out.print(color);
    out.print("\"><span class=\"CrossRefText\">");
    out.print(verb);
    out.println("</span></font></td>");
    out.print("      ");
  }

  /**
   * Empty 10px cell with no image; its width attribute alone holds the column.
   */
  public void writeEmptyCell(PrintWriter out) {
    out.println("<td align=\"center\" width=\"10\"></td>");
    out.print("      ");
  }

  /**
   * Bottom-row label that shows the ViewAll layer. The id is fixed both here and in
   * writeDetailsAll, and hideAllDetailsLayers always hides it.
   */
  public void writeActiveViewAllCell(PrintWriter out) {
    out.print("<td background=\"/images/timelinebg.gif\" ><font color=\"#666666\"><a href=\"javascript:showDetailsLayer('ViewAll')\" class=\"CrossRefText\">");
    out.print(i18n.core("xrefs_View_All"));
    out.println("</a></font></td>");
    out.print("      ");
  }

  /**
   * Same label text and styling as writeActiveViewAllCell without the link.
   */
  public void writeInactiveViewAllCell(PrintWriter out) {
    out.print("<td background=\"/images/timelinebg.gif\" ><font color=\"#666666\"><span class=\"CrossRefText\">");
    out.print(i18n.core("xrefs_View_All"));
    out.println("</span></font></td>");
    out.print("      ");
  }

  /**
   * The leading println ends the line the last row left indented, before the table and div close.
   */
  public void writeCloseMap(PrintWriter out) {
    out.println(" ");
    out.println("  </table>");
    out.print("</div>");
  }

  /**
   * Opens one verb's details layer. The div's id is shortverb, the name showDetailsLayer and
   * hideDetailsLayer look up. It starts hidden, and the GET form inside it submits into target.
   * Both stay open until writeDetailsClose.
   */
  public void writeDetails(PrintWriter out,  String shortverb,  String target) {
    out.println("");
    out.print("<div id=\"");
    out.print(shortverb);
    out.println("\" style=\"position:absolute; left:15px; top:45px; width:640px; height:33px; z-index:1; visibility: hidden\">");
    out.print("<form method=\"get\" action=\"/servlet/tsi.Traction\" target=\"");
    out.print(target);
    out.print("\">");
  }

  /**
   * First rec field of the form. Each entry row may add another rec field, so one submit sends
   * several rec parameters in document order, with this one first.
   */
  public void writeDetailsCenterHidden(PrintWriter out,  String centerxref) {
    out.print("<input type=\"hidden\" name=\"rec\" value=\"");
    out.print(centerxref);
    out.print("\">");
  }

  /**
   * urlhiddens is written unchanged as markup, not as text. The method then opens the 640px detail
   * table and starts its header row, which stays open for writeDetailsBlank and writeDetailsView.
   */
  public void writeDetailsHiddens(PrintWriter out,  String urlhiddens,  String fullverb) {
    out.println("");
    out.print("  ");
    out.print(urlhiddens);
    out.println("");
    out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"640\"><tr>");
    out.println("      <td align=\"left\" width=\"226\" height=\"2\">&nbsp;</td>");
    out.println("      <td align=\"right\" width=\"10\" height=\"2\"><img src=\"/images/transparentpixel.gif\" width=\"10\" height=\"1\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"5\"></td>");
    // fullverb is centred across the five middle columns (date, 7px, 1px, 7px, 58px) that the
    // entry rows use.
    out.print("      <td align=\"center\" colspan=\"5\" valign=\"bottom\" height=\"2\" class=\"CrossRefHeader\" nowrap><font color=\"#663333\">");
    out.print(fullverb);
    out.println("</font></td>");
    out.print("      <td align=\"center\" valign=\"top\" width=\"10\" height=\"1\"><img src=\"/images/transparentpixel.gif\" width=\"10\" height=\"1\"></td>");
  }

  /**
   * 261px empty cell above the right-hand entry column. It continues the header row, so it must
   * come between writeDetailsHiddens and writeDetailsView.
   */
  public void writeDetailsBlank(PrintWriter out) {
    out.println("");
    out.print("      <td nowrap align=\"center\" valign=\"middle\" width=\"261\" height=\"2\">&nbsp;</td>");
  }

  /**
   * Finishes the header row with the submit button, whose style and label come from i18n keys. It
   * then adds a 1px grey rule across the five middle columns and a row with an up-arrow centred
   * over the 7px, 1px and 7px connector columns, after which the table is ready for entry rows.
   */
  public void writeDetailsView(PrintWriter out) {
    out.println("");
    out.print("      <td nowrap align=\"right\" height=\"2\"><input style=\"");
    out.print(i18n.core("xrefs_View_Entries_button_style"));
    out.print("\" type=\"submit\" name=\"View Entries\" value=\"");
    out.print(i18n.core("xrefs_View_Entries_button_label"));
    out.println("\"></td>");
    out.println("    </tr>");
    // This row and the next close with a tr end tag, so the entry rows that follow open their own
    // rows.
    out.println("    <tr > ");
    out.println("      <td align=\"right\" height=\"1\" colspan=\"2\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td align=\"right\" bgcolor=\"#666666\" colspan=\"5\" height=\"1\" valign=\"top\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td align=\"right\" height=\"1\" colspan=\"2\" width=\"10\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("    </tr>");
    out.println("    <tr > ");
    out.println("      <td align=\"right\" colspan=\"3\" height=\"2\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"5\"></td>");
    out.println("      <td align=\"center\" colspan=\"3\" height=\"2\" valign=\"middle\" width=\"15\"><img src=\"/images/TimelineArrowUp.gif\" width=\"7\" height=\"4\"></td>");
    out.println("      <td align=\"right\" colspan=\"3\" height=\"2\" valign=\"top\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"5\"></td>");
    out.print("    </tr>");
  }

  /**
   * Entry row with the coloured entry on the left: subjectid links to subjecturl in color,
   * subjecttitle sits below it in grey, and the date and author appear beside it. objectid is a
   * plain link on the right.
   */
  public void writeDetailsRowObject(PrintWriter out,  String target,  String subjecturl,  String color,  String subjectid,  String subjecttitle,  String date,  String author,  String objecturl,  String objectid) {
    out.println("<tr valign=\"top\"> ");
    out.print("\t  <td align=\"right\" width=\"226\"><span class=\"CrossRefTitles\"><a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(subjecturl);
    out.print("\" style=\"color: ");
    out.print(color);
    out.print("\" class=\"CrossRefTitles\">");
    out.print(subjectid);
    out.println("</a><br>");
    out.print("\t      <span style=\"color: #666\">");
    out.print(subjecttitle);
    // subjectid is also written as a rec value, so this entry is sent when the form is submitted.
    out.print("</span></span><input type=\"hidden\" name=\"rec\" value=\"");
    out.print(subjectid);
    out.println("\"></td>");
    out.println("      <td nowrap align=\"right\" width=\"10\">&nbsp;</td>");
    out.print("      <td align=\"right\" nowrap valign=\"top\"><font class=\"CrossRefDate\">");
    out.print(date);
    out.print("<br>");
    out.print(author);
    out.println("</font></td>");
    out.println("      <td align=\"right\" width=\"7\" nowrap valign=\"middle\"><img src=\"/images/TimelineHor.gif\" width=\"7\" height=\"1\"></td>");
    // The fifth of nine cells is a 1px grey cell. The spacer and subject rows have their grey cell
    // in the same place, so stacked rows draw one continuous vertical line.
    out.println("      <td align=\"right\" bgcolor=\"#666666\" nowrap width=\"1\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td nowrap align=\"center\"  valign=\"middle\" width=\"7\" ><img src=\"/images/TimelineHor.gif\" width=\"7\" height=\"1\"></td>");
    // The 58px cell stays blank here; the ViewAll version of this row puts the verb in it.
    out.println("      <td nowrap align=\"left\" valign=\"top\" width=\"58\">&nbsp;</td>");
    out.println("      <td nowrap align=\"center\" valign=\"middle\" width=\"10\">&nbsp;</td>");
    out.print("      <td nowrap width=\"261\"><a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(objecturl);
    out.print("\" class=\"CrossRefTitles\">");
    out.print(objectid);
    out.println("</a></td>");
    out.print("    </tr>");
  }

  /**
   * Same markup as writeDetailsRowObject except that no rec input is written, so this row's
   * subjectid is not sent on submit.
   */
  public void writeDetailsRowObjectNoHidden(PrintWriter out,  String target,  String subjecturl,  String color,  String subjectid,  String subjecttitle,  String date,  String author,  String objecturl,  String objectid) {
    out.println("<tr valign=\"top\"> ");
    out.print("\t  <td align=\"right\" width=\"226\"><span class=\"CrossRefTitles\"><a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(subjecturl);
    out.print("\" style=\"color: ");
    out.print(color);
    out.print("\" class=\"CrossRefTitles\">");
    out.print(subjectid);
    out.println("</a><br>");
    out.print("\t      <span style=\"color: #666\">");
    out.print(subjecttitle);
    out.println("</span></span></td>");
    out.println("      <td nowrap align=\"right\" width=\"10\">&nbsp;</td>");
    out.print("      <td align=\"right\" nowrap valign=\"top\"><font class=\"CrossRefDate\">");
    out.print(date);
    out.print("<br>");
    out.print(author);
    out.println("</font></td>");
    out.println("      <td align=\"right\" width=\"7\" nowrap valign=\"middle\"><img src=\"/images/TimelineHor.gif\" width=\"7\" height=\"1\"></td>");
    out.println("      <td align=\"right\" bgcolor=\"#666666\" nowrap width=\"1\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td nowrap align=\"center\"  valign=\"middle\" width=\"7\" ><img src=\"/images/TimelineHor.gif\" width=\"7\" height=\"1\"></td>");
    out.println("      <td nowrap align=\"left\" valign=\"top\" width=\"58\">&nbsp;</td>");
    out.println("      <td nowrap align=\"center\" valign=\"middle\" width=\"10\">&nbsp;</td>");
    out.print("      <td nowrap width=\"261\"><a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(objecturl);
    out.print("\" class=\"CrossRefTitles\">");
    out.print(objectid);
    out.println("</a></td>");
    out.print("    </tr>");
  }

  /**
   * Gap row between entries. All nine cells are blank except the fifth, which is filled grey to
   * continue the vertical line.
   */
  public void writeDetailsRowSpacer(PrintWriter out) {
    out.println("<tr> ");
    out.println("      <td  align=\"right\" >&nbsp;</td>");
    out.println("      <td  align=\"right\" >&nbsp;</td>");
    out.println("      <td  align=\"right\" >&nbsp;</td>");
    out.println("      <td  align=\"right\" >&nbsp;</td>");
    out.println("      <td align=\"right\" bgcolor=\"#666666\" nowrap width=\"1\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td nowrap align=\"center\" valign=\"middle\" width=\"7\">&nbsp;</td>");
    out.println("      <td  align=\"left\" valign=\"top\" >&nbsp;</td>");
    out.println("      <td  align=\"left\" valign=\"top\" >&nbsp;</td>");
    out.println("      <td  align=\"left\" valign=\"top\" >&nbsp;</td>");
    out.print("    </tr>");
  }

  /**
   * Mirror of writeDetailsRowObject: the coloured link, grey title and rec input now belong to
   * objectid on the right, and the date and author move to the seventh cell. The parameter order
   * differs (color comes after objecturl), and every argument is a String, so swapped arguments
   * still compile.
   */
  public void writeDetailsRowSubject(PrintWriter out,  String target,  String subjecturl,  String subjectid,  String date,  String author,  String objecturl,  String color,  String objectid,  String objectitle) {
    out.println("<tr valign=\"top\"> ");
    out.print("      <td nowrap align=\"right\" width=\"226\" height=\"35\"><a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(subjecturl);
    out.print("\" class=\"CrossRefTitles\">");
    out.print(subjectid);
    out.println("</a></td>");
    out.println("      <td align=\"right\" width=\"10\" height=\"35\">&nbsp;</td>");
    // The third cell stays blank, because in this orientation the date sits in the seventh cell,
    // right of the line.
    out.println("      <td align=\"right\" width=\"58\" nowrap height=\"35\" valign=\"top\">&nbsp;</td>");
    out.println("      <td align=\"right\" width=\"7\" nowrap height=\"35\" valign=\"middle\"><img src=\"/images/TimelineHor.gif\" width=\"7\" height=\"1\"></td>");
    out.println("      <td align=\"right\" bgcolor=\"#666666\" nowrap width=\"1\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td nowrap align=\"center\" valign=\"middle\" width=\"7\" height=\"35\"><img src=\"/images/TimelineHor.gif\" width=\"7\" height=\"1\"></td>");
    out.print("      <td nowrap align=\"left\" valign=\"top\" height=\"35\" class=\"CrossRefDate\">");
    out.print(date);
    out.print("<br>");
    out.print(author);
    out.println("</td>");
    out.println("      <td nowrap align=\"center\" valign=\"top\" width=\"10\" height=\"35\">&nbsp;</td>");
    out.print("\t  <td nowrap width=\"261\" height=\"35\"><span class=\"CrossRefTitles\"><a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(objecturl);
    out.print("\" style=\"color: ");
    out.print(color);
    out.print("\" class=\"CrossRefTitles\">");
    out.print(objectid);
    out.println("</a><br>");
    out.print("\t      <span style=\"color: #666\">");
    out.print(objectitle);
    // objectid, not subjectid, is submitted as the rec value for this row.
    out.print("</span></span><input type=\"hidden\" name=\"rec\" value=\"");
    out.print(objectid);
    out.println("\"></td>");
    out.print("    </tr>");
  }

  /**
   * Closing row of the connector: a down-arrow centred over the same three middle columns as the
   * up-arrow written by writeDetailsView.
   */
  public void writeDetailsDownArrow(PrintWriter out) {
    out.println("<tr valign=\"top\"> ");
    out.println("      <td align=\"right\" height=\"2\" colspan=\"3\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td align=\"center\" height=\"2\" colspan=\"3\" valign=\"middle\" width=\"15\"><img src=\"/images/TimelineArrowdown.gif\" width=\"7\" height=\"4\"></td>");
    out.println("      <td nowrap align=\"left\" valign=\"top\" height=\"2\" colspan=\"3\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("    </tr>");
    out.print("    ");
  }

  /**
   * Closes the table, form and div opened by writeDetailsHiddens and writeDetails; call it once
   * per writeDetails.
   */
  public void writeDetailsClose(PrintWriter out) {
    out.println(" ");
    out.println("  </table>");
    out.println("</form>");
    out.println("</div>");
    out.print("");
  }

  /**
   * Header variant without the show-instructions link. It writes its own MapInsructions div
   * containing the i18n "None" text, then the i18n return-to-map markup, then a four-column bar
   * with the entry link, a blank third cell, and help and close icons.
   */
  public void writeEmptyHeader(PrintWriter out,  String target,  String entryurl,  String entryid,  String entrytitle) {
    out.println("");
    out.print("<div id=\"MapInsructions\" style=\"");
    out.print(i18n.core("xrefs_Instructions_style"));
    out.println("\"> ");
    out.print("  <table border=\"0\" cellpadding=\"0\"><tr><td class=\"CrossRefHeader\" align=\"center\" valign=\"middle\">");
    out.print(i18n.core("None"));
    out.println("</td></tr></table>");
    out.print("</div>");
    // The i18n value is inserted as markup, not as escaped text.
    out.print(i18n.core("xrefs_Return_to_Map_View_DIV"));
    out.println("");
    out.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");
    out.println("  <tr valign=\"top\"> ");
    out.println("    <td align=\"left\" colspan=\"4\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
    out.println("  </tr><tr valign=\"middle\"> ");
    out.println("    <td align=\"left\" width=\"16\" valign=\"middle\"><img src=\"/images/crossrefsmall.gif\" width=\"16\" height=\"16\" border=\"0\"></td>");
    out.print("    <td align=\"left\" class=\"CrossRefHeader\" nowrap valign=\"middle\">");
    out.print(i18n.core("xrefs_Cross_References"));
    // The bar's title is the i18n Cross References text, then a link showing entryid and
    // entrytitle separated by ": ".
    out.print("&nbsp;<a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(entryurl);
    out.print("\">");
    out.print(entryid);
    out.print(": ");
    out.print(entrytitle);
    out.println("</a></td>");
    out.println("     <td align=\"right\">&nbsp;</td>");
    out.print("    <td align=\"right\" valign=\"middle\" nowrap=\"nowrap\"><a ");
    // The helplinks message is written inside the opening a tag, so it must be attribute markup; a
    // '>' inside it would end the tag early.
    out.print(i18n.msg("@helplinks","xrefs_help_params"));
    out.println("><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"help\" name=\"help\" border=\"0\"></a><a href=\"javascript:closePanel()\"><img border=\"0\" src=\"/images/close.gif\" width=\"23\" height=\"18\"></a></td>");
    out.println("  </tr><tr valign=\"middle\"> ");
    out.println("    <td align=\"left\" colspan=\"4\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
    out.println("  </tr>");
    out.println("</table>");
    out.print("");
  }

  /**
   * Instructions panel whose text comes from the xrefs_instructions i18n key, written as markup.
   */
  public void writeInstructions(PrintWriter out) {
    out.println("");
    out.print("<div id=\"MapInsructions\" style=\"");
    out.print(i18n.core("xrefs_Instructions_style"));
    out.println("\"> ");
    out.println("  <table border=\"0\" cellpadding=\"0\">");
    out.println("    <tr>");
    out.println("      <td>");
    out.println("        <table border=\"0\" cellspacing=\"1\" cellpadding=\"2\">");
    out.println("          <tr> ");
    // Hides this MapInsructions div and shows the element named Instructions, the reverse of the
    // link writeHeader adds.
    out.print("            <td bgcolor=\"#FFFFFF\"><a class=\"CrossRefHeader\" href=\"#\" onClick=\"MM_showHideLayers('Instructions','','show','MapInsructions','','hide')\">");
    out.print(i18n.core("xrefs_Hide_Instructions"));
    out.println("<img style=\"position: absolute; right: 1px; top: 1px;\" border=\"0\" src=\"/images/close.gif\" width=\"23\" height=\"18\"></a></td>");
    out.println("          </tr><tr> ");
    out.print("            <td class=\"CrossRefSubHeader\">");
    out.print(i18n.core("xrefs_instructions"));
    out.println("</td>");
    out.println("          </tr>");
    out.println("        </table>");
    out.println("      </td>");
    out.println("    </tr>");
    out.println("  </table>");
    out.print("</div>");
  }

  /**
   * Normal header bar with the same layout as writeEmptyHeader's bar. Its third cell holds the
   * show-instructions link, and it writes no instructions div of its own; writeInstructions
   * provides that div.
   */
  public void writeHeader(PrintWriter out,  String target,  String entryurl,  String entryid,  String entrytitle) {
    out.print("");
    out.print(i18n.core("xrefs_Return_to_Map_View_DIV"));
    out.println("");
    out.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");
    out.println("  <tr valign=\"top\"> ");
    out.println("    <td align=\"left\" colspan=\"4\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
    out.println("  </tr><tr valign=\"middle\"> ");
    out.println("    <td align=\"left\" width=\"16\" valign=\"middle\"><img src=\"/images/crossrefsmall.gif\" width=\"16\" height=\"16\" border=\"0\"></td>");
    out.print("    <td align=\"left\" class=\"CrossRefHeader\" nowrap valign=\"middle\">");
    out.print(i18n.core("xrefs_Cross_References"));
    out.print("&nbsp;<a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(entryurl);
    out.print("\">");
    out.print(entryid);
    out.print(": ");
    out.print(entrytitle);
    out.println("</a></td>");
    // Shows MapInsructions and hides Instructions; its onClick is the opposite of the hide link in
    // writeInstructions.
    out.print("     <td align=\"right\"><a class=\"CrossRefHeader\"  href=\"#\" onClick=\"MM_showHideLayers('Instructions','','hide','MapInsructions','','show')\">");
    out.print(i18n.core("xrefs_Show_Instructions"));
    out.println("</a></td>");
    out.print("    <td align=\"right\" valign=\"middle\" nowrap=\"nowrap\"><a ");
    out.print(i18n.msg("@helplinks","xrefs_help_params"));
    out.println("><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"help\" name=\"help\" border=\"0\"></a><a href=\"javascript:closePanel()\"><img border=\"0\" src=\"/images/close.gif\" width=\"23\" height=\"18\"></a></td>");
    out.println("  </tr><tr valign=\"middle\"> ");
    out.println("    <td align=\"left\" colspan=\"4\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
    out.println("  </tr>");
    out.println("</table>");
    out.print("");
  }

  /**
   * Opens the ViewAll layer, with the same position and form as writeDetails but the fixed id
   * 'ViewAll'. It stays open until writeDetailsAllClose.
   */
  public void writeDetailsAll(PrintWriter out,  String target) {
    out.println("");
    out.println("<div id=\"ViewAll\" style=\"position:absolute; left:15px; top:45px; width:640px; height:33px; z-index:1; visibility: hidden\">");
    out.print("<form method=\"get\" action=\"/servlet/tsi.Traction\" target=\"");
    out.print(target);
    out.print("\">");
  }

  /**
   * Same center rec field as writeDetailsCenterHidden, sent first when this layer's form is
   * submitted.
   */
  public void writeDetailsAllCenterHidden(PrintWriter out,  String centerxref) {
    out.print("<input type=\"hidden\" name=\"rec\" value=\"");
    out.print(centerxref);
    out.print("\">");
  }

  /**
   * Like writeDetailsHiddens, but with no fullverb argument. The side columns here are 229px and
   * 11px wide instead of 226px and 10px.
   */
  public void writeDetailsAllHiddens(PrintWriter out,  String urlhiddens) {
    out.println("");
    out.print("  ");
    out.print(urlhiddens);
    out.println("");
    out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"640\">");
    out.println("    <tr> ");
    out.println("      <td align=\"right\" width=\"229\" height=\"2\">&nbsp;</td>");
    out.println("      <td align=\"right\" width=\"11\" height=\"2\"><img src=\"/images/transparentpixel.gif\" width=\"10\" height=\"1\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"5\"></td>");
    // The heading is literal text here rather than an i18n lookup.
    out.println("      <td align=\"center\" colspan=\"5\" valign=\"bottom\" height=\"2\" class=\"CrossRefHeader\" nowrap><font color=\"#666666\">View ");
    out.println("        All</font></td>");
    out.print("      <td align=\"center\" valign=\"top\" width=\"10\" height=\"1\"><img src=\"/images/transparentpixel.gif\" width=\"10\" height=\"1\"></td>");
  }

  /**
   * 259px blank cell, matching the narrower right-hand column of the ViewAll rows; it keeps the
   * header row open for writeDetailsAllView.
   */
  public void writeDetailsAllBlank(PrintWriter out) {
    out.println("");
    out.print("      <td nowrap align=\"center\" valign=\"middle\" width=\"259\" height=\"2\">&nbsp;</td>");
  }

  /**
   * Same button, rule and up-arrow rows as writeDetailsView, using the ViewAll layer's column
   * widths.
   */
  public void writeDetailsAllView(PrintWriter out) {
    out.println("");
    out.print("      <td nowrap align=\"right\" height=\"2\"><input style=\"");
    out.print(i18n.core("xrefs_View_Entries_button_style"));
    out.print("\" type=\"submit\" name=\"View Entries\" value=\"");
    out.print(i18n.core("xrefs_View_Entries_button_label"));
    out.println("\"></td>");
    out.println("    </tr><tr> ");
    out.println("      <td align=\"right\" height=\"1\" colspan=\"2\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td align=\"right\" bgcolor=\"#666666\" colspan=\"5\" height=\"1\" valign=\"top\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td align=\"right\" height=\"1\" colspan=\"2\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("    </tr><tr> ");
    out.println("      <td align=\"right\" colspan=\"3\" height=\"2\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"5\"></td>");
    out.println("      <td align=\"center\" colspan=\"3\" height=\"2\" valign=\"middle\"><img src=\"/images/TimelineArrowUp.gif\" width=\"7\" height=\"4\"></td>");
    out.println("      <td align=\"right\" colspan=\"3\" height=\"2\" valign=\"top\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"5\"></td>");
    out.print("    </tr>");
  }

  /**
   * Same as writeDetailsRowObject with the ViewAll widths, plus the verb in color in the seventh
   * cell, right of the line, because this layer is not tied to one verb.
   */
  public void writeDetailsAllRowObject(PrintWriter out,  String target,  String subjecturl,  String color,  String subjectid,  String subjecttitle,  String date,  String author,  String verb,  String objecturl,  String objectid) {
    out.println("<tr valign=\"top\"> ");
    out.print("\t  <td align=\"right\" width=\"229\"><span class=\"CrossRefTitles\"><a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(subjecturl);
    out.print("\" style=\"color: ");
    out.print(color);
    out.print("\" class=\"CrossRefTitles\">");
    out.print(subjectid);
    out.println("</a><br>");
    out.print("\t      <span style=\"color: #666\">");
    out.print(subjecttitle);
    out.print("</span></span><input type=\"hidden\" name=\"rec\" value=\"");
    out.print(subjectid);
    out.println("\"></td>");
    out.println("      <td nowrap align=\"right\" width=\"11\">&nbsp;</td>");
    out.print("      <td align=\"right\" nowrap valign=\"top\"><font class=\"CrossRefDate\">");
    out.print(date);
    out.print("<br>");
    out.print(author);
    out.println("</font></td>");
    out.println("      <td align=\"right\" width=\"7\" nowrap valign=\"middle\"><img src=\"/images/TimelineHor.gif\" width=\"7\" height=\"1\"></td>");
    out.println("      <td align=\"right\" bgcolor=\"#666666\" nowrap width=\"1\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td nowrap align=\"center\"  valign=\"middle\" width=\"7\" ><img src=\"/images/TimelineHor.gif\" width=\"7\" height=\"1\"></td>");
    // The verb sits on the opposite side of the line from the date and author, which are in the
    // third cell.
    out.print("      <td nowrap align=\"left\" valign=\"top\" width=\"58\"><font color=\"");
    out.print(color);
    out.print("\" class=\"CrossRefSubHeader\">");
    out.print(verb);
    out.println("</font></td>");
    out.println("      <td nowrap align=\"center\" valign=\"middle\" width=\"10\">&nbsp;</td>");
    out.print("      <td nowrap width=\"259\"><a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(objecturl);
    out.print("\" class=\"CrossRefTitles\">");
    out.print(objectid);
    out.println("</a></td>");
    out.print("    </tr>");
  }

  /**
   * Same nine-cell gap row as writeDetailsRowSpacer, keeping the grey fifth cell in line.
   */
  public void writeDetailsAllRowSpacer(PrintWriter out) {
    out.println("<tr> ");
    out.println("      <td  align=\"right\" >&nbsp;</td>");
    out.println("      <td  align=\"right\" >&nbsp;</td>");
    out.println("      <td  align=\"right\" >&nbsp;</td>");
    out.println("      <td  align=\"right\" >&nbsp;</td>");
    out.println("      <td align=\"right\" bgcolor=\"#666666\" nowrap width=\"1\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td nowrap align=\"center\" valign=\"middle\" width=\"7\">&nbsp;</td>");
    out.println("      <td  align=\"left\" valign=\"top\" >&nbsp;</td>");
    out.println("      <td  align=\"left\" valign=\"top\" >&nbsp;</td>");
    out.println("      <td  align=\"left\" valign=\"top\" >&nbsp;</td>");
    out.print("    </tr>");
  }

  /**
   * Mirror of writeDetailsAllRowObject: the coloured link, title and rec field belong to objectid
   * on the right, the verb goes in the third cell and the date in the seventh. The parameter order
   * differs from writeDetailsRowSubject, with color and verb directly after subjectid.
   */
  public void writeDetailsAllRowSubject(PrintWriter out,  String target,  String subjecturl,  String subjectid,  String color,  String verb,  String date,  String author,  String objecturl,  String objectid,  String objecttitle) {
    out.println("<tr valign=\"top\"> ");
    out.print("      <td nowrap align=\"right\" width=\"229\" height=\"35\"><a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(subjecturl);
    out.print("\" class=\"CrossRefTitles\">");
    out.print(subjectid);
    out.println("</a></td>");
    out.println("      <td align=\"right\" width=\"11\" height=\"35\">&nbsp;</td>");
    out.print("      <td align=\"right\" width=\"58\" nowrap height=\"35\" valign=\"top\"><font color=\"");
    out.print(color);
    out.print("\" class=\"CrossRefSubHeader\">");
    out.print(verb);
    out.println("</font></td>");
    out.println("      <td align=\"right\" width=\"7\" nowrap height=\"35\" valign=\"middle\"><img src=\"/images/TimelineHor.gif\" width=\"7\" height=\"1\"></td>");
    out.println("      <td align=\"right\" bgcolor=\"#666666\" nowrap width=\"1\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td nowrap align=\"center\" valign=\"middle\" width=\"7\" height=\"35\"><img src=\"/images/TimelineHor.gif\" width=\"7\" height=\"1\"></td>");
    out.print("      <td nowrap align=\"left\" valign=\"top\" height=\"35\" class=\"CrossRefDate\">");
    out.print(date);
    out.print("<br>");
    out.print(author);
    out.println("</td>");
    out.println("      <td nowrap align=\"center\" valign=\"top\" width=\"10\" height=\"35\">&nbsp;</td>");
    out.print("\t  <td nowrap width=\"259\" height=\"35\"><span class=\"CrossRefTitles\"><a target=\"");
    out.print(target);
    out.print("\" href=\"");
    out.print(objecturl);
    out.print("\" style=\"color: ");
    out.print(color);
    out.print("\" class=\"CrossRefTitles\">");
    out.print(objectid);
    out.println("</a><br>");
    out.print("\t      <span style=\"color: #666\">");
    out.print(objecttitle);
    // objectid is the rec value submitted for this row, as in writeDetailsRowSubject.
    out.print("</span></span><input type=\"hidden\" name=\"rec\" value=\"");
    out.print(objectid);
    out.println("\"></td>");
    out.print("    </tr>");
  }

  /**
   * Down-arrow row for the ViewAll layer, centred over the three middle columns like
   * writeDetailsDownArrow.
   */
  public void writeDetailsAllDownArrow(PrintWriter out) {
    out.println("<tr valign=\"top\"> ");
    out.println("      <td align=\"right\" height=\"2\" colspan=\"3\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("      <td align=\"center\" height=\"2\" colspan=\"3\" valign=\"middle\"><img src=\"/images/TimelineArrowdown.gif\" width=\"7\" height=\"4\"></td>");
    out.println("      <td nowrap align=\"left\" valign=\"top\" height=\"2\" colspan=\"3\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("    </tr>");
    out.print("    ");
  }

  /**
   * Closes the table, form and div opened by writeDetailsAllHiddens and writeDetailsAll.
   */
  public void writeDetailsAllClose(PrintWriter out) {
    out.println(" ");
    out.println("  </table>");
    out.println("   </form>");
    out.print("</div>");
  }

  /**
   * Last fragment: ends the body and the document. Anything written after it falls outside the
   * html element.
   */
  public void writeClose(PrintWriter out) {
    out.println("");
    out.println("</body>");
    out.println("</html>");
    out.print("");
  }

}
