package com.bralatix.tagfilter.data;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterSet;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.StringUtil;

import tsi.sdk.data.AbstractDataSource;

/**
 * Source for the {@link TagFilterForm}.
 * <p>
 * Pre-fills the tags field from the tag filters found in the search expression
 * of the current view's URL, and on submit builds a new URL whose find is the
 * prefix expression requiring all recognized tags and whose filter is set to
 * the entered tags.
 */
public final class TagFilterSource extends AbstractDataSource {
	/**
	 * The name of the single form field for the source.
	 */
	private static final String TAGS_FIELD_NAME = "tags";

	/**
	 * Builds a prefix search expression requiring all of the given labels,
	 * nesting the operands as right-associated AND terms.
	 * <p>
	 * For example: alpha beta gamma => (AND alpha (AND beta gamma))
	 */
	private static final String getPrefixTagSearchExpression(final List<LabelName> list) {
		// Each label's rapid selector format loses its first character, so operands are written
		// without that leading prefix.
		switch (list.size()) {
		case 0: return "";
		// One label needs no AND wrapper; an empty list gives an empty expression.
		case 1: return list.get(0).getRapidSelectorFormat().substring(1);
		default:
			return "(AND " +
					list.get(0).getRapidSelectorFormat().substring(1) +
					' ' + getPrefixTagSearchExpression(list.subList(1, list.size())) +
					')';
		}
	}

	/**
	 * Gets the entry field object for the tags field, used for its
	 * {@link EntryField#getFilterSearchTermValueFromFormFieldValue(Context, String)}
	 * method.
	 */
	private static final EntryField getTagsEntryField() {
		return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(TAGS_FIELD_NAME);
	}

	//==============================================================================================================
	// Source
	//-------

	protected TagFilterSource(Context context,
			Configuration sourceFactoryConfig,
			FormDefinition definition) {
		super(context, sourceFactoryConfig, definition);
	}

	/**
	 * Read from the default values supplied by the view and from
	 * the values currently set in the form.
	 */
	@Override
	public final void getValues(Map<String, String> defaultValues,
			GetPutProperty formStore) {
		GetProperty defaults = getEffectiveDefaults(defaultValues, formStore);

		String tagsFieldValue = defaults.getProperty(TAGS_FIELD_NAME);
		// Only a blank stored or default value is replaced, so a value the user already entered is
		// kept.
		if (StringUtils.isBlank(tagsFieldValue)) {
			//Default form field value is based on search expression in current view's URL
			formStore.putProperty(TAGS_FIELD_NAME, getDefaultTagsField());
		}
	}

	@Override
	public final void setValues(final GetProperty formValues,
			final GetPutProperty errors) {
		GetPutProperty properties = this.definition.getFormProperties();

		//Get the URL metadata
		String urlSpec = properties.getProperty("url");
		if (StringUtils.isBlank(urlSpec)) {
			// Reported under "_search" because no single field is at fault.
			errors.putProperty("_search", "No URL supplied.");
			return;
		}
		final TractionUrl url = TagFilterForm.getUrl(ctx, urlSpec);

		//Validate and extract form values
		final String tagsFieldValue = getTagsEntryField().getFilterSearchTermValueFromFormFieldValue(ctx,
				formValues.getProperty(TAGS_FIELD_NAME));
		final ArrayList<String> valueList = new ArrayList<String>();
		FormUtil.parseCommaSpaceSemicolonSeperatedList(tagsFieldValue,
				valueList, true);
		// An empty list leaves "new_url" unset.
		if (valueList.isEmpty()) {
			//Treat a missing form value as if the form was never submitted
			return;
		}

		//Build the new search expression
		final Set<? extends Project> projects = TagFilterForm.getProjects(ctx, url.toReadOnly());
		// A label is resolved within a project only when the URL names exactly one; otherwise
		// singleProject is null.
		final Project singleProject = projects != null && projects.size() == 1 ?
				projects.iterator().next() :
					null;
		final List<LabelName> labelNames = new ArrayList<LabelName>();
		final List<String> tagFilters = new ArrayList<String>();
		for (String v : valueList) {
			try {
				final LabelName n = ctx.getRapidSelector().parseLabelName(v, singleProject);
				labelNames.add(n);
				// The filter uses the raw entered text, while labelNames holds the parsed label,
				// so an unrecognized value is skipped from both lists together.
				tagFilters.add(createFilter(v));
			} catch (UnrecognizedLabelException ule) {
				Debug.logWarning(Debug.forms, ule, "Skipping tag value " + v);
			}
		}
		String prefixExprSpec = getPrefixTagSearchExpression(labelNames);
		try {
			// If every value was skipped, the spec is empty; a failure here leaves the find
			// unchanged but still sets the filter below.
			SearchExpression prefixExpr = ctx.getSdkFactory().createPrefixExpression(prefixExprSpec, projects);
			url.setFind(prefixExpr.getPrefixExpression());
		} catch (InvalidSearchException ise) {
			Debug.logWarning(Debug.forms, ise,
					"Failed to set find for prefix expression " + prefixExprSpec);
		}
		// SET replaces the URL's existing filter with the entered tags, joined by spaces.
		TractionUrlGenerator.FilterModification mod = new TractionUrlGenerator.FilterModification(
				TractionUrlGenerator.FilterModification.Type.SET, FormUtil.join(tagFilters, ' '));
		properties.putProperty("new_url",
				url.getUrlGenerator().modifyFilter(Collections.singletonList(mod)));
	}

