package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

public interface CoreMsg extends Messages {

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

}
