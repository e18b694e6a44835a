package com.bralatix.audit;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TaskEntryClass;

/**
 * Audit Findings for Audit Management System
 */
public final class AuditFindingEntryClass extends TaskEntryClass {
  
  /**
   * Adds no behaviour of its own; findings are handled as plain tasks.
   */
  public AuditFindingEntryClass(Configuration config) {
    super(config);
  }
}
