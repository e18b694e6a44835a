package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

public interface CoreMsg extends Messages {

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

}
