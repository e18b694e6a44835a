package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

public interface CoreMsg extends Messages {

	/**
	 * Translated "The user name \"{0}\" is a special reserved name.".
	 * 
	 * @return translated "The user name \"{0}\" is a special reserved name."
	 */
	@DefaultMessage("The user name \"{0}\" is a special reserved name.")
	@Key("setting_user_username_error_message_reserved")
	String setting_user_username_error_message_reserved(String arg0);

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
	String setting_userdirectory_ad_email_search_description(String arg0);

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
	String setting_userdirectory_ad_lookup_group_description(String arg0);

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
	String setting_userdirectory_ad_lookup_user_description(String arg0);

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
	String setting_userdirectory_ldap_details_search_description(String arg0);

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
	String setting_userdirectory_ldap_email_search_description(String arg0);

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
	String setting_userdirectory_ldap_login_search_description(String arg0);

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
	String setting_userdirectory_ldap_lookup_group_description(String arg0);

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
	String setting_userdirectory_ldap_lookup_user_description(String arg0);

	/**
	 * Translated "''{0}'' is not a valid Traction ID.".
	 * 
	 * @return translated "''{0}'' is not a valid Traction ID."
	 */
	@DefaultMessage("''{0}'' is not a valid Traction ID.")
	@Key("settings_tractionid_invalid_id_message")
	String settings_tractionid_invalid_id_message(String arg0);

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
	String show_modify_file_button_iewin_webdav_selector_description(String arg0);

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
	String show_open_folder_for_attachments_description(String arg0);

	/**
	 * Translated "{0} were made drafts.".
	 * 
	 * @return translated "{0} were made drafts."
	 */
	@DefaultMessage("{0} were made drafts.")
	@Key("shows_summary_multi")
	String shows_summary_multi(String arg0);

	/**
	 * Translated "{0} was made a draft.".
	 * 
	 * @return translated "{0} was made a draft."
	 */
	@DefaultMessage("{0} was made a draft.")
	@Key("shows_summary_one")
	String shows_summary_one(String arg0);

	/**
	 * Translated "Made {0} a Draft".
	 * 
	 * @return translated "Made {0} a Draft"
	 */
	@DefaultMessage("Made {0} a Draft")
	@Key("shows_title_multi")
	String shows_title_multi(String arg0);

	/**
	 * Translated "Made {0} a Draft".
	 * 
	 * @return translated "Made {0} a Draft"
	 */
	@DefaultMessage("Made {0} a Draft")
	@Key("shows_title_one")
	String shows_title_one(String arg0);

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
	String sidebox_calendar_subscription_message(String arg0, String arg1);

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
	String sidebox_calendar_subscription_message_windows(String arg0,
			String arg1, String arg2);

	/**
	 * Translated "Priority {0}".
	 * 
	 * @return translated "Priority {0}"
	 */
	@DefaultMessage("Priority {0}")
	@Key("sidebox_tasklist_filters_link_text_priority")
	String sidebox_tasklist_filters_link_text_priority(String arg0);

	/**
	 * Translated "{0} has {1} tasks.".
	 * 
	 * @return translated "{0} has {1} tasks."
	 */
	@DefaultMessage("{0} has {1} tasks.")
	@Key("sidebox_tasks_summary_milestone_no_estimate")
	String sidebox_tasks_summary_milestone_no_estimate(String arg0, String arg1);

	/**
	 * Translated "{0} tasks {1} with no project.".
	 * 
	 * @return translated "{0} tasks {1} with no project."
	 */
	@DefaultMessage("{0} tasks {1} with no project.")
	@Key("sidebox_tasks_summary_no_project")
	String sidebox_tasks_summary_no_project(String arg0, String arg1);

	/**
	 * Translated "{0} open tasks, {1} remaining.".
	 * 
	 * @return translated "{0} open tasks, {1} remaining."
	 */
	@DefaultMessage("{0} open tasks, {1} remaining.")
	@Key("sidebox_tasks_summary_open")
	String sidebox_tasks_summary_open(String arg0, String arg1);

	/**
	 * Translated "{0} open tasks, {2} remaining for {1}.".
	 * 
	 * @return translated "{0} open tasks, {2} remaining for {1}."
	 */
	@DefaultMessage("{0} open tasks, {2} remaining for {1}.")
	@Key("sidebox_tasks_summary_open_for_user")
	String sidebox_tasks_summary_open_for_user(String arg0, String arg1,
			String arg2);

