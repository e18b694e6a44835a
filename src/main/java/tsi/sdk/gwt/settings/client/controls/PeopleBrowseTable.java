/*
 * Defines the user table columns on top of BrowseTable: a username link to the personal setup
 * page, full name, a mailto email link, a server admin check mark and the active column. Cell HTML
 * comes from the generated Templates, which escape their string arguments. The class also supplies
 * the values the base class reads: the sort key username, the view type, and the active toggle
 * method with its arguments.
 */
package tsi.sdk.gwt.settings.client.controls;

import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;

public class PeopleBrowseTable extends BrowseTable {
    public PeopleBrowseTable(Options options) {
        super(options.getString("styleName"), options.getOptions("export"));
    }

    /**
     * GWT.create supplies the generated template implementation; this one static instance serves
     * every table.
     */
    private static final PeopleBrowseTable.Templates templates = (PeopleBrowseTable.Templates) GWT.create(PeopleBrowseTable.Templates.class);

    @Override
    protected void addColumns() {
        this.addNameColumn();
        this.addFullNameColumn();
        this.addEmailColumn();
        this.addServerAdminColumn();
        this.addActiveColumn(i18n.core.ssetup_people_usertable_column_heading_active());
    }

    @Override
    protected void addNameColumn() {
        Column<Options, SafeHtml> nameColumn = new Column<Options, SafeHtml>(new SafeHtmlCell()) {
            @Override
            public SafeHtml getValue(Options user) {
                // A null row gives null instead of markup, as in the other columns here.
                if (user == null) {
                    return null;
                }
                String id = user.getString("id");
                String name = user.getString("username");
                // The id and username both go through the template, which escapes them, so a name
                // that contains markup shows as text.
                return PeopleBrowseTable.templates.username(id, name, i18n.core.ssetup_people_username_title_tip());
            }
        };
        nameColumn.setSortable(true);
        // setDataStoreName labels the column for sort events; here it equals both the username key
        // and getDefaultSortColumn.
        nameColumn.setDataStoreName("username");

        ColumnSortList sortList = this.table.getColumnSortList();
        // A limit of 1 keeps only the latest sorted column, and pushing this column makes username
        // the starting sort.
        sortList.setLimit(1);
        sortList.push(nameColumn);

        this.table.addColumn(nameColumn, i18n.core.ssetup_people_usertable_column_heading_username());
    }

    protected void addFullNameColumn() {
        this.addTextColumn(i18n.core.ssetup_people_usertable_column_heading_fullname(), "fullname");
    }

    protected void addEmailColumn() {
        Column<Options, SafeHtml> emailColumn = new Column<Options, SafeHtml>(new SafeHtmlCell()) {
            @Override
            public SafeHtml getValue(Options user) {
                if (user == null) {
                    return null;
                }
                String email = user.getString("email");
                // A null or empty email gives empty HTML instead of an empty mailto link.
                return email != null && email.length() > 0 ? PeopleBrowseTable.templates.email(email) : SafeHtmlUtils.fromSafeConstant("");
            }
        };
        emailColumn.setSortable(true);
        emailColumn.setDataStoreName("email");

        this.table.addColumn(emailColumn, i18n.core.ssetup_people_usertable_column_heading_email());
    }

    protected void addServerAdminColumn() {
        Column<Options, SafeHtml> adminColumn = new Column<Options, SafeHtml>(new SafeHtmlCell()) {
            @Override
            public SafeHtml getValue(Options user) {
                if (user == null) {
                    return null;
                }
                String serveradmin = user.getString("serveradmin");
                // Only the exact string "true" shows the check; any other value, including null or
                // "TRUE", shows nothing.
                return "true".equals(serveradmin) ? PeopleBrowseTable.templates.serverAdminCheck() : SafeHtmlUtils.fromSafeConstant("");
            }
        };
        adminColumn.setSortable(true);
        adminColumn.setDataStoreName("serveradmin");

        this.table.addColumn(adminColumn, i18n.core.ssetup_people_usertable_column_heading_serveradmin());
    }

    @Override
    public String getActiveToggleMethod() {
        return "toggleUserActive";
    }

    @Override
    public String[] getActiveToggleArgs(Options object, Boolean value) {
        // Example: id "7", username "ann" and value false give {"7", "ann", "false"}. value must
        // not be null, because the ternary unboxes it.
        return new String[] { object.getString("id"), object.getString("username"), value ? "true" : "false" };
    }

    @Override
    protected String getTableViewType() {
        return "usertable";
    }

    @Override
    public String getDefaultSortColumn() {
        return "username";
    }

    @Override
    public String getEmptyTableMessage() {
        return i18n.core.ssetup_people_usertable_no_records_message();
    }

    public interface Templates extends SafeHtmlTemplates {
        @SafeHtmlTemplates.Template("<a title=\"{2}\" href=\"/traction?handler=personalsetup&userid={0}\">{1}</a>")
        SafeHtml username(String userId, String userName, String titleTip);

        @SafeHtmlTemplates.Template("<a href=\"mailto:{0}\">{0}</a>")
        SafeHtml email(String address);

        @SafeHtmlTemplates.Template("<img width=\"11\" height=\"11\" border=\"0\" src=\"/images/modern/check_on_green.gif\">")
        SafeHtml serverAdminCheck();
    }
}
