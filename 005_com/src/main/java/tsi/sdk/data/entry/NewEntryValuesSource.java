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
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.ValuesSource;

/**
 * a class that can take the propList references and apply them to the NewEntry,
 * with appropriate type safety. It is intended to be able to do this in one
 * pass through the values. It supports retaining handles on 'prior distilled
 * values'.
 * <p>
 * This is the appropriate implementation of Extractor that creates a fresh form
 * from some state ('editState') and content (itself in 'editContent').
 * <p>
 * Currently this calls ReferenceGrouper to do the grouping work, but that might
 * get pulled into here as well.
 * <p>
 * Note: public static methods mean that other code can borrow parts, but the
 * interface isn't complete. It's still rough and semi-experimental, mainly as a
 * way to avoid cloning and conditionalizing large sections of code.
 */
public abstract class NewEntryValuesSource extends AbstractNewEntryHolder implements ValuesSource
{
    // TODO: move to a holder class?
    public static final void saveAttachmentsData(NewContentEntry entry, GetPutProperty formValues)
    {
        GetPutProperty attachmentProps = formValues.getNamespace("attachments");
        List<FileData> attachments = entry.getAttachments();
        // The serialized list goes under the namespace's own null key, with count, next_number and
        // allowed beside it.
        attachmentProps.putProperty(null,
                ComplexPropertyList.getSerializationFromList(attachments));
        attachmentProps.putProperty("count", String.valueOf(attachments.size()));
        attachmentProps.putProperty("next_number",
                String.valueOf(entry.getNextAttachmentNumber()));
        attachmentProps.putProperty("allowed", String.valueOf(entry.attachmentsAllowed()));
    }

    protected NewEntryValuesSource(NewContentEntry entry)
    {
        super(entry);
    }

    /////////////////
    // OPERATIONS
    /////////////////

    @Override
    public final void accept(String fieldName, GetPutProperty store)
    {
        applyToNewEntry(fieldName, store);
    }

    @Override
    public void finish(Set<String> fieldNames, GetPutProperty store)
    {
        defaultFinish(fieldNames, store);
    }

    // TODO: above two are the only uses? Need to deprecate -- or change over to invoke fields?

    /////////////////
    // OPERATIONS
    /////////////////

    /**
     * store the values according to the fieldName, and return TRUE if it knows
     * what to do with this fieldName, FALSE otherwise. This default
     * implementation handles the standard set of fields.
     */
    protected final boolean applyToNewEntry(String fieldName, GetPutProperty store)
    {
        // This is the reverse of NewEntryValuesSink.applyStandard: it writes entry state into the
        // form store under the same field names.
        switch (StringUtils.defaultString(fieldName))
        {
            case "content":
                store.putProperty(fieldName, getContent());
                return true;

            case "title":
                store.putProperty(fieldName, entry.getTitle());
                return true;

            case "project":
                Project postProject = entry.getProject();
                // The project id is written only for a valid project; otherwise the field stays
                // unset.
                if (postProject != null && postProject.isValid())
                {
                    SimpleProperties.saveInt(store, fieldName, postProject.getId());
                }
                return true;

            case "attachments":
                saveAttachmentsData(store);
                return true;

            case "children":
                saveChildrenData(store.getNamespace("children"));
                return true;

            case "sections":
                saveSectionsData(store.getNamespace("sections"));
                return true;

            case "names":
                saveNamesData(store.getNamespace("names"));
                return true;

            case "publish":
                savePublishData(store.getNamespace("publish"));
                return true;

            case "email_from":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, " (no mail entry)");
                } else
                {
                    store.putProperty(fieldName, mail.getFrom());
                }
                return true;

