/*
 * Creates a TagFilterSource for each request from the context, the form definition and this
 * factory's own configuration; the formSourceConfig argument passed to createSource is not used.
 */
package com.bralatix.tagfilter.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public final class TagFilterSourceFactory extends DataSourceFactory {
    public TagFilterSourceFactory(Configuration config) {
        super(config);
    }

	@Override
	public final TagFilterSource createSource(Context context,
			GetProperty formSourceConfig,
			FormDefinition definition) {
		return new TagFilterSource(context, getConfiguration(),
				definition);
	}
}
