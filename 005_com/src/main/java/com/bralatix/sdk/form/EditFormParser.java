/*
 * Processes a classic edit form request: executeAction reads the request into an
 * EditFormDataForSubmission, copies the current url into newformdata and dispatches on the
 * requested Action to submit, simplify, save, load or delete drafts, load a template, cancel or
 * pass through. Most paths call checkProjectAndPermissions first, which sets the isedit,
 * iscomment, isemailreply and isemailarticles flags. createNewEntry reads those flags to build the
 * matching NewContentEntry, and applyFormData copies the form values into it. Results go back to
 * the form as parameters on newformdata (errors, confirmations, serialized attachments, the entry
 * fields written by saveFormData), installed with context.setUrl. The returned string is the rs
 * expression to navigate to, and most failure paths return null instead. Attachment lists are
 * built once per request, merging serialized attachments with newly numbered uploads.
 */
package com.bralatix.sdk.form;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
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
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.edit.PersonalDraftManager;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.edit.tag.AlternativePersonalDraftsTag;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.Message.SupportedRecipientType;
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

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Handler for classic web forms edit form UI
 */
public class EditFormParser extends CachedRapidSelectorExpressionFormParser
{
	/**
	 * Only when this parameter marks the request as executable does executeAction run any action;
	 * otherwise the default rs expression is returned untouched.
	 */
	public static final String FM_EDIT_EXEC       = "edit_exec";
	public static final String FM_EDIT_ACTION     = "edit_action";
	/**
	 * Set to "true" on the onward url whenever an action runs, so the rendered form can tell that
	 * the request was processed.
	 */
	public static final String FM_EDIT_PROCESSED  = "edit_processed";
	
	public static final String FM_EDIT_FORMAT            = "edit_format";
	public static final String FM_EDIT_PRESERVE_LINE_BREAKS = "edit_preserve_line_breaks";
	public static final String FM_EDIT_PLAIN_TEXT_CONTENT = "edit_textonly";
	public static final String FM_EDIT_PROJECT           = "edit_project";
	public static final String FM_EDIT_TITLE             = "edit_title";
	public static final String FM_EDIT_CONTENT           = "edit_content";
	public static final String FM_EDIT_LABELS            = "edit_labels";
	/**
	 * Written as the size of the verb list, so the verb and target strings written beside it can
	 * be split back into that many relationships.
	 */
	public static final String FM_EDIT_RELATIONSHIP_COUNT = "edit_relationship_count";
	public static final String FM_EDIT_VERBS             = "edit_verbs";
	public static final String FM_EDIT_TARGETS           = "edit_targets";
	
	/**
	 * Holds the ordinal of the entry's header volume enum, written by loadTemplate and
	 * saveFormData with putIntProperty rather than as a name.
	 */
	public static final String FM_EDIT_EMAIL_HEADER_VOLUME = "edit_email_header_volume";
	public static final String FM_EDIT_EMAIL_FROM          = "edit_email_from";
	public static final String FM_EDIT_EMAIL_TO            = "edit_email_to";
	public static final String FM_EDIT_EMAIL_CC            = "edit_email_cc";
	public static final String FM_EDIT_EMAIL_BCC           = "edit_email_bcc";
	public static final String FM_EDIT_EMAIL_REPLYTO       = "edit_email_replyto";
	public static final String FM_EDIT_EMAIL_INCLUDE_LINKS = "edit_email_include_links";
	public static final String FM_EDIT_EMAIL_FORMAT        = "edit_email_format";
	
	public static final String FM_EDIT_COMMENT_ID        = "edit_comment_id";
	public static final String FM_EDIT_COMMENT_FQID      = "edit_comment_fqid";

	public static final String FM_EDIT_EDIT_ID           = "edit_edit_id";
	public static final String FM_EDIT_EDIT_FQID         = "edit_edit_fqid";
	
	public static final String FM_EDIT_EMAILREPLY_ID      = "edit_emailreply_id";
	public static final String FM_EDIT_EMAILREPLY_FQID    = "edit_emailreply_fqid";
	
	public static final String FM_EDIT_EDIT_DESC         = "edit_edit_desc";

	/**
	 * Id of the personal draft to load; loadDraft reports an error when it is absent.
	 */
	public static final String FM_EDIT_LOAD_DRAFT_ID     = "edit_load_draft_id";
	/**
	 * Parsed into data.deleteDraftIds; deleteDraft removes each listed draft in turn and reports
	 * the successes and failures separately.
	 */
	public static final String FM_EDIT_DELETE_DRAFT_IDS  = "edit_delete_draft_ids";
	public static final String FM_EDIT_DELETE_DRAFT_ON_CANCEL = "edit_delete_draft_on_cancel";
	
	public static final String FM_EDIT_DRAFT_NEW_VIEW_TYPE       = "edit_draft_newentry_viewtype";
	public static final String FM_EDIT_DRAFT_EDIT_VIEW_TYPE      = "edit_draft_editentry_viewtype";
	public static final String FM_EDIT_DRAFT_COMMENT_VIEW_TYPE   = "edit_draft_comment_viewtype";
	public static final String FM_EDIT_DRAFT_EMAILREPLY_VIEW_TYPE = "edit_draft_emailreply_viewtype";

	/**
	 * Id of the draft the form is currently editing; applyFormData binds the new entry to it only
	 * when that draft still exists, so repeated saves update one draft.
	 */
	public static final String FM_EDIT_WORKING_DRAFT_ID  = "edit_working_draft_id";
	
	public static final String FM_EDIT_LOAD_TEMPLATE_ID  = "edit_load_template_id";
	public static final String FM_EDIT_WORKING_TEMPLATE_ID = "edit_working_template_id";
	/**
	 * When true, the entry class of a loaded template comes from the submitted form instead of the
	 * template, and the submitted labels are merged into the template's labels.
	 */
	public static final String FM_EDIT_SUPERIMPOSE_ON_TEMPLATE = "edit_superimpose_on_template";

	// serialized list of attachment file datas
	public static final String FM_EDIT_ATTACHMENTS       = "edit_attachments";
	
	// list of URLs to capture as attachments
	public static final String FM_EDIT_ATTACH_URLS       = "edit_attach_urls";
	public static final String FM_EDIT_CAPTURE_IMAGES     = "edit_capture_images";

	// parameter containing the number of editing session attachments
	public static final String FM_EDIT_ATTACHMENT_COUNT = "edit_attachment_count";

	public static final String FM_EDIT_OTHER_FILES  = "edit_other_files";
	public static final String FM_EDIT_UPLOAD_PATH  = "edit_upload_path";
	
	public static final String FM_EDIT_SECTIONS_ENCODED  = "edit_sections_encoded";
	public static final String FM_EDIT_CHILDREN_ENCODED  = "edit_children_encoded";
	public static final String FM_EDIT_ENTRYSTYLE        = "edit_entrystyle";
	public static final String FM_EDIT_CUSTOM_ENTRY_TYPE = "edit_custom_entry_type";
	
	/**
	 * Written as the inverse of NewEdit.isCurrent when a draft of an edit is saved, and read back
	 * as data.editExact to choose between the exact and the ordinary edit permission check.
	 */
	public static final String FM_EDIT_EXACT_ENTRY       = "edit_exactentry";
	
	public static final String FM_EDIT_SAVE_DRAFT_AUTO = "edit_save_draft_auto";
	/**
	 * When set, a successful submit also deletes the other drafts that target the same entry,
	 * comment, reply or name states as the working draft.
	 */
	public static final String FM_EDIT_DELETE_ALTERNATIVE_DRAFTS_ON_SUBMIT = "edit_delete_alternative_drafts_on_submit";

	// a flag; draft contains link by names state
	public static final String FM_EDIT_LINK_BY_NAMES     = "edit_link_by_names";
	// draft contains name states, with information on any name substitutions that took place
	public static final String FM_EDIT_NAMES_ENCODED     = "edit_names_encoded";
	
	public static final String FM_EDIT_FORWARD_LINK_NAME    = "edit_forward_link_name";
	public static final String FM_EDIT_FORWARD_LINK_PROJECT = "edit_forward_link_project";
	
	/**
	 * Passed both to the comment permission check and to the new entry, so the same flag governs
	 * permission and publication.
	 */
	public static final String FM_EDIT_PUBLISH_ON_SUBMIT = "edit_publish_on_submit";
	
	/**
	 * Each entry property travels as this prefix plus its name; the entry class travels as the
	 * prefix plus "_class", which gives "edit_property__class".
	 */
	public static final String FM_EDIT_PROPERTY_PREFIX   = "edit_property_";
	
	public static final String FM_EDIT_ERROR             = "edit_error";
	public static final String FM_EDIT_CONFIRMATION      = "edit_confirmation";
	/**
	 * Used with a numeric suffix, as in edit_warning0, plus an edit_warning_count parameter, by
	 * saveWarningMessages.
	 */
	public static final String FM_EDIT_WARNING           = "edit_warning";
	public static final String FM_EDIT_ENTRY_LABELS      = "edit_entry_labels"; // labels applied to the entry container, not the content
	
	public static final String FM_EDIT_EMAIL_ENTRIES = "edit_email_entries"; // email all these outs
	public static final String FM_EDIT_EMAIL_EXCLUDE_RELATED_ENTRIES = "edit_email_exclude_related_entries"; // skip the related entries for these records
	public static final String FM_EDIT_EMAIL_LOG_MESSAGE = "edit_email_logmessage";
	public static final String FM_EDIT_EMAIL_INCLUDE_RELATED = "edit_email_include_related"; // include related content for emailed entries
	public static final String FM_EDIT_EMAIL_INCLUDE_LABELS = "edit_email_include_labels"; // include labels for emailed entries
	public static final String FM_EDIT_EMAIL_INCLUDE_METADATA_VOLUME = "edit_email_include_metadata_volume"; // metadata volume for mail itself

	/**
	 * clearFormData removes every request parameter starting with this prefix from the onward url.
	 */
	public static final String FM_EDIT_PREFIX   = "edit_";
	public static final String FM_EDIT_NAMESPACE = "edit";

	public static final String FORMAT_HTML_EDIT  = "htmledit";
	public static final String FORMAT_TEXT_EDIT  = "text";

	/**
	 * The text mode is the default constant here, while getContentFormat falls back to HTML for an
	 * unrecognized format string.
	 */
	public static final String FORMAT_DEFAULT_EDIT = FORMAT_TEXT_EDIT;
	
	public static final String STANDARD_NEWENTRY_VIEW_TYPE   = "newentry";
	public static final String STANDARD_UPDATE_VIEW_TYPE     = "editentry";
	public static final String STANDARD_COMMENT_VIEW_TYPE    = "comment";
	public static final String STANDARD_EMAILREPLY_VIEW_TYPE = "emailreply";
	
