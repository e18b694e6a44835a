package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

public interface CoreMsg extends Messages {

	/**
	 * Are you sure you want to delete the '{0}' space template?
	 */
	@DefaultMessage("Are you sure you want to delete the ''{0}'' space template?")
	@Key("ssetup_projects_delete_template_confirmation_message")
	String ssetup_projects_delete_template_confirmation_message(String arg0);

	/**
	 * "{0}" is not valid space name.
	 */
	@DefaultMessage("\"{0}\" is not valid space name.")
	@Key("ssetup_projects_invalid_project_name_message")
	String ssetup_projects_invalid_project_name_message(String arg0);

	/**
	 * A space with the name "{0}" already exists.
	 */
	@DefaultMessage("A space with the name \"{0}\" already exists.")
	@Key("ssetup_projects_project_already_exists_message")
	String ssetup_projects_project_already_exists_message(String arg0);

	/**
	 * This template was automatically generated from the {0} space.
	 */
	@DefaultMessage("This template was automatically generated from the {0} space.")
	@Key("ssetup_projects_templates_new_template_from_project_description")
	String ssetup_projects_templates_new_template_from_project_description(String arg0);

	/**
	 * {0} Template
	 */
	@DefaultMessage("{0} Template")
	@Key("ssetup_projects_templates_new_template_from_project_displayname")
	String ssetup_projects_templates_new_template_from_project_displayname(String arg0);

	/**
	 * moved {0} to {1}
	 */
	@DefaultMessage("moved {0} to {1}")
	@Key("ssetup_serverfiles_moved_file_message")
	String ssetup_serverfiles_moved_file_message(String arg0, String arg1);

	/**
	 * {0}Failed{1} to trigger client reload of static resources.
	 */
	@DefaultMessage("{0}Failed{1} to trigger client reload of static resources.")
	@Key("ssetup_serverfiles_trigger_client_reload_failure_message")
	String ssetup_serverfiles_trigger_client_reload_failure_message(String arg0, String arg1);

	/**
	 * Unable to use log named {0}
	 */
	@DefaultMessage("Unable to use log named {0}")
	@Key("ssetup_serverfiles_unable_to_use_log_message")
	String ssetup_serverfiles_unable_to_use_log_message(String arg0);

	/**
	 * The Start Page is the default view that is displayed when you access TeamPage.  The view is described using a Rapid Selector expression.  A specific TeamPage article can be used as the Start Page by entering the Traction ID of the article.  See the {0} for more information on Rapid Selector expressions.
	 */
	@DefaultMessage("The Start Page is the default view that is displayed when you access TeamPage.  The view is described using a Rapid Selector expression.  A specific TeamPage article can be used as the Start Page by entering the Traction ID of the article.  See the {0} for more information on Rapid Selector expressions.")
	@Key("startpage_textbox_description")
	String startpage_textbox_description(String arg0);

	/**
	 * {0} was added to your worklist by {1}.
	 */
	@DefaultMessage("{0} was added to your worklist by {1}.")
	@Key("status_message_admin_worklist_add")
	String status_message_admin_worklist_add(String arg0, String arg1);

	/**
	 * {0} was removed from your worklist by {1}.
	 */
	@DefaultMessage("{0} was removed from your worklist by {1}.")
	@Key("status_message_admin_worklist_remove")
	String status_message_admin_worklist_remove(String arg0, String arg1);

	/**
	 * {0} was added to your worklist.
	 */
	@DefaultMessage("{0} was added to your worklist.")
	@Key("status_message_my_worklist_add")
	String status_message_my_worklist_add(String arg0);

	/**
	 * {0} was removed from your worklist.
	 */
	@DefaultMessage("{0} was removed from your worklist.")
	@Key("status_message_my_worklist_remove")
	String status_message_my_worklist_remove(String arg0);

	/**
	 * {0} was added to the worklist for {1}.
	 */
	@DefaultMessage("{0} was added to the worklist for {1}.")
	@Key("status_message_other_worklist_add")
	String status_message_other_worklist_add(String arg0, String arg1);

	/**
	 * {0} was removed from the worklist for {1}.
	 */
	@DefaultMessage("{0} was removed from the worklist for {1}.")
	@Key("status_message_other_worklist_remove")
	String status_message_other_worklist_remove(String arg0, String arg1);

