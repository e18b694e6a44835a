/*
 * Reads the report output field name from the factory configuration once, at construction, and
 * passes it with the factory's configuration and the form definition to every ReportBuilderSource
 * it creates, so all sources from one factory clear the same field.
 */
package com.bralatix.sdk.data;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

@Beta
public class ReportBuilderSourceFactory extends DataSourceFactory {
	private final String reportOutputFieldName;
	
	private static final String PROP_NAME_REPORT_OUTPUT_FIELD_NAME = "report_output_field_name";

	/**
	 * The configuration must name the report output field (report_output_field_name, not blank).
	 */
	public ReportBuilderSourceFactory(final Configuration config) {
		super(config);
		this.reportOutputFieldName = getRequiredNonBlankProperty(config, PROP_NAME_REPORT_OUTPUT_FIELD_NAME);
	}

	@Override
	public final DataSource createSource(final Context ctx, final GetProperty formSourceFactoryConfiguration, final FormDefinition formDefinition ) throws AuthenticationException {
		// The formSourceFactoryConfiguration argument is not passed on; only the factory's own
		// configuration reaches the source.
		return new ReportBuilderSource(ctx, getConfiguration(), formDefinition, this.reportOutputFieldName);
	}
}