	/**
	 * The next five constants name a user agent property and a user preference with its three
	 * values for rich-text editing; none of them is read elsewhere in this class.
	 */
	public static final String RICHTEXT_EDIT_SUPPORTED_USERAGENT_PROPERTY_NAME = "richtext_edit_ok";
	public static final String RICHTEXT_EDIT_PREFERRED_USER_PROPERTY_NAME = "richtext_edit";
	public static final String RICHTEXT_EDIT_PREFERRED_USER_PROPERTY_VALUE_SUPPORTED = "supported";
	public static final String RICHTEXT_EDIT_PREFERRED_USER_PROPERTY_VALUE_ALWAYS = "always";
	public static final String RICHTEXT_EDIT_PREFERRED_USER_PROPERTY_VALUE_NEVER = "never";
	
    /**
     * list of all possible actions that can be passed into a tag call
     * in the edit_action field.  the second argument is the value
     * used in edit_action.
     */
    public enum Action
    {
    	/**
    	 * Constructor arguments are code, value, requiresProject, draftManagement: only SUBMIT
    	 * needs a project, and the draft actions SAVE_DRAFT, LOAD_DRAFT, DELETE_DRAFT and
    	 * FINISH_LATER trigger the personal-draft permission check.
    	 */
    	SUBMIT(-1, "submit", true, false),
    	SIMPLIFY(0, "simplifycontent", false, false),
    	SAVE_DRAFT(1, "savedraft", false, true),
    	LOAD_DRAFT(2, "loaddraft", false, true),
    	DELETE_DRAFT(3, "deletedraft", false, true),
    	CANCEL(4, "cancel", false, false),
    	LOAD_TEMPLATE(5, "loadtemplate", false, false),
    
    	PASS_THROUGH(6, "passthrough", false, false),
    	
    	// saves a draft and cancels the current activity
    	FINISH_LATER(7, "finishlater", false, true);
    	
    	/**
    	 * Numeric code looked up by fromCode; SUBMIT uses -1, and the others run from 0 to 7.
    	 */
    	private final int code;
    	private final String value;
    	
    	private final boolean draftManagement;
    	private final boolean requiresProject;

    	/**
    	 * Any code not matching a constant yields SUBMIT.
    	 */
    	public static final Action fromCode(int code)
    	{
    		return fromCode(code, SUBMIT);
    	}

    	/**
    	 * Linear scan of all constants; the first with an equal code wins, else the supplied
    	 * default is returned.
    	 */
    	public static final Action fromCode(int code, Action defaultAction)
    	{
        	for (Action curenum: values())
        	{
        		if (curenum.code == code) return curenum;
        	}
        	
        	return defaultAction;
    	}
    	
    	/**
    	 * Reads edit_action from the properties and falls back to SUBMIT when it is missing or
    	 * unknown.
    	 */
    	public static final Action fromValue(GetProperty values)
    	{
    		return fromValue(values, SUBMIT);
    	}
    	
    	public static final Action fromValue(GetProperty values, Action defaultValue)
    	{
    		return fromValue(values.getProperty(FM_EDIT_ACTION), defaultValue);
    	}
    	
    	public static final Action fromValue(String value)
    	{
    		return fromValue(value, SUBMIT);
    	}
    	
    	/**
    	 * Matches case-insensitively against either the form value or the enum name, so
    	 * "SaveDraft" and "save_draft" both give SAVE_DRAFT; a null or unrecognized value returns
    	 * the default.
    	 */
    	public static final Action fromValue(String value, Action defaultAction)
    	{
    		for (Action curenum: values())
    		{
    			if (StringUtils.equalsAnyIgnoreCase(value, curenum.getValue(), curenum.name()))
    			{
    				return curenum;
    			}
    		}
    		
    		return defaultAction;
    	}
    	
    	/**
    	 * The boolean parameters are in the order requiresProject, draftManagement, which is the
    	 * reverse of the field declaration order.
    	 */
    	Action(int code, String value, boolean requiresProject, boolean draftManagement)
    	{
    		this.code = code;
    		this.value = value;
    		this.requiresProject = requiresProject;
    		this.draftManagement = draftManagement;
    	}
    	
    	public final int getCode()
    	{
    		return code;
    	}
    	    	
    	/*
    	 * value that goes into edit_action in request line
    	 */
    	public final String getValue()
    	{
    		return value;
    	}
    	
    	public final boolean requiresProject()
    	{
    		return requiresProject;
    	}
    	
    	public final boolean isDraftManagementAction()
    	{
    		return draftManagement;
    	}
    	
    }

	/**
	 * Request state rebuilt by each executeAction call; checkCommentX and the project check can
	 * change its project field.
	 */
	protected EditFormDataForSubmission data;
	/**
	 * Copy of the incoming url that collects every parameter the form should see next; it takes
	 * effect only once passed to context.setUrl.
	 */
	protected TractionUrl newformdata;
	/**
	 * These four flags record the kind of edit; checkProjectAndPermissions and saveFormData reset
	 * them and then set at most one of isedit and iscomment, while isemailreply and
	 * isemailarticles can both be set.
	 */
	protected boolean isedit;
	protected boolean iscomment;
	protected boolean isemailreply;
	protected boolean isemailarticles;
	/**
	 * Entry currently being built, loaded or submitted; createNewEntry and the draft and template
	 * loaders replace it.
	 */
	protected NewContentEntry entry;
	
	/**
	 * Lets attachment preparation obtain the entry lazily, so an entry is created only when
	 * uploads need numbering.
	 */
	public interface NewContentEntryProvider
	{
		/**
		 * Gets any previously-created new content entry
		 * @return
		 */
		public NewContentEntry getNewContentEntry();
		
		/**
		 * Creates new content entry, ideally of the appropriate type
		 * @return
		 * @throws AuthenticationException
		 */
		public NewContentEntry createNewContentEntry() throws AuthenticationException;
	}
	
	/**
	 * Unrecognized or null format strings fall back to HTML.
	 */
	public static final ContentFormat getContentFormat(String editFormat)
	{
		return ContentFormat.fromString(editFormat, ContentFormat.HTML);
	}
	
	/**
	 * Maps a content format back to the edit_format string; null and UNSPECIFIED both give the
	 * HTML editor.
	 */
	public static final String getEditMode(ContentFormat format)
	{
		if(format == null){ return FORMAT_HTML_EDIT; }
		
		return switch (format)
		{
			case TEXT -> FORMAT_TEXT_EDIT;
			case HTML, UNSPECIFIED -> FORMAT_HTML_EDIT;
		};			
	}

    /**
     * A project named in the url takes precedence, and the cookie is consulted only when the url
     * has none.
     */
    @Override
    public String getProject()
    {
        // get the current project from the url; if it isn't present, fall back to the cookie

        String curProj = getProjectFromUrl();

        if (curProj == null) curProj = getProjectFromCookie();
            
        return curProj;
    }
	
    @Override
    protected String executeAction()
    {	
    	// Builds the request data, copies the url for the response, then runs the action only when
    	// data.execute is set.
    	Debug.formparser.timedStart("executeAction");
        CTractionUrl formdata = context.getUrl();
        data = new EditFormDataForSubmission(context, new RequestProperties(context));
        Debug.formparser.println("EditFormParser: action= ", data.action);
        newformdata = formdata.copy();
        String rs = getDefaultRapidSelectorExpr(context);
        // An empty default lets actions such as loadDraft append the rs expression without
        // producing "null".
        if (rs == null) { rs = ""; }
        if(data.execute)
        {
            newformdata.setParameter(FM_EDIT_PROCESSED, "true");
            try 
            {
            	switch(data.action){
                case SIMPLIFY:
                	rs = simplifyContent(rs);
                    break;
                // A failed permission check normally returns null, but an autosave keeps the
                // default rs so the background save does not change navigation.
                case SAVE_DRAFT:
                	if(checkProjectAndPermissions())
                	{
                		rs = saveDraft(rs);
                	}
                	else if(! data.autoSave)
                    {
                        rs = null;
                    }
                    break;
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
                // Both flags are true here, but passThrough ignores its first argument and uses
                // only the second to decide whether to record an error.
                case PASS_THROUGH:
                	rs = passThrough(true, true);
                	break;
                // Finish-later fails hard on a permission error even for autosaves, unlike the
                // save-draft and submit cases.
                case FINISH_LATER:
                	if (checkProjectAndPermissions()) {
                		rs = finishLater(rs);
                	}
                	else {
                		//error occurred in checkProjectAndPermissions & added parameter to formdata
                		rs = null;
                	}
                	break;
                // Unknown actions already map to SUBMIT in Action.fromValue; the default label
                // covers any constant without its own case.
                case SUBMIT: default:        	
                	if(checkProjectAndPermissions())
                	{
                		rs = submitToJournal(rs);
                	}
                	else if(! data.autoSave)
                    {
                        rs = null;
                    }
            		break;
            }
         } catch(TractionSecurityException tse)
         {
        	 TractionSecurityException.sendLoginPrompt(tse, context);
         }
        }
        return rs;
    }
    
