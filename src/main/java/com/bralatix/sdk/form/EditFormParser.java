/*
 * Runs the execution phase of the interactive edit form. executeAction reads the request into an
 * EditFormDataForSubmission, copies the current URL into newformdata, and dispatches on the
 * Action: submit, save, load or delete drafts, load a template, simplify content, cancel or
 * redisplay. checkProjectAndPermissions sets the isedit, iscomment, isemailreply and
 * isemailarticles flags, and createNewEntry reads them to build the entry that applyFormData fills
 * from the form, so the check has to run before loadFormData. Results reach the browser in two
 * ways: parameters written to newformdata and installed with context.setUrl, and the returned
 * rapid selector expression, where null means stay on the redisplayed form. Uploaded files are
 * numbered after the existing attachments once per request, on the first prepareFileData call.
 */
package com.bralatix.sdk.form;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.ClassicMutableAutomaticAttachmentCaptureOptions;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewContentEntry.ContentFormat;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewMailEntry;
import com.bralatix.sdk.edit.NewMailOutEntry;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.edit.PersonalDraftLoadFailedException;
import com.bralatix.sdk.edit.PersonalDraftManager;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.edit.tag.AlternativePersonalDraftsTag;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ActivityUtil;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.TransformationException;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * The Traction edit form parser handles the pages that let the user interactively
 * post entries, comments, or edits on wiki pages, and supports auto-save, sort-of-multiple-drafts,
 * the ability to upload files, post edits, email replies, and emails of articles.
 */

public class EditFormParser extends CachedRapidSelectorExpressionFormParser {
  /**
   * Request parameter names shared by the form pages and this parser. Values arrive in the request
   * under these names, and redisplay values are written back to newformdata under the same names.
   */
  static public final String FM_EDIT_EXEC       = "edit_exec";
  static public final String FM_EDIT_ACTION     = "edit_action";
  /**
   * executeAction sets this to true on newformdata as soon as the execute phase begins, before any
   * action is dispatched, so every redisplayed form carries it.
   */
  static public final String FM_EDIT_PROCESSED  = "edit_processed";

  /**
   * The edit mode; see {@link EditFormParser#getEditMode(ContentFormat)} and {@link EditFormParser#getContentFormat(String)}.
   */
  static public final String FM_EDIT_FORMAT     = "edit_format";

  /**
   * Form flag for keeping line breaks; this parser defines the name but reads and writes it
   * nowhere in the shown code.
   */
  static public final String FM_EDIT_PRESERVE_LINE_BREAKS  = "edit_preserve_line_breaks";

  /**
   * Carries the automatic line wrapping flag. loadTemplate and saveFormData write
   * entry.hasAutomaticLineWrapping() here, and applyFormData passes data.plainTextContent to
   * setAutomaticLineWrappingActive.
   */
  static public final String FM_EDIT_PLAIN_TEXT_CONTENT  = "edit_textonly";
  static public final String FM_EDIT_PROJECT    = "edit_project";
  static public final String FM_EDIT_TITLE      = "edit_title";
  static public final String FM_EDIT_CONTENT    = "edit_content";
  static public final String FM_EDIT_LABELS     = "edit_labels";
  /**
   * Written as the size of the verb list, so two verbs in FM_EDIT_VERBS give a count of "2"; verbs
   * and targets are each joined with single spaces.
   */
  static public final String FM_EDIT_RELATIONSHIP_COUNT   = "edit_relationship_count";
  static public final String FM_EDIT_VERBS      = "edit_verbs";
  static public final String FM_EDIT_TARGETS    = "edit_targets";
  static public final String FM_EDIT_EMAIL_HEADER_VOLUME = "edit_email_header_volume";
  static public final String FM_EDIT_EMAIL_FROM = "edit_email_from";
  static public final String FM_EDIT_EMAIL_TO   = "edit_email_to";
  static public final String FM_EDIT_EMAIL_CC   = "edit_email_cc";
  static public final String FM_EDIT_EMAIL_BCC  = "edit_email_bcc";
  static public final String FM_EDIT_EMAIL_REPLYTO = "edit_email_replyto";
  static public final String FM_EDIT_EMAIL_INCLUDE_LINKS = "edit_email_include_links";
  static public final String FM_EDIT_EMAIL_FORMAT = "edit_email_format";
  static public final String FM_EDIT_COMMENT_ID = "edit_comment_id";
  static public final String FM_EDIT_COMMENT_FQID = "edit_comment_fqid";
  static public final String FM_EDIT_EDIT_ID    = "edit_edit_id";
  static public final String FM_EDIT_EDIT_FQID  = "edit_edit_fqid";
  static public final String FM_EDIT_EMAILREPLY_ID    = "edit_emailreply_id";
  static public final String FM_EDIT_EMAILREPLY_FQID  = "edit_emailreply_fqid";
  static public final String FM_EDIT_EDIT_DESC  = "edit_edit_desc";
  /**
   * Draft ids for loading and deleting; deleteDraft reports an error when the delete list is
   * empty, and loadDraft reports one when the load id is null.
   */
  static public final String FM_EDIT_LOAD_DRAFT_ID = "edit_load_draft_id";
  static public final String FM_EDIT_DELETE_DRAFT_IDS = "edit_delete_draft_ids";
  static public final String FM_EDIT_DELETE_DRAFT_ON_CANCEL  = "edit_delete_draft_on_cancel";
  /**
   * View type names that saveFormData copies into the "type" parameter, chosen by the kind of
   * entry being redisplayed: edit, comment, email reply or new entry.
   */
  static public final String FM_EDIT_DRAFT_NEW_VIEW_TYPE = "edit_draft_newentry_viewtype";
  static public final String FM_EDIT_DRAFT_EDIT_VIEW_TYPE = "edit_draft_editentry_viewtype";
  static public final String FM_EDIT_DRAFT_COMMENT_VIEW_TYPE = "edit_draft_comment_viewtype";
  static public final String FM_EDIT_DRAFT_EMAILREPLY_VIEW_TYPE = "edit_draft_emailreply_viewtype";
  /**
   * Id of the draft the form is currently saving into. saveDraft writes it after each save,
   * applyFormData reuses it so later saves update the same draft, deleteDraft compares against it
   * to decide on cleanup, and it is deleted after a successful submit.
   */
  static public final String FM_EDIT_WORKING_DRAFT_ID = "edit_working_draft_id";
  static public final String FM_EDIT_LOAD_TEMPLATE_ID  = "edit_load_template_id";
  static public final String FM_EDIT_WORKING_TEMPLATE_ID = "edit_working_template_id";
  /**
   * When true, loadTemplate merges the user's labels into the template's labels and takes the
   * entry class from the form instead of from the template entry.
   */
  static public final String FM_EDIT_SUPERIMPOSE_ON_TEMPLATE = "edit_superimpose_on_template";
  static public final String FM_EDIT_ATTACHMENTS  = "edit_attachments";
  static public final String FM_EDIT_ATTACH_URLS  = "edit_attach_urls";
  static public final String FM_EDIT_CAPTURE_IMAGES  = "edit_capture_images";
  static public final String FM_EDIT_ATTACHMENT_COUNT  = "edit_attachment_count";
  static public final String FM_EDIT_OTHER_FILES  = "edit_other_files";
  static public final String FM_EDIT_UPLOAD_PATH = "edit_upload_path";
  static public final String FM_EDIT_SECTIONS_ENCODED = "edit_sections_encoded";
  static public final String FM_EDIT_CHILDREN_ENCODED = "edit_children_encoded";
  static public final String FM_EDIT_ENTRYSTYLE = "edit_entrystyle";
  static public final String FM_EDIT_CUSTOM_ENTRY_TYPE = "edit_custom_entry_type";
  static public final String FM_EDIT_EXACT_ENTRY = "edit_exactentry";
  /**
   * Written back by saveFormData so the next request knows whether the save was automatic;
   * data.autoSave changes both the error handling in executeAction and the expression saveDraft
   * returns.
   */
  static public final String FM_EDIT_SAVE_DRAFT_AUTO = "edit_save_draft_auto";
  static public final String FM_EDIT_DELETE_ALTERNATIVE_DRAFTS_ON_SUBMIT = "edit_delete_alternative_drafts_on_submit";
  static public final String FM_EDIT_LINK_BY_NAMES = "edit_link_by_names";
  static public final String FM_EDIT_NAMES_ENCODED = "edit_names_encoded";
  static public final String FM_EDIT_FORWARD_LINK_NAME= "edit_forward_link_name";
  static public final String FM_EDIT_FORWARD_LINK_PROJECT = "edit_forward_link_project";
  static public final String FM_EDIT_PUBLISH_ON_SUBMIT = "edit_publish_on_submit";

  /**
   * Each entry property travels as this prefix plus the property name, so the property _class
   * becomes edit_property__class, which setEntryClass writes directly.
   */
  static public final String FM_EDIT_PROPERTY_PREFIX = "edit_property_";

  /**
   * Messages shown on the redisplayed form; several delete results are joined with "<br>" into one
   * value.
   */
  static public final String FM_EDIT_ERROR = "edit_error";
  static public final String FM_EDIT_CONFIRMATION = "edit_confirmation";

  /**
   * Prefix for the parameters holding the warning messages of a submission.
   */
  public static final String FM_EDIT_WARNING = "edit_warning";
  /**
   * Entry label ids, which saveFormData joins with commas, not spaces.
   */
  static public final String FM_EDIT_ENTRY_LABELS = "edit_entry_labels";

  /**
   * Ids of the entries to email; saveFormData joins them with commas.
   */
  static public final String FM_EDIT_EMAIL_ENTRIES = "edit_email_entries";

  static public final String FM_EDIT_EMAIL_EXCLUDE_RELATED_ENTRIES = "edit_email_exclude_related_entries";
  static public final String FM_EDIT_EMAIL_LOG_MESSAGE = "edit_email_logmessage";
  static public final String FM_EDIT_EMAIL_INCLUDE_RELATED = "edit_email_include_related";
  static public final String FM_EDIT_EMAIL_INCLUDE_LABELS = "edit_email_include_labels";
  static public final String FM_EDIT_EMAIL_INCLUDE_METADATA_VOLUME = "edit_email_include_metadata_volume";

  /** The prefix for all edit-related form data. */
  static public final String FM_EDIT_PREFIX = "edit_";

  /** The namespace for the editing operations. */
  static public final String FM_EDIT_NAMESPACE = "edit";

  /**
   * Edit mode values for FM_EDIT_FORMAT; only ContentFormat.TEXT maps to the text mode.
   */
  static public final String FORMAT_HTML_EDIT = "htmledit";
  static public final String FORMAT_TEXT_EDIT = "text";
  public static final String FORMAT_DEFAULT_EDIT  = FORMAT_TEXT_EDIT;

