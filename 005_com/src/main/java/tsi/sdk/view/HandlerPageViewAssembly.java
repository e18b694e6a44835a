/*
 * Builds the view assembly for handler pages from a configuration and a skin. A placeholder view
 * stands in for a real view: it needs no current project, cannot run searches, and throws if asked
 * to generate output. createInstance is the only way to construct an instance, because the
 * constructor is private.
 */
package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.ConfigTitles;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;

import tsi.config.HandlerPageViewConfig;

public final class HandlerPageViewAssembly extends AbstractViewAssembly<HandlerPageViewConfig> {

	private static final class HandlerPageViewPlaceholder extends TractionView {

		@Override
		public final void generate() throws IOException {
			// The placeholder only satisfies the assembly's need for a view; calling generate on
			// it always fails.
			throw new UnsupportedOperationException();

		}

        @Override
        public final int getVolumeIndex() {
            return 0;
        }

        @Override
        public final boolean requiresCurrentProject(CTractionUrl url) {
            return false;
        }

        @Override
        public final boolean canExecuteSearch() {
            return false;
        }

	}

	public static final HandlerPageViewAssembly createInstance(Configuration useConfig, Skin skin) {
		// Wraps the raw configuration in a HandlerPageViewConfig before building the assembly.
		return new HandlerPageViewAssembly(skin, HandlerPageViewConfig.createInstance(useConfig));
	}

	private HandlerPageViewAssembly(Skin skin, HandlerPageViewConfig handlerViewConfig) {
		super(skin, new HandlerPageViewPlaceholder(), new ConfigTitles(), handlerViewConfig);
	}

}
