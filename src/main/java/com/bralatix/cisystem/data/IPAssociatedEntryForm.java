package com.bralatix.cisystem.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.edit.TemplateOptions;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.EntryForm;
import tsi.sdk.data.entry.NewEntryValuesSource;

/**
 * An extension of the entry form class that provides support for the
 * implementation project related forms (e.g. issue or commitment). This ensures
 * that defaults are set properly when creating a new entry from a template.
 * 
 */
public abstract class IPAssociatedEntryForm extends EntryForm {

    /**
     * Creates an anew.
     * 
     * @param context a non-null context
     * @param formDef a non-nul form definition
     */
    public IPAssociatedEntryForm(Context context, FormDefinition formDef) {
        super(context, formDef);
    }

    /**
     * Sets the defaults from the IP entry unless there's a valid edit target.
     * 
     * @param values a non-null set of values to modify
     */
    @Override
    public void onBeforeCreateSources(GetPutProperty values) {
        super.onBeforeCreateSources(values);

        // An edit of an existing entry keeps its own values, so the template defaults are applied
        // only to new entries.
        if (hasValidEditTarget()) {
            return;
        }

        // now try setting up the defaults
        setDefaultsFromTemplate(getIpEntry(), values);
    }

    /**
     * Returns the entry that is the ip entry associated with the entry that is
     * under edit by this class.
     * 
     * @return the ip entry or <code>null</code> if one is not known to be
     * associated with the edit
     */
    protected final Entry getIpEntry() {
        // The "goal" form default holds the IP entry's id. Long.MIN_VALUE is the fallback when the
        // default is absent, and that case is expected to produce an invalid id, which then leads
        // to a null return.
        final long goalFqid = SimpleProperties.loadLong(getFormPropertyDefaults().toReadOnly(), "goal", Long.MIN_VALUE);
        final TractionId ipEntryId = Engine.atoms.getEntryId(goalFqid);
        if (!ipEntryId.isValid()) {
            return null;
        }

        // A failed load is logged as a warning and yields null, so subclasses must accept a null
        // IP entry.
        try {
            return context.getJournal().getEntry(ipEntryId, context.createCleanJournalRequest());
        } catch (AuthenticationException | JournalException e) {
            // just a warning, since we can continue w/o this?
            Debug.logWarning(Debug.forms, e, "Unable to load the IP entry " + ipEntryId);
        }

        return null;
    }

    /**
     * Delegates to the default valid edit target check.
     * 
     * @return <code>true</code> if the default behavior should be skipped since
     * this class can determine from the entry that is under edit that it
     * doesn't make sense to apply any default changes
     */
    protected final boolean hasValidEditTarget() {
        return checkValidEditTargetDefaultQ();
    }

    /**
     * Returns the new entry created from the template so we can access its
     * title and content. If the template id refers to an edit of a template,
     * then the current entry of the template is used.
     * 
     * @param templateId a non-null id
     * @return the new entry, or <code>null</code> if the template can't be
     * loaded
     */
    protected final NewEntry getTemplateNewEntry(TractionId templateId) {
        // getOriginal() is used so that an id pointing at an edit of a template still resolves to
        // the template's current entry.
        try {
            // always resolve to the current entry of templates
            final Entry template = this.context.getJournal().getEntry(templateId.getOriginal(),
                    this.context.getDefaultJournalRequest());
            final RequestedTemplate reqTemplate = RequestedTemplate.getInstance(template.getTractionId(), false,
                    NewContentEntry.ContentFormat.HTML);

            final NewEntry newEntry = ctx().sdkFactory().createNewEntryFromTemplate(null, reqTemplate,
                    TemplateOptions.DEFAULT);

            return newEntry;
        } catch (AuthenticationException | JournalException e) {
            // just a warning, since we can continue w/o this?
            Debug.logWarning(Debug.forms, e, "Failed to load template " + templateId);
            return null;
        }
    }

    /**
     * Set the defaults for this entry using the given entry as the IP
     * implementation plan.
     * 
     * @param ip the IP entry, or <code>null</code> if it isn't known
     * @param values a non-null set of values
     */
    protected abstract void setDefaultsFromTemplate(Entry ip, GetPutProperty values);

    /**
     * Reads the template and updates the values with the default values
     * 
     * @param templateIdSupplier returns the template entry id containing the
     * content to use
     * @param values an input collection of properties to be updated.
     */
    protected final void setContentDefaultsFromTemplate(Supplier<TractionId> templateIdSupplier, GetPutProperty values) {
        // nothing to do if both title and content are already set
        if (StringUtils.isNotBlank(values.getProperty("title"))
                && StringUtils.isNotBlank(values.getProperty("content"))) {
            // The template is not loaded when both fields already have non-blank values.
            return;
        }

        // A null template id from the supplier means there are no defaults to apply.
        final TractionId templateId = templateIdSupplier.get();
        if (templateId == null) {
            return;
        }

        // load the template so we can access the title and content and so
        // we can apply the attachments...
        final NewEntry newEntry = getTemplateNewEntry(templateId);

        if (newEntry != null) {
            // Only blank fields are filled, so values the user has already entered are never
            // overwritten.
            if (StringUtils.isBlank(values.getProperty("title"))) {
                values.putProperty("title", newEntry.getTitle());
            }

            // Attachments are copied only together with the content. If the content was already
            // supplied, the template's attachments are skipped as well.
            if (StringUtils.isBlank(values.getProperty("content"))) {
                values.putProperty("content", newEntry.getContent());

                // apply any attachments
                NewEntryValuesSource.saveAttachmentsData(newEntry, values);
            }
        }
    }

}
