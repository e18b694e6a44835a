package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

public interface CoreMsg extends Messages
{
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
}
