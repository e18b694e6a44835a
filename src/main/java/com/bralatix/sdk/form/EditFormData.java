/*
 * Reads an edit form's submitted values into public fields, doing all the work in the constructor
 * from a GetProperty source (request properties by default). The order of steps matters: the edit,
 * comment and reply target ids are parsed first, because the project is taken from the edit target
 * and the journal fallback is skipped when any target is present. The chosen project then supplies
 * the settings that give the publish-on-submit default. Several email options are boxed Booleans
 * or enums that stay null when their property was not sent, so callers can tell "not given" from
 * false. The protected helpers turn id, fqid and id-list properties into TractionIds, returning
 * null for anything missing or invalid.
 */
package com.bralatix.sdk.form;

import static com.bralatix.sdk.props.NativeTypeConversion.stringToBoolean;
import static com.bralatix.sdk.props.SimpleProperties.loadBoolean;
import static com.bralatix.sdk.props.SimpleProperties.loadInt;
import static com.bralatix.sdk.props.SimpleProperties.loadListSingleProperty;
import static com.bralatix.sdk.props.SimpleProperties.loadLong;
import static com.bralatix.sdk.props.SimpleProperties.loadSplitString;
import static com.bralatix.sdk.props.SimpleProperties.loadString;
import static com.bralatix.sdk.props.SimpleProperties.loadTrimmedOrEmpty;
import static com.bralatix.sdk.props.SimpleProperties.loadTrimmedOrNull;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.StringSplitUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;

/**
 * Parse internal editForm inputs from a request object. This init's from the RequestProperties
 * delivered by the context.
 */
public class EditFormData
{
    /**
     * Whether the form data is marked as already processed
     */
    public boolean processed;

    /**
     * The operation to be performed
     */
    public EditFormParser.Action action;

    /**
     * Whether or not to execute the database operation
     */

    public boolean execute;

    /**
     * Whether the content is plain text only
     */
    public boolean plainTextContent;

    /**
     * The type of formatting the content is in, if known
     */
    public NewContentEntry.ContentFormat format;

    /**
     * The project to use to make the new entry in
     */
    public Project project;

    /**
     * The title for the new entry
     */
    public String title;

    /**
     * The content for the new entry
     */
    public String content;

    /**
     * The labels to apply, parsed from a comma, semi-colon or space delimited list
     */
    public ArrayList<String> labels;

    /**
     * Any additional forward relationships to be created for the new entry
     */
    public ArrayList<NewRelationship> relationships;

    // Emailer email fields
    public String emailFrom, emailTo, emailCc, emailBcc, emailReplyTo;
    public Boolean emailIncludeTractionLinks;
    public EmailMessageFormat emailFormat;

    public TractionId commentTargetId, editId, emailReplyTargetId;
    public String editDesc;
    public boolean editExact;

    public String loadDraftId;
    public TractionId loadTemplateId;
    public List<String> deleteDraftIds;
    public String draftNewViewType, draftEditViewType, draftCommentViewType, draftEmailReplyViewType;
    public String workingDraftId;
    public TractionId workingTemplateId;
    public boolean superimposeOnTemplate;

    // the path to where uploaded files should be added
    public String otherFilesPath;

    // serialized lists of attachments and other files
    public String attachmentsSerialization;
    public String otherFilesSerialization;

    // Entry layout
    public String sectionsEncoded;
    public String childrenEncoded;
    public String entryStyle, customEntryType;

    public boolean autoSave;
    public boolean deleteAltOnSubmit;
    public boolean deleteOnCancel;

    public Map<String, String> entryProperties;

    public String error, warning;
    public String confirmation;

    public Boolean linkByNames;
    public List<PageNameState> nameStates;
    public PageNameState forwardLinkNameState = null;

    public boolean publishOnSubmit;

    public SequencedSet<? extends TractionId> entryLabels;

    public Entry.MetadataDisplayVolume headerVolume;

    public SequencedSet<? extends TractionId> emailOutIncludeIds;
    public SequencedSet<? extends TractionId> emailOutExcludeIds;

