/*
 * Declares typed lookups of configuration values by string key, with each method returning the
 * value as one specific type.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;

import java.util.SequencedSet;

public interface ConfigStore {

	String getString(String key);

	int getInt(String key);

	boolean getBoolean(String key);

	boolean getBoolean(String key, boolean defaultValue);

	LabelName getLabelName(String key);

	/**
	 * Returns the names as a SequencedSet, so their encounter order is defined and duplicates are
	 * excluded.
	 */
	SequencedSet<? extends LabelName> getLabelNames(String key);

	LabelGroup getLabelGroup(String key);

	TractionId getTractionId(String key);

	Object getObject(String key);

}