	/**
	 * You posted {0} but it will not appear in this list.
	 */
	@DefaultMessage("You posted {0} but it will not appear in this list.")
	@Key("status_message_submit_confirmation_list_mismatch")
	String status_message_submit_confirmation_list_mismatch(String arg0);

	/**
	 * Status change records may only change the status of entries that are in the space in which the record is being posted.  The destination space being set is {0} but the existing targets are in the {1} space.
	 */
	@DefaultMessage("Status change records may only change the status of entries that are in the space in which the record is being posted.  The destination space being set is {0} but the existing targets are in the {1} space.")
	@Key("statuschange_error_message_different_project_post")
	String statuschange_error_message_different_project_post(String arg0, String arg1);

	/**
	 * Status change records may only change the status of entries that are in the space in which the record is being posted.  The destination space is {0} but this target is in the {1} space.
	 */
	@DefaultMessage("Status change records may only change the status of entries that are in the space in which the record is being posted.  The destination space is {0} but this target is in the {1} space.")
	@Key("statuschange_error_message_different_project_target")
	String statuschange_error_message_different_project_target(String arg0, String arg1);

	/**
	 * Sticky Search {0} {1}
	 */
	@DefaultMessage("Sticky Search {0} {1}")
	@Key("sticky_search_message")
	String sticky_search_message(String arg0, String arg1);

	/**
	 * <span class="submittedby">Submitted by {0}.</span>
	 */
	@DefaultMessage("<span class=\"submittedby\">Submitted by {0}.</span>")
	@Key("submitted_by_no_email")
	String submitted_by_no_email(String arg0);

	/**
	 * <span class="submittedby">Submitted by <a href="mailto:{1}">{0}</a>.</span>
	 */
	@DefaultMessage("<span class=\"submittedby\">Submitted by <a href=\"mailto:{1}\">{0}</a>.</span>")
	@Key("submitted_by_with_email")
	String submitted_by_with_email(String arg0, String arg1);

	/**
	 * Edit Subscription Settings for {0}
	 */
	@DefaultMessage("Edit Subscription Settings for {0}")
	@Key("subscription_settings_link_text_other")
	String subscription_settings_link_text_other(String arg0);

	/**
	 * You will be notified when content tagged {0} is:
	 */
	@DefaultMessage("You will be notified when content tagged {0} is:")
	@Key("subscriptions_tab_heading_specific_label")
	String subscriptions_tab_heading_specific_label(String arg0);

	/**
	 * You will be notified when {0} has:
	 */
	@DefaultMessage("You will be notified when {0} has:")
	@Key("subscriptions_tab_heading_specific_project")
	String subscriptions_tab_heading_specific_project(String arg0);

	/**
	 * You will be notified when {0}:
	 */
	@DefaultMessage("You will be notified when {0}:")
	@Key("subscriptions_tab_heading_specific_user")
	String subscriptions_tab_heading_specific_user(String arg0);

	/**
	 * The template {0} does not exist.
	 */
	@DefaultMessage("The template {0} does not exist.")
	@Key("template_does_not_exist")
	String template_does_not_exist(String arg0);

	/**
	 * Are you sure you want to permanently delete "{0}"?

Click OK to delete.
Click Cancel to return to this page.
	 */
	@DefaultMessage("Are you sure you want to permanently delete \"{0}\"?\n\nClick OK to delete.\nClick Cancel to return to this page.")
	@Key("template_file_delete_confirmation_message")
	String template_file_delete_confirmation_message(String arg0);

	/**
	 * The name "{0}" is already in use by a read-only file.  Please choose another name.
	 */
	@DefaultMessage("The name \"{0}\" is already in use by a read-only file.  Please choose another name.")
	@Key("template_file_name_uneditable_alert_message")
	String template_file_name_uneditable_alert_message(String arg0);

	/**
	 * A file named "{0}" already exists.  Do you wish to overwrite that file?

Click OK to overwrite.
Click Cancel to return to this page.
	 */
	@DefaultMessage("A file named \"{0}\" already exists.  Do you wish to overwrite that file?\n\nClick OK to overwrite.\nClick Cancel to return to this page.")
	@Key("template_file_overwrite_confirmation_message")
	String template_file_overwrite_confirmation_message(String arg0);

