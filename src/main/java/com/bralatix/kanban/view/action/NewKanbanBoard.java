package com.bralatix.kanban.view.action;

import com.bralatix.sdk.Configuration;

import com.google.common.collect.ImmutableSet;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.AbstractFormLauncherViewAction;
import com.bralatix.view.action.NewArticle;

/**
 * New-board action that routes users to a setup form when boards already exist, unless a template
 * is given by a "newentrylink" token.
 */
public final class NewKanbanBoard
    extends NewArticle
{
    public NewKanbanBoard(Configuration config) {
        super(config);
    }

    /**
     * Entry class configuration property naming the setup form factory.
     */
    public static final String ENTRY_CLASS_PROP_NAME_SETUP_FORM_FACTORY = "setup_form";
    
    /**
     * Returns the template only when the current token is a "newentrylink"; any other token or
     * none gives null.
     */
    public static final TractionId getTemplateFromNewEntryToken(
        final Context context)
    {
        final Token token = SDLTokenRenderer.getCurrentToken(context.getCurrentScope());
        return (token != null && "newentrylink".equals(token.getName()))
                ? getTemplateIdFromNewEntryLinkToken(context, token) 
                : null;
    }

    private static final String TOKEN_ATTRIBUTE_NAME_NEWENTRY_LINK_TEMPLATE_FQID = 
        "newentrylink_template_id_fqid";
    private static final TractionId getTemplateIdFromNewEntryLinkToken(
        final Context context, final Token token)
    {
        // Long.MIN_VALUE marks a missing attribute; the created id is then expected to be invalid
        // and null is returned.
        final long templateFQId = token.getLongProperty(TOKEN_ATTRIBUTE_NAME_NEWENTRY_LINK_TEMPLATE_FQID, Long.MIN_VALUE);
        final TractionId templateId = context.getSdkFactory().createTractionId(templateFQId);
        return (templateId.isValid()) ? templateId : null;
    }
    
    /*
     * Required ViewActions interface
     */
    
    @Override
    public final ViewActionDisplay createActionDisplay(final com.bralatix.sdk.Context context)
    {
        return new Display(context);
    }
    
    private final class Display
        extends NewArticle.NewArticleDisplay
    {
        private Display(final com.bralatix.sdk.Context context)
        {
            super(context);
        }
        
        @Override
        protected final FormFactory getFormFactory()
        {
            // with a template from the token in hand, use the normal
            // inferred form factory
            //     
            if (getTemplateFromNewEntryToken(context) != null)
                return super.getFormFactory();
            else
            {
                if (hasAtLeastOneVisibleBoardEntry())
                {
                    // start with the setup form if there is one
                    //
                    final FormFactory formFactory = getSetupFormFactory();
                    // Falls back to the inferred factory when no setup form factory is configured
                    // under that name.
                    return (formFactory != null) ? formFactory : super.getFormFactory(); 
                }
            }
            
            return super.getFormFactory();
        }
        
        /*
         * Branching overrides
         */

        /**
         * The Tool-on-a-page is never used for this create operation; the
         * GWT version of new is started instead.
         */
        @Override
        protected final boolean useTIP()
        {
            return false;
        }
        
        /**
         * Not supported, since the Tool-on-a-page is never used.
         */
        @Override
        protected final String getTIPNewUrl()
        {
            // Never reached while useTIP returns false.
            throw new UnsupportedOperationException();
        }
        
        /**
         * Not supported for this action.
         */
        @Override
        protected final void modifyNormalNewUrl(
            final TractionUrl tractionUrl)
        {
            throw new UnsupportedOperationException();
        }
        
        /*
         * New entry magic
         */
        
        /**
         * If any boards can be seen, the properties are adjusted for the
         * setup form; otherwise the default handling applies.
         */
        @Override
        protected final void modifyNormalGwtActionProperties(
            final GetPutProperty gwtActionProps)
        {
            if (canSeeAnyKanbanBoards())
                modifyNormalGwtActionPropertiesForSetupForm(gwtActionProps);
            else
                super.modifyNormalGwtActionProperties(gwtActionProps);
        }
    
        /**
         * Based on the existing properties (as best we can tell at this point)
         * apply the options to the next form, since that's the actual
         * form factory we will be using.
         */
        private final void modifyNormalGwtActionPropertiesForSetupForm(
            final GetPutProperty gwtActionProps)
        {
            // Settings meant for the form shown after setup go into the "next" namespace.
            final GetPutProperty nextGwtActionProps = gwtActionProps.getNamespace("next");

            // move the project over to the next form
            final String proj = gwtActionProps.getProperty("project");
            if (proj != null)
            {
                nextGwtActionProps.putProperty("project", proj);
                // Removed from the top level so the setup form does not also apply the project.
                gwtActionProps.removeProperty("project");
            }
            
            final Entry entry = getEntryFromScopeOrView();
            // Creating from a goal or milestone sets "rv" as the on-save behaviour of the next
            // form.
            if (entry != null && (entry.isGoal() || entry.isMilestone()))
                nextGwtActionProps.putProperty("onsave", "rv");
            
            // and a template source if that hasn't worked itself out yet 
            //
            setTemplate(gwtActionProps, getTemplateId(), true);
            
            setPMEntryTagDefaults(nextGwtActionProps);
        }
        
        /*
         * Private helper
         */

        private final FormFactory getSetupFormFactory()
        {
            final String formFactoryName;
            // The "kanban_board" fallback only applies if this is called when no boards are
            // visible.
            if (canSeeAnyKanbanBoards())
            {
                formFactoryName = SimpleProperties.loadString(
                        getEntryClass().getConfiguration(),
                        ENTRY_CLASS_PROP_NAME_SETUP_FORM_FACTORY,
                        "kanban_board_setup");
            }
            else
                formFactoryName = "kanban_board";
            
            return ServerConfiguration.getInstance().getDataFactory().getFormFactory(formFactoryName);
        }

        private final boolean canSeeAnyKanbanBoards()
        {
            // cached in the shared data since this might be needed
            // for GWT action modification as well as alternate 
            // launcher decisions
            //
            return context.getSharedData().getOrCreateAndPut(
                "__canSeeAnyKanbanBoards", Boolean.class, this::canSeeAnyKanbanBoardsImpl);
        }

        private final boolean canSeeAnyKanbanBoardsImpl()
        {
            final JournalRequest jrequest = context.createCleanJournalRequest();
            jrequest.setRequestedIndexEntryTypeNames(
                ImmutableSet.of(
                    "kanban_board",
                    "template"));
            
            SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(
                jrequest, ImmutableSet.of(
                    "kanban_board"));
            
            // Only existence matters, so a single result suffices.
            jrequest.setMaxResults(1);
            return context.getJournal().getEntries(jrequest).hasNext();
        }
        
        /**
         * Without a template from the token and with at least one visible
         * board, the setup dialog is used.
         * 
         * FIXME: we probably want to add a wizard here, even with
         * the template style. 
         */
        @Override
        protected final AbstractFormLauncherViewAction.FormDialogType getFormDialogType()
        {
            // Must agree with getFormFactory so the setup dialog is used exactly when the setup
            // form is chosen.
            if (getTemplateFromNewEntryToken(context) == null && 
                hasAtLeastOneVisibleBoardEntry())
            {
                return AbstractFormLauncherViewAction.FormDialogType.FORM_SETUP;
            }
            else
                return super.getFormDialogType();
        }

        /*
         * Private helper
         */
        
        private final TractionId getTemplateId()
        {
            // check and see if we have a template from the token
            final TractionId tokenTemplateId = getTemplateFromNewEntryToken(context);
            if (tokenTemplateId != null)
                return tokenTemplateId;
            
            // otherwise check and see if we have a default
            //
            final Entry entry = KanbanUtil.getDefaultTemplate(context);
            return (entry != null) ? entry.getTractionId() : null;
        }
        
        // FIXME: abstract to helper
        private final boolean hasAtLeastOneVisibleBoardEntry()
        {
            final JournalRequest jrequest = context.createCleanJournalRequest();
            // Restricted to volume 't', unlike canSeeAnyKanbanBoards, so the two checks can
            // disagree.
            jrequest.setVolume('t');
            jrequest.setMaxResults(1);

            jrequest.setRequestedIndexEntryTypeNames(
                ImmutableSet.of("kanban_board"));

            return context.getJournal().getEntries(jrequest).hasNext();
        }
    }
}
