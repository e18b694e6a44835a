package com.bralatix.audit.data;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;

public class AuditEventEntrySetupForm extends Form {

  /**
   * Constructor called by the {@link FormFactory}.
   *
   * @param context the {@link Context} of the current request
   * @param definition the {@link FormDefinition} created by the factory
   */
  public AuditEventEntrySetupForm(Context context, FormDefinition definition) {
    super(context, definition);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void onBeforeCreateSources(GetPutProperty formValues) {
    // Runs base processing first. The process lookup afterwards is kept only for the checks it
    // makes on the setup form's process.
    super.onBeforeCreateSources(formValues);

    // called for its checks on the process in the form properties; the result is not used
    AuditUtil.getProcessFromEventSetupFormPropertiesX(context, formProperties().toReadOnly());
  }

}
