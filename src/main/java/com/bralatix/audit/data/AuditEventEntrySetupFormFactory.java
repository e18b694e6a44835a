/*
 * Builds the setup form, AuditEventEntrySetupForm, for a context and form definition; createForm
 * is final, so subclasses of this non-final factory cannot change the form type.
 */
package com.bralatix.audit.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

/**
 * Form factory for setting up Audit Management System events
 */
public class AuditEventEntrySetupFormFactory extends FormFactory {

  public AuditEventEntrySetupFormFactory(Configuration config) {
    super(config);
  }

  @Override
  public final AuditEventEntrySetupForm createForm(Context context,
                                      FormDefinition formDef) {
    return new AuditEventEntrySetupForm(context, formDef);
  }
  
}
