/*
 * Output-only data source for the event setup form. On submit, setValues resolves the process from
 * the form properties and then the profile from the submitted values. It then fills the next-form
 * properties with the form name, the chosen profile id and a status. getValues adds nothing, and
 * dependent-value updates are always empty.
 */
package com.bralatix.audit.data;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Collections;
import java.util.Map;

import tsi.sdk.data.AbstractDataSource;

/**
 * Form setup for audit Audit Management System event
 */
public final class AuditEventEntrySetupSource extends AbstractDataSource {

  public AuditEventEntrySetupSource(Context ctx,
                                    Configuration config,
                                    FormDefinition def) {
    super(ctx, config, def);
  }

  @Override
  public void getValues(Map<String, String> defaultValues, GetPutProperty formStore) {
    // no-op, this data source is on the input side only
  }

  @Override
  public void setValues(GetProperty prevFormStore, GetPutProperty finalFormStore) {
    Entry process = null;
    Entry profile = null;
    try {
      // The process is resolved first because the profile lookup takes it as input. A
      // ConfigurationException from either step is reported in the _audit_event_setup field, and
      // nothing is written to the next namespace.
      process = AuditUtil.getProcessFromEventSetupFormPropertiesX(ctx, formProperties().toReadOnly());
      profile = AuditUtil.getProfileFromEventSetupFormValuesX(ctx, prevFormStore.toReadOnly(), process);
    } catch (ConfigurationException e) {
      finalFormStore.putProperty("_audit_event_setup", e.getMessage());
      return;
    }
    
    GetPutProperty nextProps = formProperties().getNamespace("next");
    
    // default the next form based on configured form name
    Configuration nxtFormprops = getFormDefinition().getFormFactory().getConfiguration().getNamespace("next");
    // The next form's name comes from the form factory configuration's next.form setting,
    // defaulting to audit_event.
    String form = SimpleProperties.loadString(nxtFormprops, "form", "audit_event");
    SimpleProperties.saveString(nextProps, "form", form);

    // set the selected profile
    SimpleProperties.saveLong(nextProps, 
        "audit_profile", profile.getTractionId().getFqid());
    
    // set the next status
    nextProps.putProperty("audit_status", "+:\"to do\"");
  }

  @Override
  public Map<String, String> getUpdatedDependentValues(GetProperty currentFormValues, String changedName) {
    return Collections.emptyMap();
  }

}