  /**
   * Passes HTML as the fallback to ContentFormat.fromString, so a missing or unrecognized edit
   * format is treated as HTML.
   */
  public static final ContentFormat getContentFormat(String editFormat) {
    return ContentFormat.fromString(editFormat, ContentFormat.HTML);
  }

  /**
   * Maps a content format back to an edit mode string for the form. Null, HTML and UNSPECIFIED all
   * give "htmledit", and TEXT gives "text"; so "text" read through getContentFormat comes back as
   * "text", while an unknown value comes back as "htmledit".
   */
  public static final String getEditMode(ContentFormat cf) {
    if (cf == null) {
      return FORMAT_HTML_EDIT;
    }
    return switch (cf) {
      case TEXT -> FORMAT_TEXT_EDIT;
      case HTML, UNSPECIFIED -> FORMAT_HTML_EDIT;
    };
  }

  /**
   * Form actions. Each carries a numeric code, the string value posted in FM_EDIT_ACTION, whether
   * it needs a target project and whether it manages personal drafts.
   */
  public enum Action {
    SUBMIT(-1, "submit", true, false),
    SIMPLIFY(0, "simplifycontent", false, false),
    SAVE_DRAFT(1, "savedraft", false, true),
    LOAD_DRAFT(2, "loaddraft", false, true),
    DELETE_DRAFT(3, "deletedraft", false, true),
    CANCEL(4, "cancel", false, false),
    LOAD_TEMPLATE(5, "loadtemplate", false, false),
    PASS_THROUGH(6, "passthrough", false, false),
    FINISH_LATER(7, "finishlater", false, true);

    private final int code;
    private final String value;
    private final boolean draftManagement;
    private final boolean requiresProject;

    /**
     * Unknown codes fall back to SUBMIT, so a code of 99 is treated as a submit.
     */
    public static final Action fromCode(int code) {
      return fromCode(code, Action.SUBMIT);
    }

    public static final Action fromCode(int code, Action defaultAction) {
      for (Action action : Action.values()) {
        if (action.code == code) {
          return action;
        }
      }
      return defaultAction;
    }

    /**
     * Reads the action from FM_EDIT_ACTION and falls back to SUBMIT when it is absent or
     * unrecognized.
     */
    public static final Action fromValue(GetProperty values) {
      return Action.fromValue(values, Action.SUBMIT);
    }

    public static final Action fromValue(GetProperty values, Action defaultValue) {
      return Action.fromValue(values.getProperty(FM_EDIT_ACTION), defaultValue);
    }

    public static final Action fromValue(String value) {
      return fromValue(value, Action.SUBMIT);
    }

    /**
     * Compares case-insensitively against both the posted value and the constant name, so
     * "SaveDraft", "savedraft" and "save_draft" all select SAVE_DRAFT; a null or unmatched value
     * yields defaultAction.
     */
    public static final Action fromValue(String value, Action defaultAction) {
      for (Action action : Action.values()) {
        if (Strings.CI.equalsAny(value, action.getValue(), action.name())) {
          return action;
        }
      }
      return defaultAction;
    }

    /**
     * The constructor takes requiresProject before draftManagement, the reverse of the field
     * order. SUBMIT(-1, "submit", true, false) therefore requires a project and manages no drafts.
     */
    private Action(int code, String value, boolean requiresProject, boolean draftManagement) {
      this.code = code;
      this.value = value;
      this.requiresProject = requiresProject;
      this.draftManagement = draftManagement;
    }

    public final int getCode() {
      return code;
    }

    public final String getValue() {
      return value;
    }

    /**
     * Among the declared constants only SUBMIT returns true; checkProjectAndPermissions reports a
     * missing project only for such actions.
     */
    public final boolean requiresProject() {
      return requiresProject;
    }

    /**
     * True for SAVE_DRAFT, LOAD_DRAFT, DELETE_DRAFT and FINISH_LATER, which makes
     * checkProjectAndPermissions require personal draft permission first.
     */
    public final boolean isDraftManagementAction() {
      return draftManagement;
    }
  }

  /**
   * Supplies the entry used for attachment numbering. getNewContentEntry returns whatever entry
   * already exists, and createNewContentEntry is called only when uploads must be numbered and no
   * entry exists yet.
   */
  public interface NewContentEntryProvider {
    public NewContentEntry getNewContentEntry();
    public NewContentEntry createNewContentEntry() throws AuthenticationException;
  }

  /**
   * Form data extended with file lists. uploads and attachurls are filled in the constructor,
   * while attachments and other stay null until prepareFileData runs.
   */
  public static class EditFormDataForSubmission extends EditFormData {
    public ArrayList<String> attachurls;
    public boolean captureimages;
    public List<FileData> attachments;
    public List<FileData> other;
    public List<FileData> uploads;

    public EditFormDataForSubmission(Context context, GetProperty formdata) {
      super(context, formdata);

      // Uploaded files come straight from the request's file parts, before any of them is
      // numbered.
      uploads = StandardFormParser.getFileDatasForUploads(context.getRequest().getFiles());

      // When attach URLs are posted, they are loaded into a list and image capture is forced on;
      // otherwise attachurls stays null and capture follows FM_EDIT_CAPTURE_IMAGES, defaulting to
      // true.
      if (SimpleProperties.loadString(formdata, FM_EDIT_ATTACH_URLS, null) != null) {
        attachurls = new ArrayList<>();
        SimpleProperties.loadList(formdata, FM_EDIT_ATTACH_URLS, attachurls, 3);
        captureimages = true;
      } else {
        attachurls = null;
        captureimages = SimpleProperties.loadBoolean(formdata, FM_EDIT_CAPTURE_IMAGES, true);
      }
    }

    /**
     * Guards prepareFileData so that uploads are numbered and appended to the attachment list
     * once. The first caller's requireSecurity and provider decide the result, and later calls
     * change nothing.
     */
    private boolean prepared = false;

    /**
     * Builds attachments from the serialized list plus new uploads, and other files from their
     * serialization. The provider gives the numbering code an entry to read the next attachment
     * number from.
     */
    public void prepareFileData(boolean requireSecurity, NewContentEntryProvider neProvider, Context context) {
      if (prepared) return;
      attachments = getPreparedAttachmentsFileData(context, neProvider, requireSecurity, attachmentsSerialization, attachurls, uploads);
      other = getPreparedOtherFileData(otherFilesSerialization);
      prepared = true;
    }
  }

  /**
   * Deserializes the existing attachment list and appends the uploads with consecutive numbers.
   * Uploads are appended only when a serialization is present; without one the method returns
   * null.
   */
  public static final List<FileData> getPreparedAttachmentsFileData(Context context, NewContentEntryProvider neProvider,
      boolean requireSecurity, String attachments_serialization, List<String> attachurls, List<FileData> uploads) {
    NewContentEntry ne = neProvider.getNewContentEntry();
    List<FileData> attachments = null;
    if (attachments_serialization != null) {
      attachments = ComplexPropertyList.getListFromSerialization(attachments_serialization, FileData.class);
      if (!CollectionsUtil.isNullOrEmpty(uploads)) {
        try {
          // An entry is created only when uploads exist and the provider has none, because
          // numbering needs the entry's next attachment number.
          if (ne == null) {
            ne = neProvider.createNewContentEntry();
          }
        } catch (AuthenticationException e) {
          // With requireSecurity the user is sent to the login prompt; in both cases numbering
          // then continues, with ne possibly null.
          if (requireSecurity) {
            TractionSecurityException.sendLoginPrompt(e, context);
          }
          // Otherwise, ignore that the entry can't be accessed.
        }
        // Example: the entry's next number is 3 and the last listed attachment is number 5, so the
        // first upload gets max(6, 3) = 6 and a second one gets 7.
        int nextattachmentnumber = getNextAttachmentNumber(ne, attachments);
        for (FileData upload : uploads) {
          upload.setNumber(nextattachmentnumber);
          attachments.add(upload);
          ++nextattachmentnumber;
        }
      }
    }
    return attachments;
  }

  public static final List<FileData> getPreparedOtherFileData(String other_serialization) {
    if (other_serialization != null) {
      return ComplexPropertyList.getListFromSerialization(other_serialization, FileData.class);
    }
    return null;
  }

  /**
   * Picks the larger of the entry's next attachment number (1 without an entry) and one past the
   * last listed attachment (0 + 1 for an empty list). With no entry and no attachments the result
   * is 1.
   */
  private static final int getNextAttachmentNumber(NewContentEntry ne, List<FileData> attachments) {
     int nextAttachmentNumber = (ne != null ? ne.getNextAttachmentNumber() : 1);
     // Reads the number of the last list element, not the largest number anywhere in the list.
     int lastAttachmentNumber = (attachments != null && !attachments.isEmpty() ? attachments.getLast().getNumber() : 0);
     return Math.max(lastAttachmentNumber + 1, nextAttachmentNumber);
  }

  /**
   * Matches a trailing run of two or more <br> or <br/> tags, with optional CR and LF characters
   * between them. contentOkayForSubmission uses it to spot content made only of line breaks:
   * "<br/><br/>" reduces to an empty string, while "text<br/><br/>" leaves "text".
   */
  private static final Pattern ALTERNATIVE_EMPTY_CONTENT_PATTERN = Pattern.compile("(<br ?/>)+[\\n\\r]*(<br ?/>)+$");

  public static final String STANDARD_NEWENTRY_VIEW_TYPE = "newentry";
  public static final String STANDARD_UPDATE_VIEW_TYPE = "editentry";
  public static final String STANDARD_COMMENT_VIEW_TYPE = "comment";
  public static final String STANDARD_EMAILREPLY_VIEW_TYPE = "emailreply";

  public static final String RICHTEXT_EDIT_SUPPORTED_USERAGENT_PROPERTY_NAME  = "richtext_edit_ok";
  public static final String RICHTEXT_EDIT_PREFERRED_USER_PROPERTY_NAME  = "richtext_edit";
  public static final String RICHTEXT_EDIT_PREFERRED_USER_PROPERTY_VALUE_SUPPORTED  = "supported";
  public static final String RICHTEXT_EDIT_PREFERRED_USER_PROPERTY_VALUE_ALWAYS  = "always";
  public static final String RICHTEXT_EDIT_PREFERRED_USER_PROPERTY_VALUE_NEVER  = "never";

  /**
   * Built at the start of executeAction; every action method reads it, and some (checkCommentX,
   * checkProjectAndPermissions) change its project.
   */
  protected EditFormDataForSubmission data;
  /**
   * Copy of the request URL that action methods write parameters into. It is shown to the user
   * only after context.setUrl installs it.
   */
  protected TractionUrl newformdata;

  /**
   * Set by checkProjectAndPermissions and re-derived from the entry type by saveFormData.
   * createNewEntry, createRsExpression, onSubmitException and contentOkayForSubmission all branch
   * on them.
   */
  protected boolean isedit;
  protected boolean iscomment;
  protected boolean isemailreply;
  protected boolean isemailarticles;

