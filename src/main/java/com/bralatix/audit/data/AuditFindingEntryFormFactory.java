/*
 * Factory that builds an AuditFindingEntryForm for each context and form definition passed to
 * createForm, with no further setup.
 */
package com.bralatix.audit.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

/**
 * Form factory for audit Audit Management System finding
 */
public final class AuditFindingEntryFormFactory extends EntryFormFactory {

  public AuditFindingEntryFormFactory(Configuration config) {
    super(config);
  }

  @Override
  public AuditFindingEntryForm createForm(Context context,
                                      FormDefinition formDef) {
    return new AuditFindingEntryForm(context, formDef);
  }
  
}
