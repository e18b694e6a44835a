package com.bralatix.tom.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tom.TomUtil;

import core.traction.sdk.edit.TemplateOptions;

import java.text.MessageFormat;
import java.util.List;

import tsi.sdk.data.EntryForm;
import tsi.sdk.data.entry.EntryFormUtil;

/**
 * Specialized form handling for managing setup defaults for threat forms.
 *
 */
public final class ThreatEntryForm
    extends EntryForm
{
    /**
     * Called by the factory to create this form implementation.
     *
     * @param context the Context instance to be used for this instance
     * @param definition the FormDefinition encoded from the skin description file
     */
    public ThreatEntryForm(Context context, FormDefinition definition)
    {
        super(context, definition);
    }

    
    @Override
    public void onBeforeCreateSources(GetPutProperty values)
    {
        super.onBeforeCreateSources(values);
        
        // was there a valid target for editing? if so, stop now...
        if (this.hasValidEditTarget()) {
            return;
        }
        
        // otherwise, apply the template defaults, or fall back to a placeholder title
        if (setDefaultsFromTemplate(values)) {
            return;
        }
        // The placeholder title is used only when neither the template nor a value or default set
        // the title.
        if (hasValueOrDefault(values, "title")) {
            return;
        }
        
        // The title is the entry class display name, then ": ", then the placeholder text.
        SimpleProperties.saveString(values, "title", 
            MessageFormat.format("{0}: {1}",
                this.definition.getExpectedEntryClass(context).getDisplayName(),
                this.getFollowUpTargetPlaceholderText()));
    }
    
    
    /**
     * Do we have a valid edit target yet?
     * 
     * @return
     */
    private final boolean hasValidEditTarget()
    {
        return this.checkValidEditTargetDefaultQ();
    }
    
    
    /**
     * Loads the template for the project and copies its information over
     * into the values.
     * 
     * @param values
     * @return whether a template was applied
     */
    private final boolean setDefaultsFromTemplate(GetPutProperty values)
    {
        // The project is taken from the current values, with the form property defaults as
        // fallback.
        Project project = EntryFormUtil.getProject(values.
            toReadOnly().withDefaults(getFormPropertyDefaults()), null);
        
        TractionId templateId = TractionId.invalidToNull(
            this.getTemplateId(values, project));
        
        if (templateId == null) {
            return false;
        }
        
        try {
            // This uses the default journal request, unlike the clean requests in the setup
            // sources.
            Entry templateEntry = super.context.getJournal().getEntry(
                templateId.getOriginal(),
                context.getDefaultJournalRequest());
            
            RequestedTemplate templateReq = RequestedTemplate.getInstance(
                templateEntry.getTractionId(), false,
                NewContentEntry.ContentFormat.HTML);
            
            NewEntry templateNewEntry = ctx().sdkFactory().createNewEntryFromTemplate(
                null, templateReq, TemplateOptions.DEFAULT);
            
            // A template that loads is reported as applied even when every field was already set.
            this.setDefaultsFromTemplate(values, templateEntry, templateNewEntry);
            
            return true;
        }
        catch (JournalException | AuthenticationException e) {
            Debug.logWarning(Debug.forms, e, "Unexpected problem loading the template entry " + templateId);
            return false;
        }
    }
    
    
    /**
     * Returns a placeholder text to display as the default title
     * for the entry.
     * 
     * @return
     */
    private final String getFollowUpTargetPlaceholderText()
    {
        return i18n.msg("@tom", "tom_threat_followup_placeholder_text");
    }

    
    /**
     * Copy information from the template over into the values.
     * 
     * @param values
     * @param templateEntry
     * @param templateNewEntry
     */
    private final void setDefaultsFromTemplate(GetPutProperty values,
        Entry templateEntry, NewEntry templateNewEntry)
    {
        // title, formatted with the placeholder text
        if (!this.hasValueOrDefault(values, "title")) {
            // The template title is used as a MessageFormat pattern, with the placeholder text as
            // argument {0}.
            SimpleProperties.saveString(values, "title", MessageFormat.format(
                templateNewEntry.getTitle(), 
                this.getFollowUpTargetPlaceholderText()));
        }
        
        // content/attachments
        if (!this.hasValueOrDefault(values, "content")) {
            // Attachments are replaced together with the content, so they always come from the
            // same template.
            SimpleProperties.saveString(values, "content", templateNewEntry.getContent());

            List<FileData> attachments = templateNewEntry.getAttachments();

            GetPutProperty attachmentsNs = values.getNamespace("attachments");
            // the serialized attachment list, followed by its counts and flags

            SimpleProperties.saveString(attachmentsNs , null, 
                ComplexPropertyList.getSerializationFromList(attachments));

            // The count is the size of the serialized list, so the two stay consistent.
            SimpleProperties.saveString(attachmentsNs , "count", String.valueOf(attachments.size()));
            SimpleProperties.saveString(attachmentsNs , "next_number", 
                String.valueOf(templateNewEntry.getNextAttachmentNumber()));
            SimpleProperties.saveString(attachmentsNs , "allowed", 
                String.valueOf(templateNewEntry.attachmentsAllowed()));
        }
        
        // sections
        SimpleProperties.saveString(values, "sections_encoded", 
            templateNewEntry.getSectionsEncoded());
        // Sections are always overwritten from the template, even when values already exist.
        SimpleProperties.saveString(values, "sections_count", 
            String.valueOf(templateNewEntry.getSectionsCount()));
    }
    
    /**
     * Return the ID of the template to use with this entry.
     * 
     * @param values
     * @param project
     * @return
     */
    private final TractionId getTemplateId(GetPutProperty values,
        Project project)
    {
        // The values argument is not used; the template depends only on the project.
        return TomUtil.getThreatTemplateId(context, project);
    }
    
    
}
