/*
 * Builds a user table with no extra controls and an added group column. Its rows come only from
 * addRow through a local list provider; the inherited update override does nothing.
 */
package tsi.sdk.gwt.settings.client.controls;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.ListDataProvider;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;

public class NewUserBrowseTable extends PeopleBrowseTable {
    private ListDataProvider<Options> data;

    public NewUserBrowseTable() {
        super(new Options());
    }

    @Override
    protected void addControls(FlowPanel container) {
        addTable(container);
    }

    @Override
    protected void addColumns() {
        addNameColumn();
        addFullNameColumn();
        addEmailColumn();
        addGroupColumn();
        // Columns appear in call order, so group sits between email and the server admin check.
        addServerAdminColumn();
        addActiveColumn(i18n.core.ssetup_people_usertable_column_heading_active());
    }

    protected void addGroupColumn() {
        addTextColumn(i18n.core.ssetup_people_usertable_column_heading_group(), "group");
    }

    /**
     * Needs addDataProvider to have run first, since data starts null.
     */
    public void addRow(Options options) {
        this.data.getList().add(options);
    }

    @Override
    protected void addDataProvider() {
        this.data = new ListDataProvider();
        this.data.addDataDisplay(this.table);
    }

    @Override
    protected void update(HasData<Options> display) {
    }
}
