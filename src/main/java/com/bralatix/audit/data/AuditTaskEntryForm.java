package com.bralatix.audit.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryForm;

/**
 * Form metadata for Audit Management System tasks: the standard entry form, as AuditTaskEntryFormFactory creates it.
 */
public final class AuditTaskEntryForm extends EntryForm {

  public AuditTaskEntryForm(Context context, FormDefinition formConfig) {
    super(context, formConfig);
  }

}