            case "email_to":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    // TODO: is this right? shouldn't it be empty if none?
                    store.putProperty(fieldName, mail.getRecipients(Message.SupportedRecipientType.TO));
                }
                return true;

            case "email_cc":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    store.putProperty(fieldName, mail.getRecipients(Message.SupportedRecipientType.CC));
                }
                return true;

            case "email_bcc":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    store.putProperty(fieldName, mail.getRecipients(Message.SupportedRecipientType.BCC));
                }
                return true;

            case "email_replyto":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    store.putProperty(fieldName, mail.getReplyTo());
                }
                return true;

            case "email_include_links":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    store.putProperty(fieldName, String.valueOf(mail.getIncludeTractionLinks()));
                }
                return true;

            case "email_format":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    // Lower-case name, read back by the sink through enumFromString.
                    store.putProperty(fieldName, mail.getMessageFormat().name().toLowerCase());
                }
                return true;

            default:
                if (fieldName.startsWith("property_"))
                {
                    applyEntryPropertyField(fieldName, store);
                    return true;
                } else
                {
                    return applyOtherField(fieldName, store);
                }
        }
    }

    private final void applyEntryPropertyField(String fieldName, GetPutProperty store)
    {
        // The 9-character "property_" prefix is stripped to look up the entry property.
        store.putProperty(fieldName,
                entryProperties
                        .getProperty(fieldName.substring(9)));
    }

    /**
     * apply a field that this class can't understand.
     * 
     * @return false if the field was rejected
     */
    protected boolean applyOtherField(String fieldName, GetPutProperty store)
    {
        // default implementation does nothing
        return false;
    }

    /**
     * finish implementation, for the default case.
     */
    protected final void defaultFinish(Set<String> fieldNames, GetPutProperty store)
    {
        // Relationships are grouped here in one pass after every field is written, not one field
        // at a time.
        Context context = getContext();
        // This could have been done incrementally, but doing it this way
        // guarantees correct relationship state
        getReferenceGrouper().addRelationships(entry.getRelationships(), store);

        if (entry.isFromTemplate())
        {
            TractionId entryId = entry.getTemplateId();
            boolean isTemplate;
            // If the template can't be loaded, for instance because it was deleted, it is treated
            // as no template, so _can_delete becomes false.
            try
            {
                isTemplate = context.getJournal().getEntry(entryId, context.getDefaultJournalRequest()).isTemplate();
            } catch (Exception e)
            {
                // this can happen if the entry has been deleted
                isTemplate = false;
            }
            // _can_delete is set only when the entry came from a template; otherwise it stays
            // absent rather than false.
            SimpleProperties.saveBoolean(store, "_can_delete",
                    isTemplate && context.getSecurityManager().checkEraseAllQ(
                            entryId));
        }
    }

    /////////////////
    // extensible operations
    /////////////////

    protected final void saveNamesData(GetPutProperty namesStore)
    {
        boolean linkByNames = entry.getLinkByNames();
        List<PageNameState> nameStates = entry.getPageNameStates();

        // store in a different 'active' field, to leave open
        // serializing the more complex merge state that might become
        // relevant
        SimpleProperties.saveBoolean(namesStore, "active", linkByNames);
        SimpleProperties.saveBoolean(namesStore, "modified", pageNameStatesHaveBeenModified());

        SimpleProperties.saveString(namesStore, "encoded",
                ComplexPropertyList.getSerializationFromList(nameStates));
        // The count is 0 whenever linking by names is off, whatever name states exist.
        SimpleProperties.saveInt(namesStore, "count",
                linkByNames ? PageNameState.getKeptAndNewCount(nameStates) : 0);

        // send back other associated values that are used for
        // serialization

        SimpleProperties.saveBoolean(namesStore, "conflicts",
                PageNameState.hasConflicts(nameStates));
        SimpleProperties.saveString(namesStore, "title",
                PageNameState.getTitleName(nameStates));
        SimpleProperties.saveBoolean(namesStore, "default", getNameArticlesByDefault());
        SimpleProperties.saveBoolean(namesStore, "required", entry.getLinkByNamesLocked());
    }

    protected final void savePublishData(GetPutProperty publishStore)
    {
        SimpleProperties.saveBoolean(publishStore, null, entry.getPublishOnSubmit());
        SimpleProperties.saveBoolean(publishStore, "modified",
                publishOnSubmitValuesHaveBeenModified());
        SimpleProperties.saveBoolean(publishStore, "moderated", getModerationEnabled());
        SimpleProperties.saveBoolean(publishStore, "default", getPublishOnSubmitByDefault());
        boolean locked = entry.getPublishOnSubmitLocked();
        SimpleProperties.saveBoolean(publishStore, "locked", locked);
        // The lock reason is written only while the publish setting is locked.
        if (locked)
        {
            SimpleProperties.saveString(publishStore, "locked_reason",
                    entry.getPublishOnSubmitLockedReason());
        }
    }

    protected final void saveAttachmentsData(GetPutProperty store)
    {
        saveAttachmentsData(entry, store);
    }

    protected final void saveChildrenData(GetPutProperty childrenStore)
    {
        childrenStore.putProperty("encoded", entry.getChildrenEncoded());
        childrenStore.putProperty("count", String.valueOf(entry.getChildrenCount()));
    }

    protected final void saveSectionsData(GetPutProperty sectionsStore)
    {
        sectionsStore.putProperty("encoded", entry.getSectionsEncoded());
        sectionsStore.putProperty("count", String.valueOf(entry.getSectionsCount()));
    }

    /**
     * Retrieval of the alias handling code.
     */
    protected abstract ReferenceGrouper getReferenceGrouper();

    /**
     * the context used for the values
     */
    protected abstract Context getContext();

    /////////////////
    // extensible helpers
    /////////////////

    protected String getContent()
    {
        return entry.getContent();
    }

    /**
     * if names have been modified, whether by changing the link mode or the name
     * set, this takes effect
     */
    protected abstract boolean pageNameStatesHaveBeenModified();

    /**
     * if publishOnSubmit has been modified in any way
     */
    protected abstract boolean publishOnSubmitValuesHaveBeenModified();

    /**
     * if names are automatically made to be articles. Used for form load (at
     * least).
     */
    private final boolean getNameArticlesByDefault()
    {
        return getProjectSettings(getContext()).nameArticlesByDefault();
    }

    /**
     * whether the incoming project has moderation enabled; false if there is
     * no target project
     */
    private final boolean getModerationEnabled()
    {
        // With no target project there is no moderation, so this returns false.
        Project project = entry.getProject();
        if (project == null)
            return false;

        return project.isDraftPublishEnabled();
    }

    /**
     * whether entries in the project are published by default
     */
    private final boolean getPublishOnSubmitByDefault()
    {
        return getProjectSettings(getContext()).publishEntriesByDefault();
    }

}
