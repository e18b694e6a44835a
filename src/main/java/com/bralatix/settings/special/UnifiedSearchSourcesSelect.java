/*
 * Supplies the server's unified search sources as the choices of a configured-element select,
 * taking them from the server-wide search factory rather than from the given context.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

import java.util.Collection;

public final class UnifiedSearchSourcesSelect extends ConfiguredElementSelect<UnifiedSearchSource<?>> {

	public UnifiedSearchSourcesSelect(Configuration config) {
		super(config);
	}

	@Override
	protected final Collection<? extends UnifiedSearchSource<?>> getElements(Context context) {
		return ServerConfiguration.getInstance().getSearchFactory().getUnifiedSearchSources();
	}

}
