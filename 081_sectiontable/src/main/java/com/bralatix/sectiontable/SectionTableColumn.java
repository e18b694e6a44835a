package com.bralatix.sectiontable;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.props.GetProperty;

import java.util.Iterator;

public interface SectionTableColumn {

    @Deprecated
    public static final class ColumnLabel {
        public final String alias;
        public final Label label;

        public ColumnLabel(String alias, Label label) {
            this.alias = alias;
            this.label = label;
        }
    }

    public int getIndex();

    public String getId();

    public boolean isTitleColumn();

    /**
     * Null for columns that are not backed by an entry field.
     */
    public String getEntryFieldName();

    /**
     * @deprecated use getFormattedValue and render your own labels instead
     */
    @Deprecated
    public Iterator<ColumnLabel> getColumnLabels(Entry entry);

    /**
     * Returns null when nothing can be rendered, depending on the implementation.
     */
    public String getFormattedValue(Entry entry, GetProperty formattingProperties);

    public GetProperty getProperties();

    /**
     * Returns the title to be used for this column. Please note, that the
     * returned value may be <code>null</code>.
     * 
     */
    public String getTitle();

    public boolean showLabelIcons();

    /**
     * Whether the user has requested to not wrap content within this column.
     * Renderers may ignore this hint.
     */
    public boolean noWrap();
}
