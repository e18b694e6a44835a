/*
 * Base for form data sources: it holds the request context, this source's factory configuration
 * and the form definition, and moves field values between a property store and several outside
 * places. Field names come from the definition, looked up by the configuration's name. Defaults,
 * user preferences and cookies are each copied into a store only for fields in that set, and
 * setCookieValues and setPreferenceValues write values back the other way. It also builds a
 * reverse value-dependency map from the "value_dependencies" namespace, records per-source
 * warnings and errors, and maps buckets to form field namespaces.
 */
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

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import tsi.sdk.Context_;

public abstract class AbstractDataSource implements DataSource {
	
	
	private static final String PROP_NAMESPACE_VALUE_DEPENDENCIES = "value_dependencies";
	
	
	/**
	 * Inverts the configured dependencies. Each property in the namespace is named after a
	 * dependent field and lists the fields it depends on. The result maps each depended-on field
	 * to the dependent fields that use it. Example: with keys {a, b} and an entry "b" listing "a
	 * c", the result is {a=[b]}. The "c" is dropped because it is not a key, and an entry whose
	 * own name is not a key is skipped entirely.
	 */
	public static final Map<String, Set<String>> getFieldValueDependenciesFromSourceFactoryConfiguration(
			final GetProperty sourceConfig,
			final Collection<String> keys) {
		final Map<String, Set<String>> ret = new HashMap<>();
		final GetProperty dependencies = sourceConfig.getNamespace(PROP_NAMESPACE_VALUE_DEPENDENCIES);
		for (final String dependentFieldName : dependencies.getPropertyNames()) {
			// only include fields that are actually being included
			if (!keys.contains(dependentFieldName)) {
				continue;
			}
			final Set<String> dependsOn = new LinkedHashSet<>();
			SimpleProperties.loadList(dependencies, dependentFieldName, dependsOn, 1);
			for (final String targetField : dependsOn) {
				// only include fields that are actually being included
				if (!keys.contains(targetField)) {
					continue;
				}
				getSetValue(ret, targetField).add(dependentFieldName);
			}
		}
		return ret;
	}
	
	public static final List<LabelNameBucket> getLabelNameBucketsForGrouper(
			final FormDefinition definition) {
		return definition.getLabelNameBuckets().stream()
				.filter(bucket -> !"todo".equals(bucket.getName()))
				.collect(Collectors.toList());
	}
	
	
	protected static final DataFactory dataFactory() {
		return ServerConfiguration.getInstance().getDataFactory();
	}
	
	/**
	 * computeIfAbsent stores a new ordered set the first time a key is seen, so later adds for the
	 * same key collect in one set.
	 */
	private static final Set<String> getSetValue(final Map<String, Set<String>> map, final String key) {
		return map.computeIfAbsent(key, k -> new LinkedHashSet<>());
	}
	
	protected final Context_ ctx;
	protected final Configuration sourceFactoryConfig;
	protected final FormDefinition definition;
	
	
	protected AbstractDataSource(final Context ctx, final Configuration sourceFactoryConfig,
			final FormDefinition definition) {
		// The cast throws ClassCastException unless the caller passes a Context_, which the cookie
		// and preference methods rely on.
		this.ctx = (Context_)ctx;
		this.sourceFactoryConfig = sourceFactoryConfig;
		this.definition = definition;
	}
	
	@Override
	public final Configuration getSourceFactoryConfiguration() {
		return sourceFactoryConfig;
	}
	
	@Override
	public final FormDefinition getFormDefinition() {
		return definition;
	}
	
	@Override
	public boolean isReadOnly() {
		return false;
	}
	
	@Override
	public Set<String> getFieldNames() {
		// These are this source's own fields; every apply and set method below ignores mappings
		// for fields outside this set.
		return definition.getFields(sourceFactoryConfig.getName());
	}
	
	/**
	 * Copies a default only when the key is one of this source's fields and the default is
	 * non-null; a null map does nothing.
	 */
	public void applyDefaultValues(final Map<String,String> defaultValues, final PutProperty store) {
		if (defaultValues==null) {
			return;
		}
		for (final String key : getFieldNames()) {
			final String value = defaultValues.get(key);
			if (value != null) {
				store.putProperty(key, value);
			}
		}
	}
	
	public void applyDefaultValues(final GetProperty defaultValues, final GetPutProperty store) {
		if (defaultValues == null) {
			return;
		}
		for (final String key : getFieldNames()) {
			final String value = defaultValues.getProperty(key);
			if (value != null) {
				store.putProperty(key, value);
			}
		}
	}
	
	/**
	 * Fills a fresh map-backed store and passes only a read-only view of the form properties, so
	 * building the values cannot change those properties.
	 */
	public final GetPutProperty getPreferenceValues() {
		final GetPutProperty store = SimpleProperties.asGetPutProperty(new HashMap<>());
		applyPreferenceValues(store, formProperties().toReadOnly());
		return store;
	}
	
	/**
	 * For each field-to-preference mapping on this source, copies the current user's stored
	 * preference into the store as read, which may be null. The "project" field is skipped when
	 * the form properties set "default_projid", so the form's default project is not replaced by
	 * the user's. Preference names that do not start with "form_field_" are never read.
	 */
	public void applyPreferenceValues(final GetPutProperty store, final GetProperty properties) {
		final Map<String,String> preferenceNames = definition.getPreferenceNames();
		if (CollectionsUtil.isNullOrEmpty(preferenceNames)) {
			return;
		}
		final Collection<String> keys = getFieldNames();
		final GetProperty prefs = ctx.getUser().getUserPreferences(ctx).getProperties();
		preferenceNames.forEach((fieldName,preferenceName) -> {
			if (keys.contains(fieldName)) {
				boolean ignorePreference = false;
				if (fieldName.equals("project")
						&& properties.hasProperty("default_projid")) {
					ignorePreference = true;
				}
				if (!ignorePreference && preferenceName.startsWith("form_field_")) {
					store.putProperty(fieldName, prefs.getProperty(preferenceName));
				}
			}
		});
	}
	
