/*
 * Table configuration for classic columns: keeps its own copies of the column list and of every
 * label name those columns claimed. belongsToColumnLabelNameBucket lets a column without
 * configured labels skip labels that other columns show.
 */
package com.bralatix.sectiontable;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.props.GetProperty;

import java.util.ArrayList;
import java.util.List;

public class ClassicSectionTableConfig extends SectionTableConfig {

    private final ArrayList<LabelName> columnLabels;
    private final ArrayList<ClassicSectionTableColumn> columns;

    public ClassicSectionTableConfig(final Context context, GetProperty properties, GetProperty rendererConfig, Exception configError,
            List<ClassicSectionTableColumn> columns, List<LabelName> columnLabels) {
        super(context, properties, rendererConfig, configError);
        this.columns = new ArrayList<ClassicSectionTableColumn>(columns);
        this.columnLabels = new ArrayList<LabelName>(columnLabels);
    }

    public final boolean belongsToColumnLabelNameBucket(LabelName labelName) {
        if (columnLabels.contains(labelName)) {
            return true;
        }
        return false;
    }

    public final List<? extends SectionTableColumn> getColumns() {
        // Returns a fresh copy each call, so callers cannot alter the stored columns.
        return new ArrayList<SectionTableColumn>(columns);
    }
}