    /**
     * Determines the kind of edit (edit, comment, email reply, emailed articles or new entry) and checks
     * the permissions for its target and project.  If a check fails, the error message is added
     * as a parameter.
     * @return true if all checks passed
     */
    protected boolean checkProjectAndPermissions()
    {
    	// The checks fail at the first problem; any error message is written to edit_error
    	// together with the preserved attachments.
    	String errormsg = null;
    	try
    	{
    		// Draft actions also need the personal-draft permission, checked before the target
    		// checks.
    		if(data.action.isDraftManagementAction()){
    			context.getSecurityManager().checkPersonalDraftX();
    		}
    		
    		// The flags are cleared first because this method can run more than once per request,
    		// for example from cancelSession and passThrough after an action.
    		isedit = false;
    		iscomment = false;
    		isemailreply = false;
    		isemailarticles = false;
    		
    		// Precedence is edit, then comment, then email reply and email-out; an edit or comment
    		// target skips the project authorship check below.
    		if(data.editId != null)
    		{
    			if(data.editId.isValid())
    			{
    				isedit = true;
    				// An exact edit targets a specific version and uses a different permission
    				// check from an ordinary edit.
    				if(data.editExact)
    				{
    					context.getSecurityManager().checkEditExactX(data.editId);
    				}
    				else
    				{
    					context.getSecurityManager().checkEditX(data.editId);
    				}
    			}
    			else
    			{
        			errormsg = i18n.core("editformparser_error_message_invalid_edit_target", data.editId.toString());
    			}
    		}
    		else if(data.commentId != null)
    		{
    			if(data.commentId.isValid())
    			{
    				iscomment = true;
    				errormsg = checkCommentX(data.commentId);
    			}
    			else
    			{
        			errormsg = i18n.core("editformparser_error_message_invalid_comment_target", data.commentId.toString());
    			}
    		}
    		else
    		{
    			// An email reply and an email-out of articles can both apply to one request; both
    			// are checked before the project.
    			if(data.emailReplyTargetId != null)
    			{
    				if(data.emailReplyTargetId.isValid())
    				{
        				context.getSecurityManager().checkReadX(data.emailReplyTargetId);
        				isemailreply = true;

        				// email replies use the same permissions as comments
    					errormsg = checkCommentX(data.emailReplyTargetId);
    				}
    				else
    				{
            			errormsg = i18n.core("editformparser_error_message_invalid_emailreply_target", data.emailReplyTargetId.toString());
    				}    				
    			}
    			
    			// A present but empty include list is an error; the first invalid id stops the
    			// loop and reports that entry's name.
    			if(data.emailOutIncludeIds != null)
    			{
    				isemailarticles = true;
    				if(! data.emailOutIncludeIds.isEmpty())
    				{
        				for(TractionId targetId: data.emailOutIncludeIds)
        				{
        					if(targetId.isValid())
        					{
        						context.getSecurityManager().checkReadX(targetId);
        					}
        					else
        					{
        						errormsg = i18n.core("editentry_no_such_entry_message", targetId.getName());
        						break;
        					}
        				}
    				}
    				else
    				{
    					errormsg = i18n.core("TSM_no_target_generic_message");
    				}
    			}
    			
    			// Comment and email reply paths may have chosen a project inside checkCommentX
    			// before this point, so the project check sees that choice.
    			if(data.project == null){
    				
    				// no project is an error if the action requires one, unless articles are
    				// being emailed out and logged as a message
    				
    				if (data.action.requiresProject() && (! isemailarticles || ! data.emailLogMessage)){
        				errormsg = i18n.core("editformparser_error_message_no_project");
    				}
    			}else{
    				// make sure session is really permitted to contribute
    				try{
    					// Verifies the session may author in the requested project; failing that,
    					// the code checks whether the user can author anywhere.
    					context.getSecurityManager().checkAuthorX(data.project);
    				}
    				catch(AuthenticationException ae)
    				{
    					// If the user can author somewhere, the project is dropped from both the
    					// data and the onward url so the form can ask for another, and the denial
    					// message is shown; otherwise the exception is rethrown.
    					if (context.getSecurityManager().checkAuthorQ(null))
    					{
    						errormsg = ae.getMessage();
    						data.project = null;
    						newformdata.setParameter(FM_EDIT_PROJECT, null);
    					}
    					else
    					{
    						throw ae;
    					}
    				}
    			}
    		}
    	}
    	catch(TractionSecurityException tse)
    	{
    		errormsg = tse.getMessage();
    	}
    	// Errors are reported on the onward url rather than thrown, and the result tells the
    	// caller whether to proceed.
    	if(errormsg != null)
    	{
    		newformdata.setParameter(FM_EDIT_ERROR, errormsg);
    		preserveUploadedAttachments();
    		context.setUrl(newformdata);
    	}
    	return (errormsg == null);
    }
    
    /**
     * check that the current user can create a comment on the target.  if data.project is set, it is checked for
     * permission to comment on the target, resulting in TSE if verification fails.  if project not set, a project
     * the user may comment from is chosen
     * @param target
     * @return error message, or null
     * @throws TractionSecurityException
     */
    private final String checkCommentX(TractionId target) throws TractionSecurityException
	{
		// Returns an error only for an invalid explicit project; permission failures surface as
		// TractionSecurityException.
		String errormsg = null;
		
		if(data.project != null)
		{
			if(data.project.isValid())
			{
				context.getSecurityManager().checkCommentX(target, data.project, data.publishOnSubmit);
			}
			else
				errormsg = i18n.core("editformparser_error_message_no_valid_project", data.project.getName());
		}
		else
		{
			// get all the projects to which you can post comments
			Collection<Project> canComment = new LinkedHashSet<Project>();
			// Fills canComment with every project from which the user may comment on the target's
			// project; the LinkedHashSet keeps the order in which they were added, so the final
			// fallback is the first of those.
			context.getSecurityManager().checkPostCommentX(target.getProject(), canComment);
			
			// get the default project for comments on the target
			Project modproj = context.getJournal().getProjects(context).getDefaultProjectForComments(target.getProject());
			// Choice order: the journal's default comment project if usable, then the target's own
			// project, then the first permitted project.
			if(modproj != null && modproj.isValid() && canComment.contains(modproj))
			{
				data.project = modproj;
			}
			else
			{
				// default project isn't usable; try the target's own project
				final Project targetProject = target.getProject();
				// The target project is tried only when it differs from the rejected default,
				// since that one already failed the membership test.
				if(! targetProject.equals(modproj) && canComment.contains(targetProject))
				{
					data.project = targetProject;
				}
				else
				{
					// fall back to the first permitted project
					data.project = canComment.iterator().next();
				}
			}
		}
		
		return errormsg;
	}
    
    /**
     * Rewrites edit_content into simplified form, telling the transformer whether the content is
     * HTML; always returns null, so the form comes back with the new content.
     */
    protected String simplifyContent(String rs)
    {
    	try{
    		newformdata.setParameter(FM_EDIT_CONTENT, Transformer.getSimplifiedContent(data.content, ContentFormat.HTML.equals(data.format)));
    	}catch(TransformationException te){
    		newformdata.setParameter(FM_EDIT_ERROR, i18n.core("editformparser_error_message_content_nesting_too_deep_for_simplify"));
    	}catch(Exception e){
    		Debug.logWarning(Debug.formparser, e, "Error in simplify content");
    		newformdata.setParameter(FM_EDIT_ERROR, e.getMessage());
    	}
		
    	preserveUploadedAttachments();
        context.setUrl(newformdata);
        
        return null;
    }
    
    /**
     * On success the form is rewritten from the draft and navigation goes to the draft's editor
     * view; on failure the edit parameters are cleared and an error is shown.
     */
    protected String loadDraft(String rs)
    {
    	if(data.loadDraftId != null)
		{
    		entry = null;
        	/*
        	 * fetch the new entry in 
        	 */
        	try{
        		// Any failure to build the draft is logged and treated as a missing draft.
        		entry = context.getSdkFactory().createDraft(data.loadDraftId, context);
        	} catch(Exception e){
        		entry = null;
        		Debug.logError(e, "failed to load draft " + data.loadDraftId);
        	}
        	
        	if(entry != null){
        		//load entry into data model
        		saveFormData();
        		// Deletes temporary uploads of the session being replaced, except files that the
        		// current working draft still uses.
        		removeNonDraftTempFiles();
        		
        		// The entry class decides the editor view; if it gives none, the "type" parameter
        		// just written by saveFormData is used.
        		String viewtype = entry.getEntryClass().getEditorViewType(context, entry);
        		
        		if(viewtype == null)
            	{
            		viewtype = newformdata.getParameter("type");
            	}

    			// Example: view type "editentry" and default rs "" give "/type editentry".
    			rs = "/type " + viewtype + rs;
        	}else{
        		clearFormData();
        		
        		/*
        		 * let the user know that this did not work
        		 */
        		String errormessage = i18n.core("editformparser_error_message_could_not_load_draft", data.loadDraftId);
        		newformdata.setParameter(FM_EDIT_ERROR, errormessage);
        		// The id is kept as the working draft so the user stays associated with the draft
        		// that failed to load.
        		newformdata.setParameter(FM_EDIT_WORKING_DRAFT_ID, data.loadDraftId);
        		rs = null;
        	}
		}
		else
		{
			/*
			 * they didn't specify a draft to load
			 */
			String errormessage = i18n.core("editformparser_error_no_draft_name_specified");
			newformdata.setParameter(FM_EDIT_ERROR, errormessage);
    		preserveUploadedAttachments();
			rs = null;
		}
		context.setUrl(newformdata);
        return rs;
    }
    
    /**
     * Builds a new entry from the template in the current project and copies its fields onto the
     * form; the result is always null, so the form comes back filled in.
     */
    protected String loadTemplate(String rs)
    {
    	String errormessage = null;
		if(data.loadTemplateId != null)
		{
			entry = null;
        	
        	try {
        		// An unreadable template gives a permission message; a missing entry or an invalid
        		// target both give the "does not exist" message.
        		entry = context.getSdkFactory().createNewEntryFromEntry(data.project, context, RequestedTemplate.getInstance(data.loadTemplateId, false, data.format));
        	} catch(AuthenticationException ae) {
        		errormessage = i18n.core("editformparser_error_cannot_read_template_entry", data.loadTemplateId.toString());
        	} catch(JournalException jx) {
        		errormessage = i18n.core("editformparser_error_template_entry_does_not_exist", data.loadTemplateId.toString());
        	} catch(InvalidTargetMessageException itme) {
        		errormessage = i18n.core("editformparser_error_template_entry_does_not_exist", data.loadTemplateId.toString());
        	}
        	if(entry != null){
        		// Runs before the template's own attachment list replaces edit_attachments below,
        		// so uploads of the previous session that are not in the working draft are
        		// deleted.
        		removeNonDraftTempFiles();
        		List<String> verbs = entry.getVerbs();
        		//load entry into data model
        		newformdata.setParameter(FM_EDIT_CONTENT, entry.getContent());
        		newformdata.setParameter(FM_EDIT_TITLE, entry.getTitle());
        		newformdata.setParameter(FM_EDIT_WORKING_TEMPLATE_ID, data.loadTemplateId.toString());
        		
        		// Labels are the template's, plus the submitted ones when the template is
        		// superimposed on the form.
        		newformdata.setParameter(FM_EDIT_LABELS, getMergedTemplateLabels());
        		newformdata.setParameter(FM_EDIT_VERBS, StringUtil.join(verbs, ' '));
        		newformdata.setParameter(FM_EDIT_TARGETS, StringUtil.join(entry.getObjects(), ' '));
        		newformdata.setParameter(FM_EDIT_RELATIONSHIP_COUNT, String.valueOf(verbs.size()));
        		
        		// plain text content toggle
        		newformdata.setParameter(FM_EDIT_PLAIN_TEXT_CONTENT, String.valueOf(entry.hasAutomaticLineWrapping()));
        		
    			String children_encoded = entry.getChildrenEncoded();
    			newformdata.setParameter(FM_EDIT_CHILDREN_ENCODED, children_encoded);
        		String sections_encoded = entry.getSectionsEncoded();
    			newformdata.setParameter(FM_EDIT_SECTIONS_ENCODED, sections_encoded);
    			
    			String entrystyle = entry.getEntryStyle();
    			newformdata.setParameter(FM_EDIT_ENTRYSTYLE, entrystyle);
    			
    			newformdata.putIntProperty(FM_EDIT_EMAIL_HEADER_VOLUME, entry.getHeaderVolume().ordinal());
    			
    			//attachments
    			List<FileData> attachments = entry.getAttachments();
    			newformdata.setParameter(FM_EDIT_ATTACHMENTS, ComplexPropertyList.getSerializationFromList(attachments));
    			newformdata.setParameter(FM_EDIT_ATTACHMENT_COUNT, String.valueOf(attachments.size()));
    			
    			//transfer all serializable properties
    			GetPutProperty auxstore = entry.getProperties();
    			String[] propnames = auxstore.getPropertyNames();
    			String value;
    			if(propnames != null)
    			{
    				for(String propname: propnames)
    				{
    					value = auxstore.getProperty(propname);
    					if(value != null)
    					{
    						newformdata.setParameter(FM_EDIT_PROPERTY_PREFIX + propname, value);
    					}
    				}
    			}
    			
    			// Runs last so the class parameters override any _class property copied just
    			// above.
    			setEntryClassForTemplateEntry();
    			
    			rs = null;
        	}
		} 
		else 
		{
			/*
			 * they didn't specify a template to load
			 */
			errormessage = i18n.core("editformparser_error_no_template_id_specified");
		}
		
		if(errormessage != null)
		{
			newformdata.setParameter(FM_EDIT_ERROR, errormessage);
    		preserveUploadedAttachments();
			rs = null;
		}
		
		context.setUrl(newformdata);
		
        return rs;
    }
    
