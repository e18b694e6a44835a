/*
 * Factory that the form framework calls to build an AuditEventEntryForm, passing each context and
 * form definition straight to its constructor.
 */
package com.bralatix.audit.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

/**
 * Form factory for audit Audit Management System events
 */
public final class AuditEventEntryFormFactory extends EntryFormFactory {

  public AuditEventEntryFormFactory(Configuration config) {
    super(config);
  }

  @Override
  public AuditEventEntryForm createForm(Context context,
                                      FormDefinition formDef) {
    return new AuditEventEntryForm(context, formDef);
  }
  
}