  /**
   * Built by createNewEntry or replaced by a loaded draft or template. The provider from
   * getNewEntryProvider can also replace it as a side effect.
   */
  protected NewNormalContentEntry entry;

  public EditFormParser( Configuration config, TractionRequest req)
  {
    super( config, req);
  }

  /**
   * Get the project for this form parser (specified on the URL or
   * the cookie.)
   */
  public String getProject()
  {
    // A project named on the URL takes precedence; the cookie is consulted only when the URL has
    // none.
    String curProj = getProjectFromUrl();
    if ( curProj == null) {
      curProj = getProjectFromCookie();
    }
    return( curProj);
  }

  protected String executeAction() {
    // Reads the form, runs the chosen action during the execute phase, and returns the expression
    // to navigate to, or null to redisplay the form from newformdata.
    Debug.formparser.timedStart("executeAction");

    Context context = getContext();
    CTractionUrl formdata = context.getUrl();

    // The submission data must exist before any action runs, because every action method and the
    // permission check read it.
    data = new EditFormDataForSubmission(context, new RequestProperties(context));

    Debug.formparser.println("EditFormParser: action= ", data.action);

    // Action methods write into this copy, so the visible URL changes only when one of them
    // installs it with context.setUrl.
    newformdata = formdata.copy();

    // Get the project expression we are currently dealing with. We'll also use it
    // for the next page if the post is successful.
    String rs = getDefaultRapidSelectorExpr();
    // An empty string stands in for a missing default expression, so string work such as the
    // rs.isEmpty() check in loadDraft needs no null guard.
    if (rs == null) rs = "";

    // If we're at the execution phase of the UseForm protocol, do stuff
    if ( data.execute) {

      // Mark the form as processed
      newformdata.setParameter(FM_EDIT_PROCESSED, "true");

      // If an action throws TractionSecurityException, the user gets the login prompt and the
      // method returns rs unchanged from before that action.
      try {
        switch(data.action) {
          case SIMPLIFY:
            rs = simplifyContent(rs); // RS phrase always blank for simplify
            break;

          // A failed check on an auto-save keeps the default expression as the result; only a
          // manual save is turned into a null result that redisplays the error.
          case SAVE_DRAFT:
            if (checkProjectAndPermissions()) {
              rs = saveDraft(rs);
            } else if (data.autoSave == false) {
              // Show an error for standard saves and skip the operation.
              // For auto-saves, just try again after taking care project security problems.
              rs = null;
            }
            break;

          // Draft loading, deleting, cancelling and template loading are not gated by
          // checkProjectAndPermissions at this point; cancelSession and passThrough run the check
          // themselves.
          case LOAD_DRAFT:
            rs = loadDraft(rs);
            break;

          case DELETE_DRAFT:
            rs = deleteDraft(rs);
            break;

          case CANCEL:
            rs = cancelSession(rs);
            break;

          case LOAD_TEMPLATE:
            rs = loadTemplate(rs);
            break;

          case PASS_THROUGH:
            // passThrough returns null, so this action always redisplays the form, with any setup
            // error shown.
            rs = passThrough(true, true);
            break;

          case FINISH_LATER:
            // Unlike saving, finishing later on a failed check gives a null result even for
            // auto-saves.
            if (checkProjectAndPermissions()) {
              rs = finishLater(rs);
            } else {
              // Show an error and skip the operation.
              rs = null;
            }
            break;

          // Reached by SUBMIT, since every other constant has its own case.
          default:
            // Case of the submit button.
            if (checkProjectAndPermissions()) {
              rs = submitToJournal(rs);
            } else if (data.autoSave == false) {
              // Show an error for standard saves and skip the operation.
              // For auto-saves, just try again after taking care project security problems.
              rs = null;
            }
            break;
        }
      } catch (TractionSecurityException tse) {
        // Send the user to the login page on security failures.
        TractionSecurityException.sendLoginPrompt(tse, context);
      }
    }

    return( rs);
  }

  /**
   * Validates the target and project for the current action and sets the kind flags. Targets are
   * tried in the order edit, comment, then email reply and email articles, and the project is
   * checked only in that last branch. Returns true when no error was found; otherwise it writes
   * FM_EDIT_ERROR, keeps the uploads in the form and installs newformdata.
   */
  protected boolean checkProjectAndPermissions() {
    String errormsg = null;

    Context context = getContext();

    try {
      // Make sure we have a place to save a draft
      if (data.action.isDraftManagementAction()) {
        // Any draft-managing action first needs permission to keep personal drafts; a
        // TractionSecurityException from this check lands in the catch below as the error message.
        context.getSecurityManager().checkPersonalDraftX();
      }

      // The flags are cleared on every call, so a repeated check cannot keep a kind left over from
      // an earlier call.
      isedit = false;
      iscomment = false;
      isemailreply = false;
      isemailarticles = false;

      // Figure out what we're supposed to be posting into / editing
      if (data.editId != null) {
        if (data.editId.isValid()) {
          isedit = true;
          // An exact edit targets the given revision, which needs its own permission check instead
          // of the ordinary edit check.
          if (data.editExact) {
            context.getSecurityManager().checkEditExactX(data.editId);
          } else {
            context.getSecurityManager().checkEditX(data.editId);
          }
        } else {
          errormsg = i18n.core("editformparser_error_message_invalid_edit_target", new String[] { data.editId.toString() });
        }
      } else if (data.commentTargetId != null) {
        if (data.commentTargetId.isValid()) {
          iscomment = true;
          // checkCommentX checks comment permission and may also choose data.project when none was
          // given.
          errormsg = checkCommentX(data.commentTargetId);
        } else {
          errormsg = i18n.core("editformparser_error_message_invalid_comment_target", new String[] { data.commentTargetId.toString() });
        }
      } else {
        // An email reply needs read access to the target in the current mode as well as comment
        // permission.
        if (data.emailReplyTargetId != null) {
          if (data.emailReplyTargetId.isValid()) {
            context.getSecurityManager().checkReadInModeX(data.emailReplyTargetId);
            isemailreply = true;
            errormsg = checkCommentX(data.emailReplyTargetId);
          } else {
            errormsg = i18n.core("editformparser_error_message_invalid_emailreply_target", new String[] { data.emailReplyTargetId.toString() });
          }
        }

        // A non-null include list marks the request as emailing articles even when it is empty. An
        // empty list is an error, and the first invalid id stops the loop with a "no such entry"
        // message.
        if (data.emailOutIncludeIds != null) {
          // Every entry to be emailed must be readable.
          isemailarticles = true;
          if(!data.emailOutIncludeIds.isEmpty()) {
            for (TractionId targetId : data.emailOutIncludeIds) {
              if (targetId.isValid()) {
                context.getSecurityManager().checkReadInModeX(targetId);
              } else {
                errormsg = i18n.core("editentry_no_such_entry_message", targetId.getName());
                break;
              }
            }
          } else {
            errormsg = i18n.core("TSM_no_target_generic_message");
          }
        }

        // errormsg is overwritten here, so a missing-project error replaces any earlier email
        // target error. Only SUBMIT requires a project, and even it is exempt when emailing
        // articles with emailLogMessage set.
        if (data.project == null) {
          if (!data.action.requiresProject()) {
            // Actions that don't require a project may proceed without one.
          } else if (!isemailarticles || !data.emailLogMessage) {
            // Emailing articles with only a log message needs no project.
            errormsg = i18n.core("editformparser_error_message_no_project");
          }
        } else {
          try {
            // Checks whether the user may author into the chosen project.
            context.getSecurityManager().checkAuthorX(data.project);
          } catch (AuthenticationException ae) {
            // If the user may author somewhere, report the error and drop the project.
            if (context.getSecurityManager().checkAuthorQ(null)) {
              errormsg = ae.getMessage();
              data.project = null;
              // Removing the parameter keeps the redisplayed form from posting the refused project
              // again.
              newformdata.setParameter(FM_EDIT_PROJECT, null);
            } else {
              throw(ae);
            }
          }
        }
      }
    } catch (TractionSecurityException tse) {
      errormsg = tse.getMessage();
    }

    // On any error the form is redisplayed with the message and with the uploads already received,
    // so they are not lost.
    if (errormsg != null) {
      newformdata.setParameter(FM_EDIT_ERROR, errormsg);
      preserveUploadedAttachments();
      context.setUrl(newformdata);
    }

    return( errormsg == null);
  }

  /**
   * Returns an error message for an invalid named project, null on success, and throws when
   * permission is refused. Without a project it picks one the user may post the comment into and
   * stores it in data.project.
   */
  private final String checkCommentX(TractionId target) throws TractionSecurityException {
    Context context = getContext();

    if (data.project != null) {
      if (data.project.isValid()) {
        context.getSecurityManager().checkCommentX(target, data.project, data.publishOnSubmit);
      } else {
        return i18n.core("editformparser_error_message_no_valid_project",
                         new String[] { data.project.getName() });
      }
    } else {

      // We should only end up here if no project was provided; we can
      // change the project to a valid project for commenting.

      Collection<Project> canComment = new LinkedHashSet<>();
      // The security manager fills canComment with the projects open for posting comments about
      // the target's project; the LinkedHashSet keeps them in the order it reports them.
      context.getSecurityManager().checkPostCommentX(target.getProject(), canComment);

      // Default project for comments on the target's project.
      Project modproj = context.getProjects().getDefaultProjectForCommentsOn(target.getProject());

      // Project choice, in order: the default comment project if it is valid and allowed; else the
      // target's own project if it is allowed and differs from that default; else the first
      // allowed project. Example: a default of P1 that the user may not post to, with the target's
      // project P2 allowed, gives P2.
      if (modproj == null || !modproj.isValid() || !canComment.contains(modproj)) {
        Project targetProject = target.getProject();
        if (!targetProject.equals(modproj) && canComment.contains(targetProject)) {
          modproj = targetProject;
        } else {
          // Use whatever project the security manager gives us.
          modproj = canComment.iterator().next();
        }
      }

      data.project = modproj;
    }

    return null;

  }

  /**
   * Replaces the posted content with its simplified form, passing true when the format is HTML. A
   * TransformationException means the nesting is too deep and gets its own message; any other
   * failure shows the exception message.
   */
  protected String simplifyContent(String rs) {

    try {
      newformdata.setParameter(FM_EDIT_CONTENT,
              Transformer.getSimplifiedContent(this.data.content,
                      ContentFormat.HTML.equals(this.data.format)));
    } catch (TransformationException te) {
      newformdata.setParameter(FM_EDIT_ERROR,
              i18n.core("editformparser_error_message_content_nesting_too_deep_for_simplify"));
    } catch (Exception e) {
      Debug.logWarning(Debug.formparser, e, "Error in simplify content");
      newformdata.setParameter(FM_EDIT_ERROR, e.getMessage());
    }

    preserveUploadedAttachments();
    getContext().setUrl(newformdata);
    return( null);  // Expression is always blank for simplify
  }