    /**
     * Nothing is written when no entry class can be determined, leaving the parameters from the
     * property copy.
     */
    protected void setEntryClassForTemplateEntry()
    {
    	EntryClass useEntryClass = getEntryClassForTemplate();
    	if(useEntryClass == null){ return; }
    	setEntryClass(newformdata, useEntryClass);
    }
    
    /**
     * Exactly one way of naming the class survives: a default class clears both parameters;
     * otherwise the class name goes to edit_custom_entry_type when the class prefers a custom
     * entry type, and to edit_property__class when it does not.
     */
    public static final void setEntryClass(TractionUrl url, EntryClass entryClass)
    {
    	if(entryClass.isDefault()){
    		url.setParameter(FM_EDIT_CUSTOM_ENTRY_TYPE, null);
			url.setParameter(FM_EDIT_PROPERTY_PREFIX + "_class", null);
			return;
    	}
    	
    	if(entryClass.preferCustomEntryType()){
    		url.setParameter(FM_EDIT_CUSTOM_ENTRY_TYPE, entryClass.getName());
			url.setParameter(FM_EDIT_PROPERTY_PREFIX + "_class", null);
    	}else{
    		url.setParameter(FM_EDIT_CUSTOM_ENTRY_TYPE, null);
    		url.setParameter(FM_EDIT_PROPERTY_PREFIX + "_class", entryClass.getName());
    	}
    }
    
    /**
     * With superimposing, the class comes from the form's custom entry type and _class property
     * rather than the template.
     */
    protected EntryClass getEntryClassForTemplate()
    {
    	if(data.superimposeOnTemplate)
    	{
			return ServerConfiguration.getInstance().getEntryClassFactory()
					.getEffectiveEntryClass(
						data.customEntryType, 
						data.getEntryPropertyParameterValue("_class")
					);
    	}
    	return entry.getEntryClass();
    }
    
    protected String getMergedTemplateLabels()
    {
    	return getMergedTemplateLabels(context, entry, data.superimposeOnTemplate, data.labels);
    }
    
    /**
     * Example: template labels "a b" with no merge give "a b"; with merge, each submitted label
     * not already present is appended after a space.
     */
    public static final String getMergedTemplateLabels(Context context, NewContentEntry ne, boolean doMerge, List<String> dataLabels)
    {
    	/*
    	 * Takes the template entry's labels (already permission-checked) and, when merging,
    	 * adds the submitted data labels that are not already present.  Qualified data labels
    	 * are permission-checked before being added.
    	 */
    	
		// label names from the already-permission-checked template entry
		List<String> templateEntryLabels = ne.getLabels();
		String basicLabelStr = StringUtil.join(templateEntryLabels, ' ');

    	// Merging applies only when requested and there are submitted labels; otherwise the
    	// template's labels are returned joined by spaces.
    	if(doMerge && dataLabels != null && ! dataLabels.isEmpty())
    	{
        	RapidSelector rapidSelector = context.getRapidSelector();
    		
    		ArrayList<LabelName> parsedLabelNames = new ArrayList<LabelName>();
    		
    		// parse template entry label names to avoid duplication
    		for(String lnStr : templateEntryLabels)
    		{
    			try{
    				// Parsed template labels serve as the duplicate set; a template label that
    				// fails to parse is logged and left out of that set, though it stays in the
    				// returned string.
    				LabelName parsedLabelName = rapidSelector.parseLabelName(lnStr, null);
    				if(parsedLabelName != null && parsedLabelName.isValid())
    				{
    					parsedLabelNames.add(parsedLabelName);
    				}
    			}catch(UnrecognizedLabelException ule){
    				Debug.logError(ule, "Unexpected exception attempting to parse already-permission-checked label name in getMergedTemplateLabels");
    			}
    		}
    		
    		StringBuilder ret = new StringBuilder(basicLabelStr);
    		TractionSecurityManager security = context.getSecurityManager();
    		
    		for(String lnStr : dataLabels)
    		{
    			// label names may be quoted or unqualified; normalize them first
    			lnStr = LabelNameUtil.getNormalizedLabelName(lnStr);
    			
    			// Qualified names are parsed, checked for duplicates and checked for use
    			// permission; unqualified names are compared only by short name.
    			if(LabelNameUtil.labelNameIsQualified(lnStr))
    			{
    				try{
        				/*
        				 * parse the label and see if it matches any
        				 * existing parsed label name.  If no match, 
        				 * it is permission-checked
        				 */
        				LabelName ln = rapidSelector.parseLabelName(lnStr, null);
        				
	        			// A qualified label is added in the rapid selector format of its parsed
	        			// form, not as typed.
	        			if(ln != null && ! parsedLabelNames.contains(ln) &&
        					       LabelNameUtil.checkUseLabelName(ln, security))
	        			{
	        				ret.append(' ');
    						ret.append(ln.getRapidSelectorFormat());
        				}
    				}catch(UnrecognizedLabelException ule){
    					// don't merge label names that can't be parsed; just log it
    					Debug.formparser.println("Not merging label name ", lnStr, " due to ", ule.getMessage());
    				}
    			}
    			else
    			{
    				// unqualified: compare by short name against the template labels
    				String compareWith = lnStr.replaceAll("\"", "").replaceAll(":", "");
    				
    				boolean foundMatch = false;
    				for(LabelName parsedLabelName: parsedLabelNames){
    					if(parsedLabelName.isSameShortName(compareWith)){
    						foundMatch = true;
    						Debug.formparser.println("Not merging unqualified label name ", lnStr,
    								" because it is equivalent to ", parsedLabelName.getShortName());
    						break;
    					}
    				}
    				
    				// An unqualified label without a match is appended as normalized, without a
    				// permission check.
    				if(! foundMatch){
    					Debug.formparser.println("Merging unqualified label name ", lnStr);
    					
    					ret.append(' ');
    					ret.append(lnStr);
    				}
    			}
    		}
    		basicLabelStr = ret.toString();
    	}
    	
    	return basicLabelStr;
    }

    /**
     * An autosave returns the default rs, leaving navigation unchanged; a manual save returns null
     * so the form comes back showing the draft id or error.
     */
    protected String saveDraft(String rs) throws TractionSecurityException
    {
    	saveDraft();
    	
    	preserveUploadedAttachments();
        context.setUrl(newformdata);
		
        if(data.autoSave){
        	return rs;
        }
        
        return null;
    }
    
    /**
     * Saves and then cancels the activity, returning the default rs even when the save wrote an
     * error.
     */
    protected String finishLater(String rs) throws TractionSecurityException
    {
    	saveDraft();
        context.setUrl(newformdata);
        
        ActivityUtil.cancelActivity(context, data);
        return rs;
    }
    
    /**
     * Builds a fresh entry from the form, saves it as a draft and records its id on the form; save
     * failures become edit_error, while AuthenticationException propagates.
     */
    private void saveDraft() throws AuthenticationException
    {
    	try{
    		Debug.formparser.println("Saving ", (data.autoSave ? "autosave" : "normal"), " draft.");
    		// createNewEntry runs inside, so entry is replaced on every save.
    		loadFormData();		       //put all the parameters into the entry object
    		entry.setContentFormat(data.format);
    		entry.saveDraft();
    		// Recording the id lets the next save bind to the same draft through applyFormData.
    		newformdata.setParameter(FM_EDIT_WORKING_DRAFT_ID, entry.getDraftID());
    	}catch(AddressException | PersonalDraftDataModificationException | TractionRuntimeException e){
    		Debug.logWarning(Debug.formparser, e, "Error saving draft");
    		newformdata.setParameter(FM_EDIT_ERROR, e.getMessage());
    	}
    }
    
    /**
     * Deletes each requested draft independently, so one failure does not stop the rest; messages
     * are joined with "<br>".
     */
    protected String deleteDraft(String rs)
    {
    	// An empty id list is reported at once and nothing else runs.
    	if(data.deleteDraftIds.isEmpty())
    	{
    		newformdata.setParameter(FM_EDIT_ERROR, i18n.core("editformparser_error_no_draft_ids_specified"));
    		context.setUrl(newformdata);
    		return null;
    	}

    	StringBuilder deleteDraftConfirmations = new StringBuilder();
    	StringBuilder deleteDraftErrors = new StringBuilder();
    	String error;
    	boolean cleanup = false;
    	
    	for(String draftId: data.deleteDraftIds)
    	{
	    	// Deleting the draft being edited means the whole editing session is discarded after
	    	// the loop.
	    	if(draftId.equals(data.workingDraftId))
	    	{
	    		/*
	    		 * they're deleting the draft they're working in;
	    		 * clean up the whole session after the draft is deleted.
	    		 */
	    		Debug.formparser.println("Working draft ID matches delete draft ID; cleaning up form data.");
	    		cleanup = true;
	    	}
	    	
	    	error = null;
	    	try{
	    		// A false result from the draft manager becomes a per-draft error message.
	    		if(context.getPersonal().getPersonalDrafts().deleteDraft(draftId)){
	    			error = null;
	    		}else{
	    			error = i18n.core("editformparser_error_message_could_not_delete_draft", draftId);
	    		}
	    	}catch(PersonalDraftDataModificationException pdde){
	    		Debug.logWarning(Debug.formparser, pdde, "Error deleting draft");
	    		error = pdde.getMessage();
	    	}
	    	
	    	if(error == null){
	    		if(! deleteDraftConfirmations.isEmpty()){
	    			deleteDraftConfirmations.append("<br>");
	    		}
	    		
	    		deleteDraftConfirmations.append(i18n.core("editformparser_delete_draft_confirmation_message", draftId));
	    	}else{
	    		if(! deleteDraftErrors.isEmpty()){
	    			deleteDraftErrors.append("<br>");
	    		}
	    		
	    		deleteDraftErrors.append(error);
	    	}
    	}
    	
    	// On cleanup the session's temporary attachments are deleted and all edit_ parameters
    	// removed; otherwise passThrough rebuilds the form from the request without recording its
    	// own errors.
    	if(cleanup)
    	{
    		data.prepareFileData(false, getNewEntryProvider(), context);
    		if(data.attachments != null)
    		{
    			FileUtil.deleteTemporaryFiles(context, data.attachments);
    		}
    		clearFormData();
    	}
    	else
    	{
    		passThrough(false, false);
    	}
    	
    	if(! deleteDraftConfirmations.isEmpty())
    	{
    		newformdata.setParameter(FM_EDIT_CONFIRMATION, deleteDraftConfirmations.toString());
    	}
 
    	if(! deleteDraftErrors.isEmpty())
    	{
    		newformdata.setParameter(FM_EDIT_ERROR, deleteDraftErrors.toString());
    	}
    	
    	// Only a non-empty rs installs the url here and is converted to null; cancelSession passes
    	// null and gets null back with the url left as earlier steps set it.
    	if(StringUtils.isNotEmpty(rs))
    	{
        	context.setUrl(newformdata);
        	rs = null;
    	}
    	

    	return rs;
    }
    
