/*
 * Creation form for audit findings that pre-fills a new finding from the audit event named in the
 * form properties. The event supplies the event field and the project directly, and through it the
 * profile and process links. The profile in turn picks a finding template whose content fills the
 * body. The template choice depends on the finding's project, worked out from the initial values
 * merged with the form's defaults. Each default applies only where the field has no value or
 * default yet.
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
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tom.TomUtil;

import tsi.sdk.data.EntryForm;
import tsi.sdk.data.entry.EntryFormUtil;

/**
 * Form metadata for Audit Management System audit findings
 */
public final class AuditFindingEntryForm extends EntryForm {

  public AuditFindingEntryForm(Context context, FormDefinition formConfig) {
    super(context, formConfig);
  }

  @Override
  public void onBeforeCreateSources(GetPutProperty initialValues) {
    // Editing keeps the stored values; new findings get event-derived defaults before the generic
    // new-entry defaults.
    if (hasValidAndSupportedEditTarget()) {
      // values should have come from an existing entry, we need do nothing else
    } else {
      setEventAndDefaults(initialValues);
      defaultSetValuesForNewEntry(initialValues);
    }
  }

  private Entry getEvent() {
    return getRequiredEntryFromFormProperties("audit_event", "audit event");
  }

  @Override
  protected void checkSupportedEditTargetX(TractionId targetId, boolean isRead) {
    checkEditTargetEntryClassX(targetId);
  }

  private void setEventAndDefaults(GetPutProperty initialValues) {
    Entry event = getEvent();

    if (!hasValueOrDefault(initialValues, "audit_event")) {
      definition.getLabelNameBucketForField("audit_event").saveToFormField(context, 
          ImmutableSet.of(event.getLabelName()), initialValues.getNamespace("audit_event"));
    }
    if (!hasValueOrDefault(initialValues, "project")) {
      // The finding goes to the project containing its event unless one is already given.
      initialValues.putIntProperty("project", event.getContainingProject().getId());
    }
    
    // default profile if not provided
    if (!hasValueOrDefault(initialValues, "audit_profile")) {
      Entry profile = AuditUtil.getProfile(event);
      if (profile != null) {
        definition.getLabelNameBucketForField(
            "audit_profile").saveToFormField(context, 
            ImmutableSet.of(profile.getLabelName()),
            initialValues.getNamespace("audit_profile"));
        
        // default a template if none is yet supplied
        if (!initialValues.hasProperty("content")) {
          // Content is looked up only when a profile was found and content is still absent; this
          // check uses hasProperty on the initial values rather than hasValueOrDefault.
          NewEntry template = getTemplate(profile, initialValues);
          if (template != null) {
            initialValues.putProperty("content", template.getContent());
          }
        }
      }
    }
    
    // default tom_process if not provided
    if (!hasValueOrDefault(initialValues, "tom_process")) {
      Entry process = TomUtil.getProcess(event);
      if (process != null) {
        definition.getLabelNameBucketForField(
            "tom_process").saveToFormField(context, 
            ImmutableSet.of(process.getLabelName()),
            initialValues.getNamespace("tom_process"));
      }
    }
  }
  
  private NewEntry getTemplate(Entry profile,
                               GetProperty initialValues) {
    // The project is needed because getFindingTemplate takes it along with the profile; a null
    // template is a normal outcome.
    Project defaultProject = getDefaultProjectForTemplate(initialValues);
    TractionId template = AuditUtil.getFindingTemplate(context, profile, defaultProject);
    if (template == null) {
      // No template found, and that's fine
      return null;
    }
    
    NewEntry templ;
    // Load failures are logged, access problems as warnings and other errors as errors, and yield
    // null, so the form opens without template content.
    try {
      templ = context.getSdkFactory().createNewEntryFromEntry(null, 
          RequestedTemplate.getInstance(context, template, false));
    } catch (AuthenticationException | DraftNotVisibleException e) {
      Debug.logWarning(Debug.forms, e, "Failed to load target template " + template);
      templ = null;
    } catch (JournalException | RuntimeException e) {
      Debug.logError(e, "Failed to load template " + template);
      templ = null;
    }
    return templ;
  }
  
  private Project getDefaultProjectForTemplate(GetProperty initialValues) {
    // Gets the project from the initialValues and form defaults before Entry creation.
    GetProperty combinedProps = EntryFormUtil.getFormValuesWithDefaults(
        definition.getFormProperties().toReadOnly(),
        definition.getDefaultValues(),
        null,
        null,
        initialValues);
    // The project is read from form properties, form default values and initial values merged
    // together, with two inputs passed as null.
    return EntryFormUtil.getProject(combinedProps, null);
  }
}
