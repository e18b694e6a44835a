/*
 * A GWT pager widget that shows a start–end-of-total summary, first/previous/next/last buttons and
 * a rows-per-page dropdown, all driving the paging methods inherited from AbstractPager. The
 * constructor creates the widgets, lets addPageSize fill the dropdown and place it inside
 * localized text, wires handlers in bindEvents, then calls initWidget. Each range or row-count
 * change on the attached display refreshes the summary text and the buttons' enabled state.
 */
package tsi.sdk.gwt.settings.client.controls;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.cellview.client.AbstractPager;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.view.client.HasRows;
import com.google.gwt.view.client.Range;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.tractionsoftware.gwt.user.client.ui.SingleListBox;

public class SetupPager extends AbstractPager {

  public static final int DEFAULT_PAGE_SIZE = 15;
  /**
   * Localized text whose {startRecord}, {endRecord} and {totalRecords} placeholders are filled in
   * by updateRangeDisplay(int, int, int).
   */
  private String rangeDisplayTemplate;

  private InlineLabel rangeDisplay;
  private Button first;
  private Button prev;
  private Button next;
  private Button last;
  private FlowPanel pagesizeContainer;
  private SingleListBox pagesize;

  public SetupPager() {
    rangeDisplayTemplate = i18n.core.ssetup_people_paginator_summary();
    rangeDisplay = new InlineLabel();
    // Button takes its caption as HTML here, so the entities render as angle brackets with a
    // non-breaking space before the label.
    first = new Button("&lt;&lt;&nbsp;" + i18n.core.ssetup_people_paginator_controls_first_link_text());
    prev = new Button("&lt;&nbsp;" + i18n.core.ssetup_people_paginator_controls_previous_link_text());
    next = new Button(i18n.core.ssetup_people_paginator_controls_next_link_text() + "&nbsp;&gt;");
    last = new Button(i18n.core.ssetup_people_paginator_controls_last_link_text() + "&nbsp;&gt;&gt;");
    pagesizeContainer = new FlowPanel();
    pagesize = new SingleListBox();

    // build the panel
    FlowPanel container = new FlowPanel();
    container.add(rangeDisplay);
    container.add(first);
    container.add(prev);
    container.add(next);
    container.add(last);
    addPageSize(container);
    bindEvents();
    initWidget(container);
  }

  @Override
  public void setStyleName(String style) {
    super.setStyleName(style);
    // Child styles are derived from the one base name, e.g. "pager" gives "pagerRange",
    // "pagerFirst", "pagerSize" and so on.
    rangeDisplay.setStyleName(style + "Range");
    first.setStyleName(style + "First");
    prev.setStyleName(style + "Prev");
    next.setStyleName(style + "Next");
    last.setStyleName(style + "Last");
    pagesizeContainer.setStyleName(style + "PageSize");
    pagesize.setStyleName(style + "Size");
  }

  protected void addPageSize(FlowPanel container) {

    // add the page size options
    String[] sizes = new String[] {
        "5", "10", "15", "20", "25", "50", "100", "250", "500", "1000", "2500", "5000"
    };

    for (String size : sizes) {
      pagesize.addItem(size);
    }

    // load the current value
    int selected = getPageSize();
    // During construction no display is attached yet, so AbstractPager reports -1 and the dropdown
    // falls back to 15.
    if (selected == -1) {
      selected = DEFAULT_PAGE_SIZE;
      setPageSize(selected);
    }

    // Selection matches on the item's text, so only sizes that appear in the list above can be
    // shown as selected.
    GwtUtil.setSelectedValue(this.pagesize, String.valueOf(selected));

    // get the template text
    String pagerTemplate = i18n.core.ssetup_people_paginator_controls_template();

    // parse the string into pieces
    String[] parts = pagerTemplate.split("\\{RowsPerPageDropdown\\}");
    // The dropdown is added only when the placeholder splits the template into exactly two pieces;
    // since split drops trailing empty strings, a placeholder at the very end yields one piece and
    // no dropdown.
    if (parts.length == 2) {

      String before = parts[0];
      // Other placeholders are cut away, e.g. "{A} Show {RowsPerPageDropdown} rows {B}" leaves "
      // Show " before and " rows " after the dropdown.
      int closeBrace = before.lastIndexOf('}');
      if ((closeBrace != -1) && (closeBrace < before.length())) {
        before = before.substring(closeBrace + 1);
      }

      String after = parts[1];
      int openBrace = after.indexOf('{');
      if (openBrace != -1) {
        after = after.substring(0, openBrace);
      }

      pagesizeContainer.add(new InlineLabel(before));
      pagesizeContainer.add(pagesize);
      pagesizeContainer.add(new InlineLabel(after));

      container.add(pagesizeContainer);
    }
  }

  protected void bindEvents() {

    first.addClickHandler(new ClickHandler() {

      public void onClick(ClickEvent event) {
        firstPage();
      }
    });

    prev.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        previousPage();
      }
    });

    next.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        nextPage();
      }
    });

    last.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        lastPage();
      }
    });

    pagesize.addChangeHandler(new ChangeHandler() {

      public void onChange(ChangeEvent event) {

        // Text that does not parse as an integer falls back to the default page size of 15.
        setPageSize(NativeTypeConversion.string2int(GwtUtil.getSelectedValue(pagesize), DEFAULT_PAGE_SIZE));
      }
    });
  }

  @Override
  public void setDisplay(HasRows display) {

    // All four buttons are enabled when a display is attached and disabled when it is removed,
    // before the superclass takes over.
    boolean enabled = (display != null);
    setNextPageButtonsEnabled(enabled);
    setPrevPageButtonsEnabled(enabled);

    super.setDisplay(display);
  }

  @Override
  protected void onRangeOrRowCountChanged() {

    HasRows display = getDisplay();
    updateRangeDisplay();
    setPrevPageButtonsEnabled(hasPreviousPage());

    // When the row count is exact and the range is not limited, next and last keep whatever state
    // they already had.
    if (isRangeLimited() || !display.isRowCountExact()) {
      setNextPageButtonsEnabled(hasNextPage());
    }
  }

  private void setPrevPageButtonsEnabled(boolean enabled) {
    GwtUtil.setEnabled(first, enabled);
    GwtUtil.setEnabled(prev, enabled);
  }

  private void setNextPageButtonsEnabled(boolean enabled) {
    GwtUtil.setEnabled(next, enabled);
    GwtUtil.setEnabled(last, enabled);
  }

  protected void updateRangeDisplay() {

    HasRows display = getDisplay();
    Range range = display.getVisibleRange();

    // the start is zero based, so it needs to be adjusted for display
    int pageStart = range.getStart() + 1;

    // the length of the visible range
    int pageSize = range.getLength();

    // get the total record size
    int dataSize = display.getRowCount();

    // the end index is start + pageSize - 1, capped at the total and never below the start
    int endIndex = Math.min(dataSize, pageStart + pageSize - 1);
    // With start 0, length 15 and 0 rows the result is 1 to 1 of 0; with start 30, length 15 and
    // 40 rows it is 31 to 40 of 40.
    endIndex = Math.max(pageStart, endIndex);

    updateRangeDisplay(pageStart, endIndex, dataSize);
  }

  protected void updateRangeDisplay(int start, int end, int total) {

    String msg = rangeDisplayTemplate;

    // String.replace substitutes every occurrence of each placeholder, not just the first.
    msg = msg.replace("{startRecord}", String.valueOf(start));
    msg = msg.replace("{endRecord}", String.valueOf(end));
    msg = msg.replace("{totalRecords}", String.valueOf(total));

    rangeDisplay.setText(msg);
  }
}
