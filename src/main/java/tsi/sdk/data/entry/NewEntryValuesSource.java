package tsi.sdk.data.entry;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.ReferenceGrouper;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.List;
import java.util.SequencedCollection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.ValuesSource;

/**
 * Base implementation for data sources that are new entry processes.
 * It provides mapping from most fields, except for the entry editor's fields, which
 * are managed by the subclasses.
 *
 * Values are obtained from the current "entry" field.
 *
 */
public abstract class NewEntryValuesSource extends AbstractNewEntryHolder implements ValuesSource {
    /**
     * Saves information about the attachments for a new entry.
     *
     * @param entry      The new entry instance.
     * @param formValues The property list where the data will be stored.
     */
    public static final void saveAttachmentsData(NewContentEntry entry, GetPutProperty formValues) {
        // Store attachment data
        GetPutProperty attachmentProps = formValues.getNamespace("attachments");
        // The list is serialized, counted and read for its size below, so a null from the entry
        // would fail at the size call.
        List<FileData> attachments = entry.getAttachments();

        // The null key stores the serialized list at the namespace root, beside the "count",
        // "next_number" and "allowed" keys.
        attachmentProps.putProperty(null, ComplexPropertyList.getSerializationFromList(attachments));
        attachmentProps.putProperty("count", String.valueOf(attachments.size()));
        // Numbering continues from the entry's own counter, not from the list size, so removed
        // attachments do not free their numbers.
        attachmentProps.putProperty("next_number",
                                    String.valueOf(entry.getNextAttachmentNumber()));
        attachmentProps.putProperty("allowed",
                                    String.valueOf(entry.attachmentsAllowed()));
    }

    /**
     * Builds a new instance, associated to the given new entry process.
     *
     * @param entry The wrapped new entry process.
     */
    protected NewEntryValuesSource(NewContentEntry entry) {
        super(entry);
    }

    /**
     * Saves the information from the given field into the values store.
     *
     * @param fieldName The identifier of the field to be saved.
     * @param store     The values store where the information will be saved.
     */
    @Override
    public final void accept(String fieldName, GetPutProperty store) {
        // The boolean handled flag is dropped here; an unknown field that no subclass handles is
        // silently not saved.
        applyToNewEntry(fieldName, store);
    }

    /**
     * Saves additional information that cannot be obtained by visiting the fields.
     * Subclasses may override this method, but they should keep calling the super
     * implementation.
     *
     * @param fieldNames The set of field to be saved.
     * @param store      The values store.
     */
    @Override
    public void finish(Set<String> fieldNames, GetPutProperty store) {
        // The finish step that subclass overrides are expected to keep calling through the super
        // implementation.
        defaultFinish(fieldNames, store);
    }


    // FORM COPY -------------------------------------------------------------

    /**
     * Visitation methods for known, shared fields between the new post page and
     * the editor.
     *
     * Internal, static, atomic fields are saved using information from the
     * wrapped new entry process. Fields not known here are delegated to
     * {@link #applyOtherField(String, GetPutProperty)}.
     *
     * @param fieldName The identifier of the field to be applied to the form.
     * @param store     The properties store.
     * @return True if the field was handled, false otherwise.
     */
    protected final boolean applyToNewEntry(String fieldName, GetPutProperty store) {
        // A null field name becomes "" so the string switch cannot throw; it then falls to the
        // default branch and to the subclass hook.
        switch (StringUtils.defaultString(fieldName)) {
        // Internal data
        case "content":
            store.putProperty(fieldName, getContent());
            break;

        case "title":
            store.putProperty(fieldName, entry.getTitle());
            break;

        case "project":
            Project postProject = entry.getProject();
            // A missing or invalid project writes nothing, so the store keeps whatever value it
            // held for this field before.
            if(postProject != null && postProject.isValid()) {
                SimpleProperties.saveInt(store, fieldName, postProject.getId());
            }
            break;

        // Attachment list
        case "attachments":
            saveAttachmentsData(store);
            break;

        case "children":
            saveChildrenData(store.getNamespace("children"));
            break;

        case "sections":
            saveSectionsData(store.getNamespace("sections"));
            break;

        // Entry names
        case "names":
            saveNamesData(store.getNamespace("names"));
            break;

        // Publish on submit control
        case "publish":
            savePublishData(store.getNamespace("publish"));
            break;

        // Email fields
        case "email_from":
            if(mail == null) {
                // This message carries a leading space and parentheses, unlike the other mail
                // fields, so it reads differently in the warnings.
                warnInapplicableField(fieldName, " (no mail entry)");
            }
            else {
                store.putProperty(fieldName, mail.getFrom());
            }
            break;

        case "email_to":
            if(mail == null) {
                warnInapplicableField(fieldName, "no mail entry");
            }
            else {
                store.putProperty(fieldName, mail.getRecipients(Message.SupportedRecipientType.TO));
            }
            break;

        case "email_cc":
            if(mail == null) {
                warnInapplicableField(fieldName, "no mail entry");
            }
            else {
                store.putProperty(fieldName, mail.getRecipients(Message.SupportedRecipientType.CC));
            }
            break;

        case "email_bcc":
            if(mail == null) {
                warnInapplicableField(fieldName, "no mail entry");
            }
            else {
                store.putProperty(fieldName, mail.getRecipients(Message.SupportedRecipientType.BCC));
            }
            break;

        case "email_replyto":
            if(mail == null) {
                warnInapplicableField(fieldName, "no mail entry");
            }
            else {
                store.putProperty(fieldName, mail.getReplyTo());
            }
            break;

        case "email_include_links":
            if(mail == null) {
                warnInapplicableField(fieldName, "no mail entry");
            }
            else {
                store.putProperty(fieldName, String.valueOf(mail.getIncludeTractionLinks()));
            }
            break;

        case "email_format":
            if(mail == null) {
                warnInapplicableField(fieldName, "no mail entry");
            }
            else {
                // The enum constant name is lower-cased, so a constant such as HTML is stored as
                // "html".
                store.putProperty(fieldName, mail.getMessageFormat().name().toLowerCase());
            }
            break;

        // Other fields
        default:
            // Only the "property_" prefix is routed to entry properties; every other unknown name
            // goes to the subclass hook.
            if(fieldName.startsWith("property_")) {
                applyEntryPropertyField(fieldName, store);
            }
            else {
                // The hook's answer is returned directly; every other path reports the field as
                // handled.
                return applyOtherField(fieldName, store);
            }
            break;
        }

        return true;
    }

