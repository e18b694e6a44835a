/*
 * Defines the project table columns on top of BrowseTable: a name link to the project's admin
 * page, a display name text column and the active column. It supplies the base class with the
 * toggle method and its arguments, the view type and the default sort key, all based on the
 * project name.
 */
package tsi.sdk.gwt.settings.client.controls;

import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.URL;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.cellview.client.TextColumn;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;

public class ProjectBrowseTable extends BrowseTable {
    /**
     * Built once by GWT.create and shared by every instance.
     */
    private static final ProjectBrowseTable.Templates templates = (ProjectBrowseTable.Templates) GWT.create(ProjectBrowseTable.Templates.class);

    public ProjectBrowseTable(Options options) {
        super(options.getString("styleName"), options.getOptions("export"));
    }

    @Override
    protected void addColumns() {
        this.addNameColumn();
        this.addDisplayNameColumn();
        this.addActiveColumn(i18n.core.ssetup_projects_active_col_heading());
    }

    @Override
    protected void addNameColumn() {
        Column<Options, SafeHtml> nameColumn = new Column<Options, SafeHtml>(new SafeHtmlCell()) {
            @Override
            public SafeHtml getValue(Options project) {
                if (project == null) {
                    return null;
                }
                String name = project.getString("name");
                // The name is query-encoded for the link, and the template then escapes both
                // values; for example "a b&c" goes into the link as "a+b%26c", while the link text
                // shows the name itself.
                return ProjectBrowseTable.templates.name(URL.encodeQueryString(name), name, i18n.core.ssetup_people_username_title_tip());
            }
        };
        nameColumn.setSortable(true);
        nameColumn.setDataStoreName("name");

        ColumnSortList sortList = this.table.getColumnSortList();
        sortList.setLimit(1);
        // A limit of 1 keeps one sorted column, and pushing name makes it the starting sort.
        sortList.push(nameColumn);

        this.table.addColumn(nameColumn, i18n.core.ssetup_projects_name_col_heading());
    }

    protected void addDisplayNameColumn() {
        TextColumn<Options> displayNameColumn = new TextColumn<Options>() {
            @Override
            public String getValue(Options project) {
                if (project == null) {
                    return "";
                }
                // Falls back to name when displayname is absent; the column still sorts under the
                // displayname key.
                return project.getString("displayname", project.getString("name"));
            }
        };
        displayNameColumn.setSortable(true);
        displayNameColumn.setDataStoreName("displayname");

        this.table.addColumn(displayNameColumn, i18n.core.ssetup_projects_displayname_col_heading());
    }

    @Override
    public String getActiveToggleMethod() {
        return "toggleProjectActive";
    }

    @Override
    public String[] getActiveToggleArgs(Options object, Boolean value) {
        // Example: project "docs" switched to active gives {"docs", "true"}; value must not be
        // null, because the ternary unboxes it.
        return new String[] { object.getString("name"), value ? "true" : "false" };
    }

    @Override
    public String getTableViewType() {
        return "projecttable";
    }

    @Override
    public String getDefaultSortColumn() {
        return "name";
    }

    @Override
    public String getEmptyTableMessage() {
        return i18n.core.ssetup_projects_projecttable_no_records_message();
    }

    public interface Templates extends SafeHtmlTemplates {
        @SafeHtmlTemplates.Template("<a title=\"{2}\" href=\"/traction?handler=admin&proj={0}\">{1}</a>")
        SafeHtml name(String encodedName, String name, String titleTip);
    }
}