	public final GetPutProperty getCookieValues() {
		final GetPutProperty store = SimpleProperties.asGetPutProperty(new HashMap<>());
		applyCookieValues(store);
		return store;
	}
	
	/**
	 * Cookie values are URL-decoded before storing, and absent cookies leave the field unset.
	 * Unlike the other methods, there is no null or empty check on the definition's cookie map
	 * here.
	 */
	public void applyCookieValues(final PutProperty store) {
		final CookiePrefs prefs = ctx.req.getCookiePrefs();
		final Collection<String> keys = getFieldNames();
		for (final Map.Entry<String,String> entry : definition.getCookieNames().entrySet()) {
			final String fieldName = entry.getKey();
			final String cookieName = entry.getValue();
			if (keys.contains(fieldName)) {
				final String cookieValue = prefs.get(cookieName);
				if (cookieValue != null) {
					store.putProperty(fieldName, UrlUtil.getUrlDecoded(cookieValue));
				}
			}
		}

	}
	
	/**
	 * Reverse of applyCookieValues: field values are URL-encoded into their cookies, and a field
	 * with no value leaves its cookie as it was.
	 */
	public void setCookieValues(final GetProperty values) {
		final Map<String,String> cookieNames = definition.getCookieNames();
		if (CollectionsUtil.isNullOrEmpty(cookieNames)) {
			return;
		}
		final CookiePrefs prefs = ctx.req.getCookiePrefs();
		final Collection<String> keys = getFieldNames();
		for (final Map.Entry<String,String> entry : cookieNames.entrySet()) {
			final String fieldName = entry.getKey();
			final String cookieName = entry.getValue();
			if (keys.contains(fieldName)) {
				final String cookieValue = values.getProperty(fieldName);
				if (cookieValue != null) {
					prefs.set(cookieName, UrlUtil.getUrlEncoding(cookieValue));
				}
			}
		}
	}
	
	/**
	 * Collects every mapped field value, null included, into one settings change for the current
	 * user and submits it once. Authentication failures are logged as warnings and settings
	 * failures as errors; neither reaches the caller.
	 */
	public void setPreferenceValues(final GetProperty formValues) {
		final Map<String,String> preferenceNames = definition.getPreferenceNames();
		if (preferenceNames.isEmpty()) {
			return;
		}
		final Collection<String> sourceFieldNames = getFieldNames();
		try {
			final UserSettingsChange change = ctx.getSdkFactory().createUserSettingsChange(ctx.getUser());
			final PropStore store = change.getPropStore();
			for (final Map.Entry<String,String> entry : preferenceNames.entrySet()) {
				final String fieldName = entry.getKey();
				final String preferenceName = entry.getValue();
				if (sourceFieldNames.contains(fieldName)) {
					final String preferenceValue = formValues.getProperty(fieldName);
					store.putProperty(preferenceName, preferenceValue);
				}
			}
			change.submit();
		} catch (final AuthenticationException e) {
			Debug.logWarning(e, "Failed to set preferences from form values");
		} catch (final SettingsChangeException e) {
			Debug.logError(e, "Failed to set preferences from form values");
		}
	}
	
	@Override
	public Map<String,Set<String>> getFieldValueDependencies() {
		return getFieldValueDependenciesFromSourceFactoryConfiguration(sourceFactoryConfig, getFieldNames());
	}
	
	public final Context getContext() {
		return ctx;
	}
	
	protected final GetPutProperty formProperties() {
		return definition.getFormProperties();
	}
	
	/**
	 * Default values live in the "default" namespace of the form properties.
	 */
	protected final GetPutProperty formPropertyDefaults() {
		return definition.getFormProperties().getNamespace("default");
	}
	
	public final void saveWarning(final Throwable t, final GetPutProperty errors) {
		saveWarning(t.getMessage(), errors);
	}
	
	public final void saveError(final Throwable t, final GetPutProperty errors) {
		saveError(t.getMessage(), errors);
	}
	
	/**
	 * Messages are keyed by this source's configuration name inside the "warning" or "error"
	 * namespace, so a later message from the same source writes the same key.
	 */
	public final void saveWarning(final String message, final GetPutProperty errors) {
		errors.getNamespace("warning").putProperty(sourceFactoryConfig.getName(), message);
	}
	
	public final void saveError(final String message, final GetPutProperty errors) {
		errors.getNamespace("error").putProperty(sourceFactoryConfig.getName(), message);
	}

	/**
	 * Uses the name of the field the definition ties to this bucket, or falls back to the bucket's
	 * own name when no field is tied to it.
	 */
	public String getFormFieldNamespaceForLabelNameBucket(final LabelNameBucket bucket) {
		final Field field = definition.getFieldForLabelNameBucket(bucket);
		if (field == null) {
			return bucket.getName();
		} else {
			return field.getName();
		}
	}

	public String getFormFieldNamespaceForReferenceBucket(final ReferenceBucket bucket) {
		final Field field = definition.getFieldForReferenceBucket(bucket);
		if (field == null) {
			return bucket.getName();
		} else {
			return field.getName();
		}
	}

	public LabelGrouper getLabelGrouper(final Project project) {
		final List<LabelNameBucket> useBuckets = getLabelNameBucketsForGrouper(definition);
		if (useBuckets.isEmpty()) {
			return null;
		}
		return new LabelGrouper_(ctx, useBuckets, project);
	}
	
}
