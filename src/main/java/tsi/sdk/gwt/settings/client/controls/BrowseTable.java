/*
 * Base for paged, sortable, filterable tables of JSON records loaded from the server. A range
 * change on the table calls update. Update sends the visible range, the inactive flag, the filter
 * text and the sort column to the server, then writes the returned records back at the range
 * start. Filter changes, the inactive checkbox and reset all restart the table at its first page.
 * Subclasses supply the columns and request details. The optional active checkbox column posts
 * each toggle to a subclass-named method and records the changed row ids in modified, which the
 * row styles use.
 */
package tsi.sdk.gwt.settings.client.controls;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.Response;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.cellview.client.RowStyles;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.NoSelectionModel;
import com.google.gwt.view.client.ProvidesKey;
import com.google.gwt.view.client.Range;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.JsonSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.RestService;
import com.bralatix.gwt.traction.client.ui.TractionHeaderBuilder;

import java.util.ArrayList;

public abstract class BrowseTable extends Composite implements FilterControl.Handler
{
    /**
     * Overrides the cell table style so its rules load from CellTable.css in this package instead
     * of the default stylesheet.
     */
    public interface CssResources extends CellTable.Resources
    {
        @Override
        @ClientBundle.Source("tsi/sdk/gwt/settings/client/controls/CellTable.css")
        CssStyle cellTableStyle();
    }

    /**
     * Class names in the stylesheet are taken with the gwt-CellTable prefix when the style is
     * imported.
     */
    @CssResource.ImportedWithPrefix("gwt-CellTable")
    public interface CssStyle extends CellTable.Style
    {
        public static final String DEFAULT_CSS = "tsi/sdk/gwt/settings/client/controls/CellTable.css";
    }

    /**
     * Keys rows by their "id" string, so the table and the checkbox cell's pending view data
     * follow a record by id rather than by row position. It must be declared before table, whose
     * initializer reads it.
     */
    protected ProvidesKey<Options> idAsKey = new ProvidesKey<Options>() {
        @Override
        public Object getKey(Options item)
        {
            return item != null ? item.getString("id") : null;
        }
    };

    /**
     * Holds HTML and CSV export links built from the "toHtml" and "toCsv" options. When neither is
     * given, initWidget is never called. That is why setStyleName and addIfEnabled both check
     * enabled before touching the widget.
     */
    protected static final class ExportLinks extends Composite
    {
        // True if at least one export link is present.
        private final boolean enabled;

        private final Anchor htmlLink = new Anchor();
        private final Anchor csvLink  = new Anchor();

        ExportLinks(Options options)
        {
            // A null argument is treated as an empty option set, which yields a disabled instance
            // with no links.
            if (options == null)
            {
                options = new Options();
            }
            FlowPanel container = new FlowPanel();
            String labelText = options.getString("label");
            if (labelText != null)
            {
                container.add(new InlineHTML(labelText + " "));
            }
            // Collected in a local variable because the final field can be assigned only once,
            // after both link checks.
            boolean enabled = false;
            String toHtmlUrl = options.getString("toHtml");
            if (toHtmlUrl != null)
            {
                htmlLink.setHref(toHtmlUrl);
                htmlLink.setText(i18n.core.HTML());
                // Opens the export in a new browser window or tab, so the table page stays open.
                htmlLink.setTarget("_blank");
                container.add(htmlLink);
                enabled = true;
            }
            String toCsvUrl = options.getString("toCsv");
            if (toCsvUrl != null)
            {
                csvLink.setHref(toCsvUrl);
                csvLink.setText(i18n.core.CSV());
                csvLink.setTarget("_blank");
                container.add(csvLink);
                enabled = true;
            }
            this.enabled = enabled;
            if (enabled)
            {
                initWidget(container);
            }
        }

        @Override
        public void setStyleName(String styleName)
        {
            // Skipped when disabled, since the uninitialized Composite has no element to style.
            if (enabled)
            {
                super.setStyleName(styleName);
                htmlLink.setStyleName(styleName + "LinkHtml");
                csvLink.setStyleName(styleName + "LinkCsv");
            }
        }

        public void addIfEnabled(FlowPanel container)
        {
            if (enabled)
            {
                container.add(this);
            }
        }
    }

    protected SetupPager pager = new SetupPager();
    /**
     * Shows 15 rows per page with the custom stylesheet and uses idAsKey to key rows.
     */
    protected CellTable<Options> table =
        new CellTable<Options>(
                15,
                GWT.<CssResources>create(CssResources.class),
                idAsKey);
    protected CheckBox inactive = new CheckBox(i18n.core.Show_Inactive());
    protected FilterControl filter = new FilterControl(this);
    protected Label empty = new Label();
    /**
     * Ids of rows whose active flag was changed successfully. Entries are only added, and the same
     * id can appear more than once.
     */
    protected ArrayList<String> modified = new ArrayList<String>();
    protected ExportLinks exportLinks;

