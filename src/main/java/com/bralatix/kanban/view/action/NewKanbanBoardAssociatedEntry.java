/*
 * Builds new-entry actions tied to the Kanban board behind the current entry, which is either the
 * board itself or the board tagged on a column or swimlane. The display offers its tool only when
 * that board exists and both the author checks and canCreateAssociatedEntry pass. Its GWT hook
 * then resets the project to the board's project, presets the board as a default and ends by
 * calling a per-board hook. Subclasses specialize the behaviour by overriding canAuthor,
 * canCreateAssociatedEntry and the two-argument modifyNormalGwtActionProperties.
 */
package com.bralatix.kanban.view.action;

import com.bralatix.sdk.Configuration;

import com.google.common.collect.ImmutableSet;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

public class NewKanbanBoardAssociatedEntry
    extends NewArticle
{
    public NewKanbanBoardAssociatedEntry(Configuration config) {
        super(config);
    }

    /*
     * Required ViewActions interface
     */
    
    @Override
    public ViewActionDisplay createActionDisplay(final com.bralatix.sdk.Context context)
    {
        return new NewKanbanAssociatedEntryViewDisplay(context);
    }

    /*
     * Display helper
     */

    protected class NewKanbanAssociatedEntryViewDisplay
        extends NewArticle.NewArticleDisplay
    {
        protected NewKanbanAssociatedEntryViewDisplay(final com.bralatix.sdk.Context context)
        {
            super(context);
        }
        
        @Override
        public final int showToolMode()
        {
            // Returns -1 only when a board is found, the author checks pass, the board's label is
            // usable and the subclass allows creation; every other case returns 0.
            final Entry boardEntry = getKanbanBoardEntry();
            if (boardEntry == null)
                return 0;
            else
            {
                // Both authoring and label use must hold, and separately canCreateAssociatedEntry
                // must agree, so a subclass can veto creation even for a fully permitted user.
                if (!(canAuthor(boardEntry) && 
                      boardEntry.getLabelName().canUse(context)) || 
                    !canCreateAssociatedEntry(boardEntry))
                {
                    return 0;
                }
                else
                    return -1;
            }
        }
        
        /*
         * Context-based default magic
         */
        
        protected final Entry getKanbanBoardEntry()
        {
            final Entry entry = getEntryFromScopeOrView();
            if (entry == null)
                return null;
            else
            {
                // Only these three entry classes resolve to a board; any other class gives null,
                // which hides the tool and skips the board defaults.
                switch (entry.getEntryClass().getName())
                {
                    case "kanban_column":
                    case "kanban_swimlane":
                        // Columns and swimlanes reach their board through entry tags, with both
                        // the searched and required types limited to kanban_board.
                        return SdkServiceUtil.getEntryFromEntryTags(
                            entry, 
                            entry.getContext().createCleanJournalRequest(),
                            ImmutableSet.of("kanban_board"), 
                            ImmutableSet.of("kanban_board"));
                        
                    case "kanban_board":
                        return entry;
                            
                    default:
                        return null;
                }
            }
        }
        
        /*
         * GWT hooks
         */

        /**
         * Here we're mostly using the magic needed to grab the current 
         * board and then using that entity as the source to fill out the
         * desired form.
         */
        @Override
        protected final void modifyNormalGwtActionProperties(
            final GetPutProperty gwtActionProps)
        {
            final Entry boardEntry = getKanbanBoardEntry();
            if (boardEntry == null)
                super.modifyNormalGwtActionProperties(gwtActionProps);
            else
            {
                // replace any project with the board's project
                
                final GetPutProperty defaults = gwtActionProps.getNamespace("default");
                // All project hints, both namespaced and top-level, are cleared first, so a
                // leftover project can't compete with the projid set next.
                defaults.removeProperty("project");
                defaults.removeProperty("projid");
                gwtActionProps.removeProperty("project");
                
                gwtActionProps.putIntProperty(
                    "projid",
                    boardEntry.getContainingProject().getId());
                
                // Presets the board's full id as the default kanban_board value on the new entry's
                // form.
                defaults.putLongProperty("kanban_board", boardEntry.getTractionId().getFqid());
                // An onsave already set by the caller is kept; "-" is only filled in when the
                // board shows as a board view.
                if (!gwtActionProps.hasProperty("onsave") && 
                    KanbanUtil.isBoardView(boardEntry))
                    gwtActionProps.putProperty("onsave", "-");
                
                // Runs last, after the board defaults are written, so a subclass hook can add to
                // or replace them.
                modifyNormalGwtActionProperties(gwtActionProps, boardEntry);
            }
        }

        /**
         * Extension point given the resolved board; it is never called with a null board, and by
         * default it adds nothing.
         */
        protected void modifyNormalGwtActionProperties(
            final GetPutProperty gwtActionProps,
            final Entry boardEntry)
        {
        }
        
        /*
         * Creation magic
         */
        
        protected boolean canAuthor(final Entry boardEntry)
        {
            // Requires author permission in the board's containing project and also permission
            // from the entry class to author there.
            final Project project = boardEntry.getContainingProject();
            return context.getSecurityManager().checkAuthorQ(project) && 
                   getEntryClass().canAuthor(context, project);
        }
        
        protected boolean canCreateAssociatedEntry(final Entry boardEntry)
        {
            // by default, just allow the creation
            return true;
        }
    }
}