    public boolean emailLogMessage;
    public Boolean emailIncludeRelated;
    public Entry.MetadataDisplayVolume emailedEntriesMetadataVolume;
    public Boolean emailIncludeLabels;


    public EditFormData(Context context)
    {
        // Delegates to the two-argument constructor so every property is read the same way,
        // whatever the source.
        this(context, new RequestProperties(context));
    }

    /**
     * Each field is read from a fixed "edit_" property name; project settings and personal
     * preferences only supply defaults where the form is silent.
     */
    public EditFormData(Context context, GetProperty formdata)
    {
        this.processed = loadBoolean(formdata, "edit_processed");

        SdkFactory sdkf = context.getSdkFactory();

        this.action = EditFormParser.Action.fromValue(formdata);
        // Defaults to true, so a form that never sends edit_exec still runs the operation.
        this.execute = loadBoolean(formdata, "edit_exec", true);

        var prefs = context.getPersonal().getPreferences();

        var formatStr = loadString(formdata, "edit_format");
        // Precedence for the format: an explicit edit_format wins, then forceplaintext forces
        // TEXT, then the user's preferred default content format.
        if (formatStr == null)
        {
            if (loadBoolean(formdata, "forceplaintext"))
            {
                this.format = NewContentEntry.ContentFormat.TEXT;
            }
            else
            {
                this.format = prefs.getDefaultContentFormat();
            }
        }
        else
        {
            this.format = EditFormParser.getContentFormat(formatStr);
        }

        this.plainTextContent = loadBoolean(formdata, "edit_textonly");
        this.title = loadString(formdata, "edit_title");
        this.content = loadString(formdata, "edit_content");

        var labelstring = loadSplitString(formdata, "edit_labels", " ", null);
        // labels stays null unless loadSplitString returns a value, so a missing property is
        // distinct from an empty label list.
        if (labelstring != null)
        {
            this.labels = new ArrayList<>(StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(labelstring));
        }

        var verbsStr = loadSplitString(formdata, "edit_verbs", ";", null);
        var targetsStr = loadSplitString(formdata, "edit_targets", ";", null);
        // Relationships are built only when both verbs and targets are present; otherwise the
        // field stays null.
        if (verbsStr != null && targetsStr != null)
        {
            List<String> verbs = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(verbsStr);
            List<String> targets = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(targetsStr);
            // Verbs and targets are paired by position and any extra items in the longer list are
            // dropped, e.g. verbs "a;b;c" with targets "x;y" gives two relationships, a→x and b→y.
            int size = Math.min(verbs.size(), targets.size());
            this.relationships = new ArrayList<>(size);

            for (int i=0; i<size; ++i)
            {
                this.relationships.add(sdkf.createNewRelationship(verbs.get(i), targets.get(i)));
            }
        }

        this.emailFrom = loadString(formdata, "edit_email_from");
        this.emailTo = loadString(formdata, "edit_email_to");
        this.emailCc = loadString(formdata, "edit_email_cc");
        this.emailBcc = loadString(formdata, "edit_email_bcc");
        this.emailReplyTo = loadString(formdata, "edit_email_replyto");

        // Assigned only when the property exists, so the Boolean stays null rather than defaulting
        // to false.
        if (formdata.hasProperty("edit_email_include_links"))
            this.emailIncludeTractionLinks = loadBoolean(formdata, "edit_email_include_links");

        // optional; stays null when absent or not a known format
        if (formdata.hasProperty("edit_email_format"))
        {
            this.emailFormat = ObjectsUtil.enumFromString(
                    EmailMessageFormat.class, formdata.getProperty("edit_email_format"), null);
        }

        // For each target, the textual id property is tried first and the numeric fqid property is
        // used only when that yields nothing.
        this.editId = parseIdOrFqid(context, formdata, "edit_edit_id", "edit_edit_fqid");
        this.commentTargetId = parseIdOrFqid(context, formdata, "edit_comment_id", "edit_comment_fqid");
        this.emailReplyTargetId = parseIdOrFqid(context, formdata, "edit_emailreply_id", "edit_emailreply_fqid");
        this.emailOutIncludeIds = parseIdSet(context, formdata, "edit_email_entries");
        this.emailOutExcludeIds = parseIdSet(context, formdata, "edit_email_exclude_related_entries");

        // Set project from the edited entry or explicitly
        if (this.editId!=null)
        {
            // An edited entry fixes the project, and any edit_project value is ignored in that
            // case.
            this.project = this.editId.getProject();
        }
        else
        {
            var projectStr = loadString(formdata, "edit_project");
            if (isNotBlank(projectStr))
            {
                // A project name that does not produce a valid project is passed through
                // invalidToNull rather than kept as is.
                this.project = HasBasicProperties.invalidToNull(sdkf.createProject(projectStr));
            }
            // otherwise fall back to the only project of the default request
            else if (this.commentTargetId==null &&
                this.emailReplyTargetId==null &&
                CollectionsUtil.isNullOrEmpty(this.emailOutIncludeIds))
            {
                // Comment, email-reply and email-out operations skip this fallback, so for them
                // project can remain null.
                this.project = context.getDefaultJournalRequest().getOnlyProject();
            }
        }

        this.sectionsEncoded = loadString(formdata, "edit_sections_encoded");
        this.childrenEncoded = loadString(formdata, "edit_children_encoded");
        this.entryStyle = loadString(formdata, "edit_entrystyle");
        this.customEntryType = loadString(formdata, "edit_custom_entry_type");

        this.editDesc = loadString(formdata, "edit_edit_desc");
        this.editExact = loadBoolean(formdata, "edit_exactentry");

        // Checked with hasProperty so headerVolume stays null when absent; a present but
        // unparsable value reaches fromCode as -1.
        if (formdata.hasProperty("edit_email_header_volume"))
        {
            this.headerVolume = Entry.MetadataDisplayVolume.fromCode(
                    loadInt(formdata, "edit_email_header_volume", -1));
        }

        this.attachmentsSerialization = loadSplitString(formdata, "edit_attachments", ",", null);
        // The separator and default arguments match edit_attachments, so the two behave the same
        // when the value is missing or multi-valued.
        this.otherFilesSerialization = loadSplitString(formdata, "edit_other_files", ",", null);
        this.otherFilesPath = loadString(formdata, "edit_upload_path");

        // are we loading from a draft?
        this.loadDraftId = loadString(formdata, "edit_load_draft_id");
        this.workingDraftId = loadString(formdata, "edit_working_draft_id");
        this.autoSave = loadBoolean(formdata, "edit_save_draft_auto");
        this.deleteOnCancel = loadBoolean(formdata, "edit_delete_draft_on_cancel");
        this.deleteAltOnSubmit = loadBoolean(formdata, "edit_delete_alternative_drafts_on_submit");
        this.deleteDraftIds = loadListSingleProperty(formdata, "edit_delete_draft_ids");

        // are we loading from a template?
        this.loadTemplateId = parseId(context, formdata, "edit_load_template_id");
        this.workingTemplateId = parseId(context, formdata, "edit_working_template_id");
        this.superimposeOnTemplate = loadBoolean(formdata, "edit_superimpose_on_template");

        // load the view-type for each of the views
        var currentviewtype = loadString(formdata, "type");
        // Each draft view type resolves in three steps: its own property, else the current "type"
        // value, else a fixed name; e.g. with type=foo and no edit_draft_comment_viewtype the
        // comment view type is "foo", and with neither it is "comment".
        this.draftNewViewType = loadString(formdata, "edit_draft_newentry_viewtype", currentviewtype != null ? currentviewtype : "newentry");
        this.draftEditViewType = loadString(formdata, "edit_draft_editentry_viewtype", currentviewtype != null ? currentviewtype : "editentry");
        this.draftCommentViewType = loadString(formdata, "edit_draft_comment_viewtype", currentviewtype != null ? currentviewtype : "comment");
        this.draftEmailReplyViewType = loadString(formdata, "edit_draft_emailreply_viewtype", currentviewtype != null ? currentviewtype : "emailreply");

        // Always a fresh map, so entryProperties is never null after construction; LinkedHashMap
        // keeps the order in which getPropertyNames returned the names.
        this.entryProperties = new LinkedHashMap<>();
        for (var name : formdata.getPropertyNames())
        {
            // The prefix is stripped to form the key, e.g. "edit_property_status" becomes
            // "status"; a later duplicate key would overwrite an earlier one.
            if (name.startsWith("edit_property_"))
            {
                this.entryProperties.put(
                        name.substring("edit_property_".length()),
                        formdata.getProperty(name));
            }
        }

        // These messages are carried through from the submitted form as given.
        this.error = loadString(formdata, "edit_error");
        this.warning = loadString(formdata, "edit_warning");
        this.confirmation = loadString(formdata, "edit_confirmation");

        // warn about editing a prior version unless a warning was already given
        if (this.warning==null && this.editExact) {
            // Because editExact is read earlier in the constructor, this default can be applied
            // here.
            this.warning = i18n.core("editentry_edit_prior_version_warning_message");
        }

        // The "" default is passed in so the deserializer is always handed text rather than null
        // when no names were sent.
        this.nameStates = ComplexPropertyList.getListFromSerialization(
                loadSplitString(formdata, "edit_names_encoded", "", ""),
                PageNameState.class);

        // parse forward link name state and project

        if (editId==null) // not editing
        {
            // The name defaults to an empty string and the project to null, so both checks below
            // also cover missing properties.
            var forwardLinkName = loadTrimmedOrEmpty(formdata, "edit_forward_link_name");
            var forwardLinkProjName = loadTrimmedOrNull(formdata, "edit_forward_link_project");
            if (!forwardLinkName.isEmpty() && forwardLinkProjName!=null)
            {
                // "*" means no specific project: the state is created with a null project name.
                if ("*".equals(forwardLinkProjName))
                {
                    this.forwardLinkNameState = new PageNameState(-1, forwardLinkName, null, null, false, false, false);
                }
                else
                {
                    var p = sdkf.createProject(forwardLinkProjName);
                    // A named project that is null or invalid leaves forwardLinkNameState at null,
                    // and no forward link state is recorded.
                    if (p!=null && p.isValid())
                    {
                        this.forwardLinkNameState = new PageNameState(-1, forwardLinkName, null, p.getName(), false, false, false);
                    }
                }
            }
        }

        // Settings come from the resolved project when it is valid, otherwise from the journal's
        // default project settings; here they are only used for the publish default.
        ProjectSettings projectSettings;
        if (this.project!=null && this.project.isValid())
            projectSettings = this.project.getSettings();
        else
            projectSettings = context.getJournal().getJournalProperties().getDefaultProjectSettings();

        // override link by names from the form if available
        String linkByNamesStr = loadString(formdata, "edit_link_by_names");
        // linkByNames stays null when the form omits it, and text that stringToBoolean cannot read
        // becomes false.
        if (linkByNamesStr!=null)
            this.linkByNames = stringToBoolean(linkByNamesStr, false);

        // The form value overrides the project's publish_immediately_default, which applies only
        // when edit_publish_on_submit is absent.
        boolean defaultPublishOnSubmit = loadBoolean(projectSettings, "publish_immediately_default");
        this.publishOnSubmit = loadBoolean(formdata, "edit_publish_on_submit", defaultPublishOnSubmit);

        // ids of the labels to apply to the entry
        this.entryLabels = parseIdSet(context, formdata, "edit_entry_labels");

        // load whether or not to log the contents if they were emailed to us
        boolean defaultEmailLogMessage = context.getPersonal().getPreferences().getProperties().getBooleanProperty("emailarticleslogcontent");
        // The personal preference emailarticleslogcontent supplies the value when the form does
        // not send one, and is also passed as the fallback to loadBoolean.
        if (formdata.hasProperty("edit_email_logmessage"))
        {
            // will override if it was sent in
            this.emailLogMessage = loadBoolean(formdata, "edit_email_logmessage", defaultEmailLogMessage);
        }
        else
        {
            this.emailLogMessage = defaultEmailLogMessage;
        }

        // Like the other optional email flags, this stays null unless the form sent it.
        if (formdata.hasProperty("edit_email_include_related"))
        {
            this.emailIncludeRelated = loadBoolean(formdata, "edit_email_include_related");
        }

        if (formdata.hasProperty("edit_email_include_labels"))
        {
            this.emailIncludeLabels = loadBoolean(formdata, "edit_email_include_labels");
        }

        if (formdata.hasProperty("edit_email_include_metadata_volume"))
        {
            // An unparsable code is passed to fromCode as -1.
            this.emailedEntriesMetadataVolume = Entry.MetadataDisplayVolume.fromCode(
                    loadInt(formdata,
                        "edit_email_include_metadata_volume",
                        -1));
        }
    }

