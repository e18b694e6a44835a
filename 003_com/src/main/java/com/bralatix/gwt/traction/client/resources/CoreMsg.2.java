package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

/**
 * Localizable message lookups.
 */
public interface CoreMsg extends Messages {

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
}