    public BrowseTable(String styleName, Options exportOptions)
    {
        if (styleName == null)
        {
            styleName = "setupBrowse";
        }

        RegionAwarePanel container = new RegionAwarePanel();

        exportLinks = new ExportLinks(exportOptions);

        // The header builder must be set before columns are added.
        table.setHeaderBuilder(new TractionHeaderBuilder<Options>(table));

        addColumns();

        // Adding the table to the provider triggers an immediate range change and update, so
        // getTableViewType and getDefaultSortColumn are called while this constructor is still
        // running.
        addDataProvider();

        bindEvents();

        // A header click updates the sort list and fires a range change, so sorting is done by the
        // server through update rather than in the browser.
        table.addColumnSortHandler(new ColumnSortEvent.AsyncHandler(table));

        table.setSelectionModel(new NoSelectionModel<Options>());

        table.setRowStyles(new RowStyles<Options>() {
            @Override
            public String getStyleNames(Options project, int rowIndex)
            {
                if (project == null)
                {
                    return null;
                }

                String ret = null;
                // Example: a record with "active" set to "" whose id is in modified gets the
                // styles "inactive modified"; a checked, unmodified record gets null.
                ret = addStyleName(ret, "inactive",
                        !"checked".equals(project.getString("active")));
                ret = addStyleName(ret, "modified",
                        modified.contains(project.getString("id")));

                return ret;
            }
        });
 
        // The empty message is fetched from the subclass and shown whenever the server returns no
        // rows.
        empty.setText(getEmptyTableMessage());
        table.setEmptyTableWidget(empty);

        addControls(container);

        // initWidget must precede setStyleName, because the overridden setStyleName styles the
        // wrapped container.
        initWidget(container);
        setStyleName(styleName);
    }

    /**
     * The call order sets the on-screen order: pager, export links, filter, table and then the
     * inactive checkbox. Subclasses can override any single add method.
     */
    protected void addControls(FlowPanel container)
    {
        addPager(container);
        addExport(container);
        addFilter(container);
        addTable(container);
        addInactive(container);
    }

    protected void addExport(FlowPanel container)
    {
        exportLinks.addIfEnabled(container);
    }

    protected void addPager(FlowPanel container)
    {
        pager.setDisplay(table);
        container.add(pager);
    }

    protected void addFilter(FlowPanel container)
    {
        container.add(filter);
    }

    protected void addTable(FlowPanel container)
    {
        container.add(table);
    }

    protected void addInactive(FlowPanel container)
    {
        container.add(inactive);
    }

    /**
     * Appends styleName to a space-separated list only when add is true. Example: (null,
     * "inactive", true) gives "inactive", and then ("inactive", "modified", true) gives "inactive
     * modified". With add false, styles comes back unchanged, even when it is null.
     */
    protected String addStyleName(String styles, String styleName, boolean add)
    {
        if (add)
        {
            if (styles == null)
            {
                styles = styleName;
            }
            else
            {
                styles += " " + styleName;
            }
        }
        return styles;
    }

    @Override
    public void setStyleName(String styleName)
    {
        // Sub-part names come from the base name; for example "setupBrowse" gives
        // "setupBrowsePager", "setupBrowseTable" and "setupBrowseEmpty".
        super.setStyleName(styleName);
        pager.setStyleName(styleName + "Pager");
        exportLinks.setStyleName(styleName + "ExportLinks");
        filter.setStyleName(styleName + "Filter");
        table.setStyleName(styleName + "Table");
        inactive.setStyleName(styleName + "Inactive");
        empty.setStyleName(styleName + "Empty");
    }

    @Override
    public void onFilterChange(FilterControl filter)
    {
        // Jumps back to the first page and keeps the page size. The explicit update below fetches
        // new data even when the range was already at the start and so fires no range change.
        table.setVisibleRange(
                0,
                table.getPageSize());
        update(table);
    }

