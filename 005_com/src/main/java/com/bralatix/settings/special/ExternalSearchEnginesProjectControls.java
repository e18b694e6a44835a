package com.bralatix.settings.special;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.SettingContainer;

//CHECKSTYLE:JAVADOC:OFF
public final class ExternalSearchEnginesProjectControls extends ForEachExternalSearchEngineControl //NOPMD
{
    /**
     * @see ForEachExternalSearchEngineControl.GenericSearchEngineAdminControl
     */
    private static final class SearchEngineProjectControl extends //NOPMD
        ForEachExternalSearchEngineControl.GenericSearchEngineAdminControl
    {
        /**
         * {@inheritDoc}
         */
        private SearchEngineProjectControl(SearchEngine<?, ?> engine)
        {
            super(engine);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final boolean modifyScopeCustom(Scope scope)
        {
            // The control is shown only inside a project container the current user may
            // administer.
            Project project = this.getAllowedProject(scope);
            if (null == project)
            {
                return false;
            }
            return true;
        }
        /**
         * @param scope The scope whose setting container and security manager are used.
         * @return The project of the current setting container if the user may administer it, {@code null} otherwise.
         */
        private final Project getAllowedProject(Scope scope)
        {
            SettingContainer container = ForEachExternalSearchEngineControl.getSettingContainer(scope);
            if (null == container)
            {
                return null;
            }
            Project project = container.getProject();
            if (null == project)
            {
                return null;
            }
            // Admin rights on the project are checked, not server admin rights.
            if (scope.getContext().getSecurityManager().checkAdminQ(project))
            {
                return project;
            }
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final AdminControl createControl(Scope scope, SearchEngine<?, ?> engine)
    {
        // This creates a SearchEngineProjectControl, so the project check above applies.
        return new SearchEngineProjectControl(engine);
    }
}