	/**
	 * Translated "{0} open task, {2} remaining for {1}.".
	 * 
	 * @return translated "{0} open task, {2} remaining for {1}."
	 */
	@DefaultMessage("{0} open task, {2} remaining for {1}.")
	@Key("sidebox_tasks_summary_open_for_user_single")
	String sidebox_tasks_summary_open_for_user_single(String arg0, String arg1,
			String arg2);

	/**
	 * Translated "{0} open tasks, {1} remaining for you.".
	 * 
	 * @return translated "{0} open tasks, {1} remaining for you."
	 */
	@DefaultMessage("{0} open tasks, {1} remaining for you.")
	@Key("sidebox_tasks_summary_open_for_you")
	String sidebox_tasks_summary_open_for_you(String arg0, String arg1);

	/**
	 * Translated "{0} open task, {1} remaining for you.".
	 * 
	 * @return translated "{0} open task, {1} remaining for you."
	 */
	@DefaultMessage("{0} open task, {1} remaining for you.")
	@Key("sidebox_tasks_summary_open_for_you_single")
	String sidebox_tasks_summary_open_for_you_single(String arg0, String arg1);

	/**
	 * Translated "{0} open task, {1} remaining.".
	 * 
	 * @return translated "{0} open task, {1} remaining."
	 */
	@DefaultMessage("{0} open task, {1} remaining.")
	@Key("sidebox_tasks_summary_open_single")
	String sidebox_tasks_summary_open_single(String arg0, String arg1);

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
	String sidebox_tasks_summary_total(String arg0, String arg1);

	/**
	 * Translated "{0} tasks, {2} total for {1}.".
	 * 
	 * @return translated "{0} tasks, {2} total for {1}."
	 */
	@DefaultMessage("{0} tasks, {2} total for {1}.")
	@Key("sidebox_tasks_summary_total_for_user")
	String sidebox_tasks_summary_total_for_user(String arg0, String arg1,
			String arg2);

	/**
	 * Translated "{0} task, {2} total for {1}.".
	 * 
	 * @return translated "{0} task, {2} total for {1}."
	 */
	@DefaultMessage("{0} task, {2} total for {1}.")
	@Key("sidebox_tasks_summary_total_for_user_single")
	String sidebox_tasks_summary_total_for_user_single(String arg0,
			String arg1, String arg2);

	/**
	 * Translated "{0} tasks, totalling {1}.".
	 * 
	 * @return translated "{0} tasks, totalling {1}."
	 */
	@DefaultMessage("{0} tasks, totalling {1}.")
	@Key("sidebox_tasks_summary_total_for_you")
	String sidebox_tasks_summary_total_for_you(String arg0, String arg1);

	/**
	 * Translated "{0} task, {1}.".
	 * 
	 * @return translated "{0} task, {1}."
	 */
	@DefaultMessage("{0} task, {1}.")
	@Key("sidebox_tasks_summary_total_for_you_single")
	String sidebox_tasks_summary_total_for_you_single(String arg0, String arg1);

	/**
	 * Translated "{0} task, totalling {1}.".
	 * 
	 * @return translated "{0} task, totalling {1}."
	 */
	@DefaultMessage("{0} task, totalling {1}.")
	@Key("sidebox_tasks_summary_total_single")
	String sidebox_tasks_summary_total_single(String arg0, String arg1);

	/**
	 * Translated "{0} unassigned tasks.".
	 * 
	 * @return translated "{0} unassigned tasks."
	 */
	@DefaultMessage("{0} unassigned tasks.")
	@Key("sidebox_tasks_summary_unassigned_no_estimate")
	String sidebox_tasks_summary_unassigned_no_estimate(String arg0);

	/**
	 * Translated "{0} has {1} tasks.".
	 * 
	 * @return translated "{0} has {1} tasks."
	 */
	@DefaultMessage("{0} has {1} tasks.")
	@Key("sidebox_tasks_summary_user_no_estimate")
	String sidebox_tasks_summary_user_no_estimate(String arg0, String arg1);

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
	String singleentry_emptymessage_visitor(String arg0, String arg1);

