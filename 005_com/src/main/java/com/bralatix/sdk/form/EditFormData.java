/*
 * Reads an edit form's request parameters, mostly named with an "edit_" prefix, into public fields
 * that describe what to create or edit, its content, email options, drafts, templates and
 * notification messages. Both constructors do all the parsing in one pass, and the one-argument
 * form wraps the context's request in a RequestProperties. Later steps depend on earlier ones: the
 * target ids decide the project, and the project's settings then supply the publish-on-submit
 * default. The protected helpers turn textual or numeric ids into TractionId values, and parseId
 * and parseFqid return null for absent or invalid input, so a null field means "not given".
 */
package com.bralatix.sdk.form;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringSplitUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Fields are public and mutable. The boxed Boolean fields are only assigned when their parameter
 * is present, so null means unspecified, while primitive flags always receive a default.
 */
public class EditFormData {
	
	/**
	 * Taken from "edit_processed" and false when the parameter is missing.
	 */
	public boolean processed;

	/**
	 * Derived by EditFormParser.Action from the whole form data rather than from a single named
	 * parameter.
	 */
	public EditFormParser.Action action;

	/**
	 * Unlike most flags here, this one defaults to true when "edit_exec" is absent.
	 */
	public boolean execute;

	public boolean plainTextContent;
	/**
	 * An explicit "edit_format" wins; otherwise "forceplaintext" selects TEXT; otherwise the
	 * user's preferred default format applies.
	 */
	public NewContentEntry.ContentFormat format;

	public Project project;

	public String title;
	public String content;
	/**
	 * Stays null when "edit_labels" is absent.
	 */
	public ArrayList<String> labels;
	/**
	 * Stays null unless both "edit_verbs" and "edit_targets" are present; verbs and targets are
	 * paired by position.
	 */
	public ArrayList<NewRelationship> relationships;

	public String emailFrom;
	public String emailTo;
	public String emailCc;
	public String emailBcc;
	public String emailReplyTo;
	public Boolean emailIncludeTractionLinks;
	public EmailMessageFormat emailFormat;

	//  WHAT TO EDIT --------------------------------------------------
	public TractionId commentId;
	/**
	 * When set, it fixes the project and suppresses the forward-link name state.
	 */
	public TractionId editId;
	public TractionId emailReplyTargetId;

	// DRAFTS TO LOAD -------------------------------------------------
	public String editDesc;
	/**
	 * When true and no explicit warning was sent, the constructor fills in a prior-version
	 * warning.
	 */
	public boolean editExact;
	public String loadDraftId;
	public TractionId loadTemplateId;
	/**
	 * Never null after construction, even when no ids are sent.
	 */
	public ArrayList<String> deleteDraftIds;

	// view types to use for drafts
	public String draftNewViewType;
	public String draftEditViewType;
	public String draftCommentViewType;
	public String draftEmailReplyViewType;

	public String workingDraftId;
	public TractionId workingTemplateId;
	public boolean superimposeOnTemplate;

	public String otherFilesPath;

	// FILE SERIALIZATION ---------------------------------------------
	public String attachmentsSerialization;
	public String otherFilesSerialization;
	
	// CONTENT MANIPULATION  ----------------------------------------
	public String sectionsEncoded;
	public String childrenEncoded;
	public String entryStyle;
	public String customEntryType;

	// OTHER FLAGS --------------------------------------------------
	public boolean autoSave;
	public boolean deleteAltOnSubmit;
	public boolean deleteOnCancel;

	// STUFF TO SAVE AND RESTORE -----------------------------------------
	// entry properties from the edit_property_ parameters, kept in their original order
	public Map<String, String> entryProperties;

	// NOTIFICATION STUFF --------------------------------------------
	public String error;
	public String warning;
	public String confirmation;

	// NAME STATE / PAGE NAME LINK STUFF -----------------------------
	public Boolean linkByNames; // can be null for unspecified
	/**
	 * Deserialized from "edit_names_encoded", which falls back to an empty string when absent.
	 */
	public List<PageNameState> nameStates;
	/**
	 * Only set for new entries, that is when editId is null, and only when both a link name and a
	 * link project are given.
	 */
	public PageNameState forwardLinkNameState = null;