    protected void bindEvents()
    {
        inactive.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
            @Override
            public void onValueChange(ValueChangeEvent<Boolean> event)
            {
                // A new inactive setting changes which records match, so the table restarts from
                // the first page.
                reset();
            }
        });
    }

    protected void addDataProvider()
    {
        AsyncDataProvider<Options> dataProvider = new AsyncDataProvider<Options>() {
            @Override
            protected void onRangeChanged(HasData<Options> display)
            {
                BrowseTable.this.update(display);
            }
        };
        dataProvider.addDataDisplay(table);
    }

    protected abstract void addColumns();
    protected abstract void addNameColumn();
    protected abstract String getActiveToggleMethod();
    protected abstract String[] getActiveToggleArgs(Options object, Boolean value);
    protected abstract String getTableViewType();
    protected abstract String getDefaultSortColumn();
    protected abstract String getEmptyTableMessage();

    /**
     * Reads the page's global browserid value, which is sent with each active-toggle post.
     */
    private final native String getBrowserId()
    /*-{
        return $wnd.browserid;
    }-*/;

    /**
     * The key does two jobs: it names the record field to show, with "" when the field is missing,
     * and it is sent as the "sort" parameter when this column is sorted.
     */
    protected void addTextColumn(String heading, final String key)
    {
        TextColumn<Options> column = new TextColumn<Options>() {
            @Override
            public String getValue(Options json)
            {
                if (json == null)
                {
                    return "";
                }
                else
                {
                    return json.getString(key, "");
                }
            }
        };
        column.setSortable(true);
        column.setDataStoreName(key);
        table.addColumn(column, heading);
    }

    protected void addActiveColumn(String title)
    {
        final CheckboxCell checkboxCell = new CheckboxCell();
        // A row counts as active only when its "active" field is exactly "checked"; any other
        // value, or no record, shows an unchecked box.
        Column<Options, Boolean> activeColumn = new Column<Options, Boolean>((Cell) checkboxCell) {
            @Override
            public Boolean getValue(Options project)
            {
                if (project == null)
                {
                    return false;
                }
                return "checked".equals(project.getString("active"));
            }
        };
        activeColumn.setFieldUpdater(
                new FieldUpdater<Options, Boolean>() {
            @Override
            public void update(final int index, final Options object, Boolean value)
            {
                // The key is captured now so the callback can clear the checkbox's pending view
                // data for this row after the server replies.
                final Object key = idAsKey.getKey(object);
                String method = getActiveToggleMethod();
                String[] args = getActiveToggleArgs(object, value);
                // Posts the subclass's method and arguments to the server, and the reply decides
                // whether the new checkbox state is kept.
                RestService.ajaxRpcPost(method, args, getBrowserId(),
                        new JsonSuccessCallback() {
                    @Override
                    public void onJsonReceived(Request request, Response response, Options json)
                    {
                        boolean success = json.getBoolean("success");
                        if (success)
                        {
                            // Clearing the view data makes the cell render from the record again,
                            // which now holds the server's "active" value as "checked" or "".
                            checkboxCell.clearViewData(key);
                            modified.add(object.getString("id"));
                            String active = json.getBoolean("active") ? "checked" : "";
                            object.setString("active", active);
                            table.redrawRow(index);
                        }
                        else
                        {
                            // A failure with an error message goes through onError, which reverts
                            // the box and then runs the inherited error handling. A failure
                            // without a message only reverts the box.
                            String error = json.getString("error");
                            if (error != null)
                            {
                                onError(request, new Throwable(error));
                            }
                            else
                            {
                                resetOnError();
                            }
                        }
                    }
                    @Override
                    public void onError(Request request, Throwable exception)
                    {
                        resetOnError();
                        super.onError(request, exception);
                    }
                    // Drops the clicked state and redraws the row, so the checkbox shows the
                    // record's unchanged value again.
                    public void resetOnError()
                    {
                        checkboxCell.clearViewData(key);
                        table.redrawRow(index);
                    }
                });
            }
        });
        activeColumn.setSortable(true);
        activeColumn.setDataStoreName("active");
        table.addColumn(activeColumn, title);
    }

    @Override
    public void onBrowserEvent(Event event)
    {
        super.onBrowserEvent(event);
    }

    public void reset()
    {
        // Example: while rows 30 to 44 are shown, the range becomes start 0 and length 15. Passing
        // true forces a range change even when the range is unchanged, so the provider always
        // refetches.
        int length = table.getVisibleRange().getLength();
        Range reset = new Range(0, length);
        table.setVisibleRangeAndClearData(reset, true);
    }

    protected void update(HasData<Options> display)
    {
        // Example: on page 3 with 15 rows per page this sends startIndex 30 and numResults 15,
        // with inactive as "t" or "f".
        final Range range = display.getVisibleRange();
        ViewState state = RestService.getViewStateForRequest(getTableViewType());
        state.setParameter("startIndex", String.valueOf(range.getStart()));
        state.setParameter("numResults", String.valueOf(range.getLength()));
        state.setParameter("inactive", inactive.getValue() ? "t" : "f");
        state.setParameter("filter", filter.getValue());
        ColumnSortList sortList = table.getColumnSortList();
        // Only the first sort entry is sent, as the column's data store name. With no header
        // sorted yet, the subclass's default column is used in ascending order.
        if (sortList.size() > 0)
        {
            ColumnSortList.ColumnSortInfo info = sortList.get(0);
            state.setParameter("sort", info.getColumn().getDataStoreName());
            state.setParameter("direction", info.isAscending() ? "asc" : "desc");
        }
        else
        {
            state.setParameter("sort", getDefaultSortColumn());
            state.setParameter("direction", "asc");
        }

        RestService.get(state, new JsonSuccessCallback() {
            @Override
            public void onJsonReceived(Request request, Response response, Options json)
            {
                ArrayList<Options> records = json.getOptionsList("records");
                // Passing true marks the total as exact, so the pager can show the last page and
                // the full count.
                table.setRowCount((int)json.getNumber("totalRecords"), true);
                // Rows are written at the requested start, so they land on the page that asked for
                // them.
                table.setRowData(range.getStart(), records);
            }
        });
    }
}
