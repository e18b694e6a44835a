/*
 * Runs one server-side form request in fixed phases and lets subclasses hook into each phase.
 * run() executes runImpl at most once. runImpl reads the form name from formProperties and
 * resolves the form factory, schema, definition and form. It then creates each selected data
 * source, reports the final definition, applies every created source and finishes with onComplete.
 * Failures become a FormOperationException that is stored and rethrown by every later run() call,
 * while the created sources and the draft-support flag stay available during and after the run.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.PersonalDraft;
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
import com.bralatix.sdk.data.EntryDataSource;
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

import core.traction.sdk.edit.draft.PersonalDraftUtil;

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

  protected final Context context;
  /**
   * Raw request maps. formProperties is wrapped as a property store in runImpl to find the form
   * name, target user and source filters.
   */
  protected final HashMap<String, String> formProperties;
  protected final HashMap<String, String> formValues;

  /**
   * Key under which both formProperties and the request context carry the form factory name.
   */
  public static final String FORM_PROPERTIES_PROP_NAME_FORM_FACTORY = "form";

  /**
   * Key used for the working draft's id when the request context is built.
   */
  public static final String FORM_PROPERTIES_PROP_NAME_DRAFT_ID = "draftId";

  /**
   * Prefixes log lines with the bracketed form name followed by the factory's class and name, so
   * messages from different sources of one form can be told apart.
   */
  private final static String getFormAndDataSourceFactoryLogMessagePrefix(String formName, DataSourceFactory sourceFactory) {
    return "[" + formName + "] " + sourceFactory.getClass().getName() + " (" + sourceFactory.getName() + "'): ";
  }

  /**
   * Used for authentication and configuration failures, which carry their own explanation;
   * anything else goes through logDataSourceCreationError with a fixed message.
   */
  private final static void logDataSourceCreationWarning(String formName, DataSourceFactory sourceFactory, Throwable t,
      String message) {
    Debug.logWarning(Debug.forms, t, getFormAndDataSourceFactoryLogMessagePrefix(formName, sourceFactory) + message);
  }

  private final static void logDataSourceCreationError(String formName, DataSourceFactory sourceFactory, Throwable t) {
    Debug.logError(t, getFormAndDataSourceFactoryLogMessagePrefix(formName, sourceFactory)
        + "There was an unexpected problem attempting to create a DataSource with this factory");
  }

  /**
   * Maps any throwable to the exception the client receives, taking the first case that matches.
   * An existing FormOperationException is returned unchanged. An AuthenticationException, as t
   * itself or as t's direct cause, gives a flagged exception with that cause's message and stack.
   * A friendly TractionRuntimeException or a MessageException gets flag value 3, and anything else
   * is wrapped plainly. For example, a RuntimeException whose cause is an AuthenticationException
   * takes the authentication branch.
   */
  private final static FormOperationException convertToFormOperationException(Throwable t) {

    // If it's already a FormOperationException before we do anything, return it!
    if (t instanceof FormOperationException) {
      return (FormOperationException) t;
    }

    // Get the cause, otherwise use the throwable itself; an AuthenticationException is kept as is.
    Throwable cause = t instanceof AuthenticationException ? t : t.getCause();
    if (cause == null) {
      cause = t;
    }

    // For AuthenticationExceptions, set special flags to indicate that we need
    // to log in again.
    if (cause instanceof AuthenticationException) {
      final int flags = 7;
      final String message = cause.getMessage();
      final FormOperationException ret = new FormOperationException(message, flags);
      ret.setStack(GwtUtil.getStackTrace(cause, "\n"));
      return ret;
    }
    // For TractionRuntimeExceptions with a friendly message, the FormOperationException
    // should hint at an application error as opposed to a server error.
    else if (t instanceof TractionRuntimeException && ((TractionRuntimeException) t).isFriendlyMessage()) {
      return new FormOperationException(t, 3);
    }
    
    else if (t instanceof MessageException) {
      return new FormOperationException(t, 3);
    }
    // In general, just create a basic FormOperationException will do.
    else {
      return new FormOperationException(t);
    }

  }
  
  /**
   * Passes the shared value store to each FieldValueModifier along with the field key it is
   * registered under, in the modifier map's iteration order; every modifier gets the same store
   * object, so it sees changes made by earlier ones.
   */
  public static void onAfterGetValues(Context context, FormDefinition_ definition, GetPutProperty formValues) {
    final Map<String, FieldValueModifier> modifiers = definition.getModifiers();
    for (Map.Entry<String, FieldValueModifier> entry : modifiers.entrySet()) {
      
      FieldValueModifier modifier = entry.getValue();
      modifier.onAfterGetValues(context, definition, entry.getKey(), formValues);
      
    }
  }
  
  /**
   * Counterpart run before values are written; each modifier receives the same values map, in the
   * same order.
   */
  public static void onBeforeSetValues(Context context, FormDefinition definition, Map<String, String> values) {
    final Map<String, FieldValueModifier> modifiers = definition.getModifiers();
    for (Map.Entry<String, FieldValueModifier> entry : modifiers.entrySet()) {
      
      FieldValueModifier modifier = entry.getValue();
      modifier.onBeforeSetValues(context, definition, entry.getKey(), values);
      
    }
  }

  /**
   * Successfully created sources in creation order, filled during runImpl and exposed read-only
   * once a run has been attempted.
   */
  private final List<DataSource> appliedSources = new ArrayList<>();

  /**
   * Set before runImpl starts, so the phases never execute twice, even when the first attempt
   * failed.
   */
  private boolean operationAttempted;

  /**
   * Outcome of the single attempt, rethrown by every run() call; null after a successful run.
   */
  private FormOperationException failure;

  /**
   * Becomes true when any created EntryDataSource reports draft support, then stays true because
   * later sources are no longer checked.
   */
  private boolean supportsPersonalDraft;

  protected FormOperation(Context context, HashMap<String, String> formProperties, HashMap<String, String> formValues) {
    this.context = context;
    this.formProperties = formProperties;
    this.formValues = formValues;
    this.operationAttempted = false;
    this.failure = null;
  }

  public final Context getContext() {
    return context;
  }

  /**
   * Every call, including the first, throws the stored failure if there is one, so callers may
   * call run() again to recheck the outcome. A throwable that is neither a RuntimeException nor a
   * FormOperationException leaves the first call without being stored, and later calls then return
   * normally.
   */
  public final void run() throws FormOperationException {

    if (!operationAttempted) {

      operationAttempted = true;

      try {
        runImpl();
      }

      // Wrapping a ConfigurationException with a FormOperationException
      // may be a bit contrived, but doing this unifies application-level
      // exception handling.
      
      catch (RuntimeException e) {
        failure = convertToFormOperationException(e);
      }
      
      catch (FormOperationException e) {
        failure = e;
      }

    }

    if (failure != null) {
      throw failure;
    }

  }

  public final boolean hasRun() {
    return operationAttempted;
  }

  public final GetPutProperty getFormValuesStore() {
    return SimpleProperties.asGetPutProperty(formValues);
  }
  
  /**
   * Before run() this throws IllegalStateException; after a failed run it still returns the
   * sources created before the failure, as a read-only view of the live list.
   */
  public final Iterable<? extends DataSource> getAppliedDataSources() {
    if (!hasRun()) {
      throw new IllegalStateException();
    }
    return Collections.unmodifiableList(appliedSources);
  }

  /**
   * Applies the data providers of the form definition onto the given data map,
   * using the given form values.
   */

  protected final void applyDataProviders(FormDefinition_ definition, GetProperty useFormValuesStore, HashMap<String, ArrayList<ViewContent>> data) {
    // Delegates to FormsServiceUtil, supplying this operation's context.
    FormsServiceUtil.applyDataProviders(context, useFormValuesStore, data, definition);
  }

  /**
   * Returns a new reset PersonalDraft, or null if none of the created sources
   * supports personal drafts.
   */

  protected final PersonalDraft createResetDraft() {
    // The flag is settled only during source creation in runImpl, so a call from onForm or earlier
    // always returns null.
    if (supportsPersonalDraft) {
      return RpcFactory.createResetPersonalDraft(context, PersonalDraftUtil.createNewId().toString());
    } else {
      return null;
    }
  }
  
  private final void runImpl() throws FormOperationException, ConfigurationException {

    final GetPutProperty formPropertiesStore = SimpleProperties.asGetPutProperty(formProperties);
    // When no form name is found, runImpl ends through onNoFormSpecified; an override that returns
    // instead of throwing leaves the run completed with no sources.
    String formName = SimpleProperties.loadString(formPropertiesStore, FORM_PROPERTIES_PROP_NAME_FORM_FACTORY);

    if (formName == null) {
      onNoFormSpecified();
      return;
    }

    final DataFactory_ dataFactory = ConfigurationManager.getDataFactory();
    final FormFactory formFactory = dataFactory.getFormFactory(formName);

    // Same pattern for an unknown form name: the run ends here even when onNoSuchForm returns.
    if (formFactory == null) {
      onNoSuchForm(formName);
      return;
    } else {
      onFormFactory(formFactory);
    }

    // The target user comes from the form properties and is passed to the schema lookup together
    // with a read-only view of those properties.
    User edit = UserSourceFactory.getTargetNamedUserAccount(formPropertiesStore);
    final Schema schema = dataFactory.getSchema(context, formFactory, formPropertiesStore.toReadOnly(), edit);
    // Unlike the two checks above, a null schema does not end the run, so an onNoSchema override
    // that returns lets the definition be built with a null schema.
    if (schema == null) {
      onNoSchema(formFactory);
    } else {
      onSchema(schema);
    }

    final FormDefinition_ definition = FormDefinition_.createInstance(context, formFactory, formPropertiesStore, schema);
    final Configuration config = formFactory.getConfiguration();
    final Form fm = formFactory.createForm(context, definition);

    onForm(definition, fm);

    final Map<String, DataSource> sources = new LinkedHashMap<>();

    // Called once, after onForm and before any source exists.
    fm.onBeforeCreateSources(getFormValuesStore());
    // Sources are created in the filtered order, and the LinkedHashMap keeps that order for the
    // apply step below.
    for (String sourceName : getOrderedAndFilteredSourceNames(definition, formFactory)) {

      final DataSourceFactory sourceFactory = dataFactory.getDataSourceFactory(sourceName);
      // An unknown factory name goes to onNoSuchDataSourceFactory, which throws by default; an
      // override that returns skips only that source.
      if (sourceFactory == null) {
        onNoSuchDataSourceFactory(formFactory, sourceName);
        continue;
      }

      try {
        final DataSource source = sourceFactory.createSource(context, config.getNamespace(sourceName), definition);
        // A null source is removed from the definition before onFinalDefinition, so later phases
        // never see it; it is logged, not treated as a failure.
        if (source == null) {
          definition.removeSource(sourceName);
          onNullDataSource(formFactory, sourceFactory);
          continue;
        }

        onDataSourceCreated(fm, source);
        if (!supportsPersonalDraft && source instanceof EntryDataSource) {
          final EntryDataSource entrySource = (EntryDataSource) source;
          supportsPersonalDraft = entrySource.supportsPersonalDraft();
        }
        sources.put(sourceName, source);
        appliedSources.add(source);
      } catch (AuthenticationException e) {
        logDataSourceCreationWarning(formName, sourceFactory, e,
            "The requesting user may not be allowed to use this source in the context of this form");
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

    // All sources are created before any is applied, so onFinalDefinition and every
    // applyDataSource call see the complete set.
    onFinalDefinition(definition);

    for (Map.Entry<String, DataSource> entry : sources.entrySet()) {
      applyDataSource(fm, definition, entry.getValue());
    }

    onComplete(definition, fm);

  }

  /**
   * Returns null rather than an empty set when the 'sources' list is not loaded, so an absent
   * property leaves the source list unfiltered.
   */
  private final Set<String> getIncludeSources(GetPutProperty formProperties) {
    final Set<String> includeList = new LinkedHashSet<>();
    if (SimpleProperties.loadList(formProperties, "sources", includeList, 1)) {
      return includeList;
    } else {
      return null;
    }
  }

  /**
   * Same contract for 'sources_exclude': null means no exclusion step.
   */
  private final Set<String> getExcludeSources(GetPutProperty formProperties) {
    final Set<String> includeList = new LinkedHashSet<>();
    if (SimpleProperties.loadList(formProperties, "sources_exclude", includeList, 1)) {
      return includeList;
    } else {
      return null;
    }
  }

  /**
   * Order comes from the form factory's source list, and names the definition lacks are dropped
   * first. For example, factory sources [a, b, c] with definition sources {c, a} give [a, c]
   * before the include and exclude sets apply.
   */
  private final List<String> getOrderedAndFilteredSourceNames(FormDefinition definition, FormFactory formFactory) {

    final Set<String> definitionSources = definition.getSourcesInDefinition();
    Stream<String> sourceStream = formFactory.getSources().stream().filter(definitionSources::contains);

    final Set<String> include = getIncludeSources(definition.getFormProperties());
    if (include != null) {
      sourceStream = sourceStream.filter(PredicatesUtil.onlyThese(include));
    }

    final Set<String> exclude = getExcludeSources(definition.getFormProperties());
    if (exclude != null) {
      sourceStream = sourceStream.filter(PredicatesUtil.onlyOtherThanThese(exclude));
    }

    return sourceStream.collect(Collectors.toList());

  }

  // Default implementations that throw a ConfigurationException

  protected void onNoFormSpecified() {
    // Default treats a missing form name as a configuration error, which run() converts into the
    // stored failure.
    throw new ConfigurationException("No form name specified (no " + FORM_PROPERTIES_PROP_NAME_FORM_FACTORY
        + " property in the form configuration file?).");
  }

  /**
   * runImpl returns right after this hook, so an override that does not throw ends the run with
   * nothing created.
   */
  protected void onNoSuchForm(String form) {
    throw new ConfigurationException("Could not find a form named '" + form + "'.");
  }

  // -- NOTIFY phase --

  // optional consumers

  protected void onFormFactory(FormFactory formFactory) {

  }

  // default handlers

  protected void onNoSchema(FormFactory formFactory) {
    // The default turns a missing schema into a configuration error before the definition is
    // built.
    throw new ConfigurationException("The FormFactory " + formFactory
        + " did not produce a schema. Is the fields= property missing from the FormFactory configuration?");
  }

  // optional consumers

  protected void onSchema(Schema schema) {

  }

  /**
   * Called after the form is created, before onBeforeCreateSources and before any source is
   * created.
   */
  protected void onForm(FormDefinition definition, Form fm) {

  }

  // -- CREATE phase --

  // default handlers

  protected void onNoSuchDataSourceFactory(FormFactory formFactory, String sourceName) throws ConfigurationException {
    // The default makes a misnamed source fatal for the whole form.
    throw new ConfigurationException("The " + sourceName + " DataSourceFactory named by the " + formFactory.getName()
        + " FormFactory configuration could not be found.");
  }

  /**
   * Only logs; runImpl has already removed the source from the definition when this runs.
   */
  protected void onNullDataSource(FormFactory formFactory, DataSourceFactory sourceFactory) {
    Debug.forms.println("The createSource method of the " + sourceFactory.getName() + " DataSourceFactory ("
        + sourceFactory.getClass().getName() + ") returned null (FormFactory: " + formFactory.getName()
        + ") -- this does not necessarily indicate a problem.");
  }

  // optional consumers

  protected void onDataSourceCreated(Form fm, DataSource source) {

  }

  /**
   * Called once, after every source has been created and null ones removed, and before any
   * applyDataSource call.
   */
  protected void onFinalDefinition(FormDefinition_ definition) {

  }

  /**
   * Called once per created source, in filtered order; without an override, sources are created
   * but never used.
   */
  protected void applyDataSource(Form fm, FormDefinition_ definition, DataSource source) {

  }

  // -- COMPLETE phase --

  protected void onComplete(FormDefinition_ definition, Form fm) {

  }

  // -- Error handlers --

  protected void onDataSourceCreationAuthenticationException(DataSourceFactory sourceFactory, AuthenticationException e)
      throws FormOperationException {
    // Rethrowing propagates out of runImpl, and run() then stores the exception as the failure.
    throw convertToFormOperationException(e);
  }

  protected void onDataSourceCreationConfigurationException(DataSourceFactory sourceFactory, ConfigurationException e)
      throws FormOperationException {
    throw convertToFormOperationException(e);
  }

  protected void onDataSourceCreationOtherException(DataSourceFactory sourceFactory, RuntimeException e)
      throws FormOperationException {

    // A wrapped AuthenticationException is handled by the
    // to-be-overridden authentication handler.
    
    final Throwable cause = e.getCause();
    // Only the direct cause is checked. If the authentication handler returns, source creation
    // continues with the next source.
    if (cause instanceof AuthenticationException) {
      onDataSourceCreationAuthenticationException(sourceFactory, (AuthenticationException) cause);
      return;
    }
    
    // All other exceptions should just be converted to FormOperationExceptions and rethrown.
    
    throw convertToFormOperationException(e);

  }

}
