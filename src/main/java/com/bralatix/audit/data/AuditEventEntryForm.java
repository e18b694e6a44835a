/*
 * Creation form for audit events. When no existing entry is being edited, it pre-fills the new
 * event from the required audit profile named in the form properties and from that profile's most
 * recent event. The profile supplies the profile field, template content and process link. A last
 * event, when present, supplies the project, shifted dates, people and location properties, and
 * audit type labels; without one, the project comes from the profile's process. Each default is
 * written only where the field has no value or default yet.
 */
package com.bralatix.audit.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tom.TomUtil;

import java.util.Set;
import java.util.stream.Collectors;

import tsi.sdk.data.EntryForm;

/**
 * Form metadata for Audit Management System
 */
public final class AuditEventEntryForm extends EntryForm {
    
  public AuditEventEntryForm(Context context, FormDefinition formConfig) {
    super(context, formConfig);
  }

  @Override
  protected void checkSupportedEditTargetX(TractionId targetId, boolean isRead) {
    checkEditTargetEntryClassX(targetId);
  }

  @Override
  public void onBeforeCreateSources(GetPutProperty initialValues) {
    // Editing an existing entry keeps its stored values; only a new entry is defaulted,
    // profile-derived values first, then the generic new-entry defaults.
    if (hasValidAndSupportedEditTarget()) {
      // values should have come from an existing entry, we need do nothing else
    } else {
      setProfileAndDefaults(initialValues);
      defaultSetValuesForNewEntry(initialValues);
    }
  }

  private Entry getProfile() {
    return getRequiredEntryFromFormProperties("audit_profile", "audit profile");
  }
  
  private void setProfileAndDefaults(GetPutProperty initialValues) {
    Entry profile = getProfile();
    
    // default profile if not provided
    if (!hasValueOrDefault(initialValues, "audit_profile")) {
      definition.getLabelNameBucketForField(
          "audit_profile").saveToFormField(context, 
          ImmutableSet.of(profile.getLabelName()),
          initialValues.getNamespace("audit_profile"));
    }

    // default content if not provided
    if (!hasValueOrDefault(initialValues, "content")) {
      TractionId template = AuditUtil.getEventTemplate(profile);
      if (template != null) {
        NewEntry templ;
        // Loading the template is best-effort: access failures are logged as warnings and other
        // failures as errors, and in both cases content stays unset.
        try {
          templ = context.getSdkFactory().createNewEntryFromEntry(null, 
              RequestedTemplate.getInstance(context, template, false));
          initialValues.putProperty("content", templ.getContent());
        } catch (AuthenticationException | DraftNotVisibleException  e) {
          Debug.logWarning(Debug.forms, e, "Failed to load target template " + template);
        } catch (JournalException | RuntimeException e) { 
          Debug.logError(e, "");
        }
      }
    }
    
    // default tom_process if not provided
    if (!hasValueOrDefault(initialValues, "tom_process")) {
      Entry process = TomUtil.getProcess(profile);
      if (process != null) {
        definition.getLabelNameBucketForField(
            "tom_process").saveToFormField(context, 
            ImmutableSet.of(process.getLabelName()),
            initialValues.getNamespace("tom_process"));
      }
    }

    // The profile's most recent event decides the rest. With none, the project comes from the
    // profile's process; with one, its project, dates, people and audit type are reused.
    Entry lastEvent = AuditUtil.getLastEvent(profile);
    Project defaultProject;
    if (lastEvent == null) {
      defaultProject = TomUtil.getProcessAssociatedOnlyProject(
          TomUtil.getProcess(profile));
    } else {
      defaultProject = lastEvent.getContainingProject();
      
      // default property_due if not provided
      if (!hasValueOrDefault(initialValues, "property_due")) {
        applyRepeatInterval(profile, lastEvent, initialValues);
      }
      
      // default some entry properties from the last instance of the event series
      GetPutProperty props = initialValues.withDefaults(getFormPropertyDefaults()).getNamespace("property");
      // The check runs against the values merged with the form's property defaults, so a property
      // that already has a value or default is kept rather than copied from the last event.
      for (String propName : getEntryPropertiesToCopy()) {
        if (!props.hasProperty(propName)) {
          props.putProperty(propName, lastEvent.getProperties().getProperty(propName));
        }
      }
      
      // default from the last event type if not explicit
      if (!hasValueOrDefault(initialValues, "audit_type")) {
        LabelNameBucket bucket = ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(
            "audit_type");
        if (bucket != null) {
          // Only the last event's labels that belong to the audit_type bucket are saved, by label
          // name.
          bucket.saveToFormField(profile.getContext(),
              lastEvent.getAllLabels().getMatching(bucket).stream().map(label -> label.getLabelName()).collect(Collectors.toList()), 
              initialValues.getNamespace("audit_type"));
        }
      }
    }
    
    // Runs after both branches, so a project from either source is applied unless hasProject finds
    // one already.
    if (defaultProject != null && !hasProject(initialValues)) {
      // default the project if not provided
      initialValues.putIntProperty("project", defaultProject.getId());
    }
  }

  /**
   * Computes the next default start from the profile and the last event's start; when there is
   * none, the form dates are left alone. Otherwise the last event's start and, if present, its end
   * are first written into the property namespace, so that moveDates has dates to move to the new
   * start.
   */
  private static void applyRepeatInterval(Entry profile,
                                          Entry lastEvent,
                                          GetPutProperty initialValues) {
    UTCDisplayDate lastStartDate = lastEvent.getStartDate();
    UTCDisplayDate defaultStart = AuditUtil.getDefaultNextStartDateForProfile(profile, lastStartDate);
    if (defaultStart == null) {
      // no next start date
      return;
    }
    
    GetPutProperty props = initialValues.getNamespace("property");

    // copy the last event's start/end dates into the form
    lastStartDate.apply(lastEvent.getEntryClass(), props);
    // The end date is optional; the flag passed to moveDates afterwards is true for a timed start
    // and false for an all-day one.
    UTCDisplayDate lastEndDate = lastEvent.getEndDate();
    if (lastEndDate != null) {
      lastEndDate.apply(lastEvent.getEntryClass(), props);
    }
    
    // move the dates based from the selected dates
    DateUtil.moveDates(defaultStart.getAdjustedDate(), lastEvent.getEntryClass().getConfiguration(), props, !defaultStart.isAllDay());
  }
  
  /**
   * Location plus the auditor, co-auditor and auditee properties, each in plain and _ext form,
   * copied only when the new form lacks them.
   */
  private static Set<String> getEntryPropertiesToCopy() {
    // entry properties taken over from the last event
    return ImmutableSet.of(
        "location",
        "audit_auditor",
        "audit_auditor_ext",
        "audit_coauditor",
        "audit_coauditor_ext",
        "audit_auditee",
        "audit_auditee_ext"
    );
  }
}
