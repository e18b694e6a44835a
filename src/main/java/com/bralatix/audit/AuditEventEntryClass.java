/*
 * Defines the invited users of an audit event as the auditors, co-auditors and auditees it names.
 */
package com.bralatix.audit;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EventEntryClass;
import com.bralatix.sdk.User;

import java.util.Set;

/**
 * "Event" entry for Audit Management System
 */
public final class AuditEventEntryClass extends EventEntryClass {

  public AuditEventEntryClass(Configuration config) {
    super(config);
  }

  @Override
  public Set<User> getUsersInvited(Entry event) {
    // The builder drops duplicates, so a user in two roles, say auditor and auditee, is listed
    // once.
    ImmutableSet.Builder<User> results = ImmutableSet.builder();
    results.addAll(AuditUtil.getAuditors(event));
    results.addAll(AuditUtil.getCoAuditors(event));
    results.addAll(AuditUtil.getAuditees(event));
    return results.build();
  }
}