	/**
	 * The name "{0}" is already in use by a private file.  You may save a shared file with the same name, but it is not recommended.  Do you wish to save your shared file with this name?

Click OK to save.
Click Cancel to return to this page.
	 */
	@DefaultMessage("The name \"{0}\" is already in use by a private file.  You may save a shared file with the same name, but it is not recommended.  Do you wish to save your shared file with this name?\n\nClick OK to save.\nClick Cancel to return to this page.")
	@Key("template_file_same_name_as_private_file_confirmation_message")
	String template_file_same_name_as_private_file_confirmation_message(String arg0);

	/**
	 * The name "{0}" is already in use by a shared file.  You may save a private file with the same name, but it is not recommended.  Do you wish to save your private file with this name?

Click OK to save.
Click Cancel to return to this page.
	 */
	@DefaultMessage("The name \"{0}\" is already in use by a shared file.  You may save a private file with the same name, but it is not recommended.  Do you wish to save your private file with this name?\n\nClick OK to save.\nClick Cancel to return to this page.")
	@Key("template_file_same_name_as_shared_file_confirmation_message")
	String template_file_same_name_as_shared_file_confirmation_message(String arg0);

	/**
	 * Copy of {0}
	 */
	@DefaultMessage("Copy of {0}")
	@Key("templateedit_copy_display_name")
	String templateedit_copy_display_name(String arg0);

	/**
	 * Archive for {0} - {1}
	 */
	@DefaultMessage("Archive for {0} - {1}")
	@Key("timeslice_banner_with_daterange_message")
	String timeslice_banner_with_daterange_message(String arg0, String arg1);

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
	String tinymce_insertlink_rs_viewspec_target_option_heading_project_label_views(String arg0);

	/**
	 * {0} Views
	 */
	@DefaultMessage("{0} Views")
	@Key("tinymce_insertlink_rs_viewspec_target_option_heading_project_views")
	String tinymce_insertlink_rs_viewspec_target_option_heading_project_views(String arg0);

	/**
	 * {0} Added
	 */
	@DefaultMessage("{0} Added")
	@Key("tinymce_insertlink_rs_viewspec_target_option_label_added")
	String tinymce_insertlink_rs_viewspec_target_option_label_added(String arg0);

	/**
	 * {0} Removed
	 */
	@DefaultMessage("{0} Removed")
	@Key("tinymce_insertlink_rs_viewspec_target_option_label_removed")
	String tinymce_insertlink_rs_viewspec_target_option_label_removed(String arg0);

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
	String tipinstall_automatic_install_in_ie_only_message(String arg0, String arg1);

	/**
	 * The Traction instant publisher installation should begin shortly.  If it doesn''t, {0}click here{1}.
	 */
	@DefaultMessage("The Traction instant publisher installation should begin shortly.  If it doesn''t, {0}click here{1}.")
	@Key("tipinstall_installation_should_begin_shortly_message")
	String tipinstall_installation_should_begin_shortly_message(String arg0, String arg1);

	/**
	 * Show {0}'s profile page.
	 */
	@DefaultMessage("Show {0}''s profile page.")
	@Key("token_html_profilebody_show_profile_page_normal_link_text")
	String token_html_profilebody_show_profile_page_normal_link_text(String arg0);

	/**
	 * Click the title of this article to show {0}'s profile page.
	 */
	@DefaultMessage("Click the title of this article to show {0}''s profile page.")
	@Key("token_html_profilebody_show_profile_page_snippets_link_text")
	String token_html_profilebody_show_profile_page_snippets_link_text(String arg0);

	/**
	 * <span class="pingdetails">Trackback Ping sent from <span class="pingdetailsblog">{0}</span> using <a href="{1}">{1}</a>.</span>
	 */
	@DefaultMessage("<span class=\"pingdetails\">Trackback Ping sent from <span class=\"pingdetailsblog\">{0}</span> using <a href=\"{1}\">{1}</a>.</span>")
	@Key("trackback_ping_sent_no_link")
	String trackback_ping_sent_no_link(String arg0, String arg1);

	/**
	 * <span class="pingdetails">Trackback Ping sent from <span class="pingdetailsblog">{0}</span> to <a href="{3}">{2}</a> using <a href="{1}">{1}</a>.</span>
	 */
	@DefaultMessage("<span class=\"pingdetails\">Trackback Ping sent from <span class=\"pingdetailsblog\">{0}</span> to <a href=\"{3}\">{2}</a> using <a href=\"{1}\">{1}</a>.</span>")
	@Key("trackback_ping_sent_with_link")
	String trackback_ping_sent_with_link(String arg0, String arg1, String arg2, String arg3);

