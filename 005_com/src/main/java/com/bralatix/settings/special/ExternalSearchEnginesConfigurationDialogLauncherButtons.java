/*
 * Makes the control for each engine a button bound to that engine, so the inherited loop yields
 * one configured launcher button for each engine that passes its checks.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.settings.AdminControl;

//CHECKSTYLE:JAVADOC:OFF
public final class ExternalSearchEnginesConfigurationDialogLauncherButtons extends //NOPMD
    ForEachExternalSearchEngineControl
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected final AdminControl createControl(Scope scope, SearchEngine<?, ?> engine)
    {
        return new ForEachExternalSearchEngineControl.SearchEngineControlButton(engine);
    }
}