	public boolean publishOnSubmit;

	/**
	 * Null when "edit_entry_labels" is absent; otherwise an insertion-ordered set without
	 * duplicates.
	 */
	public Set<TractionId> entryLabels;

	// EMAIL STUFF -------------------------------------
	public Entry.MetadataDisplayVolume headerVolume;
	/**
	 * A non-empty include set stops the default journal project from being chosen.
	 */
	public Set<TractionId> emailOutIncludeIds;
	public Set<TractionId> emailOutExcludeIds;

	/**
	 * Falls back to the user's "emailarticleslogcontent" preference.
	 */
	public boolean emailLogMessage;
	public Boolean emailIncludeRelated;
	public Entry.MetadataDisplayVolume emailedEntriesMetadataVolume;

	public Boolean emailIncludeLabels;

	public EditFormData(Context context) {
		// Reads the form values from the current request through a RequestProperties wrapper.
		this(context, new RequestProperties(context));
	}

	/**
	 * Order matters: editId, commentId, emailReplyTargetId and emailOutIncludeIds must be parsed
	 * before the project is chosen, and the project must be known before projectSettings supplies
	 * the publish default.
	 */
	public EditFormData(Context context, GetProperty formdata) {
		
		this.processed = SimpleProperties.loadBoolean(formdata, "edit_processed", false);

		SdkFactory sdkf = context.getSdkFactory();

		this.action = EditFormParser.Action.fromValue(formdata);
		this.execute = SimpleProperties.loadBoolean(formdata, "edit_exec", true);

		UserPreferences prefs = context.getPersonal().getPreferences();
		String formatStr = SimpleProperties.loadString(formdata, "edit_format");
		// Example: with no "edit_format" and forceplaintext=true the format is TEXT. When
		// "edit_format" is present it is used, whatever forceplaintext says.
		if (formatStr == null) {
			if (SimpleProperties.loadBoolean(formdata, "forceplaintext", false)) {
				this.format = NewContentEntry.ContentFormat.TEXT;
			} else {
				this.format = prefs.getDefaultContentFormat();
			}
		} else {
			this.format = EditFormParser.getContentFormat(formatStr);
		}
		// Read independently of format; forceplaintext only affects format, never this flag.
		this.plainTextContent = SimpleProperties.loadBoolean(formdata, "edit_textonly", false);

		this.title = SimpleProperties.loadString(formdata, "edit_title", null);
		this.content = SimpleProperties.loadString(formdata, "edit_content", null);

		String labelstring = SimpleProperties.loadSplitString(formdata, "edit_labels", " ", null);
		if (labelstring != null) {
			// The list parser splits on commas, spaces and semicolons and does not split inside
			// quoted parts.
			this.labels = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(labelstring);
		}

		String verbstring = SimpleProperties.loadSplitString(formdata, "edit_verbs", ";", null);
		String targetstring = SimpleProperties.loadSplitString(formdata, "edit_targets", ";", null);
		if (verbstring != null && targetstring != null) {
			List<String> verbs = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(verbstring);
			List<String> targets = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(targetstring);

			// Extra entries on the longer side are dropped. Example: verbs "a;b;c" with targets
			// "x;y" gives size 2, the pairs (a,x) and (b,y), and "c" is ignored.
			int size = Math.min(verbs.size(), targets.size());
			this.relationships = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				this.relationships.add(sdkf.createNewRelationship(verbs.get(i), targets.get(i)));
			}
		}

		this.emailFrom = SimpleProperties.loadString(formdata, "edit_email_from");
		this.emailTo = SimpleProperties.loadString(formdata, "edit_email_to");
		this.emailCc = SimpleProperties.loadString(formdata, "edit_email_cc");
		this.emailBcc = SimpleProperties.loadString(formdata, "edit_email_bcc");
		this.emailReplyTo = SimpleProperties.loadString(formdata, "edit_email_replyto");
		// Guarded by hasProperty so the Boolean stays null rather than taking a default when the
		// parameter is missing.
		if (formdata.hasProperty("edit_email_include_links")) {
			this.emailIncludeTractionLinks = SimpleProperties.loadBoolean(formdata, "edit_email_include_links");
		}
		if (formdata.hasProperty("edit_email_format")) {
			// A value that matches no EmailMessageFormat constant yields null, which is the
			// fallback passed here.
			this.emailFormat = ObjectsUtil.enumFromString(EmailMessageFormat.class, formdata.getProperty("edit_email_format"), null);
		}