	/**
	 * <span class="trackbackdetails">Trackback Ping received from {0}.</span>
	 */
	@DefaultMessage("<span class=\"trackbackdetails\">Trackback Ping received from {0}.</span>")
	@Key("trackback_received_no_link")
	String trackback_received_no_link(String arg0);

	/**
	 * <span class="trackbackdetails">Trackback Ping received from <a href="{1}">{0}</a>.</span>
	 */
	@DefaultMessage("<span class=\"trackbackdetails\">Trackback Ping received from <a href=\"{1}\">{0}</a>.</span>")
	@Key("trackback_received_with_link")
	String trackback_received_with_link(String arg0, String arg1);

	/**
	 * Exact Version of {0}
	 */
	@DefaultMessage("Exact Version of {0}")
	@Key("traction_id_search_exact_version_description")
	String traction_id_search_exact_version_description(String arg0);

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
	String unassignedpagenames_html_title(String arg0);

	/**
	 * {0} unfollowed {1}
	 */
	@DefaultMessage("{0} unfollowed {1}")
	@Key("unfollows_title")
	String unfollows_title(String arg0, String arg1);

	/**
	 * Search All Spaces for {0}
	 */
	@DefaultMessage("Search All Spaces for {0}")
	@Key("unified_search_content_options_all_projects")
	String unified_search_content_options_all_projects(String arg0);

	/**
	 * Search {0} for {1}
	 */
	@DefaultMessage("Search {0} for {1}")
	@Key("unified_search_content_options_one_project")
	String unified_search_content_options_one_project(String arg0, String arg1);

	/**
	 * Unlocked Articles in {0}
	 */
	@DefaultMessage("Unlocked Articles in {0}")
	@Key("unlocked_html_title")
	String unlocked_html_title(String arg0);

	/**
	 * {0} were unlocked.
	 */
	@DefaultMessage("{0} were unlocked.")
	@Key("unlocks_summary_multi")
	String unlocks_summary_multi(String arg0);

	/**
	 * {0} was unlocked.
	 */
	@DefaultMessage("{0} was unlocked.")
	@Key("unlocks_summary_one")
	String unlocks_summary_one(String arg0);

	/**
	 * Unlocked {0}
	 */
	@DefaultMessage("Unlocked {0}")
	@Key("unlocks_title_multi")
	String unlocks_title_multi(String arg0);

	/**
	 * Unlocked {0}
	 */
	@DefaultMessage("Unlocked {0}")
	@Key("unlocks_title_one")
	String unlocks_title_one(String arg0);

	/**
	 * Unpublished Articles in {0}
	 */
	@DefaultMessage("Unpublished Articles in {0}")
	@Key("unpublished_html_title")
	String unpublished_html_title(String arg0);

	/**
	 * {0} were unpublished.
	 */
	@DefaultMessage("{0} were unpublished.")
	@Key("unpublishes_summary_multi")
	String unpublishes_summary_multi(String arg0);

	/**
	 * {0} was unpublished.
	 */
	@DefaultMessage("{0} was unpublished.")
	@Key("unpublishes_summary_one")
	String unpublishes_summary_one(String arg0);

	/**
	 * Unpublished {0}
	 */
	@DefaultMessage("Unpublished {0}")
	@Key("unpublishes_title_multi")
	String unpublishes_title_multi(String arg0);

	/**
	 * Unpublished {0}
	 */
	@DefaultMessage("Unpublished {0}")
	@Key("unpublishes_title_one")
	String unpublishes_title_one(String arg0);

	/**
	 * Unrejected Articles in {0}
	 */
	@DefaultMessage("Unrejected Articles in {0}")
	@Key("unrejected_html_title")
	String unrejected_html_title(String arg0);

	/**
	 * Updates {0}, {1}
	 */
	@DefaultMessage("Updates {0}, {1}")
	@Key("updates_title")
	String updates_title(String arg0, String arg1);

	/**
	 * Uploading {0} / {1}
	 */
	@DefaultMessage("Uploading {0} / {1}")
	@Key("upload_progress_message")
	String upload_progress_message(String arg0, String arg1);

