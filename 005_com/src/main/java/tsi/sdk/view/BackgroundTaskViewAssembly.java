/*
 * Ties the shared view assembly to background task view configuration; the constructor passes the
 * skin, view, titles and config straight to AbstractViewAssembly.
 */
package tsi.sdk.view;

import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;

import tsi.config.BackgroundTaskViewConfig;

public final class BackgroundTaskViewAssembly extends AbstractViewAssembly<BackgroundTaskViewConfig>
{
    //
    // INITIALIZATION
    
    public BackgroundTaskViewAssembly(Skin skin, TractionView view, TitleProvider titles, BackgroundTaskViewConfig viewConfig)
    {
        super(skin, view, titles, viewConfig);
    }
}
