package com.bralatix.audit.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

/**
 * Source Factory for Audit Management System event creation form.
 * 
 */
public final class AuditEventEntrySourceFactory extends EntrySourceFactory {
  /**
   * Construct an AuditEventEntrySourceFactory for the given
   * Configuration.
   * @param config the Configuration to use
   */
  public AuditEventEntrySourceFactory(Configuration config) {
    super(config);
  }
  
  /**
   * Passes the raw data source config together with the default parameters derived from it.
   */
  @Override
  public AuditEventEntrySource createSource(Context context, 
                                      GetProperty formDataSourceConfig, 
                                      FormDefinition formDefn) throws AuthenticationException {
    return new AuditEventEntrySource(context, getConfiguration(), formDefn, formDataSourceConfig, 
        createDefaultParameters(context, formDataSourceConfig, formDefn));
  }
  
}
