/*
 * Backs a form that builds a search filter. getValues fills in a default project, and setValues
 * turns the submitted fields into filter terms added to the form's "url" property, storing the
 * resulting URL under "new_url" in the same form properties.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractDataSource;
import tsi.sdk.data.entry.EntryFormUtil;

public final class SearchFilterBuilderSource extends AbstractDataSource {

	private static final String SEARCH_FILTER_MODE = "search_filter_mode";

	SearchFilterBuilderSource(Context ctx, Configuration sourceFactoryConfig, FormDefinition definition) {
		super(ctx, sourceFactoryConfig, definition);
	}

	@Override
	public final void getValues(Map<String, String> params, GetPutProperty values) {
		setDefaultProject(params, values);
	}

	private final void setDefaultProject(Map<String, String> params, GetPutProperty values) {

		// Runs only when no project value was supplied and the form has no project field of its
		// own; otherwise values is left as it is.
		if (!values.hasProperty("project") && !getFieldNames().contains("project")) {
			final GetProperty layoutProperties = definition.getFormProperties().toReadOnly();

			// Defaults are merged from the layout properties, request params, cookies, preferences
			// and current values, and a project found there takes precedence over the one in the
			// URL.
			final GetProperty defaultValues = EntryFormUtil.getFormValuesWithDefaults(layoutProperties, params,
					getCookieValues().toReadOnly(), getPreferenceValues().toReadOnly(), values);

			String projectNameValue = defaultValues.getProperty("project");
			if (projectNameValue != null) {
				values.putProperty("project", projectNameValue);
			} else {
				final String urlSpec = layoutProperties.getProperty("url");
				if (StringUtils.isBlank(urlSpec)) {
					return;
				}

				final TractionUrl tractionUrl = ctx.getSdkFactory().parseUrl(urlSpec);
				projectNameValue = tractionUrl.getProj();
				// A blank or "*" project in the URL sets nothing, so a URL whose project part is
				// "*" leaves project unset.
				if (StringUtils.isNotBlank(projectNameValue) && !"*".equals(projectNameValue)) {
					values.putProperty("project", projectNameValue);
				}
			}
		}
	}

	@Override
	public final void setValues(GetProperty values, GetPutProperty errors) {
		final GetPutProperty params = definition.getFormProperties();
		final String urlSpec = params.getProperty("url");
		// Without a URL no filter is built, no "new_url" is stored, and the error is reported
		// under "_search".
		if (StringUtils.isBlank(urlSpec)) {
			errors.putProperty("_search", "No URL supplied.");
			return;
		}

		final TractionUrl tractionUrl = ctx.getSdkFactory().parseUrl(urlSpec);
		final ArrayList<String> valuesList = new ArrayList<String>();

		// see if we are to OR or AND filters of same attr
		final SearchFilter.Type type = ObjectsUtil.enumFromString(SearchFilter.Type.class, values
				.getProperty(SEARCH_FILTER_MODE), SearchFilter.Type.ANY);

		// The mode, ANY when not given, applies to every term built below, and its own key is
		// skipped so it never becomes a filter term.
		for (final String key : values.getPropertyNames()) {
			if (SEARCH_FILTER_MODE.equals(key)) {
				continue; //skip this
			}

			String value = values.getProperty(key);
			boolean multipleAllowed = true;
			// An unknown field name is logged, and its raw form value is used with multiple terms
			// allowed; a known field converts the form value to a search term and decides whether
			// several terms are allowed.
			final EntryField entryField = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(key);
			if (entryField == null) {
				Debug.logWarning("No EntryField '" + key + "' for this filter.");
			} else {
				value = entryField.getFilterSearchTermValueFromFormFieldValue(ctx, value);
				multipleAllowed = entryField.isFilterSearchMultiple();
			}
			SearchFilter.addSearchFilters(key, value, valuesList, multipleAllowed, type);
		}

		// Terms from all fields are joined with single spaces, so two terms a and b become "a b"
		// before being added to the URL.
		final String filter = StringUtil.join(valuesList, ' ');
		final String newurl = tractionUrl.getUrlGenerator().addFilter(filter);
		params.putProperty("new_url", newurl);
	}

	@Override
	public final Map<String, String> getUpdatedDependentValues(GetProperty values, String key) {
		// No field depends on another here, so no values are recomputed.
		return Collections.emptyMap();
	}

}