	/**
	 * Translated "Show results from {0} through today.".
	 * 
	 * @return translated "Show results from {0} through today."
	 */
	@DefaultMessage("Show results from {0} through today.")
	@Key("slice_range_description")
	String slice_range_description(String arg0);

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
			String arg0, String arg1);

	/**
	 * Translated "Sorry, but there was an unexpected error while attempting
	 * to send this email message ({0}).".
	 * 
	 * @return translated "Sorry, but there was an unexpected error while
	 *         attempting to send this email message ({0})."
	 */
	@DefaultMessage("Sorry, but there was an unexpected error while attempting to send this email message ({0}).")
	@Key("smtp_generic_configuration_error_message")
	String smtp_generic_configuration_error_message(String arg0);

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
			String arg0);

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
			String arg0);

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
			String arg0);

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
			String arg0);

	/**
	 * Translated "The name for the front page. If left blank, the localized
	 * resource that corresponds to {0} will be used.".
	 * 
	 * @return translated "The name for the front page. If left blank, the
	 *         localized resource that corresponds to {0} will be used."
	 */
	@DefaultMessage("The name for the front page.  If left blank, the localized resource that corresponds to {0} will be used.")
	@Key("ssetup_frontpage_frontpage_name_textbox_description")
	String ssetup_frontpage_frontpage_name_textbox_description(String arg0);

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
	String ssetup_frontpage_frontpage_title_textbox_description(String arg0);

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
			String arg0, String arg1);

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
	String ssetup_general_copyright_notice_description(String arg0, String arg1);

	/**
	 * Translated "Once the server has restarted, {0}you can click here to see
	 * progress.{1}".
	 * 
	 * @return translated "Once the server has restarted, {0}you can click here
	 *         to see progress.{1}"
	 */
	@DefaultMessage("Once the server has restarted, {0}you can click here to see progress.{1}")
	@Key("ssetup_general_migrating_to_webdav_message2")
	String ssetup_general_migrating_to_webdav_message2(String arg0, String arg1);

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
	String ssetup_general_trust_store_manager_description(String arg0,
			String arg1);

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
	String ssetup_network_httpd_port_error_message_socket(String arg0);

	/**
	 * Translated "{0} is an invalid bind address".
	 * 
	 * @return translated "{0} is an invalid bind address"
	 */
	@DefaultMessage("{0} is an invalid bind address")
	@Key("ssetup_network_invalid_bind_address_message")
	String ssetup_network_invalid_bind_address_message(String arg0);

	/**
	 * Translated "Sorry, but {0} is not a valid address.".
	 * 
	 * @return translated "Sorry, but {0} is not a valid address."
	 */
	@DefaultMessage("Sorry, but {0} is not a valid address.")
	@Key("ssetup_network_invalid_ip_address_message")
	String ssetup_network_invalid_ip_address_message(String arg0);

	/**
	 * Translated "Removed {0} revoked certificates.".
	 * 
	 * @return translated "Removed {0} revoked certificates."
	 */
	@DefaultMessage("Removed {0} revoked certificates.")
	@Key("ssetup_network_removed_multiple_revoked_certificates_message")
	String ssetup_network_removed_multiple_revoked_certificates_message(
			String arg0);

	/**
	 * Translated "Removed {0} revoked certificate.".
	 * 
	 * @return translated "Removed {0} revoked certificate."
	 */
	@DefaultMessage("Removed {0} revoked certificate.")
	@Key("ssetup_network_removed_single_revoked_certificate_message")
	String ssetup_network_removed_single_revoked_certificate_message(
			String arg0);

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
			String arg0);

	/**
	 * Translated "Security level set to <b>{0}</b>. Please shut down and
	 * restart the server.".
	 * 
	 * @return translated "Security level set to <b>{0}</b>. Please shut down
	 *         and restart the server."
	 */
	@DefaultMessage("Security level set to <b>{0}</b>.  Please shut down and restart the server.")
	@Key("ssetup_network_security_level_changed_message")
	String ssetup_network_security_level_changed_message(String arg0);

	/**
	 * Translated "NOTE: This server has also been configured via the {0} file
	 * to run on port {1} with {2}.".
	 * 
	 * @return translated "NOTE: This server has also been configured via the
	 *         {0} file to run on port {1} with {2}."
	 */
	@DefaultMessage("NOTE: This server has also been configured via the {0} file to run on port {1} with {2}.")
	@Key("ssetup_network_server_configuration_no_bind_note")
	String ssetup_network_server_configuration_no_bind_note(String arg0,
			String arg1, String arg2);

	/**
	 * Translated "NOTE: This server has also been configured via the {0} file
	 * to run on port {1} with {2} bound to {3}.".
	 * 
	 * @return translated "NOTE: This server has also been configured via the
	 *         {0} file to run on port {1} with {2} bound to {3}."
	 */
	@DefaultMessage("NOTE: This server has also been configured via the {0} file to run on port {1} with {2} bound to {3}.")
	@Key("ssetup_network_server_configuration_note")
	String ssetup_network_server_configuration_note(String arg0, String arg1,
			String arg2, String arg3);

	/**
	 * Translated "Upgrade verification ({0} errors).".
	 * 
	 * @return translated "Upgrade verification ({0} errors)."
	 */
	@DefaultMessage("Upgrade verification ({0} errors).")
	@Key("ssetup_people_acl_conversion_upgrade_verification_message")
	String ssetup_people_acl_conversion_upgrade_verification_message(
			String arg0);

	/**
	 * Translated "{0} active user accounts".
	 * 
	 * @return translated "{0} active user accounts"
	 */
	@DefaultMessage("{0} active user accounts")
	@Key("ssetup_people_active_accounts_count_unlimited")
	String ssetup_people_active_accounts_count_unlimited(String arg0);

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
	String ssetup_people_configure_mail_sending_message(String arg0,
			String arg1, String arg2, String arg3);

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
	String ssetup_people_newuser_welcome_message_generic_error(String arg0);

	/**
	 * Translated "A user account with the name "{0}" already exists.".
	 * 
	 * @return translated "A user account with the name "{0}" already
	 *         exists."
	 */
	@DefaultMessage("A user account with the name \"{0}\" already exists.")
	@Key("ssetup_people_user_name_already_exists_message")
	String ssetup_people_user_name_already_exists_message(String arg0);

	/**
	 * Translated "User name "{0}" is not valid.".
	 * 
	 * @return translated "User name "{0}" is not valid."
	 */
	@DefaultMessage("User name \"{0}\" is not valid.")
	@Key("ssetup_people_user_name_invalid_message")
	String ssetup_people_user_name_invalid_message(String arg0);

	/**
	 * Translated "{0} deleted".
	 * 
	 * @return translated "{0} deleted"
	 */
	@DefaultMessage("{0} deleted")
	@Key("ssetup_plugin_confirmation_message_deleted")
	String ssetup_plugin_confirmation_message_deleted(String arg0);

	/**
	 * Translated "{0} successfully uninstalled.".
	 * 
	 * @return translated "{0} successfully uninstalled."
	 */
	@DefaultMessage("{0} successfully uninstalled.")
	@Key("ssetup_plugin_confirmation_message_uninstalled")
	String ssetup_plugin_confirmation_message_uninstalled(String arg0);

	/**
	 * Translated "Not compatible since {0}".
	 * 
	 * @return translated "Not compatible since {0}"
	 */
	@DefaultMessage("Not compatible since {0}")
	@Key("ssetup_plugin_error_message_plugin_too_old")
	String ssetup_plugin_error_message_plugin_too_old(String arg0);

	/**
	 * Translated "Requires upgrade to {0}".
	 * 
	 * @return translated "Requires upgrade to {0}"
	 */
	@DefaultMessage("Requires upgrade to {0}")
	@Key("ssetup_plugin_error_message_traction_too_old")
	String ssetup_plugin_error_message_traction_too_old(String arg0);

	/**
	 * Translated "Sorry, but a plugin named {0} could not be found and was
	 * not removed.".
	 * 
	 * @return translated "Sorry, but a plugin named {0} could not be found and
	 *         was not removed."
	 */
	@DefaultMessage("Sorry, but a plugin named {0} could not be found and was not removed.")
	@Key("ssetup_plugin_error_message_uninstall_no_such_plugin")
	String ssetup_plugin_error_message_uninstall_no_such_plugin(String arg0);

	/**
	 * Translated "Are you sure you want to permanently uninstall the
	 * "{0}" plugin?".
	 * 
	 * @return translated "Are you sure you want to permanently uninstall the
	 *         "{0}" plugin?"
	 */
	@DefaultMessage("Are you sure you want to permanently uninstall the \"{0}\" plugin?")
	@Key("ssetup_plugins_uninstall_plugin_confirmation_message")
	String ssetup_plugins_uninstall_plugin_confirmation_message(String arg0);

	/**
	 * Translated "{0} active".
	 * 
	 * @return translated "{0} active"
	 */
	@DefaultMessage("{0} active")
	@Key("ssetup_projects_active_projects_count_unlimited")
	String ssetup_projects_active_projects_count_unlimited(String arg0);

	/**
	 * Translated "{0} / {1} used".
	 * 
	 * @return translated "{0} / {1} used"
	 */
	@DefaultMessage("{0} / {1} used")
	@Key("ssetup_projects_active_projects_count_with_limit")
	String ssetup_projects_active_projects_count_with_limit(String arg0,
			String arg1);
}
