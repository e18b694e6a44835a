/*
 * Holds the context, skin and typed view configuration for one view, and builds the view and its
 * title provider lazily through two callbacks given at construction. Each callback receives the
 * assembly itself, so it can read the context, skin and configuration through the getters. The
 * configuration, the actions and the listener and daemon flags all come from the view
 * configuration.
 */
package tsi.sdk.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.UrlTitleProvider;
import com.bralatix.sdk.view.ViewActionDisplayCollection;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.function.Function;

import tsi.config.AbstractViewConfig;
import tsi.config.DaemonConfig;
import tsi.config.ListenerConfig;
import tsi.sdk.Context_;

/**
* Base implementation that's SDK aware
*/
public abstract class AbstractViewAssembly<C extends AbstractViewConfig> implements ViewAssembly {

    protected final Context_ ctx;
    protected final Skin skin;
    protected final C viewConfig;

    /**
     * Invoked from getView with this assembly. Its result is cached only when it is non-null, so a
     * null result makes the next getView call run the callback again.
     */
    private final Function<ViewAssembly, TractionView> viewCreator;
    private final Function<ViewAssembly, TitleProvider> getTitles;

    /**
     * Stays null until the first getView or getTitles call. The cache gives each assembly a single
     * view and title provider.
     */
    private TractionView view;
    private TitleProvider titles;

    /**
     *
     * @param ctx
     * @param skin
     * @param viewConfig
     * @param viewCreator callback to create the {@link TractionView}
     * @param getTitles callback to create the {@link TitleProvider}
     */
    public AbstractViewAssembly(Context_ ctx, Skin skin, 
                               C viewConfig,
                               Function<ViewAssembly, TractionView> viewCreator,
                               Function<ViewAssembly, TitleProvider> getTitles) {
        this.ctx = ctx;
        this.skin = skin;
        this.viewConfig = viewConfig;
        this.viewCreator = viewCreator;
        this.getTitles = getTitles;
    }

    @Override
    public final String toString() {
        // Reads the field directly, so it prints null before the first getView call and never
        // creates the view itself.
        return getClass().getName() + ": " + viewConfig + '=' + ">" + view + " ["+skin+"]";
    }

    @Override
    public final Context getContext() { return this.ctx; }

    @Override
    public final Skin getSkin() { return this.skin; }

    @Override
    public final TractionView getView() { 
        if (view == null) {
            view = viewCreator.apply(this);
        }
        return view;
    }

    @Override
    public final TitleProvider getTitles() { 
        if (titles == null) {
            titles = getTitles.apply(this);
            // The callback must return a non-null provider. When the provider allows URL
            // overrides, the cached value becomes the UrlTitleProvider wrapper, and later calls
            // return that wrapper without wrapping it again.
            if (titles.allowsURLParameterOverride()) {
                titles = new UrlTitleProvider(this, titles);
            }
        }
        return titles;
    }

    /**
     * @return the configuration for this assembly
     */
    @Override
    public final Configuration getConfiguration() { 
        return viewConfig.getConfiguration(); 
    }

    /**
     * @return true if this assembly provides event listening functionality
     */
    @Override
    public final boolean isEventListener() { 
        // Listener and daemon status depend only on the runtime type of the configuration object.
        if (viewConfig instanceof ListenerConfig) return true; else return false;
    }
    
    @Override
    public final boolean isDaemon() { 
        if (viewConfig instanceof DaemonConfig) return true; else return false;
    }

    @Override
    public final ViewActionDisplayCollection getActions() {
        return viewConfig.getViewActionDisplayCollection(ctx);
    }

    /**
     * The SDK aware context.
     */
    public final Context_ ctx() {
        return ctx;
    }

}
