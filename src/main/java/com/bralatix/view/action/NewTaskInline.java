package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * A View Action that offers an inline New Task form
 * <br>
 * Only enabled when the request has a single project the user may author in
 * <br>
 * Defaults to the form factory named "taskinline"
 * <br>
 * See {@link #DEFAULT_TASK_INLINE_FORMFACTORY_NAME}
 *
 */
public final class NewTaskInline extends NewArticleCurrentProject
{

    //
    // Config
    //

    /**
     * The entry class configuration property naming the inline form factory
     */
    public static final String PROP_NAME_NEWENTRY_FORMFACTORY_INLINE = "newentry_form_inline";

    /**
     * The default form factory name for this action
     */
    public static final String DEFAULT_TASK_INLINE_FORMFACTORY_NAME = "taskinline";

    //
    // Constructor
    //

    /**
     * The standard constructor for reflective configuration
     */
    public NewTaskInline(Configuration config)
    {
        super(config);
    }

    //
    // Action Display
    //

    /**
     * NewTaskInline's Display
     */
    protected class Display extends NewArticleCurrentProject.Display
    {

        /** Constructor: standard *Display constructor with a Context parameter */
        protected Display(Context context)
        {
            super(context);
        }

        /** overridden to return the inline form factory only when GWT actions and authoring are possible */
        @Override
        protected final FormFactory getFormFactory()
        {
            // Returns no inline form when the skin cannot run GWT actions.
            if (!skinSupportsGwtActions()) {
                return null;
            }

            // Both the security manager and the entry class must allow authoring in the request's
            // only project.
            final Project onlyProject = getOnlyRequestProject();

            // CHECK: permission and configuration tests
            if (context.getSecurityManager().checkAuthorQ(onlyProject)
                && getEntryClass().canAuthor(context, onlyProject)) {

                // The entry class configuration may name another form factory; otherwise
                // "taskinline" is used.
                return EntryClass.getFormFactoryFromProperty(getEntryClass().getConfiguration(), PROP_NAME_NEWENTRY_FORMFACTORY_INLINE, DEFAULT_TASK_INLINE_FORMFACTORY_NAME);
            }

            return null;
        }
    }

    //
    // View Action boilerplate
    //

    /** NewTaskInline supplies its own subclassed Display */
    @Override
    public final ViewActionDisplay createActionDisplay(Context context)
    {
        return new Display(context);
    }

    @Override
    protected final boolean supportsViewBasedEntryCreation()
    {
        // This action never creates entries through the view-based path.
        return false;
    }
}
