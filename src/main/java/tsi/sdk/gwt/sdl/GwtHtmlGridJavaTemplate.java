/*
 * Generates Java source statements that fill one cell of a GWT grid widget held in the variable
 * named by parent. print writes a setHTML call for the cell at row and col, then optional column
 * span, row span, cell style and row style calls, each only when its value is non-null.
 */
package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.util.JavaUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Objects;

public final class GwtHtmlGridJavaTemplate {

  /**
   * Each format starts with the shared indent, and {0} is always the parent variable.
   */
  private static final String SET_HTML_LINE_FORMAT = GwtInnerHtml.INDENT_SPACES + "{0}.setHTML({1},{2},\"{3}\");";
  private static final String ROWSPAN_LINE_FORMAT = GwtInnerHtml.INDENT_SPACES + "{0}.getFlexCellFormatter().setRowSpan({1},{2},{3});";
  private static final String COLSPAN_LINE_FORMAT = GwtInnerHtml.INDENT_SPACES + "{0}.getFlexCellFormatter().setColSpan({1},{2},{3});";
  private static final String TD_CLASS_LINE_FORMAT = GwtInnerHtml.INDENT_SPACES + "{0}.getCellFormatter().addStyleName({1},{2},\"{3}\");";
  private static final String TR_CLASS_LINE_FORMAT = GwtInnerHtml.INDENT_SPACES + "{0}.getRowFormatter().addStyleName({1},\"{2}\");";
  
  /**
   * These hold Java source text, not numbers, so each value is spliced into the output unchanged.
   */
  private final String parent, row, col, colSpan, rowSpan, trClass, tdClass;

  private GwtHtmlGridJavaTemplate(String parent, String row, String col, String rowSpan, String colSpan, String trClass, String tdClass) {
    this.parent = parent;
    this.row = row;
    this.col = col;
    this.rowSpan = rowSpan;
    this.colSpan = colSpan;
    this.trClass = trClass;
    this.tdClass = tdClass;
  }
  
  public static final GwtHtmlGridJavaTemplate getInstance(String parent, String row, String col, String rowSpan, String colSpan, String trClass, String tdClass) {
    // Only parent is checked; any other argument may be null, and a null span or class skips its
    // statement.
    Objects.requireNonNull(parent, "parent");
    return new GwtHtmlGridJavaTemplate(parent, row, col, rowSpan, colSpan, trClass, tdClass);
  }
  
  public final void print(PrintWriter out, String text) {
        // Example: parent "x0", row "1", col "2", colSpan "3" prints x0.setHTML(1,2,"...")
        // followed by x0.getFlexCellFormatter().setColSpan(1,2,3).
        out.print(MessageFormat.format(SET_HTML_LINE_FORMAT, parent, row, col, GwtJavaUtil.getGwtJavaJavascriptLiteral(text)));
        if (colSpan != null) {
          out.print(MessageFormat.format(COLSPAN_LINE_FORMAT, parent, row, col, colSpan));
          out.println();
        }
        if (rowSpan != null) {
          out.print(MessageFormat.format(ROWSPAN_LINE_FORMAT, parent, row, col, rowSpan));
          out.println();
        }
        if (tdClass != null) {
          out.print(MessageFormat.format(TD_CLASS_LINE_FORMAT, parent, row, col, JavaUtil.getStringLiteral(tdClass)));
          out.println();
        }
        // The row style uses only the row index, so every print call that has a trClass adds it to
        // that row again.
        if (trClass != null) {
          out.print(MessageFormat.format(TR_CLASS_LINE_FORMAT, parent, row, JavaUtil.getStringLiteral(trClass)));
          out.println();
        }
  }
}