	/**
	 * Your upload failed because one or more files were too large. Your administrator has limited the size of uploaded files to {0}MB per file.
	 */
	@DefaultMessage("Your upload failed because one or more files were too large. Your administrator has limited the size of uploaded files to {0}MB per file.")
	@Key("upload_size_limit_exceeded_message_no_file_size")
	String upload_size_limit_exceeded_message_no_file_size(String arg0);

	/**
	 * Unexpected error reading uploaded file {0}: {1}
	 */
	@DefaultMessage("Unexpected error reading uploaded file {0}: {1}")
	@Key("upload_unexpected_error_message_reading")
	String upload_unexpected_error_message_reading(String arg0, String arg1);

	/**
	 * Unexpected error saving uploaded file {0}: {1}
	 */
	@DefaultMessage("Unexpected error saving uploaded file {0}: {1}")
	@Key("upload_unexpected_error_message_writing")
	String upload_unexpected_error_message_writing(String arg0, String arg1);

	/**
	 * There is a new user being set up using the email address {0}.
	 */
	@DefaultMessage("There is a new user being set up using the email address {0}.")
	@Key("user_setup_email_collision_setup_in_progress_message")
	String user_setup_email_collision_setup_in_progress_message(String arg0);

	/**
	 * {0} followers
	 */
	@DefaultMessage("{0} followers")
	@Key("userdialog_followers_count")
	String userdialog_followers_count(String arg0);

	/**
	 * {0} following
	 */
	@DefaultMessage("{0} following")
	@Key("userdialog_following_count")
	String userdialog_following_count(String arg0);

	/**
	 * {0} does not appear to correspond to a known user account.
	 */
	@DefaultMessage("{0} does not appear to correspond to a known user account.")
	@Key("userinput_error_message_invalid_user")
	String userinput_error_message_invalid_user(String arg0);

	/**
	 * Show ({0})
	 */
	@DefaultMessage("Show ({0})")
	@Key("userprofile_comments_show_link_text")
	String userprofile_comments_show_link_text(String arg0);

	/**
	 * You have not added your contact information yet. Please <a href="{0}">edit your profile</a>.
	 */
	@DefaultMessage("You have not added your contact information yet. Please <a href=\"{0}\">edit your profile</a>.")
	@Key("userprofile_no_contact_info_with_link")
	String userprofile_no_contact_info_with_link(String arg0);

	/**
	 * Your profile is a {0}special page{1} in the {2} space.
	 */
	@DefaultMessage("Your profile is a {0}special page{1} in the {2} space.")
	@Key("userprofile_profile_entry_description")
	String userprofile_profile_entry_description(String arg0, String arg1, String arg2);

	/**
	 * Profile of {0}
	 */
	@DefaultMessage("Profile of {0}")
	@Key("userprofile_view_title")
	String userprofile_view_title(String arg0);

	/**
	 * The user ID {0} does not appear to be valid.
	 */
	@DefaultMessage("The user ID {0} does not appear to be valid.")
	@Key("userprofile_view_title_error_message_no_such_user_id")
	String userprofile_view_title_error_message_no_such_user_id(String arg0);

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
	String usetup_personalinfo_change_username_confirmation_message(String arg0, String arg1, String arg2);

	/**
	 * Sorry, but the email address "{0}" is already being used by user <a href="{1}" target="_blank">"{2}" ({3} / {4})</a>.
	 */
	@DefaultMessage("Sorry, but the email address \"{0}\" is already being used by user <a href=\"{1}\" target=\"_blank\">\"{2}\" ({3} / {4})</a>.")
	@Key("usetup_personalinfo_email_already_in_use_by_user_message")
	String usetup_personalinfo_email_already_in_use_by_user_message(String arg0, String arg1, String arg2, String arg3, String arg4);

	/**
	 * Sorry, but the email address "{0}" is already in use.
	 */
	@DefaultMessage("Sorry, but the email address \"{0}\" is already in use.")
	@Key("usetup_personalinfo_email_already_in_use_message")
	String usetup_personalinfo_email_already_in_use_message(String arg0);

	/**
	 * Sorry, but the username specified ({0}) is not available.
	 */
	@DefaultMessage("Sorry, but the username specified ({0}) is not available.")
	@Key("usetup_personalinfo_username_already_in_use_message")
	String usetup_personalinfo_username_already_in_use_message(String arg0);