		// Each target is looked up first by its textual id parameter and then by its numeric fqid
		// parameter.
		this.editId = this.parseIdOrFqid(context, formdata, "edit_edit_id", "edit_edit_fqid");
		this.commentId = this.parseIdOrFqid(context, formdata, "edit_comment_id", "edit_comment_fqid");
		this.emailReplyTargetId = this.parseIdOrFqid(context, formdata, "edit_emailreply_id", "edit_emailreply_fqid");
		
		this.emailOutIncludeIds = this.parseIdSet(context, formdata, "edit_email_entries");
		this.emailOutExcludeIds = this.parseIdSet(context, formdata, "edit_email_exclude_related_entries");
		
		// The edit target's own project takes precedence over "edit_project". When a comment,
		// reply or include target is given without "edit_project", the project stays null.
		if (this.editId != null) {
			this.project = this.editId.getProject();
		} else {
			String projectStr = SimpleProperties.loadString(formdata, "edit_project");
			if (StringUtils.isNotBlank(projectStr)) {
				this.project = HasBasicProperties.invalidToNull(sdkf.createProject(context, projectStr));
			} else {
				// The default journal project is used only when no comment target, no email reply
				// target and no non-empty include set is given.
				if ((this.commentId == null) && (this.emailReplyTargetId == null) && (CollectionsUtil.isNullOrEmpty(this.emailOutIncludeIds))) {
					this.project = context.getDefaultJournalRequest().getOnlyProject();	
				}
			}
		}

		this.sectionsEncoded = SimpleProperties.loadString(formdata, "edit_sections_encoded", null);
		this.childrenEncoded = SimpleProperties.loadString(formdata, "edit_children_encoded", null);
		this.entryStyle = SimpleProperties.loadString(formdata, "edit_entrystyle", null);
		this.customEntryType = SimpleProperties.loadString(formdata, "edit_custom_entry_type", null);
		
		this.editDesc = SimpleProperties.loadString(formdata, "edit_edit_desc", null);
		this.editExact = SimpleProperties.loadBoolean(formdata, "edit_exactentry", false);

		if (formdata.hasProperty("edit_email_header_volume")) {
			// -1 is the fallback passed to loadInt when the present value cannot be read as an
			// int.
			this.headerVolume = Entry.MetadataDisplayVolume.fromCode(SimpleProperties.loadInt(formdata, "edit_email_header_volume", -1));
		}

		this.attachmentsSerialization = SimpleProperties.loadSplitString(formdata, "edit_attachments", ",", null);
		// The split and default arguments match the "edit_attachments" call just
		// above, so the two values are read the same way.
		this.otherFilesSerialization = SimpleProperties.loadSplitString(formdata, "edit_other_files", ",", null);
		this.otherFilesPath = SimpleProperties.loadString(formdata, "edit_upload_path", null);

		this.loadDraftId = SimpleProperties.loadString(formdata, "edit_load_draft_id", null);
		this.workingDraftId = SimpleProperties.loadString(formdata, "edit_working_draft_id", null);

		this.autoSave = SimpleProperties.loadBoolean(formdata, "edit_save_draft_auto", false);
		this.deleteOnCancel = SimpleProperties.loadBoolean(formdata, "edit_delete_draft_on_cancel", false);
		this.deleteAltOnSubmit = SimpleProperties.loadBoolean(formdata, "edit_delete_alternative_drafts_on_submit", false);
		this.deleteDraftIds = new ArrayList<String>();
		SimpleProperties.loadList(formdata, "edit_delete_draft_ids", this.deleteDraftIds, 1);

		this.loadTemplateId  = this.parseId(context, formdata, "edit_load_template_id");
		this.workingTemplateId = this.parseId(context, formdata, "edit_working_template_id");
		this.superimposeOnTemplate = SimpleProperties.loadBoolean(formdata, "edit_superimpose_on_template", false);