	public final String getDraftDisplayTitle(GetProperty formValues) {
		return null;
	}

	public final PersonalDraftType getDraftType(GetProperty formValues) {
		return null;
	}

	@Override
	public final Map<String, String> getUpdatedDependentValues(
			GetProperty formValues, String modifiedFieldName) {
		return Collections.emptyMap();
	}

	//==============================================================================================================
	// Helper methods
	//--------------

	private final GetProperty getEffectiveDefaults(Map<String, String> defaultValues,
			GetPutProperty formStore) {
		if (defaultValues != null) {
			// View defaults are used only where the form store has no value.
			return formStore.withDefaults(SimpleProperties.asGetProperty(defaultValues));
		} else {
			return formStore;
		}
	}

	private final String getDefaultTagsField() {
		//Default form field value is based on search expression in current view's URL

		final GetPutProperty properties = this.definition.getFormProperties();
		final String urlSpec = properties.getProperty("url");
		if (StringUtils.isBlank(urlSpec)) {
			return "";
		}

		final CTractionUrl url = TagFilterForm.getUrl(ctx, urlSpec);
		String find = url.getFind();
		// No find means nothing to prefill, so the field starts empty.
		if (StringUtil.isBlank(find)) {
			 return "";
		}

		try {
			final Set<? extends Project> projects = TagFilterForm.getProjects(ctx, url);
			final SearchExpression search =
					ctx.getSdkFactory().createPrefixExpression(find, projects);
			final SearchFilterSet filters = search.getFilters();
			if (filters == null) {
				return "";
			}

			//Extract tags into filter list
			final List<String> tagFilters = new ArrayList<String>();
			for (SearchFilter filter : filters.getFilters()) {
				// Only tag terms from ALL filters are taken; other filter types and fields are
				// ignored.
				if (SearchFilter.Type.ALL.equals(filter.getType())) {
					for (SearchFilterTerm term : filter.getFilterTerms()) {
						if (TAGS_FIELD_NAME.equals(term.getFieldName())) {
							tagFilters.add(createFilter(term.getValue()));
						}
					}
				}
			}

			return FormUtil.join(tagFilters, ' ');
		} catch (InvalidSearchException ise) {
			// An unparsable find leaves the field empty instead of failing the form.
			return "";
		}
	}

	private final String createFilter(String tagsFilterTermValue) {
		StringBuilder filter = new StringBuilder();
		// Quoting keeps a multi-word tag as one term, e.g. my tag becomes tags:"my tag".
		if (StringUtils.containsWhitespace(tagsFilterTermValue)) {
			//Quote values containing whitespace
			tagsFilterTermValue = '\"' + tagsFilterTermValue + '\"';
		}
		filter.append(TAGS_FIELD_NAME);
		filter.append(':');
		filter.append(tagsFilterTermValue);
		return filter.toString();
	}
}
