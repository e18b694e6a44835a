/*
 * Supplies the forms framework with MeetingAssociatedEntrySetupSource data sources. The
 * configuration given to the constructor is kept by DataSourceFactory, and createSource passes it,
 * with the context and form definition, to each new source, which loads the target meeting and
 * fills in the next form's defaults.
 */
package com.bralatix.standardmeetings.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/**
 * See javadoc for {@link MeetingAssociatedEntrySetupSource}
 */
public final class MeetingAssociatedEntrySetupSourceFactory extends DataSourceFactory {

  public MeetingAssociatedEntrySetupSourceFactory(Configuration config) {
    super(config);
  }

  public final DataSource createSource(Context context_, GetProperty gp_,
                                       FormDefinition formDefinition_)
      throws AuthenticationException, LicenseException, MessageException {
    // Every source shares this factory's configuration; the request properties are not used.
    return new MeetingAssociatedEntrySetupSource(context_, this.getConfiguration(),
        formDefinition_);
  }

}