    /*
     * Convenience methods for parsing the set/list of ids, fqids or ids+fqids
     */

    protected TractionId parseId(Context context, GetProperty formValues, String name)
    {
        // Returns null when the property is absent, when the rapid selector cannot parse the text,
        // or when the parsed id is not valid.
        var val = loadString(formValues, name);
        if (val==null) return null;

        var id = context.getRapidSelector().parseTractionId(val);
        if (id!=null && id.isValid()) return id;

        return null;
    }

    protected TractionId parseFqid(Context context, GetProperty formdata, String name)
    {
        // -1 acts as the sentinel for a missing property, so an fqid of exactly -1 cannot be
        // requested.
        var fqid = loadLong(formdata, name, -1L);
        if (fqid == -1L) return null;

        // The factory builds an id from the number, and an id that is not valid is turned into
        // null.
        var id = context.getSdkFactory().createTractionId(fqid);
        if (!id.isValid()) return null;
        return id;
    }

    /**
     * Returns null only when neither property yields a valid id; the id property wins when both
     * are valid.
     */
    protected TractionId parseIdOrFqid(Context context, GetProperty formdata, String idPropName, String fqidPropName)
    {
        var id = parseId(context, formdata, idPropName);
        if (id==null)
        {
            id = parseFqid(context, formdata, fqidPropName);
        }

        return id;
    }

