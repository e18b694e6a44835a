/*
 * Data source factory for the event setup form. Each createSource call builds a new
 * AuditEventEntrySetupSource from the context, this factory's configuration and the form
 * definition; the data-source configuration argument plays no part in it.
 */
package com.bralatix.audit.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/**
 * Form data source factory for setting up Audit Management System events
 */
public final class AuditEventEntrySetupSourceFactory extends DataSourceFactory {

  public AuditEventEntrySetupSourceFactory(Configuration config) {
    super(config);
  }
  
  @Override
  public AuditEventEntrySetupSource createSource(Context context,
                                                 GetProperty formDataSourceConfig,
                                                 FormDefinition def)
      throws AuthenticationException, LicenseException, MessageException {
    return new AuditEventEntrySetupSource(context, getConfiguration(), def);
  }

}
