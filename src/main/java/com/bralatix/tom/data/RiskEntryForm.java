/*
 * Fills default values for a new risk entry form before its sources are created. When the form has
 * a valid edit target, no defaults are set. Otherwise the project's risk template is loaded, and
 * its title, content, attachments and sections become defaults. With no usable template, a title
 * is composed from the entry class's display name and a localized follow-up placeholder, unless a
 * title is already set.
 */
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

public final class RiskEntryForm extends EntryForm
{
    public RiskEntryForm(final Context ctx, final FormDefinition def)
    {
        super(ctx, def);
    }

    @Override
    public void onBeforeCreateSources(final GetPutProperty defaultValues)
    {
        // Superclass defaults apply first, so the checks below see any values it supplied.
        super.onBeforeCreateSources(defaultValues);
        if (hasValidEditTarget())
            return;
        if (setDefaultsFromTemplate(defaultValues))
            return;
        // An existing title or default title is kept, and the generated title is skipped.
        if (hasValueOrDefault(defaultValues, "title"))
            return;
        // If we don't have any template, set the default title
        SimpleProperties.saveString(
                defaultValues, "title",
                MessageFormat.format("{0}: {1}", definition.getExpectedEntryClass(context).getDisplayName(),
                                     getFollowUpTargetPlaceholderText()));
    }
    
    private final boolean hasValidEditTarget()
    {
        return checkValidEditTargetDefaultQ();
    }

    /** Returns <code>true</code> if the template was found and used. */
    private final boolean setDefaultsFromTemplate(final GetPutProperty defaultValues)
    {
        // The project is resolved from the defaults overlaid on the form property defaults.
        final Project project = EntryFormUtil.getProject(defaultValues.toReadOnly()
                .withDefaults(getFormPropertyDefaults()), null);
        // Invalid ids become null, so a missing template id and an invalid one both return false.
        final TractionId templateId = TractionId.invalidToNull(getTemplateId(defaultValues, project));
        if (templateId == null)
            return false;

        try {
            final Entry templateEntry = context.getJournal()
                    .getEntry(templateId.getOriginal(), context.getDefaultJournalRequest());
            final RequestedTemplate templateReq = RequestedTemplate
                    .getInstance(templateEntry.getTractionId(), false, NewContentEntry.ContentFormat.HTML);
            // A new entry is created from the template with HTML content and default options; its
            // title, content and sections feed the defaults.
            final NewEntry newEntry = ctx().sdkFactory()
                    .createNewEntryFromTemplate(null, templateReq, TemplateOptions.DEFAULT);
            setDefaultsFromTemplate(defaultValues, templateEntry, newEntry);
            return true;
        } catch (JournalException | AuthenticationException e) {
            Debug.logWarning(Debug.forms, e, "Unexpected problem loading the template entry " + templateId);
        }
        return false;
    }

    private final String getFollowUpTargetPlaceholderText() 
    {
        return i18n.msg("@tom", "tom_risk_followup_placeholder_text");
    }

    private final void setDefaultsFromTemplate(final GetPutProperty defaultValues, final Entry templateEntry,
            final NewEntry newEntry)
    {
        if (!hasValueOrDefault(defaultValues, "title"))
        {
            // The template title serves as a MessageFormat pattern, with the placeholder text as
            // argument {0}.
            SimpleProperties.saveString(defaultValues, "title",
                MessageFormat.format(newEntry.getTitle(), getFollowUpTargetPlaceholderText()));
        }

        // Content and attachments are copied together, and only when no content is set, so
        // existing content never receives template attachments.
        if (!hasValueOrDefault(defaultValues, "content"))
        {
            // Accept the content as-is
            SimpleProperties.saveString(defaultValues, "content", newEntry.getContent());
            
            // Copy attachments
            final List<FileData> attachments = newEntry.getAttachments();
            final GetPutProperty attachmentsNamespace = defaultValues.getNamespace("attachments");
            // The serialized attachment list goes under the namespace's unnamed key, with count,
            // next_number and allowed stored beside it as strings.
            SimpleProperties.saveString(attachmentsNamespace, null,
                                        ComplexPropertyList.getSerializationFromList(attachments));
            SimpleProperties.saveString(attachmentsNamespace, "count", String.valueOf(attachments.size()));
            SimpleProperties.saveString(attachmentsNamespace, "next_number",
                                        String.valueOf(newEntry.getNextAttachmentNumber()));
            SimpleProperties.saveString(attachmentsNamespace, "allowed",
                                        String.valueOf(newEntry.attachmentsAllowed()));
        }

        // Sections come from the template and are written whether or not title and content were
        // kept.
        SimpleProperties.saveString(defaultValues, "sections_encoded", newEntry.getSectionsEncoded());
        SimpleProperties.saveString(defaultValues, "sections_count", String.valueOf(newEntry.getSectionsCount()));
    }

    private final TractionId getTemplateId(final GetPutProperty defaultValues, Project project)
    {
        return TomUtil.getRiskTemplateId(context, project);
    }
}
