/*
 * Builds a fresh, uncached form schema for RFC search-filter forms from the form factory's own
 * form settings, per-request bootstrap properties and fields that subclasses add. `build` calls
 * `getSchemaConfiguration`, which copies the factory's form properties and picks a project through
 * `getProject`. If that project differs from the one the default journal request is pinned to,
 * `addFields` runs against a copy of the request set to it. Subclasses implement `addFields` with
 * the protected helpers, which write a field namespace per field and append its name to the
 * element list. That list becomes `schema.elements`, and everything is wrapped in a uniquely named
 * `VirtualConfiguration`.
 */
package com.valbetia.grsprfctracker.data;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.valbetia.grsprfctracker.RFCTrackerUtil;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.schema.Schema;
import com.bralatix.sdk.data.schema.SchemaBuilder;
import com.bralatix.sdk.data.schema.SimpleConfiguredSchemaBuilder;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tsi.config.ConfigurationManager;
import tsi.config.VirtualConfiguration;

public abstract class RFCSearchFiltersFormSchemaBuilder
	implements
		SchemaBuilder
{
	public static final String SEARCH_FILTER_FIELD_NAMESPACE = "rfc_search_filters";
	/**
	 * Copied into a checkbox field's namespace before any per-field values, so the later puts and
	 * the bootstrap overrides replace these keys.
	 */
	private static final ImmutableMap< String, String > BASE_CHECKBOX_FIELD_PROPERTIES =
		ImmutableMap.of( "type", "checkbox" );
	/**
	 * Base properties for multi-select fields; like the checkbox base they are written first and
	 * can be overridden by bootstrap field properties.
	 */
	private static final ImmutableMap< String, String > BASE_MULTI_SELECT_WITH_SUGGESTIONS_FIELD_PROPERTIES =
		ImmutableMap.of( "type", "select_suggestions" );

	/**
	 * Resolves the project in a fixed order: the bootstrap `proj` property, then the project named
	 * by the bootstrap `url`, then the default request's only project, then the first RFC post
	 * project. Candidates from the first two steps are kept only when `isValid` is true. The
	 * result is null only when every step fails and there are no RFC post projects.
	 */
	public static final Project getProject(
		Context context,
		GetProperty bootstrapFormProps )
	{
		// Proj specified? Try that first.
		Project proj;
		{
			proj = context.getSdkFactory().createProjectFromIdOrName(
				bootstrapFormProps.getProperty( "proj" ) );
			if ( proj.isValid() ) {
				return proj;
			}
		}
		{
			// Supplied Url spec? Try that.
			String urlSpec = bootstrapFormProps.getProperty(
				"url" );
			if ( urlSpec != null ) {
				// A spec like `#/rfc` is rewritten to the read-only form action plus a `type`
				// query parameter carrying `rfc`, so it can be parsed as a full URL.
				if ( urlSpec.startsWith( "#/" ) ) {
					urlSpec = TractionUrlGenerator.getReadOnlyFormAction() + "?"
						+ UrlUtil.getQueryParameter(
							"type",
							urlSpec.substring( 2 ) );
				}
				TractionUrl url = context.getSdkFactory()
					.parseUrl( urlSpec );
				// Only a URL that is not proj-star is asked for its project.
				if ( !url.isProjStar() ) {
					proj = context.getSdkFactory().createProjectFromIdOrName(
						url.getProj() );
					if ( proj.isValid() ) {
						return proj;
					}
				}
			}
		}
		// Try pinned project.
		{
			Project currentSingleProject = context.getDefaultJournalRequest().getOnlyProject();
			if ( currentSingleProject != null ) {
				return currentSingleProject;
			}
		}
		// Otherwise, first RFC Tracker post project.
		return Iterables.getFirst(
			RFCTrackerUtil.getRFCPostProjects( context ),
			null );
	}

	private final Context context;
	private final FormFactory formFactory;
	private final GetProperty bootstrapFormProps;

	public RFCSearchFiltersFormSchemaBuilder(
		Context context,
		FormFactory formFactory,
		GetProperty bootstrapFormProps )
	{
		this.context = context;
		this.formFactory = formFactory;
		this.bootstrapFormProps = bootstrapFormProps;
	}

	/**
	 * Every call builds a new configuration with a new random name, so two builds never share a
	 * configuration.
	 */
	@Override
	public final Schema build()
	{
		return SimpleConfiguredSchemaBuilder.createInstance( getSchemaConfiguration() ).build();
	}

	/**
	 * Reports no change for every date.
	 */
	@Override
	public final boolean hasChangedSince(
		final Date date )
	{
		return false;
	}

	/**
	 * The form factory's form properties go in first, before any field is added. The journal
	 * request is copied only when a different project is chosen, so the context's default request
	 * is never altered. After `addFields`, the collected names are saved as the schema's elements.
	 */
	private final Configuration getSchemaConfiguration()
	{
		Map< String, String > configProps = new HashMap<>();
		GetPutProperty configPropsAsStore = SimpleProperties.asGetPutProperty( configProps );
		List< String > schemaElementNames = new ArrayList<>();
		configPropsAsStore.putAllProperties(
			getFormFactoryFormProperties() );
		CJournalRequest jrequest = context.getDefaultJournalRequest();
		Project project = getNewSingleProject();
		if ( project != null ) {
			JournalRequest jreq = jrequest.copy();
			jreq.setProject( project );
			jrequest = jreq;
		}
		addFields( configPropsAsStore, schemaElementNames, jrequest );
		PutProperty schemaProps =
			configPropsAsStore.getNamespace( "schema" );
		// Element order is the order in which `addFields` and its helpers appended names.
		SimpleProperties.saveList( schemaProps, "elements", schemaElementNames, 1 );
		SimpleProperties.saveBoolean( schemaProps, "cacheable", false );
		// The random UUID keeps each name unique; the configuration's path is derived from this
		// name under the forms directory.
		String name = formFactory.getName() + ":" + UUID.randomUUID();
		return new VirtualConfiguration(
			name,
			JavaFileUtil.getDescendantPathSpec( ConfigurationManager.getDataFactory().getFormsDirectoryPath(), name ),
			configProps,
			null );
	}

	/**
	 * Subclasses write each field's configuration into `configPropsAsStore` and append its name to
	 * `schemaElementNames`; only appended names appear in the schema. `jrequest` may be a copy
	 * pinned to the chosen project.
	 */
	protected abstract void addFields(
		GetPutProperty configPropsAsStore,
		List< String > schemaElementNames,
		CJournalRequest jrequest );

	/**
	 * Adds one checkbox per label name that the bucket offers for the request's only project. Ids
	 * count up from 0, so the third label gets the bucket name namespaced with "2". No labels adds
	 * no fields.
	 */
	protected final void addLabelNameCheckboxFields(
		GetPutProperty configPropsAsStore,
		List< String > schemaElementNames,
		LabelNameBucket bucket,
		CJournalRequest jrequest )
	{
		LabelNameIterator labelNames = bucket.getLabelNamesForFormFieldOptions(
			context,
			jrequest.getOnlyProject() );
		for (
			int id = 0;
			labelNames.hasNext();
			id++ ) {
			addLabelNameCheckboxField(
				configPropsAsStore,
				schemaElementNames,
				bucket,
				jrequest,
				labelNames.next(),
				id );
		}
	}

	/**
	 * The field name is built from the bucket name and the numeric id. The label's field value is
	 * the checked value, and an unchecked box submits an empty string.
	 */
	private final void addLabelNameCheckboxField(
		GetPutProperty configPropsAsStore,
		List< String > schemaElementNames,
		LabelNameBucket bucket,
		CJournalRequest jrequest,
		LabelName labelName,
		int id )
	{
		String fieldName = SimplePropertyNameMapper.ns(
			bucket.getName(),
			NativeTypeConversion.intToString( id ) );
		addCheckboxFieldConfiguration(
			configPropsAsStore,
			fieldName,
			bucket.getLabelNameDisplayText(
				labelName,
				jrequest ),
			bucket.getLabelNameFieldValue( labelName ) );
		schemaElementNames.add( fieldName );
	}

	/**
	 * Returns null when no project is resolved or when it equals the project the default request
	 * is already pinned to. Null tells `getSchemaConfiguration` to keep the default request. This
	 * includes the case where `getProject` fell back to that pinned project itself.
	 */
	private final Project getNewSingleProject()
	{
		Project project = getProject(
			context,
			bootstrapFormProps );
		if ( project == null ) {
			return null;
		}
		Project currentSingleProject = context.getDefaultJournalRequest().getOnlyProject();
		if ( project.equals( currentSingleProject ) ) {
			// Already pinned to right project.
			return null;
		}
		return project;
	}

	/**
	 * Write order matters: base type, display name, true and false values, then the bootstrap
	 * properties for this field. Bootstrap values therefore override every earlier key.
	 */
	protected final void addCheckboxFieldConfiguration(
		GetPutProperty configPropsAsStore,
		String fieldName,
		String displayName,
		String fieldValue )
	{
		GetPutProperty localFieldConfig = configPropsAsStore.getNamespace(
			SimplePropertyNameMapper.ns(
				"field",
				fieldName ) );
		localFieldConfig.copyFrom( BASE_CHECKBOX_FIELD_PROPERTIES );
		localFieldConfig.putProperty(
			"display_name",
			displayName );
		localFieldConfig.putProperty(
			"truevalue",
			fieldValue );
		localFieldConfig.putProperty(
			"falsevalue",
			"" );
		localFieldConfig.putAllProperties(
			getLocalFieldPropertiesFromBootstrapFormProperties( fieldName ) );
	}

	/**
	 * Same layering as the checkbox case, with no true or false values; bootstrap field properties
	 * are applied last.
	 */
	protected final void addMultiSelectWithSuggestionsFieldConfiguration(
		GetPutProperty configPropsAsStore,
		String fieldName,
		String displayName )
	{
		GetPutProperty localFieldConfig = configPropsAsStore.getNamespace(
			SimplePropertyNameMapper.ns(
				"field",
				fieldName ) );
		localFieldConfig.copyFrom( BASE_MULTI_SELECT_WITH_SUGGESTIONS_FIELD_PROPERTIES );
		localFieldConfig.putProperty(
			"display_name",
			displayName );
		localFieldConfig.putAllProperties(
			getLocalFieldPropertiesFromBootstrapFormProperties( fieldName ) );
	}

	/**
	 * Checks the name, then that the entry field exists, is selectable for filter search and
	 * accepts multiple values. Each failed check throws `ConfigurationException`, which aborts the
	 * schema build. The entry field's own form configuration is written first and bootstrap
	 * overrides after it. The entry field name doubles as the schema element name.
	 */
	protected final void addDefaultSearchFilterField(
		Context context,
		GetPutProperty configPropsAsStore,
		List< String > schemaElementNames,
		String entryFieldName )
	{
		StringUtil.checkNotBlankX(
			entryFieldName,
			"entry field" );
		EntryField entryField =
			ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField( entryFieldName );
		if ( entryField == null ) {
			throw new ConfigurationException( "No such entry field " + entryFieldName + "." );
		}
		if ( !entryField.isFilterSearchSelectable( context ) ) {
			throw new ConfigurationException( "Can't filter by entry field " + entryFieldName + "." );
		}
		if ( !entryField.isFilterSearchMultiple() ) {
			throw new ConfigurationException( "Can't filter multiple values by entry field " + entryFieldName + "." );
		}
		PutProperty localFieldConfig =
			configPropsAsStore.getNamespace( SimplePropertyNameMapper.ns(
				"field",
				entryFieldName ) );
		localFieldConfig.putAllProperties(
			entryField.getFilterSearchFormFieldConfiguration( context ) );
		localFieldConfig.putAllProperties(
			getLocalFieldPropertiesFromBootstrapFormProperties( entryFieldName ) );
		schemaElementNames.add( entryFieldName );
	}

	/**
	 * Names are processed in order. If one throws, the fields before it have already been written
	 * and appended.
	 */
	protected final void addDefaultSearchFilterFields(
		Context context,
		GetPutProperty configPropsAsStore,
		List< String > schemaElementNames,
		String... entryFieldNames )
	{
		for ( String entryFieldName : entryFieldNames ) {
			addDefaultSearchFilterField(
				context,
				configPropsAsStore,
				schemaElementNames,
				entryFieldName );
		}
	}

	/**
	 * Reads the bootstrap properties under the field namespace for the given name, which callers
	 * layer on last as per-field overrides.
	 */
	protected final GetProperty getLocalFieldPropertiesFromBootstrapFormProperties(
		String entryFieldName )
	{
		return bootstrapFormProps.getNamespace( SimplePropertyNameMapper.ns(
			"field",
			entryFieldName ) );
	}

	/**
	 * Takes the `form` namespace of the factory configuration and exposes it again under the
	 * `form` prefix.
	 */
	private final GetProperty getFormFactoryFormProperties()
	{
		return formFactory.getConfiguration().getNamespace( "form" ).getPrefix( "form" );
	}
}
