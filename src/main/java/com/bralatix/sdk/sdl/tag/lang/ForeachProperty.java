/*
 * Loops over every property returned by the configuration provider's property source. getMapSource
 * looks up the ConfigProvider and asks it for a GetProperty, and returns null after logging a
 * warning when either lookup comes back empty. getMap takes all properties of that source as the
 * map to iterate. onBeforeLoop publishes the same source into the loop scope before iteration
 * starts.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.props.tag.ConfigTag;
import com.bralatix.sdk.sdl.ForeachData;
import com.bralatix.sdk.sdl.Scope;

import java.util.Map;

public final class ForeachProperty extends AbstractForeachKey<GetProperty> {

    public ForeachProperty(Configuration config) {
        super(config);
        // The returned provider is discarded here, and getMapSource repeats the lookup on each
        // evaluation.
        ConfigTag.getOrLoadProvider(config);
    }

    @Override
    protected final void onBeforeLoop(Scope scope, ForeachData<MapWrapper,String> values) {
        PropertyProvider.setCurrentGetProperty(scope, values.getSource().getMapSource());
    }

    @Override
    protected final GetProperty getMapSource(Scope scope) {
        ConfigProvider provider = ConfigTag.getOrLoadProvider(getConfiguration());
        if (provider == null) {
            logMissingObjectWarning(scope, ConfigProvider.class);
            return null;
        }
        GetProperty ret = provider.getConfig(this, scope);
        if (ret == null) {
            logWarning(scope, new ConfigurationException(), "");
            return null;
        }
        return ret;
    }

    @Override
    protected final Map<?,?> getMap(Scope scope, GetProperty mapSource) {
        return mapSource.getAllProperties();
    }
    
}
