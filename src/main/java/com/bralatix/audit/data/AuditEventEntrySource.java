/*
 * Checks a new audit event entry before it is submitted. It requires at least one auditee and at
 * least one auditor, each given in either its plain or its external property. The first missing
 * pair saves one error message and makes the check report false.
 */
package com.bralatix.audit.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;

public final class AuditEventEntrySource extends EntrySource {

  public AuditEventEntrySource(Context context, Configuration sourceFactoryConfig,
      FormDefinition formDefinition, GetProperty dataSourceConfig, AbstractEntrySource.Parameters parameters) {
    super(context, sourceFactoryConfig, formDefinition, dataSourceConfig, parameters);
  }

  /**
   * {@inheritDoc}
   */
  protected final boolean onNewEntryReadyToSubmit(NewContentEntry newContentEntry,
      GetProperty formActions, GetPutProperty errorList) {

    // The submission check consists only of the required-pair checks below.
    return checkRequiredPairsQ(formActions, errorList);
  }

  /**
   * Checks required pairs of document properties.
   *
   * @return true when all is fine
   */
  private final boolean checkRequiredPairsQ(GetProperty formActions, GetPutProperty errorList) {

    // The event's field values are read from the "property" namespace of the form actions.
    final GetProperty eventValues = formActions.getNamespace("property");

    // must have at least one auditee
    if (StringUtils.isBlank(eventValues.getProperty("audit_auditee"))
        && StringUtils.isBlank(eventValues.getProperty("audit_auditee_ext"))) {
      saveError("At least one auditee is required.", errorList);
      // Returning here skips the auditor check, so an entry missing both pairs reports only the
      // auditee error.
      return false;
    }

    // require at least one auditor
    if (StringUtils.isBlank(eventValues.getProperty("audit_auditor"))
        && StringUtils.isBlank(eventValues.getProperty("audit_auditor_ext"))) {
      saveError("At least one auditor is required.", errorList);
      return false;
    }

    return true;
  }

}