    /**
     * The permission check runs only to set the edit-kind flags and any error; its result is
     * ignored and cancellation always proceeds.
     */
    protected String cancelSession(String rs)
    {
		checkProjectAndPermissions();
		// deleteDraft(null) deletes the drafts listed in edit_delete_draft_ids.
		if(data.deleteOnCancel)
		{
	    	deleteDraft(null);
		}
    	// Temporary uploads not used by the working draft are deleted before the activity is
    	// cancelled.
    	removeNonDraftTempFiles();
		ActivityUtil.cancelActivity(context, data);
		return rs;
    }
    
    /**
     * Submits the current edit form to the Journal.
     * @param requestedRsFormat - an rs expression to use if there is a successful submission
     * @return
     * @throws TractionSecurityException
     */
    protected String submitToJournal(String requestedRsFormat) throws TractionSecurityException
    {
    	// Building the entry can fail on setup or on a bad email address; both return null with
    	// the error on the form.
    	try
    	{
    		loadFormData();
    	}
    	catch (TractionRuntimeException jx)
    	{
    		onEditSetupFailure(jx);
    		return null;
    	}
    	catch (AddressException ae)
    	{
    		Debug.logWarning(Debug.formparser, ae, "Bad email address?");
    		preserveUploadedAttachments();
    	    newformdata.setParameter(FM_EDIT_ERROR, ae.getMessage());
    	    context.setUrl(newformdata);
    	    return null;
    	}
    	
    	// A submission with no usable title or content never reaches the journal.
    	if(contentOkayForSubmission())
    	{
	    	Exception failureToPost = null;
	    	final long start = System.currentTimeMillis();
	    	try
	    	{
	    		// Submit failures set failureToPost and each has its own handler that writes
	    		// edit_error.
	    		submitToJournal_();
	    	}
	    	catch (NamingCollisionException nce)
	    	{	
	    		Debug.logWarning(Debug.formparser, nce, "Naming collision");
	    		failureToPost = nce;
	    		onNamingCollision();
	    	}
	    	catch (TransformationException te)
	    	{
	    		Debug.logWarning(Debug.formparser, te, "Failed to transform for submit");
	    		failureToPost = te;
	    		onTransformationException();
	    	}
	    	catch (SubmitException se)
	    	{
	    		failureToPost = se;
	    		onSubmitException(se);
	    	}
	    	finally
	    	{
	    		// The finally block runs after a failure too, so post-submit work depends only on
	    		// whether the entry reports success, and a failure in draft cleanup is logged
	    		// without undoing the submission.
	    		long now = System.currentTimeMillis();
	    		Debug.log.println((now - start) + "ms");
	    		if(entry.wasSuccessful())
	    		{
	    			logNewRecord();
	    			ActivityUtil.completeActivity(context, entry);
	    			try{
	    				deleteDraftAfterSubmit();
	    			}catch(PersonalDraftDataModificationException | RuntimeException cat_fire){
	    				Debug.logWarning(Debug.formparser, cat_fire, "Failed to clean up personal drafts after submission");
	    			}
	    		}
	    	}
	    	// Only a clean submit navigates; any failure returns null so the form is shown with
	    	// the error.
	    	if(failureToPost == null)
	    	{
	    		requestedRsFormat = createRsExpression(requestedRsFormat, entry.getNewRecordId());
	    	}
	    	else
	    	{
	    		requestedRsFormat = null;
	    	}
    	}
    	else
    	{
    		onCantSubmitToJournal();
    		return null;
	    }
    	
		// Warnings are recorded on both success and failure paths that reach this point.
		saveWarningMessages();

        return requestedRsFormat;
    }
    
    /**
     * Example: two warnings produce edit_warning0, edit_warning1 and edit_warning_count "2"; the
     * url is installed only when there is at least one warning.
     */
    private final void saveWarningMessages()
    {
    	int warningNum = 0;
    	for(String warningMsg: entry.getSubmissionWarningMessages())
    	{
    		String warningParamName = (FM_EDIT_WARNING + warningNum);
    		newformdata.setParameter(warningParamName, warningMsg);
    		newformdata.stickParameter(warningParamName);
    		warningNum++;
    	}
    	if(warningNum > 0)
    	{
    		String warningCountParamName = (FM_EDIT_WARNING + "_count");
    		newformdata.setParameter(warningCountParamName, String.valueOf(warningNum));
    		newformdata.stickParameter(warningCountParamName);
    		
    		context.setUrl(newformdata);
    	}
    }
    
    /**
     * The browser id check runs after the entry is configured and before submit, so a failing
     * check prevents submission.
     */
    private final TractionId submitToJournal_() throws SubmitException
    {
		entry.setContentFormat(data.format);

		// URLs to capture are handed to the entry as automatic attachment capture options only
		// when the form supplied some.
		if (data.attachurls != null)
		{
			ClassicMutableAutomaticAttachmentCaptureOptions options = new ClassicMutableAutomaticAttachmentCaptureOptions();
			options.setURIs(data.attachurls);
			entry.setAutomaticAttachmentCaptureOptions(options);
		}

		context.getSecurityManager().checkBrowserIdX(context);
		
		TractionId result = entry.submit();
		
	    return result;
    }
    
    /**
     * generates the rs expression to navigate to after a successful submission.
     * @param requestedRsFormat requested rs expression, possibly with MessageFormat placeholders
     * @param newID the id of the newly created record
     * @return
     */
    private final String createRsExpression(String requestedRsFormat, TractionId newID)
    {
        // The base target is the original id for an edit, the comment target with " comments" for
        // a comment, or the new id otherwise.
        String rs = requestedRsFormat;
	    
		TractionId originalEditTarget;
		String newrs;
		
		// edit: go back to the original id
		// comment: go to the comments of the target
		// everything else: go to the new entry
		
	    if(isedit)
	    {
		    originalEditTarget = data.editId.getOriginal();
		    newrs = originalEditTarget.toString();
	    }
	    else if(iscomment)
		{
		    newrs = data.commentId + " comments";
		    originalEditTarget = null;
		}
		else
		{
			if(newID != null)
			{
				newrs = newID.toString();
			}
			else
			{
				newrs = null;
			}
			originalEditTarget = null;
		}
	    	    
	    /*
	     * if the requested RS format contains placeholders, fill them in with
	     * the new id, the comment target and the original edit target
		 */
	    if(rs != null && rs.indexOf('{') != -1)
	    {
	    	if(newID != null)
	    	{
		    	rs = MessageFormat.format(rs, newID.toString(), Objects.toString(data.commentId, ""),
		    			Objects.toString(originalEditTarget, ""));
		    	// A filled-in template replaces the default target, so the result is " " followed
		    	// by the formatted expression.
		    	newrs = "";
	    	}
	    	else
	    	{
	    		// Placeholders cannot be filled without a new id, so only the default target is
	    		// used.
	    		rs = null;
	    	}
	    }
	    
	    // Example: a comment target C with requested rs "x" gives "C comments x"; a null requested
	    // rs gives "C comments".
	    rs = (rs != null) ? (newrs + " " + rs) : newrs;
	    
	    Debug.formparser.println("Navigating to RS=", rs);
	    
	    return rs;
    }
    
    /**
     * The working draft is deleted only if it still exists in the personal drafts.
     */
    private final void deleteDraftAfterSubmit() throws PersonalDraftDataModificationException
    {
		 PersonalDraftManager manager = context.getPersonal().getPersonalDrafts();
		 
    	if(data.workingDraftId != null){
    		PersonalDraft thisDraft = manager.getDraft(data.workingDraftId, false);
			if(thisDraft != null){
				manager.deleteDraft(data.workingDraftId);
			}
    	}
    	
    	// delete the drafts that are alternatives for the same target and/or names state
    	if(data.deleteAltOnSubmit){
    		// Alternative drafts are matched on the entry's edit, comment and reply targets and,
    		// when it links by names, its page name states; the working draft id is passed in as
    		// well.
    		List<PersonalDraft> altDrafts = AlternativePersonalDraftsTag.getAlternativeDrafts(manager.getDrafts(false),
    				getEditTarget(), getCommentTarget(), getReplyTarget(), 
    				entry.getLinkByNames() ? entry.getPageNameStates() : new ArrayList<PageNameState>(), 
    						data.workingDraftId);
    		manager.deleteDrafts(altDrafts.stream().map(PersonalDraft::getId).collect(Collectors.toSet()));
    	}
    }
     
    private final TractionId getEditTarget()
    {
    	if(entry instanceof NewEdit ne)
    	{
    		return ne.getTractionId();
    	}
    	return null;
    }
    
    private final TractionId getCommentTarget()
    {
    	if(entry instanceof NewEntry ne)
    	{
    		return ne.getCommentTargetId();
    	}
    	return null;
    }

    /**
     * Only the first reply target is used for matching.
     */
    private final TractionId getReplyTarget()
    {
    	if(entry instanceof MailReply mr)
    	{
    		return mr.getTargetIds()[0];
    	}
    	return null;
    }
    