    /**
     * Returns null when the property is absent, otherwise whatever parseTractionIds produces for
     * the whole string.
     */
    protected SequencedSet<? extends TractionId> parseIds(Context context, GetProperty formdata, String name)
    {
        var val = loadString(formdata, name);
        if (val==null) return null;

        return context.getRapidSelector().parseTractionIds(val);
    }

    /**
     * Returns null when the property is absent, so callers such as the project fallback treat "not
     * sent" and an empty set alike through isNullOrEmpty.
     */
    protected SequencedSet<? extends TractionId> parseIdSet(Context context, GetProperty formdata, String name)
    {
        var val = loadString(formdata, name);
        if (val==null) return null;

        return context.getRapidSelector().parseTractionIds(val);
    }


    /**
     * looks up a property on the entry
     */
    public String getEntryPropertyParameterValue(String name)
    {
        // entryProperties is public and can be reassigned after construction, so null is checked
        // before the lookup.
        if (entryProperties == null)
            return null;

        // The name is the suffix after "edit_property_", not the full form property name.
        return entryProperties.get(name);
    }

    public TractionId getEditTargetId()
    {
        // Returns the id parsed from edit_edit_id or edit_edit_fqid, or null when not editing.
        return this.editId;
    }

    public TractionId getCommentTargetId()
    {
        // Null unless a comment target id or fqid was given in the form.
        return this.commentTargetId;
    }

    public TractionId getEmailReplyTargetId()
    {
        // Null unless an email-reply target id or fqid was given in the form.
        return this.emailReplyTargetId;
    }

}
