package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;

/**
 * Search box for label names that use a cached set of label names in the current space.
 */
public class LabelNameSearch
	extends AbstractLabelNameSearch<LabelName, LabelNameOracle>
{
	/**
	 * Create a default instance using the LabelNameOracle and the default label name search options
	 */
	public static final LabelNameSearch createDefaultInstance()
	{
		return createInstance(new LabelNameOracle(), SimpleSuggestBoxFactory.getOptionsForLabelNameSearch(null));
	}

	public static final LabelNameSearch createInstance(LabelNameOracle oracle, SimpleSuggestBoxOptions options)
	{
		return new LabelNameSearch(oracle, options);
	}

	/**
	 * Null arguments fall back to a new LabelNameOracle and the default label-name options.
	 */
	protected LabelNameSearch(LabelNameOracle oracle, SimpleSuggestBoxOptions options)
	{
		super(
				oracle == null ? new LabelNameOracle() : oracle,
				options == null ? SimpleSuggestBoxFactory.getOptionsForLabelNameSearch(null) : options
		);
	}

	/** Set the pattern used to filter matching label names */
	public void setPattern(String pattern)
	{
		oracle.setPattern(pattern);
	}

	/**
	 * Limit to label names in the project specified, and prepend the given
	 * attribute (prefix) to queries.
	 */
	public void setPrefix(Project project, String prefix)
	{
		oracle.setPrefix(project, prefix);
	}

	public void setPermission(Permission permission)
	{
		oracle.setPermission(permission);
	}

	public void setShowAddNewLabelOption(boolean show)
	{
		oracle.setShowAddNewLabelOption(show);
	}


	/**
	 * Builds the label name for the query when a delimiter key is pressed.
	 */
	@Override
	protected final LabelName getLabelNameForQueryOnDelimiterKeyPress(String query)
	{
		return LabelNameOracle.createQueryLabelNameFromPrefixedQuery(query);
	}
}
