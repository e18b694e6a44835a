package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

/**
 * Localized message lookups for the user interface, covering collector, entry, file, space
 * and account text. Each method takes the values that fill its message placeholders.
 */
public interface CoreMsg extends Messages {

	/**
	 * The key names the entry in the per-locale properties files, and the default message is used
	 * when a locale has no entry for it. Renaming a key orphans every existing translation, so
	 * each key must stay unique within the interface.
	 */
	@Key("Added_to_x")
	@DefaultMessage("Added to {0}")
	String Added_to_x(String value);

	@Key("Changed_x")
	@DefaultMessage("Changed {0}")
	String Changed_x(String value);

	@Key("Check_in_document")
	@DefaultMessage("Check in {0}")
	String Check_in_document(String value);

	@Key("Choose_option_filler")
	@DefaultMessage("Choose {0}")
	String Choose_option_filler(String string);

	@Key("Collector_confirm_Clear")
	@DefaultMessage("Clear {0}?")
	String Collector_confirm_Clear(String string);

	@Key("Collector_confirm_Overwrite")
	@DefaultMessage("Overwrite {0}?")
	String Collector_confirm_Overwrite(String string);

	@Key("Collector_target_all")
	@DefaultMessage("All {0}:")
	String Collector_target_all(String string);

	/**
	 * Both counts are preformatted Strings. A translation may reorder {0} and {1} freely, for
	 * example Selected (2 of 10):.
	 */
	@Key("Collector_target_selected")
	@DefaultMessage("Selected ({0} of {1}):")
	String Collector_target_selected(String string, String string2);

	@Key("Edit_object")
	@DefaultMessage("Update to {0}")
	String Edit_object(String string);

	@Key("For_example_with_example")
	@DefaultMessage("For example: {0}")
	String For_example_with_example(String example);

	@Key("HTTP_code")
	@DefaultMessage("HTTP code {0}")
	String HTTP_code(String value);

	@Key("Last_Update_at")
	@DefaultMessage("Last Update at {0}")
	String Last_Update_at(String string);

	@Key("Last_Update_by")
	@DefaultMessage("Last Update by {0}")
	String Last_Update_by(String string);
	
	/**
	 * The file count is a String, so any number formatting or pluralisation happens before the
	 * call. For example, "4" gives Move 4 Files.
	 */
	@Key("Move_files_with_count")
	@DefaultMessage("Move {0} Files")
	String Move_files_with_count(String fileCount);

	@Key("New_object")
	@DefaultMessage("New {0}")
	String New_object(String string);

	@Key("Powered_by")
	@DefaultMessage("Powered by {0}")
	String Powered_by(String string);

	@Key("Project_Settings_for")
	@DefaultMessage("Space Settings for {0}")
	String Project_Settings_for(String string);

	@Key("Removed_from_x")
	@DefaultMessage("Removed from {0}")
	String Removed_from_x(String string);

	@Key("Rename_document")
	@DefaultMessage("Rename {0}")
	String Rename_document(String string);

	@Key("Search_project_scope")
	@DefaultMessage("Search {0}")
	String Search_project_scope(String string);

	@Key("Section_title")
	@DefaultMessage("Section {0}")
	String Section_title(String string);


	@Key("TSM_X_project_not_valid")
	@DefaultMessage("{0} is not a valid space.")
	String TSM_X_project_not_valid(String spaceName);

	@Key("TSM_comment_destination_project_inactive")
	@DefaultMessage("The {0} space cannot accept comments because it is inactive.")
	String TSM_comment_destination_project_inactive(String destinationSpace);

	@Key("TSM_comment_destination_project_read_only")
	@DefaultMessage("The {0} space cannot accept comments because it has been marked read-only.")
	String TSM_comment_destination_project_read_only(String destinationSpace);

	/**
	 * {0} is the origin space and {1} is the space the comment was aimed at. The required
	 * destination is not named.
	 */
	@Key("TSM_comment_inaccessible_moderation_proj_only")
	@DefaultMessage("Comments on entries in the {0} space not allowed to be posted to the {1} space. They must be posted in another space which you are not allowed to see.")
	String TSM_comment_inaccessible_moderation_proj_only(String originSpace, String commentSpace);

	/**
	 * In GWT message formats a single quote starts quoted literal text, so the apostrophe is
	 * written as two quotes. One bare quote would silence the rest of the pattern, and "{1}" or
	 * similar after it would print literally.
	 */
	@Key("TSM_comment_inaccessible_moderation_proj_only_without_destination")
	@DefaultMessage("Comments on entries in the {0} space must be posted in a space you''re not allowed to see.")
	String TSM_comment_inaccessible_moderation_proj_only_without_destination(String originSpace);

	/**
	 * The three spaces are origin, the rejected comment space, and the required destination, in
	 * that order.
	 */
	@Key("TSM_comment_moderation_proj_only")
	@DefaultMessage("Comments on entries in the {0} space are not allowed to be posted to the {1} space. They must be posted to the {2} space.")
	String TSM_comment_moderation_proj_only(String originSpace, String commentSpace, String destinationSpace);

	/**
	 * {0} is the origin space and {1} is the space comments must go to.
	 */
	@Key("TSM_comment_moderation_proj_only_without_destination")
	@DefaultMessage("Comments on entries in the {0} space must be posted to the {1} space.")
	String TSM_comment_moderation_proj_only_without_destination(String originSpace, String destinationSpace);

	@Key("TSM_invitation_disabled_in_project_message")
	@DefaultMessage("Invitations are disabled for the {0} space.")
	String TSM_invitation_disabled_in_project_message(String projectRseName);

	@Key("TSM_moveentry_error_message_entry_erased")
	@DefaultMessage("The entry {0} has already been erased.")
	String TSM_moveentry_error_message_entry_erased(String title);

	@Key("TSM_moveentry_error_message_name_collision")
	@DefaultMessage("There is at least one page name currently assigned to {0} from its own space that is not available in the {1} space.")
	String TSM_moveentry_error_message_name_collision(String title, String projectName);

	/**
	 * {0} appears twice and {1} appears twice. Each pair is filled from the same argument, so a
	 * caller passes the title and destination only once.
	 */
	@Key("TSM_moveentry_error_message_names_from_other_projects_or_global")
	@DefaultMessage("There is at least one page name currently assigned to {0} from the global namespace or a space other than its own space or the destination space {1}. Those page names must be removed before {0} can be moved to the {1} space.")
	String TSM_moveentry_error_message_names_from_other_projects_or_global(String title, String destinationRseName);

	@Key("TSM_moveentry_error_message_same_source_destination")
	@DefaultMessage("The entry {0} is already in the {1} space.")
	String TSM_moveentry_error_message_same_source_destination(String title, String projectName);

	@Key("TSM_moveentry_error_message_special_record_type")
	@DefaultMessage("{0} is a special system entry, and may not be moved.")
	String TSM_moveentry_error_message_special_record_type(String title);

	@Key("TSM_newentry_destination_project_inactive")
	@DefaultMessage("The {0} space cannot accept new entries because it is inactive.")
	String TSM_newentry_destination_project_inactive(String projectRseName);

	@Key("TSM_newentry_destination_project_read_only")
	@DefaultMessage("The {0} space cannot accept new entries because it has been marked read-only.")
	String TSM_newentry_destination_project_read_only(String projectRseName);

	@Key("TSM_no_invitation_permission_project_message")
	@DefaultMessage("You do not have permission to invite other users to the {0} space.")
	String TSM_no_invitation_permission_project_message(String projectRseName);

	/**
	 * The doubled quotes produce literal single quotes around the user name, for example: The
	 * built-in 'guest' user account...
	 */
	@Key("TSM_useradmin_error_message_builtin_user")
	@DefaultMessage("The built-in ''{0}'' user account is not configurable.")
	String TSM_useradmin_error_message_builtin_user(String username);

	@Key("User_Preferences_for")
	@DefaultMessage("User Preferences for {0}")
	String User_Preferences_for(String firstname);

	/**
	 * {0} and {1} wrap the label, for example as opening and closing markup. {2} is the value
	 * shown after the label. The three about_ license messages share this shape.
	 */
	@Key("about_license_expiration")
	@DefaultMessage("{0}Expires{1} {2}")
	String about_license_expiration(String p1, String p2, String p3);

	@Key("about_license_id")
	@DefaultMessage("{0}License{1} {2}")
	String about_license_id(String p1, String p2, String p3);

	@Key("about_maintenance_expiration")
	@DefaultMessage("{0}Maintenance Expires{1} {2}")
	String about_maintenance_expiration(String p1, String p2, String p3);

	@Key("about_release_id")
	@DefaultMessage("Release {0}")
	String about_release_id(String releaseVersionString);

	/**
	 * The doubled quote in user's yields one apostrophe. {0} and {1} are the two grey images the
	 * caller inserts.
	 */
	@Key("acladmin_acl_permissions_inactive_user_message")
	@DefaultMessage("This user''s account is currently inactive.  The grey images {0} and {1} indicate what permissions the user would have if this account were activated.")
	String acladmin_acl_permissions_inactive_user_message(String firstGreyImage, String secondGreyImage);

	@Key("acladmin_display_principal_group_type")
	@DefaultMessage("{0} Group")
	String acladmin_display_principal_group_type(String filterSelect);

	@Key("acladmin_display_principal_user_type")
	@DefaultMessage("{0} User")
	String acladmin_display_principal_user_type(String filterSelect);

	@Key("acladmin_effective_permissions_for_project_title")
	@DefaultMessage("Effective Permissions for {0}")
	String acladmin_effective_permissions_for_project_title(String projectRSE);

	@Key("acladmin_groups_result_separator")
	@DefaultMessage("{0} Groups")
	String acladmin_groups_result_separator(String results);

	@Key("acladmin_principal_details_for_entity_title")
	@DefaultMessage("Principal Details for {0}")
	String acladmin_principal_details_for_entity_title(String entityName);

	@Key("acladmin_principal_groups_title")
	@DefaultMessage("{0} Groups")
	String acladmin_principal_groups_title(String groupFilterSelect);

	@Key("acladmin_principal_users_title")
	@DefaultMessage("{0} Users")
	String acladmin_principal_users_title(String userFilterSelect);

	@Key("acladmin_project_access_control_list_title")
	@DefaultMessage("{0} Access Control List (ACL)")
	String acladmin_project_access_control_list_title(String value);

	@Key("acladmin_project_groups_title")
	@DefaultMessage("{0} Space Groups")
	String acladmin_project_groups_title(String project);

	@Key("acladmin_users_result_separator")
	@DefaultMessage("{0} Users")
	String acladmin_users_result_separator(String projectRSE);

	@Key("action_CreateOrEditProfile_error_message_no_profile_project")
	@DefaultMessage("No profile space has been designated for the user {0}.")
	String action_CreateOrEditProfile_error_message_no_profile_project(String username);

	@Key("action_CreateOrEditProfile_error_message_not_permitted")
	@DefaultMessage("You are not allowed to create or edit a user profile for {0}.")
	String action_CreateOrEditProfile_error_message_not_permitted(String userRse);

	@Key("action_Email_entry")
	@DefaultMessage("Email {0}")
	String action_Email_entry(String title);

	@Key("action_Erase_entry")
	@DefaultMessage("Delete {0}")
	String action_Erase_entry(String entryType);

	@Key("action_Export_entry")
	@DefaultMessage("Export {0}")
	String action_Export_entry(String title);

	/**
	 * The \" escapes are Java string escapes. The visible message quotes the draft name with
	 * double quotes, which the message format does not treat as special.
	 */
	@Key("action_LoadForwardLinkDraft_tool")
	@DefaultMessage("Load Private Draft for the Forward Link \"{0}\"")
	String action_LoadForwardLinkDraft_tool(String draftname);

	@Key("action_LoadPersonalDraft_tool")
	@DefaultMessage("Load Private Draft \"{0}\"")
	String action_LoadPersonalDraft_tool(String title);

	@Key("action_Move_entry")
	@DefaultMessage("Move {0}")
	String action_Move_entry(String entryType);

	@Key("active_threads_search_pagetitle")
	@DefaultMessage("Searching Discussions for {0}")
	String active_threads_search_pagetitle(String searchedFor);

	/**
	 * {0} is the selected space scope and {1} is the search text. The argument order follows the
	 * pattern.
	 */
	@Key("active_threads_search_title")
	@DefaultMessage("Searching Discussions for in {0} for {1}")
	String active_threads_search_title(String projectSelect, String searchedFor);

	@Key("active_threads_size_title_tip")
	@DefaultMessage("There are {0} comments on this entry in the current date range")
	String active_threads_size_title_tip(String string);

	@Key("active_threads_title")
	@DefaultMessage("Discussions in {0}")
	String active_threads_title(String projectSelect);

	@Key("activity_entry_count")
	@DefaultMessage("{0} entries")
	String activity_entry_count(String entries);

	@Key("activity_last_update")
	@DefaultMessage("last updated {0}")
	String activity_last_update(String updatedDate);

	@Key("addpagenameoperations_html_title")
	@DefaultMessage("New Pages in {0}")
	String addpagenameoperations_html_title(String pname);

	/**
	 * The two parts are joined with a hyphen. Callers pass them in display order.
	 */
	@Key("advmetrics_view_title")
	@DefaultMessage("Statistics for {0} - {1}")
	String advmetrics_view_title(String p1, String p2);

	@Key("allpagenameoperations_html_title")
	@DefaultMessage("New, Renamed and Removed Pages in {0}")
	String allpagenameoperations_html_title(String pname);

	@Key("allpagenames_html_title")
	@DefaultMessage("All Pages in {0}")
	String allpagenames_html_title(String pname);

	@Key("alternative_drafts_comment_warning_message")
	@DefaultMessage("You already have at least one draft that is also a comment on {0}.")
	String alternative_drafts_comment_warning_message(String title);

	@Key("alternative_drafts_edit_warning_message")
	@DefaultMessage("You already have at least one draft that is also an update to {0}.")
	String alternative_drafts_edit_warning_message(String title);

	@Key("alternative_drafts_emailreply_warning_message")
	@DefaultMessage("You already have at least one draft that is also a an email reply to {0}.")
	String alternative_drafts_emailreply_warning_message(String title);
	
	/**
	 * The link markup is passed in as arguments {1}/{2} and {3}/{4} so translators can move the
	 * link text without touching HTML. Every argument is a String, and the result is a plain
	 * String, so whatever markup the caller supplies appears as it is.
	 */
	@Key("alternative_drafts_multiple_inlinecomment_warning_message")
	@DefaultMessage("You already have multiple drafts that are also comments on {0}.  You can launch the comment window by clicking {1}here{2}.  Then you can use the draft/template selector and the Load Draft button at the top of the page to access your saved drafts.  Or you can {3}check here{4} to indicate that you want to delete them when you post a new version of the comment below.")
	String alternative_drafts_multiple_inlinecomment_warning_message(String title, String openlink, String closelink, String openlink2, String closelink2);

	/**
	 * The argument layout matches the multiple-draft message: title, then two open/close pairs in
	 * that order.
	 */
	@Key("alternative_drafts_single_inlinecomment_warning_message")
	@DefaultMessage("You already have one draft that is also a comment on {0}.  Click {1}here{2} to load it, or {3}check here{4} to indicate that you want to delete it when you post a new version of the comment below.")
	String alternative_drafts_single_inlinecomment_warning_message(String title, String openlink, String closelink, String openlink2, String closelink2);

	@Key("ambiguous_expression_message")
	@DefaultMessage("Your request for {0} produced multiple matches.")
	String ambiguous_expression_message(String param);

	@Key("and_n_more")
	@DefaultMessage("and {0} more")
	String and_n_more(String title);
	
	@Key("answer_question_about_entry")
	@DefaultMessage("Answer a question about {0}")
	String answer_question_about_entry(String title);

	@Key("assignedpagenames_html_title")
	@DefaultMessage("Created Pages in {0}")
	String assignedpagenames_html_title(String pname);

	@Key("atomsnippet_invalid_id_message")
	@DefaultMessage("{0} does not seem to be a Traction ID.")
	String atomsnippet_invalid_id_message(String id);

	/**
	 * The size limit is passed as text already expressed in megabytes, for example "10" gives 10
	 * MB.
	 */
	@Key("attachment_failed_exception")
	@DefaultMessage("Attachments are currently limited to {0} MB.")
	String attachment_failed_exception(String maxFileUploadMB);

	@Key("authoredby_view_title")
	@DefaultMessage("Authored by {0}")
	String authoredby_view_title(String displayName);

	@Key("autosaved_at")
	@DefaultMessage("Last Saved at {0}")
	String autosaved_at(String title);

	@Key("bad_principal_message")
	@DefaultMessage("Sorry, but {0} is not the encoding of a valid principal.")
	String bad_principal_message(String principal);

	/**
	 * {0} and {1} open and close the link around the instructions title.
	 */
	@Key("bookmarklet_embed_line1")
	@DefaultMessage("If you would like to have a TeamPage button or other widget appear on a website that you manage, follow the instructions for {0}Installing Widgets in Your Pages{1}.")
	String bookmarklet_embed_line1(String open, String close);

	/**
	 * The doubled quote in you'd yields one apostrophe. The two arguments open and close the
	 * demonstration link around its text.
	 */
	@Key("bookmarklet_toolbars_installation_line1")
	@DefaultMessage("If you''d like to learn more and watch a step-by-step installation demonstration, {0}click here to watch a demonstration{1} of the toolbar installation process.")
	String bookmarklet_toolbars_installation_line1(String string, String string2);

	/**
	 * The doubled quotes yield literal single quotes around the space name.
	 */
	@Key("bounced_message_no_permissions_message")
	@DefaultMessage("The TeamPage server received your message, but was unable to log it because you do not have permission to post to the space ''{0}''.")
	String bounced_message_no_permissions_message(String proname);

	/**
	 * The three arguments fill the rule name, the group name and the rule type, in order of
	 * appearance.
	 */
	@Key("catch_all_project_warning_unsuitable_permissions")
	@DefaultMessage("This space may not be a suitable as a catch-all space because of its ACLs. Ideally, a catch-all space would include an {0} for the {1} group, and no {2} rules for the Author via Email permission.  Please consider selecting a different space or editing the ACLs for this space.")
	String catch_all_project_warning_unsuitable_permissions(String this_unless_otherwise_r_String,
			String Public_principal_string, String this_unless_otherwise_r_String2);

	@Key("cfi_bad_key_parameter_messsage")
	@DefaultMessage("Could not find a file at the URI indicated by the ''{0}'' URL parameter.")
	String cfi_bad_key_parameter_messsage(String parameter_string);

	@Key("cfi_clear_caches_error_message")
	@DefaultMessage("Unable to clear caches: {0}")
	String cfi_clear_caches_error_message(String failResultCode);

	/**
	 * The lock image and break-lock markup surround "Locked by", and the login name follows. The
	 * caller supplies the markup as ready-made strings.
	 */
	@Key("cfi_control_lock_by_other_user")
	@DefaultMessage("{0}Locked by{1} {2}")
	String cfi_control_lock_by_other_user(String lock_image_html, String break_lock_html, String login_name);

	@Key("cfi_controlled_folder_message")
	@DefaultMessage("{0} is a special server-controlled folder.  It cannot be renamed or deleted even by administrators.")
	String cfi_controlled_folder_message(String folder_name);

	@Key("cfi_dialog_checkin_title")
	@DefaultMessage("Check In: {0}")
	String cfi_dialog_checkin_title(String filename);

	@Key("cfi_dialog_editinfo_title")
	@DefaultMessage("Edit Info: {0}")
	String cfi_dialog_editinfo_title(String filename);

	@Key("cfi_dialog_replace_title")
	@DefaultMessage("Replace: {0}")
	String cfi_dialog_replace_title(String filename);

	@Key("cfi_disable_on_lock_button_title")
	@DefaultMessage("File Is Locked by Another User ({0})")
	String cfi_disable_on_lock_button_title(String owner);

	/**
	 * The \n sequences are Java escapes, so the confirmation shows the file name on its own line
	 * between blank lines.
	 */
	@Key("cfi_file_controls_confirmation_message_replace_existing_file")
	@DefaultMessage("A file already exists with the name:\n\n{0}\n\nAre you sure you want to replace it?")
	String cfi_file_controls_confirmation_message_replace_existing_file(String filename);

	@Key("cfi_file_controls_error_message_no_matching_app")
	@DefaultMessage("Could not find an Application matching {0}.")
	String cfi_file_controls_error_message_no_matching_app(String appExpr);

	@Key("cfi_file_controls_error_message_operation_failed")
	@DefaultMessage("Operation failed: {0}")
	String cfi_file_controls_error_message_operation_failed(String msg);

	/**
	 * This message has the same text as the versioned replacement message but a separate key, so
	 * locales can word the two cases differently.
	 */
	@Key("cfi_file_put_replacment_confirmation_message")
	@DefaultMessage("File {0} replaced.")
	String cfi_file_put_replacment_confirmation_message(String file);

	/**
	 * This text duplicates the put-replacement message under its own key. Changing one does not
	 * change the other.
	 */
	@Key("cfi_file_versioned_replacement_confirmation_message")
	@DefaultMessage("File {0} replaced.")
	String cfi_file_versioned_replacement_confirmation_message(String file);
	
	/**
	 * {0} is used three times, once per mention of the file or folder, so one argument fills all
	 * of them. The bold tags are part of the pattern itself, so this text is meant for an HTML
	 * context.
	 */
	@Key("cfi_filedetails_admin_rename_delete_warning")
	@DefaultMessage("<b>Warning</b>:  The rename and delete controls do not normally appear for this {0}.  They appear now because you are a server administrator.  Renaming or deleting this {0} may cause problems in any views that reference it.  <b>Please use with caution.</b>")
	String cfi_filedetails_admin_rename_delete_warning(String file_or_folder);

	@Key("cfi_filedetails_current_user_locked_status_message")
	@DefaultMessage("Locked by you, {0}; {1} remaining.")
	String cfi_filedetails_current_user_locked_status_message(String lock_details, String expires_in_string);

	@Key("cfi_filedetails_delete_confirmation_message")
	@DefaultMessage("Deleted {0}")
	String cfi_filedetails_delete_confirmation_message(String filename);

	/**
	 * Despite "plural" in the name, the pattern does no plural selection. Callers choose between
	 * this and a singular form themselves, for example "2 Directories".
	 */
	@Key("cfi_filedetails_directorysize_directorycount_plural")
	@DefaultMessage("{0} Directories")
	String cfi_filedetails_directorysize_directorycount_plural(String count);

	/**
	 * Like the directory count, the count is preformatted text and no plural choice is made here.
	 */
	@Key("cfi_filedetails_directorysize_filecount_plural")
	@DefaultMessage("{0} Files")
	String cfi_filedetails_directorysize_filecount_plural(String count);

	@Key("cfi_filedetails_other_user_checked_out")
	@DefaultMessage("This file is checked out by {0}.")
	String cfi_filedetails_other_user_checked_out(String checkedout_by);

	@Key("cfi_filedetails_other_user_locked_status_message")
	@DefaultMessage("Locked by {0}; {1} remaining.")
	String cfi_filedetails_other_user_locked_status_message(String owner, String expires_in_string);

	/**
	 * The version number arrives as a String, so no locale number formatting is applied. For
	 * example, "3" gives v3.
	 */
	@Key("cfi_filedetails_title_version_number_declaration")
	@DefaultMessage("v{0}")
	String cfi_filedetails_title_version_number_declaration(String versionNumberString);

	/**
	 * The whole pattern is the argument. Keeping it as a message still lets a locale wrap the file
	 * name in other text.
	 */
	@Key("cfi_filedetails_window_title")
	@DefaultMessage("{0}")
	String cfi_filedetails_window_title(String file_name);

	@Key("cfi_filegrid_error_message_refresh_failure")
	@DefaultMessage("Refresh failed: {0}")
	String cfi_filegrid_error_message_refresh_failure(String msg);

	/**
	 * The name marks this as the form for several items. The caller handles the case of one item.
	 */
	@Key("cfi_filegrid_item_count_multiple")
	@DefaultMessage("{0} items")
	String cfi_filegrid_item_count_multiple(String count);

    @DefaultMessage("(up to {0})")
    @Key("cfi_parent_directory_link_text")
    String cfi_parent_directory_link_text(String parentName);

    /**
     * fileCount is a String, so the caller formats the number. This variant is only for the plural
     * wording.
     */
    @DefaultMessage("Uploading {0} files...")
    @Key("cfi_uploading_banner_multi")
    String cfi_uploading_banner_multi(String fileCount);

    @DefaultMessage("Renamed Pages in {0}")
    @Key("changepagenameoperations_html_title")
    String changepagenameoperations_html_title(String projectName);

    /**
     * The changestatus family picks a variant by two things: global or project-scoped name, and
     * whether the conflicting entry is readable. Only the read_named variants receive the
     * duplicate's name, in {3}. The invisible_named variants never get it.
     */
    @DefaultMessage("The article {0} cannot be unpublished in its current state because it has a name that is already assigned to a draft article.")
    @Key("changestatus_name_already_exists_draft")
    String changestatus_name_already_exists_draft(String name);

    @DefaultMessage("The article {0} cannot be unpublished in its current state because it has the global name \"{1}\" which is already assigned to a draft article.")
    @Key("changestatus_name_already_exists_draft_global_invisible_named")
    String changestatus_name_already_exists_draft_global_invisible_named(String name, String globalName);

    @DefaultMessage("The article {0} cannot be unpublished in its current state because it has the global name \"{1}\" which is already assigned to the draft article {3}.")
    @Key("changestatus_name_already_exists_draft_global_read_named")
    String changestatus_name_already_exists_draft_global_read_named(String name, String globalName, @Optional String projectName, String duplicateDraftName);

    /**
     * globalName fills {1} here even though the text calls it the space-scoped name, and
     * projectName fills {2}. Callers bind by position, so swapping the argument order would put
     * the space name inside the quotes.
     */
    @DefaultMessage("The article {0} cannot be unpublished in its current state because it has the name \"{1}\" from the {2} space which is already assigned to a draft article.")
    @Key("changestatus_name_already_exists_draft_project_invisible_named")
    String changestatus_name_already_exists_draft_project_invisible_named(String name, String globalName, String projectName);

    @DefaultMessage("The article {0} cannot be unpublished in its current state because it has the name \"{1}\" from the {2} space which is already assigned to the draft article {3}.")
    @Key("changestatus_name_already_exists_draft_project_read_named")
    String changestatus_name_already_exists_draft_project_read_named(String name, String globalName, String projectName, String duplicateDraftName);

    @DefaultMessage("The article {0} cannot be published in its current state because it has a name that is already assigned to a published article.")
    @Key("changestatus_name_already_exists_published")
    String changestatus_name_already_exists_published(String name);

    @DefaultMessage("The article {0} cannot be published in its current state because it has the global name \"{1}\" which is already assigned to a published article.")
    @Key("changestatus_name_already_exists_published_global_invisible_named")
    String changestatus_name_already_exists_published_global_invisible_named(String name, String globalName);

    @DefaultMessage("The article {0} cannot be published in its current state because it has the global name \"{1}\" which is already assigned to the published article {3}.")
    @Key("changestatus_name_already_exists_published_global_read_named")
    String changestatus_name_already_exists_published_global_read_named(String name, String globalName, @Optional String projectName, String duplicateName);

    @DefaultMessage("The article {0} cannot be published in its current state because it has the name \"{1}\" from the {2} space which is already assigned to a published article.")
    @Key("changestatus_name_already_exists_published_project_invisible_named")
    String changestatus_name_already_exists_published_project_invisible_named(String name, String globalName, String projectName);

    @DefaultMessage("The article {0} cannot be published in its current state because it has the name \"{1}\" from the {2} space which is already assigned to the published article {3}.")
    @Key("changestatus_name_already_exists_published_project_read_named")
    String changestatus_name_already_exists_published_project_read_named(String name, String globalName, String projectName, String duplicateName);

    @DefaultMessage("Change Name \"{0}\"")
    @Key("choosename_view_title_rename")
    String choosename_view_title_rename(String currentName);

    @DefaultMessage("Searching {0}")
    @Key("chronology_search_pagetitle")
    String chronology_search_pagetitle(String scope);

    @DefaultMessage("Searching {0} for {1}")
    @Key("chronology_search_title")
    String chronology_search_title(String scope, String query);

    @DefaultMessage("Add Comment on {0}")
    @Key("comment_view_title")
    String comment_view_title(String name);

    @DefaultMessage("Add a comment on {0}")
    @Key("commentform_heading")
    String commentform_heading(String title);

    @DefaultMessage("with comments {0}")
    @Key("commentvolume_control_selector")
    String commentvolume_control_selector(String volumeSelector);

    /**
     * {0} and {1} receive opening and closing markup supplied by the caller, wrapping "click here
     * for help". Translations must keep both placeholders in order and around the link words, or
     * the markup will be unbalanced.
     */
    @DefaultMessage("If you would prefer to use your own email program, {0}click here for help{1}.")
    @Key("compose_external_email_client_help_message")
    String compose_external_email_client_help_message(String linkStartMarkup, String linkEndMarkup);

    /**
     * The default text contains raw HTML, and {0} is substituted inside an href attribute. The
     * caller's URI is inserted verbatim, so the result must be emitted as HTML and the argument
     * must already be suitable for an attribute value.
     */
    @DefaultMessage("To send email from TeamPage, you need to specify an SMTP server. This can be done in <a href=\"{0}\">Server Settings <img border=0 src=\"/images/ShortcutIcon.gif\"></a>.  Please contact your server administrator.")
    @Key("compose_no_SMTP_server_message")
    String compose_no_SMTP_server_message(String settingsUri);

    @DefaultMessage("Your TeamPage server is not licensed for the {0} plug-in.")
    @Key("configurator_unlicensed_plugin_message")
    String configurator_unlicensed_plugin_message(String pluginName);

    /**
     * The \n escapes are the line breaks seen on the console. The text is not HTML, so a
     * translation must keep real newlines rather than markup. {1} is followed by a literal '=' so
     * that the reader can find the property line in {2}.
     */
    @DefaultMessage("Your server is configured to require client certificates, but there is\nno list of trusted certificate authorities located at\n{0}\n\nIf you would like to require client certificates, please visit the Server Settings | Network page to configure the Security Level.\n\nIf you would like to run the server without requiring client certificates, please remove the line that begins with {1}= from your {2} file.\n")
    @Key("console_message_client_auth_server_has_no_tca_list")
    String console_message_client_auth_server_has_no_tca_list(String trustedCaListPath, String propertyName, String configFileName);

    @DefaultMessage("\nTo generate a key, you must use the java keytool command provided\nwith the java runtime.  Run the command exactly as listed below.\nIt will prompt you for more information.\n\nkeytool -genkey -keystore {0} -storetype jks -alias traction -keyalg rsa")
    @Key("console_message_generating_a_key")
    String console_message_generating_a_key(String keystorePath);

    /**
     * The doubled '' in "don''t" renders as a single apostrophe. The text also contains <valDays>,
     * <traction> and square brackets. These pass through MessageFormat untouched because only
     * braces and quotes are special. It is plain text with \n breaks for console output.
     */
    @DefaultMessage("\nTips:\n* We are providing this information so that you don''t have to read\n  the keytool documentation.  There are many other options that are\n  not needed to use TeamPage.  However, if the above command does not\n  work, you may have to consult the keytool docuementation.\n  Make sure you use a keystore of type jks, keyalg is rsa, and\n  place your keystore in {0}\n* When it asks you for a password, you will be setting the new\n  TeamPage Security Password.  You can change it later by running:\n       traction -passwd\n* When it asks for your first and last name, what it *really* wants\n  is the common name (cn) of your distinguished name.  This should be\n  the name of your server (ex. www.yourserver.example).  If you use a\n  different name, browsers will present a warning message indicating\n  that the certificate name does not match the server name.\n* When it asks for a password for <traction>, press RETURN to make it\n  the same as your keystore password.  TeamPage only works with one\n  password - the Security Password - and this is both the keystore and\n  private key password.\n* You can also add [-validity <valDays>] to the command to extend the\n  validity beyond 365 days.\n* You can also add [-dname \"cn=<yourservername>,...\"] to specify\n  the distinguished name on the command line.  Without it you will be\n  prompted for each component of the name.\n* After you have generated a key you can generate a certificate request\n  by running: traction -certreq\n  The certificate authority will likely charge you to sign your certificate.\n  If you decide not to have your certificate signed, users will be presented\n  with a warning message indicating that the certificate is not trusted.\n  If they decide to trust your certificate they will not see this warning\n  again.\n\n")
    @Key("console_message_generating_a_key_tips")
    String console_message_generating_a_key_tips(String keystoreDir);

    @DefaultMessage("\nTo generate a certificate request, you must use the java keytool\ncommand provided with the java runtime.  Run the command exactly\nas listed below, substituting <csr_file> with an output file of\nyour choice.  It will prompt you for more information.\n\nkeytool -certreq -keystore {0} -storetype jks -alias traction -file <csr_file>\n\n")
    @Key("console_message_generating_certification_requests")
    String console_message_generating_certification_requests(String keystorePath);

    /**
     * {0} appears twice, and both occurrences receive the same keystorePath. The <csr_file>,
     * <cert_file> and <ca_cert_file> tokens are literal text for the user to replace, not message
     * arguments.
     */
    @DefaultMessage("Tips:\n* The certification request will be stored in the file <csr_file>.\n  This file (or its contents) must be supplied to the certificate\n  authority for signing.  All certificate authorities work differently\n  and you should follow the instructions provided for the certificate\n  authority you choose to use.\n* Once you have a signed certificate from the certificate authority,\n  You can import it into your keystore with the following keytool command:\n\n  keytool -import -keystore {0} -storetype jks -alias traction -trustcacerts -file <cert_file>\n\n  where <cert_file> is the signed certificate you received from the\n  certificate authority.\n* If you get the following error:\n  keytool error: KeyFactory not available\n  This is because of a known bug in the JCE.  You must use a keystore of\n  type jks.  Make sure the key was generated using -keystore jks.\n* If you get the following error:\n  keytool error: Failed to establish chain from reply\n  This happens when the certificate authority is not trusted by keytool\n  The solution is to import the root certificate of the certificate\n  authority into the keystore using the following command.  After it\n  completes, you can try the above import of the signed certificate again.\n\n  keytool -import -keystore {0} -storetype jks -alias cacert -trustcacerts -file <ca_cert_file>\n\n")
    @Key("console_message_generating_certification_requests_tips")
    String console_message_generating_certification_requests_tips(String keystorePath);

    @DefaultMessage("{0} is not a valid path to a Journal directory.")
    @Key("console_message_invalid_path_to_journal_directory")
    String console_message_invalid_path_to_journal_directory(String path);

    /**
     * This is laid out for console output with embedded \n, like the client-certificate message.
     * {1} is the property name and the following '=' is literal. {2} names the configuration file
     * that the line lives in.
     */
    @DefaultMessage("Your server is configured to run over a secure connection, but there is no\nkeyfile located at {0}.\n\nIf you would like to run over a secure connection, please visit the Server Settings | Network page to configure the Security Level.\n\nIf you would like to run the server without security, please remove the line that begins with {1}= from your {2} file.\n\n")
    @Key("console_message_secure_server_has_no_key")
    String console_message_secure_server_has_no_key(String keyFilePath, String propertyName, String configFileName);

    /**
     * MessageFormat treats a single quote as an escape character. The doubled '' renders as one
     * literal quote around the id. Writing a single ' here would quote out {0} and print it
     * literally.
     */
    @DefaultMessage("Link to this paragraph directly using ''{0}''")
    @Key("contextmenu_itemid_title_tip")
    String contextmenu_itemid_title_tip(String itemId);

    @DefaultMessage("Copied {0} to the clipboard.")
    @Key("copy_clipboard_confirmation")
    String copy_clipboard_confirmation(String itemTitle);

    @DefaultMessage("Click to copy {0} to the clipboard.")
    @Key("copy_clipboard_link_title")
    String copy_clipboard_link_title(String itemTitle);

    /**
     * This produces a phrase fragment rather than a sentence. It is meant to be passed as the {0}
     * of the clipboard messages.
     */
    @DefaultMessage("the item ID {0}")
    @Key("copy_target_item_id")
    String copy_target_item_id(String itemId);

    /**
     * {0} is a label for the item being moved, such as an article or comment. The caller supplies
     * it already localized.
     */
    @DefaultMessage("This {0} will be recreated by you in the selected space, and then deleted.")
    @Key("copyanddelete_form_description")
    String copyanddelete_form_description(String copyLabel);

    /**
     * "&copy;" is an HTML entity, so this string is intended for HTML output. year is a String, so
     * the caller decides its formatting.
     */
    @DefaultMessage("Copyright &copy; {0}  All rights reserved.")
    @Key("copyright_notice_default")
    String copyright_notice_default(String year);

    @DefaultMessage("Copied \"{0}\" to your clipboard.")
    @Key("copytoclipboard_message_confirmation")
    String copytoclipboard_message_confirmation(String itemTitle);

    @DefaultMessage("Cross Referenced Articles for {0}")
    @Key("cross_referenced_articles_subheading")
    String cross_referenced_articles_subheading(String bodyTitle);

    @DefaultMessage("Welcome, {0}")
    @Key("crumbnav_welcome_user")
    String crumbnav_welcome_user(String userName);

    /**
     * This has the same default text as customize_digest_skin_page_title2, but it takes a plugin
     * name instead of a skin name. The separate keys let translations word the two cases
     * differently.
     */
    @DefaultMessage("Customize {0} Digest Skin")
    @Key("customize_digest_skin_page_title")
    String customize_digest_skin_page_title(String pluginName);

    @DefaultMessage("Customize {0} Digest Skin")
    @Key("customize_digest_skin_page_title2")
    String customize_digest_skin_page_title2(String skinName);

    /**
     * {1} and {2} are the start and end of the digest period. Both are passed already formatted as
     * strings, named filterCriteria and filterCriteria2.
     */
    @DefaultMessage("This is the email digest.  It contains a summary of activity in the {0} journal for the time period {1} through {2}.")
    @Key("customize_skin_digest_welcome_message_default")
    String customize_skin_digest_welcome_message_default(String entryJournalBannerName, String filterCriteria, String filterCriteria2);

    @DefaultMessage("{0} is not the name of a valid skin.")
    @Key("customize_skin_invalid_skin_name_message")
    String customize_skin_invalid_skin_name_message(String skinName);

    /**
     * customize_skin_page_title and customize_skin_page_title2 differ only in where {0} sits in
     * the default text. Both keys are kept so that each call site can be translated independently.
     */
    @DefaultMessage("Customize {0} Skin")
    @Key("customize_skin_page_title")
    String customize_skin_page_title(String name);

    @DefaultMessage("Customize Skin {0}")
    @Key("customize_skin_page_title2")
    String customize_skin_page_title2(String name);

    /**
     * {0} and {1} receive the currently configured expand and collapse labels, shown inline as
     * examples of the controls.
     */
    @DefaultMessage("If yes, the individual comments will each have their own expand {0} or collapse {1} controls, which can make reading large comment threads more manageable.")
    @Key("customize_skin_show_comment_controls_single_description")
    String customize_skin_show_comment_controls_single_description(String currentExpandingMessage, String currentCollapsingMessage);

    @DefaultMessage("If yes, comment trees will each have their own expand {0} or collapse {1} controls, which makes it possible to expand or collapse all the individual comments on a paragraph or article at once.")
    @Key("customize_skin_show_comment_controls_tree_description")
    String customize_skin_show_comment_controls_tree_description(String currentExpandingMessage, String currentCollapsingMessage);

    /**
     * {0} is the configured hide label and {1} the show label. This order is the reverse of the
     * expand/collapse descriptions above.
     */
    @DefaultMessage("If yes, hide {0} and show {1} controls will be displayed when appropriate.  These controls allow individual articles in a multiple article view to be hidden and shown.")
    @Key("customize_skin_show_hide_entries_description")
    String customize_skin_show_hide_entries_description(String currentHideMessage, String currentShowMessage);

    @DefaultMessage("Select one of the stylesheets listed here to be used when a \"handheld\" media stylesheet is called for.  (These are all the stylesheets from the {0} directory.)")
    @Key("customize_skin_stylesheet_handheld_description")
    String customize_skin_stylesheet_handheld_description(String resolvedUploadableDir);

    @DefaultMessage("Select one of the stylesheets listed here to be used when a \"screen\" media stylesheet is called for.  (These are all the stylesheets from the {0} directory.)")
    @Key("customize_skin_stylesheet_screen_description")
    String customize_skin_stylesheet_screen_description(String resolvedUploadableDir);

    @DefaultMessage("Cannot execute the {0} action on {1} as user {2}.")
    @Key("customlabelaction_failure_general_message")
    String customlabelaction_failure_general_message(String actionDescription, String targetDescription, String userName);

    @DefaultMessage("The tag {0} does not already exist or cannot be created.")
    @Key("customlabelaction_failure_label_does_not_exist_message")
    String customlabelaction_failure_label_does_not_exist_message(String label);

    /**
     * The doubled '' in "doesn''t" is a MessageFormat escape for one apostrophe. A lone apostrophe
     * would start a quoted section and swallow the rest of the text, including no later
     * placeholders.
     */
    @DefaultMessage("Sorry, but the item that you are trying to reclassify ({0}) doesn''t appear to exist.  It is possible that this item existed in a previous version of this article but has since been removed.  If you executed this action from the Edit History View of this entry, please try it from a Single Entry View instead.")
    @Key("customlabelaction_failure_target_does_not_exist_message")
    String customlabelaction_failure_target_does_not_exist_message(String targetId);

    /**
     * maxRows is a preformatted String, so a row limit of 500 is shown exactly as the caller
     * formatted it, for example "max 500 rows".
     */
    @DefaultMessage("max {0} rows")
    @Key("data_admin_table_maxed")
    String data_admin_table_maxed(String maxRows);

    /**
     * All relative-date counts arrive as Strings, so number formatting and localization are done
     * by the caller. The text has no plural forms, so "1 days ago" is possible unless callers
     * avoid it.
     */
    @DefaultMessage("{0} days ago")
    @Key("dateformat_datemode_relative_days")
    String dateformat_datemode_relative_days(String daysAgo);

    @DefaultMessage("{0} hours ago")
    @Key("dateformat_datemode_relative_hours")
    String dateformat_datemode_relative_hours(String hoursAgo);

    @DefaultMessage("{0} minutes ago")
    @Key("dateformat_datemode_relative_minutes")
    String dateformat_datemode_relative_minutes(String minutesAgo);

    @DefaultMessage("{0} months ago")
    @Key("dateformat_datemode_relative_months")
    String dateformat_datemode_relative_months(String monthsAgo);

    @DefaultMessage("{0} seconds ago")
    @Key("dateformat_datemode_relative_seconds")
    String dateformat_datemode_relative_seconds(String secondsAgo);

    /**
     * The tiny variants drop "ago". Days, hours, minutes and seconds use a one-letter suffix, for
     * example 3 and "h" give "3h". Months and weeks keep the full word.
     */
    @DefaultMessage("{0}d")
    @Key("dateformat_datemode_relative_tiny_days")
    String dateformat_datemode_relative_tiny_days(String daysAgo);

    @DefaultMessage("{0}h")
    @Key("dateformat_datemode_relative_tiny_hours")
    String dateformat_datemode_relative_tiny_hours(String hoursAgo);

    @DefaultMessage("{0}m")
    @Key("dateformat_datemode_relative_tiny_minutes")
    String dateformat_datemode_relative_tiny_minutes(String minutesAgo);

    @DefaultMessage("{0} months")
    @Key("dateformat_datemode_relative_tiny_months")
    String dateformat_datemode_relative_tiny_months(String monthsAgo);

    @DefaultMessage("{0}s")
    @Key("dateformat_datemode_relative_tiny_seconds")
    String dateformat_datemode_relative_tiny_seconds(String secondsAgo);

    @DefaultMessage("{0} weeks")
    @Key("dateformat_datemode_relative_tiny_weeks")
    String dateformat_datemode_relative_tiny_weeks(String weeksAgo);

    @DefaultMessage("{0} weeks ago")
    @Key("dateformat_datemode_relative_weeks")
    String dateformat_datemode_relative_weeks(String weeksAgo);

    @DefaultMessage("re: {0}")
    @Key("default_email_reply_subject")
    String default_email_reply_subject(String originalSubject);

    @DefaultMessage("Delete {0} Space")
    @Key("deleteproject_target_heading")
    String deleteproject_target_heading(String projectName);

    @DefaultMessage("Description for {0}")
    @Key("description_form_title")
    String description_form_title(String bodyTitle);

    @DefaultMessage("Changes between {0} and {1}")
    @Key("diff_changes_heading")
    String diff_changes_heading(String titleBase, String titleDest);

    @DefaultMessage("Full Contents of {0}")
    @Key("diff_full_contents_heading")
    String diff_full_contents_heading(String title);

    @DefaultMessage("[Draft] {0}")
    @Key("draft_article_title")
    String draft_article_title(String bodyTitle);

    /**
     * {0} takes the date and time of the exact entry version, already formatted by the caller.
     */
    @DefaultMessage("Revert to {0}")
    @Key("edit_default_edit_exact_entry_description")
    String edit_default_edit_exact_entry_description(String uncompressedDateAndTime);

    @DefaultMessage("Edit in {0}")
    @Key("edit_file_button_long")
    String edit_file_button_long(String editorDisplayName);

    @DefaultMessage("Edit Attachments for {0}")
    @Key("editattachments_view_title_editentry")
    String editattachments_view_title_editentry(String description);

    /**
     * olderPeriod is a preformatted duration or date text inserted as-is. This message confirms an
     * irreversible bulk delete.
     */
    @DefaultMessage("Are you absolutely sure that you want to delete all work in progress older than {0}? This operation cannot be undone.")
    @Key("editentry_alert_message_delete_all_older_drafts_confirmation")
    String editentry_alert_message_delete_all_older_drafts_confirmation(String olderPeriod);

    @DefaultMessage("Are you sure you want to delete the draft {0}?")
    @Key("editentry_alert_message_delete_selected_draft_confirmation")
    String editentry_alert_message_delete_selected_draft_confirmation(String selectedBodyTitle);

    @DefaultMessage("Comments posted to the {0} space require a tag.  Please choose a tag from the tag list.")
    @Key("editentry_alert_message_submit_comment_choose_label")
    String editentry_alert_message_submit_comment_choose_label(String projectName);

    @DefaultMessage("Please fill in a value for the {0} field.")
    @Key("editentry_alert_message_submit_fill_in_custom_field")
    String editentry_alert_message_submit_fill_in_custom_field(String fieldLabel);

    /**
     * currentTime is inserted as given, so the time format is the caller's choice. The failure
     * text has no trailing period, unlike the success message below.
     */
    @DefaultMessage("Autosave FAILED at {0}")
    @Key("editentry_autosave_failed_status_message")
    String editentry_autosave_failed_status_message(String currentTime);

    @DefaultMessage("Autosaved at {0}.")
    @Key("editentry_autosave_success_status_message")
    String editentry_autosave_success_status_message(String currentTime);

    @DefaultMessage("There are no visible published versions of {0} for you to edit.")
    @Key("editentry_cannot_update_no_visible_published_versions_message")
    String editentry_cannot_update_no_visible_published_versions_message(String bodyTitle);

    @DefaultMessage("{0} is a tag change record and cannot be edited.")
    @Key("editentry_cannot_update_recat_message")
    String editentry_cannot_update_recat_message(String bodyTitle);

    @DefaultMessage("{0} is a special system entry, and may not be edited.")
    @Key("editentry_cannot_update_special_record_type_message")
    String editentry_cannot_update_special_record_type_message(String title);

    @DefaultMessage("The entry {0} cannot be used as a template because it is a tag change record and not an ordinary entry.")
    @Key("editentry_cannot_use_recat_as_template_message")
    String editentry_cannot_use_recat_as_template_message(String templateTitle);

    /**
     * {0} lands inside an href attribute of raw HTML, so the result is meant to be rendered as
     * markup. The parameter is named article, but it is used as a link target.
     */
    @DefaultMessage("It appears that you have removed the \"comments on\" relationship for the comment entry.  Click <a href=\"{0}\">here</a> to see the updated entry.</span>")
    @Key("editentry_comment_relationship_removed_message")
    String editentry_comment_relationship_removed_message(String article);

    @DefaultMessage("The paragraph referred to by the ID ''{0}'' does not seem to exist. This paragraph may have been removed from this entry.")
    @Key("editentry_comment_target_item_invalid_message")
    String editentry_comment_target_item_invalid_message(String targetItemId);

    @DefaultMessage("When posted, this comment will also be visible on all published versions of {0}.")
    @Key("editentry_comment_visibility_draft_and_published_versions")
    String editentry_comment_visibility_draft_and_published_versions(String bodyTitle);

    /**
     * As with the email help message, {0} and {1} are the caller's anchor start and end tags. They
     * must bracket the link text in every translation.
     */
    @DefaultMessage("You can visit your {0}Work in Progress page{1} to resume.")
    @Key("editentry_confirm_finish_later_view_description")
    String editentry_confirm_finish_later_view_description(String anchorStart, String anchorEnd);

    /**
     * This article currently has {0} names assigned to it. ...
     * 
     * @return translated "This article currently has {0} names assigned to it. ..."
     */
    @DefaultMessage("This article currently has {0} names assigned to it. Turning off linking by name will remove these names.\n\nClick OK to turn off linking by name and remove all names from this article.\nClick Cancel leave linking by name turned on and leave the names as they are.")
    @Key("editentry_confirmation_message_remove_all_names")
    String editentry_confirmation_message_remove_all_names(String nameCount);

    /**
     * You do not have permission to edit article {0}.
     * 
     * @return translated "You do not have permission to edit article {0}."
     */
    @DefaultMessage("You do not have permission to edit article {0}.")
    @Key("editentry_edit_unauthorized_message")
    String editentry_edit_unauthorized_message(String article);

    /**
     * No Edit Permission for {0}
     * 
     * @return translated "No Edit Permission for {0}"
     */
    @DefaultMessage("No Edit Permission for {0}")
    @Key("editentry_edit_unauthorized_title")
    String editentry_edit_unauthorized_title(String article);

    /**
     * The global name "{0}" is in use. Please choose ...
     * 
     * @return translated "The global name "{0}" is in use. Please choose another name..."
     */
    @DefaultMessage("The global name \"{0}\" is in use. Please choose another name for this page or rename the other page to avoid a conflict.")
    @Key("editentry_name_already_exists_add_global")
    String editentry_name_already_exists_add_global(String name);

    /**
     * The name "{1}" is already in use in the {0} spa...
     * 
     * @return translated "The name "{1}" is already in use in the {0} spa..."
     */
    @DefaultMessage("The name \"{1}\" is already in use in the {0} space. Please choose another name for this page or rename the other page to avoid a conflict.")
    @Key("editentry_name_already_exists_add_project")
    String editentry_name_already_exists_add_project(String space, String name);

    /**
     * You cannot change the title of this entry to "{0}...
     * 
     * @return translated "You cannot change the title of this entry to "{0}..."
     */
    @DefaultMessage("You cannot change the title of this entry to \"{0}\" since that name is already in use; please choose another name (or rename the other page to avoid a conflict).")
    @Key("editentry_name_already_exists_add_project_title")
    String editentry_name_already_exists_add_project_title(String title);

    /**
     * The global name "{0}" cannot be changed to "{1}... 
     * 
     * @return translated "The global name "{0}" cannot be changed to "{1}..." 
     */
    @DefaultMessage("The global name \"{0}\" cannot be changed to \"{1}\" because that name is already in use. Please choose another name for this page or rename the other page to avoid a conflict.")
    @Key("editentry_name_already_exists_change_global")
    String editentry_name_already_exists_change_global(String oldName, String newName);

    /**
     * The name "{1}" cannot be changed to "{2}..."
     * 
     * @return translated "The name "{1}" cannot be changed to "{2}..."
     */
    @DefaultMessage("The name \"{1}\" cannot be changed to \"{2}\" because that name is already in use in the {0} space. Please choose another name for this page or rename the other page to avoid a conflict.")
    @Key("editentry_name_already_exists_change_project")
    String editentry_name_already_exists_change_project(String space, String oldName, String newName);

    /**
     * add {0}
     * 
     * @return translated "add {0}"
     */
    @DefaultMessage("add {0}")
    @Key("editentry_name_operation_describe_add")
    String editentry_name_operation_describe_add(String name);

    /**
     * leave {0}
     * 
     * @return translated "leave {0}"
     */
    @DefaultMessage("leave {0}")
    @Key("editentry_name_operation_describe_noop")
    String editentry_name_operation_describe_noop(String name);

    /**
     * remove {0}
     * 
     * @return translated "remove {0}"
     */
    @DefaultMessage("remove {0}")
    @Key("editentry_name_operation_describe_remove")
    String editentry_name_operation_describe_remove(String name);

    /**
     * rename {0} to {1}.
     * 
     * @return translated "rename {0} to {1}."
     */
    @DefaultMessage("rename {0} to {1}.")
    @Key("editentry_name_operation_describe_rename")
    String editentry_name_operation_describe_rename(String oldName, String newName);

    /**
     * The operation {0} was not performed because an...
     * 
     * @return translated "The operation {0} was not performed because an..."
     */
    @DefaultMessage("The operation {0} was not performed because another operation had already been arranged involving the name {1}.")
    @Key("editentry_name_warning_message_generic_conflict")
    String editentry_name_warning_message_generic_conflict(String operation, String name);

    /**
     * You were attempting to change the name {0} to {1}...
     * 
     * @return translated "You were attempting to change the name {0} to {1}..."
     */
    @DefaultMessage("You were attempting to change the name {0} to {1}, but that operation was ignored because both names are already present on the article.")
    @Key("editentry_name_warning_message_rename_conflicts_with_entry_names")
    String editentry_name_warning_message_rename_conflicts_with_entry_names(String oldName, String newName);

    /**
     * You were attempting to change the name {0} to {1}...
     * 
     * @return translated "You were attempting to change the name {0} to {1}..."
     */
    @DefaultMessage("You were attempting to change the name {0} to {1}, but the name {0} is not currently associated with the latest version of the article.")
    @Key("editentry_name_warning_message_rename_oldname_not_present")
    String editentry_name_warning_message_rename_oldname_not_present(String oldName, String newName);

    /**
     * In order to make sure that this article has a nam...
     * 
     * @return translated "In order to make sure that this article has a nam..."
     */
    @DefaultMessage("In order to make sure that this article has a name that is the same as its title, instead of performing the operation {0}, a new name {1} was added (the latest version of the article did not appear to have a name the same as its title).")
    @Key("editentry_name_warning_message_title_added_requested_operation_not_performed")
    String editentry_name_warning_message_title_added_requested_operation_not_performed(String operation, String name);

    /**
     * In order to make sure that links to this article ...
     * 
     * @return translated "In order to make sure that links to this article ..."
     */
    @DefaultMessage("In order to make sure that links to this article continue to resolve, instead of performing the operation {0}, the former title name has been renamed from {1} to {2}.")
    @Key("editentry_name_warning_message_title_renamed_requested_operation_not_performed")
    String editentry_name_warning_message_title_renamed_requested_operation_not_performed(String operation, String oldName, String newName);

    /**
     * This operation is currently not available.  {0}
     * 
     * @return translated "This operation is currently not available.  {0}"
     */
    @DefaultMessage("This operation is currently not available.  {0}")
    @Key("editentry_operation_unavailable_message")
    String editentry_operation_unavailable_message(String detail);

    /**
     * The global name "{0}" is assigned to an existing...
     * 
     * @return translated "The global name "{0}" is assigned to an existing..."
     */
    @DefaultMessage("The global name \"{0}\" is assigned to an existing draft version of this article, but that name is already assigned to a published version of another article (one which you''re not allowed to read).  You will not be able to publish this article until another user who has permission to edit the other article and also has permission to manage this name resolves the conflict.")
    @Key("editentry_published_name_conflict_warning_global_name_invisible_target")
    String editentry_published_name_conflict_warning_global_name_invisible_target(String name);

    /**
     * The global name "{0}" is assigned to an existing...
     * 
     * @return translated "The global name "{0}" is assigned to an existing..."
     */
    @DefaultMessage("The global name \"{0}\" is assigned to an existing draft version of this article, but that name is already assigned to a published version of the article {2}.  You will not be able to publish this article until another user who has permission to edit {2} and also has permission to manage this name resolves the conflict.")
    @Key("editentry_published_name_conflict_warning_global_name_visible_target")
    String editentry_published_name_conflict_warning_global_name_visible_target(String name, @Optional String project, String article);

    /**
     * A name is assigned to an existing draft version of this article...
     * 
     * @return translated "A name is assigned to an existing draft version of this article..."
     */
    @DefaultMessage("A name is assigned to an existing draft version of this article, but is already assigned to a published version of the article {2}.  You will not be able to publish this article until another user who has permission to edit {2} and also has permission to manage this name resolves the conflict.")
    @Key("editentry_published_name_conflict_warning_invisible_name_visible_target")
    String editentry_published_name_conflict_warning_invisible_name_visible_target(@Optional String name, @Optional String space, String article);

    /**
     * The name "{0}" in the {1} space is assigned to an...
     * 
     * @return translated "The name "{0}" in the {1} space is assigned to an..."
     */
    @DefaultMessage("The name \"{0}\" in the {1} space is assigned to an existing draft version of this article, but that name is already assigned to a published version of another article (one which you''re not allowed to read).  You will not be able to publish this article until another user who has permission to edit the other article and also has permission to manage this name resolves the conflict.")
    @Key("editentry_published_name_conflict_warning_project_name_invisible_target")
    String editentry_published_name_conflict_warning_project_name_invisible_target(String name, String space);

    /**
     * The name "{0}" in the {1} space is assigned to an...
     * 
     * @return translated "The name "{0}" in the {1} space is assigned to an..."
     */
    @DefaultMessage("The name \"{0}\" in the {1} space is assigned to an existing draft version of this article, but that name is already assigned to a published version of the article {2}.  You will not be able to publish this article until another user who has permission to edit {2} and also has permission to manage this name resolves the conflict.")
    @Key("editentry_published_name_conflict_warning_project_name_visible_target")
    String editentry_published_name_conflict_warning_project_name_visible_target(String name, String space, String article);

    /**
     * Saved at {0}.
     * 
     * @return translated "Saved at {0}."
     */
    @DefaultMessage("Saved at {0}.")
    @Key("editentry_save_success_status_message")
    String editentry_save_success_status_message(String time);

    /**
     * The id ''{0}'' does not seem to refer ...
     * 
     * @return translated "The id ''{0}'' does not seem to refer ..."
     */
    @DefaultMessage("The id ''{0}'' does not seem to refer to a valid article.")
    @Key("editentry_target_entry_invalid_message")
    String editentry_target_entry_invalid_message(String id);

    /**
     * The id ''{0}'' does not seem to refer ...
     * 
     * @return translated "The id ''{0}'' does not seem to refer ..."
     */
    @DefaultMessage("The id ''{0}'' does not seem to refer to a valid article or item.")
    @Key("editentry_target_entry_or_item_invalid_message")
    String editentry_target_entry_or_item_invalid_message(String id);

    /**
     * The article {0} has been <b>locked<...
     * 
     * @return translated "The article {0} has been <b>locked<..."
     */
    @DefaultMessage("The article {0} has been <b>locked</b> to prevent further edits.  You are able to edit it because you have Edit Locked Articles permission in this space. <b>Please edit with caution.</b>")
    @Key("editentry_target_locked_warning")
    String editentry_target_locked_warning(String article);

    /**
     * The {0} space is currently inac...
     * 
     * @return translated "The {0} space is currently inac..."
     */
    @DefaultMessage("The {0} space is currently inactive.")
    @Key("editentry_target_project_inactive_message")
    String editentry_target_project_inactive_message(String space);

    /**
     * The {0} space is currently read...
     * 
     * @return translated "The {0} space is currently read..."
     */
    @DefaultMessage("The {0} space is currently read-only.")
    @Key("editentry_target_project_readonly_message")
    String editentry_target_project_readonly_message(String space);

    /**
     * Edit {0}
     * 
     * @return translated "Edit {0}"
     */
    @DefaultMessage("Edit {0}")
    @Key("editentry_view_title")
    String editentry_view_title(String article);

    /**
     * The draft "{0}" was deleted successfully.
     * 
     * @return translated "The draft "{0}" was deleted successfully."
     */
    @DefaultMessage("The draft \"{0}\" was deleted successfully.")
    @Key("editformparser_delete_draft_confirmation_message")
    String editformparser_delete_draft_confirmation_message(String draft);

    /**
     * update to article {0}
     * 
     * @return translated "update to article {0}"
     */
    @DefaultMessage("update to article {0}")
    @Key("editformparser_edit_action_object")
    String editformparser_edit_action_object(String article);

    /**
     * The template you requested (Traction ID {0})...
     * 
     * @return translated "The template you requested (Traction ID {0})..."
     */
    @DefaultMessage("The template you requested (Traction ID {0}) could not be loaded because you do not have permission to read it.")
    @Key("editformparser_error_cannot_read_template_entry")
    String editformparser_error_cannot_read_template_entry(String id);

    /**
     * You don''t have permission to post this article ...
     * 
     * @return translated "You don''t have permission to post this article ..."
     */
    @DefaultMessage("You don''t have permission to post this article to the {0} space.  Please choose another space.")
    @Key("editformparser_error_message_choose_another_project")
    String editformparser_error_message_choose_another_project(String space);

    /**
     * Your comment on {0} has been created (as...
     * 
     * @return translated "Your comment on {0} has been created (as..."
     */
    @DefaultMessage("Your comment on {0} has been created (as {1}), but the following error occurred after it was posted:")
    @Key("editformparser_error_message_comment_submit_succeeded_post_processing_error")
    String editformparser_error_message_comment_submit_succeeded_post_processing_error(String article, String id);

    /**
     * The entry {0} has not yet been published. ...
     * 
     * @return translated "The entry {0} has not yet been published. ..."
     */
    @DefaultMessage("The entry {0} has not yet been published.  You may not post a published comment on an unpublished entry.")
    @Key("editformparser_error_message_comment_target_not_published")
    String editformparser_error_message_comment_target_not_published(String entry);

    /**
     * The draft "{0}" could not be deleted ...
     * 
     * @return translated "The draft "{0}" could not be deleted ..."
     */
    @DefaultMessage("The draft \"{0}\" could not be deleted because it does not seem to exist.")
    @Key("editformparser_error_message_could_not_delete_draft")
    String editformparser_error_message_could_not_delete_draft(String draft);

    /**
     * The draft "{0}" could not be loaded ...
     * 
     * @return translated "The draft "{0}" could not be loaded ..."
     */
    @DefaultMessage("The draft \"{0}\" could not be loaded.  You may have deleted it already, or it may have been deleted during cleanup by a server administrator.  \"{0}\" can still be deleted from your list of drafts if it is present.")
    @Key("editformparser_error_message_could_not_load_draft")
    String editformparser_error_message_could_not_load_draft(String draft);

    /**
     * The Traction ID of the article ...
     * 
     * @return translated "The Traction ID of the article ..."
     */
    @DefaultMessage("The Traction ID of the article you were trying to edit ({0}) is out of range (the article does not exist).")
    @Key("editformparser_error_message_edit_out_of_range")
    String editformparser_error_message_edit_out_of_range(String id);

    /**
     * Your changes to {0} have been made ...
     * 
     * @return translated "Your changes to {0} have been made ..."
     */
    @DefaultMessage("Your changes to {0} have been made (as {1}), but the following error occurred after the update was posted:")
    @Key("editformparser_error_message_edit_submit_succeeded_post_processing_error")
    String editformparser_error_message_edit_submit_succeeded_post_processing_error(String article, String id);

    /**
     * There was a problem with the address "{0}" ...
     * 
     * @return translated "There was a problem with the address "{0}" ..."
     */
    @DefaultMessage("There was a problem with the address \"{0}\" that appeared in the {1} field:  {2}")
    @Key("editformparser_error_message_email_address_problem")
    String editformparser_error_message_email_address_problem(String address, String field, String problem);

    /**
     * Your email reply to {0} has been crea...
     * 
     * @return translated "Your email reply to {0} has been crea..."
     */
    @DefaultMessage("Your email reply to {0} has been created (as {1}), but the following error occurred after it was posted:")
    @Key("editformparser_error_message_emailreply_submit_succeeded_post_processing_error")
    String editformparser_error_message_emailreply_submit_succeeded_post_processing_error(String target, String id);

    /**
     * The ID of the article you are tryin...
     * 
     * @return translated "The ID of the article you are tryin..."
     */
    @DefaultMessage("The ID of the article you are trying to comment on, {0}, does not seem to be valid.")
    @Key("editformparser_error_message_invalid_comment_target")
    String editformparser_error_message_invalid_comment_target(String id);

    /**
     * The ID of the article you are tryin...
     * 
     * @return translated "The ID of the article you are tryin..."
     */
    @DefaultMessage("The ID of the article you are trying to update, {0}, does not seem to be valid.")
    @Key("editformparser_error_message_invalid_edit_target")
    String editformparser_error_message_invalid_edit_target(String id);

    /**
     * The target of this email reply (Traction ID {0})...
     * 
     * @return translated "The target of this email reply (Traction ID {0})..."
     */
    @DefaultMessage("The target of this email reply (Traction ID {0}) is not a valid Traction ID.")
    @Key("editformparser_error_message_invalid_emailreply_target")
    String editformparser_error_message_invalid_emailreply_target(String id);

    /**
     * Your new article has been created ...
     * 
     * @return translated "Your new article has been created ..."
     */
    @DefaultMessage("Your new article has been created (as {0}), but the following error occurred after it was posted:")
    @Key("editformparser_error_message_newentry_submit_succeeded_post_processing_error")
    String editformparser_error_message_newentry_submit_succeeded_post_processing_error(String id);

    /**
     * You do not have permission to perform ...
     * 
     * @return translated "You do not have permission to perform ..."
     */
    @DefaultMessage("You do not have permission to perform that operation in the {0} space.")
    @Key("editformparser_error_message_no_permission")
    String editformparser_error_message_no_permission(String space);

    /**
     * The requested action could not be per...
     * 
     * @return translated "The requested action could not be per..."
     */
    @DefaultMessage("The requested action could not be performed because \"{0}\" is not a valid space.")
    @Key("editformparser_error_message_no_valid_project")
    String editformparser_error_message_no_valid_project(String name);

    /**
     * The Traction ID of the article referred to...
     * 
     * @return translated "The Traction ID of the article referred to..."
     */
    @DefaultMessage("The Traction ID of the article referred to in the edit to be saved as a draft ({0}) is out of range (the article does not exist).")
    @Key("editformparser_error_message_save_draft_edit_out_of_range")
    String editformparser_error_message_save_draft_edit_out_of_range(String id);

    /**
     * There was an unexpected problem submit...
     * 
     * @return translated "There was an unexpected problem submit..."
     */
    @DefaultMessage("There was an unexpected problem submitting your {0} to the journal.  Please contact your server administrator.")
    @Key("editformparser_error_message_unexpected_submission_error")
    String editformparser_error_message_unexpected_submission_error(String submission);

    /**
     * The template you requested (Traction ID {0})...
     * 
     * @return translated "The template you requested (Traction ID {0})..."
     */
    @DefaultMessage("The template you requested (Traction ID {0}) could not be loaded because there is no such entry.")
    @Key("editformparser_error_template_entry_does_not_exist")
    String editformparser_error_template_entry_does_not_exist(String id);

    /**
     * (Entries from Collection ''{0}'')
     * 
     * @return translated "(Entries from Collection ''{0}'')"
     */
    @DefaultMessage("(Entries from Collection ''{0}'')")
    @Key("editkilllist_view_title_collection")
    String editkilllist_view_title_collection(String collection);

    /**
     * To support links by name, this article must hav...
     * 
     * @return translated "To support links by name, this article must hav..."
     */
    @DefaultMessage("To support links by name, this article must have a name that matches its title in the article''s space.  Please create or choose a name in the {0} space and make it the title name using the \"{1}\" button, or uncheck the \"{2}\" checkbox above.")
    @Key("editnames_disabled_warning_message_naming_requires_matching_title_name")
    String editnames_disabled_warning_message_naming_requires_matching_title_name(String space, String button, String checkbox);

    /**
     * The {0} space requires articles to be named...
     * 
     * @return translated "The {0} space requires articles to be named..."
     */
    @DefaultMessage("The {0} space requires articles to be named. To support links by name, this article must have a name that matches its title in the article''s space. Please create or choose a name in the {0} space and make it the title name using the \"{1}\" button.")
    @Key("editnames_disabled_warning_message_project_requires_named_articles")
    String editnames_disabled_warning_message_project_requires_named_articles(String space, String button);

    /**
     * This article is the target of a forwar...
     * 
     * @return translated "This article is the target of a forwar..."
     */
    @DefaultMessage("This article is the target of a forward link via the global name \"{0}\", and must support linking by name.")
    @Key("editnames_link_by_names_global_forward_link_required")
    String editnames_link_by_names_global_forward_link_required(String name);

    /**
     * This article is the target of a forwar...
     * 
     * @return translated "This article is the target of a forwar..."
     */
    @DefaultMessage("This article is the target of a forward link via the name \"{0}\" in the {1} space, and must support linking by name.")
    @Key("editnames_link_by_names_project_forward_link_required")
    String editnames_link_by_names_project_forward_link_required(String name, String space);

    /**
     * The settings for the {0} space require that arti...
     * 
     * @return translated "The settings for the {0} space require that arti..."
     */
    @DefaultMessage("The settings for the {0} space require that articles be named.")
    @Key("editnames_link_by_names_project_required")
    String editnames_link_by_names_project_required(String space);

    /**
     * Edit Names for {0}
     * 
     * @return translated "Edit Names for {0}"
     */
    @DefaultMessage("Edit Names for {0}")
    @Key("editnames_view_title_editentry")
    String editnames_view_title_editentry(String article);

    /**
     * Sorry, but you cannot delete "{0}" because it is in use by the current journal.
     * 
     * @return translated "Sorry, but you cannot delete "{0}" because it is in use by the current journal."
     */
    @DefaultMessage("Sorry, but you cannot delete \"{0}\" because it is in use by the current journal.")
    @Key("edituserdir_cannot_delete_current_userdir_alert_message")
    String edituserdir_cannot_delete_current_userdir_alert_message(String name);

    /**
     * by {0}
     * 
     * @return translated "by {0}"
     */
    @DefaultMessage("by {0}")
    @Key("email_notification_authorship")
    String email_notification_authorship(String author);

    /**
     * {0} is about to be erased
     * 
     * @return translated "{0} is about to be erased"
     */
    @DefaultMessage("{0} is about to be erased")
    @Key("email_notification_before_erase_event_message_subject")
    String email_notification_before_erase_event_message_subject(String name);

    /**
     * The event {0} ({1}) to which you were invite...
     * 
     * @return translated "The event {0} ({1}) to which you were invite..."
     */
    @DefaultMessage("The event {0} ({1}) to which you were invited was deleted.")
    @Key("email_notification_before_erase_message_body_heading")
    String email_notification_before_erase_message_body_heading(String name, String id);

    /**
     * re: {1}
     * 
     * @return translated "re: {1}"
     */
    @DefaultMessage("re: {1}")
    @Key("email_notification_edit_event_message_subject")
    String email_notification_edit_event_message_subject(@Optional
    String label, String title);

    /**
     * Edited {0}
     * 
     * @return translated "Edited {0}"
     */
    @DefaultMessage("Edited {0}")
    @Key("email_notification_edit_message_title")
    String email_notification_edit_message_title(String article);

    /**
     * Article {0} Emailed Articles:  {...
     * 
     * @return translated "Article {0} Emailed Articles:  {..."
     */
    @DefaultMessage("Article {0} Emailed Articles:  {1}")
    @Key("email_notification_email_event_message_subject")
    String email_notification_email_event_message_subject(String article, String list);

    /**
     * Article {0} Deleted {1}
     * 
     * @return translated "Article {0} Deleted {1}"
     */
    @DefaultMessage("Article {0} Deleted {1}")
    @Key("email_notification_erase_event_message_subject")
    String email_notification_erase_event_message_subject(String article, String name);

    /**
     * Deleted {0}
     * 
     * @return translated "Deleted {0}"
     */
    @DefaultMessage("Deleted {0}")
    @Key("email_notification_erasure_message_title")
    String email_notification_erasure_message_title(String article);

    /**
     * {0} Added the File {1}
     * 
     * @return translated "{0} Added the File {1}"
     */
    @DefaultMessage("{0} Added the File {1}")
    @Key("email_notification_file_create_event_message_subject")
    String email_notification_file_create_event_message_subject(String user, String file);

    /**
     * {0} Deleted the File {1}
     * 
     * @return translated "{0} Deleted the File {1}"
     */
    @DefaultMessage("{0} Deleted the File {1}")
    @Key("email_notification_file_delete_event_message_subject")
    String email_notification_file_delete_event_message_subject(String user, String file);

    /**
     * {0} Edited the File {1}
     * 
     * @return translated "{0} Edited the File {1}"
     */
    @DefaultMessage("{0} Edited the File {1}")
    @Key("email_notification_file_edit_event_message_subject")
    String email_notification_file_edit_event_message_subject(String user, String file);

    /**
     * Activity on Article {0}:  {...
     * 
     * @return translated "Activity on Article {0}:  {..."
     */
    @DefaultMessage("Activity on Article {0}:  {1}")
    @Key("email_notification_other_event_message_subject")
    String email_notification_other_event_message_subject(String article, String activity);

    /**
     * New Article {0} Posted:  {1}
     * 
     * @return translated "New Article {0} Posted:  {1}"
     */
    @DefaultMessage("New Article {0} Posted:  {1}")
    @Key("email_notification_post_event_message_subject")
    String email_notification_post_event_message_subject(String article, String title);

    /**
     * Article {0} changed tags on {1}
     * 
     * @return translated "Article {0} changed tags on {1}"
     */
    @DefaultMessage("Article {0} changed tags on {1}")
    @Key("email_notification_recat_event_message_subject")
    String email_notification_recat_event_message_subject(String article, String date);

    /**
     * Changed tags on {0}
     * 
     * @return translated "Changed tags on {0}"
     */
    @DefaultMessage("Changed tags on {0}")
    @Key("email_notification_reclassification_message_title")
    String email_notification_reclassification_message_title(String article);

    /**
     * Changed tags on {0}
     * 
     * @return translated "Changed tags on {0}"
     */
    @DefaultMessage("Changed tags on {0}")
    @Key("email_notification_reclassify_event_message_subject")
    String email_notification_reclassify_event_message_subject(String article);

    /**
     * Email {0}
     * 
     * @return translated "Email {0}"
     */
    @DefaultMessage("Email {0}")
    @Key("emailarticles_view_title")
    String emailarticles_view_title(String article);

    /**
     * On {0} at {1}, {2} changed tags on:
     * 
     * @return translated "On {0} at {1}, {2} changed tags on:"
     */
    @DefaultMessage("On {0} at {1}, {2} changed tags on:")
    @Key("emailnotifier2_reclassification_introduction")
    String emailnotifier2_reclassification_introduction(String date, String time, String user);

    /**
     * Email Reply to {0}
     * 
     * @return translated "Email Reply to {0}"
     */
    @DefaultMessage("Email Reply to {0}")
    @Key("emailreply_view_title")
    String emailreply_view_title(String article);

    /**
     * Emailed {0}
     * 
     * @return translated "Emailed {0}"
     */
    @DefaultMessage("Emailed {0}")
    @Key("emails_title_multi")
    String emails_title_multi(String article);

    /**
     * Emailed {0}
     * 
     * @return translated "Emailed {0}"
     */
    @DefaultMessage("Emailed {0}")
    @Key("emails_title_one")
    String emails_title_one(String article);

    /**
     * Completed on {0}
     * 
     * @return translated "Completed on {0}"
     */
    @DefaultMessage("Completed on {0}")
    @Key("entry_completion_status_complete")
    String entry_completion_status_complete(String date);

    /**
     * Modified {0} list order.
     * 
     * @return translated "Modified {0} list order."
     */
    @DefaultMessage("Modified {0} list order.")
    @Key("entry_list_order_members_edit_description")
    String entry_list_order_members_edit_description(String entry);

    /**
     * Modified {0} list separator order.
     * 
     * @return translated "Modified {0} list separator order."
     */
    @DefaultMessage("Modified {0} list separator order.")
    @Key("entry_list_order_separator_edit_description")
    String entry_list_order_separator_edit_description(String entry);

    /**
     * Article {0} out of range (0-{1})
     * 
     * @return translated "Article {0} out of range (0-{1})"
     */
    @DefaultMessage("Article {0} out of range (0-{1})")
    @Key("entry_out_of_range_exception_format")
    String entry_out_of_range_exception_format(String article, String max);

    /**
     * This comment cannot be published until the {0} {1} is published.
     * 
     * @return translated "This comment cannot be published until the {0} {1} is published."
     */
    @DefaultMessage("This comment cannot be published until the {0} {1} is published.")
    @Key("entrycontrols_status_comment_parent_entry_not_published")
    String entrycontrols_status_comment_parent_entry_not_published(String entryType, String article);

    /**
     * This {0} is pending approval.
     * 
     * @return translated "This {0} is pending approval."
     */
    @DefaultMessage("This {0} is pending approval.")
    @Key("entrycontrols_status_draft")
    String entrycontrols_status_draft(String entryType);

    /**
     * This {0} has been rejected.
     * 
     * @return translated "This {0} has been rejected."
     */
    @DefaultMessage("This {0} has been rejected.")
    @Key("entrycontrols_status_hidden")
    String entrycontrols_status_hidden(String entryType);

    /**
     * This {0} has been locked.
     * 
     * @return translated "This {0} has been locked."
     */
    @DefaultMessage("This {0} has been locked.")
    @Key("entrycontrols_status_locked")
    String entrycontrols_status_locked(String entryType);

    /**
     * This {0} has been published.
     * 
     * @return translated "This {0} has been published."
     */
    @DefaultMessage("This {0} has been published.")
    @Key("entrycontrols_status_published")
    String entrycontrols_status_published(String entryType);

    /**
     * This {0} has been unlocked.
     * 
     * @return translated "This {0} has been unlocked."
     */
    @DefaultMessage("This {0} has been unlocked.")
    @Key("entrycontrols_status_unlocked")
    String entrycontrols_status_unlocked(String entryType);

    /**
     * {0} has already been erased.
     * 
     * @return translated "{0} has already been erased."
     */
    @DefaultMessage("{0} has already been erased.")
    @Key("erase_target_erased_message")
    String erase_target_erased_message(String article);

    /**
     * The server was not able to download and stor...
     * 
     * @return translated "The server was not able to download and stor..."
     */
    @DefaultMessage("The server was not able to download and store the external profile picture. Has a profile picture been selected for the external account {0}?")
    @Key("error_message_ext_profile_picture_download_no_picture_admin_other")
    String error_message_ext_profile_picture_download_no_picture_admin_other(String account);

    /**
     * The server was not able to download and stor...
     * 
     * @return translated "The server was not able to download and stor..."
     */
    @DefaultMessage("The server was not able to download and store your external profile picture. Please be sure you have a profile picture image selected for your account {0}, or contact a server administrator for assistance.")
    @Key("error_message_ext_profile_picture_download_no_picture_nonadmin")
    String error_message_ext_profile_picture_download_no_picture_nonadmin(String account);

    
    
    @DefaultMessage("Failed to resolve a principal for the user {0}.")
    @Key("error_message_failed_user_principal_resolution")
    String error_message_failed_user_principal_resolution(String userName);
    
    

    /**
     * beginTag and endTag wrap the page name, so the caller can make "Server Setup > Email" a
     * link. The ">" is part of the text. If the result is rendered as HTML, the caller decides how
     * it is escaped.
     */
    @DefaultMessage("Outgoing email has been disabled for this server. You can enable it from the {0}Server Setup > Email{1} page.")
    @Key("error_message_mail_configuration_smtp_disabled_for_administrator")
    String error_message_mail_configuration_smtp_disabled_for_administrator(String beginTag, String endTag);
    
    

    /**
     * Same tag-wrapping contract as the disabled-email message: {0} opens and {1} closes the
     * markup around the page name.
     */
    @DefaultMessage("Outgoing email setup has not yet been completed for this server. You can finish this process on the {0}Server Setup > Email{1} page.")
    @Key("error_message_mail_configuration_smtp_setup_incomplete_for_administrator")
    String error_message_mail_configuration_smtp_setup_incomplete_for_administrator(String beginTag, String endTag);
    
    

    /**
     * The \" sequences are Java string escapes and put literal double quotes in the message. The
     * expression appears inside those quotes.
     */
    @DefaultMessage("The search expression, \"{0}\", contains the wildcard character, \"*\". Full text search does not support wildcards.")
    @Key("error_message_native_fulltext_search_wildcard_unsupported")
    String error_message_native_fulltext_search_wildcard_unsupported(String expression);
    
    

    /**
     * The id is taken as a String, so it is printed exactly as passed, with no number grouping.
     */
    @DefaultMessage("The id {0} which was specified for this new space is already in use by another space. Either this record came from a record stream that was corrupted or, or the record creator supplied an invalid ID. To create a new space, please try creating a record with no ID.")
    @Key("error_message_new_project_reusing_id")
    String error_message_new_project_reusing_id(String spaceIdBeingReused);
    
    
    @DefaultMessage("The id {0} which was specified for this new user account is already in use by another account. Either this record came from a record stream that was corrupted, or the record creator supplied an invalid ID. To create a new user account, please try creating a record with no ID.")
    @Key("error_message_new_user_reusing_id")
    String error_message_new_user_reusing_id(String userIdBeingReused);
    
    
    /**
     * In these MessageFormat-style patterns a single quote starts quoted literal text. The doubled
     * '' is needed to print one apostrophe. With a single quote, the placeholder after it would
     * print literally instead of being substituted.
     */
    @DefaultMessage("The context {0} isn''t valid here.")
    @Key("error_message_search_context_unrecognized")
    String error_message_search_context_unrecognized(String userRoleSpecified);
    
    

    @DefaultMessage("No closing parenthesis on filter function: {0}")
    @Key("error_message_search_filter_missing_close_parenthesis")
    String error_message_search_filter_missing_close_parenthesis(String originalExpression);
    
    



    /**
     * The argument is the raw text that failed, shown inside the parentheses. It is declared
     * String so non-numeric input can be reported as is.
     */
    @DefaultMessage("The item ID matcher function requires a non-negative whole number ({0}).")
    @Key("error_message_search_id_function_requires_integer")
    String error_message_search_id_function_requires_integer(String offendingArgument);
    
    

    @DefaultMessage("{0} does not contain any recognized entry types.")
    @Key("error_message_search_index_types_no_recognized_types")
    String error_message_search_index_types_no_recognized_types(String rawData);
    
    
    @DefaultMessage("The tag {0} could not be found in the {1} space.")
    @Key("error_message_search_label_not_found")
    String error_message_search_label_not_found(String tagName, String spaceIdentifierLabel);
    
    
    @DefaultMessage("Misplaced parentheses: {0}")
    @Key("error_message_search_misplaced_parentheses")
    String error_message_search_misplaced_parentheses(String originalExpression);
    
    @DefaultMessage("No closing parenthesis: {0}")
    @Key("error_message_search_missing_close_parenthesis")
    String error_message_search_missing_close_parenthesis(String originalExpression);
    
    @DefaultMessage("Missing term: {0}")
    @Key("error_message_search_missing_term")
    String error_message_search_missing_term(String originalExpression);
    
    

    /**
     * Same contract as the id matcher message: the argument is the rejected raw text.
     */
    @DefaultMessage("The item number matcher function requires a non-negative whole number ({0}).")
    @Key("error_message_search_number_function_requires_integer")
    String error_message_search_number_function_requires_integer(String offendingArgument);
    
    @DefaultMessage("Original expression: {0}")
    @Key("error_message_search_original_expression")
    String error_message_search_original_expression(String originalExpression);
    
    

    @DefaultMessage("{0} does not contain any recognized entry status names.")
    @Key("error_message_search_status_no_recognized_statuses")
    String error_message_search_status_no_recognized_statuses(String statusArgumentValue);
    
    @DefaultMessage("Unbalanced parentheses: {0}")
    @Key("error_message_search_unbalanced_parentheses")
    String error_message_search_unbalanced_parentheses(String originalExpression);
    
    @DefaultMessage("Unknown function: {0}")
    @Key("error_message_search_unknown_function")
    String error_message_search_unknown_function(String originalExpression);
    
    /**
     * Argument order is identifier first and then the whole expression. Swapping them at a call
     * site still compiles but produces a misleading message.
     */
    @DefaultMessage("Unrecognized function or context {0}: {1}")
    @Key("error_message_search_unknown_function_or_context")
    String error_message_search_unknown_function_or_context(String identifier, String originalExpression);
    
    @DefaultMessage("Unknown search expression: {0}")
    @Key("error_message_search_unknown_generic")
    String error_message_search_unknown_generic(String originalExpression);
    
    /**
     * The operator is shown in parentheses before the whole original expression.
     */
    @DefaultMessage("Unknown operator type ({0}): {1}")
    @Key("error_message_search_unknown_operator")
    String error_message_search_unknown_operator(String operatorRepresentation, String originalExpression);
    
    
    
    
    @DefaultMessage("{0} edited")
    @Key("event_edit_notification_authorship")
    String event_edit_notification_authorship(String authorDisplayName);
    
    @DefaultMessage("{0} emailed")
    @Key("event_email_notification_authorship")
    String event_email_notification_authorship(String authorDisplayName);
    
    @DefaultMessage("{0} deleted")
    @Key("event_erase_notification_authorship")
    String event_erase_notification_authorship(String authorDisplayName);

    @DefaultMessage("{0} commented")
    @Key("event_post_comment_notification_authorship")
    String event_post_comment_notification_authorship(String authorDisplayName);
    
    @DefaultMessage("{0} posted")
    @Key("event_post_new_notification_authorship")
    String event_post_new_notification_authorship(String authorDisplayName);
    
    @DefaultMessage("{0} changed tags on multiple articles")
    @Key("event_reclassify_multi_notification_authorship")
    String event_reclassify_multi_notification_authorship(String authorDisplayName);
    
    
    @DefaultMessage("{0} changed tags")
    @Key("event_reclassify_single_notification_authorship")
    String event_reclassify_single_notification_authorship(String authorDisplayName);
    
    
    /**
     * count is a String, so no plural selection is made. A count of "1" still reads "every 1
     * seconds".
     */
    @DefaultMessage("every {0} seconds")
    @Key("every_n_seconds")
    String every_n_seconds(String count);
    
    
    
    
    /**
     * {0} appears twice, so the property key is named at both places from one argument. Arguments
     * {1}-{4} are the format identifiers shown to the user beside each fixed format label. The
     * argument order must stay PDF, PostScript, SVG, text to keep each identifier next to its
     * label.
     */
    @DefaultMessage("The \"{0}\" setting for this export operation is either undefined or refers to an unrecognized target output format.  Valid values for the \"{0}\" property are \"{1}\" (Adobe PDF), \"{2}\" (PostScript), \"{3}\" (Scalable Vector Graphics), and \"{4}\" (plain text).  The plain text output is very poor.")
    @Key("exporter_fop_error_invalid_output_type")
    String exporter_fop_error_invalid_output_type(String parameterKey, String mimetype_pdf, String mimetype_ps, String mimetype_svg, String mimetype_txt);
    
    

    @DefaultMessage("The content you were attempting to export contains an invalid XML character (Unicode: {0}).  Please locate any articles that may contain this character and try exporting again.")
    @Key("exporter_fop_error_invalid_xml_character")
    String exporter_fop_error_invalid_xml_character(String invalidCharacter);
    
    
    
    @DefaultMessage("An SDL template required for this exporter ({0}), {1}, appears to be invalid.")
    @Key("exporter_generic_error_invalid_sdl_template")
    String exporter_generic_error_invalid_sdl_template(String className, String sdlFilePath);
    
    

    @DefaultMessage("There is no \"{0}\" property in the {1} export plugin configuration file.")
    @Key("exporter_generic_error_missing_exportersdl")
    String exporter_generic_error_missing_exportersdl(String exporterSDLParameterKey, String exporterClassName);
    
    
    @DefaultMessage("Download {0}")
    @Key("exportsetup_download_link_text")
    String exportsetup_download_link_text(String displayName);
    
    
    /**
     * Only two arguments are used, but {0} and {1} each appear many times. Every placeholder pair
     * wraps one name in the bold markup, so callers pass just the opening and closing tag once.
     * The '' in "day''s" prints one apostrophe.
     */
    @DefaultMessage("To refer to a dynamically generated value in any of these slots, such as the page number or document title, use the syntax {0}[name]{1}; you can also click the appropriate buttons to add the values of your choice. The supported values for {0}name{1} are the following: {0}logo{1}, for the server default for space logo or specified elsewhere; {0}copyright{1}, for the copyright message specified in Server Settings | General; {0}page{1}, for the page number; {0}pages{1}, for the total number of pages in the document; {0}author{1}, for the name of the user who generated the exported document; {0}title{1}, for the title of the document specified elsewhere or by the name of the collection to which the exported articles belong, when applicable; and {0}date{1} for the current day''s date.")
    @Key("exportsetup_unified_header_footer_setting_description_extended")
    String exportsetup_unified_header_footer_setting_description_extended(String boldTag, String endBoldTag);
    
    
    
    
    
    @DefaultMessage("The collection will be created with the ID {0}.")
    @Key("extsearch_admin_createcollection_description_2_create")
    String extsearch_admin_createcollection_description_2_create(String collectionId);
    
    
    @DefaultMessage("The collection (ID {0}) already exists.")
    @Key("extsearch_admin_createcollection_description_2_exists")
    String extsearch_admin_createcollection_description_2_exists(String collectionId);
    
    
    
    /**
     * Counts are passed as preformatted Strings, so "1" yields "1 documents", as in the other
     * count messages here.
     */
    @DefaultMessage("{0} documents queued to be indexed")
    @Key("extsearch_admin_documents_queued_for_indexing_count_message")
    String extsearch_admin_documents_queued_for_indexing_count_message(String queuedDocumentCount);
    
    
    /**
     * Both times are preformatted Strings. The message does not compare them; the caller decides
     * the document is too old.
     */
    @DefaultMessage("Last modified on {0}, before the oldest allowed date / time {1}.")
    @Key("extsearch_admin_error_message_document_too_old_excluded")
    String extsearch_admin_error_message_document_too_old_excluded(String documentTime, String oldestAllowedTime);
    
    @DefaultMessage("Too large ({0})")
    @Key("extsearch_admin_error_message_file_too_large")
    String extsearch_admin_error_message_file_too_large(String fileSize);
    
    
    @DefaultMessage("The indexer user should have all Read permissions in the {0} space.")
    @Key("extsearch_admin_error_message_indexer_user_needs_read_edit_in_project")
    String extsearch_admin_error_message_indexer_user_needs_read_edit_in_project(String projectDisplayName);
    
    
    @DefaultMessage("The collection ID currently in use is {0}, but that collection has not yet been created.")
    @Key("extsearch_admin_forgetcollection_description_4_create")
    String extsearch_admin_forgetcollection_description_4_create(String collectionId);
    
    @DefaultMessage("If you think you may wish to use the current collection again, please make a note of the ID {0}.")
    @Key("extsearch_admin_forgetcollection_description_4_exists")
    String extsearch_admin_forgetcollection_description_4_exists(String collectionId);
    
    
    
    @DefaultMessage("The {0} operation completed successfully.")
    @Key("extsearch_admin_operation_confirmation_message_completed")
    String extsearch_admin_operation_confirmation_message_completed(String operationName);
    
    
    @DefaultMessage("The {0} operation has been started.")
    @Key("extsearch_admin_operation_confirmation_message_started")
    String extsearch_admin_operation_confirmation_message_started(String operationName);
    
    
    @DefaultMessage("The {0} could not be completed.")
    @Key("extsearch_admin_operation_error_message_completed")
    String extsearch_admin_operation_error_message_completed(String operationName);
    
    
    @DefaultMessage("The {0} could not be started.")
    @Key("extsearch_admin_operation_error_message_started")
    String extsearch_admin_operation_error_message_started(String operationName);
    
    
    /**
     * The percentage is inserted as given, so the caller must include any "%" sign.
     */
    @DefaultMessage("Reset Indexing Status ({0}) in progress.")
    @Key("extsearch_admin_reset_ongoing_message")
    String extsearch_admin_reset_ongoing_message(String progressPercentage);
    
    
    @DefaultMessage("{0} documents added")
    @Key("extsearch_admin_verify_document_added_count_message")
    String extsearch_admin_verify_document_added_count_message(String addedDocumentCount);
    
    
    @DefaultMessage("{0} documents removed")
    @Key("extsearch_admin_verify_document_removed_count_message")
    String extsearch_admin_verify_document_removed_count_message(String removedDocumentCount);
    
    
    
    
    @DefaultMessage("{0} documents verified as searchable")
    @Key("extsearch_admin_verify_total_count_message")
    String extsearch_admin_verify_total_count_message(String verifiedDocumentCount);
    
    
    
    @DefaultMessage("Failed to check on the existence of the collection {0}")
    @Key("extsearch_check_collection_error_message")
    String extsearch_check_collection_error_message(String collectionId);
    
    
    @DefaultMessage("Unable to reach the {0} search engine.")
    @Key("extsearch_collection_check_error_message")
    String extsearch_collection_check_error_message(String fulltextSearchEngineName);
    
    
    @DefaultMessage("The collection {0} was created.")
    @Key("extsearch_collection_create_confirmation_message")
    String extsearch_collection_create_confirmation_message(String collectionId);
    
    
    @DefaultMessage("Unable to create the collection in the {0} search engine.")
    @Key("extsearch_collection_create_error_message")
    String extsearch_collection_create_error_message(String fulltextSearchEngineName);
    
    
    @DefaultMessage("The collection {0} does not yet exist.")
    @Key("extsearch_collection_exists_check_no_confirmation_message")
    String extsearch_collection_exists_check_no_confirmation_message(String collectionId);
    
    
    @DefaultMessage("The collection {0} already exists.")
    @Key("extsearch_collection_exists_check_yes_confirmation_message")
    String extsearch_collection_exists_check_yes_confirmation_message(String collectionId);
    
    
    @DefaultMessage("TeamPage will now use the collection ID {0}. You can create this collection at any time, or specify a different collection ID.")
    @Key("extsearch_collection_use_existing_confirmation_message_exists_check_no")
    String extsearch_collection_use_existing_confirmation_message_exists_check_no(String collectionId);
    
    
    
    @DefaultMessage("TeamPage will now use the existing collection {0}.")
    @Key("extsearch_collection_use_existing_confirmation_message_exists_check_yes")
    String extsearch_collection_use_existing_confirmation_message_exists_check_yes(String collectionId);
    
    
    
    @DefaultMessage("TeamPage was unable to change the collection to {0}.")
    @Key("extsearch_collection_use_existing_error_message")
    String extsearch_collection_use_existing_error_message(String collectionId);
    
    

    
    /**
     * The pattern contains a literal <br>, so it only breaks the line when rendered as HTML. Shown
     * as plain text, the tag itself appears.
     */
    @DefaultMessage("Click single words to narrow OR<br>Use {0} to narrow using more than one term.")
    @Key("extsearch_navframe_tip")
    String extsearch_navframe_tip(String plusSign);
    
    
    
    /**
     * {0} and {1} wrap the word "here", so the caller can make it clickable.
     */
    @DefaultMessage("Click {0}here{1} to open the Index Administration dialog to check the status of pending search engine index updates.")
    @Key("extsearch_result_document_missing_or_invalid_description_serveradmin")
    String extsearch_result_document_missing_or_invalid_description_serveradmin(String beginTag, String endTag);
    
    
    
    /**
     * Counts and durations are declared as String. GWT therefore inserts them as given, with no
     * locale number formatting, and callers must format them first. For example, arguments "1",
     * "20", "135", "results", "0.4" give "Showing 1-20 of 135 results in 0.4 seconds". The word
     * for {3} is supplied by the caller, so singular or plural is chosen outside this pattern.
     */
    @DefaultMessage("Showing {0}-{1} of {2} {3} in {4} seconds")
    @Key("extsearch_results_summary")
    String extsearch_results_summary(String startIndex, String endIndex, String totalResultCount, String resultWordRepresentation, String durationSeconds);
    
    @DefaultMessage("No results in {0} seconds")
    @Key("extsearch_results_summary_none")
    String extsearch_results_summary_none(String durationSeconds);
    
    
    @DefaultMessage("Successfully configured the {0} engine.")
    @Key("extsearch_setup_confirmation_message")
    String extsearch_setup_confirmation_message(String fulltextSearchEngineName);
    
    
    
    @DefaultMessage("Failed to locate the license file \"{0}\".")
    @Key("failed_to_locate_license_file_message")
    String failed_to_locate_license_file_message(String licenseFilePath);
    
    
    
    /**
     * The name is placed between bold begin and end markup supplied by the caller. Empty strings
     * for {0} and {2} give the plain name.
     */
    @DefaultMessage("in {0}{1}{2}")
    @Key("feed_entry_summary_project")
    String feed_entry_summary_project(String boldBegin, String projectInternalName, String boldEnd);
    
    
    
    @DefaultMessage("{0}{1}{2} in {3}{4}{5} attached to {6}{7}{8}{9}@{10}{11}")
    @Key("feed_file_summary_entry_attachment")
    String feed_file_summary_entry_attachment(String fileBoldBegin, String displayName, String fileBoldEnd,
                                              String spaceTagBoldBegin, String spaceTag, String spaceTagBoldEnd,
                                              String articleBoldBegin, String articleTitle, String articleBoldEnd,
                                              String articleIdParentheticalBegin, String articleId, String articleIdParentheticalEnd);
    
    
    /**
     * Same argument order as the attachment summary. Here the article id group sits inside literal
     * parentheses after the title.
     */
    @DefaultMessage("{0}{1}{2} in {3}{4}{5} attached to {6}{7}{8} ({9}{10}{11})")
    @Key("feed_file_summary_entry_shared")
    String feed_file_summary_entry_shared(String fileBoldBegin, String displayName, String fileBoldEnd,
                                          String spaceTagBoldBegin, String spaceTag, String spaceTagBoldEnd,                                    
                                          String articleBoldBegin, String articleTitle, String articleBoldEnd,
                                          String articleIdParentheticalBegin, String articleId, String articleIdParentheticalEnd);
    
    
    
    /**
     * Six-argument form of the file summary with no article: only the file and space tag groups,
     * each wrapped in its begin and end markup.
     */
    @DefaultMessage("{0}{1}{2} in {3}{4}{5}")
    @Key("feed_file_summary_no_entry")
    String feed_file_summary_no_entry(String fileBoldBegin, String displayName, String fileBoldEnd,
                                      String spaceTagBoldBegin, String spaceTag, String spaceTagBoldEnd);
    
    
    /**
     * The parameter is expected to already hold the bolded, anchored title markup. This pattern
     * adds no markup of its own.
     */
    @DefaultMessage("{0} was edited")
    @Key("feedsummary_edited_visible")
    String feedsummary_edited_visible(String boldedArticleTitle_AnchorLocation);
    
    
    
    @DefaultMessage("Deleted {0}.")
    @Key("feedsummary_excise_visible")
    String feedsummary_excise_visible(String boldedArticleTitle);
    
    

    
    
    /**
     * Both arguments arrive preformatted with markup; the pattern only supplies the connecting
     * words.
     */
    @DefaultMessage("{0} was posted in {1}.")
    @Key("feedsummary_posted")
    String feedsummary_posted(String boldedArticleTitle_AnchorLocation, String boldedSpaceTag);
    


    @DefaultMessage("Tags changed on {0}.")
    @Key("feedsummary_recat_visible")
    String feedsummary_recat_visible(String boldedArticleTitle_AnchorLocation);
    
    
    
    /**
     * Three preformatted markup arguments in order: comment, space tag, parent article.
     */
    @DefaultMessage("{0} was posted in {1} in reply to {2}.")
    @Key("feedsummary_replied")
    String feedsummary_replied(String boldedCommentTitle_AnchorLocation, String boldedSpaceTag, String boldedParentTitle_AnchorLocation);
    
    
    

    

    
    @DefaultMessage("Sorry, but the file requested ({0}) either does not exist or you do not have sufficient permissions to see it.")
    @Key("file_authentication_error_message")
    String file_authentication_error_message(String requestedFilePath);
    
    
    @DefaultMessage("Last Modified by {0}")
    @Key("file_last_modified_by_display")
    String file_last_modified_by_display(String authorsName);
    
    
    @DefaultMessage("Last Modified {0}")
    @Key("file_last_modified_date_display")
    String file_last_modified_date_display(String fileModifiedDate);
    
    
    /**
     * Date and time arrive as separate preformatted Strings, so their formats are set by the
     * caller, not by this pattern.
     */
    @DefaultMessage("Last Modified {0} at {1}")
    @Key("file_last_modified_datetime_display")
    String file_last_modified_datetime_display(String fileModifiedDate, String fileModifiedTime);
    
    
    @DefaultMessage("The file \"{0}\" was too large ({1}).")
    @Key("file_named_size_limit_exceeded_message")
    String file_named_size_limit_exceeded_message(String indexFileName, String fileSize);
    
    
    
    @DefaultMessage("An unexpected error was encountered while attempting to load the file: {0}")
    @Key("file_other_error_message")
    String file_other_error_message(String errorMessage);
    
    
    
    @DefaultMessage("The requested file path ({0}) is a file, but a directory is required.")
    @Key("file_other_message_directory_required")
    String file_other_message_directory_required(String filePath);
    
    
    @DefaultMessage("The requested file path ({0}) is a directory, but a file is required.")
    @Key("file_other_message_file_required")
    String file_other_message_file_required(String filePath);
    
    
    @DefaultMessage("The requested file ({0}) does not appear to be valid.")
    @Key("file_other_message_invalid_file_url")
    String file_other_message_invalid_file_url(String filePath);
    
    
    
    @DefaultMessage("The maximum upload size is {0} per file.")
    @Key("file_size_limit_maximum_description")
    String file_size_limit_maximum_description(String maximumFileSize);
    
    
    
    @DefaultMessage("This file was too large ({0}).")
    @Key("file_unknown_size_limit_exceeded_message_unknown_file_name")
    String file_unknown_size_limit_exceeded_message_unknown_file_name(String fileSize);
    
    
    
    @DefaultMessage("The file {0} is a directory, and cannot be inspected.")
    @Key("fileinspect_directory_error_message")
    String fileinspect_directory_error_message(String filePath);
    
    
    @DefaultMessage("Showing {0} lines from {1}.")
    @Key("fileinspect_display_summary")
    String fileinspect_display_summary(String lineCount, String filePath);
    
    
    
    
    /**
     * Arguments are file path, exception class name, then exception message. The class name and
     * message go inside the parentheses separated by " - ".
     */
    @DefaultMessage("Error while closing {0}. ({1} - {2})")
    @Key("fileinspect_failure_ioexception_closing_message")
    String fileinspect_failure_ioexception_closing_message(String filePath, String errorClassName, String errorMessage);
    
    
    
    /**
     * Same three-argument order as the closing-error message.
     */
    @DefaultMessage("Error while opening {0}. ({1} - {2})")
    @Key("fileinspect_failure_ioexception_message")
    String fileinspect_failure_ioexception_message(String filePath, String errorClassName, String errorMessage);
    
    
    
    
    @DefaultMessage("Inspecting {0}")
    @Key("fileinspect_page_title")
    String fileinspect_page_title(String filePath); 
    
    
    
    @DefaultMessage("The file {0} may not be inspected because it is not in one of the supported directories.")    
    @Key("fileinspect_unsupported_directory_error_message")
    String fileinspect_unsupported_directory_error_message(String filePath);
    
    
    
    
    /**
     * The double space after "Warning:" and between sentences is part of the text, so it appears
     * wherever whitespace is kept.
     */
    @DefaultMessage("Warning:  {0} contains UTF-8 characters.  This may cause problems when migrating your server to a different platform.  It is recommended that filenames use ASCII characters.")
    @Key("filename_not_ASCII_warning_message")
    String filename_not_ASCII_warning_message(String filename);
    
    
    
    @DefaultMessage("Add {0} Filter")
    @Key("filtermenu_form_title")
    String filtermenu_form_title(String categoryGroupName);
    
    
    
    @DefaultMessage("View {0} profile")
    @Key("follow_status_change_view_profile")
    String follow_status_change_view_profile(String usersName);
    
    
    
    /**
     * The doubled quote prints one apostrophe after the substituted name, so "Ann" gives "Ann's".
     * A single quote here would make the "s" quoted literal text and could swallow the rest of the
     * pattern.
     */
    @DefaultMessage("{0}''s")
    @Key("follow_status_change_view_profile_others")
    String follow_status_change_view_profile_others(String usersName);
    
    
    
    @DefaultMessage("Nobody is following {0}.")
    @Key("followers_box_following_0")
    String followers_box_following_0(String usersName);
    
    
    
    @DefaultMessage("{0} is not following anyone.")
    @Key("following_box_following_0")
    String following_box_following_0(String usersName);
    
    
    
    /**
     * user1 is the follower and user2 is the one followed. Swapping the arguments reverses the
     * meaning.
     */
    @DefaultMessage("{0} followed {1}")
    @Key("follows_title")
    String follows_title(String user1, String user2);
    
    
    
    @DefaultMessage("Copying {0}")
    @Key("form_title_copy_default")
    String form_title_copy_default(String entryTypeName);
    
    
    
    /**
     * This has the same default text as formerly_named_article_warning but a separate key, so
     * translations can word the two uses differently.
     */
    @DefaultMessage("Was \"{0}\"")
    @Key("formerly_named_article_title")
    String formerly_named_article_title(String oldTitle);
    
    
    
    @DefaultMessage("Was \"{0}\"")
    @Key("formerly_named_article_warning")
    String formerly_named_article_warning(String oldTitle);

   @DefaultMessage("Since {0}")
   @Key("friend_user_since")
   String friend_user_since(String date);
   
   @DefaultMessage("{0} Space")
   @Key("generic_space_label")
   String generic_space_label(String space_name);
   
   /**
    * The count comes in as a String, so this pattern has one form only. Passing "1" yields "1
    * files".
    */
   @DefaultMessage("{0} files")
   @Key("gwtctrl_attachments_dialog_link_file_count_n")
   String gwtctrl_attachments_dialog_link_file_count_n(String count);
   
   /**
    * {0} is the selected count and {1} is the total. For example, ("3", "10") renders "3/10
    * selected".
    */
   @DefaultMessage("{0}/{1} selected")
   @Key("gwtctrl_checklist_selected_count")
   String gwtctrl_checklist_selected_count(String selected, String total);
   
   @DefaultMessage("{0} children")
   @Key("gwtctrl_children_dialog_link_child_count_n")
   String gwtctrl_children_dialog_link_child_count_n(String count);
   
   @DefaultMessage("Are you sure you want to permanently delete the entry {0}?")
   @Key("gwtctrl_delete_confirm_dialog_message")
   String gwtctrl_delete_confirm_dialog_message(String entry_name);
   
   @DefaultMessage("Are you sure you want to permanently delete the exact version of this entry, {0}?")
   @Key("gwtctrl_delete_exact_confirm_dialog_message")
   String gwtctrl_delete_exact_confirm_dialog_message(String entry_name);
   
   /**
    * The \" sequences are Java string escapes. The rendered text has plain double quotes around
    * the phrase, for example Make this a phrase, e.g. "red car".
    */
   @DefaultMessage("Make this a phrase, e.g. \"{0}\"")
   @Key("gwtctrl_extsearch_search_box_make_phrase_search")
   String gwtctrl_extsearch_search_box_make_phrase_search(String phrase);
   
   @DefaultMessage("Showing {0} results for any term")
   @Key("gwtctrl_extsearch_search_strategy_message_showing_any_matches")
   String gwtctrl_extsearch_search_strategy_message_showing_any_matches(String count);
   
   @DefaultMessage("{0} results found for")
   @Key("gwtctrl_extsearch_search_strategy_results_count")
   String gwtctrl_extsearch_search_strategy_results_count(String count);
   
   @DefaultMessage("Successfully sent {0} invitations.")
   @Key("gwtctrl_invitation_dialog_confirmation_message")
   String gwtctrl_invitation_dialog_confirmation_message(String count);
   
   @DefaultMessage("Invite People to {0}")
   @Key("gwtctrl_invitation_dialog_title_general")
   String gwtctrl_invitation_dialog_title_general(String target_name);
   
   @DefaultMessage("showing {0} matches")
   @Key("gwtctrl_labelsearch_matchcount")
   String gwtctrl_labelsearch_matchcount(String count);
   
   /**
    * The parentheses are part of the pattern. For example, "5" renders "(5 new)".
    */
   @DefaultMessage("({0} new)")
   @Key("gwtctrl_liveblog_unread_total_for_window_title")
   String gwtctrl_liveblog_unread_total_for_window_title(String count);
   
   @DefaultMessage("{0} names")
   @Key("gwtctrl_names_dialog_link_name_count_n")
   String gwtctrl_names_dialog_link_name_count_n(String count);
   
   @DefaultMessage("Please enter a number no greater than {0}.")
   @Key("gwtctrl_number_field_validation_failure_message_with_max")
   String gwtctrl_number_field_validation_failure_message_with_max(String max);
   
   @DefaultMessage("Please enter a number no less than {0}.")
   @Key("gwtctrl_number_field_validation_failure_message_with_min")
   String gwtctrl_number_field_validation_failure_message_with_min(String min);
   
   /**
    * The minimum goes in {0} and the maximum in {1}. Swapping the arguments swaps them in the
    * text.
    */
   @DefaultMessage("Please enter a number between {0} and {1}.")
   @Key("gwtctrl_number_field_validation_failure_message_with_minmax")
   String gwtctrl_number_field_validation_failure_message_with_minmax(String min, String max);
   
   @DefaultMessage("{0} relationships")
   @Key("gwtctrl_relationships_dialog_link_relationship_count_n")
   String gwtctrl_relationships_dialog_link_relationship_count_n(String count);
   
   @DefaultMessage("{0} sections")
   @Key("gwtctrl_sections_dialog_link_section_count_n")
   String gwtctrl_sections_dialog_link_section_count_n(String count);
   
   /**
    * This text is identical to the switch_ok message further down. They are kept under separate
    * keys so that a translation can word the cancel case and the switch case differently.
    */
   @DefaultMessage("Click OK to delete your changes to {0}.")
   @Key("gwtctrl_skin_customize_dialog_confirmation_message_cancel_ok")
   String gwtctrl_skin_customize_dialog_confirmation_message_cancel_ok(String design_name);
   
   @DefaultMessage("Are you sure you want to delete the {0} design?")
   @Key("gwtctrl_skin_customize_dialog_confirmation_message_delete")
   String gwtctrl_skin_customize_dialog_confirmation_message_delete(String design_name);
   
   @DefaultMessage("Overwrite {0}?")
   @Key("gwtctrl_skin_customize_dialog_confirmation_message_overwrite")
   String gwtctrl_skin_customize_dialog_confirmation_message_overwrite(String design_name);
   
   @DefaultMessage("Click OK to delete your changes to {0}.")
   @Key("gwtctrl_skin_customize_dialog_confirmation_message_switch_ok")
   String gwtctrl_skin_customize_dialog_confirmation_message_switch_ok(String design_name);
   
   @DefaultMessage("The {0} design is not editable. Please provide a different name:")
   @Key("gwtctrl_skin_customize_dialog_prompt_message_uneditable_alt_name")
   String gwtctrl_skin_customize_dialog_prompt_message_uneditable_alt_name(String design_name);
   
   @DefaultMessage("Add \"{0}\"")
   @Key("gwtctrl_suggest_box_new_value_displayname")
   String gwtctrl_suggest_box_new_value_displayname(String value);
   
   @DefaultMessage("To add Favorites, move your pointer into this box and click the {0} icon next to the title.")
   @Key("gwtrpc_add_favorite_spaces_tip")
   String gwtrpc_add_favorite_spaces_tip(String icon);
   
   @DefaultMessage("Current Published Version by {0}")
   @Key("gwtrpc_author_display_last_published_version")
   String gwtrpc_author_display_last_published_version(String author);
   
   @DefaultMessage("Last Modified by {0}")
   @Key("gwtrpc_author_display_last_update")
   String gwtrpc_author_display_last_update(String author);
   
   /**
    * For example, "3" renders "3 more...". The ellipsis is three periods, not a single character.
    */
   @DefaultMessage("{0} more...")
   @Key("gwtrpc_calendar_day_more_count")
   String gwtrpc_calendar_day_more_count(String count);
   
   @DefaultMessage("Last modified {0}")
   @Key("gwtrpc_date_display_last_update")
   String gwtrpc_date_display_last_update(String date);
   
   @DefaultMessage("Published {0}")
   @Key("gwtrpc_date_display_published_version_last_published")
   String gwtrpc_date_display_published_version_last_published(String date);
   
   @DefaultMessage("{0} has been saved to Work in Progress.")
   @Key("gwtrpc_edit_confirmation_message_finish_later")
   String gwtrpc_edit_confirmation_message_finish_later(String entry_name);
   
   @DefaultMessage("Created by {0}")
   @Key("gwtrpc_feed_task_author_display")
   String gwtrpc_feed_task_author_display(String author);
   
   @DefaultMessage("No such form factory as {0}.")
   @Key("gwtrpc_formdev_no_such_form_message")
   String gwtrpc_formdev_no_such_form_message(String form_name);
   
   /**
    * The arguments are filled in positional order. For example, ("jo", "42", "Jo Smith") renders
    * "... name jo (ID 42 / display name Jo Smith) ...".
    */
   @DefaultMessage("Could not find a user corresponding to name {0} (ID {1} / display name {2}), and no email address was specified.")
   @Key("gwtrpc_invitation_error_no_corresponding_user")
   String gwtrpc_invitation_error_no_corresponding_user(String name, String id, String display_name);
   
   /**
    * {1} holds one or more space names, already joined into a single String.
    */
   @DefaultMessage("{0} in {1}")
   @Key("gwtrpc_liveblog_post_link_multi_project")
   String gwtrpc_liveblog_post_link_multi_project(String post, String space_names);
   
   @DefaultMessage("{0} Liveblog")
   @Key("gwtrpc_liveblog_title_with_projects")
   String gwtrpc_liveblog_title_with_projects(String space_names);
   
   @DefaultMessage("Unable to load moderation controls for {0}.")
   @Key("gwtrpc_moderation_controls_error_message")
   String gwtrpc_moderation_controls_error_message(String entry_name);
   
   /**
    * The {0} and {1} arguments are the opening and closing markup that wrap the middle text, for
    * example an anchor start tag and its end tag. Both must be passed, and they must balance. The
    * words between them are translated in place, so translators have to keep both placeholders.
    */
   @DefaultMessage("The Notifier listener in {0}Server Setup > General > Event Listeners{1} must be enabled.")
   @Key("gwtrpc_notifications_message_admin_enable_notifier_listener")
   String gwtrpc_notifications_message_admin_enable_notifier_listener(String begin_link, String end_link);
   
   @DefaultMessage("Schedule Event on {0}")
   @Key("gwtrpc_scheduleitem_form_title")
   String gwtrpc_scheduleitem_form_title(String date);
   
   @DefaultMessage("{0} Updates")
   @Key("gwtrpc_status_title_with_projects")
   String gwtrpc_status_title_with_projects(String space_names);
   
   @DefaultMessage("Show updates and {0} new posts")
   @Key("gwtrpc_status_updates_available_prompt_message_new_and_updates")
   String gwtrpc_status_updates_available_prompt_message_new_and_updates(String count);
   
   @DefaultMessage("Show {0} new posts")
   @Key("gwtrpc_status_updates_available_prompt_message_new_only")
   String gwtrpc_status_updates_available_prompt_message_new_only(String count);
   
   /**
    * This pattern uses the same begin/end markup pair as the others. Only the words "Click here"
    * sit inside the link.
    */
   @DefaultMessage("{0}Click here{1} to change the automatic notification settings for this account.")
   @Key("gwtrpc_subtab_watchlist_description_other_automatic_notification_settings_link")
   String gwtrpc_subtab_watchlist_description_other_automatic_notification_settings_link(String begin_link, String end_link);
   
   @DefaultMessage("{0}Click here{1} to change your automatic notification settings.")
   @Key("gwtrpc_subtab_watchlist_description_own_automatic_notification_settings_link")
   String gwtrpc_subtab_watchlist_description_own_automatic_notification_settings_link(String begin_link, String end_link);
   
   @DefaultMessage("Add Task on {0}")
   @Key("gwtrpc_taskitem_form_title")
   String gwtrpc_taskitem_form_title(String date);
   
   @DefaultMessage("Navigate to the top of this thread ({0})")
   @Key("gwtrpc_thread_root_link_title")
   String gwtrpc_thread_root_link_title(String entry_name);
   
   @DefaultMessage("Could not find the action named \"{0}\".")
   @Key("gwtsdksvc_action_error_message_invalid_action_name")
   String gwtsdksvc_action_error_message_invalid_action_name(String action_name);
   
   @DefaultMessage("The requested status change action \"{0}\" cannot be interpreted.")
   @Key("gwtsdksvc_status_change_error_message_invalid_action")
   String gwtsdksvc_status_change_error_message_invalid_action(String action);
   
   /**
    * The entry name goes in {0} and the error text in {1}, after the colon.
    */
   @DefaultMessage("Unexpected error attempting to change the status of {0}: {1}")
   @Key("gwtsdksvc_status_change_error_message_unexpected")
   String gwtsdksvc_status_change_error_message_unexpected(String entry_name, String error);
   
   /**
    * {0} is a single String holding the entry names, already joined by the caller.
    */
   @DefaultMessage("{0} were rejected.")
   @Key("hides_summary_multi")
   String hides_summary_multi(String entries);
   
   @DefaultMessage("{0} was rejected.")
   @Key("hides_summary_one")
   String hides_summary_one(String entry_name);
   
   /**
    * The multi and one variants share the same default text here and in the summaries above. The
    * caller chooses the key by how many entries it has, so that languages can phrase the two cases
    * differently.
    */
   @DefaultMessage("Rejected {0}")
   @Key("hides_title_multi")
   String hides_title_multi(String entries);
   
   @DefaultMessage("Rejected {0}")
   @Key("hides_title_one")
   String hides_title_one(String entry_name);
   
   /**
    * {0} and {1} wrap only "History of", so the markup does not cover the entry name in {2}.
    * Placeholders may be reordered in a translation, but all three must stay.
    */
   @DefaultMessage("{0}History of{1} {2}")
   @Key("history_view_heading")
   String history_view_heading(String begin_markup, String end_markup, String entry_name);
   
   @DefaultMessage("Edit History of {0}")
   @Key("history_view_title")
   String history_view_title(String entry_name);
   
   /**
    * In GWT message patterns a doubled apostrophe ('') prints as one apostrophe. A single
    * apostrophe starts a quoted section, which would print the following {0} and {1} literally
    * instead of substituting them. The same rule applies to every pattern below that uses ''.
    */
   @DefaultMessage("It is the same as one of the passwords used for this account in the last {0}, or one of the account''s last {1} passwords.")
   @Key("illegal_password_rule_violation_message_history_both")
   String illegal_password_rule_violation_message_history_both(String timespan, String count);
   
   /**
    * {0} is a count of passwords. The timespan variants instead take a preformatted duration
    * String, such as "90 days".
    */
   @DefaultMessage("It is the same as one of the account''s last {0} passwords.")
   @Key("illegal_password_rule_violation_message_history_last_n")
   String illegal_password_rule_violation_message_history_last_n(String count);
   
   @DefaultMessage("It is the same as one of the passwords used for this account in the last {0}.")
   @Key("illegal_password_rule_violation_message_history_timespan")
   String illegal_password_rule_violation_message_history_timespan(String timespan);
   
   /**
    * This and the following minimum_* messages start with "It", so they are read as reasons that
    * follow a sentence about the rejected password.
    */
   @DefaultMessage("It was not at least {0} characters long.")
   @Key("illegal_password_rule_violation_message_minimum_length")
   String illegal_password_rule_violation_message_minimum_length(String count);
   
   @DefaultMessage("It did not have at least {0} lowercase letters.")
   @Key("illegal_password_rule_violation_message_minimum_lowercase_characters")
   String illegal_password_rule_violation_message_minimum_lowercase_characters(String count);
   
   @DefaultMessage("It did not have at least {0} numeric characters.")
   @Key("illegal_password_rule_violation_message_minimum_numeric_characters")
   String illegal_password_rule_violation_message_minimum_numeric_characters(String count);
   
   @DefaultMessage("It did not have at least {0} special characters such as punctuation marks.")
   @Key("illegal_password_rule_violation_message_minimum_punctuation_characters")
   String illegal_password_rule_violation_message_minimum_punctuation_characters(String count);
   
   @DefaultMessage("It did not have at least {0} uppercase letters.")
   @Key("illegal_password_rule_violation_message_minimum_uppercase_characters")
   String illegal_password_rule_violation_message_minimum_uppercase_characters(String count);
   
   /**
    * The {0} and {1} link markup encloses only the page reference, not the opening words of the
    * sentence. The same holds for the user account variant below.
    */
   @DefaultMessage("You can activate this space from the {0}Space Settings | Settings page''s status tab{1}.")
   @Key("inactive_note_space_admin")
   String inactive_note_space_admin(String begin_link, String end_link);
   
   @DefaultMessage("You can activate this user account from the {0}Account Settings | Permissions page{1}.")
   @Key("inactive_note_user_admin")
   String inactive_note_user_admin(String begin_link, String end_link);
   
   @DefaultMessage("The value \"{0}\" is not valid for this setting.")
   @Key("invalid_setting_value_generic_message")
   String invalid_setting_value_generic_message(String value);
   
   /**
    * {0} echoes the rejected input and {1} is the bound. For example, ("abc", "100") renders a
    * message asking for a number less than or equal to 100.
    */
   @DefaultMessage("The value \"{0}\" is not valid for this setting. Please enter a number less than or equal to {1}.")
   @Key("invalid_setting_value_numeric_max_message")
   String invalid_setting_value_numeric_max_message(String value, String max);
   
   @DefaultMessage("The value \"{0}\" is not valid for this setting. Please enter a number.")
   @Key("invalid_setting_value_numeric_message")
   String invalid_setting_value_numeric_message(String value);
   
   /**
    * The argument order is value, then minimum, then maximum.
    */
   @DefaultMessage("The value \"{0}\" is not valid for this setting. Please enter a number between {1} and {2}.")
   @Key("invalid_setting_value_numeric_min_max_message")
   String invalid_setting_value_numeric_min_max_message(String value, String min, String max);
   
   @DefaultMessage("The value \"{0}\" is not valid for this setting. Please enter a number greater than or equal to {1}.")
   @Key("invalid_setting_value_numeric_min_message")
   String invalid_setting_value_numeric_min_message(String value, String min);
   
   @DefaultMessage("There was an unexpected problem adding users as members of the Invited group in the {0} space.")
   @Key("invitation_error_message_adding_members_unexpected")
   String invitation_error_message_adding_members_unexpected(String space_name);
   
   @DefaultMessage("You are not allowed to invite users to the {0} space. Invitations may be disabled in this space, or your permissions in this space may not meet the minimum level required for you to be allowed to invite users.")
   @Key("invitation_error_message_invitation_to_project_disallowed")
   String invitation_error_message_invitation_to_project_disallowed(String space_name);
   
   /**
    * {0} is a list of space names that the caller has already joined. This pattern does not add
    * any separators.
    */
   @DefaultMessage("You are not allowed to invite users to the following spaces: {0}. Invitations may be disabled in these space, or your permissions in these spaces may not meet the minimum levels required for you to be allowed to invite users.")
   @Key("invitation_error_message_invitation_to_projects_disallowed")
   String invitation_error_message_invitation_to_projects_disallowed(String space_names);
   
   /**
    * This pattern ends with a colon, so the caller is expected to show the error details after it.
    */
   @DefaultMessage("There was an unexpected error sending the invitation message to {0}:")
   @Key("invitation_error_message_sending_unexpected")
   String invitation_error_message_sending_unexpected(String recipient);
   
   @DefaultMessage("{0} invited you to {1}.")
   @Key("invitation_message_body")
   String invitation_message_body(String sender, String target_name);
   
   @DefaultMessage("Message from {0}")
   @Key("invitation_message_sender_heading")
   String invitation_message_sender_heading(String sender);
   
   /**
    * {0} is the user's name and never an address, since the message is about the user having no
    * email address.
    */
   @DefaultMessage("No invitation message can be sent to {0} because they do not have an email address. The user was still added as a member in the necessary spaces.")
   @Key("invitation_warning_message_no_email_address")
   String invitation_warning_message_no_email_address(String user_name);
   
   @DefaultMessage("The space {0} may not be ready to accept invited users. Although new users will be added to this space''s Invited group, they may not have all the expected permissions.")
   @Key("invitation_warning_message_space_not_ready")
   String invitation_warning_message_space_not_ready(String space_name);
   
   /**
    * Each '' prints one apostrophe, including the plural possessive in "users''". The same applies
    * to the user_not_eligible_admin pattern below.
    */
   @DefaultMessage("The space {0} may not be ready to accept new invited users. Although new users will be added to this space''s Invited group, they may not have all the expected permissions. As an administrator of this space, you can address this by removing ACL Deny rules that could apply to newly created users'' security principals.")
   @Key("invitation_warning_message_space_not_ready_admin")
   String invitation_warning_message_space_not_ready_admin(String space_name);
   
   @DefaultMessage("The user {0} is not eligible to be invited to the {1} space. Although this user will be added to this space''s Invited group, they may not have all the expected permissions.")
   @Key("invitation_warning_message_user_not_eligible")
   String invitation_warning_message_user_not_eligible(String user_name, String space_name);
   
   @DefaultMessage("The user {0} is not eligible to be invited to the {1} space. Although this user will be added to this space''s Invited group, they may not have all the expected permissions. As an administrator of this space, you can address this by removing ACL Deny rules that could apply to newly created users'' security principals.")
   @Key("invitation_warning_message_user_not_eligible_admin")
   String invitation_warning_message_user_not_eligible_admin(String user_name, String space_name);
   
   /**
    * This description is a phrase that starts with lowercase "the", and other patterns embed it.
    * For example, jdbc_error_message_connection_failed takes it as {0} and yields "Failed to
    * connect to the custom configuration ...".
    */
   @DefaultMessage("the custom configuration with the {0} driver for the database service at {1}")
   @Key("jdbc_description_custom_no_user")
   String jdbc_description_custom_no_user(String driver, String url);
   
   /**
    * This differs from the no_user variant only by the trailing "(as {2})". The caller chooses
    * between them by whether a user name is present, so it never shows an empty "(as )".
    */
   @DefaultMessage("the custom configuration with the {0} driver for the database service at {1} (as {2})")
   @Key("jdbc_description_custom_with_user")
   String jdbc_description_custom_with_user(String driver, String url, String user);
   
   @DefaultMessage("the embedded Apache Derby database service at {0}")
   @Key("jdbc_description_derby_local")
   String jdbc_description_derby_local(String path);
   
   @DefaultMessage("the network Apache Derby database service at {0}")
   @Key("jdbc_description_derby_network_no_user")
   String jdbc_description_derby_network_no_user(String address);
   
   /**
    * Unlike the custom and status variants, this one leaves out the parentheses around the user.
    */
   @DefaultMessage("the network Apache Derby database service at {0} as {1}")
   @Key("jdbc_description_derby_network_with_user")
   String jdbc_description_derby_network_with_user(String address, String user);
   
   @DefaultMessage("the Oracle database at {0} (as {1})")
   @Key("jdbc_description_oracle")
   String jdbc_description_oracle(String url, String user);
   
   /**
    * {0} is expected to be one of the jdbc_description_* phrases, which begin with a lowercase
    * article.
    */
   @DefaultMessage("Failed to connect to {0}.")
   @Key("jdbc_error_message_connection_failed")
   String jdbc_error_message_connection_failed(String description);
   
   /**
    * {1} is the error text, inserted verbatim after the colon.
    */
   @DefaultMessage("Unable to load the driver class {0}: {1}")
   @Key("jdbc_error_message_driver_not_found")
   String jdbc_error_message_driver_not_found(String driver_class, String error);
   
   /**
    * Each '' pair prints one apostrophe, so the type shows inside single quotes, for example
    * 'xyz'. A single ' on each side would quote {0} and stop it from being substituted.
    */
   @DefaultMessage("Unrecognized database connection type ''{0}''.")
   @Key("jdbc_error_message_unrecognized_type")
   String jdbc_error_message_unrecognized_type(String type);
   
   @DefaultMessage("the default embedded Apache Derby database service at {0}")
   @Key("jdbc_ext_description_tsidb_default")
   String jdbc_ext_description_tsidb_default(String path);
   
   @DefaultMessage("TeamPage is using the default embedded database service to connect to {0}.")
   @Key("jdbc_ext_status_description_tsidb_default")
   String jdbc_ext_status_description_tsidb_default(String path);
   
   /**
    * This is the status-line counterpart of jdbc_description_custom_no_user. It is a full sentence
    * ending with a period, so it is not meant to be embedded in another pattern.
    */
   @DefaultMessage("Connected to the database using the {0} driver at {1}.")
   @Key("jdbc_status_description_custom_no_user")
   String jdbc_status_description_custom_no_user(String driver, String url);
   
   @DefaultMessage("Connected to the database using the {0} driver at {1} (as {2}).")
   @Key("jdbc_status_description_custom_with_user")
   String jdbc_status_description_custom_with_user(String driver, String url, String user);
   
   @DefaultMessage("Connected to the embedded Apache Derby database service at {0}.")
   @Key("jdbc_status_description_derby_local")
   String jdbc_status_description_derby_local(String path);
   
   @DefaultMessage("Connected to the Apache Derby database service at {0}.")
   @Key("jdbc_status_description_derby_network_no_user")
   String jdbc_status_description_derby_network_no_user(String address);
   
   @DefaultMessage("Connected to the Apache Derby database service at {0} as {1}.")
   @Key("jdbc_status_description_derby_network_with_user")
   String jdbc_status_description_derby_network_with_user(String address, String user);

	// ****************************************************************
	// jsetup messages
	// ****************************************************************

	/**
	 * Status text for an Oracle JDBC connection, with the URL and user
	 * name filled in.
	 */
	@DefaultMessage("Connected to the Oracle database at {0} (as {1}).")
	String jdbc_status_description_oracle(String url, String user);

	/**
	 * Template for displaying a journal record count and the number that are
	 * active.
	 */
	@DefaultMessage("{0} ({1} active)")
	String journal_info_count_with_active_format(String recordCount, String activeCount);

	/**
	 * Confirmation message for adding an existing file-based journal.
	 */
	@DefaultMessage("You are about to start using the existing journal in the directory {0}.")
	String jsetup_confirmation_add_file_message(String location);

	/**
	 * Confirmation message for adding an existing Oracle-based journal.
	 */
	@DefaultMessage("You are about to start using the existing journal in in the Oracle"
			+ " database located at {0} (as {1}).")
	String jsetup_confirmation_add_oracle_message(String serviceUrl, String user);

	/**
	 * Confirmation message for creating a new file-based journal.
	 */
	@DefaultMessage("You are about to create a new journal in the directory {0}.")
	String jsetup_confirmation_create_file_message(String location);

	/**
	 * Confirmation message for creating a new Oracle-based journal.
	 */
	@DefaultMessage("You are about to create a new journal in the Oracle"
			+ " database located at {0} (as {1}).")
	String jsetup_confirmation_create_oracle_message(String serviceUrl, String user);

	/**
	 * Confirmation message for creating a new file-based journal with a first
	 * user account.
	 */
	@DefaultMessage("You are about to create a new journal in the directory"
			+ " {0} with the first user account {1}.")
	String jsetup_confirmation_create_with_user_file_message(
			String location, String user);

	/**
	 * Confirmation message for creating a new Oracle-based journal with a
	 * first user account.
	 */
	@DefaultMessage("You are about to create a new journal in the Oracle database"
			+ " located at {0} (as {1}) with the first user account {2}.")
	String jsetup_confirmation_create_with_user_oracle_message(
			String serviceUrl, String dbUser, String admin);

	/**
	 * Confirmation message for importing records into a new Oracle-based journal.
	 */
	@DefaultMessage("You are about to import the journal records from the file {0}"
			+ " into the Oracle database located at {1} (as {2}).")
	String jsetup_confirmation_importrecords_oracle_message(
			String recordsFilePath, String oracleUrl, String oracleUser);

	/**
	 * Confirmation message for rebuilding core tables on an existing Oracle-based journal.
	 */
	@DefaultMessage("You are about to rebuild the existing journal {0}."
			+ "  The new core tables will be created in the Oracle database"
			+ " located at {1} as {2}.")
	String jsetup_confirmation_rebuild_oracle_message(
			String journalName, String serviceUrl, String oracleUser);

	/**
	 * Message appearing when trying to create a new journal where the target directory
	 * already exists.
	 */
	@DefaultMessage("A file or directory already exists with name \"{0}\"")
	String jsetup_file_or_dir_already_exists(String dirPath);

	/**
	 * Message indicating that a file for importing records cannot be read.
	 */
	@DefaultMessage("The file {0} exists but cannot be read.")
	String jsetup_import_records_jar_file_path_message_cannot_read(
			String badFileName);

	/**
	 * Message indicating that a proposed 'records file' is actually a directory.
	 */
	@DefaultMessage("{0} is a directory, not a file.")
	String jsetup_import_records_jar_file_path_message_file_is_directory(
			String badFileName);

	/**
	 * Message indicating that a proposed 'records file' doesn't appear to be
	 * one, as it doesn't start with a journal initialization record.
	 */
	@DefaultMessage("The file {0} does not start with a journal initialization"
			+ " record.")
	String jsetup_import_records_jar_file_path_message_no_journal_record(
			String badFileName);

	/**
	 * Message indicating that a proposed 'records file' doesn't appear to be
	 * one, as it doesn't contain any export records.
	 */
	@DefaultMessage("The file {0} does not appear to contain TeamPage export records.")
	String jsetup_import_records_jar_file_path_message_no_records(String name);

	/**
	 * Message indicating that a proposed 'records file' cannot be found.
	 */
	@DefaultMessage("The file {0} cannot be located.")
	String jsetup_import_records_jar_file_path_message_no_such_file(
			String badFileName);

	/**
	 * Message indicating that a proposed 'records file' does not appear to be
	 * one, as it's not a .jar file.
	 */
	@DefaultMessage("The file {0} does not appear to be a .jar file.")
	String jsetup_import_records_jar_file_path_message_not_jar(
			String badFileName);

	/**
	 * Message for any unexpected problem when trying to open and read a 'records file.
	 */
	@DefaultMessage("There was an unexpected problem reading the .jar file {0}:"
			+ " {1} (please see the log for more details).")
	String jsetup_import_records_jar_file_path_message_unexpected(
			String name, String errMsg);

	/**
	 * Message for bad journal path.
	 */
	@DefaultMessage("\"{0}\" is not a valid journal path")
	String jsetup_invalid_journal_path_message(String path);

	/**
	 * Message for a journal at the same path, already added.
	 */
	@DefaultMessage("A journal at complete path \"{0}\" already added.  Select above.")
	String jsetup_journal_already_added_message(
			String journalPath);

	/**
	 * Message for dir for property exists, but isn't a dir.
	 */
	@DefaultMessage("The specified location ({0}) exists and isn''t a directory.")
	String jsetup_specified_location_exists_and_is_not_dir_message(
			String propertyLocation);

	/**
	 * Message for unable to add existing journal at specified location.
	 */
	@DefaultMessage("Unable to add the existing journal at \"{0}\"")
	String jsetup_unable_to_add_existing_journal_message(
			String journalPath);

	/**
	 * Message for unable to create db with given name.
	 */
	@DefaultMessage("Unable to create a db with name \"{0}\"")
	String jsetup_unable_to_create_db_message(String name);

	/**
	 * Message for unable to create directory for property (location).
	 */
	@DefaultMessage("Couldn''t create directory \"{0}\" for property \"{1}\"")
	String jsetup_unable_to_create_dir_for_property_message(
			String propertyLocation,
			String propertyName);

	/**
	 * Message for unable to create directory at given location.
	 */
	@DefaultMessage("Unable to create a directory at \"{0}\"")
	String jsetup_unable_to_create_dir_message(String path);

	/**
	 * Message for unable to load journal with given name.
	 */
	@DefaultMessage("Unable to load the journal with name \"{0}\"")
	String jsetup_unable_to_load_journal_message(String name);

	/**
	 * Message for unable to read journal at specified location.
	 */
	@DefaultMessage("Unable to read \"{0}\"")
	String jsetup_unable_to_read_journal_message(String path);

	// ****************************************************************
	// labelchooser messages
	// ****************************************************************

	/**
	 * Heading for the tag matches in the label chooser panel, with an argument
	 * for the number of tags matching the search string in question.
	 */
	@DefaultMessage("{0} tag matches")
	String labelchooser_label_matches_heading(String matchCount);

	/**
	 * Confirmation message for new tags.
	 */
	@DefaultMessage("Are you sure you want to create the following new tags?\n"
			+ "{0}\n\n"
			+ "Click OK to submit and create new tags.\n"
			+ "Click Cancel to return to this page.")
	String labelchooser_new_label_confirmation_message(String newTagNameList);

	/**
	 * Label for the reclassify tags panel, with an argument for the name of the
	 * object being tagged.
	 */
	@DefaultMessage("Tags for {0}")
	String labelchooser_reclassify_panel_heading(String nameOfObjectBeingLabeled);

	// ****************************************************************
	// license messages
	// ****************************************************************

	/**
	 * Template message showing limits of multiple projects, and multiple users.
	 */
	@DefaultMessage("Allowed {0} spaces and {1} users.")
	String license_allows_n_projects_and_n_users_message(String projectCount, String userCount);

	/**
	 * Template message showing limits of multiple projects, and one user.
	 */
	@DefaultMessage("Allowed {0} numSpaces and a single user.")
	String license_allows_n_projects_and_single_user_message(String projectCount);

	/**
	 * Template message showing limits of multiple projects, and unlimited users.
	 */
	@DefaultMessage("Allowed {0} spaces and unlimited users.")
	String license_allows_n_projects_and_unlimited_users_message(String projectCount);

	/**
	 * Template message showing limits of one project, and multiple users.
	 */
	@DefaultMessage("Allowed a single space and {0} users.")
	String license_allows_single_project_and_n_users_message(String userCount);

	/**
	 * Template message showing limits of unlimited projects, and multiple users.
	 */
	@DefaultMessage("Allowed an unlimited number of spaces and {0} users.")
	String license_allows_unlimited_projects_and_n_users_message(String userCount);

	/**
	 * Message indicating the licensed TeamPage version's expiration date.
	 */
	@DefaultMessage("This copy of TeamPage expired on {0}.")
	String license_expiration_date_message(String expirationDateText);

	/**
	 * Informational text showing an evaluation license's expiration date.
	 */
	@DefaultMessage("Evaluation license expires:  {0}")
	String license_expiration_evaluation_message(String dateStr);

	/**
	 * Informational text indicating that a license has expired, given a number of days.
	 */
	@DefaultMessage("This license expired {0} days ago.")
	String license_expired_n_days_ago_message(String numDays);

	/**
	 * Informational text indicating that a license has not yet expired, but will do so
	 * soon.
	 */
	@DefaultMessage("This license expires in {0} days.")
	String license_expires_in_n_days_message(String numDaysText);

	/**
	 * Informational message about an expired TeamPage support agreement, with the
	 * expiration date given.
	 */
	@DefaultMessage("Your TeamPage support agreement expired on {0}.")
	String license_maintenance_expiration_message_basic_with_date_html(String expirationDateText);

	/**
	 * Informational message about a basic TeamPage license's expiration.  Argument is an
	 * html link encapsulated string (anchor, e.g.).
	 */
	@DefaultMessage("Contact {0} to renew.")
	String license_maintenance_expiration_message_renewal_html(String linkText);

	/**
	 * Template -- license error message about bad licenses for a community user.
	 */
	@DefaultMessage("The following plug-ins are installed but not licensed for use with"
			+ " the Community edition of TeamPage: {0}")
	String license_type_plugins_unsupported_message_basic_html(String badPluginsText);

	/**
	 * Template -- license error message about a basic license and plugins.  Argument is
	 * an html link encapsulated string (anchor, e.g.).
	 */
	@DefaultMessage("Contact {0} to upgrade.")
	String license_type_plugins_unsupported_message_upgrade_html(String linkText);

	/**
	 * HTML message describing an unlicensed plugin.  Argument is the name of the
	 * unlicensed plugin.
	 */
	@DefaultMessage("The following plug-in is unlicensed: {0}.")
	String license_unlicensed_plugin_message_basic_html(String pluginName);

	/**
	 * HTML message describing two unlicensed plugins.  Arguments are the names of
	 * the two plugins in question.
	 */
	@DefaultMessage("The following plug-ins are unlicensed: {0}, and {1}.")
	String license_unlicensed_plugins_message_basic_html(String firstPluginName, String secondPluginName);

	/**
	 * Informational message that shows the MesaVista version
	 * that the licensee has entitlement for use with.
	 */
	@DefaultMessage("Licensed for use with MesaVista {0}.")
	String licensed_for_use_with_mesavista_version_message(String version);

	/**
	 * Informational message that shows the Licensee's name.
	 */
	@DefaultMessage("Licensed to:  {0}")
	String licensed_to_licensee_message(String licensee);

	/**
	 * Presentation of a full licensee value, given the licensee's name and company.
	 */
	@DefaultMessage("{0} of {1}")
	String licensee_name_and_company(String name, String company);

	/**
	 * Introductory message for license setup.
	 */
	@DefaultMessage("The first thing we''ll need to do is to install your TeamPage license. If you don''t"
			+ " have a license file yet, you can {0}download your free"
			+ " license{1} from the {2}TeamPage support server{3}.")
	String licensesetup_introduction_message(
			String linkFragmentStart1, String linkFragmentEnd1, String linkFragmentStart2, String linkFragmentEnd2);

	// ****************************************************************
	// linktoken messages
	// ****************************************************************

	/**
	 * Htmlized linktoken error message indicating that the designated ID does not
	 * belong to any current user.
	 */
	@DefaultMessage("No user could be found with user ID {0}.")
	String linktoken_error_message_userprofile_invalid_id(String invalidId);

	// ****************************************************************
	// list_change_event messages
	// ****************************************************************

	/**
	 * Added by a named user.
	 */
	@DefaultMessage("Added by {0}")
	String list_change_event_user_add(String user);
	
	/**
	 * Deleted by a named user.
	 */
	@DefaultMessage("Deleted by {0}")
	String list_change_event_user_delete(String user);
	
	/**
	 * Completed by a named user.
	 */
	@DefaultMessage("Completed by {0}")
	String list_change_event_user_done(String user);
	
	/**
	 * Edited by a named user.
	 */
	@DefaultMessage("Edited by {0}")
	String list_change_event_user_edit(String user);
	
	/**
	 * Moved by a named user.
	 */
	@DefaultMessage("Moved by {0}")
	String list_change_event_user_move(String user);
	
	/**
	 * Removed by a named user.
	 */
	@DefaultMessage("Removed by {0}")
	String list_change_event_user_remove(String user);
	
	/**
	 * Order reset by a named user.
	 */
	@DefaultMessage("Order Reset by {0}")
	String list_change_event_user_reset(String user);
	
	/**
	 * Added by a named user.
	 */
	@DefaultMessage("Added by {0}")
	String list_change_event_user_todo(String user);

	// ****************************************************************
	// liveblog messages
	// ****************************************************************

	/**
	 * Describes a live blog item, identifying its title and its space.
	 */
	@DefaultMessage("{0} in {1}")
	String liveblog_post_info(String title, String spaceName);

	// ****************************************************************
	// locked info messages
	// ****************************************************************

	/**
	 * Title for the Locked articles info page, with an argument
	 * for the designated project's name.
	 */
	@DefaultMessage("Locked Articles in {0}")
	String locked_html_title(
			String projectName);

	/**
	 * A summary message for locking, with an argument for a
	 * comma-delimited list of entities that were locked.
	 */
	@DefaultMessage("{0} were locked.")
	String locks_summary_multi(String items);

	/**
	 * A summary message for locking, with an argument for
	 * the item's name.
	 */
	@DefaultMessage("{0} was locked.")
	String locks_summary_one(String item);

	/**
	 * A summary message for locking, with an argument for a
	 * comma-delimited list of entities that were locked.
	 */
	@DefaultMessage("Locked {0}")
	String locks_title_multi(String items);

	/**
	 * A summary message for locking, with an argument for
	 * the item's name.
	 */
	@DefaultMessage("Locked {0}")
	String locks_title_one(String item);

	// ****************************************************************
	// loginform messages
	// ****************************************************************

	/**
	 * Message containing non-clickable elements of the link to self-register on the login page.
	 */
	@DefaultMessage("If you don''t have a login, {0}please register{1}.")
	String loginform_selfreg_link(String openLinkFragment, String closeLinkFragment);

	// ****************************************************************
	// loginhistory messages
	// ****************************************************************

	/**
	 * Template for login attempt entries, with the user name and the address.
	 */
	@DefaultMessage("{0} from {1}")
	String loginhistory_attempt_format(
			String userName,
			String address);

	// ****************************************************************
	// logout messages
	// ****************************************************************

	/**
	 * Logout detail message with a designated space's name served up.
	 */
	@DefaultMessage("You are now signed out of {0}.")
	String logout_complete_message_detail(String spaceName);

	// ****************************************************************
	// mail messages
	// ****************************************************************

	/**
	 * Message in body of posted article when we were unable to post the message.
	 */
	@DefaultMessage("Sorry, but the content of this mail message could not be posted."
			+ "  TeamPage was unable to normalize and clean it up for submission,"
			+ " probably because it contains HTML that is too deeply nested."
			+ "  It has been packaged as an attachment to the article (" +
			"[[link @{0} ''{1}'']])."
			+ "  To post the content, please copy the content out of the"
			+ " attachment, remove extraneous HTML tags, especially redundant"
			+ " inline formatting tags, and edit this article, removing this"
			+ " placeholder title and body, and supplying the manually simplified"
			+ " content for the article body.  You can also remove the attachment.")
	String mail_error_message_content_nested_too_deep_for_post_body(
			String articleId, String articleTitle);

	/**
	 * Mail message body for posting error indicating that there's not enough permission.
	 */
	@DefaultMessage("You do not have permission to post articles to the" +
			" {0} space.  In a seperate window, please login to an account" +
			" that has permission to post and then reload" +
			" this page.  Otherwise, uncheck the Log this Article checkbox" +
			" before proceeding.")
	String mailhandler_no_permission_to_post_entires_to_project_message(
			String projectName);

	/**
	 * Message shown when saving an undeliverable message, with the destination.
	 */
	@DefaultMessage("Saving message to {0}")
	String mailpost_deadletter_save_message(String value);

	/**
	 * Return receipt text when generating the receipt failed after the message was logged.
	 */
	@DefaultMessage("An error occurred while generating this return receipt," +
			" but it seems to have been logged successfully as {0}{1}.")
	String mailpost_return_receipt_generation_error_message(
			String traction_id, String sequenceSuffix);

	/**
	 * Return receipt link to the logged message, with its URL and ID.
	 */
	@DefaultMessage("TeamPage " +
			"<a href=\"{0}\"><b>{1}</b></a>")
	String mailpost_return_receipt_logged_tractionid_message(
			String url, String tractionId);

	/**
	 * Subject of the return receipt message.
	 */
	@DefaultMessage("TeamPage logged your message as {0}{1}")
	String mailpost_return_receipt_message_subject(
			String traction_id, String sequenceSuffix);

	// ****************************************************************
	// mailtest messages
	// ****************************************************************

	/**
	 * Message for incompletely specified admin mail addresses.
	 */
	@DefaultMessage("The address {0} is not complete.  It should be in the"
			+ " form of user@company.com.  The @ and information following it"
			+ " is required in this field.")
	String mailtest_incomplete_admin_mail_address_error_message(String address);

	// ****************************************************************
	// mailto sidebar item messages
	// ****************************************************************

	/**
	 * Explanation of the basic "enable by-email posting" option.
	 */
	@DefaultMessage("Click the link above to post to this space via email. For all the email reply possibilities, see the {0}online help{1}.")
	String mailto_sidebar_basic_help(String linkStart, String linkEnd);

	// ****************************************************************
	// managetruststore messages
	// ****************************************************************

	/**
	 * Message indicating that multiple certificates were added to the trust store,
	 * with an argument for the number added.
	 */
	@DefaultMessage("{0} certificates added.")
	String managetruststore_feedback_added_cert_count(String count);

	/**
	 * Message indicating that multiple certificates were removed from the trust store,
	 * with an argument for the number removed.
	 */
	@DefaultMessage("{0} certificates removed.")
	String managetruststore_feedback_removed_cert_count(String count);

	// ****************************************************************
	// metrics messages
	// ****************************************************************


	/**
	 * View count message.  Count is the parameter.
	 */
	@DefaultMessage("Viewed {0} Times")
	String metrics_hitcount(
			String count);

	/**
	 * Message in the history loader page that shows the number of records to be loaded.
	 */
	@DefaultMessage("Processing {0} records in the the history table")
	String metrics_migration_hist_message_recordcount(
			String totalRecords);

	/**
	 * Message on the hit counter conversion page that warns users to leave the load running.
	 */
	@DefaultMessage("{0}Important{1}:  During the migration, you should leave" +
			" the browser window open. Cancelling the view will cancel the migration in an" +
			" incomplete state, and you will need to restore your database to return it to the" +
			" original state before retrying migration. For this reason, we recommend that you" +
			" use Firefox or IE and not Safari to run your migration.")
	String metrics_migration_hitcounter_setup_description_2(
			String bstart1,
			String bend1);

	/**
	 * Title for the monthly activity chart, with the month and year.
	 */
	@DefaultMessage("Activity for {0}, {1}")
	String metrics_report_activity_month_chart_title(
			String month, String year);

	/**
	 * Title for the All Users Metrics pages.
	 */
	@DefaultMessage("TeamPage Usage Report for {0} " +
			"&bull; {1} - {2}")
	String metrics_report_all_users_page_title(
			String project, String starting, String ending);

	/**
	 * Link to change sample size to a top-sample.
	 */
	@DefaultMessage("Top {0}")
	String metrics_report_datarange_top_n(
			String ss);

	/**
	 * Title for the One User Metrics page.
	 */
	@DefaultMessage("TeamPage Usage Report for {0} for {1} " +
			"&bull; {2} - {3}")
	String metrics_report_one_user_page_title(
			String user,
			String project, String starting, String ending);

	/**
	 * Link to change sample size previous of some number.
	 */
	@DefaultMessage("Previous {0}")
	String metrics_report_timeslice_link_text_previous(
			String ss);

	/**
	 * Report page title, in a list of spaces that have not generated any traffic.
	 */
	@DefaultMessage("Spaces with No Activity (Last {0} Days)")
	String metrics_report_title_projects_no_activity(
			String days);

	/**
	 * Label for an Edits total amount.  Uses an argument for the
	 * basic total amount.
	 */
	@DefaultMessage("{0} Edits")
	String metrics_report_total_label_edits(
			String total);

	/**
	 * Label for a Grand total amount.  Uses an argument for the
	 * basic total amount.
	 */
	@DefaultMessage("{0} Total")
	String metrics_report_total_label_grand(
			String total);

	/**
	 * Label for a Posts total amount.  Uses an argument for the
	 * basic total amount.
	 */
	@DefaultMessage("{0} Posts")
	String metrics_report_total_label_posts(
			String total);

	/**
	 * Label for a Reads total amount.  Uses an argument for the
	 * basic total amount.
	 */
	@DefaultMessage("{0} Reads")
	String metrics_report_total_label_reads(
			String total);

	/**
	 * Label for a Tags total amount.  Uses an argument for the
	 * basic total amount.
	 */
	@DefaultMessage("{0} Tags")
	String metrics_report_total_label_tags(
			String total);

	// ****************************************************************
	// migrateprincipals messages
	// ****************************************************************

	/**
	 * Description for the migrate principals UI.
	 */
	@DefaultMessage("After reviewing the principals for each user, click Finish"
			+ " and your User Directory will be updated to {0} and you will be asked to"
			+ " restart your TeamPage Server.")
	String migrateprincipals_page_description_3(String newVersion);

	// ****************************************************************
	// shared messages
	// ****************************************************************

	/**
	 * Link to "more info" about something.  Takes a single parameter.
	 */
	@DefaultMessage("See {0} for more information.")
	String more_info_link(String click_here_link);

	/**
	 * Standalone phrase indicating that there are N more items in something,
	 * implying something else to look at, e.g. "6 more."
	 */
	@DefaultMessage("{0} more")
	String n_more(String count);

	/**
	 * Standalone phrase indicating a rate of N per second, e.g. "6 per second."
	 */
	@DefaultMessage("{0} per second")
	String n_per_second(String count);

	// ****************************************************************
	// newaccount messages
	// ****************************************************************

	/**
	 * Message shown when a new TeamPage account is created.  Takes one
	 * parameter: the base url for that account.
	 */
	@DefaultMessage("<a href=\"{0}\">Click here</a> to begin using TeamPage.")
	String newaccount_html_message(String base_url);

	// ****************************************************************
	// newentry messages
	// ****************************************************************


	/**
	 * Text describing a project entry, with the project label and a suffix.
	 */
	@DefaultMessage("Describes {0}{1}")
	String newentry_describes_project_entry_message(String projectLabel, String suffix);

	/**
	 * Description of a project.
	 */
	@DefaultMessage("Description of {0}{1}")
	String newentry_description_of_project_entry_pagename(String projectLabel, String suffix);

	/**
	 * Posted update of a designated project.
	 */
	@DefaultMessage("Update of {0}{1}")
	String newentry_update_of_poject_entry_pagename(String projectLabel, String suffix);

	// ****************************************************************
	// newprofile messages
	// ****************************************************************

	/**
	 * Agreement message (includes embedded links).
	 */
	@DefaultMessage("By clicking {0} you agree to the" +
			" {1}Privacy Policy{2}.")
	String newprofile_agreement_pp(
			String buttonLabel,
			String link1,
			String link2);

	/**
	 * Agreement message (includes embedded links).
	 */
	@DefaultMessage("By clicking {0} you agree to the" +
			" {1}Terms of Use{2}.")
	String newprofile_agreement_terms(
			String buttonLabel,
			String link1,
			String link2);

	/**
	 * Agreement message (includes embedded links).
	 */
	@DefaultMessage("By clicking {0} you agree to the" +
			" {1}Terms of Use{2} and {3}Privacy Policy{4}.")
	String newprofile_agreement_terms_and_pp(
			String buttonLabel, String link1, String link2,
			String link3, String link4);

	/**
	 * Confirmation message after registering a new profile, with the e-mail
	 * address the completion link was sent to.
	 */
	@DefaultMessage("<strong>You''re almost there!</strong><br>We sent an email to"
			+ " {0} with a link that will let you complete the registration"
			+ " process.")
	String newprofile_confirmation_message(String email_address);

	/**
	 * Error message indicating that a required field is blank
	 * (name blank).
	 */
	@DefaultMessage("You have not filled in the required {0} field.")
	String newprofile_error_message_blank_field(
			String fieldLabel);

  /**
   * {0} is the label of the missing field as it is shown to the user.
   */
  @Key("newprofile_error_message_org_type_not_home_blank_field")
  @DefaultMessage("You have not filled in the {0} field, which is required unless your organization type is Individual.")
  String newprofile_error_message_org_type_not_home_blank_field(String fieldname);

  /**
   * The username is shown inside literal double quotes, so the argument itself should not add
   * quotes.
   */
  @Key("newprofile_error_message_unavailable_username")
  @DefaultMessage("The username \"{0}\" is not available.")
  String newprofile_error_message_unavailable_username(String unavailableUsername);

  /**
   * This is the variant used when a name that was free earlier has since been taken, and it asks
   * the user to pick again.
   */
  @Key("newprofile_error_message_unavailable_username_redo")
  @DefaultMessage("The username \"{0}\" is no longer available.  Please choose a new username.")
  String newprofile_error_message_unavailable_username_redo(String unavailableUsername);

  /**
   * The message carries raw HTML and returns a plain String. It only renders as a link if the
   * caller inserts it as HTML. Because the URL goes straight into the href attribute, it must not
   * contain an unescaped double quote.
   */
  @Key("newprofile_header_message")
  @DefaultMessage("If you already have an account - or need to recover your account name or password - please <a href=\"{0}\">return to the login page</a>.  Otherwise, please register for a new account below.")
  String newprofile_header_message(String loginUrl);

  /**
   * openATag and closeATag wrap only the link text. Both must be passed together and match, or the
   * surrounding markup ends up unbalanced.
   */
  @Key("newprofile_offer_signin")
  @DefaultMessage("Already have an account? {0}Sign in.{1}")
  String newprofile_offer_signin(String openATag, String closeATag);

  /**
   * Three arguments: the current username first, then the tag pair around "Sign out". The username
   * lands in the same string as the markup.
   */
  @Key("newprofile_offer_signout")
  @DefaultMessage("You are already signed in as {0}. Not you? {1}Sign out{2}.")
  String newprofile_offer_signout(String currentUsername, String openATag, String closeATag);

  /**
   * Same tag-pair convention as the sign-in offer: {0} opens the link and {1} closes it.
   */
  @Key("newprofile_privacy_policy_message")
  @DefaultMessage("You may wish to review our {0}privacy policy{1} before registering.")
  String newprofile_privacy_policy_message(String openATag, String closeATag);

  /**
   * Same tag-pair convention. The check box the text refers to is rendered outside this message.
   */
  @Key("newprofile_terms_of_use_message")
  @DefaultMessage("Please review our {0}terms of use{1}. If you agree to the terms, please check the box below.")
  String newprofile_terms_of_use_message(String openATag, String closeATag);

  /**
   * Both the principal's display string and its ID are shown, with the ID in parentheses.
   */
  @Key("newuser_for_external_principal_error_message_invalid_security_principal")
  @DefaultMessage("The security principal {0} ({1}) does not appear to be valid.")
  String newuser_for_external_principal_error_message_invalid_security_principal(String principalString, String principalId);

  /**
   * This is meant for HTML mail. The login URL fills the href, so the same quoting rule applies as
   * in the new-profile header.
   */
  @Key("newusermail_firstlogin_page_link_html_message")
  @DefaultMessage("<a href=\"{0}\">Click here to log in</a> and complete your account setup.")
  String newusermail_firstlogin_page_link_html_message(String loginUrl);

  /**
   * The text assumes the item disappeared because of a later edit, whatever the actual cause.
   */
  @Key("no_such_item_error_message")
  @DefaultMessage("The item {0} does not exist.  This item was removed by an edit after this page was generated.")
  String no_such_item_error_message(String id);

  /**
   * The section type is free text placed before the quoted name.
   */
  @Key("no_such_section_message")
  @DefaultMessage("Could not find a {0} that matches \"{1}\".")
  String no_such_section_message(String sectionType, String sectionName);

  @Key("notification_summary_file_create")
  @DefaultMessage("The file {0} was added.")
  String notification_summary_file_create(String filename);

  @Key("notification_summary_file_delete")
  @DefaultMessage("The file {0} was deleted.")
  String notification_summary_file_delete(String filename);

  @Key("notification_summary_file_edit")
  @DefaultMessage("The file {0} was edited.")
  String notification_summary_file_edit(String filename);

  @Key("notification_summary_worklist_add")
  @DefaultMessage("{0} added this to your worklist.")
  String notification_summary_worklist_add(String username);

  @Key("notification_summary_worklist_remove")
  @DefaultMessage("{0} removed this from your worklist.")
  String notification_summary_worklist_remove(String username);

  @Key("notifier_footer_reply_boundary_message")
  @DefaultMessage("Please type your reply to {0} above the top comment line.")
  String notifier_footer_reply_boundary_message(String subject);

  /**
   * These reason keys share identical default text but stay separate. That lets each subscription
   * type and event kind have its own translation.
   */
  @Key("notifier_footer_subscription_reason_AUTHORS_comments")
  @DefaultMessage("You will be notified about {0}")
  String notifier_footer_subscription_reason_AUTHORS_comments(String reason);

  @Key("notifier_footer_subscription_reason_AUTHORS_edits")
  @DefaultMessage("You will be notified about {0}")
  String notifier_footer_subscription_reason_AUTHORS_edits(String reason);

  @Key("notifier_footer_subscription_reason_AUTHORS_posts")
  @DefaultMessage("You will be notified about {0}")
  String notifier_footer_subscription_reason_AUTHORS_posts(String reason);

  @Key("notifier_footer_subscription_reason_AUTHORS_tags")
  @DefaultMessage("You will be notified about {0}")
  String notifier_footer_subscription_reason_AUTHORS_tags(String reason);

  /**
   * Unlike the AUTHORS variants, the ENTRIES texts add their own wording around {0}. The argument
   * should therefore be just the thread name, not a full phrase.
   */
  @Key("notifier_footer_subscription_reason_ENTRIES_comments")
  @DefaultMessage("You will be notified about new comments in this thread ({0})")
  String notifier_footer_subscription_reason_ENTRIES_comments(String reason);

  /**
   * The edits and tags variants have the same default text, yet both keys have to exist.
   */
  @Key("notifier_footer_subscription_reason_ENTRIES_edits")
  @DefaultMessage("You will be notified about tag changes and updates to {0}")
  String notifier_footer_subscription_reason_ENTRIES_edits(String reason);

  @Key("notifier_footer_subscription_reason_ENTRIES_tags")
  @DefaultMessage("You will be notified about tag changes and updates to {0}")
  String notifier_footer_subscription_reason_ENTRIES_tags(String reason);

  @Key("notifier_footer_subscription_reason_FILES_edits")
  @DefaultMessage("You get notifications on {0}")
  String notifier_footer_subscription_reason_FILES_edits(String reason);

  @Key("notifier_footer_subscription_reason_FILES_posts")
  @DefaultMessage("You get notifications on {0}")
  String notifier_footer_subscription_reason_FILES_posts(String reason);

  @Key("notifier_footer_subscription_reason_LABELS_comments")
  @DefaultMessage("You will be notified about activity on tag {0}")
  String notifier_footer_subscription_reason_LABELS_comments(String reason);

  @Key("notifier_footer_subscription_reason_LABELS_edits")
  @DefaultMessage("You will be notified about activity on tag {0}")
  String notifier_footer_subscription_reason_LABELS_edits(String reason);

  @Key("notifier_footer_subscription_reason_LABELS_posts")
  @DefaultMessage("You will be notified about activity on tag {0}")
  String notifier_footer_subscription_reason_LABELS_posts(String reason);

  @Key("notifier_footer_subscription_reason_LABELS_tags")
  @DefaultMessage("You will be notified about activity on tag {0}")
  String notifier_footer_subscription_reason_LABELS_tags(String reason);

  @Key("notifier_footer_subscription_reason_PROJECTS_comments")
  @DefaultMessage("You will be notified about activity in the space {0}")
  String notifier_footer_subscription_reason_PROJECTS_comments(String reason);

  @Key("notifier_footer_subscription_reason_PROJECTS_edits")
  @DefaultMessage("You will be notified about activity in the space {0}")
  String notifier_footer_subscription_reason_PROJECTS_edits(String reason);

  @Key("notifier_footer_subscription_reason_PROJECTS_posts")
  @DefaultMessage("You will be notified about activity in the space {0}")
  String notifier_footer_subscription_reason_PROJECTS_posts(String reason);

  @Key("notifier_footer_subscription_reason_PROJECTS_tags")
  @DefaultMessage("You will be notified about activity in the space {0}")
  String notifier_footer_subscription_reason_PROJECTS_tags(String reason);

  /**
   * Four positional arguments in a fixed order: date, first name, last name, body. The date is
   * already a String, so any formatting is done by the caller.
   */
  @Key("notifier_message_thread_entry_details")
  @DefaultMessage("On {0}, {1} {2} wrote {3}")
  String notifier_message_thread_entry_details(String dateString,String userFirst, String userLast, String body);

  @Key("notifier_path_description_activity_directly_in_the_project_0")
  @DefaultMessage("activity directly in the attachments folder of {0}")
  String notifier_path_description_activity_directly_in_the_project_0(String projectName);

  /**
   * The share name and subpath are joined with literal slashes. A subpath that starts with a slash
   * would produce a doubled separator.
   */
  @Key("notifier_path_description_activity_in_share_0_1")
  @DefaultMessage("activity in share/{0}/{1}")
  String notifier_path_description_activity_in_share_0_1(String shareName, String subpath);

  /**
   * This is the same as the share path above, with "and below" marking the whole subtree.
   */
  @Key("notifier_path_description_activity_in_share_0_1_and_below")
  @DefaultMessage("activity in share/{0}/{1} and below")
  String notifier_path_description_activity_in_share_0_1_and_below(String shareName, String subpath);

  @Key("notifier_path_description_activity_in_the_project_0")
  @DefaultMessage("attachment activity in the space {0}")
  String notifier_path_description_activity_in_the_project_0(String projectName);

  @Key("notifier_path_description_activity_on_attachment_0_of_1")
  @DefaultMessage("activity on attachment {0} of {1}")
  String notifier_path_description_activity_on_attachment_0_of_1(String attachmentName, String followedPageName);

  /**
   * This takes two arguments and uses both: {0} is the attachment and {1} is the article. The key
   * name mentions only _0, so the signature is the reference for the argument count.
   */
  @Key("notifier_path_description_activity_on_the_attachment_0")
  @DefaultMessage("activity on the attachment {0} on the article {1}")
  String notifier_path_description_activity_on_the_attachment_0(String attachmentName, String followedPageName);

  @Key("notifier_path_description_activity_on_the_file_share_0_1")
  @DefaultMessage("activity on the file share/{0}/{1}")
  String notifier_path_description_activity_on_the_file_share_0_1(String shareName, String subpath);

  @Key("notifier_path_description_activity_on_the_folder_share_0_1")
  @DefaultMessage("activity on the folder share/{0}/{1}")
  String notifier_path_description_activity_on_the_folder_share_0_1(String shareName, String subpath);

  @Key("notifier_path_description_all_file_activity_in_share_0_and_below")
  @DefaultMessage("all file activity in share/{0} and below")
  String notifier_path_description_all_file_activity_in_share_0_and_below(String shareName);

  @Key("notifier_path_description_attachment_activity_on_0")
  @DefaultMessage("attachment activity on the article {0}")
  String notifier_path_description_attachment_activity_on_0(String pageName);

  @Key("notifier_path_description_attachments_added_on_0")
  @DefaultMessage("new attachments on {0}")
  String notifier_path_description_attachments_added_on_0(String pageName);

  /**
   * The same message covers both no match and more than one match for the username.
   */
  @Key("ntlm_ad_username_not_found_message")
  @DefaultMessage("Sorry, but no users were found in Active Directory with username={0} or the result was ambiguous.")
  String ntlm_ad_username_not_found_message(String username);

  /**
   * The single quotes are doubled because MessageFormat treats a lone apostrophe as the start of
   * quoted text, which would stop {0} from being filled. Only the closing </a> is in the message,
   * so the argument has to be a complete opening anchor tag. If the tag is dropped, the output has
   * an unmatched </a>.
   */
  @Key("open_as_web_folder_link")
  @DefaultMessage("To map this folder as a network drive in Microsoft Explorer or Mac OS X Finder, right-click and copy {0}this link</a>, and paste it into the Folder field in Windows'' Map Network Drive dialog or the Address field in Mac OS X Finder''s Connect to Server dialog.")
  String open_as_web_folder_link(String openLinkTag);

  /**
   * The multi variants use a plural verb ("have", "are"). userNames is expected to be an already
   * joined list of several names, and the one variants are for a single user.
   */
  @Key("operation_activity_complete_multi_also_attachment_edit")
  @DefaultMessage("{0} have just finished editing {1}.")
  String operation_activity_complete_multi_also_attachment_edit(String userNames, String attachmentName);

  @Key("operation_activity_complete_multi_also_entry_create")
  @DefaultMessage("{0} have just finished creating articles in the {1} space.")
  String operation_activity_complete_multi_also_entry_create(String userNames, String parentName);

  @Key("operation_activity_complete_multi_also_entry_edit")
  @DefaultMessage("{0} have just finished editing {1}.")
  String operation_activity_complete_multi_also_entry_edit(String userNames, String pageName);

  @Key("operation_activity_complete_multi_also_entry_label")
  @DefaultMessage("{0} have just finished tagging {1}.")
  String operation_activity_complete_multi_also_entry_label(String userNames, String pageName);

  @Key("operation_activity_complete_multi_also_entry_reply")
  @DefaultMessage("{0} have just finished replying to {1}.")
  String operation_activity_complete_multi_also_entry_reply(String userNames, String messageName);

  @Key("operation_activity_complete_multi_attachment_edit")
  @DefaultMessage("{0} have just finished editing {1}.")
  String operation_activity_complete_multi_attachment_edit(String userNames, String attachmentName);

  @Key("operation_activity_complete_multi_entry_create")
  @DefaultMessage("{0} have just finished creating articles in the {1} space.")
  String operation_activity_complete_multi_entry_create(String userNames, String parentName);

  @Key("operation_activity_complete_multi_entry_edit")
  @DefaultMessage("{0} have just finished editing {1}.")
  String operation_activity_complete_multi_entry_edit(String userNames, String pageName);

  @Key("operation_activity_complete_multi_entry_label")
  @DefaultMessage("{0} have just finished tagging {1}.")
  String operation_activity_complete_multi_entry_label(String userNames, String pageName);

  @Key("operation_activity_complete_multi_entry_reply")
  @DefaultMessage("{0} have just finished replying to {1}.")
  String operation_activity_complete_multi_entry_reply(String userNames, String messageName);

  /**
   * The "also" variants are worded for the case where other activity on the same item has already
   * been reported.
   */
  @Key("operation_activity_complete_one_also_attachment_edit")
  @DefaultMessage("{0} has also finished editing {1}.")
  String operation_activity_complete_one_also_attachment_edit(String userName, String attachmentName);

  @Key("operation_activity_complete_one_also_entry_create")
  @DefaultMessage("{0} has also finished creating an article in the {1} space.")
  String operation_activity_complete_one_also_entry_create(String userName, String parentName);

  @Key("operation_activity_complete_one_also_entry_edit")
  @DefaultMessage("{0} has also finished editing {1}.")
  String operation_activity_complete_one_also_entry_edit(String userName, String pageName);

  /**
   * This one_also variant says "has just finished" rather than "has also finished", so its text
   * matches the non-also form.
   */
  @Key("operation_activity_complete_one_also_entry_label")
  @DefaultMessage("{0} has just finished tagging {1}.")
  String operation_activity_complete_one_also_entry_label(String userName, String pageName);

  /**
   * Like the tagging variant, this says "just" instead of "also".
   */
  @Key("operation_activity_complete_one_also_entry_reply")
  @DefaultMessage("{0} has just finished replying to {1}.")
  String operation_activity_complete_one_also_entry_reply(String userName, String messageName);

  @Key("operation_activity_complete_one_attachment_edit")
  @DefaultMessage("{0} has just finished editing {1}.")
  String operation_activity_complete_one_attachment_edit(String userName, String attachmentName);

  @Key("operation_activity_complete_one_entry_create")
  @DefaultMessage("{0} has just finished creating an article in the {1} space.")
  String operation_activity_complete_one_entry_create(String userName, String parentName);

  @Key("operation_activity_complete_one_entry_edit")
  @DefaultMessage("{0} has just finished editing {1}.")
  String operation_activity_complete_one_entry_edit(String userName, String pageName);

  @Key("operation_activity_complete_one_entry_label")
  @DefaultMessage("{0} has just finished tagging {1}.")
  String operation_activity_complete_one_entry_label(String userName, String pageName);

  @Key("operation_activity_complete_one_entry_reply")
  @DefaultMessage("{0} has just finished replying to {1}.")
  String operation_activity_complete_one_entry_reply(String userName, String messageName);

  @Key("operation_activity_ongoing_multi_also_attachment_edit")
  @DefaultMessage("{0} are also editing {1}.")
  String operation_activity_ongoing_multi_also_attachment_edit(String userNames, String attachmentName);

  @Key("operation_activity_ongoing_multi_also_entry_create")
  @DefaultMessage("{0} are also creating articles in the {1} space.")
  String operation_activity_ongoing_multi_also_entry_create(String userNames, String parentName);

  @Key("operation_activity_ongoing_multi_also_entry_edit")
  @DefaultMessage("{0} are also editing {1}.")
  String operation_activity_ongoing_multi_also_entry_edit(String userNames, String pageName);

  @Key("operation_activity_ongoing_multi_also_entry_label")
  @DefaultMessage("{0} are also tagging {1}.")
  String operation_activity_ongoing_multi_also_entry_label(String userNames, String pageName);

  @Key("operation_activity_ongoing_multi_also_entry_reply")
  @DefaultMessage("{0} are also replying to {1}.")
  String operation_activity_ongoing_multi_also_entry_reply(String userNames, String messageName);

  @Key("operation_activity_ongoing_multi_attachment_edit")
  @DefaultMessage("{0} are editing {1}.")
  String operation_activity_ongoing_multi_attachment_edit(String userNames, String attachmentName);

  @Key("operation_activity_ongoing_multi_entry_create")
  @DefaultMessage("{0} are creating articles in the {1} space.")
  String operation_activity_ongoing_multi_entry_create(String userNames, String parentName);

  @Key("operation_activity_ongoing_multi_entry_edit")
  @DefaultMessage("{0} are editing {1}.")
  String operation_activity_ongoing_multi_entry_edit(String userNames, String pageName);

  @Key("operation_activity_ongoing_multi_entry_label")
  @DefaultMessage("{0} are tagging {1}.")
  String operation_activity_ongoing_multi_entry_label(String userNames, String pageName);

  @Key("operation_activity_ongoing_multi_entry_reply")
  @DefaultMessage("{0} are replying to {1}.")
  String operation_activity_ongoing_multi_entry_reply(String userNames, String messageName);

  @Key("operation_activity_ongoing_one_also_attachment_edit")
  @DefaultMessage("{0} is also editing {1}.")
  String operation_activity_ongoing_one_also_attachment_edit(String userName, String attachmentName);

  @Key("operation_activity_ongoing_one_also_entry_create")
  @DefaultMessage("{0} is also creating an article in the {1} space.")
  String operation_activity_ongoing_one_also_entry_create(String userName, String parentName);

  @Key("operation_activity_ongoing_one_also_entry_edit")
  @DefaultMessage("{0} is also editing {1}.")
  String operation_activity_ongoing_one_also_entry_edit(String userName, String pageName);

  @Key("operation_activity_ongoing_one_also_entry_label")
  @DefaultMessage("{0} is also tagging {1}.")
  String operation_activity_ongoing_one_also_entry_label(String userName, String pageName);

  @Key("operation_activity_ongoing_one_also_entry_reply")
  @DefaultMessage("{0} is also replying to {1}.")
  String operation_activity_ongoing_one_also_entry_reply(String userName, String messageName);

  @Key("operation_activity_ongoing_one_attachment_edit")
  @DefaultMessage("{0} is editing {1}.")
  String operation_activity_ongoing_one_attachment_edit(String userName, String attachmentName);

  @Key("operation_activity_ongoing_one_entry_create")
  @DefaultMessage("{0} is creating an article in the {1} space.")
  String operation_activity_ongoing_one_entry_create(String userName, String parentName);

  @Key("operation_activity_ongoing_one_entry_edit")
  @DefaultMessage("{0} is editing {1}.")
  String operation_activity_ongoing_one_entry_edit(String userName, String pageName);

  @Key("operation_activity_ongoing_one_entry_label")
  @DefaultMessage("{0} is tagging {1}.")
  String operation_activity_ongoing_one_entry_label(String userName, String pageName);

  @Key("operation_activity_ongoing_one_entry_reply")
  @DefaultMessage("{0} is replying to {1}.")
  String operation_activity_ongoing_one_entry_reply(String userName, String messageName);

  @Key("orphanedpagenames_html_title")
  @DefaultMessage("Orphaned Pages in {0}")
  String orphanedpagenames_html_title(String projectName);

  @Key("pagename_status_assigned")
  @DefaultMessage("Assigned to {0}")
  String pagename_status_assigned(String userFullName);

  /**
   * The global and per-space versions differ in argument count, so pick the one whose signature
   * matches the scope.
   */
  @Key("pagenamehistory_never_used_global")
  @DefaultMessage("The global name \"{0}\" has never been used.")
  String pagenamehistory_never_used_global(String pageName);

  /**
   * The placeholders appear out of order: {1} is the page name and {0} is the space. The text
   * follows placeholder numbers, not position, so reordering the parameters would swap the two
   * values in the output.
   */
  @Key("pagenamehistory_never_used_project")
  @DefaultMessage("The name \"{1}\" has never been used in the {0} space.")
  String pagenamehistory_never_used_project(String shareSlash, String pageName);

  @Key("pagenamehistory_view_title")
  @DefaultMessage("Naming History of \"{0}\"")
  String pagenamehistory_view_title(String projectSlash);

  /**
   * pageNameId is a String, so the caller formats the ID before passing it in.
   */
  @Key("pagenameidhistory_invalid_id_specified_message")
  @DefaultMessage("The page name ID {0} is not valid.")
  String pagenameidhistory_invalid_id_specified_message(String pageNameId);

  @Key("pagenameidhistory_never_used_global")
  @DefaultMessage("The global name ID {0} has never been used.")
  String pagenameidhistory_never_used_global(String pageNameId);

  /**
   * As in the name-history message, {1} comes before {0}. The ID is the second parameter and the
   * space is the first, so callers must keep that argument order.
   */
  @Key("pagenameidhistory_never_used_project")
  @DefaultMessage("The name ID {1} has never been used in the {0} space.")
  String pagenameidhistory_never_used_project(String shareSlash, String pageNameId);

  @Key("pagenameidhistory_view_title")
  @DefaultMessage("Naming History of {0}")
  String pagenameidhistory_view_title(String pageName);

  /**
   * The details messages take the acting user, while the message_* keys take the page name.
   */
  @Key("pagenameoperation_details_add")
  @DefaultMessage("Added by {0}")
  String pagenameoperation_details_add(String userName);

  @Key("pagenameoperation_details_remove")
  @DefaultMessage("Removed by {0}")
  String pagenameoperation_details_remove(String userName);

  @Key("pagenameoperation_details_rename")
  @DefaultMessage("Renamed by {0}")
  String pagenameoperation_details_rename(String userName);

  @Key("pagenameoperation_message_add")
  @DefaultMessage("Added Name {0}")
  String pagenameoperation_message_add(String pageName);

  @Key("pagenameoperation_message_remove")
  @DefaultMessage("Removed Name {0}")
  String pagenameoperation_message_remove(String pageName);

	/*---------------------------------------+
	 | 10    P                               |
	 +---------------------------------------*/

	/*
	pagenameoperation.message.rename
	Changed Name from ~1$s to ~2$s
	 */
	@DefaultMessage("Changed Name from {0} to {1}")
	@Key("pagenameoperation_message_rename")
	String pagenameoperation_message_rename(String oldName, String newName);	

	/*
	// we have a page name, but can't find it
	pagenotfound.message.global
	The global page ~1$s does not exist.
	 */
	@DefaultMessage("The global page {0} does not exist.")
	@Key("pagenotfound_message_global")
	String pagenotfound_message_global(String pageName);

	/*
	// we have a page name, but can't find it
	pagenotfound.message.project
	The page "~2$s" does not exist in the ~1$s space.
	 */
	@DefaultMessage("The page \"{1}\" does not exist in the {0} space.")
	@Key("pagenotfound_message_project")
	String pagenotfound_message_project(String spaceName, String pageName);

	/*
	pagenotfound.newentry.link.text.existing.personal.draft
	You already have a draft of an entry with this name.  <a href="~1$s">Click here</a> to load this draft.
	 */
	@DefaultMessage("You already have a draft of an entry with this name.  <a href=\"{0}\">Click here</a> to load this draft.")
	@Key("pagenotfound_newentry_link_text_existing_personal_draft")
	String pagenotfound_newentry_link_text_existing_personal_draft(String draftUrl);

	/*---------------------------------------+
	 | 10    P                               |
	 +---------------------------------------*/

	/*
	password.forced.change.tip
	When we force an account to change a password, during this state certain operations are not allowed (like modifying your profile).
	Message indicating that you can only change your password or sign out while this flag is set, and if you need to do anything else, then you must change your password.
	Before you proceed, you must change your password or you must ~1$sSign Out~2$s.
	 */
	@DefaultMessage("Before you proceed, you must change your password or you must {0}Sign Out{1}.")
	@Key("password_forced_change_tip")
	String password_forced_change_tip(String linkStartMarkup, String linkEndMarkup);

	/*
	password.reset.error.bad.email.address
	When the user tries to request a password reset, he can provide his email aliases as well as his username.  But if the email address doesn't match aliases on the accont, then we have an error.
	Input value is the email address
	The email address ~1$s is not associated with this account.
	 */
	@DefaultMessage("The email address {0} is not associated with this account.")
	@Key("password_reset_error_bad_email_address")
	String password_reset_error_bad_email_address(String emailAddress);

	/*
	password.reset.error.failed.sending
	When the user tries to request a password reset, this is an error caused by an inability to send an email
	Input value is the error description
	Sorry, we were unable to complete your request, due to an unexpected ~1$s.
	 */
	@DefaultMessage("Sorry, we were unable to complete your request, due to an unexpected {0}.")
	@Key("password_reset_error_failed_sending")
	String password_reset_error_failed_sending(String paramValue1);

	/*
	password.reset.error.unrecognized.user
	When the user tries to request a password reset, this is an error if he cannot be recognized or if he's an undeletable superuser
	User ~1$s not recognized.
	 */
	@DefaultMessage("User {0} not recognized.")
	@Key("password_reset_error_unrecognized_user")
	String password_reset_error_unrecognized_user(String userName);

	/*
	password.reset.request.message.html-1
	The text of the message that should be emailed to the user when the user requests a password reset.
	The TeamPage server at ~1$s received a request to let you choose a new password for your TeamPage account. Your current password will continue to work until changed.
	 */
	@DefaultMessage("The TeamPage server at {0} received a request to let you choose a new password for your TeamPage account. Your current password will continue to work until changed.")
	@Key("password_reset_request_message_html_1")
	String password_reset_request_message_html_1(String serverName);

	/*
	password.reset.request.message.plaintext
	The text of the message that should be emailed to the user when the user requests a password reset.
	Input value are the homepage base url, then the link url.  This text also appears in the confirmation page; in this case, some markup may be added around the URL.
	The TeamPage server at ~1$s received a request to let you choose a new password for your TeamPage account.  Your current password will continue to work until you change it.  If you would like to choose a new password, please open this URL in a browser: ~2$s
	 */
	@DefaultMessage("The TeamPage server at {0} received a request to let you choose a new password for your TeamPage account.  Your current password will continue to work until you change it.  If you would like to choose a new password, please open this URL in a browser: {1}")
	@Key("password_reset_request_message_plaintext")
	String password_reset_request_message_plaintext(String serverName, String resetUrl);

	/*
	password.reset.view.title
	When the user tries to do a password reset, the user is led to a page to choose a new password.  The page title has the user's name in it.
	Input value is the user's name
	Choose New Password for ~1$s
	 */
	@DefaultMessage("Choose New Password for {0}")
	@Key("password_reset_view_title")
	String password_reset_view_title(String userName);

	/*
	password.rule.description.history.both
	These are used to describe the various password rules to the user when he is choosing a new password.
	Both of these are configurable in the password blacklist plugin.
	Rules about password history.  This is a rule whose phrase depends on two parameters, one to say how many previous passwords have to be remembered, and the other to say for how long they must be remembered.  These parameters enable two very different rules, and the editing interface enables you to enter both; hence you need a phrase that describes both rules that is unambiguous in both the cases of "re-use a password if it's more than Y seconds old" and "re-use a password if it's one of the most recent X password chosen by the user" and "re-use a password if either".  The current wording has been optimized for the last case, most likely.
	These are the parameters:
	~1$s = number of seconds the password must be remembered to remain unstable.
	~2$s = number of previous passwords that have to be remembered
	not be the same as one of the passwords used for this account in the last ~1$s, or the same as one of the account''s last ~2$s passwords
	 */
	@DefaultMessage("not be the same as one of the passwords used for this account in the last {0}, or the same as one of the account''s last {1} passwords")
	@Key("password_rule_description_history_both")
	String password_rule_description_history_both(String timespan, String passwordCount);

	/*
	password.rule.description.history.last.n
	Follow the description for password.rule.description.history.both above, but only the rule about reusing one of the last n passwords chosen.
	~1$s = number of previous passwords that have to be remembered
	not be the same as this account''s last ~1$s passwords
	 */
	@DefaultMessage("not be the same as this account''s last {0} passwords")
	@Key("password_rule_description_history_last_n")
	String password_rule_description_history_last_n(String passwordCount);

	/*
	password.rule.description.history.timespan
	Follow the description for password.rule.description.history.both above, but only the rule about how long a password must be remembered.
	~1$s = number of seconds the password must be remembered to remain unstable.
	not be the same as one of the passwords used for this account in the last ~1$s
	 */
	@DefaultMessage("not be the same as one of the passwords used for this account in the last {0}")
	@Key("password_rule_description_history_timespan")
	String password_rule_description_history_timespan(String timespan);

	/*
	password.rule.description.minimum.length
	Rule about a minimum length of characters.
	~1$s = minimum number of characters in the password
	be at least ~1$s characters long
	 */
	@DefaultMessage("be at least {0} characters long")
	@Key("password_rule_description_minimum_length")
	String password_rule_description_minimum_length(String minimum);

	/*
	password.rule.description.minimum.lowercase.characters
	Rule about the lowercase characters required in a password.
	~1$s = number of characters required.
	have at least ~1$s lowercase letters
	 */
	@DefaultMessage("have at least {0} lowercase letters")
	@Key("password_rule_description_minimum_lowercase_characters")
	String password_rule_description_minimum_lowercase_characters(String minimum);

	/*
	password.rule.description.minimum.numeric.characters
	Rule about the numeric characters required in a password.
	~1$s = number of characters required.
	have at least ~1$s numeric characters
	 */
	@DefaultMessage("have at least {0} numeric characters")
	@Key("password_rule_description_minimum_numeric_characters")
	String password_rule_description_minimum_numeric_characters(String minimum);

	/*
	password.rule.description.minimum.punctuation.characters
	Rule about the punctuation characters required in a password.
	~1$s = number of characters required.
	have at least ~1$s special characters such as punctuation marks
	 */
	@DefaultMessage("have at least {0} special characters such as punctuation marks")
	@Key("password_rule_description_minimum_punctuation_characters")
	String password_rule_description_minimum_punctuation_characters(String minimum);

	/*
	password.rule.description.minimum.uppercase.characters
	Rule about the uppercase characters required in a password.
	~1$s = number of characters required.
	have at least ~1$s uppercase letters
	 */
	@DefaultMessage("have at least {0} uppercase letters")
	@Key("password_rule_description_minimum_uppercase_characters")
	String password_rule_description_minimum_uppercase_characters(String minimum);

	/*
	password.tip.forgot.your.password.requires.email.address
	This password hint is appropriate if the account already has a password but no email address, so the Forgot Your Password feature cannot work.
	For the "Forgot your password?" feature to work, you must ~1$sadd at least one email address~2$s to your account.
	 */
	@DefaultMessage("For the \"Forgot your password?\" feature to work, you must {0}add at least one email address{1} to your account.")
	@Key("password_tip_forgot_your_password_requires_email_address")
	String password_tip_forgot_your_password_requires_email_address(String linkStartMarkup, String linkEndMarkup);

	/*
	permalink.title.text
	Permanent Link to ~1$s
	Permanent Link to ~1$s
	 */
	@DefaultMessage("Permanent Link to {0}")
	@Key("permalink_title_text")
	String permalink_title_text(String title);

	/*
	personaldraft.description.comment.no.space
	Description of a personal draft that's being used to let someone reply to a comment.
	~1$s is a user name
	~2$s is a entry title
	~3$s is a project name
	You started a comment in reply to ~1$s regarding ~2$s in the ~3$s space.
	 */
	@DefaultMessage("You started a comment in reply to {0} regarding {1} in the {2} space.")
	@Key("personaldraft_description_comment_no_space")
	String personaldraft_description_comment_no_space(String parentAuthor, String entryTitle, String spaceName);

	/*
	personaldraft.description.comment.with.space
	Description of a personal draft that's being used to let someone reply to a comment on an entry in another space
	~1$s is a user name
	~2$s is a project name
	~3$s is a entry title
	~4$s is a project name
	You started a comment in reply to ~1$s in the ~2$s space regarding ~3$s in the ~4$s space.
	 */
	@DefaultMessage("You started a comment in reply to {0} in the {1} space regarding {2} in the {3} space.")
	@Key("personaldraft_description_comment_with_space")
	String personaldraft_description_comment_with_space(String parentAuthor, String parentSpaceName, String entryTitle, String spaceName);

	/*
	personaldraft.description.edit.no.space
	Description of a personal draft that's being used to let someone edit something in the local server
	~1$s is the thing being edited, such as comment or entry
	~2$s is a project name
	You started editing this ~1$s in the ~2$s space.
	 */
	@DefaultMessage("You started editing this {0} in the {1} space.")
	@Key("personaldraft_description_edit_no_space")
	String personaldraft_description_edit_no_space(String entityType, String spaceName);

	/*
	personaldraft.description.emailreply.no.space
	Description of a personal draft that's being used to track an intent to send a reply by email to a comment.
	~1$s is a user name
	~2$s is a entry title
	~3$s is a project name
	You started an email reply to ~1$s regarding ~2$s in the ~3$s space.
	 */
	@DefaultMessage("You started an email reply to {0} regarding {1} in the {2} space.")
	@Key("personaldraft_description_emailreply_no_space")
	String personaldraft_description_emailreply_no_space(String parentAuthor, String entryTitle, String spaceName);

	/*
	personaldraft.description.emailreply.with.space
	Description of a personal draft that's being used to track an intent to send a reply by email to a comment on an entry in another space
	~1$s is a user name
	~2$s is a project name
	~3$s is a entry title
	~4$s is a project name
	You started an email reply to ~1$s in the ~2$s space regarding ~3$s in the ~4$s space.
	 */
	@DefaultMessage("You started an email reply to {0} in the {1} space regarding {2} in the {3} space.")
	@Key("personaldraft_description_emailreply_with_space")
	String personaldraft_description_emailreply_with_space(String parentAuthor, String parentSpaceName, String entryTitle, String spaceName);

	/*
	personaldraft.description.new.entry.no.space
	Description of a personal draft that's being used to create a new entry
	~1$s is the title
	You started ~1$s.
	 */
	@DefaultMessage("You started {0}.")
	@Key("personaldraft_description_new_entry_no_space")
	String personaldraft_description_new_entry_no_space(String entryTitle);

	/*
	personaldraft.description.new.entry.with.space
	Description of a personal draft that's being used to create a new entry
	~1$s is the title
	~2$s is the project name
	You started ~1$s in the ~2$s space.
	 */
	@DefaultMessage("You started {0} in the {1} space.")
	@Key("personaldraft_description_new_entry_with_space")
	String personaldraft_description_new_entry_with_space(String entryTitle, String spaceName);

	/*
	personaldraft.proxy.comment.source.display.title
	The display title of an autosaved personal draft when the draft represents a comment to another entry .
	~1$s is the title of the entry
	Commenting on ~1$s
	 */
	@DefaultMessage("Commenting on {0}")
	@Key("personaldraft_proxy_comment_source_display_title")
	String personaldraft_proxy_comment_source_display_title(String sourceTitle);

	/*
	personaldraft.proxy.reclassify.source.display.title
	The display title of an autosaved personal draft when the draft represents reclassifying an entry.
	~1$s is a space or post title
	Tagging ~1$s
	 */
	@DefaultMessage("Tagging {0}")
	@Key("personaldraft_proxy_reclassify_source_display_title")
	String personaldraft_proxy_reclassify_source_display_title(String sourceTitle);

	/*
	personaldraft.proxy.share.source.display.title
	The display title of an autosaved personal draft when the draft represents sharing an entry.
	~1$s is a space or post title
	Sharing ~1$s
	 */
	@DefaultMessage("Sharing {0}")
	@Key("personaldraft_proxy_share_source_display_title")
	String personaldraft_proxy_share_source_display_title(String sourceTitle);

	/*
	personaldraft.proxy.task.source.display.title
	The display title of an autosaved personal draft when the draft represents tasking an entry.
	~1$s is a space or post title
	Tasking ~1$s
	 */
	@DefaultMessage("Tasking {0}")
	@Key("personaldraft_proxy_task_source_display_title")
	String personaldraft_proxy_task_source_display_title(String sourceTitle);

	/*
	perspective.banner.with.daterange.message
	~1$s starting date
	~2$s ending date
	Displaying all tags appearing during ~1$s - ~2$s
	 */
	@DefaultMessage("Displaying all tags appearing during {0} - {1}")
	@Key("perspective_banner_with_daterange_message")
	String perspective_banner_with_daterange_message(String startDate, String endDate);

	/*
	pluginedit.html.title
	The title for the plugin edit page, as an HTML caption.
	~1$s is the plugin title
	~1$s Configuration
	 */
	@DefaultMessage("{0} Configuration")
	@Key("pluginedit_html_title")
	String pluginedit_html_title(String pluginName);

	/*
	pluginedit.plugin.selector.with.label
	A label for a selector element to pick a plugin.
	~1$s is the plugin name
	Configure Plugin ~1$s
	 */
	@DefaultMessage("Configure Plugin {0}")
	@Key("pluginedit_plugin_selector_with_label")
	String pluginedit_plugin_selector_with_label(String pluginName);

	/*
	principal.error.message.duplicate.user.mapping
	Reason given for invalidating a group membership change that would map a group to a principal that is already mapped to a user.
	~1$s = user name of the user to which you attempted to map the principal
	~2$s = string encoding the principal to which you attempted to map the user
	~3$s = user name of the user to which the principal is currently mapped
	The user ~1$s is mapped to the principal ~2$s, but this is already associated with the user ~3$s.
	 */
	@DefaultMessage("The user {0} is mapped to the principal {1}, but this is already associated with the user {2}.")
	@Key("principal_error_message_duplicate_user_mapping")
	String principal_error_message_duplicate_user_mapping(String userName, String principalName, String existingUserName);

	/*
	principal.error.message.invalid.encoding
	Message indicating that you have dialed in an invalid principal encoding error
	~1$s is the string encoding
	~1$s is not a valid principal encoding.
	 */
	@DefaultMessage("{0} is not a valid principal encoding.")
	@Key("principal_error_message_invalid_encoding")
	String principal_error_message_invalid_encoding(String encoding);

	/*
	principal.error.message.missing.type
	This is used to warn the user that, in dealing with a binding, we encountered a principal type that is not correctly mapped
	@param principal type of the unknown principal
	The principal type ~1$s could not be found. This may mean that this TeamPage server is missing a plug-in required by some user or group principals that are used in this journal.
	 */
	@DefaultMessage("The principal type {0} could not be found. This may mean that this TeamPage server is missing a plug-in required by some user or group principals that are used in this journal.")
	@Key("principal_error_message_missing_type")
	String principal_error_message_missing_type(String principalType);

	/*
	principal.error.message.reserved.encoding
	Message indicating that you have dialed in a principal encoding error
	~1$s is the string encoding
	~1$s is a reserved principal encoding and may not be used for this user account.
	 */
	@DefaultMessage("{0} is a reserved principal encoding and may not be used for this user account.")
	@Key("principal_error_message_reserved_encoding")
	String principal_error_message_reserved_encoding(String encoding);

	/*
	principaldetails.add.account.failed.message.ioexception
	~1$s is the error message
	Add failed:  ~1$s
	 */
	@DefaultMessage("Add failed:  {0}")
	@Key("principaldetails_add_account_failed_message_ioexception")
	String principaldetails_add_account_failed_message_ioexception(String errorMessage);

	/*
	principaldetails.add.account.failed.message.username.in.use
	~1$s is a user name
	Add failed:  A user named ~1$s already exists.
	 */
	@DefaultMessage("Add failed:  A user named {0} already exists.")
	@Key("principaldetails_add_account_failed_message_username_in_use")
	String principaldetails_add_account_failed_message_username_in_use(String userName);

	/*
	principaldetails.already.in.use.message
	~1$s is a principal encoding like user:test
	The principal ~1$s is already bound to an existing account.
	 */
	@DefaultMessage("The principal {0} is already bound to an existing account.")
	@Key("principaldetails_already_in_use_message")
	String principaldetails_already_in_use_message(String principalName);

	/*
	print.edit.default.preferences.link.text
	~1$s is the name of a skin
	Edit Defaults for ~1$s Skin
	 */
	@DefaultMessage("Edit Defaults for {0} Skin")
	@Key("print_edit_default_preferences_link_text")
	String print_edit_default_preferences_link_text(String skinName);

	/*
	print.toggle.title.details
	For the printing feature, the label on the checkbox that tells whether one will include the details of an entry on the printable view.
	~1$s is the compact summary on an entry
	Check to Include Details for ~1$s
	 */
	@DefaultMessage("Check to Include Details for {0}")
	@Key("print_toggle_title_details")
	String print_toggle_title_details(String entryTitle);

	/*
	print.toggle.title.entity
	For the printing feature, the label on the checkbox that tells whether one will include a given comment thread on the printable view.
	~1$s is a comment count
	Check to Include ~1$s
	 */
	@DefaultMessage("Check to Include {0}")
	@Key("print_toggle_title_entity")
	String print_toggle_title_entity(String entityName);

	/*
	print.toggle.title.snippet
	For the printing feature, the label on the checkbox that tells whether one will include just a snippet on the entry on the printable view.
	~1$s is a compact summary on an entry
	Check to Include a Snippet of ~1$s
	 */
	@DefaultMessage("Check to Include a Snippet of {0}")
	@Key("print_toggle_title_snippet")
	String print_toggle_title_snippet(String entryTitle);

	/*
	print.toggle.title.titledetails
	For the printing feature, the label on the checkbox that tells whether one will include the title and details of an entry on the printable view.
	~1$s is a compact summary on an entry
	Check to Include Title and Details for ~1$s
	 */
	@DefaultMessage("Check to Include Title and Details for {0}")
	@Key("print_toggle_title_titledetails")
	String print_toggle_title_titledetails(String entryTitle);

	/*
	print.toggle.title.titleonly
	For the printing feature, the label on the checkbox that tells whether one will include just the title of an entry on the printable view.
	~1$s is the compact summary on an entry
	Check to Include Title for ~1$s
	 */
	@DefaultMessage("Check to Include Title for {0}")
	@Key("print_toggle_title_titleonly")
	String print_toggle_title_titleonly(String entryTitle);

	/*
	print.view.summary.multiitem.multientry
	Summary of a print job containing multiple items.
	~1$s is a count of paragraphs
	~2$s is a count of entries
	{0} paragraphs from {1} articles
	 */
	@DefaultMessage("{0} paragraphs from {1} articles")
	@Key("print_view_summary_multiitem_multientry")
	String print_view_summary_multiitem_multientry(String paragraphCount, String articleCount);

	/*
	print.view.summary.multiitem.singleentry
	Summary of a print job containing multiple items.
	~1$s is a count of paragraphs
	~2$s is a count of entries
	{0} paragraphs from {1} article
	 */
	@DefaultMessage("{0} paragraphs from {1} article")
	@Key("print_view_summary_multiitem_singleentry")
	String print_view_summary_multiitem_singleentry(String paragraphCount, String articleCount);

	/*
	print.view.summary.singleitem.multientry
	Summary of a print job containing a single item.
	~1$s is a count of paragraphs
	~2$s is a count of entries
	{0} paragraph from {1} articles
	 */
	@DefaultMessage("{0} paragraph from {1} articles")
	@Key("print_view_summary_singleitem_multientry")
	String print_view_summary_singleitem_multientry(String paragraphCount, String articleCount);

	/*
	print.view.summary.singleitem.singleentry
	Summary of a print job containing a single item.
	~1$s is a count of paragraphs
	~2$s is a count of entries
	{0} paragraph from {1} article
	 */
	@DefaultMessage("{0} paragraph from {1} article")
	@Key("print_view_summary_singleitem_singleentry")
	String print_view_summary_singleitem_singleentry(String paragraphCount, String articleCount);

	/*
	private.draft.count.plural
	For the leakage admin page, show the total count of private drafts along with the title of the entity erase draft group to which they belong
	 ~1$s - Draft Count
	{0} Private Drafts
	 */
	@DefaultMessage("{0} Private Drafts")
	@Key("private_draft_count_plural")
	String private_draft_count_plural(String draftCount);

	/*
	private.draft.unique.user.count.plural
	For the leakage admin page, show the count of unique users who have private drafts along with the title of the entity erase draft group to which they belong
	 ~1$s - Unique user count
	{0} Unique Users
	 */
	@DefaultMessage("{0} Unique Users")
	@Key("private_draft_unique_user_count_plural")
	String private_draft_unique_user_count_plural(String userCount);
	
	/*
	profile.org.type.user.type
	For the org type viewer of Profile Hierarchy
	 ~1$s - UserCount
	{0} User
	 */
	@DefaultMessage("{0} User")
	@Key("profile_org_type_user_type")
	String profile_org_type_user_type(String userCount);
	
	/*
	profile.pictures.extsync.lastsyc.date
	~1$s is the date of the most recent synchronization (formatted date string)
	Last synchronized at ~1$s
	 */
	@DefaultMessage("Last synchronized at {0}")
	@Key("profile_pictures_extsync_lastsyc_date")
	String profile_pictures_extsync_lastsyc_date(String syncDate);


	/*
	profilepictures.user.view.title
	These words describe the page that allows you to choose profile pictures by user.
	~1$s is the user's name
	Profile Pictures for ~1$s
	 */
	@DefaultMessage("Profile Pictures for {0}")
	@Key("profilepictures_user_view_title")
	String profilepictures_user_view_title(String userName);

	/*
	progress.bar.hover.title
	Describes the states of a progress bar:
	~1$s = number of something it in a completed state, finished
	~2$s = number of something that is incomplete because it is either still in progress or waiting to progress, unfinished.
	~3$s = number of something that is remaining to get on the road, whether work has started on it or not
	{0} complete, {1} finished, {2} remaining
	 */
	@DefaultMessage("{0} complete, {1} finished, {2} remaining")
	@Key("progress_bar_hover_title")
	String progress_bar_hover_title(String completeCount, String finishedCount, String remainingCount);

	/*
	project.author.by.email.any.project.server.mailbox.note
	This is part of an instruction message given to the user on how to author an entry for a specific space by email.  If one email alias is to be used to author by email for all spaces, then the instruction needs to be somewhat different.
	~1$s server email alias for emailed articles
	~2$s server email alias domain for emailed articles
	~3$s e.g, ' mail.example'
	Send email to it to post to this journal. Add the name of the space after an @ to direct it to a space in which you have permission to author by email, e.g., ~1$s@~2$s~3$s.
	 */
	@DefaultMessage("Send email to it to post to this journal. Add the name of the space after an @ to direct it to a space in which you have permission to author by email, e.g., {0}@{1}{2}.")
	@Key("project_author_by_email_any_project_server_mailbox_note")
	String project_author_by_email_any_project_server_mailbox_note(String mailboxName, String serverName, String spaceSeparator);

	/*
	project.author.by.email.server.mailbox.note
	This is part of an instruction message given to the user on how to author an entry for a specific space by email.
	~1$s server email alias for emailed articles
	~2$s server email alias domain for emailed articles
	~3$s e.g, ' mail.example'
	Send an email to that address to post to this space, adding ~1$s@~2$s~3$s to the end of the subject to direct it to this space.
	 */
	@DefaultMessage("Send an email to that address to post to this space, adding {0}@{1}{2} to the end of the subject to direct it to this space.")
	@Key("project_author_by_email_server_mailbox_note")
	String project_author_by_email_server_mailbox_note(String mailboxName, String serverName, String spaceSeparator);

	/*
	projects.project.preferences
	The title for the page of project-specific preference settings, not counting the suffix.
	~1$s is a Space display-name
	~1$s Space Preferences
	 */
	@DefaultMessage("{0} Space Preferences")
	@Key("projects_project_preferences")
	String projects_project_preferences(String spaceName);

	/*
	psetup.categories.error.message.manage.non.existent.labelname
	Reason given for refusing to manage a terminal tag that does not actually exist in a journal
	~1$s = the label kind string (topic, people, project, or keyword)
	~2$s = string representing the actual tag name (relative to its leaf), without a slash prefix
	~3$s = string representing the journal
	The ~1$s tag name ~2$s does not exist in the ~3$s space.
	 */
	@DefaultMessage("The {0} tag name {1} does not exist in the {2} space.")
	@Key("psetup_categories_error_message_manage_non_existent_labelname")
	String psetup_categories_error_message_manage_non_existent_labelname(String labelKind, String labelName, String spaceName);

	/*
	psetup.categories.invalid.label.name.error.message
	This message is displayed when someone types an invalid tag name, like one with whitespace.
	 ~1$s - the unfixed tag name
	The tag "~1$s" contains invalid characters or an invalid sequence of colons.  Tags may contain colons, but may not begin or end with a colon, and may not have two or more consecutive colons.  Tags may not contain most other common punctuation.
	 */
	@DefaultMessage("The tag \"{0}\" contains invalid characters or an invalid sequence of colons.  Tags may contain colons, but may not begin or end with a colon, and may not have two or more consecutive colons.  Tags may not contain most other common punctuation.")
	@Key("psetup_categories_invalid_label_name_error_message")
	String psetup_categories_invalid_label_name_error_message(String labelName);

	/*
	psetup.erase.notification.of.erasure
	The text of the entity-erase notification entry.
	~1$s is the entry title
	Deleted ~1$s [[+:erasure]]
	 */
	@DefaultMessage("Deleted {0} [[+:erasure]]")
	@Key("psetup_erase_notification_of_erasure")
	String psetup_erase_notification_of_erasure(String entryTitle);

	/*
	psetup.mail.settings.page.title
	This is the HTML page title for the the journal settings page for configuring a space's mailbox (incoming email settings).
	 Follow a similar pattern to translate:
	"space" means one of *many* possible groups shared by teams of authors in the local server
	~1$s - Space Name
	1st part: ~1$s = "tag" noun for the name of a particular journal
	{0} Space Mailbox Settings
	 */
	@DefaultMessage("{0} Space Mailbox Settings")
	@Key("psetup_mail_settings_page_title")
	String psetup_mail_settings_page_title(String spaceName);

	/*
	psetup.mailbox.email.entries.help.tip
	The instructions above are supplemented by a tip that a help link is available if the user needs more detail.  The help link is described.
	~1$s is the help url
	To learn more about submitting articles by email, see the online <a href="~1$s" target="TractionHelp">help</a>.
	 */
	@DefaultMessage("To learn more about submitting articles by email, see the online <a href=\"{0}\" target=\"TractionHelp\">help</a>.")
	@Key("psetup_mailbox_email_entries_help_tip")
	String psetup_mailbox_email_entries_help_tip(String helpUrl);

	/*
	psetup.mailbox.remove.email.alias.button.title
	Button to remove alias
	~1$s the email alias being removed
	Remove Email Alias Rule ~1$s
	 */
	@DefaultMessage("Remove Email Alias Rule {0}")
	@Key("psetup_mailbox_remove_email_alias_button_title")
	String psetup_mailbox_remove_email_alias_button_title(String aliasRule);

	/*
	psetup.mailbox.remove.email.header.rule.button.title
	Button to remove email header rule
	~1$s the email header rule being removed
	Remove Email Header Rule ~1$s
	 */
	@DefaultMessage("Remove Email Header Rule {0}")
	@Key("psetup_mailbox_remove_email_header_rule_button_title")
	String psetup_mailbox_remove_email_header_rule_button_title(String headerRule);

	/*
	psetup.mailbox.server.mail.settings.tip
	The settings the reference is about are hidden, but a link goes to the page where you can see and set them.
	~1$s opening link tag
	~2$s closing link tag
	You can configure the server mail settings on the ~1$sServer Settings | Email~2$s page.
	 */
	@DefaultMessage("You can configure the server mail settings on the {0}Server Settings | Email{1} page.")
	@Key("psetup_mailbox_server_mail_settings_tip")
	String psetup_mailbox_server_mail_settings_tip(String linkOpenTag, String linkCloseTag);

	/*
	psetup.mailbox.server.setup.shortcut.tip
	Message pointing out that one can execute a shortcut to go to the server setup.
	~1$s url pointing to the server setup page from Administration.aspx
	~2$s a long hover title telling the shortcut URL to paste to the browser
	This can be changed in <a onClick="return leavePage();" href="~1$s">Server Settings <img border=0 src="/images/ShortcutIcon.gif" alt="~2$s" title="~2$s"></a>
	 */
	@DefaultMessage("This can be changed in <a onClick=\"return leavePage();\" href=\"{0}\">Server Settings <img border=0 src=\"/images/ShortcutIcon.gif\" alt=\"{1}\" title=\"{1}\"></a>")
	@Key("psetup_mailbox_server_setup_shortcut_tip")
	String psetup_mailbox_server_setup_shortcut_tip(String settingsUrl, String shortcutText);

	/*
	psetup.mailbox.status.message.set.and.enabled
	If the server and project mailboxes are both set and enabled, the journal-settings email page should say the following about the journal.
	~1$s is the mailbox email address
	This space''s mailbox is ~1$s.  Messages sent to that address will be read and posted to this space.
	 */
	@DefaultMessage("This space''s mailbox is {0}.  Messages sent to that address will be read and posted to this space.")
	@Key("psetup_mailbox_status_message_set_and_enabled")
	String psetup_mailbox_status_message_set_and_enabled(String mailboxAddress);

	/*
	psetup.mailbox.status.message.set.and.project.disabled
	The value given for a project mailbox should match the <mailboxName>@<mailboxDomain> or <MailboxName> value in the server configuration.
	~1$s is the mailbox email address
	This space''s mailbox is ~1$s, but mail reading is disabled for this space.
	 */
	@DefaultMessage("This space''s mailbox is {0}, but mail reading is disabled for this space.")
	@Key("psetup_mailbox_status_message_set_and_project_disabled")
	String psetup_mailbox_status_message_set_and_project_disabled(String mailboxAddress);

	/*
	psetup.mailbox.status.message.set.and.server.and.project.disabled
	The value given for a project mailbox should match the <mailboxName>@<mailboxDomain> or <MailboxName> value in the server configuration.
	~1$s is the mailbox email address
	This space''s mailbox is ~1$s, but mail reading is disabled for both this space and the server.
	 */
	@DefaultMessage("This space''s mailbox is {0}, but mail reading is disabled for both this space and the server.")
	@Key("psetup_mailbox_status_message_set_and_server_and_project_disabled")
	String psetup_mailbox_status_message_set_and_server_and_project_disabled(String mailboxAddress);

	/*
	psetup.mailbox.status.message.set.and.server.disabled
	The value given for a project mailbox should match the <mailboxName>@<mailboxDomain> or <MailboxName> value in the server configuration.
	~1$s is the mailbox email address
	This space''s mailbox is ~1$s, but mail reading is disabled for this server.
	 */
	@DefaultMessage("This space''s mailbox is {0}, but mail reading is disabled for this server.")
	@Key("psetup_mailbox_status_message_set_and_server_disabled")
	String psetup_mailbox_status_message_set_and_server_disabled(String mailboxAddress);

	/*
	psetup.mailbox.status.summary
	This is the status summary for the mailbox.
	~1$s is the mailbox
	~2$s is the status
	Space mailbox (~1$s) ~2$s.
	 */
	@DefaultMessage("Space mailbox ({0}) {1}.")
	@Key("psetup_mailbox_status_summary")
	String psetup_mailbox_status_summary(String mailboxAddress, String statusText);

	/*
	psetup.mailtest.Server.Setup.Email.link
	The error description may tell the user to check his server settings.  To do this, he can click a link to go to the settings.
	~1$s is the url to go to the screen for server email settings
	<a target=_blank href="~1$s">Server Settings / Email</a>
	 */
	@DefaultMessage("<a target=_blank href=\"{0}\">Server Settings / Email</a>")
	@Key("psetup_mailtest_Server_Setup_Email_link")
	String psetup_mailtest_Server_Setup_Email_link(String serverSetupUrl);

	/*
	psetup.mailtest.contacting.mail.server.message
	As the mailbox configuration is tested, this message appears.  It reports the progress (where self-explanatory words can be inserted from the local configuration).
	Translations of the word "mailbox" should nominally be consistent with those used for the same word in other contexts, although a different word may be conventional if need be.  The words used for project mailbox and server mailbox should also correlate.
	~1$s = "local server" or "project"
	~2$s = real server name
	~3$s = account name to access mailbox
	~4$s = password used
	Contacting ~1$s mailbox on [~2$s] with username [~3$s] and password [~4$s]...
	 */
	@DefaultMessage("Contacting {0} mailbox on [{1}] with username [{2}] and password [{3}]...")
	@Key("psetup_mailtest_contacting_mail_server_message")
	String psetup_mailtest_contacting_mail_server_message(String protocol, String serverName, String userName, String password);

	/*
	psetup.mailtest.mailbox.page.title
	This page about configuration testing is a subpart of the Administration screen with the *Mailbox* associated with a space in its view.  The title of the page includes the space's name.
	Translations of the word "mailbox" should nominally be consistent with those used for the same word in other contexts, although a different word may be conventional if need be.  The words used for project mailbox and server mailbox should also correlate.
	~1$s is a project name
	~1$s Space Mailbox Configuration Test
	 */
	@DefaultMessage("{0} Space Mailbox Configuration Test")
	@Key("psetup_mailtest_mailbox_page_title")
	String psetup_mailtest_mailbox_page_title(String spaceName);

	/*
	psetup.mailtest.message.count.message
	This is more a progress report; it says how many messages are in the local inbox.
	Translations of the word "mailbox" should nominally be consistent with those used for the same word in other contexts, although a different word may be conventional if need be.  The words used for project mailbox and server mailbox should also correlate.
	~1$s = message count
	(There are ~1$s messages in the mailbox)
	 */
	@DefaultMessage("(There are {0} messages in the mailbox)")
	@Key("psetup_mailtest_message_count_message")
	String psetup_mailtest_message_count_message(String messageCount);

	/*
	psetup.newspage.newspage.name.textbox.description
	This is the description of the form element where the  name of the main page of a space as it appears in the locator can be edited (blank by default for personal drafts)
	~1$s is the default title words (e.g., "Dashboard" in English)
	The name for the main page of a space as it appears in the locator. (The locator does not appear in all skins.) If no custom dashboard name is supplied, the localized resource that corresponds to ~1$s will be used.
	 */
	@DefaultMessage("The name for the main page of a space as it appears in the locator. (The locator does not appear in all skins.) If no custom dashboard name is supplied, the localized resource that corresponds to {0} will be used.")
	@Key("psetup_newspage_newspage_name_textbox_description")
	String psetup_newspage_newspage_name_textbox_description(String defaultDashboardName);

	/*
	psetup.newspage.newspage.title.default
	~1$s is a space display-name
	~1$s Dashboard
	 */
	@DefaultMessage("{0} Dashboard")
	@Key("psetup_newspage_newspage_title_default")
	String psetup_newspage_newspage_title_default(String spaceName);

	/*
	psetup.newspage.newspage.title.textbox.description
	This is the description of the form element where the title (displayed at the top of the page) of a space or personal draft can be edited.
	~1$s is the localized version of the word "Dashboard"
	The title that appears at the top of the space dashboard, and as the HTML title of the dashboard view that appears in the browser tab or window caption. If no custom dashboard title is supplied, the localized resource that corresponds to the words ~1$s will be used. Use ''~1$s'' to refer to the space name.
	 */
	@DefaultMessage("The title that appears at the top of the space dashboard, and as the HTML title of the dashboard view that appears in the browser tab or window caption. If no custom dashboard title is supplied, the localized resource that corresponds to the words {0} will be used. Use ''{0}'' to refer to the space name.")
	@Key("psetup_newspage_newspage_title_textbox_description")
	String psetup_newspage_newspage_title_textbox_description(String defaultTitleWords);

	/*
	psetup.permissions.remove.permissions.button.title
	Button to remove permissions
	~1$s the principal being removed
	Remove Permissions for ~1$s
	 */
	@DefaultMessage("Remove Permissions for {0}")
	@Key("psetup_permissions_remove_permissions_button_title")
	String psetup_permissions_remove_permissions_button_title(String principalName);

	/*
	psetup.settings.button.title
	In Settings page, the button for saving the settings
	~1$s - Space Name
	Edit Settings for ~1$s Space
	 */
	@DefaultMessage("Edit Settings for {0} Space")
	@Key("psetup_settings_button_title")
	String psetup_settings_button_title(String spaceName);

	/*
	psetup.settings.page.title
	In Settings page, the title
	~1$s - Space Name
	Settings for ~1$s Space
	 */
	@DefaultMessage("Settings for {0} Space")
	@Key("psetup_settings_page_title")
	String psetup_settings_page_title(String spaceName);

	/*---------------------------------------+
	 | P         P                           |
	 +---------------------------------------*/

	/*
	published.html.title
	The title of the "Published" view.
	~1$s = a journal (project) name
	Published Articles in ~1$s
	 */
	@DefaultMessage("Published Articles in {0}")
	@Key("published_html_title")
	String published_html_title(String spaceName);

	/*
	publishes.summary.multi
	The summary of publishing a shared item.
	~1$s - the name of the entry count
	Parameter is the number of entries published
	{0} were published.
	 */
	@DefaultMessage("{0} were published.")
	@Key("publishes_summary_multi")
	String publishes_summary_multi(String articleCount);

	/*
	publishes.summary.one
	The summary of publishing a shared item.
	~1$s the name of the published entry
	Parameter is the entry title
	~1$s was published.
	 */
	@DefaultMessage("{0} was published.")
	@Key("publishes_summary_one")
	String publishes_summary_one(String entryTitle);

	/*
	publishes.title.multi
	The title of a change summary when multiple entries have been marked published
	~1$s is the count of entries
	Published ~1$s
	 */
	@DefaultMessage("Published {0}")
	@Key("publishes_title_multi")
	String publishes_title_multi(String articleCount);

	/*
	publishes.title.none
	In the new space "[space] Published" view, this indicates that the space has no published articles at all
	~1$s - the name of the Space
	~1$s Published Articles
	 */
	@DefaultMessage("{0} Published Articles")
	@Key("publishes_title_none")
	String publishes_title_none(String spaceName);

	/*
	publishes.title.one
	The title of a change summary when a single entry has been marked published
	~1$s is the title of the entry
	Published ~1$s
	 */
	@DefaultMessage("Published {0}")
	@Key("publishes_title_one")
	String publishes_title_one(String entryTitle);

	/*
	recent.edits.search.pagetitle
	Searching Recently Edited Articles for ~1$s search words
	Searching Recently Edited Articles for ~1$s
	 */
	@DefaultMessage("Searching Recently Edited Articles for {0}")
	@Key("recent_edits_search_pagetitle")
	String recent_edits_search_pagetitle(String searchText);

	/*
	recent.edits.search.title
	Search in the Recent Edits view.
	~1$s = a project name
	~2$s search words
	Searching Recently Edited Articles in ~1$s for ~2$s
	 */
	@DefaultMessage("Searching Recently Edited Articles in {0} for {1}")
	@Key("recent_edits_search_title")
	String recent_edits_search_title(String spaceName, String searchText);

	/*
	recent.edits.title
	The span title of the Recent Edits view.  The default behavior is now without a navigation subject.
	~1$s = a project name
	Recently Edited Articles in ~1$s
	 */
	@DefaultMessage("Recently Edited Articles in {0}")
	@Key("recent_edits_title")
	String recent_edits_title(String spaceName);


	/*
	reclassifies.title.multi
	The title of a change summary when multiple entries have had their classification changed.
	~1$s is the title of the entry
	Changed Tags on ~1$s
	 */
	@DefaultMessage("Changed Tags on {0}")
	@Key("reclassifies_title_multi")
	String reclassifies_title_multi(String entryTitle);

	/*
	reclassifies.title.one
	The title of a change summary when a single entry has had the classification changed.
	~1$s is the title of the entry
	Changed Tags on ~1$s
	 */
	@DefaultMessage("Changed Tags on {0}")
	@Key("reclassifies_title_one")
	String reclassifies_title_one(String entryTitle);

	/*
	regex.setting.error.message
	This text is shown in a succinct alert dialog, when the end user tries to do the following...
	Save a setting that has an invalid regular expression value, to any of the regular-expression fields held by a journal.
	For example, the title-field type might have an optional regular expression value, which the user imputs during the creation or editing of a title-field type.
	~1$s is the end user's invalid regular expression value
	Sorry, but the text "~1$s" cannot be parsed as a regular expression.  Please make sure that all occurrences of parenthesis, braces, and brackets are balanced, and that literal occurrences of these characters are escaped (preceded by a single backslash character).  Also make sure that all backslashes appear before other backslash characters (representing literal backslashes), or before a character that represents an escape sequence when preceded by a backslash.
	 */
	@DefaultMessage("Sorry, but the text \"{0}\" cannot be parsed as a regular expression.  Please make sure that all occurrences of parenthesis, braces, and brackets are balanced, and that literal occurrences of these characters are escaped (preceded by a single backslash character).  Also make sure that all backslashes appear before other backslash characters (representing literal backslashes), or before a character that represents an escape sequence when preceded by a backslash.")
	@Key("regex_setting_error_message")
	String regex_setting_error_message(String pattern);

	/*
	rejected.html.title
	The title of the "Rejected Articles" view, when the space is known.
	~1$s = a project name
	Rejected Articles in ~1$s
	 */
	@DefaultMessage("Rejected Articles in {0}")
	@Key("rejected_html_title")
	String rejected_html_title(String spaceName);

	/*
	removefromwatchlist.confirmation.AUTHORS
	The text of the confirmation dialog after a user removes an author from a watchlist.
	~1$s is name of the author (possibly presented with unusual characters)
	You will no longer be notified about ~1$s.
	 */
	@DefaultMessage("You will no longer be notified about {0}.")
	@Key("removefromwatchlist_confirmation_AUTHORS")
	String removefromwatchlist_confirmation_AUTHORS(String authorName);

	/*
	removefromwatchlist.confirmation.ENTRIES.comments
	The text of the confirmation dialog after a user removes a comment reply thread from his watchlist.
	~1$s is title of the parent entry
	You will no longer be notified about new comments in this thread (~1$s).
	 */
	@DefaultMessage("You will no longer be notified about new comments in this thread ({0}).")
	@Key("removefromwatchlist_confirmation_ENTRIES_comments")
	String removefromwatchlist_confirmation_ENTRIES_comments(String entryTitle);

	/*
	removefromwatchlist.confirmation.ENTRIES.comments.edits
	The text of the confirmation dialog after a user removes a comment reply thread and the parent post from his watchlist.
	~1$s is title of the parent entry
	You will no longer be notified about new comments in this thread and and updates to this article (~1$s).
	 */
	@DefaultMessage("You will no longer be notified about new comments in this thread and and updates to this article ({0}).")
	@Key("removefromwatchlist_confirmation_ENTRIES_comments_edits")
	String removefromwatchlist_confirmation_ENTRIES_comments_edits(String entryTitle);

	/*
	removefromwatchlist.confirmation.ENTRIES.comments.edits.tags
	The text of the confirmation dialog after a user removes a comment reply thread and its parent post from his watchlist.
	~1$s is title of the parent entry
	You will no longer be notified about new comments in this thread and updates and tag changes to this article (~1$s).
	 */
	@DefaultMessage("You will no longer be notified about new comments in this thread and updates and tag changes to this article ({0}).")
	@Key("removefromwatchlist_confirmation_ENTRIES_comments_edits_tags")
	String removefromwatchlist_confirmation_ENTRIES_comments_edits_tags(String entryTitle);

    /**
     * You will no longer be notified about updates to {0}.
     * 
     * @param entryName entryName to be replaced in template
     * @return String
     */
    @DefaultMessage("You will no longer be notified about updates to {0}.")
    @Key("removefromwatchlist_confirmation_ENTRIES_edits")
    String removefromwatchlist_confirmation_ENTRIES_edits(String entryName);

    /**
     * You will no longer be notified about updates and tag changes to {0}.
     * 
     * @param entryName entryName to be replaced in template
     * @return String
     */
    @DefaultMessage("You will no longer be notified about updates and tag changes to {0}.")
    @Key("removefromwatchlist_confirmation_ENTRIES_edits_tags")
    String removefromwatchlist_confirmation_ENTRIES_edits_tags(String entryName);

    /**
     * You will no longer be notified about tag changes to {0}.
     * 
     * @param entryName entryName to be replaced in template
     * @return String
     */
    @DefaultMessage("You will no longer be notified about tag changes to {0}.")
    @Key("removefromwatchlist_confirmation_ENTRIES_tags")
    String removefromwatchlist_confirmation_ENTRIES_tags(String entryName);

    /**
     * You will no longer be notified about {0}.
     * 
     * @param fileName fileName to be replaced in template
     * @return String
     */
    @DefaultMessage("You will no longer be notified about {0}.")
    @Key("removefromwatchlist_confirmation_FILES")
    String removefromwatchlist_confirmation_FILES(String fileName);

    /**
     * You will no longer be notified about the tag {0}.
     * 
     * @param tagName tagName to be replaced in template
     * @return String
     */
    @DefaultMessage("You will no longer be notified about the tag {0}.")
    @Key("removefromwatchlist_confirmation_LABELS")
    String removefromwatchlist_confirmation_LABELS(String tagName);

    /**
     * You will no longer be notified about comments or tag activity on threads with {0} or edits to articles tagged {0}.
     * 
     * @param tagName tagName to be replaced in template
     * @return String
     */
    @DefaultMessage("You will no longer be notified about comments or tag activity on threads with {0} or edits to articles tagged {0}.")
    @Key("removefromwatchlist_confirmation_LABELS_comments_edits_tags")
    String removefromwatchlist_confirmation_LABELS_comments_edits_tags(String tagName);

    /**
     * You will no longer be notified about edits or tag changes on articles with the tag {0}.
     * 
     * @param tagName tagName to be replaced in template
     * @return String
     */
    @DefaultMessage("You will no longer be notified about edits or tag changes on articles with the tag {0}.")
    @Key("removefromwatchlist_confirmation_LABELS_edits_tags")
    String removefromwatchlist_confirmation_LABELS_edits_tags(String tagName);

    /**
     * You will no longer be notified about comments or tag activity on threads with {0} or new posts or edits tagged {0}.
     * 
     * @param tagName tagName to be replaced in template
     * @return String
     */
    @DefaultMessage("You will no longer be notified about comments or tag activity on threads with {0} or new posts or edits tagged {0}.")
    @Key("removefromwatchlist_confirmation_LABELS_posts_comments_edits_tags")
    String removefromwatchlist_confirmation_LABELS_posts_comments_edits_tags(String tagName);

    /**
     * You will no longer be notified about tag changes on articles with the tag {0}.
     * 
     * @param tagName tagName to be replaced in template
     * @return String
     */
    @DefaultMessage("You will no longer be notified about tag changes on articles with the tag {0}.")
    @Key("removefromwatchlist_confirmation_LABELS_tags")
    String removefromwatchlist_confirmation_LABELS_tags(String tagName);

    /**
     * You will no longer be notified about the space {0}.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You will no longer be notified about the space {0}.")
    @Key("removefromwatchlist_confirmation_PROJECTS")
    String removefromwatchlist_confirmation_PROJECTS(String projectName);

    /**
     * Removed Pages in {0}
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("Removed Pages in {0}")
    @Key("removepagenameoperations_html_title")
    String removepagenameoperations_html_title(String projectName);

    /**
     * This request was too large ({0}).
     * 
     * @param size size to be replaced in template
     * @return String
     */
    @DefaultMessage("This request was too large ({0}).")
    @Key("request_size_limit_exceeded_message")
    String request_size_limit_exceeded_message(String size);

    /**
     * Sorry, but a space is required and {0} is either invalid or you do not have access to that space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("Sorry, but a space is required and {0} is either invalid or you do not have access to that space.")
    @Key("require_valid_project_message_invalid")
    String require_valid_project_message_invalid(String projectName);

    /**
     * If the restart with -rebuild fails, please check to make sure that {0} points to a TeamPage Journal directory.
     * 
     * @param journalPath journalPath to be replaced in template
     * @return String
     */
    @DefaultMessage("If the restart with -rebuild fails, please check to make sure that {0} points to a TeamPage Journal directory.")
    @Key("restart_with_rebuild_fails_message")
    String restart_with_rebuild_fails_message(String journalPath);

    /**
     * If the restart with -rebuild fails, please check to make sure that {0} points to a TeamPage Journal directory.
     * 
     * @param journalPath journalPath to be replaced in template
     * @return String
     */
    @DefaultMessage("If the restart with -rebuild fails, please check to make sure that {0} points to a TeamPage Journal directory.")
    @Key("restart_with_rebuild_fails_message_console")
    String restart_with_rebuild_fails_message_console(String journalPath);

    /**
     * You are currently using an evaluation license and its license ID ({0}) does not match the license ID
     * encoded in your journal ({1}).<p>Evaluation licenses are only permitted to read journals they created.
     * A full license will lift this restriction.
     * 
     * @param licenseId licenseId to be replaced in template
     * @param journalLicenseId journalLicenseId to be replaced in template
     * @return String
     */
    @DefaultMessage("You are currently using an evaluation license and its license ID ({0}) does not match the license ID encoded in your journal ({1}).<p>Evaluation licenses are only permitted to read journals they created.  A full license will lift this restriction.")
    @Key("restricted_reason_evaluation_license_only_read_self_created_journals_message")
    String restricted_reason_evaluation_license_only_read_self_created_journals_message(String licenseId,
            String journalLicenseId);

    /**
     * You currently have {0} active spaces and you are only licensed for {1}.  Please go to Server Settings
     * and deactivate some spaces to restore write capability.
     * 
     * @param activeProjects activeProjects to be replaced in template
     * @param licensedProjects licensedProjects to be replaced in template
     * @return String
     */
    @DefaultMessage("You currently have {0} active spaces and you are only licensed for {1}.  Please go to Server Settings and deactivate some spaces to restore write capability.")
    @Key("restricted_reason_too_many_projects_message")
    String restricted_reason_too_many_projects_message(String activeProjects, String licensedProjects);

    /**
     * You currently have {0} active user accounts and you are only licensed for {1}.  Please go to Server Settings
     * and deactivate some users to restore write capability.
     * 
     * @param activeUsers activeUsers to be replaced in template
     * @param licensedUsers licensedUsers to be replaced in template
     * @return String
     */
    @DefaultMessage("You currently have {0} active user accounts and you are only licensed for {1}.  Please go to Server Settings and deactivate some users to restore write capability.")
    @Key("restricted_reason_too_many_users_message")
    String restricted_reason_too_many_users_message(String activeUsers, String licensedUsers);

    /**
     * Save as {0}
     * 
     * @param name name to be replaced in template
     * @return String
     */
    @DefaultMessage("Save as {0}")
    @Key("save_as_input")
    String save_as_input(String name);

    /**
     * {0} Digest
     * 
     * @param userName userName to be replaced in template
     * @return String
     */
    @DefaultMessage("{0} Digest")
    @Key("searchsections_user_digest_section_type")
    String searchsections_user_digest_section_type(String userName);

    /**
     * {0} User Profile
     * 
     * @param userName userName to be replaced in template
     * @return String
     */
    @DefaultMessage("{0} User Profile")
    @Key("searchsections_user_profile_section_type")
    String searchsections_user_profile_section_type(String userName);

    /**
     * Error in {0}: {1}
     * 
     * @param sectionName sectionName to be replaced in template
     * @param errorMessage errorMessage to be replaced in template
     * @return String
     */
    @DefaultMessage("Error in {0}: {1}")
    @Key("section_error_message")
    String section_error_message(String sectionName, String errorMessage);

    /**
     * {0} defined
     * 
     * @param count count to be replaced in template
     * @return String
     */
    @DefaultMessage("{0} defined")
    @Key("sectionlist_subsections_defined_display")
    String sectionlist_subsections_defined_display(String count);

    /**
     * {0} Template Applied
     * 
     * @param templateName templateName to be replaced in template
     * @return String
     */
    @DefaultMessage("{0} Template Applied")
    @Key("sectionlist_template_applied_message")
    String sectionlist_template_applied_message(String templateName);

    /**
     * Cannot find {0} template
     * 
     * @param templateName templateName to be replaced in template
     * @return String
     */
    @DefaultMessage("Cannot find {0} template")
    @Key("sectionlist_template_not_found_message")
    String sectionlist_template_not_found_message(String templateName);

    /**
     * {0} dashboard section
     * 
     * @param sectionName sectionName to be replaced in template
     * @return String
     */
    @DefaultMessage("{0} dashboard section")
    @Key("sectiontype_displayname_newspage")
    String sectiontype_displayname_newspage(String sectionName);

    /**
     * user profile section for {0}
     * 
     * @param userName userName to be replaced in template
     * @return String
     */
    @DefaultMessage("user profile section for {0}")
    @Key("sectiontype_displayname_userprofile")
    String sectiontype_displayname_userprofile(String userName);

    /**
     * The email address specified ({0}) matches multiple accounts. To login using an email address, it can
     * only be assigned to a single user.
     * 
     * @param email email to be replaced in template
     * @return String
     */
    @DefaultMessage("The email address specified ({0}) matches multiple accounts. To login using an email address, it can only be assigned to a single user.")
    @Key("security_message_ambiguous_email_login")
    String security_message_ambiguous_email_login(String email);

    /**
     * You do not have permission to create this comment by email in the {0} space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to create this comment by email in the {0} space.")
    @Key("security_message_comment_by_email_not_permitted_in_destination_project")
    String security_message_comment_by_email_not_permitted_in_destination_project(String projectName);

    /**
     * The {0} space requires that all comments be posted to the {1} space, but you don't have permission to comment by email in that space.
     * 
     * @param projectName projectName to be replaced in template
     * @param moderationProjectName moderationProjectName to be replaced in template
     * @return String
     */
    @DefaultMessage("The {0} space requires that all comments be posted to the {1} space, but you don''t have permission to comment by email in that space.")
    @Key("security_message_comment_by_email_not_permitted_in_required_moderation_project")
    String security_message_comment_by_email_not_permitted_in_required_moderation_project(String projectName,
            String moderationProjectName);

    /**
     * The {0} space requires that all comments be posted in this space, but you don't have permission to comment by email here.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("The {0} space requires that all comments be posted in this space, but you don''t have permission to comment by email here.")
    @Key("security_message_comment_by_email_not_permitted_in_required_self_moderation_project")
    String security_message_comment_by_email_not_permitted_in_required_self_moderation_project(String projectName);

    /**
     * You do not have permission to post a comment in the {0} space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to post a comment in the {0} space.")
    @Key("security_message_comment_not_permitted_in_destination_project")
    String security_message_comment_not_permitted_in_destination_project(String projectName);

    /**
     * The {0} space requires that all comments be posted to the {1} space, but you don't have Comment permission there.
     * 
     * @param projectName projectName to be replaced in template
     * @param moderationProjectName moderationProjectName to be replaced in template
     * @return String
     */
    @DefaultMessage("The {0} space requires that all comments be posted to the {1} space, but you don''t have Comment permission there.")
    @Key("security_message_comment_not_permitted_in_required_moderation_project")
    String security_message_comment_not_permitted_in_required_moderation_project(String projectName,
            String moderationProjectName);

    /**
     * The {0} space requires that all comments be posted in this space, but you don't have Comment permission here.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("The {0} space requires that all comments be posted in this space, but you don''t have Comment permission here.")
    @Key("security_message_comment_not_permitted_in_required_self_moderation_project")
    String security_message_comment_not_permitted_in_required_self_moderation_project(String projectName);

    /**
     * You do not have permission to comment on entries in the {0} space. It is configured to require all comments to be posted to a
     * moderation space that you are not allowed to see.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to comment on entries in the {0} space. It is configured to require all comments to be posted to a moderation space that you are not allowed to see.")
    @Key("security_message_comment_not_permitted_moderation_project_access_denied")
    String security_message_comment_not_permitted_moderation_project_access_denied(String projectName);

    /**
     * You do not have permission to create new tags in the {0} space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to create new tags in the {0} space.")
    @Key("security_message_create_label_name_not_permitted_in_project")
    String security_message_create_label_name_not_permitted_in_project(String projectName);

    /**
     * There was an error connecting to the directory server, or the directory server reported an error: {0}
     * 
     * @param error error to be replaced in template
     * @return String
     */
    @DefaultMessage("There was an error connecting to the directory server, or the directory server reported an error: {0}")
    @Key("security_message_directory_server_error")
    String security_message_directory_server_error(String error);

    /**
     * You do not have permission to edit {0}.
     * 
     * @param entryName entryName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to edit {0}.")
    @Key("security_message_edit_entry_not_permitted")
    String security_message_edit_entry_not_permitted(String entryName);

    /**
     * {0} is locked. You do not have permission to edit locked articles in this space.
     * 
     * @param entryName entryName to be replaced in template
     * @return String
     */
    @DefaultMessage("{0} is locked. You do not have permission to edit locked articles in this space.")
    @Key("security_message_edit_locked_entry_not_permitted")
    String security_message_edit_locked_entry_not_permitted(String entryName);

    /**
     * You do not have permission to edit entries in the {0} space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to edit entries in the {0} space.")
    @Key("security_message_edit_not_permitted_in_project")
    String security_message_edit_not_permitted_in_project(String projectName);

    /**
     * You are not the author of {0}. You do not have permission to edit articles authored by other users in this space.
     * 
     * @param entryName entryName to be replaced in template
     * @return String
     */
    @DefaultMessage("You are not the author of {0}. You do not have permission to edit articles authored by other users in this space.")
    @Key("security_message_edit_other_author_entry_not_permitted")
    String security_message_edit_other_author_entry_not_permitted(String entryName);

    /**
     * You do not have permission to erase the entry {0}.
     * 
     * @param entryName entryName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to erase the entry {0}.")
    @Key("security_message_erase_entry_not_permitted")
    String security_message_erase_entry_not_permitted(String entryName);

    /**
     * You do not have permission to erase entries in the {0} space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to erase entries in the {0} space.")
    @Key("security_message_erase_not_permitted_in_project")
    String security_message_erase_not_permitted_in_project(String projectName);

    /**
     * You are not the author of {0}. You do not have permission to erase entries authored by other users in this space.
     * 
     * @param entryName entryName to be replaced in template
     * @return String
     */
    @DefaultMessage("You are not the author of {0}. You do not have permission to erase entries authored by other users in this space.")
    @Key("security_message_erase_other_author_entry_not_permitted")
    String security_message_erase_other_author_entry_not_permitted(String entryName);

    /**
     * {0} is a system entry. You do not have permission to erase system entries in this space.
     * 
     * @param entryName entryName to be replaced in template
     * @return String
     */
    @DefaultMessage("{0} is a system entry. You do not have permission to erase system entries in this space.")
    @Key("security_message_erase_system_entry_not_permitted")
    String security_message_erase_system_entry_not_permitted(String entryName);

    /**
     * You do not have permission to Invite people to the {0} space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to Invite people to the {0} space.")
    @Key("security_message_invitation_not_permitted_project")
    String security_message_invitation_not_permitted_project(String projectName);

    /**
     * You do not have permission to publish other users' articles and revisions in the {0} space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to publish other users'' articles and revisions in the {0} space.")
    @Key("security_message_moderate_other_not_permitted_in_project")
    String security_message_moderate_other_not_permitted_in_project(String projectName);

    /**
     * You do not have permission to publish your own articles and revisions in the {0} space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to publish your own articles and revisions in the {0} space.")
    @Key("security_message_moderate_own_not_permitted_in_project")
    String security_message_moderate_own_not_permitted_in_project(String projectName);

    /**
     * You do not have permission to create new entries via email in the {0} space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to create new entries via email in the {0} space.")
    @Key("security_message_new_entry_by_email_not_permitted_in_project")
    String security_message_new_entry_by_email_not_permitted_in_project(String projectName);

    /**
     * You do not have permission to create new entries in the {0} space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to create new entries in the {0} space.")
    @Key("security_message_new_entry_not_permitted_in_project")
    String security_message_new_entry_not_permitted_in_project(String projectName);

    /**
     * You do not have permission to add or remove tags from the {0} space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You do not have permission to add or remove tags from the {0} space.")
    @Key("security_message_reclassify_not_permitted_in_project")
    String security_message_reclassify_not_permitted_in_project(String projectName);

    /**
     * Automatically Hide After {0} Seconds
     * 
     * @param seconds seconds to be replaced in template
     * @return String
     */
    @DefaultMessage("Automatically Hide After {0} Seconds")
    @Key("server_control_broadcast_message_auto_hide_seconds")
    String server_control_broadcast_message_auto_hide_seconds(String seconds);

    /**
     * There are currently {0} private drafts, owned by {1} different users.
     * 
     * @param count count to be replaced in template
     * @param ownerCount ownerCount to be replaced in template
     * @return String
     */
    @DefaultMessage("There are currently {0} private drafts, owned by {1} different users.")
    @Key("server_control_private_draft_cleanup_count_summary_multiple_multiple_owner")
    String server_control_private_draft_cleanup_count_summary_multiple_multiple_owner(String count,
            String ownerCount);

    /**
     * There are currently {0} private drafts, all owned by a single user.
     * 
     * @param count count to be replaced in template
     * @return String
     */
    @DefaultMessage("There are currently {0} private drafts, all owned by a single user.")
    @Key("server_control_private_draft_cleanup_count_summary_multiple_single_owner")
    String server_control_private_draft_cleanup_count_summary_multiple_single_owner(String count);

    /**
     * Delete all private drafts older than {0} years
     * 
     * @param years years to be replaced in template
     * @return String
     */
    @DefaultMessage("Delete all private drafts older than {0} years")
    @Key("server_control_private_draft_cleanup_delete_textbox_format")
    String server_control_private_draft_cleanup_delete_textbox_format(String years);

    /**
     * There are currently {0} temporary files referenced by private drafts, occupying {1}.
     * 
     * @param count count to be replaced in template
     * @param size size to be replaced in template
     * @return String
     */
    @DefaultMessage("There are currently {0} temporary files referenced by private drafts, occupying {1}.")
    @Key("server_control_tempfile_cleanup_referenced_summary_multiple")
    String server_control_tempfile_cleanup_referenced_summary_multiple(String count, String size);

    /**
     * There is currently 1 temporary file referenced by a private draft, occupying {0}.
     * 
     * @param size size to be replaced in template
     * @return String
     */
    @DefaultMessage("There is currently 1 temporary file referenced by a private draft, occupying {0}.")
    @Key("server_control_tempfile_cleanup_referenced_summary_one")
    String server_control_tempfile_cleanup_referenced_summary_one(String size);

    /**
     * Deleted {0} unreferenced temporary files, freeing up {1}.
     * 
     * @param count count to be replaced in template
     * @param size size to be replaced in template
     * @return String
     */
    @DefaultMessage("Deleted {0} unreferenced temporary files, freeing up {1}.")
    @Key("server_control_tempfile_cleanup_unreferenced_delete_summary_multiple")
    String server_control_tempfile_cleanup_unreferenced_delete_summary_multiple(String count, String size);

    /**
     * Deleted 1 unreferenced temporary file, freeing up {0}.
     * 
     * @param size size to be replaced in template
     * @return String
     */
    @DefaultMessage("Deleted 1 unreferenced temporary file, freeing up {0}.")
    @Key("server_control_tempfile_cleanup_unreferenced_delete_summary_one")
    String server_control_tempfile_cleanup_unreferenced_delete_summary_one(String size);

    /**
     * Delete all unreferenced temporary files older than {0} days
     * 
     * @param days days to be replaced in template
     * @return String
     */
    @DefaultMessage("Delete all unreferenced temporary files older than {0} days")
    @Key("server_control_tempfile_cleanup_unreferenced_delete_textbox_format")
    String server_control_tempfile_cleanup_unreferenced_delete_textbox_format(String days);

    /**
     * There are currently {0} unreferenced temporary files, occupying {1}.
     * 
     * @param count count to be replaced in template
     * @param size size to be replaced in template
     * @return String
     */
    @DefaultMessage("There are currently {0} unreferenced temporary files, occupying {1}.")
    @Key("server_control_tempfile_cleanup_unreferenced_summary_multiple")
    String server_control_tempfile_cleanup_unreferenced_summary_multiple(String count, String size);

    /**
     * There is currently 1 unreferenced temporary file, occupying {0}.
     * 
     * @param size size to be replaced in template
     * @return String
     */
    @DefaultMessage("There is currently 1 unreferenced temporary file, occupying {0}.")
    @Key("server_control_tempfile_cleanup_unreferenced_summary_one")
    String server_control_tempfile_cleanup_unreferenced_summary_one(String size);

    /**
     * Your TeamPage Server license does not support {0}.
     * 
     * @param featureName featureName to be replaced in template
     * @return String
     */
    @DefaultMessage("Your TeamPage Server license does not support {0}.")
    @Key("server_unlicensed_feature_setup_message")
    String server_unlicensed_feature_setup_message(String featureName);

    /**
     * Your TeamPage Server license does not support the {0} module.
     * 
     * @param moduleName moduleName to be replaced in template
     * @return String
     */
    @DefaultMessage("Your TeamPage Server license does not support the {0} module.")
    @Key("server_unlicensed_module_setup_message")
    String server_unlicensed_module_setup_message(String moduleName);

    /**
     * TeamPage's JDBC connection properties for auxiliary databases have been modified to use {0}. The changes will be applied the next time
     * TeamPage is restarted.
     * 
     * @param databaseName databaseName to be replaced in template
     * @return String
     */
    @DefaultMessage("TeamPage''s JDBC connection properties for auxiliary databases have been modified to use {0}. The changes will be applied the next time TeamPage is restarted.")
    @Key("setting_journal_jdbc_ext_message_confirmation")
    String setting_journal_jdbc_ext_message_confirmation(String databaseName);

    /**
     * Your comment on {0} has been posted to the {1} space.
     * 
     * @param entryName entryName to be replaced in template
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("Your comment on {0} has been posted to the {1} space.")
    @Key("setting_project_confirm_msg_unreadable_comment_default")
    String setting_project_confirm_msg_unreadable_comment_default(String entryName, String projectName);

    /**
     * Your email reply to {0} has been posted to the {1} space.
     * 
     * @param entryName entryName to be replaced in template
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("Your email reply to {0} has been posted to the {1} space.")
    @Key("setting_project_confirm_msg_unreadable_emailreply_default")
    String setting_project_confirm_msg_unreadable_emailreply_default(String entryName, String projectName);

    /**
     * Your new article has been posted to the {0} space.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("Your new article has been posted to the {0} space.")
    @Key("setting_project_confirm_msg_unreadable_newarticle_default")
    String setting_project_confirm_msg_unreadable_newarticle_default(String projectName);

    /**
     * You are about to activate the Published/Draft feature for the ''{0}'' space.  This operation cannot be reversed.\nAre you sure you want
     * to continue?\n\nClick OK to continue.\nClick Cancel to Abort.
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("You are about to activate the Published/Draft feature for the ''{0}'' space.  This operation cannot be reversed.\nAre you sure you want to continue?\n\nClick OK to continue.\nClick Cancel to Abort.")
    @Key("setting_project_draftsupport_activate_confirmation_message")
    String setting_project_draftsupport_activate_confirmation_message(String projectName);

    /**
     * Enter the article ID, e.g. {0}57, of the home article for this space.
     * 
     * @param idPrefix idPrefix to be replaced in template
     * @return String
     */
    @DefaultMessage("Enter the article ID, e.g. {0}57, of the home article for this space.")
    @Key("setting_project_home_entry_description")
    String setting_project_home_entry_description(String idPrefix);

    /**
     * This name cannot be changed and will be used in rapid selector expressions (e.g. {0}32 or ::{0}:bulletin) and in values in form fields.
     * 
     * @param idPrefix idPrefix to be replaced in template
     * @return String
     */
    @DefaultMessage("This name cannot be changed and will be used in rapid selector expressions (e.g. {0}32 or ::{0}:bulletin) and in values in form fields.")
    @Key("setting_project_projectname_description")
    String setting_project_projectname_description(String idPrefix);

    /**
     * Activate {0} Space
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("Activate {0} Space")
    @Key("setting_project_status_activate_project_button_title")
    String setting_project_status_activate_project_button_title(String projectName);

    /**
     * Deactivate {0} Space
     * 
     * @param projectName projectName to be replaced in template
     * @return String
     */
    @DefaultMessage("Deactivate {0} Space")
    @Key("setting_project_status_deactivate_project_button_title")
    String setting_project_status_deactivate_project_button_title(String projectName);

    /**
     * The SOAP servlet implements TeamPage's SOAP interface for authoring and editing articles and other entries. It is mounted at multiple
     * locations, including {0}/rpc{1}. It supports the HTTP POST method only. Note that the Traction Instant Publisher (TIP) uses this
     * interface, and that disabling this servlet will prevent the TIP from being used with this TeamPage server.
     * 
     * @param baseUrl baseUrl to be replaced in template
     * @param pathSuffix pathSuffix to be replaced in template
     * @return String
     */
    @DefaultMessage("The SOAP servlet implements TeamPage''s SOAP interface for authoring and editing articles and other entries. It is mounted at multiple locations, including {0}/rpc{1}. It supports the HTTP POST method only. Note that the Traction Instant Publisher (TIP) uses this interface, and that disabling this servlet will prevent the TIP from being used with this TeamPage server.")
    @Key("setting_server_disable_soap_description")
    String setting_server_disable_soap_description(String baseUrl, String pathSuffix);

    /**
     * The XML-RPC servlet implements TeamPage's XML-RPC interface for authoring and editing articles and other entries. It is mounted at
     * {0}/xmlrpc{1}. Note that this is the interface used by the family of publishing clients for Weblog standards such as blogger,
     * metaWeblog and mt (MoveableType), and that disabling this servlet will prevent those clients from being used with this TeamPage server.
     * 
     * @param baseUrl baseUrl to be replaced in template
     * @param pathSuffix pathSuffix to be replaced in template
     * @return String
     */
    @DefaultMessage("The XML-RPC servlet implements TeamPage''s XML-RPC interface for authoring and editing articles and other entries. It is mounted at {0}/xmlrpc{1}. Note that this is the interface used by the family of publishing clients for Weblog standards such as blogger, metaWeblog and mt (MoveableType), and that disabling this servlet will prevent those clients from being used with this TeamPage server.")
    @Key("setting_server_disable_xmlrpc_description")
    String setting_server_disable_xmlrpc_description(String baseUrl, String pathSuffix);

    /**
     * A TeamPage account has been created for you by {3}.<br><br>Your username is "{0}" and your password is "{1}".
     * 
     * @param username username to be replaced in template
     * @param password password to be replaced in template
     * @param fullName fullName to be replaced in template
     * @param creatorName creatorName to be replaced in template
     * @return String
     */
    @DefaultMessage("A TeamPage account has been created for you by {3}.<br><br>Your username is \"{0}\" and your password is \"{1}\".")
    @Key("setting_server_newaccount_email_confirmation_message_default")
    String setting_server_newaccount_email_confirmation_message_default(String username, String password,
            @Optional String fullName, String creatorName);

    /**
     * This text is used in the email message that is sent to confirm a new user's registration.  Use {0} and {1} for the username and password
     * of the user, respectively. {2} is the new user's fullname, if specified, and {3} is the fullname of the person who created the account.
     * 
     * @param username username to be replaced in template
     * @param password password to be replaced in template
     * @param fullName fullName to be replaced in template
     * @param creatorName creatorName to be replaced in template
     * @return String
     */
    @DefaultMessage("This text is used in the email message that is sent to confirm a new user''s registration.  Use {0} and {1} for the username and password of the user, respectively. {2} is the new user''s fullname, if specified, and {3} is the fullname of the person who created the account.")
    @Key("setting_server_newaccount_email_confirmation_message_textarea_description")
    String setting_server_newaccount_email_confirmation_message_textarea_description(String username,
            String password, String fullName, String creatorName);

    /**
     * {0} via {2}
     * 
     * @param author author to be replaced in template
     * @param authorEmail authorEmail to be replaced in template
     * @param server server to be replaced in template
     * @return String
     */
    @DefaultMessage("{0} via {2}")
    @Key("setting_server_notifier_email_from_friendly_option_authorviaserver_value")
    String setting_server_notifier_email_from_friendly_option_authorviaserver_value(String author,
            @Optional String authorEmail, String server);

    /**
     * The maximum size for incoming requests is {0}.
     * 
     * @param size size to be replaced in template
     * @return String
     */
    @DefaultMessage("The maximum size for incoming requests is {0}.")
    @Key("setting_server_request_size_limit_max_mb_tip")
    String setting_server_request_size_limit_max_mb_tip(String size);

    /**
     * Your username is {0}.
     * 
     * @param username username to be replaced in template
     * @return String
     */
    @DefaultMessage("Your username is {0}.")
    @Key("setting_server_selfreg_email_confirmation_message_default")
    String setting_server_selfreg_email_confirmation_message_default(String username);

    /**
     * This text is used in the email message that is sent to confirm a new user's registration.  Use {0} and {1} for the username and password
     * of the user, respectively.
     * 
     * @param username username to be replaced in template
     * @param password password to be replaced in template
     * @return String
     */
    @DefaultMessage("This text is used in the email message that is sent to confirm a new user''s registration.  Use {0} and {1} for the username and password of the user, respectively.")
    @Key("setting_server_selfreg_email_confirmation_message_textarea_description")
    String setting_server_selfreg_email_confirmation_message_textarea_description(String username, String password);

    /**
     * Please refer to the {0}Traction TeamPage section table documentation{1} for details on how to use JSON to specify the
     * columns for your section table widget.
     * 
     * @param linkOpen linkOpen to be replaced in template
     * @param linkClose linkClose to be replaced in template
     * @return String
     */
    @DefaultMessage("Please refer to the {0}Traction TeamPage section table documentation{1} for details on how to use JSON to specify the columns for your section table widget.")
    @Key("setting_tokenattr_cols_base64_encoded_description")
    String setting_tokenattr_cols_base64_encoded_description(String linkOpen, String linkClose);

    /**
     * This user's TeamPage account is connected with the externally defined account, {0}. TeamPage can retrieve and periodically update the
     * profile picture from that account and apply it to their TeamPage account.
     * 
     * @param accountName accountName to be replaced in template
     * @return String
     */
    @DefaultMessage("This user''s TeamPage account is connected with the externally defined account, {0}. TeamPage can retrieve and periodically update the profile picture from that account and apply it to their TeamPage account.")
    @Key("setting_user_other_ext_profile_picture_allowed_description")
    String setting_user_other_ext_profile_picture_allowed_description(String accountName);

    /**
     * Allow TeamPage to Retrieve and Retain This User's Profile Picture from {0}
     * 
     * @param accountName accountName to be replaced in template
     * @return String
     */
    @DefaultMessage("Allow TeamPage to Retrieve and Retain This User''s Profile Picture from {0}")
    @Key("setting_user_other_ext_profile_picture_allowed_displayname")
    String setting_user_other_ext_profile_picture_allowed_displayname(String accountName);

    /**
     * The credentials for this user account are managed in {0}, not in TeamPage.
     * 
     * @param principal principal to be replaced in template
     * @return String
     */
    @DefaultMessage("The credentials for this user account are managed in {0}, not in TeamPage.")
    @Key("setting_user_password_error_external_security_principal")
    String setting_user_password_error_external_security_principal(String principal);

    /**
     * Your TeamPage account is connected with the externally defined account, {0}. TeamPage can retrieve and periodically update your profile
     * picture from that account and apply it to your TeamPage account.
     * 
     * @param accountName accountName to be replaced in template
     * @return String
     */
    @DefaultMessage("Your TeamPage account is connected with the externally defined account, {0}. TeamPage can retrieve and periodically update your profile picture from that account and apply it to your TeamPage account.")
    @Key("setting_user_self_ext_profile_picture_allowed_description")
    String setting_user_self_ext_profile_picture_allowed_description(String accountName);

    /**
     * The user name "{0}" is unavailable.
     * 
     * @param username username to be replaced in template
     * @return String
     */
    @DefaultMessage("The user name \"{0}\" is unavailable.")
    @Key("setting_user_username_error_message_collision")
    String setting_user_username_error_message_collision(String username);

    /**
     * The user name "{0}" contains one or more invalid characters.
     * 
     * @param username username to be replaced in template
     * @return String
     */
    @DefaultMessage("The user name \"{0}\" contains one or more invalid characters.")
    @Key("setting_user_username_error_message_invalid_characters")
    String setting_user_username_error_message_invalid_characters(String username);

	/**
	 * Translated "The user name \"{0}\" is a special reserved name.".
	 * 
	 * @return translated "The user name \"{0}\" is a special reserved name."
	 */
	@DefaultMessage("The user name \"{0}\" is a special reserved name.")
	@Key("setting_user_username_error_message_reserved")
	String setting_user_username_error_message_reserved(String username);

	/**
	 * Translated "When sending messages from TeamPage via Email, TeamPage
	 * offers email completion for users with access to the Address Book. Make
	 * this field empty to tell TeamPage to ignore Active Directory when
	 * completing email addresses. The {0} will be replaced with the email
	 * address typed into the address field.".
	 * 
	 * @return translated "When sending messages from TeamPage via Email,
	 *         TeamPage offers email completion for users with access to the
	 *         Address Book. Make this field empty to tell TeamPage to ignore
	 *         Active Directory when completing email addresses. The {0} will
	 *         be replaced with the email address typed into the address field."
	 */
	@DefaultMessage("When sending messages from TeamPage via Email, TeamPage offers email completion for users with access to the Address Book.  Make this field empty to tell TeamPage to ignore Active Directory when completing email addresses.  The {0} will be replaced with the email address typed into the address field.")
	@Key("setting_userdirectory_ad_email_search_description")
	String setting_userdirectory_ad_email_search_description(String emailAddressPlaceholder);

	/**
	 * Translated "Several pages in TeamPage provide a Lookup... button that
	 * searches Active Directory for matching groups. This search will be
	 * executed when the lookup button is pressed. The {0} will be replaced
	 * with the search term.".
	 * 
	 * @return translated "Several pages in TeamPage provide a Lookup... button
	 *         that searches Active Directory for matching groups. This search
	 *         will be executed when the lookup button is pressed. The {0} will
	 *         be replaced with the search term."
	 */
	@DefaultMessage("Several pages in TeamPage provide a Lookup... button that searches Active Directory for matching groups.  This search will be executed when the lookup button is pressed.  The {0} will be replaced with the search term.")
	@Key("setting_userdirectory_ad_lookup_group_description")
	String setting_userdirectory_ad_lookup_group_description(String searchTermPlaceholder);

	/**
	 * Translated "Several pages in TeamPage provide a Lookup... button that
	 * searches Active Directory for matching users. This search will be
	 * executed when the lookup button is pressed. The {0} will be replaced
	 * with the search term.".
	 * 
	 * @return translated "Several pages in TeamPage provide a Lookup... button
	 *         that searches Active Directory for matching users. This search
	 *         will be executed when the lookup button is pressed. The {0} will
	 *         be replaced with the search term."
	 */
	@DefaultMessage("Several pages in TeamPage provide a Lookup... button that searches Active Directory for matching users.  This search will be executed when the lookup button is pressed.  The {0} will be replaced with the search term.")
	@Key("setting_userdirectory_ad_lookup_user_description")
	String setting_userdirectory_ad_lookup_user_description(String searchTermPlaceholder);

	/**
	 * Translated "This search will be executed to find the fullname and email
	 * address of a user. It should correspond to any change made to the
	 * Username Attribute. When executed, the {0} will be replaced with the
	 * username.".
	 * 
	 * @return translated "This search will be executed to find the fullname and
	 *         email address of a user. It should correspond to any change made
	 *         to the Username Attribute. When executed, the {0} will be
	 *         replaced with the username."
	 */
	@DefaultMessage("This search will be executed to find the fullname and email address of a user.  It should correspond to any change made to the Username Attribute.  When executed, the {0} will be replaced with the username.")
	@Key("setting_userdirectory_ldap_details_search_description")
	String setting_userdirectory_ldap_details_search_description(String usernamePlaceholder);

	/**
	 * Translated "When sending messages from TeamPage via Email, TeamPage
	 * offers email completion for users with access to the Address Book. Make
	 * this field empty to tell TeamPage to ignore LDAP when completing email
	 * addresses. The {0} will be replaced with the email address typed into
	 * the address field.".
	 * 
	 * @return translated "When sending messages from TeamPage via Email,
	 *         TeamPage offers email completion for users with access to the
	 *         Address Book. Make this field empty to tell TeamPage to ignore
	 *         LDAP when completing email addresses. The {0} will be replaced
	 *         with the email address typed into the address field."
	 */
	@DefaultMessage("When sending messages from TeamPage via Email, TeamPage offers email completion for users with access to the Address Book.  Make this field empty to tell TeamPage to ignore LDAP when completing email addresses.  The {0} will be replaced with the email address typed into the address field.")
	@Key("setting_userdirectory_ldap_email_search_description")
	String setting_userdirectory_ldap_email_search_description(String emailAddressPlaceholder);

	/**
	 * Translated "This search will be executed to find the fully qualified
	 * Distinguished Name of a user so that their password can be verified. It
	 * should correspond to any change made to the Username Attribute. When
	 * executed, the {0} will be replaced with the username.".
	 * 
	 * @return translated "This search will be executed to find the fully
	 *         qualified Distinguished Name of a user so that their password
	 *         can be verified. It should correspond to any change made to the
	 *         Username Attribute. When executed, the {0} will be replaced with
	 *         the username."
	 */
	@DefaultMessage("This search will be executed to find the fully qualified Distinguished Name of a user so that their password can be verified.  It should correspond to any change made to the Username Attribute.  When executed, the {0} will be replaced with the username.")
	@Key("setting_userdirectory_ldap_login_search_description")
	String setting_userdirectory_ldap_login_search_description(String usernamePlaceholder);

	/**
	 * Translated "Several pages in TeamPage provide a Lookup... button that
	 * searches LDAP for matching groups. This search will be executed when the
	 * lookup button is pressed. The {0} will be replaced with the search
	 * term.".
	 * 
	 * @return translated "Several pages in TeamPage provide a Lookup... button
	 *         that searches LDAP for matching groups. This search will be
	 *         executed when the lookup button is pressed. The {0} will be
	 *         replaced with the search term."
	 */
	@DefaultMessage("Several pages in TeamPage provide a Lookup... button that searches LDAP for matching groups.  This search will be executed when the lookup button is pressed.  The {0} will be replaced with the search term.")
	@Key("setting_userdirectory_ldap_lookup_group_description")
	String setting_userdirectory_ldap_lookup_group_description(String searchTermPlaceholder);

	/**
	 * Translated "Several pages in TeamPage provide a Lookup... button that
	 * searches LDAP for matching users. This search will be executed when the
	 * lookup button is pressed. The {0} will be replaced with the search
	 * term.".
	 * 
	 * @return translated "Several pages in TeamPage provide a Lookup... button
	 *         that searches LDAP for matching users. This search will be
	 *         executed when the lookup button is pressed. The {0} will be
	 *         replaced with the search term."
	 */
	@DefaultMessage("Several pages in TeamPage provide a Lookup... button that searches LDAP for matching users.  This search will be executed when the lookup button is pressed.  The {0} will be replaced with the search term.")
	@Key("setting_userdirectory_ldap_lookup_user_description")
	String setting_userdirectory_ldap_lookup_user_description(String searchTermPlaceholder);

	/**
	 * Translated "''{0}'' is not a valid Traction ID.".
	 * 
	 * @return translated "''{0}'' is not a valid Traction ID."
	 */
	@DefaultMessage("''{0}'' is not a valid Traction ID.")
	@Key("settings_tractionid_invalid_id_message")
	String settings_tractionid_invalid_id_message(String tractionId);

	/**
	 * Translated "There was an unexpected error. Unable to share the page {0}.".
	 * 
	 * @return translated "There was an unexpected error. Unable to share the
	 *         page {0}."
	 */
	@DefaultMessage("There was an unexpected error. Unable to share the page {0}.")
	@Key("sew_error_message_bad_proxy")
	String sew_error_message_bad_proxy(String arg0);

	/**
	 * Translated "{0} {1}; by {2}".
	 * 
	 * @return translated "{0} {1}; by {2}"
	 */
	@DefaultMessage("{0} {1}; by {2}")
	@Key("share_folder_portlet_file_details")
	String share_folder_portlet_file_details(String arg0, String arg1,
			String arg2);

	/**
	 * Translated "Shared Files for {0}".
	 * 
	 * @return translated "Shared Files for {0}"
	 */
	@DefaultMessage("Shared Files for {0}")
	@Key("share_folder_portlet_heading_and_link_text")
	String share_folder_portlet_heading_and_link_text(String arg0);

	/**
	 * Translated "Allows you to launch Microsoft Office applications and save
	 * the edited document directly to the TeamPage server, rather than
	 * creating a temporary copy on your desktop. This is only available in
	 * Internet Explorer. To configure your Internet Explorer security settings
	 * to allow this feature, please see {0}.".
	 * 
	 * @return translated "Allows you to launch Microsoft Office applications
	 *         and save the edited document directly to the TeamPage server,
	 *         rather than creating a temporary copy on your desktop. This is
	 *         only available in Internet Explorer. To configure your Internet
	 *         Explorer security settings to allow this feature, please see
	 *         {0}."
	 */
	@DefaultMessage("Allows you to launch Microsoft Office applications and save the edited document directly to the TeamPage server, rather than creating a temporary copy on your desktop. This is only available in Internet Explorer.  To configure your Internet Explorer security settings to allow this feature, please see {0}.")
	@Key("show_modify_file_button_iewin_webdav_selector_description")
	String show_modify_file_button_iewin_webdav_selector_description(String helpLink);

	/**
	 * Translated "This is only available in Internet Explorer. If yes, the
	 * attachments list will show a yellow open folder icon {0} that will open
	 * the web folder. From there, attachments can be edited using WebDAV
	 * enabled applications as if they were files on your computer.".
	 * 
	 * @return translated "This is only available in Internet Explorer. If yes,
	 *         the attachments list will show a yellow open folder icon {0} that
	 *         will open the web folder. From there, attachments can be edited
	 *         using WebDAV enabled applications as if they were files on your
	 *         computer."
	 */
	@DefaultMessage("This is only available in Internet Explorer.  If yes, the attachments list will show a yellow open folder icon {0} that will open the web folder.  From there, attachments can be edited using WebDAV enabled applications as if they were files on your computer.")
	@Key("show_open_folder_for_attachments_description")
	String show_open_folder_for_attachments_description(String openFolderIcon);

	/**
	 * Translated "{0} were made drafts.".
	 * 
	 * @return translated "{0} were made drafts."
	 */
	@DefaultMessage("{0} were made drafts.")
	@Key("shows_summary_multi")
	String shows_summary_multi(String entries);

	/**
	 * Translated "{0} was made a draft.".
	 * 
	 * @return translated "{0} was made a draft."
	 */
	@DefaultMessage("{0} was made a draft.")
	@Key("shows_summary_one")
	String shows_summary_one(String entryName);

	/**
	 * Translated "Made {0} a Draft".
	 * 
	 * @return translated "Made {0} a Draft"
	 */
	@DefaultMessage("Made {0} a Draft")
	@Key("shows_title_multi")
	String shows_title_multi(String entries);

	/**
	 * Translated "Made {0} a Draft".
	 * 
	 * @return translated "Made {0} a Draft"
	 */
	@DefaultMessage("Made {0} a Draft")
	@Key("shows_title_one")
	String shows_title_one(String entryName);

	/**
	 * Translated "You can download or subscribe to this calendar. To
	 * subscribe, right-click on {0}this link{1}, select "Copy Link...", and
	 * then paste the link into your calendar program''s Subscribe input. To
	 * download the data in iCalendar format, just click the link (note that
	 * the data may automatically be imported into your calendar program if you
	 * do this).".
	 * 
	 * @return translated "You can download or subscribe to this calendar. To
	 *         subscribe, right-click on {0}this link{1}, select "Copy
	 *         Link...", and then paste the link into your calendar program''s
	 *         Subscribe input. To download the data in iCalendar format, just
	 *         click the link (note that the data may automatically be imported
	 *         into your calendar program if you do this)."
	 */
	@DefaultMessage("You can download or subscribe to this calendar. To subscribe, right-click on {0}this link{1}, select \"Copy Link...\", and then paste the link into your calendar program''s Subscribe input. To download the data in iCalendar format, just click the link (note that the data may automatically be imported into your calendar program if you do this).")
	@Key("sidebox_calendar_subscription_message")
	String sidebox_calendar_subscription_message(String linkStartMarkup, String linkEndMarkup);

	/**
	 * Translated "To subscribe to this calendar in Outlook, {0}click here{2}.
	 * If you wish to use another program that supports iCal URLs, paste {1}this
	 * URL{2} into your calendar program.".
	 * 
	 * @return translated "To subscribe to this calendar in Outlook, {0}click
	 *         here{2}. If you wish to use another program that supports iCal
	 *         URLs, paste {1}this URL{2} into your calendar program."
	 */
	@DefaultMessage("To subscribe to this calendar in Outlook, {0}click here{2}. If you wish to use another program that supports iCal URLs, paste {1}this URL{2} into your calendar program.")
	@Key("sidebox_calendar_subscription_message_windows")
	String sidebox_calendar_subscription_message_windows(String outlookLinkStartMarkup,
			String urlLinkStartMarkup, String linkEndMarkup);

	/**
	 * Translated "Priority {0}".
	 * 
	 * @return translated "Priority {0}"
	 */
	@DefaultMessage("Priority {0}")
	@Key("sidebox_tasklist_filters_link_text_priority")
	String sidebox_tasklist_filters_link_text_priority(String priority);

	/**
	 * Translated "{0} has {1} tasks.".
	 * 
	 * @return translated "{0} has {1} tasks."
	 */
	@DefaultMessage("{0} has {1} tasks.")
	@Key("sidebox_tasks_summary_milestone_no_estimate")
	String sidebox_tasks_summary_milestone_no_estimate(String milestoneName, String taskCount);

	/**
	 * Translated "{0} tasks {1} with no project.".
	 * 
	 * @return translated "{0} tasks {1} with no project."
	 */
	@DefaultMessage("{0} tasks {1} with no project.")
	@Key("sidebox_tasks_summary_no_project")
	String sidebox_tasks_summary_no_project(String taskCount, String arg1);

	/**
	 * Translated "{0} open tasks, {1} remaining.".
	 * 
	 * @return translated "{0} open tasks, {1} remaining."
	 */
	@DefaultMessage("{0} open tasks, {1} remaining.")
	@Key("sidebox_tasks_summary_open")
	String sidebox_tasks_summary_open(String taskCount, String remainingEstimate);

	/**
	 * Translated "{0} open tasks, {2} remaining for {1}.".
	 * 
	 * @return translated "{0} open tasks, {2} remaining for {1}."
	 */
	@DefaultMessage("{0} open tasks, {2} remaining for {1}.")
	@Key("sidebox_tasks_summary_open_for_user")
	String sidebox_tasks_summary_open_for_user(String taskCount, String userName,
			String remainingEstimate);

	/**
	 * Translated "{0} open task, {2} remaining for {1}.".
	 * 
	 * @return translated "{0} open task, {2} remaining for {1}."
	 */
	@DefaultMessage("{0} open task, {2} remaining for {1}.")
	@Key("sidebox_tasks_summary_open_for_user_single")
	String sidebox_tasks_summary_open_for_user_single(String taskCount, String userName,
			String remainingEstimate);

	/**
	 * Translated "{0} open tasks, {1} remaining for you.".
	 * 
	 * @return translated "{0} open tasks, {1} remaining for you."
	 */
	@DefaultMessage("{0} open tasks, {1} remaining for you.")
	@Key("sidebox_tasks_summary_open_for_you")
	String sidebox_tasks_summary_open_for_you(String taskCount, String remainingEstimate);

	/**
	 * Translated "{0} open task, {1} remaining for you.".
	 * 
	 * @return translated "{0} open task, {1} remaining for you."
	 */
	@DefaultMessage("{0} open task, {1} remaining for you.")
	@Key("sidebox_tasks_summary_open_for_you_single")
	String sidebox_tasks_summary_open_for_you_single(String taskCount, String remainingEstimate);

	/**
	 * Translated "{0} open task, {1} remaining.".
	 * 
	 * @return translated "{0} open task, {1} remaining."
	 */
	@DefaultMessage("{0} open task, {1} remaining.")
	@Key("sidebox_tasks_summary_open_single")
	String sidebox_tasks_summary_open_single(String taskCount, String remainingEstimate);

	/**
	 * Translated "Spent {0} hours ({1}) of an estimated {2} ({3}) ({4}%)".
	 * 
	 * @return translated "Spent {0} hours ({1}) of an estimated {2} ({3})
	 *         ({4}%)"
	 */
	@DefaultMessage("Spent {0} hours ({1}) of an estimated {2} ({3}) ({4}%)")
	@Key("sidebox_tasks_summary_time_title_print_format")
	String sidebox_tasks_summary_time_title_print_format(String arg0,
			String arg1, String arg2, String arg3, String arg4);

	/**
	 * Translated "{0} tasks, totalling {1}.".
	 * 
	 * @return translated "{0} tasks, totalling {1}."
	 */
	@DefaultMessage("{0} tasks, totalling {1}.")
	@Key("sidebox_tasks_summary_total")
	String sidebox_tasks_summary_total(String taskCount, String totalEstimate);

	/**
	 * Translated "{0} tasks, {2} total for {1}.".
	 * 
	 * @return translated "{0} tasks, {2} total for {1}."
	 */
	@DefaultMessage("{0} tasks, {2} total for {1}.")
	@Key("sidebox_tasks_summary_total_for_user")
	String sidebox_tasks_summary_total_for_user(String taskCount, String userName,
			String totalEstimate);

	/**
	 * Translated "{0} task, {2} total for {1}.".
	 * 
	 * @return translated "{0} task, {2} total for {1}."
	 */
	@DefaultMessage("{0} task, {2} total for {1}.")
	@Key("sidebox_tasks_summary_total_for_user_single")
	String sidebox_tasks_summary_total_for_user_single(String taskCount,
			String userName, String totalEstimate);

	/**
	 * Translated "{0} tasks, totalling {1}.".
	 * 
	 * @return translated "{0} tasks, totalling {1}."
	 */
	@DefaultMessage("{0} tasks, totalling {1}.")
	@Key("sidebox_tasks_summary_total_for_you")
	String sidebox_tasks_summary_total_for_you(String taskCount, String totalEstimate);

	/**
	 * Translated "{0} task, {1}.".
	 * 
	 * @return translated "{0} task, {1}."
	 */
	@DefaultMessage("{0} task, {1}.")
	@Key("sidebox_tasks_summary_total_for_you_single")
	String sidebox_tasks_summary_total_for_you_single(String taskCount, String totalEstimate);

	/**
	 * Translated "{0} task, totalling {1}.".
	 * 
	 * @return translated "{0} task, totalling {1}."
	 */
	@DefaultMessage("{0} task, totalling {1}.")
	@Key("sidebox_tasks_summary_total_single")
	String sidebox_tasks_summary_total_single(String taskCount, String totalEstimate);

	/**
	 * Translated "{0} unassigned tasks.".
	 * 
	 * @return translated "{0} unassigned tasks."
	 */
	@DefaultMessage("{0} unassigned tasks.")
	@Key("sidebox_tasks_summary_unassigned_no_estimate")
	String sidebox_tasks_summary_unassigned_no_estimate(String taskCount);

	/**
	 * Translated "{0} has {1} tasks.".
	 * 
	 * @return translated "{0} has {1} tasks."
	 */
	@DefaultMessage("{0} has {1} tasks.")
	@Key("sidebox_tasks_summary_user_no_estimate")
	String sidebox_tasks_summary_user_no_estimate(String userName, String taskCount);

	/**
	 * Translated "You are currently reading TeamPage as a Visitor. If you have
	 * an account on this TeamPage server, please {0}click here{1} to sign in.".
	 * 
	 * @return translated "You are currently reading TeamPage as a Visitor. If
	 *         you have an account on this TeamPage server, please {0}click
	 *         here{1} to sign in."
	 */
	@DefaultMessage("You are currently reading TeamPage as a Visitor.  If you have an account on this TeamPage server, please {0}click here{1} to sign in.")
	@Key("singleentry_emptymessage_visitor")
	String singleentry_emptymessage_visitor(String linkStartMarkup, String linkEndMarkup);

	/**
	 * Translated "Show results from {0} through today.".
	 * 
	 * @return translated "Show results from {0} through today."
	 */
	@DefaultMessage("Show results from {0} through today.")
	@Key("slice_range_description")
	String slice_range_description(String startDate);

	/**
	 * Translated "Please test your SMTP configuration from the {0}Server
	 * Settings | Email{1} page.".
	 * 
	 * @return translated "Please test your SMTP configuration from the
	 *         {0}Server Settings | Email{1} page."
	 */
	@DefaultMessage("Please test your SMTP configuration from the {0}Server Settings | Email{1} page.")
	@Key("smtp_generic_configuration_error_fix_configuration_link")
	String smtp_generic_configuration_error_fix_configuration_link(
			String linkStartMarkup, String linkEndMarkup);

	/**
	 * Translated "Sorry, but there was an unexpected error while attempting
	 * to send this email message ({0}).".
	 * 
	 * @return translated "Sorry, but there was an unexpected error while
	 *         attempting to send this email message ({0})."
	 */
	@DefaultMessage("Sorry, but there was an unexpected error while attempting to send this email message ({0}).")
	@Key("smtp_generic_configuration_error_message")
	String smtp_generic_configuration_error_message(String errorMessage);

	/**
	 * Translated "Attempt to start digest processing at {0} failed.".
	 * 
	 * @return translated "Attempt to start digest processing at {0} failed."
	 */
	@DefaultMessage("Attempt to start digest processing at {0} failed.")
	@Key("ssetup_email_send_digest_now_error_message")
	String ssetup_email_send_digest_now_error_message(String arg0);

	/**
	 * Translated "Successfully started digest processing at {0}.".
	 * 
	 * @return translated "Successfully started digest processing at {0}."
	 */
	@DefaultMessage("Successfully started digest processing at {0}.")
	@Key("ssetup_email_send_digest_now_success_message")
	String ssetup_email_send_digest_now_success_message(String arg0);

	/**
	 * Translated "The address of the server mailbox is {0}.  Messages sent to
	 * that address will be read and posted to the appropriate space
	 * according to custom and standard mail routing rules.".
	 * 
	 * @return translated "The address of the server mailbox is {0}.  Messages
	 *         sent to that address will be read and posted to the appropriate
	 *         space according to custom and standard mail routing
	 *         rules."
	 */
	@DefaultMessage("The address of the server mailbox is {0}.  Messages sent to that address will be read and posted to the appropriate space according to custom and standard mail routing rules.")
	@Key("ssetup_email_servermailbox_status_message_set_and_enabled")
	String ssetup_email_servermailbox_status_message_set_and_enabled(
			String mailboxAddress);

	/**
	 * Translated "The address of the server mailbox is {0}, but server
	 * mailbox reading is disabled.".
	 * 
	 * @return translated "The address of the server mailbox is {0}, but
	 *         server mailbox reading is disabled."
	 */
	@DefaultMessage("The address of the server mailbox is {0}, but server mailbox reading is disabled.")
	@Key("ssetup_email_servermailbox_status_message_set_and_mailbox_disabled")
	String ssetup_email_servermailbox_status_message_set_and_mailbox_disabled(
			String mailboxAddress);

	/**
	 * Translated "The address of the server mailbox is {0}, but mail reading
	 * is disabled for this server, as well as for the server
	 * mailbox.".
	 * 
	 * @return translated "The address of the server mailbox is {0}, but mail
	 *         reading is disabled for this server, as well as for the server
	 *         mailbox."
	 */
	@DefaultMessage("The address of the server mailbox is {0}, but mail reading is disabled for this server, as well as for the server mailbox.")
	@Key("ssetup_email_servermailbox_status_message_set_and_server_and_mailbox_disabled")
	String ssetup_email_servermailbox_status_message_set_and_server_and_mailbox_disabled(
			String mailboxAddress);

	/**
	 * Translated "The address of the server mailbox is {0}, but mail reading
	 * is disabled for this server.".
	 * 
	 * @return translated "The address of the server mailbox is {0}, but mail
	 *         reading is disabled for this server."
	 */
	@DefaultMessage("The address of the server mailbox is {0}, but mail reading is disabled for this server.")
	@Key("ssetup_email_servermailbox_status_message_set_and_server_disabled")
	String ssetup_email_servermailbox_status_message_set_and_server_disabled(
			String mailboxAddress);

	/**
	 * Translated "The name for the front page. If left blank, the localized
	 * resource that corresponds to {0} will be used.".
	 * 
	 * @return translated "The name for the front page. If left blank, the
	 *         localized resource that corresponds to {0} will be used."
	 */
	@DefaultMessage("The name for the front page.  If left blank, the localized resource that corresponds to {0} will be used.")
	@Key("ssetup_frontpage_frontpage_name_textbox_description")
	String ssetup_frontpage_frontpage_name_textbox_description(String resourceName);

	/**
	 * Translated "The title that is used as the HTML title, typically shown
	 * as the browser window title, for the front page. If left blank, the
	 * localized resource that corresponds to {0} will be used.".
	 * 
	 * @return translated "The title that is used as the HTML title, typically
	 *         shown as the browser window title, for the front page. If left
	 *         blank, the localized resource that corresponds to {0} will be
	 *         used."
	 */
	@DefaultMessage("The title that is used as the HTML title, typically shown as the browser window title, for the front page.  If left blank, the localized resource that corresponds to {0} will be used.")
	@Key("ssetup_frontpage_frontpage_title_textbox_description")
	String ssetup_frontpage_frontpage_title_textbox_description(String resourceName);

	/**
	 * Translated "You can still <a href="{0}" {1}>access it by clicking
	 * here</a>.".
	 * 
	 * @return translated "You can still <a href="{0}" {1}>access it by
	 *         clicking here</a>."
	 */
	@DefaultMessage("You can still <a href=\"{0}\" {1}>access it by clicking here</a>.")
	@Key("ssetup_frontpage_old_frontpage_still_accessible_messsage")
	String ssetup_frontpage_old_frontpage_still_accessible_messsage(
			String oldFrontPageUrl, String anchorAttributes);

	/**
	 * Translated "This copyright notice will appear at the bottom of each
	 * page. The '{0}' symbol will be replaced with the current date (e.g.
	 * {0}), or use the '{1}' symbol to display for a date range starting with
	 * the first article in your journal (e.g. {1}).".
	 * 
	 * @return translated "This copyright notice will appear at the bottom of
	 *         each page. The '{0}' symbol will be replaced with the current
	 *         date (e.g. {0}), or use the '{1}' symbol to display for a date
	 *         range starting with the first article in your journal (e.g.
	 *         {1})."
	 */
	@DefaultMessage("This copyright notice will appear at the bottom of each page.  The '{0}' symbol will be replaced with the current date (e.g. {0}), or use the '{1}' symbol to display for a date range starting with the first article in your journal (e.g. {1}).")
	@Key("ssetup_general_copyright_notice_description")
	String ssetup_general_copyright_notice_description(String currentDateSymbol, String dateRangeSymbol);

	/**
	 * Translated "Once the server has restarted, {0}you can click here to see
	 * progress.{1}".
	 * 
	 * @return translated "Once the server has restarted, {0}you can click here
	 *         to see progress.{1}"
	 */
	@DefaultMessage("Once the server has restarted, {0}you can click here to see progress.{1}")
	@Key("ssetup_general_migrating_to_webdav_message2")
	String ssetup_general_migrating_to_webdav_message2(String linkStartMarkup, String linkEndMarkup);

	/**
	 * Translated "Are you sure you want to restart {0} on {1}?".
	 * 
	 * @return translated "Are you sure you want to restart {0} on {1}?"
	 */
	@DefaultMessage("Are you sure you want to restart {0} on {1}?")
	@Key("ssetup_general_restart_confirmation_message")
	String ssetup_general_restart_confirmation_message(String arg0, String arg1);

	/**
	 * Translated "Are you sure you want to shut down {0} on {1}?".
	 * 
	 * @return translated "Are you sure you want to shut down {0} on {1}?"
	 */
	@DefaultMessage("Are you sure you want to shut down {0} on {1}?")
	@Key("ssetup_general_shutdown_confirmation_message")
	String ssetup_general_shutdown_confirmation_message(String arg0,
			String arg1);

	/**
	 * Translated "Specify a private key used for {0}SSL/TLS encrypted
	 * connections to this server{1}, or manage the certificates used to make
	 * secure connections to remote hosts.".
	 * 
	 * @return translated "Specify a private key used for {0}SSL/TLS encrypted
	 *         connections to this server{1}, or manage the certificates used to
	 *         make secure connections to remote hosts."
	 */
	@DefaultMessage("Specify a private key used for {0}SSL/TLS encrypted connections to this server{1}, or manage the certificates used to make secure connections to remote hosts.")
	@Key("ssetup_general_trust_store_manager_description")
	String ssetup_general_trust_store_manager_description(String linkStartMarkup,
			String linkEndMarkup);

	/**
	 * Translated "There is no file at that location ({0}).".
	 * 
	 * @return translated "There is no file at that location ({0})."
	 */
	@DefaultMessage("There is no file at that location ({0}).")
	@Key("ssetup_license_no_file_at_that_location_message")
	String ssetup_license_no_file_at_that_location_message(String arg0);

	/**
	 * Translated "This TeamPage license has expired. Please create a new
	 * Support Request on the {0}TeamPage support server{1} to request a new
	 * license.".
	 * 
	 * @return translated "This TeamPage license has expired. Please create a
	 *         new Support Request on the {0}TeamPage support server{1} to
	 *         request a new license."
	 */
	@DefaultMessage("This TeamPage license has expired. Please create a new Support Request on the {0}TeamPage support server{1} to request a new license.")
	@Key("ssetup_license_status_message_expired")
	String ssetup_license_status_message_expired(String arg0, String arg1);

	/**
	 * Translated "If the information for this license (see below) is out of
	 * date and you would like to update it, or you would like another license
	 * with different terms or features, please create a new Support Request on
	 * the {0}TeamPage support server{1}.".
	 * 
	 * @return translated "If the information for this license (see below) is
	 *         out of date and you would like to update it, or you would like
	 *         another license with different terms or features, please create a
	 *         new Support Request on the {0}TeamPage support server{1}."
	 */
	@DefaultMessage("If the information for this license (see below) is out of date and you would like to update it, or you would like another license with different terms or features, please create a new Support Request on the {0}TeamPage support server{1}.")
	@Key("ssetup_license_status_message_ok_update_custom")
	String ssetup_license_status_message_ok_update_custom(String arg0,
			String arg1);

	/**
	 * Translated "If the information for this license (see below) is out of
	 * date and you would like to update it, or you are ready to purchase a
	 * normal license, please create a new Support Request on the {0}TeamPage
	 * support server{1}.".
	 * 
	 * @return translated "If the information for this license (see below) is
	 *         out of date and you would like to update it, or you are ready to
	 *         purchase a normal license, please create a new Support Request on
	 *         the {0}TeamPage support server{1}."
	 */
	@DefaultMessage("If the information for this license (see below) is out of date and you would like to update it, or you are ready to purchase a normal license, please create a new Support Request on the {0}TeamPage support server{1}.")
	@Key("ssetup_license_status_message_ok_update_eval")
	String ssetup_license_status_message_ok_update_eval(String arg0,
			String arg1);

	/**
	 * Translated "If the information for this license (see below) is out of
	 * date, the owner can {0}update their profile{1} on the {2}TeamPage
	 * support server{3} and then {4}download an updated license
	 * file{5}.".
	 * 
	 * @return translated "If the information for this license (see below) is
	 *         out of date, the owner can {0}update their profile{1} on the
	 *         {2}TeamPage support server{3} and then {4}download an updated
	 *         license file{5}."
	 */
	@DefaultMessage("If the information for this license (see below) is out of date, the owner can {0}update their profile{1} on the {2}TeamPage support server{3} and then {4}download an updated license file{5}.")
	@Key("ssetup_license_status_message_ok_update_free5")
	String ssetup_license_status_message_ok_update_free5(String arg0,
			String arg1, String arg2, String arg3, String arg4, String arg5);

	/**
	 * Translated "Unable to use {0}. Please see the log file for more
	 * information.".
	 * 
	 * @return translated "Unable to use {0}. Please see the log file for more
	 *         information."
	 */
	@DefaultMessage("Unable to use {0}. Please see the log file for more information.")
	@Key("ssetup_network_httpd_port_error_message_socket")
	String ssetup_network_httpd_port_error_message_socket(String port);

	/**
	 * Translated "{0} is an invalid bind address".
	 * 
	 * @return translated "{0} is an invalid bind address"
	 */
	@DefaultMessage("{0} is an invalid bind address")
	@Key("ssetup_network_invalid_bind_address_message")
	String ssetup_network_invalid_bind_address_message(String bindAddress);

	/**
	 * Translated "Sorry, but {0} is not a valid address.".
	 * 
	 * @return translated "Sorry, but {0} is not a valid address."
	 */
	@DefaultMessage("Sorry, but {0} is not a valid address.")
	@Key("ssetup_network_invalid_ip_address_message")
	String ssetup_network_invalid_ip_address_message(String address);

	/**
	 * Translated "Removed {0} revoked certificates.".
	 * 
	 * @return translated "Removed {0} revoked certificates."
	 */
	@DefaultMessage("Removed {0} revoked certificates.")
	@Key("ssetup_network_removed_multiple_revoked_certificates_message")
	String ssetup_network_removed_multiple_revoked_certificates_message(
			String count);

	/**
	 * Translated "Removed {0} revoked certificate.".
	 * 
	 * @return translated "Removed {0} revoked certificate."
	 */
	@DefaultMessage("Removed {0} revoked certificate.")
	@Key("ssetup_network_removed_single_revoked_certificate_message")
	String ssetup_network_removed_single_revoked_certificate_message(
			String count);

	/**
	 * Translated "The IP address you are working from, {0}, is not in the
	 * access list. Therefore, access control is being disabled so you do not
	 * shut yourself out. If you wish to enable access control, you must add
	 * your current host to the access list.".
	 * 
	 * @return translated "The IP address you are working from, {0}, is not in
	 *         the access list. Therefore, access control is being disabled so
	 *         you do not shut yourself out. If you wish to enable access
	 *         control, you must add your current host to the access list."
	 */
	@DefaultMessage("The IP address you are working from, {0}, is not in the access list.  Therefore, access control is being disabled so you do not shut yourself out. If you wish to enable access control, you must add your current host to the access list.")
	@Key("ssetup_network_secure_access_list_must_include_current_ip_address_message")
	String ssetup_network_secure_access_list_must_include_current_ip_address_message(
			String ipAddress);

	/**
	 * Translated "Security level set to <b>{0}</b>. Please shut down and
	 * restart the server.".
	 * 
	 * @return translated "Security level set to <b>{0}</b>. Please shut down
	 *         and restart the server."
	 */
	@DefaultMessage("Security level set to <b>{0}</b>.  Please shut down and restart the server.")
	@Key("ssetup_network_security_level_changed_message")
	String ssetup_network_security_level_changed_message(String securityLevel);

	/**
	 * Translated "NOTE: This server has also been configured via the {0} file
	 * to run on port {1} with {2}.".
	 * 
	 * @return translated "NOTE: This server has also been configured via the
	 *         {0} file to run on port {1} with {2}."
	 */
	@DefaultMessage("NOTE: This server has also been configured via the {0} file to run on port {1} with {2}.")
	@Key("ssetup_network_server_configuration_no_bind_note")
	String ssetup_network_server_configuration_no_bind_note(String configFileName,
			String port, String arg2);

	/**
	 * Translated "NOTE: This server has also been configured via the {0} file
	 * to run on port {1} with {2} bound to {3}.".
	 * 
	 * @return translated "NOTE: This server has also been configured via the
	 *         {0} file to run on port {1} with {2} bound to {3}."
	 */
	@DefaultMessage("NOTE: This server has also been configured via the {0} file to run on port {1} with {2} bound to {3}.")
	@Key("ssetup_network_server_configuration_note")
	String ssetup_network_server_configuration_note(String configFileName, String port,
			String arg2, String bindAddress);

	/**
	 * Translated "Upgrade verification ({0} errors).".
	 * 
	 * @return translated "Upgrade verification ({0} errors)."
	 */
	@DefaultMessage("Upgrade verification ({0} errors).")
	@Key("ssetup_people_acl_conversion_upgrade_verification_message")
	String ssetup_people_acl_conversion_upgrade_verification_message(
			String errorCount);

	/**
	 * Translated "{0} active user accounts".
	 * 
	 * @return translated "{0} active user accounts"
	 */
	@DefaultMessage("{0} active user accounts")
	@Key("ssetup_people_active_accounts_count_unlimited")
	String ssetup_people_active_accounts_count_unlimited(String userCount);

	/**
	 * Translated "{0} out of {1} user accounts used.".
	 * 
	 * @return translated "{0} out of {1} user accounts used."
	 */
	@DefaultMessage("{0} out of {1} user accounts used.")
	@Key("ssetup_people_active_accounts_count_with_limit")
	String ssetup_people_active_accounts_count_with_limit(String arg0,
			String arg1);

	/**
	 * Translated "Please configure and test your SMTP configuration on the
	 * {0}Server Settings | Email | Outgoing (SMTP) tab{1}, and your
	 * {2}Outgoing Email "From" Address on the Server Settings | Email |
	 * Digest tab{3}.".
	 * 
	 * @return translated "Please configure and test your SMTP configuration on
	 *         the {0}Server Settings | Email | Outgoing (SMTP) tab{1}, and
	 *         your {2}Outgoing Email "From" Address on the Server Settings |
	 *         Email | Digest tab{3}."
	 */
	@DefaultMessage("Please configure and test your SMTP configuration on the {0}Server Settings | Email | Outgoing (SMTP) tab{1}, and your {2}Outgoing Email \"From\" Address on the Server Settings | Email | Digest tab{3}.")
	@Key("ssetup_people_configure_mail_sending_message")
	String ssetup_people_configure_mail_sending_message(String smtpLinkStartMarkup,
			String smtpLinkEndMarkup, String fromAddressLinkStartMarkup, String fromAddressLinkEndMarkup);

	/**
	 * Translated "The account was created successfully but the welcome
	 * message could not be sent to {0}. Please check the email address, your
	 * server''s SMTP configuration, and the Outgoing Email "From"
	 * Address setting.".
	 * 
	 * @return translated "The account was created successfully but the welcome
	 *         message could not be sent to {0}. Please check the email address,
	 *         your server''s SMTP configuration, and the Outgoing Email "From"
	 *         Address setting."
	 */
	@DefaultMessage("The account was created successfully but the welcome message could not be sent to {0}. Please check the email address, your server''s SMTP configuration, and the Outgoing Email \"From\" Address setting.")
	@Key("ssetup_people_newuser_welcome_message_generic_error")
	String ssetup_people_newuser_welcome_message_generic_error(String emailAddress);

	/**
	 * Translated "A user account with the name "{0}" already exists.".
	 * 
	 * @return translated "A user account with the name "{0}" already
	 *         exists."
	 */
	@DefaultMessage("A user account with the name \"{0}\" already exists.")
	@Key("ssetup_people_user_name_already_exists_message")
	String ssetup_people_user_name_already_exists_message(String userName);

	/**
	 * Translated "User name "{0}" is not valid.".
	 * 
	 * @return translated "User name "{0}" is not valid."
	 */
	@DefaultMessage("User name \"{0}\" is not valid.")
	@Key("ssetup_people_user_name_invalid_message")
	String ssetup_people_user_name_invalid_message(String userName);

	/**
	 * Translated "{0} deleted".
	 * 
	 * @return translated "{0} deleted"
	 */
	@DefaultMessage("{0} deleted")
	@Key("ssetup_plugin_confirmation_message_deleted")
	String ssetup_plugin_confirmation_message_deleted(String pluginName);

	/**
	 * Translated "{0} successfully uninstalled.".
	 * 
	 * @return translated "{0} successfully uninstalled."
	 */
	@DefaultMessage("{0} successfully uninstalled.")
	@Key("ssetup_plugin_confirmation_message_uninstalled")
	String ssetup_plugin_confirmation_message_uninstalled(String pluginName);

	/**
	 * Translated "Not compatible since {0}".
	 * 
	 * @return translated "Not compatible since {0}"
	 */
	@DefaultMessage("Not compatible since {0}")
	@Key("ssetup_plugin_error_message_plugin_too_old")
	String ssetup_plugin_error_message_plugin_too_old(String version);

	/**
	 * Translated "Requires upgrade to {0}".
	 * 
	 * @return translated "Requires upgrade to {0}"
	 */
	@DefaultMessage("Requires upgrade to {0}")
	@Key("ssetup_plugin_error_message_traction_too_old")
	String ssetup_plugin_error_message_traction_too_old(String version);

	/**
	 * Translated "Sorry, but a plugin named {0} could not be found and was
	 * not removed.".
	 * 
	 * @return translated "Sorry, but a plugin named {0} could not be found and
	 *         was not removed."
	 */
	@DefaultMessage("Sorry, but a plugin named {0} could not be found and was not removed.")
	@Key("ssetup_plugin_error_message_uninstall_no_such_plugin")
	String ssetup_plugin_error_message_uninstall_no_such_plugin(String pluginName);

	/**
	 * Translated "Are you sure you want to permanently uninstall the
	 * "{0}" plugin?".
	 * 
	 * @return translated "Are you sure you want to permanently uninstall the
	 *         "{0}" plugin?"
	 */
	@DefaultMessage("Are you sure you want to permanently uninstall the \"{0}\" plugin?")
	@Key("ssetup_plugins_uninstall_plugin_confirmation_message")
	String ssetup_plugins_uninstall_plugin_confirmation_message(String pluginName);

	/**
	 * Translated "{0} active".
	 * 
	 * @return translated "{0} active"
	 */
	@DefaultMessage("{0} active")
	@Key("ssetup_projects_active_projects_count_unlimited")
	String ssetup_projects_active_projects_count_unlimited(String projectCount);

	/**
	 * Translated "{0} / {1} used".
	 * 
	 * @return translated "{0} / {1} used"
	 */
	@DefaultMessage("{0} / {1} used")
	@Key("ssetup_projects_active_projects_count_with_limit")
	String ssetup_projects_active_projects_count_with_limit(String arg0,
			String arg1);

	/**
	 * Are you sure you want to delete the '{0}' space template?
	 */
	@DefaultMessage("Are you sure you want to delete the ''{0}'' space template?")
	@Key("ssetup_projects_delete_template_confirmation_message")
	String ssetup_projects_delete_template_confirmation_message(String templateName);

	/**
	 * "{0}" is not valid space name.
	 */
	@DefaultMessage("\"{0}\" is not valid space name.")
	@Key("ssetup_projects_invalid_project_name_message")
	String ssetup_projects_invalid_project_name_message(String spaceName);

	/**
	 * A space with the name "{0}" already exists.
	 */
	@DefaultMessage("A space with the name \"{0}\" already exists.")
	@Key("ssetup_projects_project_already_exists_message")
	String ssetup_projects_project_already_exists_message(String spaceName);

	/**
	 * This template was automatically generated from the {0} space.
	 */
	@DefaultMessage("This template was automatically generated from the {0} space.")
	@Key("ssetup_projects_templates_new_template_from_project_description")
	String ssetup_projects_templates_new_template_from_project_description(String spaceName);

	/**
	 * {0} Template
	 */
	@DefaultMessage("{0} Template")
	@Key("ssetup_projects_templates_new_template_from_project_displayname")
	String ssetup_projects_templates_new_template_from_project_displayname(String spaceName);

	/**
	 * moved {0} to {1}
	 */
	@DefaultMessage("moved {0} to {1}")
	@Key("ssetup_serverfiles_moved_file_message")
	String ssetup_serverfiles_moved_file_message(String oldName, String newName);

	/**
	 * {0}Failed{1} to trigger client reload of static resources.
	 */
	@DefaultMessage("{0}Failed{1} to trigger client reload of static resources.")
	@Key("ssetup_serverfiles_trigger_client_reload_failure_message")
	String ssetup_serverfiles_trigger_client_reload_failure_message(String beginTag, String endTag);

	/**
	 * Unable to use log named {0}
	 */
	@DefaultMessage("Unable to use log named {0}")
	@Key("ssetup_serverfiles_unable_to_use_log_message")
	String ssetup_serverfiles_unable_to_use_log_message(String logName);

	/**
	 * The Start Page is the default view that is displayed when you access TeamPage.  The view is described using a Rapid Selector expression.  A specific TeamPage article can be used as the Start Page by entering the Traction ID of the article.  See the {0} for more information on Rapid Selector expressions.
	 */
	@DefaultMessage("The Start Page is the default view that is displayed when you access TeamPage.  The view is described using a Rapid Selector expression.  A specific TeamPage article can be used as the Start Page by entering the Traction ID of the article.  See the {0} for more information on Rapid Selector expressions.")
	@Key("startpage_textbox_description")
	String startpage_textbox_description(String helpLink);

	/**
	 * {0} was added to your worklist by {1}.
	 */
	@DefaultMessage("{0} was added to your worklist by {1}.")
	@Key("status_message_admin_worklist_add")
	String status_message_admin_worklist_add(String entryLink, String userName);

	/**
	 * {0} was removed from your worklist by {1}.
	 */
	@DefaultMessage("{0} was removed from your worklist by {1}.")
	@Key("status_message_admin_worklist_remove")
	String status_message_admin_worklist_remove(String entryLink, String userName);

	/**
	 * {0} was added to your worklist.
	 */
	@DefaultMessage("{0} was added to your worklist.")
	@Key("status_message_my_worklist_add")
	String status_message_my_worklist_add(String entryLink);

	/**
	 * {0} was removed from your worklist.
	 */
	@DefaultMessage("{0} was removed from your worklist.")
	@Key("status_message_my_worklist_remove")
	String status_message_my_worklist_remove(String entryLink);

	/**
	 * {0} was added to the worklist for {1}.
	 */
	@DefaultMessage("{0} was added to the worklist for {1}.")
	@Key("status_message_other_worklist_add")
	String status_message_other_worklist_add(String entryLink, String userName);

	/**
	 * {0} was removed from the worklist for {1}.
	 */
	@DefaultMessage("{0} was removed from the worklist for {1}.")
	@Key("status_message_other_worklist_remove")
	String status_message_other_worklist_remove(String entryLink, String userName);

	/**
	 * You posted {0} but it will not appear in this list.
	 */
	@DefaultMessage("You posted {0} but it will not appear in this list.")
	@Key("status_message_submit_confirmation_list_mismatch")
	String status_message_submit_confirmation_list_mismatch(String entryLink);

	/**
	 * Status change records may only change the status of entries that are in the space in which the record is being posted.  The destination space being set is {0} but the existing targets are in the {1} space.
	 */
	@DefaultMessage("Status change records may only change the status of entries that are in the space in which the record is being posted.  The destination space being set is {0} but the existing targets are in the {1} space.")
	@Key("statuschange_error_message_different_project_post")
	String statuschange_error_message_different_project_post(String destinationSpace, String targetSpace);

	/**
	 * Status change records may only change the status of entries that are in the space in which the record is being posted.  The destination space is {0} but this target is in the {1} space.
	 */
	@DefaultMessage("Status change records may only change the status of entries that are in the space in which the record is being posted.  The destination space is {0} but this target is in the {1} space.")
	@Key("statuschange_error_message_different_project_target")
	String statuschange_error_message_different_project_target(String destinationSpace, String targetSpace);

	/**
	 * Sticky Search {0} {1}
	 */
	@DefaultMessage("Sticky Search {0} {1}")
	@Key("sticky_search_message")
	String sticky_search_message(String searchStatus, String searchExpression);

	/**
	 * <span class="submittedby">Submitted by {0}.</span>
	 */
	@DefaultMessage("<span class=\"submittedby\">Submitted by {0}.</span>")
	@Key("submitted_by_no_email")
	String submitted_by_no_email(String visitorName);

	/**
	 * <span class="submittedby">Submitted by <a href="mailto:{1}">{0}</a>.</span>
	 */
	@DefaultMessage("<span class=\"submittedby\">Submitted by <a href=\"mailto:{1}\">{0}</a>.</span>")
	@Key("submitted_by_with_email")
	String submitted_by_with_email(String visitorName, String emailAddress);

	/**
	 * Edit Subscription Settings for {0}
	 */
	@DefaultMessage("Edit Subscription Settings for {0}")
	@Key("subscription_settings_link_text_other")
	String subscription_settings_link_text_other(String userName);

	/**
	 * You will be notified when content tagged {0} is:
	 */
	@DefaultMessage("You will be notified when content tagged {0} is:")
	@Key("subscriptions_tab_heading_specific_label")
	String subscriptions_tab_heading_specific_label(String tagName);

	/**
	 * You will be notified when {0} has:
	 */
	@DefaultMessage("You will be notified when {0} has:")
	@Key("subscriptions_tab_heading_specific_project")
	String subscriptions_tab_heading_specific_project(String spaceName);

	/**
	 * You will be notified when {0}:
	 */
	@DefaultMessage("You will be notified when {0}:")
	@Key("subscriptions_tab_heading_specific_user")
	String subscriptions_tab_heading_specific_user(String userName);

	/**
	 * The template {0} does not exist.
	 */
	@DefaultMessage("The template {0} does not exist.")
	@Key("template_does_not_exist")
	String template_does_not_exist(String templateName);

	/**
	 * Are you sure you want to permanently delete "{0}"?

Click OK to delete.
Click Cancel to return to this page.
	 */
	@DefaultMessage("Are you sure you want to permanently delete \"{0}\"?\n\nClick OK to delete.\nClick Cancel to return to this page.")
	@Key("template_file_delete_confirmation_message")
	String template_file_delete_confirmation_message(String fileName);

	/**
	 * The name "{0}" is already in use by a read-only file.  Please choose another name.
	 */
	@DefaultMessage("The name \"{0}\" is already in use by a read-only file.  Please choose another name.")
	@Key("template_file_name_uneditable_alert_message")
	String template_file_name_uneditable_alert_message(String fileName);

	/**
	 * A file named "{0}" already exists.  Do you wish to overwrite that file?

Click OK to overwrite.
Click Cancel to return to this page.
	 */
	@DefaultMessage("A file named \"{0}\" already exists.  Do you wish to overwrite that file?\n\nClick OK to overwrite.\nClick Cancel to return to this page.")
	@Key("template_file_overwrite_confirmation_message")
	String template_file_overwrite_confirmation_message(String fileName);

	/**
	 * The name "{0}" is already in use by a private file.  You may save a shared file with the same name, but it is not recommended.  Do you wish to save your shared file with this name?

Click OK to save.
Click Cancel to return to this page.
	 */
	@DefaultMessage("The name \"{0}\" is already in use by a private file.  You may save a shared file with the same name, but it is not recommended.  Do you wish to save your shared file with this name?\n\nClick OK to save.\nClick Cancel to return to this page.")
	@Key("template_file_same_name_as_private_file_confirmation_message")
	String template_file_same_name_as_private_file_confirmation_message(String fileName);

	/**
	 * The name "{0}" is already in use by a shared file.  You may save a private file with the same name, but it is not recommended.  Do you wish to save your private file with this name?

Click OK to save.
Click Cancel to return to this page.
	 */
	@DefaultMessage("The name \"{0}\" is already in use by a shared file.  You may save a private file with the same name, but it is not recommended.  Do you wish to save your private file with this name?\n\nClick OK to save.\nClick Cancel to return to this page.")
	@Key("template_file_same_name_as_shared_file_confirmation_message")
	String template_file_same_name_as_shared_file_confirmation_message(String fileName);

	/**
	 * Copy of {0}
	 */
	@DefaultMessage("Copy of {0}")
	@Key("templateedit_copy_display_name")
	String templateedit_copy_display_name(String displayName);

	/**
	 * Archive for {0} - {1}
	 */
	@DefaultMessage("Archive for {0} - {1}")
	@Key("timeslice_banner_with_daterange_message")
	String timeslice_banner_with_daterange_message(String startDate, String endDate);

	/**
	 * Edit {0}
	 */
	@DefaultMessage("Edit {0}")
	@Key("tinymce_editobject_contextmenu_text")
	String tinymce_editobject_contextmenu_text(String arg0);

	/**
	 * {0} Tags
	 */
	@DefaultMessage("{0} Tags")
	@Key("tinymce_insertlink_rs_viewspec_target_option_heading_project_label_views")
	String tinymce_insertlink_rs_viewspec_target_option_heading_project_label_views(String spaceName);

	/**
	 * {0} Views
	 */
	@DefaultMessage("{0} Views")
	@Key("tinymce_insertlink_rs_viewspec_target_option_heading_project_views")
	String tinymce_insertlink_rs_viewspec_target_option_heading_project_views(String spaceName);

	/**
	 * {0} Added
	 */
	@DefaultMessage("{0} Added")
	@Key("tinymce_insertlink_rs_viewspec_target_option_label_added")
	String tinymce_insertlink_rs_viewspec_target_option_label_added(String tagName);

	/**
	 * {0} Removed
	 */
	@DefaultMessage("{0} Removed")
	@Key("tinymce_insertlink_rs_viewspec_target_option_label_removed")
	String tinymce_insertlink_rs_viewspec_target_option_label_removed(String tagName);

	/**
	 * {0} Sections
	 */
	@DefaultMessage("{0} Sections")
	@Key("tinymce_insertlink_rs_viewspec_target_option_sections")
	String tinymce_insertlink_rs_viewspec_target_option_sections(String arg0);

	/**
	 * Choose {0}
	 */
	@DefaultMessage("Choose {0}")
	@Key("tinymce_insertmedia_choose_object_option")
	String tinymce_insertmedia_choose_object_option(String arg0);

	/**
	 * Insert/Edit {0}
	 */
	@DefaultMessage("Insert/Edit {0}")
	@Key("tinymce_insertmedia_window_title")
	String tinymce_insertmedia_window_title(String arg0);

	/**
	 * The install can only run automatically on Internet Explorer. You can install the Traction Instant Publisher by {0}clicking here{1} to download the installer, and then running it.
	 */
	@DefaultMessage("The install can only run automatically on Internet Explorer. You can install the Traction Instant Publisher by {0}clicking here{1} to download the installer, and then running it.")
	@Key("tipinstall_automatic_install_in_ie_only_message")
	String tipinstall_automatic_install_in_ie_only_message(String linkStartMarkup, String linkEndMarkup);

	/**
	 * The Traction instant publisher installation should begin shortly.  If it doesn''t, {0}click here{1}.
	 */
	@DefaultMessage("The Traction instant publisher installation should begin shortly.  If it doesn''t, {0}click here{1}.")
	@Key("tipinstall_installation_should_begin_shortly_message")
	String tipinstall_installation_should_begin_shortly_message(String linkStartMarkup, String linkEndMarkup);

	/**
	 * Show {0}'s profile page.
	 */
	@DefaultMessage("Show {0}''s profile page.")
	@Key("token_html_profilebody_show_profile_page_normal_link_text")
	String token_html_profilebody_show_profile_page_normal_link_text(String userName);

	/**
	 * Click the title of this article to show {0}'s profile page.
	 */
	@DefaultMessage("Click the title of this article to show {0}''s profile page.")
	@Key("token_html_profilebody_show_profile_page_snippets_link_text")
	String token_html_profilebody_show_profile_page_snippets_link_text(String userName);

	/**
	 * <span class="pingdetails">Trackback Ping sent from <span class="pingdetailsblog">{0}</span> using <a href="{1}">{1}</a>.</span>
	 */
	@DefaultMessage("<span class=\"pingdetails\">Trackback Ping sent from <span class=\"pingdetailsblog\">{0}</span> using <a href=\"{1}\">{1}</a>.</span>")
	@Key("trackback_ping_sent_no_link")
	String trackback_ping_sent_no_link(String pingBlog, String pingUrl);

	/**
	 * <span class="pingdetails">Trackback Ping sent from <span class="pingdetailsblog">{0}</span> to <a href="{3}">{2}</a> using <a href="{1}">{1}</a>.</span>
	 */
	@DefaultMessage("<span class=\"pingdetails\">Trackback Ping sent from <span class=\"pingdetailsblog\">{0}</span> to <a href=\"{3}\">{2}</a> using <a href=\"{1}\">{1}</a>.</span>")
	@Key("trackback_ping_sent_with_link")
	String trackback_ping_sent_with_link(String pingBlog, String pingUrl, String pingTitle, String pingLink);

	/**
	 * <span class="trackbackdetails">Trackback Ping received from {0}.</span>
	 */
	@DefaultMessage("<span class=\"trackbackdetails\">Trackback Ping received from {0}.</span>")
	@Key("trackback_received_no_link")
	String trackback_received_no_link(String trackbackBlog);

	/**
	 * <span class="trackbackdetails">Trackback Ping received from <a href="{1}">{0}</a>.</span>
	 */
	@DefaultMessage("<span class=\"trackbackdetails\">Trackback Ping received from <a href=\"{1}\">{0}</a>.</span>")
	@Key("trackback_received_with_link")
	String trackback_received_with_link(String trackbackBlog, String trackbackUrl);

	/**
	 * Exact Version of {0}
	 */
	@DefaultMessage("Exact Version of {0}")
	@Key("traction_id_search_exact_version_description")
	String traction_id_search_exact_version_description(String tractionId);

	/**
	 * ({0} {1} {2})
	 */
	@DefaultMessage("({0} {1} {2})")
	@Key("transformer_tester_difference")
	String transformer_tester_difference(String arg0, String arg1, String arg2);

	/**
	 * Requested Pages in {0}
	 */
	@DefaultMessage("Requested Pages in {0}")
	@Key("unassignedpagenames_html_title")
	String unassignedpagenames_html_title(String projectName);

	/**
	 * {0} unfollowed {1}
	 */
	@DefaultMessage("{0} unfollowed {1}")
	@Key("unfollows_title")
	String unfollows_title(String userName, String unfollowedName);

	/**
	 * Search All Spaces for {0}
	 */
	@DefaultMessage("Search All Spaces for {0}")
	@Key("unified_search_content_options_all_projects")
	String unified_search_content_options_all_projects(String queryText);

	/**
	 * Search {0} for {1}
	 */
	@DefaultMessage("Search {0} for {1}")
	@Key("unified_search_content_options_one_project")
	String unified_search_content_options_one_project(String spaceName, String queryText);

	/**
	 * Unlocked Articles in {0}
	 */
	@DefaultMessage("Unlocked Articles in {0}")
	@Key("unlocked_html_title")
	String unlocked_html_title(String projectName);

	/**
	 * {0} were unlocked.
	 */
	@DefaultMessage("{0} were unlocked.")
	@Key("unlocks_summary_multi")
	String unlocks_summary_multi(String items);

	/**
	 * {0} was unlocked.
	 */
	@DefaultMessage("{0} was unlocked.")
	@Key("unlocks_summary_one")
	String unlocks_summary_one(String item);

	/**
	 * Unlocked {0}
	 */
	@DefaultMessage("Unlocked {0}")
	@Key("unlocks_title_multi")
	String unlocks_title_multi(String items);

	/**
	 * Unlocked {0}
	 */
	@DefaultMessage("Unlocked {0}")
	@Key("unlocks_title_one")
	String unlocks_title_one(String item);

	/**
	 * Unpublished Articles in {0}
	 */
	@DefaultMessage("Unpublished Articles in {0}")
	@Key("unpublished_html_title")
	String unpublished_html_title(String spaceName);

	/**
	 * {0} were unpublished.
	 */
	@DefaultMessage("{0} were unpublished.")
	@Key("unpublishes_summary_multi")
	String unpublishes_summary_multi(String articleCount);

	/**
	 * {0} was unpublished.
	 */
	@DefaultMessage("{0} was unpublished.")
	@Key("unpublishes_summary_one")
	String unpublishes_summary_one(String entryTitle);

	/**
	 * Unpublished {0}
	 */
	@DefaultMessage("Unpublished {0}")
	@Key("unpublishes_title_multi")
	String unpublishes_title_multi(String articleCount);

	/**
	 * Unpublished {0}
	 */
	@DefaultMessage("Unpublished {0}")
	@Key("unpublishes_title_one")
	String unpublishes_title_one(String entryTitle);

	/**
	 * Unrejected Articles in {0}
	 */
	@DefaultMessage("Unrejected Articles in {0}")
	@Key("unrejected_html_title")
	String unrejected_html_title(String spaceName);

	/**
	 * Updates {0}, {1}
	 */
	@DefaultMessage("Updates {0}, {1}")
	@Key("updates_title")
	String updates_title(String originalId, String title);

	/**
	 * Uploading {0} / {1}
	 */
	@DefaultMessage("Uploading {0} / {1}")
	@Key("upload_progress_message")
	String upload_progress_message(String count, String total);

	/**
	 * Your upload failed because one or more files were too large. Your administrator has limited the size of uploaded files to {0}MB per file.
	 */
	@DefaultMessage("Your upload failed because one or more files were too large. Your administrator has limited the size of uploaded files to {0}MB per file.")
	@Key("upload_size_limit_exceeded_message_no_file_size")
	String upload_size_limit_exceeded_message_no_file_size(String maxFileSizeMb);

	/**
	 * Unexpected error reading uploaded file {0}: {1}
	 */
	@DefaultMessage("Unexpected error reading uploaded file {0}: {1}")
	@Key("upload_unexpected_error_message_reading")
	String upload_unexpected_error_message_reading(String fileName, String errorMessage);

	/**
	 * Unexpected error saving uploaded file {0}: {1}
	 */
	@DefaultMessage("Unexpected error saving uploaded file {0}: {1}")
	@Key("upload_unexpected_error_message_writing")
	String upload_unexpected_error_message_writing(String fileName, String errorMessage);

	/**
	 * There is a new user being set up using the email address {0}.
	 */
	@DefaultMessage("There is a new user being set up using the email address {0}.")
	@Key("user_setup_email_collision_setup_in_progress_message")
	String user_setup_email_collision_setup_in_progress_message(String emailAddress);

	/**
	 * {0} followers
	 */
	@DefaultMessage("{0} followers")
	@Key("userdialog_followers_count")
	String userdialog_followers_count(String followerCount);

	/**
	 * {0} following
	 */
	@DefaultMessage("{0} following")
	@Key("userdialog_following_count")
	String userdialog_following_count(String followingCount);

	/**
	 * {0} does not appear to correspond to a known user account.
	 */
	@DefaultMessage("{0} does not appear to correspond to a known user account.")
	@Key("userinput_error_message_invalid_user")
	String userinput_error_message_invalid_user(String user);

	/**
	 * Show ({0})
	 */
	@DefaultMessage("Show ({0})")
	@Key("userprofile_comments_show_link_text")
	String userprofile_comments_show_link_text(String count);

	/**
	 * You have not added your contact information yet. Please <a href="{0}">edit your profile</a>.
	 */
	@DefaultMessage("You have not added your contact information yet. Please <a href=\"{0}\">edit your profile</a>.")
	@Key("userprofile_no_contact_info_with_link")
	String userprofile_no_contact_info_with_link(String editProfileUrl);

	/**
	 * Your profile is a {0}special page{1} in the {2} space.
	 */
	@DefaultMessage("Your profile is a {0}special page{1} in the {2} space.")
	@Key("userprofile_profile_entry_description")
	String userprofile_profile_entry_description(String linkStartMarkup, String linkEndMarkup, String spaceName);

	/**
	 * Profile of {0}
	 */
	@DefaultMessage("Profile of {0}")
	@Key("userprofile_view_title")
	String userprofile_view_title(String userName);

	/**
	 * The user ID {0} does not appear to be valid.
	 */
	@DefaultMessage("The user ID {0} does not appear to be valid.")
	@Key("userprofile_view_title_error_message_no_such_user_id")
	String userprofile_view_title_error_message_no_such_user_id(String userId);

	/**
	 * {0} Preferences
	 */
	@DefaultMessage("{0} Preferences")
	@Key("users_preferences")
	String users_preferences(String arg0);

	/**
	 * {0} User Preferences
	 */
	@DefaultMessage("{0} User Preferences")
	@Key("users_user_preferences")
	String users_user_preferences(String arg0);

	/**
	 * Your username has been successfully changed to {0}. You will have to {1}sign in{2} again using this new username and your existing password.
	 */
	@DefaultMessage("Your username has been successfully changed to {0}. You will have to {1}sign in{2} again using this new username and your existing password.")
	@Key("usetup_personalinfo_change_username_confirmation_message")
	String usetup_personalinfo_change_username_confirmation_message(String newUserName, String linkStartMarkup, String linkEndMarkup);

	/**
	 * Sorry, but the email address "{0}" is already being used by user <a href="{1}" target="_blank">"{2}" ({3} / {4})</a>.
	 */
	@DefaultMessage("Sorry, but the email address \"{0}\" is already being used by user <a href=\"{1}\" target=\"_blank\">\"{2}\" ({3} / {4})</a>.")
	@Key("usetup_personalinfo_email_already_in_use_by_user_message")
	String usetup_personalinfo_email_already_in_use_by_user_message(String emailAddress, String userSettingsUrl, String userDisplayName, String userName, String userId);

	/**
	 * Sorry, but the email address "{0}" is already in use.
	 */
	@DefaultMessage("Sorry, but the email address \"{0}\" is already in use.")
	@Key("usetup_personalinfo_email_already_in_use_message")
	String usetup_personalinfo_email_already_in_use_message(String emailAddress);

	/**
	 * Sorry, but the username specified ({0}) is not available.
	 */
	@DefaultMessage("Sorry, but the username specified ({0}) is not available.")
	@Key("usetup_personalinfo_username_already_in_use_message")
	String usetup_personalinfo_username_already_in_use_message(String userName);

	/**
	 * Sorry, but the username specified ({0}) is not a valid name.
	 */
	@DefaultMessage("Sorry, but the username specified ({0}) is not a valid name.")
	@Key("usetup_personalinfo_username_invalid_message")
	String usetup_personalinfo_username_invalid_message(String userName);

	/**
	 * The {0} skin is optimized for your browser and will be used instead of your skin preference listed below.  To override this setting, specify a skin for this browser using the <b>Edit</b> button for Browser Specific Preferences.
	 */
	@DefaultMessage("The {0} skin is optimized for your browser and will be used instead of your skin preference listed below.  To override this setting, specify a skin for this browser using the <b>Edit</b> button for Browser Specific Preferences.")
	@Key("usetup_preferences_skin_override_message")
	String usetup_preferences_skin_override_message(String skinName);

	/**
	 * Miscellaneous Settings for {0}
	 */
	@DefaultMessage("Miscellaneous Settings for {0}")
	@Key("usetup_settings_page_title")
	String usetup_settings_page_title(String userName);

	/**
	 * Are you sure you want to unsubscribe the account {0} from all email digests?
	 */
	@DefaultMessage("Are you sure you want to unsubscribe the account {0} from all email digests?")
	@Key("usetup_unsubscribe_confirmation_message")
	String usetup_unsubscribe_confirmation_message(String accountName);

	/**
	 * There was a problem unsubscribing from email digests.  Please click <a href="{0}">here</a> to see the Account Settings | Preferences page to try to change the digest settings manually.
	 */
	@DefaultMessage("There was a problem unsubscribing from email digests.  Please click <a href=\"{0}\">here</a> to see the Account Settings | Preferences page to try to change the digest settings manually.")
	@Key("usetup_unsubscribe_error_message")
	String usetup_unsubscribe_error_message(String preferencesUrl);

	/**
	 * The TeamPage account {0} has been successfully unsubscribed from all email digests.
	 */
	@DefaultMessage("The TeamPage account {0} has been successfully unsubscribed from all email digests.")
	@Key("usetup_unsubscribe_success_message")
	String usetup_unsubscribe_success_message(String accountName);

	/**
	 * This link produces a url longer than {0} characters, and therefore cannot be viewed.
	 */
	@DefaultMessage("This link produces a url longer than {0} characters, and therefore cannot be viewed.")
	@Key("view_link_too_long_to_display_message")
	String view_link_too_long_to_display_message(String maxUrlLength);

	/**
	 * {0} Added
	 */
	@DefaultMessage("{0} Added")
	@Key("viewtype_name_addcat")
	String viewtype_name_addcat(String topic);

	/**
	 * {0} Added (Present)
	 */
	@DefaultMessage("{0} Added (Present)")
	@Key("viewtype_name_addcatpresent")
	String viewtype_name_addcatpresent(String topic);

	/**
	 * {0}
	 */
	@DefaultMessage("{0}")
	@Key("viewtype_name_cat")
	String viewtype_name_cat(String topic);

	/**
	 * {0} Removed
	 */
	@DefaultMessage("{0} Removed")
	@Key("viewtype_name_remcat")
	String viewtype_name_remcat(String topic);

	/**
	 * {0} Removed (Gone)
	 */
	@DefaultMessage("{0} Removed (Gone)")
	@Key("viewtype_name_remcatgone")
	String viewtype_name_remcatgone(String topic);

	/**
	 * Visibility for {0}
	 */
	@DefaultMessage("Visibility for {0}")
	@Key("visibility_title")
	String visibility_title(String id);

	/**
	 * Show {0}
	 */
	@DefaultMessage("Show {0}")
	@Key("volume_control_selector")
	String volume_control_selector(String arg0);

	/**
	 * {0} does not have any active notifications.
	 */
	@DefaultMessage("{0} does not have any active notifications.")
	@Key("watchlist_empty_message_other_user")
	String watchlist_empty_message_other_user(String userName);

	/**
	 * You do not have permission to modify the notifications for {0}.
	 */
	@DefaultMessage("You do not have permission to modify the notifications for {0}.")
	@Key("watchlist_subscription_removal_not_allowed")
	String watchlist_subscription_removal_not_allowed(String userName);

	/**
	 * Heading {0} Content
	 */
	@DefaultMessage("Heading {0} Content")
	@Key("wordml_HeadingNContent_displayname")
	String wordml_HeadingNContent_displayname(String headingLevel);

	/**
	 * Heading {0}
	 */
	@DefaultMessage("Heading {0}")
	@Key("wordml_HeadingN_displayname")
	String wordml_HeadingN_displayname(String headingLevel);

	/**
	 * via {0}
	 */
	@DefaultMessage("via {0}")
	@Key("xref_via_alternative_name")
	String xref_via_alternative_name(String alternativeName);
}
