/*
 * Supplies a new AuditProfileEntryForm on each createForm call, passing the context and form
 * definition straight through.
 */
package com.bralatix.audit.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

/**
 * Form factory for Audit Management System audit profiles
 */
public final class AuditProfileEntryFormFactory extends EntryFormFactory {

  public AuditProfileEntryFormFactory(Configuration config) {
    super(config);
  }
  
  @Override
  public AuditProfileEntryForm createForm(Context ctx, FormDefinition fdef) {
    return new AuditProfileEntryForm(ctx, fdef);
  }
  
}
