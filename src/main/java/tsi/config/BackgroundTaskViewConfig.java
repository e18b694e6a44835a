/*
 * Base view configuration for background-task views. It fixes the assembly type to
 * BackgroundTaskViewAssembly and builds each assembly from the context, the skin, this
 * configuration and the two callbacks that create the view and its title provider. Subclasses
 * cannot change the object type, and the action collection is always empty.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplayCollection;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.function.Function;

import tsi.sdk.Context_;
import tsi.sdk.view.BackgroundTaskViewAssembly;

public abstract class BackgroundTaskViewConfig
extends ViewConfig
{
    protected BackgroundTaskViewConfig(final Configuration config)
    {
        super(config);
    }
    
    @Override
    public final Class<BackgroundTaskViewAssembly> getObjectType()
    {
        return BackgroundTaskViewAssembly.class;
    }
    
    /**
     * Not final, so a subclass may return a more specific assembly, but getObjectType stays fixed
     * to BackgroundTaskViewAssembly.
     */
    @Override
    protected BackgroundTaskViewAssembly createViewAssembly(
        final Context_ ctx, final Skin skin,
        final Function<ViewAssembly, TractionView> viewCreator,
        final Function<ViewAssembly, TitleProvider> titleProvider)
    {
        return new BackgroundTaskViewAssembly(ctx, skin, this, viewCreator, titleProvider);
    }
    
    @Override
    public final ViewActionDisplayCollection getViewActionDisplayCollection(final Context_ ctx)
    {
        // No view actions for these Views...
        return ViewActionDisplayCollection.EMPTY;
    }
}
