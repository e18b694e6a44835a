package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.Section;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Renderer that handles a single section, typically made up of a title and content.
 * 
 * Sections are laid out in rows; each section has a width of 1, 2 or 4 and a row
 * holds at most a total width of 4.
 */
public class SectionRenderer extends ViewRenderer<FlowPanel> {
  /**
   * Current row and the width already used in it; the state persists across render calls so
   * consecutive sections share rows.
   */
  private FlowPanel cur;
  private int curwidth;

  protected Section createSection() {
    return new Section();
  }

  @Override
  public FlowPanel render(ViewRequest request, ViewData view, Panel container) {
    // A section without title and without content is not rendered.
    boolean showtitle = view.getPropertyBoolean("showtitle", true);

    String entriesDisplay = view.getOutput();
    if (!showtitle && (entriesDisplay == null || "".equals(entriesDisplay.trim()))) {
      return null;
    }

    FlowPanel ret = null;

    if (view.getPropertyBoolean("reset", false)) {
      cur = null;
    }

    // Default width is 4 (full row); unsupported widths fall back to 2 (half a row).
    int width = view.getPropertyInt("width", 4);
    // For example, width 3 becomes 2 and width 0 becomes 2.
    if (width != 1 && width != 2 && width != 4) width = 2;

    // The first section after a reset starts a row with curwidth 0, so the check below adds to it
    // instead of opening a second row.
    if (cur == null) {
      cur = newRow(width);
      curwidth = 0;
      ret = cur;
    }

    // For example, with 2 already used, a width-4 section opens a new row, while a width-2 section
    // fills the current one to 4.
    if (width + curwidth > 4) {
      cur = newRow(width);
      curwidth = width;
      ret = cur; // new row
    } else {
      curwidth += width;
    }

    Section sect = createSection();

    sect.render(view);

    // The cell is the first in its row exactly when the used width equals this section's width.
    FlowPanel cell = newCell(curwidth == width, width);
    cell.add(sect);

    cur.add(cell);

    return ret; // null, unless a new row has been started
  }

  private static final FlowPanel newRow(int width) {
    FlowPanel ret = new FlowPanel();
    ret.addStyleName("sect-row");
    // Rows are styled by the width of the section that opened them, even if later sections differ.
    if (width < 4) {
      ret.addStyleName("row-split");
      ret.addStyleName("yui-g");
    } else {
      ret.addStyleName("row-full");
    }
    return ret;
  }

  private static final FlowPanel newCell(boolean first, int width) {
    FlowPanel ret = new FlowPanel();
    ret.addStyleName("yui-u");
    ret.addStyleName("sect-container");
    if (first) ret.addStyleName("first");

    switch(width) {
    case 1: ret.addStyleName("width-small"); break;
    case 2: ret.addStyleName("width-middle"); break;
    case 4: ret.addStyleName("width-large"); break;
    }
    return ret;
  }
}
