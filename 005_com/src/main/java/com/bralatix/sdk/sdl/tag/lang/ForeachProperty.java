/*
 * Iterates the properties of a GetProperty obtained from the ConfigProvider named by the
 * configprovider configuration property. getMapSource fetches it from the provider, logging a
 * warning and returning null when the provider or its config is missing. getMap exposes all its
 * properties as the loop's map. Before the loop, onBeforeLoop publishes that source as the scope's
 * current GetProperty. Validation is delegated to a fresh ConfigValue.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.props.tag.ConfigTag;
import com.bralatix.sdk.props.tag.ConfigValue;
import com.bralatix.sdk.sdl.ForeachData;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Iterate over the properties in a ConfigProvider.
 */
public final class ForeachProperty extends AbstractForeachKey<GetProperty> {

	@Override
	public final boolean validateConfiguration(Configuration config,
			PrintWriter errorStream) {
		return new ConfigValue().validateConfiguration(config, errorStream);
	}

	@Override
	protected final void onBeforeLoop(Scope scope, ForeachData<AbstractForeachKey<GetProperty>.MapWrapper, String> values) {
		// Must run before the loop body, so that nested tags see this provider's properties as the
		// current GetProperty.
		PropertyProvider.setCurrentGetProperty(scope, values.getSource().getMapSource());
	}
	
	@Override
	protected final GetProperty getMapSource(Scope scope) {
		ConfigProvider provider = ConfigTag.getOrLoadProvider(this.getConfiguration().getProperty("configprovider"), null);
		
		if (provider == null) {
			this.logMissingObjectWarning(scope, ConfigProvider.class);
			return null;
		} else {
			GetProperty ret = provider.getConfig(this, scope);
			if (ret == null) {
				this.logWarning(scope, new ConfigurationException(), "");
				return null;
			}
			return ret;
		}
	}
	
	@Override
	protected final Map<?, ?> getMap(Scope scope, GetProperty mapSource) {
		return mapSource.getAllProperties();
	}

}
