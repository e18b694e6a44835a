/*
 * Bundles a view with its skin, title provider and view configuration, and initializes them once
 * in a fixed order. init may run only once per instance. It starts the view with the
 * configuration's action display collection, runs the optional callback, initializes the titles
 * and finally calls the subclass hook initOtherComponents.
 */
package tsi.sdk.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.UrlTitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

import tsi.config.DaemonConfig;
import tsi.config.ListenerConfig;
import tsi.config.ViewConfig;
import tsi.sdk.Context_;

public abstract class AbstractViewAssembly<C extends ViewConfig>
implements ViewAssembly {

    private boolean initialized = false;

    private final Skin skin;
    protected final TractionView view;
    protected final TitleProvider titles;
    protected final C viewConfig;

    public AbstractViewAssembly(Skin skin, TractionView view,
    TitleProvider titles, C viewConfig) {
        this.skin = skin;
        this.view = view;
        // A provider that allows URL parameters to override titles is wrapped in UrlTitleProvider;
        // any other provider is stored as given.
        this.titles =
            titles.allowsURLParameterOverride() ?
            new UrlTitleProvider(titles) : titles;
        this.viewConfig = viewConfig;
    }

    @Override
    public final String toString() {
        return getClass().getName() + ": " + viewConfig + "=>" + view + " [" + skin + "]";
    }

    @Override
    public final Skin getSkin() { return skin; }

    @Override
    public final TractionView getView() { return view; }

    @Override
    public final TitleProvider getTitles() { return titles; }
    
    @Override
    public final Configuration getConfiguration() { return viewConfig.getConfiguration(); }

    @Override
    public final boolean isEventListener() {
        // Listener and daemon status come only from the runtime type of the configuration object.
        if (viewConfig instanceof ListenerConfig) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isDaemon() {
        if (viewConfig instanceof DaemonConfig) {
            return true;
        }
        return false;
    }

    public final void init(Context_ ctx, Runnable onViewInit) throws IllegalStateException {
        if (initialized) {
            throw new IllegalStateException("Already initialized " + this + ".");
        }

        // Set before any component starts, so a second call throws even if the first one failed
        // part way.
        initialized = true;

        view.init(ctx, viewConfig.getViewActionDisplayCollection(ctx));

        // Runs after the view is initialized and before the titles are.
        if (onViewInit != null) {
            onViewInit.run();
        }

        titles.init(ctx);

        initOtherComponents(ctx);
    }

    /**
     * Subclass hook; does nothing here and runs last, after the titles are initialized.
     */
    protected void initOtherComponents(Context_ ctx) {}

}
