/*
 * Builds a project table with no extra controls and an added template column. Its rows come only
 * from callers through addRow into a local list provider; the inherited update override does
 * nothing.
 */
package tsi.sdk.gwt.settings.client.controls;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.ListDataProvider;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;

public class NewProjectBrowseTable extends ProjectBrowseTable {
    private ListDataProvider<Options> data;

    public NewProjectBrowseTable() {
        super(new Options());
    }

    @Override
    protected void addControls(FlowPanel container) {
        addTable(container);
    }

    @Override
    protected void addColumns() {
        addNameColumn();
        addDisplayNameColumn();
        addActiveColumn(i18n.core.ssetup_projects_active_col_heading());
        this.addTemplateColumn();
    }

    protected void addTemplateColumn() {
        addTextColumn(i18n.core.ssetup_projects_settings_source_col_heading(), "template");
    }

    /**
     * Needs addDataProvider to have run first, since data starts null; the provider then shows the
     * added row in the table.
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
