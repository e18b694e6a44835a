package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplayCollection;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.function.Function;

import tsi.sdk.Context_;
import tsi.sdk.view.AbstractViewAssembly;
import tsi.sdk.view.HandlerPageViewAssembly;

/**
 * An extension of {@link ViewConfig} for handler pages, which creates no view assembly of its own and offers no view
 * actions.
 */
public final class HandlerPageViewConfig extends ViewConfig {
    /**
     * Returns a new {@link HandlerPageViewConfig} instance which will derive instantiation parameters from the given
     * {@link Configuration} object.
     * @param config the {@link Configuration} objects from which to derive instantiation parameters, or
     * <code>null</code>
     * @return a new {@link HandlerPageViewConfig} instance which will derive instantiation parameters from the given
     * {@link Configuration} object
     */
    public static final HandlerPageViewConfig createInstance(Configuration config) {
        // A null configuration is replaced with an empty one, so the view configuration always
        // receives a non-null value.
        return new HandlerPageViewConfig(getUseConfiguration(config));
    }

    private static final Configuration getUseConfiguration(Configuration suppliedConfiguration) {
        if (suppliedConfiguration == null) {
            return SimpleProperties.getEmptyConfiguration("-handler-");
        } else {
            return suppliedConfiguration;
        }
    }

    private HandlerPageViewConfig(Configuration config) {
        super(config);
    }

    @Override
    public final Class<HandlerPageViewAssembly> getObjectType() {
        return HandlerPageViewAssembly.class;
    }

    /**
     * Always throws an {@link UnsupportedOperationException}.
     * @return always throws an {@link UnsupportedOperationException}
     */
    @Override
    protected final AbstractViewAssembly<?> createViewAssembly(Context_ ctx,
                                                               Skin skin,
                                                               Function<ViewAssembly, TractionView> view_creator,
                                                               Function<ViewAssembly, TitleProvider> titles_creator) {
        // Handler pages build no view assembly, so reaching this method is treated as a
        // programming error.
        throw new UnsupportedOperationException(
                "This method should not be invoked on HandlerPageViewConfig objects. This likely represents a bug.");
    }

    @Override
    public final ViewActionDisplayCollection getViewActionDisplayCollection(Context_ ctx) {
        // A shared constant with no actions, returned for every context.
        return ViewActionDisplayCollection.EMPTY;
    }
}
