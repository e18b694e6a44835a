package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

public interface CoreMsg extends Messages {
    
    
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
    
    
}