  /**
   * Loads a personal draft by id into entry, writes it into the form and navigates to the editor
   * view for its entry class. On failure it clears the edit parameters and shows an error.
   */
  protected String loadDraft(String rs) {
    // Load draft.

    Context context = getContext();

    // Check that a draft name was specified.
    if (data.loadDraftId != null) {
      entry = null;
      try {
        // Load up the draft from the server by ID.
        entry = context.getSdkFactory().loadDraft(data.loadDraftId);
      } catch (Exception e) {
        entry = null;
        Debug.logError( e, "failed to load draft " + data.loadDraftId);
      }

      if (entry != null) {

        // saveFormData runs before the temp file cleanup; it clears the old edit parameters and
        // writes the draft's fields, attachments and "type" view into newformdata.
        saveFormData();

        // Deletes temporary files from the abandoned form that the previous working draft does not
        // reference.
        removeNonDraftTempFiles();

        // Determine the proper edit view based on the entry type
        // (requires that the entry is minimally loaded first!).
        String viewtype = entry.getEntryClass().getEditorViewType(context, entry);
        // When the entry class gives no view type, the "type" parameter that saveFormData just
        // wrote for this kind of entry is used.
        if (viewtype == null) {
          viewtype = newformdata.getParameter("type");
        }

        // Navigate to proper edit view.
        rs = "/type " + viewtype + (rs.isEmpty() ? "" : " " + rs);

      } else {

        // All edit parameters are dropped, and only the error and the id that failed to load are
        // put back.
        clearFormData();

        // An error occurred, so, notify the user.
        String errormessage = i18n.core("editformparser_error_message_could_not_load_draft", data.loadDraftId);
        newformdata.setParameter(FM_EDIT_ERROR, errormessage);
        newformdata.setParameter(FM_EDIT_WORKING_DRAFT_ID, data.loadDraftId);
        rs = null;

      }

    } else {

      // An error occurred, so, notify the user.
      String errormessage = i18n.core("editformparser_error_no_draft_name_specified");
      newformdata.setParameter(FM_EDIT_ERROR, errormessage);
      // No draft id was posted, so the form is kept as it was, uploads included.
      preserveUploadedAttachments();
      rs = null;

    }

    context.setUrl(newformdata);
    return( rs);
  }

  /**
   * Builds a new entry in data.project from the template entry and copies its fields, labels,
   * attachments and properties into the form. On success it returns null, so the user stays on the
   * form now filled from the template.
   */
  protected String loadTemplate(String rs) {
    // Load template.

    Context context = getContext();
    String errormessage = null;

    // Check that a template id was specified.
    if (data.loadTemplateId != null) {
      entry = null;
      try {
        // Load up the entry for use as a template
        entry = context.getSdkFactory().createNewEntryFromEntry(
                 data.project,
                 RequestedTemplate.getInstance(data.loadTemplateId, false, data.format));
      } catch (AuthenticationException e) {
        // An AuthenticationException means the template cannot be read; a journal or
        // invalid-target failure means it does not exist.
        errormessage = i18n.core("editformparser_error_cannot_read_template_entry", new String[] { data.loadTemplateId.toString() });
      } catch (JournalException | InvalidTargetMessageException e) {
        errormessage = i18n.core("editformparser_error_template_entry_does_not_exist", new String[] { data.loadTemplateId.toString() });
      }

      if (entry != null) {

        // Temp files from the current form that the working draft does not use are removed before
        // the template's attachments replace them.
        removeNonDraftTempFiles();

        // Convert verbs and targets.
        List<String> verbs = entry.getVerbs();

        // Set up stuff.
        newformdata.setParameter(FM_EDIT_CONTENT, entry.getContent());
        newformdata.setParameter(FM_EDIT_TITLE, entry.getTitle());
        newformdata.setParameter(FM_EDIT_WORKING_TEMPLATE_ID, data.loadTemplateId.toString());
        // Merges the form's labels with the template's when superimposing; otherwise this is just
        // the template's labels.
        newformdata.setParameter(FM_EDIT_LABELS, getMergedTemplateLabels());
        newformdata.setParameter(FM_EDIT_VERBS, StringUtil.join(verbs, ' '));
        newformdata.setParameter(FM_EDIT_TARGETS, StringUtil.join(entry.getObjects(), ' '));
        newformdata.setParameter(FM_EDIT_RELATIONSHIP_COUNT, String.valueOf(verbs.size()));
        newformdata.setParameter(FM_EDIT_PLAIN_TEXT_CONTENT, String.valueOf(entry.hasAutomaticLineWrapping()));
        newformdata.setParameter(FM_EDIT_CHILDREN_ENCODED, entry.getChildrenEncoded());
        newformdata.setParameter(FM_EDIT_SECTIONS_ENCODED, entry.getSectionsEncoded());
        newformdata.setParameter(FM_EDIT_ENTRYSTYLE, entry.getEntryStyle());
        // Header volume travels as the enum's ordinal, written as an integer property.
        newformdata.putIntProperty(FM_EDIT_EMAIL_HEADER_VOLUME, entry.getHeaderVolume().ordinal());

        // Set up attachments
        List<FileData> attachments = entry.getAttachments();
        newformdata.setParameter(FM_EDIT_ATTACHMENTS, ComplexPropertyList.getSerializationFromList(attachments));
        newformdata.setParameter(FM_EDIT_ATTACHMENT_COUNT, String.valueOf(attachments.size()));

        // Copy the properties from the template entry over
        GetPutProperty auxstore = entry.getProperties();
        // Properties with null values are skipped, and each name gets the property prefix.
        for (String propName : auxstore.getPropertyNames()) {
          String value = auxstore.getProperty(propName);
          if (value != null) {
            newformdata.setParameter(FM_EDIT_PROPERTY_PREFIX + propName, value);
          }
        }

        // Now, potentially set _class and _customEntryType values for the template entry.
        setEntryClassForTemplateEntry();

        rs = null;

      }
    } else {
      errormessage = i18n.core("editformparser_error_no_template_id_specified");
    }

    if (errormessage != null) {
      // An error occurred, so, notify the user.
      newformdata.setParameter(FM_EDIT_ERROR, errormessage);
      preserveUploadedAttachments();
      rs = null;
    }

    context.setUrl(newformdata);
    return( rs);
  }

  /**
   * A null class leaves the copied parameters exactly as the template set them.
   */
  protected void setEntryClassForTemplateEntry() {
    EntryClass useEntryClass = getEntryClassForTemplate();
    if (useEntryClass == null) return;
    setEntryClass(newformdata, useEntryClass);
  }

  /**
   * Writes the entry class into the form in one of two places. The default class clears both; a
   * class preferring a custom entry type goes into FM_EDIT_CUSTOM_ENTRY_TYPE; any other goes into
   * edit_property__class. At most one of the two parameters holds the name afterwards.
   */
  public static final void setEntryClass(TractionUrl url, EntryClass entryClass) {
    if (entryClass.isDefault()) {
      url.setParameter(FM_EDIT_CUSTOM_ENTRY_TYPE, null);
      url.setParameter(FM_EDIT_PROPERTY_PREFIX + "_class", null);
      return;
    }
    if (entryClass.preferCustomEntryType()) {
      url.setParameter(FM_EDIT_CUSTOM_ENTRY_TYPE, entryClass.getName());
      url.setParameter(FM_EDIT_PROPERTY_PREFIX + "_class", null);
    } else {
      url.setParameter(FM_EDIT_CUSTOM_ENTRY_TYPE, null);
      url.setParameter(FM_EDIT_PROPERTY_PREFIX + "_class", entryClass.getName());
    }
  }

  /**
   * When superimposing, the class comes from the form's custom entry type and _class property;
   * otherwise the template entry's own class is kept.
   */
  protected EntryClass getEntryClassForTemplate() {
    if (data.superimposeOnTemplate) {
      return ServerConfiguration.getInstance().getEntryClassFactory().getEffectiveEntryClass(
               data.customEntryType,
               data.getEntryPropertyParameterValue("_class"));
    }
    return entry.getEntryClass();
  }

  protected String getMergedTemplateLabels() {
    return getMergedTemplateLabels(getContext(), entry, data.superimposeOnTemplate, data.labels);
  }

  /**
   * Returns the template's labels joined with spaces, plus any form labels that are not equivalent
   * to a template label. Qualified form labels are parsed, compared by equality with the parsed
   * template labels, and added only if the user may use them. Unqualified ones are compared by
   * short name and appended as typed.
   */
  public static final String getMergedTemplateLabels(Context context, NewContentEntry ne, boolean doMerge, List<String> dataLabels) {
    List<String> templateEntryLabels = ne.getLabels();
    String basicLabelStr = StringUtil.join(templateEntryLabels, ' ');

    // Without merging, or with no form labels, the template's label string is returned as is.
    if (!doMerge || dataLabels == null || dataLabels.isEmpty()) {
      return basicLabelStr;
    }

    // Parse all of the template label names once; we'll compare
    // parsed label names to each other below.
    RapidSelector rapidSelector = context.getRapidSelector();
    ArrayList<LabelName> parsedLabelNames = new ArrayList<>();
    // Template labels that fail to parse or are invalid stay in the returned string but cannot
    // match any form label.
    for (String lnStr : templateEntryLabels) {
      try {
        LabelName parsedLabelName = rapidSelector.parseLabelName(lnStr, null);
        if (parsedLabelName != null && parsedLabelName.isValid()) {
          parsedLabelNames.add(parsedLabelName);
        }
      } catch (UnrecognizedLabelException ule) {
        Debug.logError(ule, "Unexpected exception attempting to parse already-permission-checked label name in getMergedTemplateLabels");
      }
    }

    StringBuilder ret = new StringBuilder(basicLabelStr);
    LabelName parsedLabelName;
    TractionSecurityManager security = context.getSecurityManager();

    // Append the supplied label names that aren't equivalent to
    // any of the template's label names.
    for (String lnStr : dataLabels) {
      // Normalization comes first, so the qualified test and every comparison below see the
      // normalized text.
      lnStr = LabelNameUtil.getNormalizedLabelName(lnStr);

      // Fully qualified label names can be compared directly to the parsed template label names.
      if (LabelNameUtil.labelNameIsQualified(lnStr)) {
        try {
          parsedLabelName = rapidSelector.parseLabelName(lnStr, null);
          if (parsedLabelName != null && !parsedLabelNames.contains(parsedLabelName)) {
            if (LabelNameUtil.checkUseLabelName(parsedLabelName, security)) {
              ret.append(' ');
              // Appended in rapid selector format, not as the user typed it.
              ret.append(parsedLabelName.getRapidSelectorFormat());
            }
          }
        } catch (UnrecognizedLabelException ule) {
          // Unrecognized label names are silently left out of the merge.
          Debug.formparser.println("Not merging label name ", lnStr, " due to ", ule.getMessage());
        }
      } else {

        // Unqualified label names are skipped if they match the short name of
        // a label name parsed from the template.
        boolean foundMatch = false;
        // Quotes and colons are stripped for the comparison only; the appended text keeps them.
        String compareWith = lnStr.replaceAll("\"", "").replaceAll(":", "");
        for (LabelName parsedLabelName2 : parsedLabelNames) {
          if (parsedLabelName2.isSameShortName(compareWith)) {
            foundMatch = true;
            Debug.formparser.println("Not merging unqualified label name ", lnStr, " because it is equivalent to ", parsedLabelName2.getShortName());
            break;
          }
        }
        if (!foundMatch) {
          // NOTE: Here, the provided label name is a potentially quoted plain label name,
          // appended without validation.
          Debug.formparser.println("Merging unqualified label name ", lnStr);
          ret.append(' ');
          ret.append(lnStr);
        }
      }
    }

    return ret.toString();
  }

