/*
 * Builds the view assembly for a handler page from a raw configuration. createInstance converts
 * that configuration to a HandlerPageViewConfig. It then hands the superclass two factories: one
 * that makes a placeholder view and one that makes config-driven titles.
 */
package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.ConfigTitles;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.function.Function;

import tsi.config.HandlerPageViewConfig;
import tsi.sdk.Context_;

public final class HandlerPageViewAssembly extends AbstractViewAssembly<HandlerPageViewConfig> {
	
	private static final class HandlerPageViewPlaceholder extends TractionView {
		public HandlerPageViewPlaceholder(final ViewAssembly assembly) {
			super(assembly);
		}
		
		@Override
		public final void generate() throws IOException {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public final int getVolumeIndex() {
			return 0;
		}
		
		@Override
		public final boolean requiresCurrentProject(final CTractionUrl url) {
			return false;
		}
		
		@Override
		public final boolean canExecuteSearch() {
			return false;
		}
	}
	
	public static final HandlerPageViewAssembly createInstance(
			final Context_ ctx,
			final Configuration handlerPageViewConfig,
			final Skin skin) {

		final HandlerPageViewConfig vc = HandlerPageViewConfig.createInstance(handlerPageViewConfig);
		
		return new HandlerPageViewAssembly(
				ctx,
				skin,
				vc,
				HandlerPageViewPlaceholder::new,
				ConfigTitles::new
				);
		
	}
	
	/**
	 * Private, so createInstance is the only way to obtain an instance and the configuration is
	 * always converted first.
	 */
	private HandlerPageViewAssembly(
			final Context_ ctx,
			final Skin skin, 
			final HandlerPageViewConfig handlerViewConfig, 
			final Function<ViewAssembly, TractionView> viewCreator,
			final Function<ViewAssembly, TitleProvider> getTitles) {
		super(ctx, skin, handlerViewConfig, viewCreator, getTitles);
	}

}
