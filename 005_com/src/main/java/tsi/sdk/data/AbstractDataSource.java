package tsi.sdk.data;

import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.sdk.Context_;

public abstract class AbstractDataSource implements DataSource {

	/**
	 * Namespace in the source-factory configuration where each property name is a dependent field
	 * and its value lists the fields it depends on.
	 */
	private static final String PROP_NAMESPACE_VALUE_DEPENDENCIES = "value_dependencies";

	/**
	 * Held as Context_ so the cookie, user preference and settings-change calls below can reach
	 * the request and SDK factory.
	 */
	protected final Context_ context;
	protected final Configuration sourceFactoryConfig;
	protected final FormDefinition definition;

	/**
	 * Inverts the configured dependencies so the result maps each target field to the fields whose
	 * values depend on it; names missing from keys are dropped on either side. Example: with keys
	 * {city, country} and a "city" property listing country and region, the result is {country:
	 * [city]}, because region is not a known field.
	 */
	public static final Map<String, Set<String>> getFieldValueDependenciesFromSourceFactoryConfiguration(
			GetProperty sourceConfig, Collection<String> keys) {

		Map<String, Set<String>> ret = new HashMap<String, Set<String>>();
		GetProperty dependencies = sourceConfig.getNamespace(PROP_NAMESPACE_VALUE_DEPENDENCIES);
		for (String dependentFieldName : dependencies.getPropertyNames()) {
			//dependent fields should be relevant to the current set of fields
			if (keys.contains(dependentFieldName)) {
				// A LinkedHashSet collapses a target listed twice and keeps the configured order.
				Set<String> dependsOn = new LinkedHashSet<String>();
				SimpleProperties.loadList(dependencies, dependentFieldName, dependsOn, 1);
				for (String targetField : dependsOn) {
					//target fields shouldn't be dependent on things that do not exist
					if (!keys.contains(targetField)) {
						continue;
					}
					//map each target field to the fields that depend on it
					getSetValue(ret, targetField).add(dependentFieldName);
				}
			}
		}
		return ret;
	}

	/**
	 * Keeps the definition's bucket order, which matters because a grouper gives each object to
	 * the first bucket that matches.
	 */
	public static final List<LabelNameBucket> getLabelNameBucketsForGrouper(FormDefinition definition) {
		List<LabelNameBucket> useBuckets = new ArrayList<LabelNameBucket>();
		for (LabelNameBucket bucket : definition.getLabelNameBuckets()) {
			//always ignore todo bucket
			if ("todo".equals(bucket.getName())) {
				continue;
			}

			useBuckets.add(bucket);
		}
		return useBuckets;
	}

	protected static final DataFactory dataFactory() {
		return ServerConfiguration.getInstance().getDataFactory();
	}

	/**
	 * Creates the set on first use so several dependents of one target share a single entry.
	 */
	private static final Set<String> getSetValue(Map<String, Set<String>> map, String key) {
		//put an empty set unless there is already a match.
		return map.computeIfAbsent(key, k -> new LinkedHashSet<String>());
	}

	protected AbstractDataSource(Context context, Configuration sourceFactoryConfig, FormDefinition definition) {
		// The cast throws ClassCastException if the caller passes a Context that is not a
		// Context_.
		this.context = (Context_) context;
		this.sourceFactoryConfig = sourceFactoryConfig;
		this.definition = definition;
	}

	@Override
	public final Configuration getSourceFactoryConfiguration() {
		return this.sourceFactoryConfig;
	}

