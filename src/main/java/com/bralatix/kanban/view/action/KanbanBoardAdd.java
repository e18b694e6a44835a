package com.bralatix.kanban.view.action;

import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.view.action.AbstractEntryFormLauncherViewAction;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Action that launches the "kanban_board_add" form, either for the board the current entry is on
 * or for a chosen target board, depending on the "current_board" configuration flag.
 */
public final class KanbanBoardAdd
    extends AbstractEntryFormLauncherViewAction
{
    public KanbanBoardAdd(Configuration config) {
        super(config);
    }

    /*
     * Required ViewActions interface
     */
    
    public final boolean validateConfiguration(
        final Configuration config, final PrintWriter err)
    {
        // Always reports false; configuration of this action is never accepted as valid by this
        // check.
        return false;
    }

    @Override
    public final ViewActionDisplay createActionDisplay(final com.bralatix.sdk.Context context)
    {
        return new Display(context);
    }

    @Override
    public final ViewActionHandler createActionHandler(final com.bralatix.sdk.Context context)
    {
        // No server-side handling; the work is done by the launched form.
        return new UnsupportedViewActionHandler(context);
    }
    
    /*
     * Display helper
     */
    
    private final class Display
        extends AbstractEntryFormLauncherViewAction.AbstractEntryFormLauncherDisplay
    {
        private Display(final com.bralatix.sdk.Context context)
        {
            super(context);
        }
        
        /**
         * Reads the "current_board" flag from the action configuration, defaulting to false when
         * absent.
         */
        private final boolean addingToCurrentBoard()
        {
            return SimpleProperties.loadBoolean(
                getConfiguration(), "current_board", false);
        }
        
        /**
         * In current-board mode the action needs a resolvable board; otherwise it is only offered
         * away from a board, so the two modes never show together.
         */
        private final boolean meetsCurrentBoardRequirement()
        {
            if (addingToCurrentBoard())
            {
                // If we're adding to the current board, then we need
                // to be looking at a Kanban board otherwise the action needs
                // to go away
                if (getCurrentBoardEntry() == null)
                    return false; // not looking at a Kanban board
                else
                    return true; // we're a Kanban board view
            }
            else
            {
                // If we're NOT adding to this board, hide this
                // action when we are looking at a Kanban board view
                return getCurrentBoardEntry() == null;
            }
        }

        @Override
        public final boolean showForItems()
        {
            return false;
        }

        @Override
        public final boolean showForEntries()
        {
            // Shown on entries only when the board rule holds and the user may reclassify in that
            // board's context.
            if (meetsCurrentBoardRequirement() && canReclassify())
                return true;
            else
                return false;
        }

        /**
         * Visible on any entity view where reclassifying is allowed, unless
         * this action adds to the current board.
         */
        @Override
        public final boolean showForView()
        {
            // adding to the current board isn't offered on a view; the
            // specific action for the current inferred board is used instead
            //
            if (addingToCurrentBoard())
                return false;

            if (canReclassify())
                return true;
            else
                return false;
        }

        @Override
        public final int showToolMode()
        {
            // Tool mode 3 when shown, 0 hides it; both conditions match showForEntries so the tool
            // and entry placements agree.
            if (meetsCurrentBoardRequirement() && canReclassify())
                return 3;
            else
                return 0;
        }

        @Override
        public final String getEntryDisplayName()
        {
            if (addingToCurrentBoard())
            {
                // Wording differs between standing on the board itself and on an entry associated
                // with one.
                if (currentEntryIsBoard())
                    return i18n.msg("@kanban", "action_KanbanBoardAdd_current");
                else
                    return i18n.msg("@kanban", "action_KanbanBoardAdd_current_associated");
            }
            else
                return i18n.msg("@kanban", "action_KanbanBoardAdd_targets");
        }

        @Override
        public final String getViewDisplayName()
        {
            if (addingToCurrentBoard())
            {
                if (currentEntryIsBoard())
                    return i18n.msg("@kanban", "action_KanbanBoardAdd_current");
                else
                    return i18n.msg("@kanban", "action_KanbanBoardAdd_current_associated");
            }
            else
                return i18n.msg("@kanban", "action_KanbanBoardAdd_targets");
        }

        @Override
        public final String getToolDisplayName()
        {
            // The tool name has no board-versus-associated split, unlike the entry and view names.
            if (addingToCurrentBoard())
                return i18n.msg("@kanban", "action_KanbanBoardAdd_current");
            else
                return i18n.msg("@kanban", "action_KanbanBoardAdd_targets");
        }
        
        @Override
        public final boolean getUseGwtAction()
        {
            return skinSupportsGwtActions();
        }
        
        /**
         * This needs to refer to the same name as the GWT Action type for
         * the form factory.
         */
        @Override
        public final String getGwtActionKey()
        {
            if (getUseGwtAction())
                return "form";
            else
                return super.getGwtActionKey();
        }
        
        /**
         * For this version of the action, we don't really care about the
         * entity being selected, but more about the currently selected
         * Kanban board.
         */
        @Override
        protected final void setGwtActionProperties(
            final GetPutProperty gwtActionProps)
        {
            // we provide explicit form name here
            //
            SimpleProperties.saveString(
                gwtActionProps, "form", "kanban_board_add");

            // The form name is written first so both branches only add defaults on top of it.
            if (addingToCurrentBoard())
                modifyActionPropertiesForAddToThisBoard(gwtActionProps);
            else
                modifyActionPropertiesForTargets(gwtActionProps);
        }

        private final void modifyActionPropertiesForAddToThisBoard(
            final GetPutProperty gwtActionProps)
        {
            final Entry boardEntry = getCurrentBoardEntry();
            // With no board to add to, the form opens without a preset board.
            if (boardEntry == null)
                return;
            else
            {
                final GetPutProperty defaults = gwtActionProps.getNamespace("default");

                // The board is stored by the fqid of its original id, so versions of the board
                // resolve to the same board.
                defaults.putLongProperty(
                    "kanban_board", boardEntry.getOriginalId().getFqid());

                // FIXME: use constant for "onsave"
                if (!gwtActionProps.hasProperty("onsave") && 
                    KanbanUtil.isBoardView(boardEntry))
                {
                    gwtActionProps.putProperty("onsave", "-");
                }
            }
        }

        private final void modifyActionPropertiesForTargets(
            final GetPutProperty gwtActionProps)
        {
            final Entry entry = getEntryFromScopeOrView();
            // Entries are preselected only outside view and tool placements; there, or with no
            // entry, "smart" page action handling is used instead.
            if (entry != null &&
                !StringUtils.equalsAny(getCurrentActionType(), "view", "tool"))
            {
                final GetPutProperty defaults = gwtActionProps.getNamespace("default");

                // Uses the original id's name, not the fqid used for the board default.
                defaults.putProperty("entries", entry.getOriginalId().getName());
            }
            else
                SimpleProperties.saveString(gwtActionProps, "pageaction", "smart");
        }

        private final boolean canReclassify()
        {
            // the difference here with target-case vs current-case is where
            // we happen to be invoking the reclassify action from; meaning
            // that we'll be reclassifying in the context of a board...
            //
            // FIXME: this is likely easy to hack as you could claim
            // different semantics based on where you run the item bind
            // action...
            //
            final Entry kanbanBoard = getCurrentBoardEntry();
            // With no board, reclassify permission is checked without a project; otherwise against
            // the board's label.
            if (kanbanBoard == null)
                return context.getSecurityManager().checkReclassifyQ((Project)null);
            else
                return context.getSecurityManager().checkReclassifyQ(kanbanBoard.getLabelName());
        }
        
        private final Entry getCurrentBoardEntry()
        {
            // Only when no main entry is set is the scoped entry itself accepted as the board;
            // otherwise, or if it is not a board, the board associated with the entry is looked
            // up.
            if (context.getTractionView().getMainEntry() == null)
            {
                // if we are in a view, we might also be on a Kanban board 
                // and we're OK if we are since it's the current board
                //
                final Entry entry = getEntryFromScopeOrView();
                if (SdkServiceUtil.checkRequiredEntryClass(entry, "kanban_board"))
                    return entry;
            }
            
            // otherwise, we can check the entity's current associated
            // board
            //
            return KanbanUtil.getBoard(getEntryFromScopeOrView());
        }
        
        private final boolean currentEntryIsBoard()
        {
            final Entry entry = getEntryFromScopeOrView();
            if (SdkServiceUtil.checkRequiredEntryClass(entry, "kanban_board"))
                return true;
            else
                return false;
        }
    }
}
