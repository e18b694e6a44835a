/*
 * Concrete assembly for ordinary view configurations. It only passes the context, skin, config and
 * the view and title factories on to AbstractViewAssembly, adding no behaviour.
 */
package tsi.sdk.view;

import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.function.Function;

import tsi.config.OrdinaryViewConfig;
import tsi.sdk.Context_;

public class OrdinaryViewAssembly extends AbstractViewAssembly<OrdinaryViewConfig> {
	public OrdinaryViewAssembly(Context_ ctx, Skin skin, OrdinaryViewConfig viewConfig, Function<ViewAssembly, TractionView> viewCreator,
			Function<ViewAssembly, TitleProvider> getTitles) {
		super(ctx, skin, viewConfig, viewCreator, getTitles);

	}
}
