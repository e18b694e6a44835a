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
	String TSM_X_project_not_valid(String p1);

	@Key("TSM_comment_destination_project_inactive")
	@DefaultMessage("The {0} space cannot accept comments because it is inactive.")
	String TSM_comment_destination_project_inactive(String p1);

	@Key("TSM_comment_destination_project_read_only")
	@DefaultMessage("The {0} space cannot accept comments because it has been marked read-only.")
	String TSM_comment_destination_project_read_only(String p1);

	/**
	 * {0} is the origin space and {1} is the space the comment was aimed at. The required
	 * destination is not named.
	 */
	@Key("TSM_comment_inaccessible_moderation_proj_only")
	@DefaultMessage("Comments on entries in the {0} space not allowed to be posted to the {1} space. They must be posted in another space which you are not allowed to see.")
	String TSM_comment_inaccessible_moderation_proj_only(String p1, String p2);

	/**
	 * In GWT message formats a single quote starts quoted literal text, so the apostrophe is
	 * written as two quotes. One bare quote would silence the rest of the pattern, and "{1}" or
	 * similar after it would print literally.
	 */
	@Key("TSM_comment_inaccessible_moderation_proj_only_without_destination")
	@DefaultMessage("Comments on entries in the {0} space must be posted in a space you''re not allowed to see.")
	String TSM_comment_inaccessible_moderation_proj_only_without_destination(String p1);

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
	String TSM_comment_moderation_proj_only_without_destination(String p1, String p2);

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
	String TSM_newentry_destination_project_read_only(String p1);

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
	String acladmin_acl_permissions_inactive_user_message(String p1, String p2);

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
	String action_Erase_entry(String p1);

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
	String action_Move_entry(String p1);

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

}