	/**
	 * Sorry, but the username specified ({0}) is not a valid name.
	 */
	@DefaultMessage("Sorry, but the username specified ({0}) is not a valid name.")
	@Key("usetup_personalinfo_username_invalid_message")
	String usetup_personalinfo_username_invalid_message(String arg0);

	/**
	 * The {0} skin is optimized for your browser and will be used instead of your skin preference listed below.  To override this setting, specify a skin for this browser using the <b>Edit</b> button for Browser Specific Preferences.
	 */
	@DefaultMessage("The {0} skin is optimized for your browser and will be used instead of your skin preference listed below.  To override this setting, specify a skin for this browser using the <b>Edit</b> button for Browser Specific Preferences.")
	@Key("usetup_preferences_skin_override_message")
	String usetup_preferences_skin_override_message(String arg0);

	/**
	 * Miscellaneous Settings for {0}
	 */
	@DefaultMessage("Miscellaneous Settings for {0}")
	@Key("usetup_settings_page_title")
	String usetup_settings_page_title(String arg0);

	/**
	 * Are you sure you want to unsubscribe the account {0} from all email digests?
	 */
	@DefaultMessage("Are you sure you want to unsubscribe the account {0} from all email digests?")
	@Key("usetup_unsubscribe_confirmation_message")
	String usetup_unsubscribe_confirmation_message(String arg0);

	/**
	 * There was a problem unsubscribing from email digests.  Please click <a href="{0}">here</a> to see the Account Settings | Preferences page to try to change the digest settings manually.
	 */
	@DefaultMessage("There was a problem unsubscribing from email digests.  Please click <a href=\"{0}\">here</a> to see the Account Settings | Preferences page to try to change the digest settings manually.")
	@Key("usetup_unsubscribe_error_message")
	String usetup_unsubscribe_error_message(String arg0);

	/**
	 * The TeamPage account {0} has been successfully unsubscribed from all email digests.
	 */
	@DefaultMessage("The TeamPage account {0} has been successfully unsubscribed from all email digests.")
	@Key("usetup_unsubscribe_success_message")
	String usetup_unsubscribe_success_message(String arg0);

	/**
	 * This link produces a url longer than {0} characters, and therefore cannot be viewed.
	 */
	@DefaultMessage("This link produces a url longer than {0} characters, and therefore cannot be viewed.")
	@Key("view_link_too_long_to_display_message")
	String view_link_too_long_to_display_message(String arg0);

	/**
	 * {0} Added
	 */
	@DefaultMessage("{0} Added")
	@Key("viewtype_name_addcat")
	String viewtype_name_addcat(String arg0);

	/**
	 * {0} Added (Present)
	 */
	@DefaultMessage("{0} Added (Present)")
	@Key("viewtype_name_addcatpresent")
	String viewtype_name_addcatpresent(String arg0);

	/**
	 * {0}
	 */
	@DefaultMessage("{0}")
	@Key("viewtype_name_cat")
	String viewtype_name_cat(String arg0);

	/**
	 * {0} Removed
	 */
	@DefaultMessage("{0} Removed")
	@Key("viewtype_name_remcat")
	String viewtype_name_remcat(String arg0);

	/**
	 * {0} Removed (Gone)
	 */
	@DefaultMessage("{0} Removed (Gone)")
	@Key("viewtype_name_remcatgone")
	String viewtype_name_remcatgone(String arg0);

	/**
	 * Visibility for {0}
	 */
	@DefaultMessage("Visibility for {0}")
	@Key("visibility_title")
	String visibility_title(String arg0);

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
	String watchlist_empty_message_other_user(String arg0);

	/**
	 * You do not have permission to modify the notifications for {0}.
	 */
	@DefaultMessage("You do not have permission to modify the notifications for {0}.")
	@Key("watchlist_subscription_removal_not_allowed")
	String watchlist_subscription_removal_not_allowed(String arg0);

	/**
	 * Heading {0} Content
	 */
	@DefaultMessage("Heading {0} Content")
	@Key("wordml_HeadingNContent_displayname")
	String wordml_HeadingNContent_displayname(String arg0);

	/**
	 * Heading {0}
	 */
	@DefaultMessage("Heading {0}")
	@Key("wordml_HeadingN_displayname")
	String wordml_HeadingN_displayname(String arg0);

	/**
	 * via {0}
	 */
	@DefaultMessage("via {0}")
	@Key("xref_via_alternative_name")
	String xref_via_alternative_name(String arg0);
}
