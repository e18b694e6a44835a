/*
 * A singleton view configuration with an empty property set. Its assembly builds a view that
 * cannot generate output and a title provider that returns an empty HTML title. createViewAssembly
 * pairs the given context and skin with the shared instance. getViewActionDisplayCollection
 * returns the empty collection, and getObjectType reports the private assembly class.
 */
package tsi.sdk.view;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplayCollection;
import com.bralatix.sdk.view.ViewAssembly;

import tsi.config.AbstractViewConfig;
import tsi.sdk.Context_;

public final class PlaceholderViewConfig extends AbstractViewConfig {


	private static final class PlaceholderTitleProvider extends TitleProvider {

		public PlaceholderTitleProvider(ViewAssembly assembly) {
			super(assembly);
		}

		@Override
		public final String getHtmlTitle() {
			return "";
		}
		
	}

	private static final class PlaceholderTractionView extends TractionView {

		public PlaceholderTractionView(ViewAssembly assembly) {
			super(assembly);
		}

		@Override
		public final void generate() {
			// Any attempt to render this view fails, even though it can be assembled and queried
			// for its settings.
			throw new UnsupportedOperationException();

		}

		@Override
		public final int getVolumeIndex() {
			return 0;
		}
		
		@Override
		public final boolean supportsChunking() {
			return true;
		}
		
		@Override
		public final boolean requiresCurrentProject() {
			return false;
		}

	}

	private static final class PlaceholderViewAssembly extends AbstractViewAssembly<PlaceholderViewConfig> {

		/**
		 * Private, so only createViewAssembly builds it, always with the shared config.
		 */
		private PlaceholderViewAssembly(Context_ ctx, Skin skin, PlaceholderViewConfig viewConfig) {
			super(ctx, skin, viewConfig, PlaceholderTractionView::new, PlaceholderTitleProvider::new);
		}

	}

	/**
	 * Created eagerly. The private constructor makes getInstance the only way to obtain a config.
	 */
	private static final PlaceholderViewConfig instance = new PlaceholderViewConfig();
	
	public static final PlaceholderViewConfig getInstance() {
		return instance;
	}
	
	private PlaceholderViewConfig() {
		super(SimpleProperties.emptyConfiguration());
	}

	@Override
	public final AbstractViewAssembly<?> createViewAssembly(Context_ ctx, Skin skin) {
		return new PlaceholderViewAssembly(ctx, skin, this);
	}

	@Override
	public final ViewActionDisplayCollection getViewActionDisplayCollection(Context_ ctx) {
		return ViewActionDisplayCollection.EMPTY;
	}

	@Override
	public final Class<? extends ViewAssembly> getObjectType() {
		return PlaceholderViewAssembly.class;
	}

}
