package com.bralatix.sdk.data;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;

@Beta
public class ReportBuilderSourceFactory extends DataSourceFactory {
	/**
	 * Volatile so that a value written by setConfiguration is seen by createSource on other
	 * threads.
	 */
	private volatile String reportOutputFieldName;
	
	private static final String PROP_NAME_REPORT_OUTPUT_FIELD_NAME = "report_output_field_name";

	@Override
	public final DataSource createSource(final Context ctx, final GetProperty formSourceFactoryConfiguration, final FormDefinition formDefinition ) throws AuthenticationException {
		// Passes the output field name read at the last setConfiguration; this is null if
		// configuration never ran.
		return new ReportBuilderSource(ctx, getConfiguration(), formDefinition, this.reportOutputFieldName);
	}

	@Override
	public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
	  // Accepts the configuration only when report_output_field_name is present and not empty.
	  if (requireNonEmptyProperty(PROP_NAME_REPORT_OUTPUT_FIELD_NAME, config, errorStream)) {
			return true;
		}
	  return false;
  }
	
	@Override
	public void setConfiguration(final Configuration config) {
		super.setConfiguration(config);
		// Reloaded whenever the configuration changes, after the superclass has stored it.
		this.reportOutputFieldName = SimpleProperties.loadString(config, PROP_NAME_REPORT_OUTPUT_FIELD_NAME);
	}
}