  /**
   * Saves the form as a draft and redisplays it with the uploads kept. An auto-save returns the
   * incoming expression, while a manual save returns null so the user stays on the form.
   */
  protected String saveDraft(String rs) throws TractionSecurityException{
    saveDraft();
    preserveUploadedAttachments();
    getContext().setUrl(newformdata);
    return data.autoSave ? rs : null;
  }

  /**
   * Saves the draft and cancels the activity with newformdata installed, then returns the incoming
   * expression; unlike saveDraft it does not rewrite the attachment parameters.
   */
  protected String finishLater(String rs) throws TractionSecurityException{
    saveDraft();

    // Save the draft, then cancel the activity.
    Context context = getContext();
    context.setUrl(newformdata);
    ActivityUtil.cancelActivity(context, data);

    return rs;
  }

  /**
   * Builds the entry from the form and saves it as a personal draft, then records the draft id for
   * later saves. Address, draft storage and runtime errors become FM_EDIT_ERROR, and the caller
   * installs newformdata.
   */
  private final void saveDraft() throws AuthenticationException  {
    try {
      Debug.formparser.println("Saving ", data.autoSave ? "autosave" : "normal", " draft.");

      // Save draft to the server.
      loadFormData();

      // The posted format has to be applied before saving, because applyFormData does not set it.
      entry.setContentFormat(data.format);

      entry.savePersonalDraft();

      // Set new draft name.
      newformdata.setParameter(FM_EDIT_WORKING_DRAFT_ID, entry.getPersonalDraftId());

    } catch (AddressException | PersonalDraftDataModificationException | TractionRuntimeException e) {
      Debug.logWarning(Debug.formparser, e, "Error saving draft");
      newformdata.setParameter(FM_EDIT_ERROR, e.getMessage());
    }
  }

  /**
   * Deletes each posted draft id on its own and joins the per-draft confirmations and errors with
   * "<br>". If the working draft was among them, its temp files and the edit parameters are
   * cleared; otherwise the form is passed through for redisplay.
   */
  protected String deleteDraft(String rs) {
    Context context = getContext();

    // Check that a draft name was specified.
    if (data.deleteDraftIds.isEmpty()) {
      // Error.
      newformdata.setParameter(FM_EDIT_ERROR, i18n.core("editformparser_error_no_draft_ids_specified"));
      context.setUrl(newformdata);
      return null;
    }

    StringBuilder deleteDraftConfirmations = new StringBuilder();
    StringBuilder deleteDraftErrors = new StringBuilder();
    // Check whether a draft to be deleted is the currently active draft.
    boolean cleanup = false;

    for (String draftId : data.deleteDraftIds) {

      // Was this draft this session's working draft?
      if (draftId.equals(data.workingDraftId)) {
        Debug.formparser.println("Working draft ID matches delete draft ID; cleaning up form data.");
        cleanup = true; // Yes, delete temp files and reset working draft name.
      }

      // Delete server-side draft
      String error;
      try {
        // A false result from deleteDraft, with no exception, becomes a "could not delete" error
        // naming the id.
        if (!context.getPersonal().getPersonalDrafts().deleteDraft(draftId)) {
          error = i18n.core("editformparser_error_message_could_not_delete_draft", new String[] { draftId });
        } else {
          error = null;
        }
      } catch (PersonalDraftDataModificationException e) {
        Debug.logWarning(Debug.formparser, e, "Error deleting draft");
        error = e.getMessage();
      }
      if (error == null) {
        if (deleteDraftConfirmations.length() > 0) {
          deleteDraftConfirmations.append("<br>");
        }
        deleteDraftConfirmations.append(i18n.core("editformparser_delete_draft_confirmation_message", new String[] { draftId }));
      } else {
        if (deleteDraftErrors.length() > 0) {
          deleteDraftErrors.append("<br>");
        }
        deleteDraftErrors.append(error);
      }
    }

    if (cleanup) {
      // Files are prepared without a security requirement, because they are only being deleted
      // here.
      data.prepareFileData(false, getNewEntryProvider(), context);

      if (data.attachments != null) {
        // Remove temporary files for attachments
        FileUtil.deleteTemporaryFiles(context, data.attachments);
      }

      clearFormData();
    } else {
      // Pass through data.
      passThrough(false, false);
    }

    if (deleteDraftConfirmations.length() > 0) {
      newformdata.setParameter(FM_EDIT_CONFIRMATION, deleteDraftConfirmations.toString());
    }

    if (deleteDraftErrors.length() > 0) {
      newformdata.setParameter(FM_EDIT_ERROR, deleteDraftErrors.toString());
    }

    // A non-null expression, even an empty one, is dropped so the user sees the confirmation or
    // error on the form. A null one is returned as is, and the URL is only set when the cleanup
    // branch or passThrough set it.
    if (rs != null) {
      // If we had an expression to navigate to, clear it and
      // stay on the updated form instead.
      context.setUrl(newformdata);
      rs = null;
    }

    return rs;
  }

  /**
   * Runs the permission check to set the kind flags and ignores its result. It then optionally
   * deletes drafts, removes temp files not held by the working draft, cancels the activity and
   * returns the incoming expression.
   */
  protected String cancelSession(String rs) {
    checkProjectAndPermissions();

    if (data.deleteOnCancel) {
      // Delete draft.
      deleteDraft(null);
    }

    // No matter what, we remove temp files
    removeNonDraftTempFiles();

    ActivityUtil.cancelActivity(getContext(), data);

    return rs;
  }

  /**
   * Builds the entry from the form, checks there is something to post, submits it, and on success
   * returns an expression that leads to the new or edited record. Each failure installs
   * newformdata with an error and returns null.
   */
  protected String submitToJournal(String requestedRsFormat) throws TractionSecurityException {
    Context context = getContext();
    try {
      loadFormData();
    } catch (TractionRuntimeException e) {
      // A runtime failure while building the entry is shown as an error; this path does not
      // rewrite the attachment parameters.
      onEditSetupFailure(e);
      return null;
    } catch (AddressException ae) {
      Debug.logWarning(Debug.formparser, ae, "Bad email address?");
      // An address error from the email fields keeps the uploads so the user can fix the address
      // and resubmit.
      preserveUploadedAttachments();
      newformdata.setParameter(FM_EDIT_ERROR, ae.getMessage());
      context.setUrl(newformdata);
      return null;
    }

    String rs;

    // Only submit the entry if there is either a title or content present in the
    // form for an entry, comment, email reply or edit
    if (!contentOkayForSubmission()) {
      onCantSubmitToJournal();
      return null;
    }

    // Post-submission cleanup runs in the finally block whether or not
    // the submission failed.
    Exception failureToPost = null;
    long start = System.currentTimeMillis();
    try {
      submitToJournal_();
    } catch (NamingCollisionException nce) {
      Debug.logWarning(Debug.formparser, nce, "Naming collision");
      failureToPost = nce;
      onNamingCollision();
    } catch (TransformationException te) {
      // This occurs when the content nesting is too deep to fit into the journal.
      Debug.logWarning(Debug.formparser, te, "Failed to transform for submit");
      failureToPost = te;
      onTransformationException();
    } catch (SubmitException se) {
      // Submission or post-processing failure.
      failureToPost = se;
      onSubmitException(se);
    } finally {

      long now = System.currentTimeMillis();
      Debug.log.println(now - start + "ms");

      // Checked even after an exception: a SubmitException can arrive after the record was
      // written, so the activity is still completed and drafts cleaned up, while rs stays null.
      if (entry.wasSuccessful()) {
        logNewRecord();

        ActivityUtil.completeActivity(context, entry);
        try {
          deleteDraftAfterSubmit();
        } catch (PersonalDraftDataModificationException | RuntimeException e) {
          Debug.logWarning(Debug.formparser, e, "Failed to clean up personal drafts after submission");
        }
      }

      if (failureToPost == null) {
        // We have a successful saving to the journal, so, move along to the new record.
        rs = createRsExpression(requestedRsFormat, entry.getNewRecordId());

      } else {
        rs = null;
      }
    }

    // Warnings are saved on both success and handled failure, after navigation has been decided.
    saveWarningMessages();

    return rs;
  }

  /**
   * Copies submission warnings into numbered sticky parameters plus a count. Two warnings give
   * edit_warning0, edit_warning1 and edit_warning_count = 2; newformdata is installed only when at
   * least one warning exists.
   */
  private final void saveWarningMessages() {
    int warningNum = 0;
    for (String warningMsg : entry.getSubmissionWarningMessages()) {
      String warningParamName = FM_EDIT_WARNING + warningNum;
      this.newformdata.setParameter(warningParamName, warningMsg);
      this.newformdata.stickParameter(warningParamName);
      warningNum++;
    }
    if (warningNum > 0) {
      String warningCountParamName = FM_EDIT_WARNING  + "_count";
      this.newformdata.setParameter(warningCountParamName, String.valueOf(warningNum));
      this.newformdata.stickParameter(warningCountParamName);
      getContext().setUrl(this.newformdata);
    }
  }

  /**
   * Sets the posted format and any URL attachment capture options, checks the browser id, then
   * submits the entry and returns the new record id.
   */
  private final TractionId submitToJournal_() throws SubmitException {
    TractionId newID;
    entry.setContentFormat(data.format);
    if (data.attachurls != null) {
      ClassicMutableAutomaticAttachmentCaptureOptions options = new ClassicMutableAutomaticAttachmentCaptureOptions();
      options.setURIs(data.attachurls);
      entry.setAutomaticAttachmentCaptureOptions(options);
    }
    getContext().checkBrowserIdX();
    newID = entry.submit();
    return newID;
  }

