/*
 * Creates tasks on the Kanban board resolved by NewKanbanBoardAssociatedEntry, choosing between a
 * quick task form and the normal task form from the "quick" configuration flag. Authoring is
 * checked without a project, since the base class's project-specific check is replaced. The board
 * hook presets a "to do" topic tag and the PM tag defaults. When no template is chosen yet, it
 * also locks in the board's kanban_task_template entry and stops that template's labels from
 * loading.
 */
package com.bralatix.kanban.view.action;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Creates a task on the current Kanban board, using the quick task form
 * when the action is configured as quick and the normal task form otherwise.
 */
public final class NewTaskForCurrentKanbanBoard
    extends NewKanbanBoardAssociatedEntry
{
    public NewTaskForCurrentKanbanBoard(Configuration config) {
        super(config);
    }

    /**
     * Boolean configuration flag, read with false as its default value.
     */
    private static final String PROP_NAME_QUICK = "quick";
    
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
            // The quick flag is the only input here; the board and the entry context don't affect
            // which form is used.
            if (isQuick())
            {
                return ServerConfiguration.getInstance().getDataFactory().getFormFactory(
                    "kanban_quick_task");
            }
            else
            {
                return ServerConfiguration.getInstance().getDataFactory().getFormFactory(
                    "kanban_task");
            }
        }
        
        /**
         * Checks author permission without a specific project, since the
         * project is chosen on the form.
         */
        @Override
        protected final boolean canAuthor(final Entry boardEntry)
        {
            // Both the security check and the entry-class check are made with a null project, so
            // the board's own project plays no part.
            return context.getSecurityManager().checkAuthorQ((Project) null) && 
                   getEntryClass().canAuthor(context, (Project)null);
        }
        
        @Override
        protected final void modifyNormalGwtActionProperties(
            final GetPutProperty gwtActionProps,
            final Entry boardEntry)
        {
            // Every new task defaults to the topic label "to do", written in the rapid selector
            // format with no label prefix.
            gwtActionProps.getNamespace("default").putProperty(
                "tags", LabelNameUtil.getRapidSelectorFormattedLabelName(
                    (String)null, 
                    LabelType.TOPIC, 
                    "to do", 
                    true));
            
            // The PM tag defaults are applied to the top-level action properties, after the tags
            // default has been set.
            setPMEntryTagDefaults(gwtActionProps);
            
            // be explicit about the template source, using the board's
            // task template if one isn't set yet
            //
            final GetPutProperty templateProps = gwtActionProps.getNamespace("template");
            // A template fqid that is already present is left untouched, so a template chosen
            // earlier wins over the board's template.
            if (!templateProps.hasProperty("fqid"))
            {
                // The id can be null when the board names no task template, so the code checks
                // again below whether an fqid was actually written before turning off label
                // loading.
                final TractionId templateId = getTemplateId(boardEntry);
                
                // if we do have a template, force (lockdown) the selection
                // to match.
                //
                setTemplate(gwtActionProps, templateId, true);
                
                // when a template was set, don't load its entry labels
                //
                if (templateProps.hasProperty("fqid"))
                    templateProps.putBooleanProperty("loadEntryLabels", false);
            }
        }
        
        private final TractionId getTemplateId(
            final Entry boardEntry)
        {
            // A missing property yields Long.MIN_VALUE, which fails the check below and gives
            // null; any stored value of 0 or more is turned into an id.
            final long templateFqid = boardEntry.getProperties().getLongProperty(
                "kanban_task_template", Long.MIN_VALUE);
            
            return (templateFqid >= 0L) 
                    ? context.getSdkFactory().createTractionId(templateFqid) 
                    : null;
        }
    }
    
    private final boolean isQuick()
    {
        // Reads the outer action's configuration, so every display created by this action shares
        // the same setting.
        return getConfiguration().getBooleanProperty(PROP_NAME_QUICK, false);
    }
}
