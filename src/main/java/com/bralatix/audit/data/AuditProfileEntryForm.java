package com.bralatix.audit.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryForm;

/**
 * Form metadata for Audit Management System audit profiles: the standard entry form, as AuditProfileEntryFormFactory creates it.
 */
public final class AuditProfileEntryForm extends EntryForm {

  public AuditProfileEntryForm(Context context, FormDefinition formConfig) {
    super(context, formConfig);
  }

}