		String currentviewtype = SimpleProperties.loadString(formdata, "type", null);
		// Each draft view type falls back to the request's "type" parameter, then to a fixed name.
		// Example: type=dashboard and no "edit_draft_newentry_viewtype" gives "dashboard"; with no
		// type at all it gives "newentry".
		this.draftNewViewType = SimpleProperties.loadString(formdata, "edit_draft_newentry_viewtype", (currentviewtype != null ? currentviewtype : "newentry"));
		this.draftEditViewType = SimpleProperties.loadString(formdata, "edit_draft_editentry_viewtype", (currentviewtype != null ? currentviewtype : "editentry"));
		this.draftCommentViewType = SimpleProperties.loadString(formdata, "edit_draft_comment_viewtype", (currentviewtype != null ? currentviewtype : "comment"));
		this.draftEmailReplyViewType = SimpleProperties.loadString(formdata, "edit_draft_emailreply_viewtype", (currentviewtype != null ? currentviewtype : "emailreply"));

		// load properties with special naming into a Map
		this.entryProperties = new LinkedHashMap<String, String>();
		for (String name : formdata.getPropertyNames()) {
			if (name.startsWith("edit_property_")) {
				// The prefix is stripped from the key: "edit_property_color" is stored under
				// "color". The LinkedHashMap keeps the order in which getPropertyNames returns the
				// names.
				this.entryProperties.put(name.substring("edit_property_".length()), formdata.getProperty(name));
			}
		}

		// NOTIFICATION STUFF --------------------------------------------------------
		this.error = SimpleProperties.loadString(formdata, "edit_error", null);
		this.warning = SimpleProperties.loadString(formdata, "edit_warning", null);
		this.confirmation = SimpleProperties.loadString(formdata, "edit_confirmation",	null);

		// warn when editing an exact prior version
		if (this.warning == null && this.editExact) {
			// An explicit "edit_warning" takes precedence, so this message is only added when none
			// was sent.
			this.warning = i18n.core("editentry_edit_prior_version_warning_message");
		}

		// PAGE NAME STATE ENCODING ----------------------------------------------------------
		this.nameStates = ComplexPropertyList.getListFromSerialization(
				SimpleProperties.loadSplitString(formdata, "edit_names_encoded", "", ""),
				PageNameState.class);

		// initialize forwardLinkNameState
		if (this.editId == null) {

			// The link name is trimmed and never null, while the project name is null when it is
			// missing or blank after trimming.
			String forwardLinkName = SimpleProperties.loadTrimmedOrEmpty(formdata, "edit_forward_link_name");
			String forwardLinkProjName = SimpleProperties.loadTrimmedOrNull(formdata, "edit_forward_link_project");

			if (!forwardLinkName.isEmpty() && forwardLinkProjName != null) {
				// "*" builds the state with no project name. Any other project name must resolve
				// to a valid project, or forwardLinkNameState stays null.
				if ("*".equals(forwardLinkProjName)) {
					this.forwardLinkNameState = new PageNameState(-1, forwardLinkName, null, null, false, false, false);
				} else {
					Project p = sdkf.createProject(context, forwardLinkProjName);
					if (p != null && p.isValid()) {
						this.forwardLinkNameState = new PageNameState(-1, forwardLinkName, null, p.getName(), false, false, false);
					}
				}
			}
		}

		// PROJECT SETTINGS ///////////////

		ProjectSettings projectSettings;
		// Falls back to the journal's default project settings when no project was chosen or the
		// chosen one is invalid.
		if (this.project != null && this.project.isValid()) {
			projectSettings = this.project.getSettings();
		} else {
			projectSettings = context.getJournal().getJournalProperties().getDefaultProjectSettings();
		}

		// LINK BY NAMES ///////////////
		String linkByNamesStr = SimpleProperties.loadString(formdata, "edit_link_by_names");
		// Absent leaves linkByNames null; a present value that cannot be converted becomes false.
		if (linkByNamesStr != null) {
			this.linkByNames = NativeTypeConversion.stringToBoolean(linkByNamesStr, false);
		}

		// PUBLISH ON SUBMIT ///////////////
		boolean defaultPublishOnSubmit = SimpleProperties.loadBoolean(projectSettings, "publish_immediately_default");
		// The form value overrides the project setting, which is used only when
		// "edit_publish_on_submit" is absent.
		this.publishOnSubmit = SimpleProperties.loadBoolean(formdata, "edit_publish_on_submit", defaultPublishOnSubmit);

