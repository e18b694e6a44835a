/*
 * Builds data sources for the single-field search form. Each createSource call creates a new
 * ExtSearchSingleFieldValueDataSource from this factory's configuration and the given definition;
 * formSourceConfig is ignored.
 */
package com.bralatix.search.shared.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public final class ExtSearchSingleFieldValueDataSourceFactory extends DataSourceFactory {
  @Override
  public final DataSource createSource(final Context context, final GetProperty formSourceConfig, final FormDefinition definition) throws AuthenticationException, LicenseException, MessageException {
    return new ExtSearchSingleFieldValueDataSource(context, getConfiguration(), definition);
  }
}
