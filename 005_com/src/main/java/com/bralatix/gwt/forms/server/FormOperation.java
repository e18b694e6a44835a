/*
 * Handles one server-side form request as a template. run() resolves the form factory named by the
 * "form" property, builds a schema, a definition and a Form, creates data sources in a filtered
 * order, and then applies them. Subclasses plug in through protected hooks called at each step.
 * The default hooks for a missing form, schema or source factory throw ConfigurationException;
 * others are empty extension points. run() executes at most once per instance and records the
 * created sources for getAppliedDataSources. Runtime failures are logged and turned into
 * FormOperationException.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FieldValueModifier;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.schema.Schema;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.config.ConfigurationManager;
import tsi.config.DataFactory_;
import tsi.sdk.data.FormDefinition_;
import tsi.sdk.data.UserSourceFactory;

public abstract class FormOperation {

	/**
	 * Builds a log prefix that names the form, the source factory's class and the factory's own
	 * name, so warnings and errors from source creation can be traced to both.
	 */
	private static final String getFormAndDataSourceFactoryLogMessagePrefix(String formName,
			DataSourceFactory sourceFactory) {
		return "[" + formName + "] " + sourceFactory.getClass().getName() + " ("
				+ sourceFactory.getName() + "'): ";
	}

	private static final void logDataSourceCreationWarning(String formName,
			DataSourceFactory sourceFactory, Throwable t, String message) {
		Debug.logWarning(Debug.forms,
				t, getFormAndDataSourceFactoryLogMessagePrefix(formName, sourceFactory) + message);
	}

	private static final void logDataSourceCreationError(String formName,
			DataSourceFactory sourceFactory, Throwable t) {
		Debug.logError(t, getFormAndDataSourceFactoryLogMessagePrefix(formName, sourceFactory)
				+ "There was an unexpected problem attempting to create a DataSource with this factory");
	}

	/**
	 * An existing FormOperationException is returned as is. Otherwise the authentication check
	 * looks at the cause, or at t itself when there is no cause, while the friendly-message and
	 * MessageException checks look at t itself. For example, a RuntimeException wrapping an
	 * AuthenticationException becomes flags 7 with the inner message and stack, and a
	 * MessageException becomes flags 3.
	 */
	private static final FormOperationException convertToFormOperationException(Throwable t) {
		if (t instanceof FormOperationException) {
			return (FormOperationException) t;
		} else {
			Throwable cause = t.getCause();
			if (cause == null) {
				cause = t;
			}
			if (cause instanceof AuthenticationException) {
				int flags = 7;
				String message = cause.getMessage();
				FormOperationException ret = new FormOperationException(message, flags);
				ret.setStack(GwtUtil.getStackTrace(cause, "\n"));
				return ret;
			} else if (t instanceof TractionRuntimeException
					&& ((TractionRuntimeException) t).isFriendlyMessage()) {
				return new FormOperationException(t, 3);
			} else if (t instanceof MessageException) {
				return new FormOperationException(t, 3);
			} else {
				return new FormOperationException(t);
			}
		}
	}

	/**
	 * Lets each field modifier of the definition, keyed by field name, rewrite the read values in
	 * place, in the modifiers map's iteration order.
	 */
	public static void onAfterGetValues(Context context, FormDefinition_ definition, GetPutProperty formValues) {
		Map<String, FieldValueModifier> modifiers = definition.getModifiers();
		for (Map.Entry<String,FieldValueModifier> entry : modifiers.entrySet()) {
			FieldValueModifier modifier = entry.getValue();
			modifier.onAfterGetValues(context, definition, entry.getKey(), formValues);
		}
	}
	
	/**
	 * Same pattern as onAfterGetValues, but runs on the raw string map before values are written.
	 */
	public static void onBeforeSetValues(Context context, FormDefinition formDefinition,
			Map<String, String> map) {
		Map<String, FieldValueModifier> modifiers = formDefinition.getModifiers();
		for (Map.Entry<String,FieldValueModifier> entry : modifiers.entrySet()) {
			FieldValueModifier modifier = entry.getValue();
			modifier.onBeforeSetValues(context, formDefinition, entry.getKey(), map);
		}		
	}

	/**
	 * Key of the form properties entry holding the form factory name; FormsServiceImpl also reads
	 * it to build the request context.
	 */
	public static final String FORM_PROPERTIES_PROP_NAME_FORM_FACTORY = "form";

	protected final Context context;
	/**
	 * Backs the properties store used in run_, from which the form name and target user are read.
	 */
	protected final HashMap<String, String> formProperties;
	protected final HashMap<String, String> formValues;

	/**
	 * Filled during run_ in creation order, only with sources that were created without exception
	 * and were non-null.
	 */
	private final List<DataSource> appliedSources = new ArrayList<>();

	/**
	 * Set before run_ starts, so even a run that fails or returns early counts as run, and later
	 * run() calls do nothing.
	 */
	private boolean operationExecuted;

	protected FormOperation(Context context, HashMap<String, String> formProperties,
			HashMap<String, String> formValues) {
		super();
		this.context = context;
		this.formProperties = formProperties;
		this.formValues = formValues;
		this.operationExecuted = false;
	}

	public final boolean hasRun() {
		return operationExecuted;
	}

	/**
	 * @return a modifiable view of the form values.
	 */
	public final GetPutProperty getFormValuesStore() {
		return SimpleProperties.asGetPutProperty(formValues);
	}

	/**
	 * Returns an unmodifiable view of the data sources that were created/applied
	 * to the form in the order that they were applied.
	 * 
	 * @throws IllegalStateException if run() has not been called.
	 * @see #run()
	 */
	public final Iterable<? extends DataSource> getAppliedDataSources() {
		if (!hasRun()) {
			throw new IllegalStateException();
		}
		return Collections.unmodifiableList(appliedSources);
	}

	/**
	 * Only RuntimeExceptions are logged and converted here. ConfigurationException is thrown
	 * undeclared by the hooks, so it is unchecked and lands in this catch. A
	 * FormOperationException thrown by run_ passes through untouched.
	 */
	public final void run() throws FormOperationException {
		if (operationExecuted) {
			return;
		}
		this.operationExecuted = true;
		try {
			run_();
		} catch (RuntimeException e) {
			Debug.logError(e, "Failed to load this form");
			throw convertToFormOperationException(e);
		}
	}

	private final void run_() throws FormOperationException, ConfigurationException {

		// read and written by this method and its sub-methods
		GetPutProperty formPropertiesStore = SimpleProperties.asGetPutProperty(formProperties);

		// extract the form name from the form properties, otherwise call
		// onNoFormSpecified
		String formName = SimpleProperties.loadString(formPropertiesStore, FORM_PROPERTIES_PROP_NAME_FORM_FACTORY,
				null);
		// The default hook throws; the return stops the run when an override does not.
		if (formName == null) {
			onNoFormSpecified();
			return;
		}
		DataFactory_ dataFactory = ConfigurationManager.getDataFactory();
		FormFactory formFactory = dataFactory.getFormFactory(formName);
		// No factory is registered under this name; handled like the missing-name case.
		if (formFactory == null) {
			onNoSuchForm(formName);
			return;
		}
		onFormFactory(formFactory);

		// resolve the target user
		User edit = UserSourceFactory.getTargetNamedUserAccount(formPropertiesStore);

		// load a schema based on whatever the form factory produces
		Schema schema = dataFactory.getSchema(context, formFactory, formPropertiesStore.toReadOnly(), edit);
		// If an override of onNoSchema does not throw, the run continues and the null schema is
		// passed into the definition.
		if (schema == null) {
			onNoSchema(formFactory);
		} else {
			onSchema(schema);
		}

		// create an initial definition
		FormDefinition_ definition = FormDefinition_.createInstance(context, formFactory,
				formPropertiesStore, schema);

		// The configuration supplies the namespace handed to each source factory, looked up by
		// source name.
		Configuration config = formFactory.getConfiguration();
		Form fm = formFactory.createForm(context, definition);
		onForm(definition, fm);

		// created data sources, kept in creation order for applying below
		Map<String, DataSource> sources = new LinkedHashMap<>();

		// let the form act on the form values before sources are created
		fm.onBeforeCreateSources(getFormValuesStore());

		// Each name is resolved to a factory and its source is created. A failure in one source
		// goes to a hook that by default rethrows, ending the whole run; an override may swallow
		// it to skip just that source.
		for (String sourceName : getOrderedAndFilteredSourceNames(definition, formFactory)) {

			DataSourceFactory sourceFactory = dataFactory.getDataSourceFactory(sourceName);
			// The default hook throws; an override may return so the loop skips this name.
			if (sourceFactory == null) {
				onNoSuchDataSourceFactory(formFactory, sourceName);
				continue;
			}

			try {
				DataSource source = sourceFactory.createSource(context, config.getNamespace(sourceName), definition);
				// A null source is removed from the definition and never reaches sources or
				// appliedSources. This is treated as normal, not as an error.
				if (source == null) {
					// drop the source from the definition
					definition.removeSource(sourceName);
					onNullDataSource(formFactory, sourceFactory);
					continue;
				} else {
					onDataSourceCreated(fm, source);
				}
				// The LinkedHashMap keeps creation order, so the sources are applied below in the
				// same order as appliedSources.
				sources.put(sourceName, source);
				appliedSources.add(source);
			} catch (AuthenticationException e) {
				logDataSourceCreationWarning(formName, sourceFactory, e,
						"The requesting user may not be allowed to use this "
								+ "source in the context of this form");
				onDataSourceCreationAuthenticationException(sourceFactory, e);
			} catch (ConfigurationException e) {
				logDataSourceCreationWarning(formName, sourceFactory, e,
						"There was a configuration problem that prevented this factory from creating a DataSource");
				onDataSourceCreationConfigurationException(sourceFactory, e);
			} catch (RuntimeException e) {
				logDataSourceCreationError(formName, sourceFactory, e);
				onDataSourceCreationOtherException(sourceFactory, e);
			}
		}

		// called before the data sources are applied
		onFinalDefinition(definition);

		// now that data sources are available, apply them to the definition
		for (Map.Entry<String, DataSource> entry : sources.entrySet()) {
			applyDataSource(fm, definition, entry.getValue());
		}

		onComplete(definition, fm);
	}

	/**
	 * Returns null when the "sources" property is not loaded, so that "no filter" is distinct from
	 * an empty set that would filter out every source.
	 */
	private final Set<String> getIncludeSources(GetPutProperty formProperties) {
		Set<String> includeList = new LinkedHashSet<>();
		if (SimpleProperties.loadList(formProperties, "sources", includeList, 1)) {
			return includeList;
		} else {
			return null;
		}
	}

	/**
	 * Same as getIncludeSources but reads "sources_exclude"; null means nothing is excluded.
	 */
	private final Set<String> getExcludeSources(GetPutProperty formProperties) {
		Set<String> includeList = new LinkedHashSet<>();
		if (SimpleProperties.loadList(formProperties, "sources_exclude", includeList, 1)) {
			return includeList;
		} else {
			return null;
		}
	}

	/**
	 * The factory's source list sets the order; the definition, include and exclude filters only
	 * drop names. For example, factory sources [a, b, c] with definition sources {c, a} give [a,
	 * c] before include and exclude, so the order of the include list never reorders the result.
	 */
	private final List<String> getOrderedAndFilteredSourceNames(FormDefinition definition,
			FormFactory formFactory) {
		Set<String> definitionSources = definition.getSourcesInDefinition();

		// keep the form factory's source order, limited to the sources in the
		// definition
		Stream<String> sourceStream = formFactory.getSources().stream().filter(definitionSources::contains);

		Set<String> include = getIncludeSources(definition.getFormProperties());
		if (include != null) {
			sourceStream = sourceStream.filter(PredicatesUtil.onlyThese(include));
		}

		Set<String> exclude = getExcludeSources(definition.getFormProperties());
		if (exclude != null) {
			sourceStream = sourceStream.filter(PredicatesUtil.onlyOtherThanThese(exclude));
		}

		return sourceStream.collect(Collectors.toList());
	}

	/**
	 * Throws an unchecked ConfigurationException, which run() catches and converts.
	 */
	protected void onNoFormSpecified() {
		throw new ConfigurationException(
				"No form name specified (no " + FORM_PROPERTIES_PROP_NAME_FORM_FACTORY + " property in the form configuration file?).");
	}

	protected void onNoSuchForm(String form) {
		throw new ConfigurationException("Could not find a form named '" + form + "'.");
	}

	protected void onFormFactory(FormFactory formFactory) {
		// extend
	}

	protected void onNoSchema(FormFactory formFactory) {
		throw new ConfigurationException("The FormFactory " + formFactory + " did not produce a schema. "
				+ "Did you forget to define the schema with an xml= or fields= "
				+ "property in the FormFactory configuration?");
	}

	protected void onSchema(Schema schema) {
		// extend
	}

	protected void onForm(FormDefinition definition, Form fm) {
		// extend
	}

	protected void onNoSuchDataSourceFactory(FormFactory formFactory, String sourceName)
			throws ConfigurationException {
		throw new ConfigurationException("The " + sourceName + " DataSourceFactory named by "
				+ "the " + formFactory.getName() + " FormFactory configuration could not be found.");
	}

	/**
	 * Only logs; a factory may return null when its source does not apply.
	 */
	protected void onNullDataSource(FormFactory formFactory, DataSourceFactory sourceFactory) {
		Debug.forms.println("The createSource method of the " + sourceFactory.getName() + " DataSourceFactory (" + sourceFactory.getClass().getName() + ") " + "returned null (FormFactory: " + formFactory.getName() + ") -- this does not necessarily indicate a problem.");
	}

	protected void onDataSourceCreated(Form fm, DataSource source) {
		// extend
	}

	protected void onFinalDefinition(FormDefinition_ definition) {
		// extend to work with the definition before data sources are applied
	}

	/**
	 * The default does nothing, so applying sources has no effect unless a subclass overrides
	 * this.
	 */
	protected void applyDataSource(Form fm, FormDefinition_ definition, DataSource source) {
		// extend to apply data source and handle exceptions
	}

	protected void onComplete(FormDefinition_ definition, Form fm) {
		// extend for final callback after data sources are applied
	}

	protected void onDataSourceCreationAuthenticationException(DataSourceFactory sourceFactory, AuthenticationException e)
			throws FormOperationException {
		throw convertToFormOperationException(e);
	}

	protected void onDataSourceCreationConfigurationException(DataSourceFactory sourceFactory, ConfigurationException e)
			throws FormOperationException {
		throw convertToFormOperationException(e);
	}

	/**
	 * A RuntimeException whose direct cause is an AuthenticationException is routed to the
	 * authentication hook, so an override there also sees wrapped cases; anything else is
	 * converted and thrown.
	 */
	protected void onDataSourceCreationOtherException(DataSourceFactory sourceFactory, RuntimeException e)
			throws FormOperationException {
		Throwable cause = e.getCause();
		if (cause instanceof AuthenticationException) {
			onDataSourceCreationAuthenticationException(sourceFactory, (AuthenticationException) cause);
		} else {
			throw convertToFormOperationException(e);
		}
	}

	/**
	 * Applies the definition's data providers, filling the given data map.
	 * 
	 * @param definition
	 * @param useFormValuesStore
	 * @param data
	 */
	protected final void applyDataProviders(FormDefinition_ definition, GetProperty useFormValuesStore,
			HashMap<String, ArrayList<ViewContent>> data) {
		// Delegates to FormsServiceUtil with this operation's context, filling the given map in
		// place.
		FormsServiceUtil.applyDataProviders(context, useFormValuesStore, data, definition);
	}

}
