/*
 * Binds AbstractViewAssembly to OrdinaryViewConfig, passing skin, view, titles and configuration
 * to the parent unchanged.
 */
package tsi.sdk.view;

import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;

import tsi.config.OrdinaryViewConfig;

public class OrdinaryViewAssembly extends AbstractViewAssembly<OrdinaryViewConfig>
{
    public OrdinaryViewAssembly(Skin skin, TractionView view, TitleProvider titles, OrdinaryViewConfig viewConfig)
    {
        super(skin, view, titles, viewConfig);
    }
}