    /**
     * Comments need content, while other entries accept a title or content, so each kind gets its
     * own message.
     */
    private final void onCantSubmitToJournal()
    {
    	String errormessage;
    	if(iscomment)
    	{
    		errormessage = i18n.core("editformparser_error_message_no_title_and_content_comment");
    	}
    	else
    	{
    		errormessage = i18n.core("editformparser_error_message_no_title_and_content");
    	}
    	newformdata.setParameter(FM_EDIT_ERROR, errormessage);
    	preserveUploadedAttachments();
		context.setUrl(newformdata);
    }
    
    /**
     * Unlike the other error handlers, this one does not preserve uploaded attachments on the
     * form.
     */
    private final void onNamingCollision()
    {
    	String errormessage = i18n.core("editformparser_error_message_naming_collision_prevented_submission");
		newformdata.setParameter(FM_EDIT_ERROR, errormessage);
		context.setUrl(newformdata);
    }
    
    /**
     * Also leaves uploaded attachments out of the onward url.
     */
    private final void onEditSetupFailure(Exception e)
    {
    	Debug.logWarning(Debug.formparser, e, "Failure to set up edit operation");
    	
        newformdata.setParameter(FM_EDIT_ERROR, e.getMessage());
        context.setUrl(newformdata);
    }
    
    /**
     * A new record id means the entry was created and only post-processing failed; the message
     * then starts with a success notice naming the target and the new id.
     */
    private final void onSubmitException(SubmitException e)
    {
    	TractionId newID = entry.getNewRecordId();
    	
    	if(newID == null)
    	{
    		Debug.logError(e, "Failed to submit the new entry " + entry);
    	}
    	else
    	{
    		Debug.logError(e, "There was an error during post-processing of " + entry);
    	}
    	
    	String errormessage = e.getMessage();
    	
    	if(newID != null)
    	{
    		/*
    		 * the entry was created but post-processing failed; tell the user
    		 * that the submission itself succeeded
    		 */
    		String successMessage;
    		if(isedit)
    		{
				TractionId originalEditTarget = data.editId.getOriginal();
				successMessage = i18n.core("editformparser_error_message_edit_submit_succeeded_post_processing_error",
						originalEditTarget.toString(), newID.toString());
    		}
    		else if(isemailreply)
    		{
    			successMessage = i18n.core("editformparser_error_message_emailreply_submit_succeeded_post_processing_error",
    					data.emailReplyTargetId.toString(), newID.toString());
    		}
    		else if(iscomment)
    		{
    			successMessage = i18n.core("editformparser_error_message_comment_submit_succeeded_post_processing_error",
    					data.commentId.toString(), newID.toString());
    		}
    		else
    		{
    			successMessage = i18n.core("editformparser_error_message_newentry_submit_succeeded_post_processing_error",
    					newID.toString());
    		}
    		
    		// Example: success notice S with error text E gives "S<br>E"; a null error text leaves
    		// just S.
    		if(errormessage != null)
    		{
    			errormessage = (successMessage + "<br>" + errormessage);
    		}
    		else
    		{
    			errormessage = successMessage;
    		}
    	}
    	
		newformdata.setParameter(FM_EDIT_ERROR, errormessage);
		preserveUploadedAttachments();
		context.setUrl(newformdata);
    	
    }
    
    private final void onTransformationException()
    {
    	preserveUploadedAttachments();
		newformdata.setParameter(FM_EDIT_ERROR, i18n.core("editformparser_error_message_content_nesting_too_deep_for_post"));
		context.setUrl(newformdata);
    }
    
    /**
     * Rebuilds the entry from the request and writes it back to the form so nothing is lost;
     * failures are logged and written to edit_error only when saveError is set.
     */
    protected String passThrough(boolean performChecks, boolean saveError)
    {
		String errorMessage = null;
		try
		{
			checkProjectAndPermissions();
			loadFormData();       //put all the parameters into the entry object
			saveFormData();
		}
		catch (AuthenticationException | AddressException | TractionRuntimeException e)
		{
			Debug.logWarning(Debug.formparser, e, "Pass-through failed");
			errorMessage = e.getMessage();
		}
		if(saveError && errorMessage != null)
		{
			newformdata.setParameter(FM_EDIT_ERROR, errorMessage);
		}
		
		preserveUploadedAttachments();
		context.setUrl(newformdata);
		return null;
    }
    
    protected void logNewRecord()
    {
    	Debug.logInfo("Successfully submitted " + entry + " received via classic web forms interface.");
    }
    
    /**
     * creates the new entry of the type matching the kind of edit
     */
    protected void createNewEntry() throws AuthenticationException
    {
		// Uses the same precedence as checkProjectAndPermissions: edit, comment, email reply,
		// email-out, then a plain new entry.
		if(isedit)
		{
			// The format and exact flag decide which version is edited and how its content is
			// presented.
			entry = context.getSdkFactory().createNewEntryEdit(data.editId, context, data.format, data.editExact);
		}
		else if(iscomment)
		{
			entry = context.getSdkFactory().createNewComment(data.project, data.commentId, context);
		}
		else if(isemailreply)
		{
			entry = context.getSdkFactory().createMailReply(data.emailReplyTargetId, data.project, context);
		}
		else if(isemailarticles)
		{
			entry = context.getSdkFactory().createNewMailOutEntry(data.emailOutIncludeIds,
					data.project, context, data.emailLogMessage, data.emailOutExcludeIds);
		}
		else
		{
			entry = context.getSdkFactory().createNewEntry(data.project, context);
		}
    }
    
    /**
     * Replaces entry on every call, so callers must not keep an earlier reference.
     */
    protected void loadFormData() throws AuthenticationException, AddressException
    {
    	createNewEntry();
    	applyFormData(context, data, entry, isedit);
    }
    
