/*
 * Builds a new AuditTaskEntryForm for each createForm call, passing the context and form
 * definition unchanged to its constructor.
 */
package com.bralatix.audit.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

/**
 * Form factory for audit Audit Management System tasks
 */
public final class AuditTaskEntryFormFactory extends EntryFormFactory {

  public AuditTaskEntryFormFactory(Configuration config) {
    super(config);
  }

  @Override
  public AuditTaskEntryForm createForm(Context context,
                                      FormDefinition formDef) {
    return new AuditTaskEntryForm(context, formDef);
  }

}