		// LABELS /////////////////////////////////////////////////////////////////////////////////
		this.entryLabels = this.parseIdSet(context, formdata, "edit_entry_labels");		
		
		// EMAIL DEFAULTS ///////////////////////////////////////////////////////////////////////////
		boolean defaultEmailLogMessage = context.getPersonal().getPreferences().getProperties().getBooleanProperty("emailarticleslogcontent");
		// When the parameter is present but unreadable, the user preference is still used as the
		// fallback.
		if (formdata.hasProperty("edit_email_logmessage")) {
			this.emailLogMessage = SimpleProperties.loadBoolean(formdata, "edit_email_logmessage", defaultEmailLogMessage);
		} else {
			this.emailLogMessage = defaultEmailLogMessage;
		}

		if (formdata.hasProperty("edit_email_include_related")) {
			this.emailIncludeRelated = SimpleProperties.loadBoolean(formdata, "edit_email_include_related");
		}	
		if (formdata.hasProperty("edit_email_include_labels")) {
			this.emailIncludeLabels = SimpleProperties.loadBoolean(formdata, "edit_email_include_labels");
		}	

		if (formdata.hasProperty("edit_email_include_metadata_volume")) {
			this.emailedEntriesMetadataVolume = Entry.MetadataDisplayVolume.fromCode(SimpleProperties.loadInt(formdata, "edit_email_include_metadata_volume", -1));
		}	
		
	}

	/**
	 * Returns null when the parameter is absent, when the rapid selector cannot parse it, or when
	 * the parsed id is invalid.
	 */
	protected TractionId parseId(Context context, GetProperty formValues, String name) {
		String val = SimpleProperties.loadString(formValues, name);
		if (val == null) { return (null); }		
		TractionId id = context.getRapidSelector().parseTractionId(val);
		if ((id == null) || (!id.isValid())) {
			return (null);
		}
		return (id);
	}
	
	/**
	 * -1 is the "absent" marker, so a submitted value of -1 is treated as if the parameter were
	 * missing.
	 */
	protected TractionId parseFqid(Context context, GetProperty formdata, String name) {
		long val = SimpleProperties.loadLong(formdata, name, -1L);
		if (val == -1L) { return (null); }
		TractionId id = context.getSdkFactory().createTractionId(context, val);
		if (!id.isValid()) { return (null); }
		return (id);
	}

	/**
	 * The fqid parameter is consulted only when the textual id yields nothing.
	 */
	protected TractionId parseIdOrFqid(Context context, GetProperty formdata, String idPropName, String fqidPropName) {
		TractionId id = this.parseId(context, formdata, idPropName);
		if (id == null) {
			id = this.parseFqid(context, formdata, fqidPropName);
		}
		return (id);
	}

	/**
	 * Returns the raw parsed array without validity filtering, or null when the parameter is
	 * absent.
	 */
	protected TractionId[] parseIds(Context context, GetProperty formdata, String name) {
		String val = SimpleProperties.loadString(formdata, name);
		if (val == null) { return null; }
		return (context.getRapidSelector().parseTractionIds(val));
	}
	
	protected Set<TractionId> parseIdSet(Context context, GetProperty formdata, String name) {
		String val = SimpleProperties.loadString(formdata, name);
		if (val == null) { return null; }
		// Duplicate ids collapse to one entry and first-occurrence order is kept.
		return (Arrays.stream(context.getRapidSelector().parseTractionIds(val)).collect(Collectors.toCollection(LinkedHashSet::new)));
	}
	
	/**
	 * The name is the suffix after "edit_property_", not the full parameter name.
	 */
	public String getEntryPropertyParameterValue(String name) {
		if (this.entryProperties == null) {
			return null;
		}
		return this.entryProperties.get(name);		
	}

	public TractionId getEditTargetId() {
		return(this.editId);
	}

	public TractionId getCommentTargetId() {
		return(this.commentId);
	}

	public TractionId getEmailReplyTargetId() {
		return(this.emailReplyTargetId);
	}

}
