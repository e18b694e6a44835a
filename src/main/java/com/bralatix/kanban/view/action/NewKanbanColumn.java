/*
 * Adds columns to a Kanban board, with the kind of column read from the action's "column_type"
 * configuration property. That type picks the form factory, allows END and ARCHIVE columns only
 * while the board lacks one, and is passed on to the form as a GWT property. Board lookup,
 * permissions and project defaults come from NewKanbanBoardAssociatedEntry.
 */
package com.bralatix.kanban.view.action;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.Board;
import com.bralatix.kanban.ColumnType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.tractionsoftware.commons.util.ObjectsUtil;

public final class NewKanbanColumn
    extends NewKanbanBoardAssociatedEntry
{
    public NewKanbanColumn(Configuration config) {
        super(config);
    }

    /**
     * The same key is read from the action configuration and written into the GWT action
     * properties.
     */
    private static final String PROP_NAME_COLUMN_TYPE = "column_type";
    
    @Override
    public final ViewActionDisplay createActionDisplay(final com.bralatix.sdk.Context context)
    {
        return new Display(context);
    }
    
    private final class Display
        extends NewKanbanBoardAssociatedEntry.NewKanbanAssociatedEntryViewDisplay
    {
        private Display(final com.bralatix.sdk.Context context)
        {
        super(context);
        }
        
        @Override
        public final String getViewDisplayName()
        {
            // Display names come straight from the action configuration instead of being inferred.
            return SimpleProperties.loadString(getConfiguration(), "view_display_name");
        }
    
        @Override
        public final String getToolDisplayName()
        {
            return SimpleProperties.loadString(getConfiguration(), "tool_display_name");
        }
        
        @Override
        protected final FormFactory getFormFactory()
        {
            // END and ARCHIVE columns get dedicated forms; NORMAL, NONE and any other type fall
            // back to the inherited form factory.
            switch (getColumnType())
            {
                case END:
                    return ServerConfiguration.getInstance().getDataFactory().getFormFactory(
                        "kanban_column_end");
                        
                case ARCHIVE:
                    return ServerConfiguration.getInstance().getDataFactory().getFormFactory(
                        "kanban_column_archive");
                        
                default:
                    return super.getFormFactory();
            }
        }
        
        @Override
        protected final boolean canCreateAssociatedEntry(final Entry boardEntry)
        {
            // A missing or unmatched configured type resolves to NONE, lands in the default branch
            // and returns false, so showToolMode gives 0 and the tool is hidden.
            switch (getColumnType())
            {
                case END:
                case ARCHIVE:
                {
                    // these special columns can't be repeated, so only
                    // allow adding if the board doesn't have one yet
                    //
                    final ColumnType columnType = getColumnType();
                    // For example, with column_type END on a board whose columns already include
                    // an END column, this returns false and the tool is hidden.
                    if (Board.getInstanceForBoardEntry(boardEntry).
                        getColumns().has(columnType))
                    {
                        return false;
                    }
                    else
                        return true;
                }
                    
                case NORMAL:
                    return true;
                    
                default:
                    return false;
            }
        }
        
        @Override
        protected final void modifyNormalGwtActionProperties(
            final GetPutProperty gwtActionProps, final Entry boardEntry)
        {
            // Passes the enum constant's name, such as "END", so the form knows which kind of
            // column to create.
            gwtActionProps.putProperty(
                PROP_NAME_COLUMN_TYPE, getColumnType().name());
        }
    }
    
    private final ColumnType getColumnType()
    {
        // Reads the configured string on every call; ColumnType.NONE is passed as the fallback
        // value.
        return ObjectsUtil.enumFromString(
            ColumnType.class, 
            getConfiguration().getProperty(PROP_NAME_COLUMN_TYPE), 
            ColumnType.NONE); 
    }
}