	@Override
	public final FormDefinition getFormDefinition() {
		return this.definition;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public Set<String> getFieldNames() {
		// This set is the filter that every default, preference and cookie method below applies to
		// field names.
		return this.definition.getFields(this.sourceFactoryConfig.getName());
	}

	/**
	 * Copies only non-null values for fields this source handles, overwriting what the store
	 * holds; a null map does nothing.
	 */
	public void applyDefaultValues(Map<String, String> defaultValues, PutProperty store) {
		if (defaultValues == null) {
			return;
		}
		for (String key : getFieldNames()) {
			String value = defaultValues.get(key);
			if (value != null) {
				store.putProperty(key, value);
			}
		}
	}

	/**
	 * Same rule as the map overload, read through a property view instead.
	 */
	public void applyDefaultValues(GetProperty defaultValues, GetPutProperty store) {
		if (defaultValues == null) {
			return;
		}
		for (String key : getFieldNames()) {
			String value = defaultValues.getProperty(key);
			if (value != null) {
				store.putProperty(key, value);
			}
		}
	}

	public final GetPutProperty getPreferenceValues() {
		// A fresh map-backed store, so the result holds only preference values; the form
		// properties are passed read-only and are only checked for "default_projid".
		GetPutProperty store = SimpleProperties.asGetPutProperty(new HashMap<String, Object>());
		applyPreferenceValues(store, this.formProperties().toReadOnly());
		return store;
	}

	/**
	 * Reads the user's saved preferences into store for mapped fields of this source; properties
	 * is consulted only for the project special case. Example: a mapping status ->
	 * form_field_status copies that preference into "status", while status -> other is skipped
	 * because of the required prefix. A mapped preference with no saved value is still put, as
	 * null.
	 */
	public void applyPreferenceValues(GetPutProperty store, GetProperty properties) {

		Map<String, String> preferenceNames = this.definition.getPreferenceNames();
		if (CollectionsUtil.isNullOrEmpty(preferenceNames)) {
			return;
		}

		Collection<String> keys = getFieldNames();

		//grab preferences object
		GetProperty prefs = this.context.getUser().getUserPreferences(this.context).getProperties();
		// The map is read without a null check, so a definition with no mappings returns early at
		// the empty check above.
		preferenceNames.forEach((fieldName, preferenceName) -> {

			//field name must be supported by this data source
			if (keys.contains(fieldName)) {
				//special case:  defaults system will set the project default and pass it in as a field value
				boolean ignorePreference = false;
				if (fieldName.equals("project")) {
					if (properties.hasProperty("default_projid")) {
						ignorePreference = true;
					}
				}

				if (!ignorePreference) {
					//preference name must reference the form fields namespace specifically
					if (preferenceName.startsWith("form_field_")) {
						store.putProperty(fieldName, prefs.getProperty(preferenceName));
					}
				}
			}
		});

	}

	public final GetPutProperty getCookieValues() {
		// Same shape as getPreferenceValues, filled from request cookies instead.
		GetPutProperty store = SimpleProperties.asGetPutProperty(new HashMap<String, Object>());
		applyCookieValues(store);
		return store;
	}

	/**
	 * Cookie values are stored URL-encoded by setCookieValues, so they are decoded here; absent
	 * cookies add nothing to the store.
	 */
	public void applyCookieValues(PutProperty store) {
		CookiePrefs prefs = this.context.req.getCookiePrefs();

		Collection<String> keys = getFieldNames();

		for (Map.Entry<String, String> entry : this.definition.getCookieNames().entrySet()) {
			String fieldName = entry.getKey();
			String cookieName = entry.getValue();

			//field name must be supported by this data source
			if (keys.contains(fieldName)) {
				String cookieValue = prefs.get(cookieName);
				if (cookieValue != null) {
					store.putProperty(fieldName, UrlUtil.getUrlDecoded(cookieValue));
				}
			}
		}
	}

	/**
	 * Writes URL-encoded form values to the mapped cookies for fields of this source; a field with
	 * no value leaves its cookie unchanged.
	 */
	public void setCookieValues(GetProperty values) {
		Map<String, String> cookieNames = this.definition.getCookieNames();
		if (CollectionsUtil.isNullOrEmpty(cookieNames)) {
			return;
		}

		CookiePrefs prefs = this.context.req.getCookiePrefs();

		Collection<String> keys = getFieldNames();
		for (Map.Entry<String, String> entry : cookieNames.entrySet()) {
			String fieldName = entry.getKey();
			String cookieName = entry.getValue();

			//field name must be supported by this data source
			if (keys.contains(fieldName)) {
				String cookieValue = values.getProperty(fieldName);
				if (cookieValue != null) {
					prefs.set(cookieName, UrlUtil.getUrlEncoding(cookieValue));
				}
			}
		}
	}

	/**
	 * Unlike the cookie path, a field with no value is still written to the preference store. All
	 * mapped fields go into one settings change that is submitted once after the loop. Failures
	 * are logged, authentication as a warning and other settings failures as an error, and are not
	 * rethrown to the caller.
	 */
	public void setPreferenceValues(GetProperty formValues) {
		Map<String, String> preferenceNames = this.definition.getPreferenceNames();
		if (preferenceNames.isEmpty()) {
			return;
		}

		Collection<String> sourceFieldNames = getFieldNames();

		try {
			UserSettingsChange change = this.context.getSdkFactory().createUserSettingsChange(this.context,
					this.context.getUser());
			PropStore store = change.getPropStore();

			for (Map.Entry<String, String> entry : preferenceNames.entrySet()) {
				String fieldName = entry.getKey();
				String preferenceName = entry.getValue();

				//field name must be supported by this data source
				if (sourceFieldNames.contains(fieldName)) {
					String preferenceValue = formValues.getProperty(fieldName);
					store.putProperty(preferenceName, preferenceValue);
				}
			}
			change.submit();
		} catch (AuthenticationException e) {
			Debug.logWarning(e, "Failed to set preferences from form values");
		} catch (SettingsChangeException e) {
			Debug.logError(e, "Failed to set preferences from form values");
		}
	}

	@Override
	public void cleanupCanceled(GetProperty formValues) {
		//default do nothing
	}

	@Override
	public List<String> getTempFilePaths(GetProperty formValues) {
		//default to none
		return Collections.emptyList();
	}

	@Override
	public void modifyLoadedPersonalDraftValues(GetPutProperty formStore) {
		//do nothing
	}

	@Override
	public Map<String, Set<String>> getFieldValueDependencies() {
		return getFieldValueDependenciesFromSourceFactoryConfiguration(this.sourceFactoryConfig, getFieldNames());
	}

	public final Context getContext() {
		return this.context;
	}

	protected final GetPutProperty formProperties() {
		return this.definition.getFormProperties();
	}

	protected final GetPutProperty formPropertyDefaults() {
		// Sub-namespace "default" of the form properties.
		return this.definition.getFormProperties().getNamespace("default");
	}

	/**
	 * Records the throwable's message, which may be null.
	 */
	public final void saveWarning(Throwable t, GetPutProperty errors) {
		saveWarning(t.getMessage(), errors);
	}

	public final void saveError(Throwable t, GetPutProperty errors) {
		saveError(t.getMessage(), errors);
	}

	/**
	 * Messages are keyed by this source's configuration name inside the "warning" namespace, so
	 * each source has its own slot.
	 */
	public final void saveWarning(String message, GetPutProperty errors) {
		errors.getNamespace("warning").putProperty(this.sourceFactoryConfig.getName(), message);
	}

	/**
	 * Same keying as saveWarning, under the "error" namespace.
	 */
	public final void saveError(String message, GetPutProperty errors) {
		errors.getNamespace("error").putProperty(this.sourceFactoryConfig.getName(), message);
	}

	/**
	 * Uses the bucket's own name when the definition maps no field to the bucket.
	 */
	public String getFormFieldNamespaceForLabelNameBucket(LabelNameBucket bucket) {
		Field field = this.definition.getFieldForLabelNameBucket(bucket);
		if (field == null) {
			return bucket.getName();
		}
		return field.getName();
	}

	/**
	 * Same fallback as for label name buckets.
	 */
	public String getFormFieldNamespaceForReferenceBucket(ReferenceBucket bucket) {
		Field field = this.definition.getFieldForReferenceBucket(bucket);
		if (field == null) {
			return bucket.getName();
		}
		return field.getName();
	}

	public LabelGrouper getLabelGrouper(Project project) {
		List<LabelNameBucket> useBuckets = getLabelNameBucketsForGrouper(this.definition);
		//check empty so we avoid generating a grouper in this case
		if (useBuckets.isEmpty()) {
			return null;
		}
		return new LabelGrouper_(this.context, useBuckets, project);
	}

}
