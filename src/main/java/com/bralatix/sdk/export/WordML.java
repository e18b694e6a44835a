/*
 * Deprecated exporter that adds no behaviour of its own and passes its context, configuration and
 * settings straight to GenericExporter.
 */
package com.bralatix.sdk.export;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

@Deprecated
public class WordML extends GenericExporter {

	public WordML(Context context, Configuration config, GetProperty settings) {
		super(context, config, settings);
	}
}