    /**
     * Obtains the information from an entry's property, using the key from an
     * entry styled field with the prefix removed.
     *
     * @param fieldName   The field name, including the "property_" prefix.
     * @param formValues  The properties store.
     */
    private final void applyEntryPropertyField(String fieldName, GetPutProperty formValues) {
        // Nine is the length of "property_", so "property_color" reads the entry property "color".
        formValues.putProperty(fieldName, entryProperties.getProperty(fieldName.substring(9)));
    }

    /**
     * Hook method to provide handling for additional fields on subclasses.
     * Default implementation does nothing.
     *
     * @param fieldName  The identifier of the field to be applied.
     * @param store      The values store.
     * @return True if the field was handled, false otherwise.
     */
    protected boolean applyOtherField(String fieldName, GetPutProperty store) {
        return false;
    }

    /**
     * Saves additional information that cannot be obtained by visiting the fields.
     * This implementation assumes that the fields to be saved are the shared ones.
     *
     * @param fieldNames The set of field to be saved.
     * @param store      The values store.
     */
    protected final void defaultFinish(Set<String> fieldNames, GetPutProperty store) {
        // The context is looked up once here but is only used when the entry comes from a
        // template.
        Context context = getContext();

        // Save reference relationships, if stored
        getReferenceGrouper().addRelationships(entry.getRelationships(), store);

        // Report whether the original template may be deleted
        if(entry.isFromTemplate()) {
            TractionId entryId = entry.getTemplateId();
            boolean isTemplate;
            // Any failure while loading the template, including a missing entry, counts as "not a
            // template", so deletion is never offered in that case.
            try {
                isTemplate = context.getJournal().getEntry(entryId, context.getDefaultJournalRequest()).isTemplate();
            }
            catch(Exception e) {
                isTemplate = false;
            }

            // "_can_delete" is written only for template-based entries, and is true only when the
            // source is still a template and the user may erase it.
            SimpleProperties.saveBoolean(
                    store, "_can_delete", isTemplate && context.getSecurityManager().checkEraseAllQ(entryId));
        }
    }

    // common subforms -------------------------------------------------------

    /**
     * Saves the page names associated to the entry (or editable), based on the
     * configuration and content for the wrapped new entry/edit instance.
     *
     * @param namesStore The data store where the information will be saved.
     */
    protected final void saveNamesData(GetPutProperty namesStore) {
        boolean linkByNames = entry.getLinkByNames();
        SequencedCollection<PageNameState> nameStates = entry.getPageNameStates();

        // Save form configuration values
        SimpleProperties.saveBoolean(namesStore, "active", linkByNames);
        SimpleProperties.saveBoolean(namesStore, "modified", pageNameStatesHaveBeenModified());
        SimpleProperties.saveString(namesStore, "encoded", ComplexPropertyList.getSerializationFromList(nameStates));

        // Save current state
        SimpleProperties.saveInt(namesStore, "count", linkByNames ? PageNameState.getKeptAndNewCount(nameStates) : 0);
        SimpleProperties.saveBoolean(namesStore, "conflicts", PageNameState.hasConflicts(nameStates));
        SimpleProperties.saveString(namesStore, "title", PageNameState.getTitleName(nameStates));

        SimpleProperties.saveBoolean(namesStore, "default", getNameArticlesByDefault());
        SimpleProperties.saveBoolean(namesStore, "required", entry.getLinkByNamesLocked());
    }