  /**
   * Builds the navigation expression. The base is the edit target's original id, "<comment target>
   * comments", or the new id. If the requested format holds a '{', it is filled with {0} the new
   * id, {1} the comment target and {2} the original edit target, and the base is emptied. Example:
   * format "{0} history" with new id N gives " N history"; format "foo" on an edit of X gives "X
   * foo".
   */
  private final String createRsExpression(String requestedRsFormat, TractionId newID) {
    String rs = requestedRsFormat;

    TractionId originalEditTarget;
    String newrs;
    if (isedit) {
      // Edits are a problem. Use the fully original id to requery because revids may change.
      originalEditTarget = data.editId.getOriginal();
      newrs = originalEditTarget.toString();
    } else if (iscomment) {
      newrs = data.commentTargetId+" comments";
      originalEditTarget = null;
    } else {
      if (newID != null) {
        newrs = newID.toString();
      } else {
        newrs = null;
      }
      originalEditTarget = null;
    }

    if (rs != null && rs.indexOf('{') != -1) {
      // Passed-in RS form expects a specific id #. If we have one, construct it from the format.
      // Otherwise, punt.
      if (newID != null) {
        rs = MessageFormat.format(rs,
                                  newID.toString(),                                  // {0}
                                  Objects.toString(data.commentTargetId, ""), // {1}
                                  Objects.toString(originalEditTarget, "")    // {2}
        );
        newrs = "";      } else {
        // A format that needs an id but has none is dropped, leaving just the base.
        rs = null;
      }
    }

    rs = (rs != null ? newrs + " " + rs : newrs);

    Debug.formparser.println("Navigating to RS=", rs);
    return rs;
  }

  /**
   * Deletes the working draft if it still exists. When requested, it also deletes the alternative
   * drafts that AlternativePersonalDraftsTag finds for the same edit, comment or reply target,
   * excluding the working draft id passed in.
   */
  private final void deleteDraftAfterSubmit() throws PersonalDraftDataModificationException {
    PersonalDraftManager manager = getContext().getPersonal().getPersonalDrafts();
    if (data.workingDraftId != null) {
      PersonalDraft thisDraft = manager.getDraft(data.workingDraftId, false);
      if (thisDraft != null) {
        manager.deleteDraft(data.workingDraftId);
      }
    }

    if (data.deleteAltOnSubmit) {
      List<PersonalDraft> altDrafts = AlternativePersonalDraftsTag.getAlternativeDrafts(
                                        manager.getDrafts(false),
                                        getEditTarget(),
                                        getCommentTarget(),
                                        getReplyTarget(),
                                        // Name states only matter when linking by names; otherwise
                                        // the draft targets are what matters.
                                        entry.getLinkByNames() ? entry.getPageNameStates() : new ArrayList<>(),
                                        data.workingDraftId
                                      );
      // Deletes the alternatives by id in one call.
      manager.deleteDrafts(altDrafts.stream().map(PersonalDraft::getId).collect(Collectors.toSet()));
    }
  }

  /**
   * Returns the id being edited when entry is a NewEdit, else null.
   */
  private final TractionId getEditTarget() {
    if (entry instanceof NewEdit edit) {
      return edit.getTractionId();
    }
    return null;
  }

  /**
   * Returns the comment target of any NewEntry, else null; saveFormData treats a non-null result
   * as a comment.
   */
  private final TractionId getCommentTarget() {
    if (entry instanceof NewEntry newEntry) {
      return newEntry.getCommentTargetId();
    }
    return null;
  }

  /**
   * Returns the first reply target when entry is a MailReply, else null.
   */
  private final TractionId getReplyTarget() {
    if (entry instanceof MailReply reply) {
      return reply.getFirstTargetId();
    }
    return null;
  }

  /**
   * Comments get their own message because they need content, while other kinds accept a title
   * alone.
   */
  private final void onCantSubmitToJournal()  {
    // We don't have either a title or some content for the new
    // entry, comment, or edit.
    String errormessage;
    if(iscomment) {
      errormessage = i18n.core("editformparser_error_message_no_title_and_content_comment");
    } else {
      errormessage = i18n.core("editformparser_error_message_no_title_and_content");
    }
    newformdata.setParameter(FM_EDIT_ERROR, errormessage);
    preserveUploadedAttachments();
    getContext().setUrl(newformdata);
  }

  /**
   * A naming collision keeps the form as posted but does not rewrite the attachment parameters.
   */
  private final void onNamingCollision()  {
    String errormessage = i18n.core("editformparser_error_message_naming_collision_prevented_submission");
    newformdata.setParameter(FM_EDIT_ERROR, errormessage);
    getContext().setUrl(newformdata);
  }

  private final void onEditSetupFailure(Exception e) {
    Debug.logWarning(Debug.formparser, e, "Failure to set up edit operation");
    newformdata.setParameter(FM_EDIT_ERROR, e.getMessage());
    getContext().setUrl(newformdata);
  }

  /**
   * Reports a failed submit. When a record id exists the post reached the journal and only
   * post-processing failed, so a success message for that kind of entry is placed before the
   * error, separated by "<br>".
   */
  private final void onSubmitException(SubmitException e) {
    TractionId newID = entry.getNewRecordId();
    if (newID == null) {
      // The entry, email or edit was not processed into the journal.
      Debug.logError(e, "Failed to submit the new entry "+entry);
    } else {
      // The post did happen, but there was an error in post-processing.
      Debug.logError(e, "There was an error during post-processing of "+entry);
    }

    String errormessage = e.getMessage();

    if (newID != null) {
      // Combine the success message with the post-processing error.
      String successMessage;

      if (isedit) {
        // Edits are a problem. Use the full original id to requery because revids may change.
        TractionId originalEditTarget = data.editId.getOriginal();
        successMessage = i18n.core("editformparser_error_message_edit_submit_succeeded_post_processing_error", originalEditTarget.toString(), newID.toString());
      } else if (isemailreply) {
        successMessage = i18n.core("editformparser_error_message_emailreply_submit_succeeded_post_processing_error", data.emailReplyTargetId.toString(), newID.toString());
      } else if (iscomment) {
        successMessage = i18n.core("editformparser_error_message_comment_submit_succeeded_post_processing_error", data.commentTargetId.toString(), newID.toString());
      } else {
        successMessage = i18n.core("editformparser_error_message_newentry_submit_succeeded_post_processing_error", new String[] { newID.toString() });
      }

      if (errormessage != null) {
        errormessage = successMessage+"<br>"+errormessage;
      } else {
        errormessage = successMessage;
      }
    }

    newformdata.setParameter(FM_EDIT_ERROR, errormessage);
    preserveUploadedAttachments();
    getContext().setUrl(newformdata);
  }

  private final void onTransformationException()  {
    preserveUploadedAttachments();
    newformdata.setParameter(FM_EDIT_ERROR, i18n.core("editformparser_error_message_content_nesting_too_deep_for_post"));
    getContext().setUrl(newformdata);
  }

  /**
   * Rebuilds the entry from the form and writes it back, normalizing the fields for redisplay. The
   * saveError flag decides whether a setup error is shown. The method returns null, so the form is
   * redisplayed with uploads kept.
   */
  protected String passThrough( boolean performChecks, boolean saveError) {

    String errorMessage = null;

    try {
      // Reload the form data for redisplay.
      checkProjectAndPermissions();
      loadFormData();
      saveFormData();
    } catch (AuthenticationException | AddressException | TractionRuntimeException e) {
      Debug.logWarning(Debug.formparser, e, "Pass-through failed");
      errorMessage = e.getMessage();
    }

    if (saveError && errorMessage != null) {
      newformdata.setParameter(FM_EDIT_ERROR, errorMessage);
    }

    preserveUploadedAttachments();
    getContext().setUrl(newformdata);
    return( null);

  }

  /**
   * Logs the submitted entry once submission reports success.
   */
  protected void logNewRecord() {
    Debug.logInfo("Successfully submitted "+entry+" received via classic web forms interface.");
  }

  /**
   * Creates the entry that matches the kind flags, checked in the order edit, comment, email
   * reply, email articles. With all flags false it creates a plain new entry in data.project.
   */
  protected void createNewEntry() throws AuthenticationException {
    Context context = getContext();
    // Create the entry according to the kind of operation
    if (isedit) {
      entry = context.getSdkFactory().createNewEntryEdit(data.editId, data.format, data.editExact);
    } else if (iscomment) {
      entry = context.getSdkFactory().createNewComment(data.project, data.commentTargetId);
    } else if (isemailreply) {
      entry = context.getSdkFactory().createMailReply(data.emailReplyTargetId, data.project);
    } else if (isemailarticles) {
      entry = context.getSdkFactory().createNewMailOutEntry(data.emailOutIncludeIds, data.project, data.emailLogMessage, data.emailOutExcludeIds);
    } else {
      entry = context.getSdkFactory().createNewEntry(data.project);
    }
  }

  protected void loadFormData() throws AuthenticationException, AddressException {
    // createNewEntry relies on the flags, so a permission check or saveFormData must have set them
    // first.
    createNewEntry();
    applyFormData(getContext(), data, entry, isedit);
  }

