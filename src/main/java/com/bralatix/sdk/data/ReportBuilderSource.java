/*
 * Fills a report form from defaults, cookies and preferences, refuses to save submitted values,
 * and empties the report output field whenever a report range bound changes.
 */
package com.bralatix.sdk.data;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Map;

import tsi.sdk.data.AbstractDataSource;

@Beta
public class ReportBuilderSource extends AbstractDataSource {
	/**
	 * Key of the entry that getUpdatedDependentValues sets to an empty string when the report
	 * range changes.
	 */
	protected final String reportOutputFieldName;
	
	public ReportBuilderSource(final Context ctx, final Configuration sourceFactoryConfig, final FormDefinition formDefinition, String reportOutputFieldName ) {
		super( ctx, sourceFactoryConfig, formDefinition );
		this.reportOutputFieldName = reportOutputFieldName;
	}
	
	@Override
	public final void getValues( Map<String, String> defaultValues, GetPutProperty target ){
		// Form defaults go in first, then caller defaults, then cookie and preference values.
		applyDefaultValues(formPropertyDefaults().toReadOnly(), target);
		applyDefaultValues(defaultValues, target);

		applyCookieValues(target);
		applyPreferenceValues(target, formProperties().toReadOnly() );
	}
	
	@Override
	public final void setValues( final GetProperty formValues, final GetPutProperty errors ) {
		throw new UnsupportedOperationException();
	}

	@Override
  public final Map<String, String> getUpdatedDependentValues( final GetProperty formValues, final String modifiedFieldName){
		// Only these two field names trigger an update; any other name, including null, yields an
		// empty map because equals is called on the literals.
		if ( "report_range_start".equals(modifiedFieldName) ||
			 	"report_range_end".equals(modifiedFieldName)){
			return ImmutableMap.of( getReportOutputFieldName(), ""); // Clear the output field.
		}
		
		return ImmutableMap.of();
	}

	protected String getReportOutputFieldName(){
		return reportOutputFieldName;
  }
}
