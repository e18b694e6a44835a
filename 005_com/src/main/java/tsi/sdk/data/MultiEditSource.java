/*
 * Applies one submitted set of form values to several entries at once. The "entries" value is
 * parsed by the rapid selector into ids, and for each id a fresh ClassicEntrySource is built from
 * this source's configuration, reference buckets and field names, then given the same values and
 * the same error store. Reading values only fills in the defaults.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Map;

public class MultiEditSource extends ClassicEntrySource {

  public MultiEditSource(Context context, Configuration sourceFactoryConfig,
      GetProperty config, FormDefinition form) throws AuthenticationException {
    super(context, sourceFactoryConfig, config, null, form);
  }


  @Override
  public boolean isReadOnly() {
    return false;
  }


  @Override
  public void getValues(Map<String, String> defaultValues, GetPutProperty store) {
    applyDefaults(defaultValues, store);
  }


  @Override
  public void setValues(GetProperty values, GetPutProperty errors) {
    setCookieValues(values);

    String entries = values.getProperty("entries");

    // With no "entries" value nothing is written and no error is recorded.
    if(entries != null) {
      RapidSelector rs = this.context.getRapidSelector();
      TractionId[] ids = rs.parseTractionIds(entries);

      for(TractionId id : ids) {
        ClassicEntrySource entry = new ClassicEntrySource(this.context, this.sourceFactoryConfig, this.config,
            null, id, null, this.referenceBuckets, this.getFieldNames());
        entry.setValues(values, errors);
      }
    }
  }



}