  /**
   * Copies form values onto the entry. The entry class comes first, then title, content, labels
   * and relationships, then files, draft id, name links, layout and mail fields, and the remaining
   * properties last. Most fields are applied only when present in the form.
   */
  private static final void applyFormData(Context context, EditFormData data, NewNormalContentEntry ne, boolean isedit) throws AddressException, AuthenticationException {

    // Next, set up the values from the client form data.

    // Try to configure a default entry class for this new entry according to
    // the supplied form data
    String entryClassName = data.entryProperties.get("_class");

    // Without a custom entry type a non-blank _class names the class; with one, the effective
    // class is derived from both the type and _class.
    if (data.customEntryType == null) {
      // Easy, non-custom entry type case...
      if (StringUtils.isNotBlank(entryClassName)) {
        ne.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClassName));
      }
    } else {
      // Custom entry type case.
      ne.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEffectiveEntryClass(data.customEntryType, entryClassName));
    }

    // Typed views of the entry; each is null when the entry is not of that kind.
    NewEdit ned = (ne instanceof NewEdit)?((NewEdit)ne):null;
    NewMailEntry me = (ne instanceof NewMailEntry)?((NewMailEntry)ne):null;
    MailReply mr = (ne instanceof MailReply)?((MailReply)ne):null;

    if (data.title != null) {
      // Mail entries get the title as literal text converted from the posted HTML; other entries
      // take it as posted.
      if (me != null)
        me.setTitle(HtmlUtil.getLiteralText(data.title));
      else
        ne.setTitle(data.title);
    }
    if (data.content != null)          ne.setContent(data.content);
    if (data.labels != null)           ne.setLabels(data.labels);
    // Templates never take the posted relationships.
    if (!ne.isTemplate() && data.relationships != null)  ne.setRelationships(data.relationships);
    if (data.headerVolume != null)     ne.setHeaderVolume(data.headerVolume);

    ne.setAutomaticLineWrappingActive(data.plainTextContent);

    if (data instanceof EditFormDataForSubmission dataForSubmission) {
      // The provider wraps ne, so numbering reads ne's next attachment number without creating
      // another entry. If the data was prepared earlier in the request, this call changes nothing.
      dataForSubmission.prepareFileData(true, getExistingNewContentEntryProvider(ne), context);
      if (dataForSubmission.attachments != null) {
        ne.setAttachments(dataForSubmission.attachments);
      }
    }

     // Reusing the working draft id makes the next save update that draft instead of creating
     // another.
     if (StringUtils.isNotBlank(data.workingDraftId)) {
       // Keep working on the existing draft.
       ne.setPersonalDraftId(data.workingDraftId);
     }

     if (isedit && ned != null && data.editDesc != null)        ned.setDescription(data.editDesc);

     // When the form leaves the flag unset, the entry keeps its own link-by-names setting.
     boolean linkByNames = (data.linkByNames == null
                ? ne.getLinkByNames()
                : data.linkByNames.booleanValue());
    ne.setNameLinkData(
      linkByNames,
      data.nameStates,
      data.forwardLinkNameState
    );

    ne.setPublishOnSubmit(data.publishOnSubmit);

    // Add section and children so client has a chance to override defaults
    if (data.sectionsEncoded != null)  ne.setSectionsEncoded(data.sectionsEncoded);
    // Sections, children, style and entry labels are set after the defaults so the form's values
    // replace them.
    if (data.childrenEncoded != null)  ne.setChildrenEncoded(data.childrenEncoded);
    if (data.entryStyle != null)       ne.setEntryStyle(data.entryStyle);
    if (data.entryLabels != null)      ne.setEntryLabels(data.entryLabels);

    if (me != null) {
      // Addresses are added before the link and format options; only values the form supplies are
      // applied.
      addAddresses(context, me, data);
      if (data.emailIncludeTractionLinks != null) {
        me.setIncludeTractionLinks(data.emailIncludeTractionLinks);
      }
      if (data.emailFormat != null) {
        me.setMessageFormat(data.emailFormat);
      }
    }

    // Copy the properties in
    GetPutProperty auxstore = ne.getProperties();

    // _class is skipped because it was handled above; every other property is copied into the
    // entry's property store.
    for (Map.Entry<String,String> e : data.entryProperties.entrySet()) {
      String name = e.getKey();
      // NOTE: We already processed the entry class and applied it above
      if ("_class".equals(name)) continue;
      auxstore.putProperty(name, e.getValue());
    }
  }

  /**
   * Sets the sender, adds To, Cc and Bcc, then the reply-to. From and reply-to problems throw
   * AddressException, while bad recipients are only logged.
   */
  public static final void addAddresses(Context context, NewMailEntry me, EditFormData data) throws AddressException {

    // Get from address.
    setFrom(context, me, data);

    addRecipient(me, data.emailTo, Message.SupportedRecipientType.TO);
    addRecipient(me, data.emailCc, Message.SupportedRecipientType.CC);
    addRecipient(me, data.emailBcc, Message.SupportedRecipientType.BCC);

    // set reply to address. Leave it null if it wasn't set.
    setReplyTo(me, data);
  }



  /**
   * Uses the posted From when present. If the entry then has no From, it falls back to the server
   * default. A blank or invalid default throws, with a message for server admins or one telling
   * other users to ask an admin; admins also see the underlying error.
   */
  private static void setFrom(Context context, NewMailEntry me, EditFormData data) throws AddressException {
    // An invalid posted From is rethrown with the address and the localized From header label.
    if (StringUtils.isNotBlank(data.emailFrom)) {
      try {
        me.setFrom(data.emailFrom);
      } catch (AddressException e) {
        // This message uses the From header label.
        throw newAddressException(data.emailFrom, i18n.core("mailheader_from"), e);
      }
    }

    // Leave if from was already set.
    if (StringUtils.isNotBlank(me.getFrom())) {
      // A From from the form, or one the entry already had, is kept as is.
      return;
    }

    // Otherwise, it won't allow us to send the message so we
    // set it once more.
    String defaultFrom = MailUtil.getDefaultServerEmailFromAddressWithFriendlyName(context);
    if (StringUtils.isBlank(defaultFrom)) {
      // Show a message for admins, otherwise let the user know
      // to ask their administrator for help.
      Debug.logWarning("No default from address specified for this server");
      if (context.getSecurityManager().checkServerAdminQ()) {
        throw new AddressException(i18n.core("mailhandler_must_have_valid_from_address_message_serveradmin_user"));
      }
      throw new AddressException(i18n.core("mailhandler_must_have_valid_from_address_message_normal_user"));
    }

    try {
      me.setFrom(defaultFrom);
    } catch (AddressException e) {
      Debug.logWarning(Debug.formparser, e, "Failed to set default from address for email reply "+defaultFrom);
      if (context.getSecurityManager().checkServerAdminQ()) {
        throw new AddressException(i18n.core("mailhandler_must_have_valid_from_address_message_serveradmin_user") + " " + e.getMessage());
      }
      throw new AddressException(i18n.core("mailhandler_must_have_valid_from_address_message_normal_user"));
    }
  }

  private static final void setReplyTo(NewMailEntry me, EditFormData data) throws AddressException  {
    // A blank reply-to is left unset; an invalid one is rethrown with the reply-to header label.
    if (StringUtils.isNotBlank(data.emailReplyTo)) {
      try {
        me.setReplyTo(data.emailReplyTo);
      } catch (AddressException e) {
        throw newAddressException(data.emailReplyTo, i18n.core("mailheader_reply-to"), e);
      }
    }
  }

  /**
   * The message arguments are the address, the header label and the cause's message prefixed with
   * "<br>".
   */
  private static final AddressException newAddressException(String address, String typeStr, AddressException e) {
    return new AddressException(i18n.core("editformparser_error_message_email_address_problem", address, typeStr, "<br>" + e.getMessage()));
  }

  /**
   * An invalid recipient is logged and dropped, so the message goes out to the remaining
   * recipients.
   */
  private static final void addRecipient(NewMailEntry me, String address, Message.SupportedRecipientType type) {
    if (StringUtils.isNotBlank(address)) {
      try {
        me.addRecipients(address, type);
      } catch (AddressException e) {
        Debug.logWarning(Debug.formparser, e, "Failed to set recipient of type "+type+" - "+address);
      }
    }
  }

  /**
   * Decides whether there is something to post: an edit needs a title or content, a comment needs
   * content, and any other kind needs a title or content. Example: a comment titled "Hi" with
   * blank content is refused.
   */
  protected boolean contentOkayForSubmission() {
    String trimmedcontent = entry.getContent().trim();
    String trimmedtitle = entry.getTitle().trim();

    if (ContentFormat.HTML.equals(data.format)) {
      // In HTML mode, if the posted content was not blank but the entry's content trimmed to
      // empty, and removing the trailing line breaks leaves nothing, the form's content is
      // cleared. This does not change the result.
      if (StringUtils.isNotBlank(data.content) && trimmedcontent.isEmpty()) {
        Matcher matcher = ALTERNATIVE_EMPTY_CONTENT_PATTERN.matcher(data.content);
        if (matcher.replaceAll("").isEmpty()) {
          // The submitted content consisted only of line breaks; clear it in the form.
          newformdata.setParameter(FM_EDIT_CONTENT, "");
        }
      }
    }

    boolean editok;
    if (isedit) {
      if (trimmedtitle.isEmpty()) {
        if (trimmedcontent.isEmpty())
          editok = false;
        else
          editok = true;
      } else {
        // Okay to have empty content when editing
        editok = true;
      }
    } else {
      editok = false;
    }

    boolean commentok;
    if (iscomment) {
      if (data.content != null && !trimmedcontent.isEmpty())
        commentok = true;
      else
        commentok = false;
    } else {
      commentok = false;
    }

    // Email replies and emailed articles fall under this rule, because neither is an edit nor a
    // comment.
    boolean newentryok;
    if (!iscomment && !isedit) {
      if (trimmedtitle.isEmpty() && trimmedcontent.isEmpty())
        newentryok = false;
      else
        newentryok = true;
    } else {
      newentryok = false;
    }

    return( editok || commentok || newentryok);
  }

  /**
   * Walks the original request's parameter names, so it removes edit parameters that came with the
   * request; parameters first added to newformdata during this request are left in place.
   */
  protected void clearFormData() {

    // Remove all edit form parameters from the form data.
    Iterator<String> allparams = this.getRequestData().getParameterNames();
    while( allparams.hasNext()) {
      String name = allparams.next();
      if (name.startsWith(FM_EDIT_PREFIX)) {
        newformdata.removeParameter(name);
      }
    }
  }

  /**
   * Writes the whole entry back into newformdata for redisplay or draft navigation. It clears the
   * old edit parameters first, writes the common fields, then resets the kind flags from the
   * entry's type and sets the matching target parameters and "type" view.
   */
  protected void saveFormData() {

    // Cast to instances of subclases of NewNormalContentEntry if possible
    NewEdit ned = (entry instanceof NewEdit)?((NewEdit)entry):null;
    MailReply mr = (entry instanceof MailReply)?((MailReply)entry):null;
    NewMailEntry me = (entry instanceof NewMailEntry)?((NewMailEntry)entry):null;
    NewMailOutEntry eo = (entry instanceof NewMailOutEntry)?((NewMailOutEntry)entry):null;

    // Clear out the existing edit parameters
    this.clearFormData();

    Project proj = entry.getProject();
    String projectname = (proj != null)?proj.getName():null;

    // Convert verbs and targets.
    List<String> verbs = entry.getVerbs();
    // The action value is written back as the posted string, such as "savedraft".
    newformdata.setParameter(FM_EDIT_ACTION, this.data.action.getValue());
    newformdata.setParameter(FM_EDIT_FORMAT, getEditMode(entry.getContentFormat()));
    newformdata.setParameter(FM_EDIT_PLAIN_TEXT_CONTENT, Boolean.toString(entry.hasAutomaticLineWrapping()));
    newformdata.setParameter(FM_EDIT_PROJECT, projectname);
    newformdata.setParameter(FM_EDIT_TITLE, entry.getTitle());
    newformdata.setParameter(FM_EDIT_CONTENT, entry.getContent());
    newformdata.setParameter(FM_EDIT_LABELS, StringUtil.join(entry.getLabels(), ' '));
    newformdata.setParameter(FM_EDIT_VERBS, StringUtil.join(verbs, ' '));
    newformdata.setParameter(FM_EDIT_TARGETS, StringUtil.join(entry.getObjects(), ' '));
    newformdata.setParameter(FM_EDIT_RELATIONSHIP_COUNT, String.valueOf(verbs.size()));

    String sections_encoded = entry.getSectionsEncoded();
    if (sections_encoded != null) {
      newformdata.setParameter(FM_EDIT_SECTIONS_ENCODED, sections_encoded);
    }

    String children_encoded = entry.getChildrenEncoded();
    if (children_encoded != null) {
      newformdata.setParameter(FM_EDIT_CHILDREN_ENCODED, children_encoded);
    }

    String entrystyle = entry.getEntryStyle();
    if (entrystyle != null) {
      newformdata.setParameter(FM_EDIT_ENTRYSTYLE, entrystyle);
    }

    // Preserve the name of the custom entry type of the entry class.
    String customEntryType = entry.getEntryClass().getCustomEntryTypeName();
    if (customEntryType != null) {
      newformdata.setParameter(FM_EDIT_CUSTOM_ENTRY_TYPE, customEntryType);
    }

    Collection<TractionId> entryLabels = entry.getEntryLabels();
    if (entryLabels != null && !entryLabels.isEmpty()) {
      newformdata.setParameter(FM_EDIT_ENTRY_LABELS, StringUtil.join(entryLabels, ','));
    }

    newformdata.putIntProperty(FM_EDIT_EMAIL_HEADER_VOLUME, entry.getHeaderVolume().ordinal());

    // Set the type of view to return to based on the type of view we're editing.
    TractionId commenttarget = getCommentTarget();
    if (commenttarget != null) {
      newformdata.setParameter(FM_EDIT_COMMENT_ID, commenttarget.getName());
    }

    // The flags are re-derived from the entry, so a later createNewEntry follows the loaded
    // entry's kind, not the request's.
    isedit = false;
    iscomment = false;
    isemailreply = false;
    isemailarticles = false;

    SequencedSet<? extends TractionId> replytargets = (mr != null)?mr.getTargetIds():null;
    SequencedSet<? extends TractionId> emailtargets = (eo != null)?eo.getEntriesToSend():null;

    if (ned != null) {
      TractionId original = ned.getTractionId();
      newformdata.setParameter(FM_EDIT_EDIT_ID, original.getName());
      newformdata.setParameter("type", this.data.draftEditViewType);
      newformdata.setParameter("proj", projectname);
      // rec is the entry number of the edited record, and exact is true when the edit is not of
      // the current revision.
      newformdata.setParameter("rec", String.valueOf(original.getEntry()));
      newformdata.setParameter(FM_EDIT_EDIT_DESC, ned.getDescription());
      newformdata.setParameter(FM_EDIT_EXACT_ENTRY, String.valueOf(!ned.isCurrent()));

      isedit = true;

    } else if (commenttarget != null) {

      newformdata.setParameter("type", this.data.draftCommentViewType);
      iscomment = true;

    } else if (mr != null && !replytargets.isEmpty()) {

      // Just use the first target
      newformdata.setParameter(FM_EDIT_EMAILREPLY_ID, replytargets.getFirst().getName());
      newformdata.setParameter("type", this.data.draftEmailReplyViewType);
      isemailreply = true;

    } else if (eo != null && emailtargets != null && !emailtargets.isEmpty()) {

      // This is going out as an email via one of these forms.
      newformdata.setParameter(FM_EDIT_EMAIL_ENTRIES, StringUtil.join(eo.getEntriesToSend(), ','));
      newformdata.setParameter(FM_EDIT_EMAIL_EXCLUDE_RELATED_ENTRIES, StringUtil.join(eo.getEntriesToExcludeFromRelatedContent(), ','));
      newformdata.putIntProperty(FM_EDIT_EMAIL_INCLUDE_METADATA_VOLUME, eo.getIncludeMetadataHeaderVolume().ordinal());
      newformdata.putBooleanProperty(FM_EDIT_EMAIL_INCLUDE_LABELS, eo.getIncludeLabels());
      newformdata.putBooleanProperty(FM_EDIT_EMAIL_INCLUDE_RELATED, eo.getIncludeRelated());

    } else {
      newformdata.setParameter("type", this.data.draftNewViewType);
    }

    if (me != null) {
      // Check for email parameters in this entry.
      newformdata.setParameter(FM_EDIT_EMAIL_FROM, me.getFrom());
      newformdata.setParameter(FM_EDIT_EMAIL_TO, me.getRecipients(Message.SupportedRecipientType.TO));
      newformdata.setParameter(FM_EDIT_EMAIL_CC, me.getRecipients(Message.SupportedRecipientType.CC));
      newformdata.setParameter(FM_EDIT_EMAIL_BCC, me.getRecipients(Message.SupportedRecipientType.BCC));
      newformdata.setParameter(FM_EDIT_EMAIL_REPLYTO, me.getReplyTo());
      newformdata.putBooleanProperty(FM_EDIT_EMAIL_INCLUDE_LINKS, me.getIncludeTractionLinks());
      // The message format enum name is lowercased for the form.
      newformdata.setParameter(FM_EDIT_EMAIL_FORMAT, me.getMessageFormat().name().toLowerCase());
    }

    // Pass along current draft name.
    String draftID = entry.getPersonalDraftId();
    if (draftID != null) {
      newformdata.setParameter(FM_EDIT_WORKING_DRAFT_ID, draftID);
    }

    // Need to know if we're saving an auto-save or not.
    newformdata.setParameter(FM_EDIT_SAVE_DRAFT_AUTO, String.valueOf(data.autoSave));
    newformdata.setParameter(FM_EDIT_LINK_BY_NAMES, String.valueOf(entry.getLinkByNames()));
    // Page name states are serialized in full regardless of the link-by-names flag.
    newformdata.setParameter(FM_EDIT_NAMES_ENCODED, ComplexPropertyList.getSerializationFromList(entry.getPageNameStates()));

    PageNameState fwdLinkPNS = entry.getForwardLinkNameState();
    if (fwdLinkPNS != null) {
      newformdata.setParameter(FM_EDIT_FORWARD_LINK_NAME, fwdLinkPNS.curname);
      newformdata.setParameter(FM_EDIT_FORWARD_LINK_PROJECT, fwdLinkPNS.projectName);
    }

    newformdata.setParameter(FM_EDIT_PUBLISH_ON_SUBMIT, String.valueOf(entry.getPublishOnSubmit()));

    // Prepares the file data for the entry provider; the attachment parameters below come from the
    // entry's own list, not from data.attachments.
    data.prepareFileData(true, getNewEntryProvider(), getContext());

    List<FileData> attachments = entry.getAttachments();
    newformdata.setParameter(FM_EDIT_ATTACHMENTS, ComplexPropertyList.getSerializationFromList(attachments));
    newformdata.setParameter(FM_EDIT_ATTACHMENT_COUNT, String.valueOf(attachments.size()));

    // Copy the properties over
    GetPutProperty auxstore = entry.getProperties();
    for (String propName : auxstore.getPropertyNames()) {
      String value = auxstore.getProperty(propName);
      if (value != null) {
        newformdata.setParameter(FM_EDIT_PROPERTY_PREFIX + propName, value);
      }
    }
  }

  /**
   * Deletes temporary files for attachments that the working draft does not reference, and for all
   * other files. Without a working draft, or if that draft cannot be loaded, the temp files of
   * every listed attachment are deleted.
   */
  protected void removeNonDraftTempFiles() {
    Context context = getContext();

    data.prepareFileData(false, getNewEntryProvider(), context);

    List<FileData> tempattachments;
    if (data.attachments != null) {
      if (data.workingDraftId != null) {
        try {
          // Get attachments from draft
          NewContentEntry tempne = context.getSdkFactory().loadDraft(data.workingDraftId);
          List<FileData> draftattachments = tempne.getAttachments();

          tempattachments = new ArrayList<>();
          for (FileData cur : data.attachments) {
            // Membership uses FileData equality, so only attachments equal to one in the draft are
            // spared.
            if (!draftattachments.contains(cur)) {
              tempattachments.add(cur);
            }
          }

        } catch (AuthenticationException | PersonalDraftLoadFailedException | RuntimeException e) {
          tempattachments = data.attachments;
        }
      } else {
        tempattachments = data.attachments;
      }

      // Delete all temporary files that aren't referenced from the draft
      FileUtil.deleteTemporaryFiles(context, tempattachments);
    }

    if (data.other != null) {
      FileUtil.deleteTemporaryFiles(context, data.other);
    }
  }

  protected void preserveUploadedAttachments() {
    // When a non-submission pass-through happens for this view only, we want
    // to add the newly uploaded attachments as existing attachments and
    // rebuild the serialization for attachments. We don't need to check
    // security here, our pass-through attempt should have done that
    // as necessary.
    data.prepareFileData(false, getNewEntryProvider(), getContext());
    // The serialization written back and the count both come from the prepared list, which also
    // includes uploads.
    if (data.attachments != null) {
      newformdata.setParameter(FM_EDIT_ATTACHMENTS, ComplexPropertyList.getSerializationFromList(data.attachments));
      newformdata.setParameter(FM_EDIT_ATTACHMENT_COUNT, String.valueOf(data.attachments.size()));
    }
  }

  /**
   * Returns a provider bound to this parser. createNewContentEntry calls createNewEntry, which
   * replaces the entry field according to the current kind flags.
   */
  protected final NewContentEntryProvider getNewEntryProvider() {
    return new NewContentEntryProvider() {
      @Override
      public NewContentEntry getNewContentEntry() {
        return entry;
      }

      @Override
      public NewContentEntry createNewContentEntry() throws AuthenticationException {
        createNewEntry();
        return entry;
      }
    };
  }

  /**
   * Provider that supplies no entry, so attachment numbering starts from 1 or one past the last
   * listed attachment.
   */
  public static final NewContentEntryProvider NULL_NEW_ENTRY_PROVIDER = new NewContentEntryProvider() {
    @Override
    public final NewEntry getNewContentEntry() {
      return null;
    }

    @Override
    public final NewEntry createNewContentEntry() {
      return null;
    }
  };

  /**
   * Wraps an entry that already exists, so file preparation never triggers entry creation.
   */
  public static final NewContentEntryProvider getExistingNewContentEntryProvider(NewContentEntry ne) {
    return new ExistingNewContentEntryProvider(ne);
  }

  /**
   * Both methods return the wrapped entry; createNewContentEntry builds nothing.
   */
  private static final class ExistingNewContentEntryProvider implements NewContentEntryProvider {
    private final NewContentEntry entry;

    private ExistingNewContentEntryProvider(NewContentEntry entry) {
      this.entry = entry;
    }

    @Override
    public final NewContentEntry getNewContentEntry() {
      return entry;
    }

    @Override
    public final NewContentEntry createNewContentEntry() {
      return entry;
    }
  }
}