    private static final void applyFormData(Context context, EditFormData data, NewContentEntry ne, boolean isedit) throws AddressException
    {
    	// before anything else, the entry class must be set
		
		String entryClassName = data.entryProperties.get("_class");
		// With no custom type, a non-blank _class property sets the class directly; with a custom
		// type, both are resolved together; otherwise the entry keeps its class.
		if(data.customEntryType == null)
		{
			if(StringUtils.isNotBlank(entryClassName))
			{
				ne.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClassName));
			}
		}
		else
		{
			ne.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEffectiveEntryClass(data.customEntryType, entryClassName));
		}

    	NewEdit ned = ne instanceof NewEdit ? (NewEdit)ne : null;
    	NewMailEntry me = ne instanceof NewMailEntry ? (NewMailEntry)ne : null;
    	MailReply mr = ne instanceof MailReply ? (MailReply)ne : null;

    	if(data.title != null)
		{
    		// Mail titles are reduced to literal text before use as a subject, while other entries
    		// take the title as submitted.
    		if(me != null)
        	{
        		me.setTitle(HtmlUtil.getLiteralText(data.title));
        	}
        	else
        	{
        		ne.setTitle(data.title);
        	}
		}
		if(data.content != null)
		{
			ne.setContent(data.content);
		}
		if(data.labels != null)
		{
			ne.setLabels(data.labels);
		}
		// Templates never take relationships from the form.
		if(! ne.isTemplate() && data.relationships != null)
		{
			ne.setRelationships(data.relationships);
		}
		if(data.headerVolume != null)
		{
			ne.setHeaderVolume(data.headerVolume);
		}
		ne.setAutomaticLineWrappingActive(data.plainTextContent);
		
		// add file datas
		if(data instanceof EditFormDataForSubmission dataForSubmission)
		{
			// Attachments are prepared against this entry, so new uploads are numbered after its
			// existing attachments; only submission data carries files.
			dataForSubmission.prepareFileData(true, getExistingNewContentEntryProvider(ne), context);
			if(dataForSubmission.attachments != null){
				ne.setAttachments(dataForSubmission.attachments);
			}
		}
		
		ne.setIsAutoSave(data.autoSave);
		// The draft id is bound only if the draft still exists, so a deleted working draft leads
		// to a new draft on the next save.
		if(data.workingDraftId != null)
		{
			PersonalDraft workingDraft = context.getPersonal().getPersonalDrafts().getDraft(data.workingDraftId, false);
			if(workingDraft != null){
				ne.setDraftID(data.workingDraftId);
			}
		}
		
		// The edit description applies only to edits of existing entries.
		if(isedit && ned != null)
		{
			if(data.editDesc != null)
			{
				ned.setDescription(data.editDesc);
			}
		}

		// if the link by names flag is missing, keep the entry's own setting
		boolean linkByNames = data.linkByNames == null ? ne.getLinkByNames() : data.linkByNames;
		ne.setNameLinkData(linkByNames, data.nameStates, data.forwardLinkNameState);

		ne.setPublishOnSubmit(data.publishOnSubmit);
		
		if(data.sectionsEncoded != null)
		{
			ne.setSectionsEncoded(data.sectionsEncoded);
		}
		if(data.childrenEncoded != null)
		{
			ne.setChildrenEncoded(data.childrenEncoded);
		}
		
		if(data.entryStyle != null)
		{
			ne.setEntryStyle(data.entryStyle);
		}
		
		if(data.entryLabels != null)
		{
			ne.setEntryLabels(data.entryLabels);
		}
		
		// Mail entries also get addresses, the link option and the message format; a bad From or
		// Reply-To address aborts with AddressException.
		if(me != null)
		{
			addAddresses(context, me, data);
			
			if(data.emailIncludeTractionLinks != null)
			{
				me.setIncludeTractionLinks(data.emailIncludeTractionLinks);
			}
			
			if(data.emailFormat != null)
			{
				me.setMessageFormat(data.emailFormat);
			}
		}
		
        //transfer all serializable properties
		
    	GetPutProperty auxstore = ne.getProperties();
		String name;
    	// The _class property was already applied as the entry class and is skipped here; all
    	// other properties are copied as strings.
    	for(Map.Entry<String, String> e: data.entryProperties.entrySet())
		{
			name = e.getKey();
			if("_class".equals(name)){ continue; } //set above
			
			auxstore.putProperty(name, e.getValue());
		}
    }
    
    /**
     * Order matters: the From address is set first, so a missing From fails before any recipient
     * is added.
     */
    public static final void addAddresses(Context context, NewMailEntry me, EditFormData data)  throws AddressException
    {
		setFrom(context, me, data);
		
        addRecipient(me, data.emailTo, SupportedRecipientType.TO);
        addRecipient(me, data.emailCc, SupportedRecipientType.CC);
        addRecipient(me, data.emailBcc, SupportedRecipientType.BCC);
        
        setReplyTo(me, data);
    }
    
    private static void setFrom(Context context, NewMailEntry me, EditFormData data) throws AddressException
    {
		// A bad explicit From address is reported to the user. The message labels it with the
		// from header name.
		if(StringUtils.isNotBlank(data.emailFrom))
		{
			try
			{
				me.setFrom(data.emailFrom);
			}
			catch (AddressException e)
			{
				/*
				 * make sure they know the form field that is a problem via a
				 * decent error message
				 */
				throw new AddressException(i18n.core("editformparser_error_message_email_address_problem",
        				data.emailFrom,
        				i18n.core("mailheader_from"),
        				"<br>" + e.getMessage()));
			}
		}
		
		// When the form gives no From, an address already set on the entry is kept; the server
		// default is used only when none exists.
		if(StringUtils.isNotBlank(me.getFrom()))
		{
			return;
		}

		/*
		 * there is no from address yet; use the server's default from address.
		 * if there is none, throw an AddressException with a message suited
		 * to the user.
		 */
		String defaultFrom = MailUtil.getDefaultServerEmailFromAddressWithFriendlyName(context);
		if(StringUtils.isBlank(defaultFrom))
		{
			Debug.logWarning("No default from address specified for this server");

			// Server administrators get a message aimed at fixing the server setting; other users
			// get a general one.
			if(context.getSecurityManager().checkServerAdminQ())
			{
				throw new AddressException(i18n.core("mailhandler_must_have_valid_from_address_message_serveradmin_user"));
			}
			else
			{
				throw new AddressException(i18n.core("mailhandler_must_have_valid_from_address_message_normal_user"));
			}
		}
		
		try
		{
			me.setFrom(defaultFrom);
		}
		catch (AddressException e)
		{
			// A default address that cannot be set is logged with its value, and only
			// administrators see the underlying parse error.
			Debug.logWarning(Debug.formparser, e, "Failed to set default from address for email reply " + defaultFrom);
			
			if(context.getSecurityManager().checkServerAdminQ())
			{
				throw new AddressException(i18n.core("mailhandler_must_have_valid_from_address_message_serveradmin_user") + " " + e.getMessage());
			}
			else
			{
				throw new AddressException(i18n.core("mailhandler_must_have_valid_from_address_message_normal_user"));
			}
		}
    }
    
    /**
     * A blank Reply-To is ignored; an invalid one is rethrown with the form field named in the
     * message.
     */
    private final static void setReplyTo(NewMailEntry me, EditFormData data)  throws AddressException
	{
        if(StringUtils.isNotBlank(data.emailReplyTo))
        {
        	try
        	{
        		me.setReplyTo(data.emailReplyTo);
        	}
        	catch (AddressException e)
        	{
        		/*
        		 * make sure they know the form field that is a problem via a
        		 * decent error message
        		 */
        		throw newAddressException(data.emailReplyTo, i18n.core("mailheader_reply-to"), e);
        	}
        }
	}
    
    private final static AddressException newAddressException(String address, String typeStr, AddressException e)
    {    	
    	return new AddressException(i18n.core("editformparser_error_message_email_address_problem",
				address, typeStr, "<br>" + e.getMessage()));
    }
    
    /**
     * A bad recipient never reaches the user; it is logged with its type and address and the
     * others are still added.
     */
    private final static void addRecipient(NewMailEntry me, String address, SupportedRecipientType type)
    {
    	/*
    	 * all recipients are optional; invalid ones are logged and skipped
    	 */
    	if(StringUtils.isNotBlank(address))
    	{
    		try
    		{
				me.addRecipients(address, type);
    		}
    		catch(AddressException e)
    		{
    			Debug.logWarning(Debug.formparser, e, "Failed to set recipient of type " + type + " - " + address);
    		}
    	}
    }
    
	/**
	 * Matches two or more self-closing break tags ("<br/>" or "<br />") at the end of the text,
	 * with line breaks allowed between groups; "<br /><br />" matches fully, while a single "<br
	 * />" does not.
	 */
	private static final Pattern ALTERNATIVE_EMPTY_CONTENT_PATTERN = Pattern.compile("(<br ?/>)+[\\n\\r]*(<br ?/>)+$");
    
    /**
     * Decides only whether to submit; the break-only check merely clears edit_content on the
     * onward url so the form does not show those breaks again.
     */
    protected boolean contentOkayForSubmission()
    {
    	String trimmedcontent = entry.getContent().trim();
    	String trimmedtitle = entry.getTitle().trim();
    	
    	/*
    	 * HTML content consisting only of line breaks is treated as empty
    	 */
    	if((ContentFormat.HTML.equals(data.format) &&
    			StringUtils.isNotBlank(data.content) &&
			    trimmedcontent.isEmpty() &&
			    ALTERNATIVE_EMPTY_CONTENT_PATTERN.matcher(data.content).replaceAll("").isEmpty()))
    	{
    		newformdata.setParameter(FM_EDIT_CONTENT, "");
    	}
		
    	// Edits and new entries need a title or content, comments need content; an email reply is
    	// not a comment, so it falls under the new entry rule.
    	boolean editok =
    		(isedit &&
    				(!trimmedtitle.isEmpty() || !trimmedcontent.isEmpty()));
    	
    	boolean commentok =
    		(iscomment &&
    			data.content != null && !trimmedcontent.isEmpty());

    	boolean newentryok =
			(!iscomment && !isedit &&
    				(!trimmedtitle.isEmpty() || !trimmedcontent.isEmpty()));

    	return (editok ||
    			commentok ||
    			newentryok);
    }
    
    /**
     * Only parameter names present in the incoming request are removed, so parameters first added
     * to newformdata in this request survive.
     */
    protected void clearFormData()
    {
    	Iterator<String> allparams = reqdata.getParameterNames();
    	String name;
    	while(allparams.hasNext())
    	{
    		name = allparams.next();
    		if(name.startsWith(FM_EDIT_PREFIX))
    		{
    			newformdata.removeParameter(name);
    		}
    	}
    }

    /**
     * Inverse of applyFormData: writes the entry's fields as edit_ parameters so that a draft or
     * pass-through can rebuild the same entry from the form.
     */
    protected void saveFormData()
    {
    	/* encode the properties of the new entry into parameters of the form
    	 * so that they can be reloaded from a draft */

    	NewEdit  ned = entry instanceof NewEdit  ? (NewEdit)entry  : null;
    	MailReply  mr = entry instanceof MailReply  ? (MailReply)entry  : null;
    	NewMailEntry  me = entry instanceof NewMailEntry  ? (NewMailEntry)entry  : null;
    	NewMailOutEntry  eo = entry instanceof NewMailOutEntry  ? (NewMailOutEntry)entry  : null;
        
    	// Clearing first drops request parameters the entry no longer has, so stale values cannot
    	// come back.
    	clearFormData();
    	
        Project proj = entry.getProject();
        String projectname = (proj != null) ? proj.getName() : null;
        
        List<String> verbs = entry.getVerbs();
        
		newformdata.setParameter(FM_EDIT_ACTION, data.action.getValue());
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
		if(sections_encoded != null){
			newformdata.setParameter(FM_EDIT_SECTIONS_ENCODED, sections_encoded);
		}
		String children_encoded = entry.getChildrenEncoded();
		if(children_encoded != null){
			newformdata.setParameter(FM_EDIT_CHILDREN_ENCODED, children_encoded);
		}
		String entrystyle = entry.getEntryStyle();
		if(entrystyle != null){
			newformdata.setParameter(FM_EDIT_ENTRYSTYLE, entrystyle);
		}
		
		String customEntryType = entry.getEntryClass().getCustomEntryTypeName();
		if(customEntryType != null)
		{
			newformdata.setParameter(FM_EDIT_CUSTOM_ENTRY_TYPE, customEntryType);
		}
		
    	Collection<TractionId> entryLabels = entry.getEntryLabels(); 
    	if(entryLabels != null && ! entryLabels.isEmpty())
		{
    		newformdata.setParameter(FM_EDIT_ENTRY_LABELS, StringUtil.join(entryLabels, ','));
		}
    	
    	newformdata.putIntProperty(FM_EDIT_EMAIL_HEADER_VOLUME, entry.getHeaderVolume().ordinal());
    	
    	//put some key parameters from the original context into play
    	
    	TractionId commenttarget = getCommentTarget();
    	if(commenttarget != null)
    	{
    		newformdata.setParameter(FM_EDIT_COMMENT_ID, commenttarget.getName());
    	}
    	
		// The flags are rebuilt from the entry's type because a loaded draft may be of a different
		// kind than the request.
		isedit = false;
		iscomment = false;
		isemailreply = false;
		isemailarticles = false;
		TractionId[] replytargets = mr == null ? null : mr.getTargetIds();
		Set<TractionId> emailtargets = eo == null ? null : eo.getEntriesToSend();
		
		// An edit also fills the "proj" and "rec" parameters from the original entry and uses the
		// draft's edit view type.
		if(ned != null)
		{
		    TractionId original = ned.getTractionId();
		    
			newformdata.setParameter(FM_EDIT_EDIT_ID, original.getName());
			newformdata.setParameter("type", data.draftEditViewType);
			newformdata.setParameter("proj", projectname);
			newformdata.setParameter("rec", String.valueOf(original.getEntry()));
		    newformdata.setParameter(FM_EDIT_EDIT_DESC, ned.getDescription());
			newformdata.setParameter(FM_EDIT_EXACT_ENTRY, String.valueOf(! ned.isCurrent()));
			isedit = true;
		}
		else if(commenttarget != null)
		{
			newformdata.setParameter("type", data.draftCommentViewType);
			iscomment = true;
		}
		else if(mr != null && replytargets != null && replytargets.length != 0)
		{
			// The reply target is written as its project name directly followed by its entry
			// number.
			newformdata.setParameter(FM_EDIT_EMAILREPLY_ID, replytargets[0].getProject().getName() + replytargets[0].getEntry());
			newformdata.setParameter("type", data.draftEmailReplyViewType);
			isemailreply = true;
		}
		else if(eo != null && (emailtargets != null && ! emailtargets.isEmpty()))
		{
			// retain the entries to send and the mail-out options
			newformdata.setParameter(FM_EDIT_EMAIL_ENTRIES, StringUtil.join(eo.getEntriesToSend(), ','));
			newformdata.setParameter(FM_EDIT_EMAIL_EXCLUDE_RELATED_ENTRIES, StringUtil.join(eo.getEntriesToExcludeFromRelatedContent(), ','));
			newformdata.putIntProperty(FM_EDIT_EMAIL_INCLUDE_METADATA_VOLUME, eo.getIncludeMetadataHeaderVolume().ordinal());
			newformdata.putBooleanProperty(FM_EDIT_EMAIL_INCLUDE_LABELS, eo.getIncludeLabels());
			newformdata.putBooleanProperty(FM_EDIT_EMAIL_INCLUDE_RELATED, eo.getIncludeRelated());
		}
		else
		{
			newformdata.setParameter("type", data.draftNewViewType);
		}
		
		if(me != null)
		{
			newformdata.setParameter(FM_EDIT_EMAIL_FROM, me.getFrom());
			newformdata.setParameter(FM_EDIT_EMAIL_TO, me.getRecipients(SupportedRecipientType.TO));
			newformdata.setParameter(FM_EDIT_EMAIL_CC, me.getRecipients(SupportedRecipientType.CC));
			newformdata.setParameter(FM_EDIT_EMAIL_BCC, me.getRecipients(SupportedRecipientType.BCC));
			newformdata.setParameter(FM_EDIT_EMAIL_REPLYTO, me.getReplyTo());
			newformdata.putBooleanProperty(FM_EDIT_EMAIL_INCLUDE_LINKS, me.getIncludeTractionLinks());
			// The message format is written as its lower-cased enum name.
			newformdata.setParameter(FM_EDIT_EMAIL_FORMAT, me.getMessageFormat().name().toLowerCase());
		}
		
		String draftID = entry.getDraftID();
		if(draftID != null)
		{
			newformdata.setParameter(FM_EDIT_WORKING_DRAFT_ID, draftID);
		}
		
		newformdata.setParameter(FM_EDIT_SAVE_DRAFT_AUTO, String.valueOf(data.autoSave));
		
		newformdata.setParameter(FM_EDIT_LINK_BY_NAMES, String.valueOf(entry.getLinkByNames()));
		newformdata.setParameter(FM_EDIT_NAMES_ENCODED, ComplexPropertyList.getSerializationFromList(entry.getPageNameStates()));
		
		PageNameState fwdLinkPNS = entry.getForwardLinkNameState();
		if(fwdLinkPNS != null)
		{
			newformdata.setParameter(FM_EDIT_FORWARD_LINK_NAME, fwdLinkPNS.curname);
			newformdata.setParameter(FM_EDIT_FORWARD_LINK_PROJECT, fwdLinkPNS.projectName);
		}
		
		newformdata.setParameter(FM_EDIT_PUBLISH_ON_SUBMIT, String.valueOf(entry.getPublishOnSubmit()));

		//attachments
		data.prepareFileData(true, getNewEntryProvider(), context);
		List<FileData> attachments = entry.getAttachments();
		newformdata.setParameter(FM_EDIT_ATTACHMENTS, ComplexPropertyList.getSerializationFromList(attachments));
		
		// attachment count, alongside the serialization
		newformdata.setParameter(FM_EDIT_ATTACHMENT_COUNT, String.valueOf(attachments.size()));
		
		//transfer all serializable properties
		GetPutProperty auxstore = entry.getProperties();
		String[] propnames = auxstore.getPropertyNames();
		String value;
		if(propnames != null)
		{
			for(String propname: propnames)
			{
				value = auxstore.getProperty(propname);
				if(value != null)
				{
					newformdata.setParameter(FM_EDIT_PROPERTY_PREFIX + propname, value);
				}
			}
		}
    }
    
    /**
     * Deletes the temporary attachment files that are not part of the working draft,
     * as well as the other temporary files of the form
     */
    protected void removeNonDraftTempFiles()
    {
		// Temporary attachments are those in the form that the working draft does not already
		// hold; without a working draft, or when the draft cannot be loaded, every listed
		// attachment counts as temporary.
		data.prepareFileData(false, getNewEntryProvider(), context);
		if(data.attachments != null)
		{
			List<FileData> tempattachments;
			if(data.workingDraftId != null)
			{
				try {
					NewContentEntry tempne = context.getSdkFactory().createDraft(data.workingDraftId, context);
					List<FileData> draftattachments = tempne.getAttachments();
					tempattachments = new ArrayList<FileData>();
					for(FileData cur: data.attachments)
					{
						if(! draftattachments.contains(cur))
						{
							tempattachments.add(cur);
						}
					}
				} catch(IOException ioe) {
					tempattachments = data.attachments;
				} catch(AuthenticationException ae) {
					tempattachments = data.attachments;
				} catch(RuntimeException re) {
					tempattachments = data.attachments;
				}
			} else {
				tempattachments = data.attachments;
			}
			
			FileUtil.deleteTemporaryFiles(context, tempattachments);
		}

		// Other temporary files of the form are always deleted.
		if(data.other != null)
		{
			FileUtil.deleteTemporaryFiles(context, data.other);
		}
    }
    
    /**
     * Adds attachments (serialized combination of preexisting attachments
     * and newly uploaded ones) to the onward url to keep them from
     * being lost
     */
    protected void preserveUploadedAttachments()
    {
		// Because file preparation runs once per request, this writes the same merged list that
		// any earlier step attached to the entry.
		data.prepareFileData(false, getNewEntryProvider(), context);
		if(data.attachments != null)
		{						
			// The merged list is written, so uploads are kept and the count matches the
			// serialized entries.
			newformdata.setParameter(FM_EDIT_ATTACHMENTS, ComplexPropertyList.getSerializationFromList(data.attachments));
			
			// attachment count, alongside the serialization
			newformdata.setParameter(FM_EDIT_ATTACHMENT_COUNT, String.valueOf(data.attachments.size()));
		}
    }
    
    /**
     * The anonymous provider reads the entry field when asked, and its create method replaces that
     * field through createNewEntry.
     */
    protected final NewContentEntryProvider getNewEntryProvider()
    {
		return new NewContentEntryProvider()
		{
	    	@Override
			public NewContentEntry getNewContentEntry()
	    	{
	    		return entry;
	    	}
	    	
	    	@Override
			public NewContentEntry createNewContentEntry() throws AuthenticationException
	    	{
	    		createNewEntry();
	    		return entry;
	    	}
		};	
    }
    
    /**
     * Returns no entry and creates none, so upload numbering starts after the existing attachments
     * with no entry to consult.
     */
    public static final NewContentEntryProvider NULL_NEW_ENTRY_PROVIDER = new NewContentEntryProvider()
	{
    	@Override
		public final NewEntry getNewContentEntry(){ return null; }
    	@Override
		public final NewEntry createNewContentEntry(){ return null; }
	};
    
    public static final NewContentEntryProvider getExistingNewContentEntryProvider(NewContentEntry ne)
    {
    	return new ExistingNewContentEntryProvider(ne);
    }
    
    /**
     * Wraps a fixed entry; its create method never creates one and just returns the wrapped entry.
     */
    private static final class ExistingNewContentEntryProvider implements NewContentEntryProvider
    {
    	private final NewContentEntry entry;
    	
    	private ExistingNewContentEntryProvider(NewContentEntry entry)
    	{
    		this.entry = entry;
    	}
    	
    	@Override
		public final NewContentEntry getNewContentEntry(){ return entry; }
    	@Override
		public final NewContentEntry createNewContentEntry(){ return entry; }
    }
    
    /**
     * Adds the request's uploaded files, the URLs to capture and the prepared attachment lists to
     * the shared form data.
     */
    public static class EditFormDataForSubmission extends EditFormData
    {
    	public ArrayList<String> attachurls;
    	public boolean captureimages;
    	public List<FileData> attachments;
    	public List<FileData> other;
    	
    	public List<FileData> uploads;
    	
    	@SuppressWarnings("unchecked")
		public EditFormDataForSubmission(Context context, GetProperty formdata)
    	{
    		super(context, formdata);

    		// Uploads are taken from the request's files when the data is built, before any action
    		// runs.
    		uploads = StandardFormParser.getFileDatasForUploads(context.getRequest().getFiles());
    		
    		// When capture URLs are supplied, image capture is forced on; otherwise the flag
    		// defaults to true.
    		if(SimpleProperties.loadString(formdata, FM_EDIT_ATTACH_URLS, null) != null)
    		{
    			attachurls = new ArrayList<String>();
    			SimpleProperties.loadList(formdata, FM_EDIT_ATTACH_URLS, attachurls, 3);
    			captureimages = true;
    		}
    		else
    		{
    			attachurls = null;
    			
    			captureimages = SimpleProperties.loadBoolean(formdata, FM_EDIT_CAPTURE_IMAGES, true);
    		}
    	}
    	
    	/**
    	 * Preparation runs once; later calls return at once, so the first caller's provider and
    	 * security setting decide how uploads are numbered.
    	 */
    	private boolean prepared = false;
    	public void prepareFileData(boolean requireSecurity, NewContentEntryProvider neProvider, Context context)
    	{
    		if(prepared)
    		{
    			return;
    		}
    		
    		attachments = getPreparedAttachmentsFileData(context, neProvider, requireSecurity,
    				attachmentsSerialization, attachurls, uploads);
    		
    		other = getPreparedOtherFileData(otherFilesSerialization);
    		prepared = true;
    	}
    	
    }
    
    /**
     * Returns null when there is no serialized attachment list, and in that case uploads are not
     * added to any list.
     */
    public static final List<FileData> getPreparedAttachmentsFileData(Context context, NewContentEntryProvider neProvider,
    		boolean requireSecurity, String attachments_serialization, List<String> attachurls, List<FileData> uploads)
    {
    	NewContentEntry ne = neProvider.getNewContentEntry();
    	List<FileData> attachments = null;
			
			if (attachments_serialization != null)
			{
				attachments = ComplexPropertyList.getListFromSerialization(attachments_serialization, FileData.class);
				
				if (!CollectionsUtil.isNullOrEmpty(uploads))
				{
					try{
			    		// An entry is needed only to number uploads; if creating it fails, a login
			    		// prompt is sent only when security is required, and numbering continues
			    		// without an entry.
			    		if(ne == null){
			    			ne = neProvider.createNewContentEntry();
			    		}
					}catch(AuthenticationException ae){
						if(requireSecurity)
						{
							TractionSecurityException.sendLoginPrompt(ae, context);
						}
					}
					
					// number the uploads after the existing attachments
					int nextattachmentnumber = getNextAttachmentNumber(ne, attachments);
					for (FileData upload: uploads)
					{
						upload.setNumber(nextattachmentnumber);
						
						attachments.add(upload);
						nextattachmentnumber++;
					}
				}
			}

		return attachments;
    }
    
    public static final List<FileData> getPreparedOtherFileData(String other_serialization)
    {
    	List<FileData> other = null;
		if (other_serialization != null)
			other = ComplexPropertyList.getListFromSerialization(other_serialization, FileData.class);
		return other;
    }
    
    /**
     * Example: the entry's next number 3 and the last listed attachment number 5 give max(6, 3) =
     * 6, so two uploads become 6 and 7; with no entry and no attachments the first upload is 1.
     */
    private static final int getNextAttachmentNumber(final NewContentEntry ne, final List<FileData> attachments)
    {
    	final int nextAttachmentNumber = ne != null ? ne.getNextAttachmentNumber() : 1;
    	// Takes the number of the last list element, which is assumed to be the highest.
    	final int lastAttachmentNumber = (attachments != null && ! attachments.isEmpty()) ? attachments.getLast().getNumber() : 0;
    	return Math.max(lastAttachmentNumber + 1, nextAttachmentNumber);
    }
}
