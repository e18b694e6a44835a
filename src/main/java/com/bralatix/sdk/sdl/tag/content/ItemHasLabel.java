package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import org.apache.commons.lang3.StringUtils;

/**
 * Determines if the item has the specified label.
 * 
 * <p>In proxy mode (see {@link AbstractItemLabels}),
 * {@link Item#getProxyLabels()} is used instead of {@link Item#getLabels()}.
 * 
 */
public class ItemHasLabel extends BooleanTag {
	/** {@inheritDoc} */
	public ItemHasLabel(Configuration config) {
		super(config);
	}

	/** The labelname attribute. */
	public static final String LABEL_NAME = "labelname";

	// ==========================================================================
	//   Interesting Methods
	// ==========================================================================

	// false if no label is given, it can't be parsed, or it names a new label
	private final boolean hasLabel(Scope scope, Item item, String matchLabelNameString) {
		if (StringUtils.isBlank(matchLabelNameString)) {
			return false;
		}

		// The project is resolved before the try so the log message can name the lookup project
		// when parsing fails.
		LabelName matchLabelName;
		Project currentProject = getCurrentProject(scope, item);
		try {
			matchLabelName = scope.getContext().getRapidSelector().parseLabelName(matchLabelNameString, currentProject);
		} catch (UnrecognizedLabelException e) {
			logInfo(scope, e, "No label " + matchLabelNameString + " (lookup project = " + currentProject + ")");
			return false;
		}

		// A new or invalid name can never equal a label already on the item, so there is nothing
		// to compare.
		if (!matchLabelName.isValid() || matchLabelName.isNew()) {
			return false;
		}

		// Only normal labels are compared; system labels on the item never match.
		return getLabels(scope, item).getNormal()
				.stream()
				.map(Label::getLabelName)
				.anyMatch(matchLabelName::equals);
		}

	// ==========================================================================
	//   Associated Methods
	// ==========================================================================

	/** {@inheritDoc} */
	@Override
	public final boolean isTrue(Scope scope) {
		// With no current item the tag logs a warning and is false rather than throwing.
		Item item = scope.getCurrentItem();
		if (item == null) {
			logMissingObjectWarning(scope, Item.class);
			return false;
		}

		return hasLabel(scope, item, getLabelName(scope));
	}

	/*
	 * getLabelName is protected so subclasses can supply the label name
	 * another way.
	 */
	protected String getLabelName(Scope scope) {
		// A labelname property in the configuration, when set, takes the place of the tag
		// attribute.
		return SimpleProperties.loadString(getConfiguration(),
				LABEL_NAME,
				getAttributeValue(LABEL_NAME, scope));
	}

	// a protected method for easier modification by subclasses
	protected Project getCurrentProject(Scope scope, Item item) {
		// this makes sure we look in the project that's currently selected
		Project onlyProject = scope.getCurrentJournalRequest().getOnlyProject();
		// A request limited to one project looks the label up there; otherwise the item's own
		// project is used.
		if (onlyProject == null) {
			// if no onlyProject is set, then we should use the item's project
			// as the lookup project
			return item.getTractionId().getProject();
		} else {
			return onlyProject;
		}
	}

	private final LabelSet getLabels(Scope scope, Item item) {
		// Proxy mode reads the proxy labels, so the answer can differ from what getLabels would
		// give.
		if (AbstractItemLabels.proxyMode(this, scope, item)) {
			return item.getProxyLabels();
		} else {
			return item.getLabels();
		}
	}
}
