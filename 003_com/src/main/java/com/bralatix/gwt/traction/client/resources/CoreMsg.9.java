package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

/**
 * Messages suitable for localization
 * 
 */
public interface CoreMsg extends Messages {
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
}
