package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

public interface CoreMsg extends Messages {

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

}