    /**
     * Saves the information about the moderating state of a UGC entry.
     *
     * @param publishStore The data store where the information will be saved.
     */
    protected final void savePublishData(GetPutProperty publishStore) {
        // The null key stores the publish-on-submit flag at the namespace root.
        SimpleProperties.saveBoolean(publishStore, null, entry.getPublishOnSubmit());
        SimpleProperties.saveBoolean(publishStore, "modified", publishOnSubmitValuesHaveBeenModified());
        SimpleProperties.saveBoolean(publishStore, "moderated", getModerationEnabled());

        SimpleProperties.saveBoolean(publishStore, "default", getPublishOnSubmitByDefault());
        boolean locked = entry.getPublishOnSubmitLocked();
        SimpleProperties.saveBoolean(publishStore, "locked", locked);
        // "locked_reason" is written only while locked, so the key is left unset rather than
        // cleared when the lock is released.
        if(locked) {
            SimpleProperties.saveString(publishStore, "locked_reason", entry.getPublishOnSubmitLockedReason());
        }

    }

    // Attachment management

    /**
     * Saves information about the current attachments of the wrapped new entry
     * instance.
     *
     * @param store The output properties store.
     */
    protected final void saveAttachmentsData(GetPutProperty store) {
        saveAttachmentsData(entry, store);
    }

    // Child and section actions

    /**
     * Saves the information about the children (and their removal) to be able
     * to write it back to the form.
     *
     * @param childrenStore The data store where the information will be saved.
     */
    protected final void saveChildrenData(GetPutProperty childrenStore) {
        childrenStore.putProperty("encoded", entry.getChildrenEncoded());
        childrenStore.putProperty("count", String.valueOf(entry.getChildrenCount()));
    }

    /**
     * Saves the information about the sections (and their removal) to be able
     * to write it back to the form.
     *
     * @param sectionsStore The data store where the information will be saved.
     */
    protected final void saveSectionsData(GetPutProperty sectionsStore) {
        sectionsStore.putProperty("encoded", entry.getSectionsEncoded());
        sectionsStore.putProperty("count", String.valueOf(entry.getSectionsCount()));
    }

    // Values extraction helpers ---------------------------------------------

    /**
     * Obtains the context associated to this data source.
     *
     * @return The context for this data source.
     */
    protected abstract Context getContext();

    /**
     * Obtains the body value for the wrapped new entry instance.
     *
     * @return The body, basically as text.
     */
    protected String getContent() {
        return entry.getContent();
    }

    /**
     * Reports if the values for the page names list had been modified since
     * they came from the server.
     *
     * @return True if there were modifications, false otherwise.
     */
    protected abstract boolean pageNameStatesHaveBeenModified();

    /**
     * Reports if the publish-on-submit control status has been modified since
     * they came from the server.
     *
     * @return True if there were modifications, false otherwise.
     */
    protected abstract boolean publishOnSubmitValuesHaveBeenModified();

    /**
     * Obtains the object to perform features associated to grouping entries.
     * Grouping includes handling relationships and label tree.
     *
     * @return An instance of the grouping helper manager, never null.
     */
    protected abstract ReferenceGrouper getReferenceGrouper();

    /**
     * Obtains the default name mode for articles.
     *
     * @return The statement to be used by default.
     */
    private final boolean getNameArticlesByDefault() {
        // This reads the setting from the project settings that the context resolves, not from the
        // entry's project.
        return getProjectSettings(getContext()).nameArticlesByDefault();
    }

    /**
     * Reports if the moderation features are enabled for the post project.
     *
     * @return True if moderation is enabled, false otherwise.
     */
    private final boolean getModerationEnabled() {
        Project project = entry.getProject();

        // An entry with no project is treated as unmoderated.
        if(project == null) {
            return false;
        }

        return project.isDraftPublishEnabled();
    }

    /**
     * Obtains the default publish-on-submit mode for entries.
     *
     * @return The statement to be used by default.
     */
    private final boolean getPublishOnSubmitByDefault() {
        return getProjectSettings(getContext()).publishEntriesByDefault();
    }

}
