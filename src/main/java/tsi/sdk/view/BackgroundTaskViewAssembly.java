/*
 * Binds the base assembly to BackgroundTaskViewConfig and passes every argument unchanged to the
 * base constructor. All behaviour, including the lazy creation of the view and the title provider,
 * comes from the base class.
 */
package tsi.sdk.view;

import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.function.Function;

import tsi.config.BackgroundTaskViewConfig;
import tsi.sdk.Context_;

public final class BackgroundTaskViewAssembly extends AbstractViewAssembly<BackgroundTaskViewConfig> {

    public BackgroundTaskViewAssembly(Context_ ctx, Skin skin, 
                            BackgroundTaskViewConfig viewConfig, 
                            Function<ViewAssembly, TractionView> viewCreator,
                            Function<ViewAssembly, TitleProvider> getTitles) {
        
        super(ctx, skin, viewConfig, viewCreator, getTitles);
   }




}
