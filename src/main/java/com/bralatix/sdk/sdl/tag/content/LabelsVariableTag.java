/*
 * Supplies LabelsTag with labels read from a scope variable, whose name comes from the variable
 * attribute or else from the configuration. A LabelSet value is used as is. A Collection, Label
 * array or LabelIterator is first turned into a collection by getCollection and then wrapped in a
 * new LabelSet. It also takes a LabelNameBucket from the scope, so a bucket that is present
 * restricts the loop to matching labels.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Constructs a {@link LabelSet} from the value of a scope variable.
 * 
 * <ul>
 * <li>variable: the variable to use, which can be a {@link LabelSet}, a
 * collection or array of labels, or a {@link LabelIterator}.
 * </li>
 * </ul>
 * 
 * 
 */

public class LabelsVariableTag extends LabelsTag {

	/** {@inheritDoc} */
	public LabelsVariableTag(Configuration config) {
		super(config);

		// The default variable name is the configuration's variable property, else the
		// configuration's own name; a variable attribute on the tag overrides it on each
		// evaluation.
		configVariableName = SimpleProperties.loadString(config, ATTR_VAR, config.getName());
	}

	private static final String ATTR_VAR = "variable";
	private volatile String configVariableName = null;

	@Override
	protected final LabelSet getLabels(Scope scope) {
		Object val = getValueFromVariable(scope, getAttributeValue(ATTR_VAR, scope, configVariableName));
		if (val == null) {
			logMissingObjectWarning(scope, new MissingObjectException("LabelSet or other object"));
			return null;
		} else if (val instanceof LabelSet) {
			// already constructed
			return (LabelSet) val;
		} else {
			Collection<? extends Label> labels = getCollection(scope, val);
			if (labels == null) {
				// getCollection has already logged the value it could not convert.
				return null;
			} else {
				return LabelSet.createInstanceFromCollection(scope.getContext(), labels);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected Collection<? extends Label> getCollection(Scope scope, Object val) {
		if (val instanceof Collection<?>) {
			// Unchecked cast: the elements are not checked to be labels here.
			return (Collection<? extends Label>) val;
		} else if (val instanceof Label[]) {
			return Arrays.asList((Label[]) val);
		} else if (val instanceof LabelIterator) {
			LabelIterator iter = (LabelIterator) val;
			List<Label> labels = new ArrayList<>();
			// Copying drains the iterator, so the iterator held in the variable is used up after
			// this.
			CollectionsUtil.addFromIterator(iter, labels);
			return labels;
		} else {
			logWarning(scope, new IllegalArgumentException(), "Failed to convert " + val + " to a Collection of Label objects");
			return null;
		}
	}

	@Override
	protected LabelNameBucket getLabelNameBucket(Scope scope) {
		LabelNameBucket bucket = scope.getCurrent(LabelNameBucket.class);
		// Without a bucket, a warning is logged and LabelsTag falls back to its system, all or
		// normal selection.
		if (bucket == null) {
			logMissingObjectWarning(scope, LabelNameBucket.class);
			return null;
		}
		return bucket;
	}
}
