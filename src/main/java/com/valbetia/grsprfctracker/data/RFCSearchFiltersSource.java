/*
 * Form data source that turns a submitted search-filter form into a filtered URL. It loads no
 * values. `setValues` reads `url` from the form definition's properties, lets the subclass's
 * `getFilter` build a filter string from the form values, and writes the rewritten URL back as
 * `new_url`. Each form value is converted into a search term by its entry field definition before
 * it joins the filter list.
 */
package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchFilter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractDataSource;

public abstract class RFCSearchFiltersSource
	extends
		AbstractDataSource
{
	/**
	 * Blank values add nothing; any other value is appended to `filters` as "any of" search
	 * filters for the entry field.
	 */
	protected static final void addFilter(
		String entryFieldName,
		List< String > filters,
		String filterValue )
	{
		if ( StringUtils.isBlank( filterValue ) ) {
			return;
		}
		SearchFilter.addSearchFiltersAny(
			entryFieldName,
			filterValue,
			filters,
			true );
	}

	public RFCSearchFiltersSource(
		Context context,
		Configuration sourceFactoryConfig,
		FormDefinition definition )
	{
		super(
			context,
			sourceFactoryConfig,
			definition );
	}

	/**
	 * Intentionally empty: no default values are loaded into the form.
	 */
	@Override
	public final void getValues(
		Map< String, String > defaultValues,
		GetPutProperty formStore )
	{
	}

	@Override
	public final void setValues(
		GetProperty formValues,
		GetPutProperty errors )
	{
		// The same property store is read for `url` and written with `new_url`. A blank URL
		// records an error under `_search` and leaves `new_url` unset.
		GetPutProperty properties = definition.getFormProperties();
		String urlSpec = properties.getProperty( "url" );
		if ( StringUtils.isBlank( urlSpec ) ) {
			errors.putProperty(
				"_search",
				"No URL supplied." );
			return;
		}
		properties.putProperty(
			"new_url",
			getNewUrlSpec(
				formValues,
				urlSpec ) );
	}

	@Override
	public final Map< String, String > getUpdatedDependentValues(
		GetProperty formValues,
		String modifiedFieldName )
	{
		return Collections.emptyMap();
	}

	/**
	 * The `#/` shorthand is expanded the same way as in the schema builder, e.g. `#/rfc` becomes
	 * the read-only form action with `?type=rfc`. A blank filter returns the URL as is; otherwise
	 * the filter is added to it.
	 */
	private final String getNewUrlSpec(
		GetProperty formValues,
		String urlSpec )
	{
		if ( urlSpec.startsWith( "#/" ) ) {
			urlSpec = TractionUrlGenerator.getReadOnlyFormAction() + "?type=" + urlSpec.substring( 2 );
		}
		TractionUrl url = ctx.getSdkFactory().parseUrl( urlSpec );
		TractionUrlGenerator urlgen = url.getUrlGenerator();
		String filter = getFilter( formValues );
		if ( StringUtils.isBlank( filter ) ) {
			return urlgen.here();
		}
		return urlgen.addFilter( filter );
	}

	protected abstract String getFilter(
		GetProperty formValues );

	protected final void addFilter(
		GetProperty formValues,
		String entryFieldName,
		List< String > filters )
	{
		addFilter(
			entryFieldName,
			filters,
			getFilterValue(
				formValues,
				entryFieldName ) );
	}

	protected final void addFilterSplitString(
		GetProperty formValues,
		String entryFieldName,
		List< String > filters )
	{
		addFilter(
			entryFieldName,
			filters,
			getFilterValueFromSplitString(
				formValues,
				entryFieldName ) );
	}

	/**
	 * Loads the field's value using the field name plus "_" as the key prefix and a space as
	 * separator, null when absent, and then converts it to a search term.
	 */
	protected final String getFilterValueFromSplitString(
		GetProperty formValues,
		String entryFieldName )
	{
		return getFilterValue(
			entryFieldName,
			SimpleProperties.loadSplitString(
				formValues,
				entryFieldName + "_",
				" ",
				null ) );
	}

	protected final String getFilterValue(
		GetProperty formValues,
		String entryFieldName )
	{
		return getFilterValue(
			entryFieldName,
			SimpleProperties.loadString(
				formValues,
				entryFieldName,
				null ) );
	}

	/**
	 * The entry field must exist, because its result is dereferenced directly; it maps the raw
	 * form value to the term used in a search filter.
	 */
	protected final String getFilterValue(
		String entryFieldName,
		String fieldValue )
	{
		return ServerConfiguration.getInstance().getEntryFieldFactory()
			.getEntryField( entryFieldName )
			.getFilterSearchTermValueFromFormFieldValue(
				ctx,
				fieldValue );
	}
}
