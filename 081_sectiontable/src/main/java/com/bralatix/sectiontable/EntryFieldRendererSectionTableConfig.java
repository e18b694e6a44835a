/*
 * Table configuration for entry-field columns: it stores its own copy of the column list. It never
 * reserves label names, because these columns take their labels from field buckets.
 */
package com.bralatix.sectiontable;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.props.GetProperty;

import java.util.ArrayList;
import java.util.List;

public class EntryFieldRendererSectionTableConfig extends SectionTableConfig {

    private final List<EntryFieldRendererSectionTableColumn> columns;

    public EntryFieldRendererSectionTableConfig(final Context context, GetProperty properties, GetProperty rendererConfig,
            Exception configError, List<EntryFieldRendererSectionTableColumn> columns) {
        super(context, properties, rendererConfig, configError);
        this.columns = new ArrayList<EntryFieldRendererSectionTableColumn>(columns);
    }

    public final boolean belongsToColumnLabelNameBucket(LabelName labelName) {
        // Always false, so no label is treated as claimed by a column.
        return false;
    }

    public List<? extends SectionTableColumn> getColumns() {
        return new ArrayList<SectionTableColumn>(columns);
    }
}
