package com.bralatix.view.action;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Adds a task in the current project using the inline form factory.
 */
public final class NewTaskInline extends NewArticleCurrentProject {

    /**
     * Defaults to {@link #DEFAULT_TASK_INLINE_FORMFACTORY_NAME} if unset.
     */
    public static final String PROP_NAME_NEWENTRY_FORMFACTORY_INLINE = "newentry_form_inline";

    /**
     * This form factory name is used when the entry class configuration does not set
     * newentry_form_inline.
     */
    public static final String DEFAULT_TASK_INLINE_FORMFACTORY_NAME = "taskinline";

    protected class Display extends NewArticleCurrentProject.Display {

        protected Display() {
            super();
        }

        // if this skin doesn't support gwt, then the inline edit doesn't work
        // if the user can't author on this project, then the inline edit doesn't work
        @Override
        protected final FormFactory getFormFactory() {

            // The inline form needs gwt actions, so a null result here means no inline form is
            // used.
            if (!this.skinSupportsGwtActions()) {
                return null;
            }
            final Project onlyProject = this.getOnlyRequestProject();
            // Both the security manager and the entry class must allow authoring in the single
            // request project. If either check fails there is no inline form.
            if (!this.context.getSecurityManager().checkAuthorQ(onlyProject) || !this.getEntryClass().canAuthor(this.context, onlyProject)) {
                return null;
            }
            return EntryClass.getFormFactoryFromProperty(this.getEntryClass().getConfiguration(), PROP_NAME_NEWENTRY_FORMFACTORY_INLINE, DEFAULT_TASK_INLINE_FORMFACTORY_NAME);
        }

    }

    @Override
    public final ViewActionDisplay createActionDisplay() {
        return new Display();
    }
}
