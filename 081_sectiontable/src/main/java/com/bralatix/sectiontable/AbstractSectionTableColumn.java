/*
 * Column base shared by the classic and entry-field column types: it holds the fixed settings
 * (index, id, custom title, icon and no-wrap flags) and exposes them through getters and a
 * property view. The property view combines the configured column properties with a built-in
 * GetProperty that reports those same settings as text. The owning SectionTableConfig is injected
 * after construction through setSectionTableConfig, and subclasses reach the table's Context
 * through context(). Until that injection happens, any call that needs the context will fail.
 */
package com.bralatix.sectiontable;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

public abstract class AbstractSectionTableColumn implements SectionTableColumn {

    /**
     * Reads the enclosing column's fields when it is asked, not when it is created, so it reports
     * the values the constructor assigned even though this initializer runs first.
     */
    private final GetProperty hardCodedProperties = new GetProperty() {

        public final String getProperty(String propName) {
            if ("id".equals(propName))
                return id;
            else if ("title".equals(propName)) {
                // the title has no hard-coded value
            }
            else if ("index".equals(propName))
                return String.valueOf(index);
            else if ("showicons".equals(propName))
                return Boolean.valueOf(showicons).toString();
            else if ("nowrap".equals(propName))
                return Boolean.valueOf(nowrap).toString();
            // Returns null for "title" and for any unknown name, so those fall through to whatever
            // the configured properties provide.
            return null;
        }

        public final String[] getPropertyNames() {
            return new String[] {
                 "id",
                 "title",
                 "index",
                 "showicons",
                 "nowrap",
            };
        }
    };

    public final GetProperty columnProps;

    public final int index;
    public final String id;
    public final String customTitle;
    public final boolean showicons;
    public final boolean nowrap;

    protected SectionTableConfig tableConfig;

    protected AbstractSectionTableColumn(GetProperty columnProps, int index, String id, String customTitle,
            boolean showicons, boolean nowrap) {
        // The configured column properties come first, with the hard-coded settings passed as
        // defaults.
        this.columnProps = columnProps.withDefaults(hardCodedProperties);
        this.index = index;
        this.id = id;
        this.customTitle = customTitle;
        this.showicons = showicons;
        this.nowrap = nowrap;
    }

    protected final void setSectionTableConfig(SectionTableConfig tableConfig) {
        this.tableConfig = tableConfig;
    }

    public GetProperty getProperties() {
        return columnProps;
    }

    public String toString() {
        return id;
    }

    public final int getIndex() {
        return index;
    }

    public final String getId() {
        return id;
    }

    public String getTitle() {
        return customTitle;
    }

    public final boolean showLabelIcons() {
        return showicons;
    }

    public final boolean noWrap() {
        return nowrap;
    }

    /**
     * Returns the context of the owning section table configuration.
     */
    protected final Context context() {
        // Requires setSectionTableConfig to have been called; otherwise tableConfig is null here.
        return tableConfig.context;
    }

    @Override
    public String getEntryFieldName() {
        return null; // overridden by entry field based columns
    }

    @Override
    public boolean isTitleColumn() {
        // True only when a subclass reports the entry field name "title"; the base class returns
        // null, so it is false here.
        return "title".equals(getEntryFieldName());
    }
}
