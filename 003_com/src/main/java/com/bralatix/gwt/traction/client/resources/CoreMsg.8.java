package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

public interface CoreMsg extends Messages {

	/*---------------------------------------+
	 | 10    P                               |
	 +---------------------------------------*/

	/*
	pagenameoperation.message.rename
	Changed Name from ~1$s to ~2$s
	 */
	@DefaultMessage("Changed Name from {0} to {1}")
	@Key("pagenameoperation_message_rename")
	String pagenameoperation_message_rename(String paramValue1, String paramValue2);	

	/*
	// we have a page name, but can't find it
	pagenotfound.message.global
	The global page ~1$s does not exist.
	 */
	@DefaultMessage("The global page {0} does not exist.")
	@Key("pagenotfound_message_global")
	String pagenotfound_message_global(String paramValue1);

	/*
	// we have a page name, but can't find it
	pagenotfound.message.project
	The page "~2$s" does not exist in the ~1$s space.
	 */
	@DefaultMessage("The page \"{1}\" does not exist in the {0} space.")
	@Key("pagenotfound_message_project")
	String pagenotfound_message_project(String paramValue1, String paramValue2);

	/*
	pagenotfound.newentry.link.text.existing.personal.draft
	You already have a draft of an entry with this name.  <a href="~1$s">Click here</a> to load this draft.
	 */
	@DefaultMessage("You already have a draft of an entry with this name.  <a href=\"{0}\">Click here</a> to load this draft.")
	@Key("pagenotfound_newentry_link_text_existing_personal_draft")
	String pagenotfound_newentry_link_text_existing_personal_draft(String paramValue1);

	/*---------------------------------------+
	 | 10    P                               |
	 +---------------------------------------*/

	/*
	password.forced.change.tip
	When we force an account to change a password, during this state certain operations are not allowed (like modifying your profile).
	Message indicating that you can only change your password or sign out while this flag is set, and if you need to do anything else, then you must change your password.
	Before you proceed, you must change your password or you must ~1$sSign Out~2$s.
	 */
	@DefaultMessage("Before you proceed, you must change your password or you must {0}Sign Out{1}.")
	@Key("password_forced_change_tip")
	String password_forced_change_tip(String paramValue1, String paramValue2);

	/*
	password.reset.error.bad.email.address
	When the user tries to request a password reset, he can provide his email aliases as well as his username.  But if the email address doesn't match aliases on the accont, then we have an error.
	Input value is the email address
	The email address ~1$s is not associated with this account.
	 */
	@DefaultMessage("The email address {0} is not associated with this account.")
	@Key("password_reset_error_bad_email_address")
	String password_reset_error_bad_email_address(String paramValue1);

	/*
	password.reset.error.failed.sending
	When the user tries to request a password reset, this is an error caused by an inability to send an email
	Input value is the error description
	Sorry, we were unable to complete your request, due to an unexpected ~1$s.
	 */
	@DefaultMessage("Sorry, we were unable to complete your request, due to an unexpected {0}.")
	@Key("password_reset_error_failed_sending")
	String password_reset_error_failed_sending(String paramValue1);

	/*
	password.reset.error.unrecognized.user
	When the user tries to request a password reset, this is an error if he cannot be recognized or if he's an undeletable superuser
	User ~1$s not recognized.
	 */
	@DefaultMessage("User {0} not recognized.")
	@Key("password_reset_error_unrecognized_user")
	String password_reset_error_unrecognized_user(String paramValue1);

	/*
	password.reset.request.message.html-1
	The text of the message that should be emailed to the user when the user requests a password reset.
	The TeamPage server at ~1$s received a request to let you choose a new password for your TeamPage account. Your current password will continue to work until changed.
	 */
	@DefaultMessage("The TeamPage server at {0} received a request to let you choose a new password for your TeamPage account. Your current password will continue to work until changed.")
	@Key("password_reset_request_message_html_1")
	String password_reset_request_message_html_1(String serverName);

	/*
	password.reset.request.message.plaintext
	The text of the message that should be emailed to the user when the user requests a password reset.
	Input value are the homepage base url, then the link url.  This text also appears in the confirmation page; in this case, some markup may be added around the URL.
	The TeamPage server at ~1$s received a request to let you choose a new password for your TeamPage account.  Your current password will continue to work until you change it.  If you would like to choose a new password, please open this URL in a browser: ~2$s
	 */
	@DefaultMessage("The TeamPage server at {0} received a request to let you choose a new password for your TeamPage account.  Your current password will continue to work until you change it.  If you would like to choose a new password, please open this URL in a browser: {1}")
	@Key("password_reset_request_message_plaintext")
	String password_reset_request_message_plaintext(String serverName, String resetUrl);

	/*
	password.reset.view.title
	When the user tries to do a password reset, the user is led to a page to choose a new password.  The page title has the user's name in it.
	Input value is the user's name
	Choose New Password for ~1$s
	 */
	@DefaultMessage("Choose New Password for {0}")
	@Key("password_reset_view_title")
	String password_reset_view_title(String paramValue1);

	/*
	password.rule.description.history.both
	These are used to describe the various password rules to the user when he is choosing a new password.
	Both of these are configurable in the password blacklist plugin.
	Rules about password history.  This is a rule whose phrase depends on two parameters, one to say how many previous passwords have to be remembered, and the other to say for how long they must be remembered.  These parameters enable two very different rules, and the editing interface enables you to enter both; hence you need a phrase that describes both rules that is unambiguous in both the cases of "re-use a password if it's more than Y seconds old" and "re-use a password if it's one of the most recent X password chosen by the user" and "re-use a password if either".  The current wording has been optimized for the last case, most likely.
	These are the parameters:
	~1$s = number of seconds the password must be remembered to remain unstable.
	~2$s = number of previous passwords that have to be remembered
	not be the same as one of the passwords used for this account in the last ~1$s, or the same as one of the account''s last ~2$s passwords
	 */
	@DefaultMessage("not be the same as one of the passwords used for this account in the last {0}, or the same as one of the account''s last {1} passwords")
	@Key("password_rule_description_history_both")
	String password_rule_description_history_both(String paramValue1, String paramValue2);

	/*
	password.rule.description.history.last.n
	Follow the description for password.rule.description.history.both above, but only the rule about reusing one of the last n passwords chosen.
	~1$s = number of previous passwords that have to be remembered
	not be the same as this account''s last ~1$s passwords
	 */
	@DefaultMessage("not be the same as this account''s last {0} passwords")
	@Key("password_rule_description_history_last_n")
	String password_rule_description_history_last_n(String paramValue1);

	/*
	password.rule.description.history.timespan
	Follow the description for password.rule.description.history.both above, but only the rule about how long a password must be remembered.
	~1$s = number of seconds the password must be remembered to remain unstable.
	not be the same as one of the passwords used for this account in the last ~1$s
	 */
	@DefaultMessage("not be the same as one of the passwords used for this account in the last {0}")
	@Key("password_rule_description_history_timespan")
	String password_rule_description_history_timespan(String paramValue1);

	/*
	password.rule.description.minimum.length
	Rule about a minimum length of characters.
	~1$s = minimum number of characters in the password
	be at least ~1$s characters long
	 */
	@DefaultMessage("be at least {0} characters long")
	@Key("password_rule_description_minimum_length")
	String password_rule_description_minimum_length(String paramValue1);

	/*
	password.rule.description.minimum.lowercase.characters
	Rule about the lowercase characters required in a password.
	~1$s = number of characters required.
	have at least ~1$s lowercase letters
	 */
	@DefaultMessage("have at least {0} lowercase letters")
	@Key("password_rule_description_minimum_lowercase_characters")
	String password_rule_description_minimum_lowercase_characters(String paramValue1);

	/*
	password.rule.description.minimum.numeric.characters
	Rule about the numeric characters required in a password.
	~1$s = number of characters required.
	have at least ~1$s numeric characters
	 */
	@DefaultMessage("have at least {0} numeric characters")
	@Key("password_rule_description_minimum_numeric_characters")
	String password_rule_description_minimum_numeric_characters(String paramValue1);

	/*
	password.rule.description.minimum.punctuation.characters
	Rule about the punctuation characters required in a password.
	~1$s = number of characters required.
	have at least ~1$s special characters such as punctuation marks
	 */
	@DefaultMessage("have at least {0} special characters such as punctuation marks")
	@Key("password_rule_description_minimum_punctuation_characters")
	String password_rule_description_minimum_punctuation_characters(String paramValue1);

	/*
	password.rule.description.minimum.uppercase.characters
	Rule about the uppercase characters required in a password.
	~1$s = number of characters required.
	have at least ~1$s uppercase letters
	 */
	@DefaultMessage("have at least {0} uppercase letters")
	@Key("password_rule_description_minimum_uppercase_characters")
	String password_rule_description_minimum_uppercase_characters(String paramValue1);

	/*
	password.tip.forgot.your.password.requires.email.address
	This password hint is appropriate if the account already has a password but no email address, so the Forgot Your Password feature cannot work.
	For the "Forgot your password?" feature to work, you must ~1$sadd at least one email address~2$s to your account.
	 */
	@DefaultMessage("For the \"Forgot your password?\" feature to work, you must {0}add at least one email address{1} to your account.")
	@Key("password_tip_forgot_your_password_requires_email_address")
	String password_tip_forgot_your_password_requires_email_address(String paramValue1, String paramValue2);

	/*
	permalink.title.text
	Permanent Link to ~1$s
	Permanent Link to ~1$s
	 */
	@DefaultMessage("Permanent Link to {0}")
	@Key("permalink_title_text")
	String permalink_title_text(String paramValue1);

	/*
	personaldraft.description.comment.no.space
	Description of a personal draft that's being used to let someone reply to a comment.
	~1$s is a user name
	~2$s is a entry title
	~3$s is a project name
	You started a comment in reply to ~1$s regarding ~2$s in the ~3$s space.
	 */
	@DefaultMessage("You started a comment in reply to {0} regarding {1} in the {2} space.")
	@Key("personaldraft_description_comment_no_space")
	String personaldraft_description_comment_no_space(String parentAuthor, String entryTitle, String spaceName);

	/*
	personaldraft.description.comment.with.space
	Description of a personal draft that's being used to let someone reply to a comment on an entry in another space
	~1$s is a user name
	~2$s is a project name
	~3$s is a entry title
	~4$s is a project name
	You started a comment in reply to ~1$s in the ~2$s space regarding ~3$s in the ~4$s space.
	 */
	@DefaultMessage("You started a comment in reply to {0} in the {1} space regarding {2} in the {3} space.")
	@Key("personaldraft_description_comment_with_space")
	String personaldraft_description_comment_with_space(String parentAuthor, String parentSpaceName, String entryTitle, String spaceName);

	/*
	personaldraft.description.edit.no.space
	Description of a personal draft that's being used to let someone edit something in the local server
	~1$s is the thing being edited, such as comment or entry
	~2$s is a project name
	You started editing this ~1$s in the ~2$s space.
	 */
	@DefaultMessage("You started editing this {0} in the {1} space.")
	@Key("personaldraft_description_edit_no_space")
	String personaldraft_description_edit_no_space(String entityType, String spaceName);

	/*
	personaldraft.description.emailreply.no.space
	Description of a personal draft that's being used to track an intent to send a reply by email to a comment.
	~1$s is a user name
	~2$s is a entry title
	~3$s is a project name
	You started an email reply to ~1$s regarding ~2$s in the ~3$s space.
	 */
	@DefaultMessage("You started an email reply to {0} regarding {1} in the {2} space.")
	@Key("personaldraft_description_emailreply_no_space")
	String personaldraft_description_emailreply_no_space(String parentAuthor, String entryTitle, String spaceName);

	/*
	personaldraft.description.emailreply.with.space
	Description of a personal draft that's being used to track an intent to send a reply by email to a comment on an entry in another space
	~1$s is a user name
	~2$s is a project name
	~3$s is a entry title
	~4$s is a project name
	You started an email reply to ~1$s in the ~2$s space regarding ~3$s in the ~4$s space.
	 */
	@DefaultMessage("You started an email reply to {0} in the {1} space regarding {2} in the {3} space.")
	@Key("personaldraft_description_emailreply_with_space")
	String personaldraft_description_emailreply_with_space(String parentAuthor, String parentSpaceName, String entryTitle, String spaceName);

	/*
	personaldraft.description.new.entry.no.space
	Description of a personal draft that's being used to create a new entry
	~1$s is the title
	You started ~1$s.
	 */
	@DefaultMessage("You started {0}.")
	@Key("personaldraft_description_new_entry_no_space")
	String personaldraft_description_new_entry_no_space(String entryTitle);

	/*
	personaldraft.description.new.entry.with.space
	Description of a personal draft that's being used to create a new entry
	~1$s is the title
	~2$s is the project name
	You started ~1$s in the ~2$s space.
	 */
	@DefaultMessage("You started {0} in the {1} space.")
	@Key("personaldraft_description_new_entry_with_space")
	String personaldraft_description_new_entry_with_space(String entryTitle, String spaceName);

	/*
	personaldraft.proxy.comment.source.display.title
	The display title of an autosaved personal draft when the draft represents a comment to another entry .
	~1$s is the title of the entry
	Commenting on ~1$s
	 */
	@DefaultMessage("Commenting on {0}")
	@Key("personaldraft_proxy_comment_source_display_title")
	String personaldraft_proxy_comment_source_display_title(String sourceTitle);

	/*
	personaldraft.proxy.reclassify.source.display.title
	The display title of an autosaved personal draft when the draft represents reclassifying an entry.
	~1$s is a space or post title
	Tagging ~1$s
	 */
	@DefaultMessage("Tagging {0}")
	@Key("personaldraft_proxy_reclassify_source_display_title")
	String personaldraft_proxy_reclassify_source_display_title(String sourceTitle);

	/*
	personaldraft.proxy.share.source.display.title
	The display title of an autosaved personal draft when the draft represents sharing an entry.
	~1$s is a space or post title
	Sharing ~1$s
	 */
	@DefaultMessage("Sharing {0}")
	@Key("personaldraft_proxy_share_source_display_title")
	String personaldraft_proxy_share_source_display_title(String sourceTitle);

	/*
	personaldraft.proxy.task.source.display.title
	The display title of an autosaved personal draft when the draft represents tasking an entry.
	~1$s is a space or post title
	Tasking ~1$s
	 */
	@DefaultMessage("Tasking {0}")
	@Key("personaldraft_proxy_task_source_display_title")
	String personaldraft_proxy_task_source_display_title(String sourceTitle);

	/*
	perspective.banner.with.daterange.message
	~1$s starting date
	~2$s ending date
	Displaying all tags appearing during ~1$s - ~2$s
	 */
	@DefaultMessage("Displaying all tags appearing during {0} - {1}")
	@Key("perspective_banner_with_daterange_message")
	String perspective_banner_with_daterange_message(String startDate, String endDate);

	/*
	pluginedit.html.title
	The title for the plugin edit page, as an HTML caption.
	~1$s is the plugin title
	~1$s Configuration
	 */
	@DefaultMessage("{0} Configuration")
	@Key("pluginedit_html_title")
	String pluginedit_html_title(String pluginName);

	/*
	pluginedit.plugin.selector.with.label
	A label for a selector element to pick a plugin.
	~1$s is the plugin name
	Configure Plugin ~1$s
	 */
	@DefaultMessage("Configure Plugin {0}")
	@Key("pluginedit_plugin_selector_with_label")
	String pluginedit_plugin_selector_with_label(String pluginName);

	/*
	principal.error.message.duplicate.user.mapping
	Reason given for invalidating a group membership change that would map a group to a principal that is already mapped to a user.
	~1$s = user name of the user to which you attempted to map the principal
	~2$s = string encoding the principal to which you attempted to map the user
	~3$s = user name of the user to which the principal is currently mapped
	The user ~1$s is mapped to the principal ~2$s, but this is already associated with the user ~3$s.
	 */
	@DefaultMessage("The user {0} is mapped to the principal {1}, but this is already associated with the user {2}.")
	@Key("principal_error_message_duplicate_user_mapping")
	String principal_error_message_duplicate_user_mapping(String userName, String principalName, String existingUserName);

	/*
	principal.error.message.invalid.encoding
	Message indicating that you have dialed in an invalid principal encoding error
	~1$s is the string encoding
	~1$s is not a valid principal encoding.
	 */
	@DefaultMessage("{0} is not a valid principal encoding.")
	@Key("principal_error_message_invalid_encoding")
	String principal_error_message_invalid_encoding(String encoding);

	/*
	principal.error.message.missing.type
	This is used to warn the user that, in dealing with a binding, we encountered a principal type that is not correctly mapped
	@param principal type of the unknown principal
	The principal type ~1$s could not be found. This may mean that this TeamPage server is missing a plug-in required by some user or group principals that are used in this journal.
	 */
	@DefaultMessage("The principal type {0} could not be found. This may mean that this TeamPage server is missing a plug-in required by some user or group principals that are used in this journal.")
	@Key("principal_error_message_missing_type")
	String principal_error_message_missing_type(String principalType);

	/*
	principal.error.message.reserved.encoding
	Message indicating that you have dialed in a principal encoding error
	~1$s is the string encoding
	~1$s is a reserved principal encoding and may not be used for this user account.
	 */
	@DefaultMessage("{0} is a reserved principal encoding and may not be used for this user account.")
	@Key("principal_error_message_reserved_encoding")
	String principal_error_message_reserved_encoding(String encoding);

	/*
	principaldetails.add.account.failed.message.ioexception
	~1$s is the error message
	Add failed:  ~1$s
	 */
	@DefaultMessage("Add failed:  {0}")
	@Key("principaldetails_add_account_failed_message_ioexception")
	String principaldetails_add_account_failed_message_ioexception(String errorMessage);

	/*
	principaldetails.add.account.failed.message.username.in.use
	~1$s is a user name
	Add failed:  A user named ~1$s already exists.
	 */
	@DefaultMessage("Add failed:  A user named {0} already exists.")
	@Key("principaldetails_add_account_failed_message_username_in_use")
	String principaldetails_add_account_failed_message_username_in_use(String userName);

	/*
	principaldetails.already.in.use.message
	~1$s is a principal encoding like user:test
	The principal ~1$s is already bound to an existing account.
	 */
	@DefaultMessage("The principal {0} is already bound to an existing account.")
	@Key("principaldetails_already_in_use_message")
	String principaldetails_already_in_use_message(String principalName);

	/*
	print.edit.default.preferences.link.text
	~1$s is the name of a skin
	Edit Defaults for ~1$s Skin
	 */
	@DefaultMessage("Edit Defaults for {0} Skin")
	@Key("print_edit_default_preferences_link_text")
	String print_edit_default_preferences_link_text(String skinName);

	/*
	print.toggle.title.details
	For the printing feature, the label on the checkbox that tells whether one will include the details of an entry on the printable view.
	~1$s is the compact summary on an entry
	Check to Include Details for ~1$s
	 */
	@DefaultMessage("Check to Include Details for {0}")
	@Key("print_toggle_title_details")
	String print_toggle_title_details(String entryTitle);

	/*
	print.toggle.title.entity
	For the printing feature, the label on the checkbox that tells whether one will include a given comment thread on the printable view.
	~1$s is a comment count
	Check to Include ~1$s
	 */
	@DefaultMessage("Check to Include {0}")
	@Key("print_toggle_title_entity")
	String print_toggle_title_entity(String entityName);

	/*
	print.toggle.title.snippet
	For the printing feature, the label on the checkbox that tells whether one will include just a snippet on the entry on the printable view.
	~1$s is a compact summary on an entry
	Check to Include a Snippet of ~1$s
	 */
	@DefaultMessage("Check to Include a Snippet of {0}")
	@Key("print_toggle_title_snippet")
	String print_toggle_title_snippet(String entryTitle);

	/*
	print.toggle.title.titledetails
	For the printing feature, the label on the checkbox that tells whether one will include the title and details of an entry on the printable view.
	~1$s is a compact summary on an entry
	Check to Include Title and Details for ~1$s
	 */
	@DefaultMessage("Check to Include Title and Details for {0}")
	@Key("print_toggle_title_titledetails")
	String print_toggle_title_titledetails(String entryTitle);

	/*
	print.toggle.title.titleonly
	For the printing feature, the label on the checkbox that tells whether one will include just the title of an entry on the printable view.
	~1$s is the compact summary on an entry
	Check to Include Title for ~1$s
	 */
	@DefaultMessage("Check to Include Title for {0}")
	@Key("print_toggle_title_titleonly")
	String print_toggle_title_titleonly(String entryTitle);

	/*
	print.view.summary.multiitem.multientry
	Summary of a print job containing multiple items.
	~1$s is a count of paragraphs
	~2$s is a count of entries
	{0} paragraphs from {1} articles
	 */
	@DefaultMessage("{0} paragraphs from {1} articles")
	@Key("print_view_summary_multiitem_multientry")
	String print_view_summary_multiitem_multientry(String paragraphCount, String articleCount);

	/*
	print.view.summary.multiitem.singleentry
	Summary of a print job containing multiple items.
	~1$s is a count of paragraphs
	~2$s is a count of entries
	{0} paragraphs from {1} article
	 */
	@DefaultMessage("{0} paragraphs from {1} article")
	@Key("print_view_summary_multiitem_singleentry")
	String print_view_summary_multiitem_singleentry(String paragraphCount, String articleCount);

	/*
	print.view.summary.singleitem.multientry
	Summary of a print job containing a single item.
	~1$s is a count of paragraphs
	~2$s is a count of entries
	{0} paragraph from {1} articles
	 */
	@DefaultMessage("{0} paragraph from {1} articles")
	@Key("print_view_summary_singleitem_multientry")
	String print_view_summary_singleitem_multientry(String paragraphCount, String articleCount);

	/*
	print.view.summary.singleitem.singleentry
	Summary of a print job containing a single item.
	~1$s is a count of paragraphs
	~2$s is a count of entries
	{0} paragraph from {1} article
	 */
	@DefaultMessage("{0} paragraph from {1} article")
	@Key("print_view_summary_singleitem_singleentry")
	String print_view_summary_singleitem_singleentry(String paragraphCount, String articleCount);

	/*
	private.draft.count.plural
	For the leakage admin page, show the total count of private drafts along with the title of the entity erase draft group to which they belong
	 ~1$s - Draft Count
	{0} Private Drafts
	 */
	@DefaultMessage("{0} Private Drafts")
	@Key("private_draft_count_plural")
	String private_draft_count_plural(String draftCount);

	/*
	private.draft.unique.user.count.plural
	For the leakage admin page, show the count of unique users who have private drafts along with the title of the entity erase draft group to which they belong
	 ~1$s - Unique user count
	{0} Unique Users
	 */
	@DefaultMessage("{0} Unique Users")
	@Key("private_draft_unique_user_count_plural")
	String private_draft_unique_user_count_plural(String userCount);
	
	/*
	profile.org.type.user.type
	For the org type viewer of Profile Hierarchy
	 ~1$s - UserCount
	{0} User
	 */
	@DefaultMessage("{0} User")
	@Key("profile_org_type_user_type")
	String profile_org_type_user_type(String userCount);
	
	/*
	profile.pictures.extsync.lastsyc.date
	~1$s is the date of the most recent synchronization (formatted date string)
	Last synchronized at ~1$s
	 */
	@DefaultMessage("Last synchronized at {0}")
	@Key("profile_pictures_extsync_lastsyc_date")
	String profile_pictures_extsync_lastsyc_date(String syncDate);


	/*
	profilepictures.user.view.title
	These words describe the page that allows you to choose profile pictures by user.
	~1$s is the user's name
	Profile Pictures for ~1$s
	 */
	@DefaultMessage("Profile Pictures for {0}")
	@Key("profilepictures_user_view_title")
	String profilepictures_user_view_title(String userName);

	/*
	progress.bar.hover.title
	Describes the states of a progress bar:
	~1$s = number of something it in a completed state, finished
	~2$s = number of something that is incomplete because it is either still in progress or waiting to progress, unfinished.
	~3$s = number of something that is remaining to get on the road, whether work has started on it or not
	{0} complete, {1} finished, {2} remaining
	 */
	@DefaultMessage("{0} complete, {1} finished, {2} remaining")
	@Key("progress_bar_hover_title")
	String progress_bar_hover_title(String completeCount, String finishedCount, String remainingCount);

	/*
	project.author.by.email.any.project.server.mailbox.note
	This is part of an instruction message given to the user on how to author an entry for a specific space by email.  If one email alias is to be used to author by email for all spaces, then the instruction needs to be somewhat different.
	~1$s server email alias for emailed articles
	~2$s server email alias domain for emailed articles
	~3$s e.g, ' mail.example'
	Send email to it to post to this journal. Add the name of the space after an @ to direct it to a space in which you have permission to author by email, e.g., ~1$s@~2$s~3$s.
	 */
	@DefaultMessage("Send email to it to post to this journal. Add the name of the space after an @ to direct it to a space in which you have permission to author by email, e.g., {0}@{1}{2}.")
	@Key("project_author_by_email_any_project_server_mailbox_note")
	String project_author_by_email_any_project_server_mailbox_note(String mailboxName, String serverName, String spaceSeparator);

	/*
	project.author.by.email.server.mailbox.note
	This is part of an instruction message given to the user on how to author an entry for a specific space by email.
	~1$s server email alias for emailed articles
	~2$s server email alias domain for emailed articles
	~3$s e.g, ' mail.example'
	Send an email to that address to post to this space, adding ~1$s@~2$s~3$s to the end of the subject to direct it to this space.
	 */
	@DefaultMessage("Send an email to that address to post to this space, adding {0}@{1}{2} to the end of the subject to direct it to this space.")
	@Key("project_author_by_email_server_mailbox_note")
	String project_author_by_email_server_mailbox_note(String mailboxName, String serverName, String spaceSeparator);

	/*
	projects.project.preferences
	The title for the page of project-specific preference settings, not counting the suffix.
	~1$s is a Space display-name
	~1$s Space Preferences
	 */
	@DefaultMessage("{0} Space Preferences")
	@Key("projects_project_preferences")
	String projects_project_preferences(String spaceName);

	/*
	psetup.categories.error.message.manage.non.existent.labelname
	Reason given for refusing to manage a terminal tag that does not actually exist in a journal
	~1$s = the label kind string (topic, people, project, or keyword)
	~2$s = string representing the actual tag name (relative to its leaf), without a slash prefix
	~3$s = string representing the journal
	The ~1$s tag name ~2$s does not exist in the ~3$s space.
	 */
	@DefaultMessage("The {0} tag name {1} does not exist in the {2} space.")
	@Key("psetup_categories_error_message_manage_non_existent_labelname")
	String psetup_categories_error_message_manage_non_existent_labelname(String labelKind, String labelName, String spaceName);

	/*
	psetup.categories.invalid.label.name.error.message
	This message is displayed when someone types an invalid tag name, like one with whitespace.
	 ~1$s - the unfixed tag name
	The tag "~1$s" contains invalid characters or an invalid sequence of colons.  Tags may contain colons, but may not begin or end with a colon, and may not have two or more consecutive colons.  Tags may not contain most other common punctuation.
	 */
	@DefaultMessage("The tag \"{0}\" contains invalid characters or an invalid sequence of colons.  Tags may contain colons, but may not begin or end with a colon, and may not have two or more consecutive colons.  Tags may not contain most other common punctuation.")
	@Key("psetup_categories_invalid_label_name_error_message")
	String psetup_categories_invalid_label_name_error_message(String labelName);

	/*
	psetup.erase.notification.of.erasure
	The text of the entity-erase notification entry.
	~1$s is the entry title
	Deleted ~1$s [[+:erasure]]
	 */
	@DefaultMessage("Deleted {0} [[+:erasure]]")
	@Key("psetup_erase_notification_of_erasure")
	String psetup_erase_notification_of_erasure(String entryTitle);

	/*
	psetup.mail.settings.page.title
	This is the HTML page title for the the journal settings page for configuring a space's mailbox (incoming email settings).
	 Follow a similar pattern to translate:
	"space" means one of *many* possible groups shared by teams of authors in the local server
	~1$s - Space Name
	1st part: ~1$s = "tag" noun for the name of a particular journal
	{0} Space Mailbox Settings
	 */
	@DefaultMessage("{0} Space Mailbox Settings")
	@Key("psetup_mail_settings_page_title")
	String psetup_mail_settings_page_title(String spaceName);

	/*
	psetup.mailbox.email.entries.help.tip
	The instructions above are supplemented by a tip that a help link is available if the user needs more detail.  The help link is described.
	~1$s is the help url
	To learn more about submitting articles by email, see the online <a href="~1$s" target="TractionHelp">help</a>.
	 */
	@DefaultMessage("To learn more about submitting articles by email, see the online <a href=\"{0}\" target=\"TractionHelp\">help</a>.")
	@Key("psetup_mailbox_email_entries_help_tip")
	String psetup_mailbox_email_entries_help_tip(String helpUrl);

	/*
	psetup.mailbox.remove.email.alias.button.title
	Button to remove alias
	~1$s the email alias being removed
	Remove Email Alias Rule ~1$s
	 */
	@DefaultMessage("Remove Email Alias Rule {0}")
	@Key("psetup_mailbox_remove_email_alias_button_title")
	String psetup_mailbox_remove_email_alias_button_title(String aliasRule);

	/*
	psetup.mailbox.remove.email.header.rule.button.title
	Button to remove email header rule
	~1$s the email header rule being removed
	Remove Email Header Rule ~1$s
	 */
	@DefaultMessage("Remove Email Header Rule {0}")
	@Key("psetup_mailbox_remove_email_header_rule_button_title")
	String psetup_mailbox_remove_email_header_rule_button_title(String headerRule);

	/*
	psetup.mailbox.server.mail.settings.tip
	The settings the reference is about are hidden, but a link goes to the page where you can see and set them.
	~1$s opening link tag
	~2$s closing link tag
	You can configure the server mail settings on the ~1$sServer Settings | Email~2$s page.
	 */
	@DefaultMessage("You can configure the server mail settings on the {0}Server Settings | Email{1} page.")
	@Key("psetup_mailbox_server_mail_settings_tip")
	String psetup_mailbox_server_mail_settings_tip(String linkOpenTag, String linkCloseTag);

	/*
	psetup.mailbox.server.setup.shortcut.tip
	Message pointing out that one can execute a shortcut to go to the server setup.
	~1$s url pointing to the server setup page from Administration.aspx
	~2$s a long hover title telling the shortcut URL to paste to the browser
	This can be changed in <a onClick="return leavePage();" href="~1$s">Server Settings <img border=0 src="/images/ShortcutIcon.gif" alt="~2$s" title="~2$s"></a>
	 */
	@DefaultMessage("This can be changed in <a onClick=\"return leavePage();\" href=\"{0}\">Server Settings <img border=0 src=\"/images/ShortcutIcon.gif\" alt=\"{1}\" title=\"{1}\"></a>")
	@Key("psetup_mailbox_server_setup_shortcut_tip")
	String psetup_mailbox_server_setup_shortcut_tip(String settingsUrl, String shortcutText);

	/*
	psetup.mailbox.status.message.set.and.enabled
	If the server and project mailboxes are both set and enabled, the journal-settings email page should say the following about the journal.
	~1$s is the mailbox email address
	This space''s mailbox is ~1$s.  Messages sent to that address will be read and posted to this space.
	 */
	@DefaultMessage("This space''s mailbox is {0}.  Messages sent to that address will be read and posted to this space.")
	@Key("psetup_mailbox_status_message_set_and_enabled")
	String psetup_mailbox_status_message_set_and_enabled(String mailboxAddress);

	/*
	psetup.mailbox.status.message.set.and.project.disabled
	The value given for a project mailbox should match the <mailboxName>@<mailboxDomain> or <MailboxName> value in the server configuration.
	~1$s is the mailbox email address
	This space''s mailbox is ~1$s, but mail reading is disabled for this space.
	 */
	@DefaultMessage("This space''s mailbox is {0}, but mail reading is disabled for this space.")
	@Key("psetup_mailbox_status_message_set_and_project_disabled")
	String psetup_mailbox_status_message_set_and_project_disabled(String mailboxAddress);

	/*
	psetup.mailbox.status.message.set.and.server.and.project.disabled
	The value given for a project mailbox should match the <mailboxName>@<mailboxDomain> or <MailboxName> value in the server configuration.
	~1$s is the mailbox email address
	This space''s mailbox is ~1$s, but mail reading is disabled for both this space and the server.
	 */
	@DefaultMessage("This space''s mailbox is {0}, but mail reading is disabled for both this space and the server.")
	@Key("psetup_mailbox_status_message_set_and_server_and_project_disabled")
	String psetup_mailbox_status_message_set_and_server_and_project_disabled(String mailboxAddress);

	/*
	psetup.mailbox.status.message.set.and.server.disabled
	The value given for a project mailbox should match the <mailboxName>@<mailboxDomain> or <MailboxName> value in the server configuration.
	~1$s is the mailbox email address
	This space''s mailbox is ~1$s, but mail reading is disabled for this server.
	 */
	@DefaultMessage("This space''s mailbox is {0}, but mail reading is disabled for this server.")
	@Key("psetup_mailbox_status_message_set_and_server_disabled")
	String psetup_mailbox_status_message_set_and_server_disabled(String mailboxAddress);

	/*
	psetup.mailbox.status.summary
	This is the status summary for the mailbox.
	~1$s is the mailbox
	~2$s is the status
	Space mailbox (~1$s) ~2$s.
	 */
	@DefaultMessage("Space mailbox ({0}) {1}.")
	@Key("psetup_mailbox_status_summary")
	String psetup_mailbox_status_summary(String mailboxAddress, String statusText);

	/*
	psetup.mailtest.Server.Setup.Email.link
	The error description may tell the user to check his server settings.  To do this, he can click a link to go to the settings.
	~1$s is the url to go to the screen for server email settings
	<a target=_blank href="~1$s">Server Settings / Email</a>
	 */
	@DefaultMessage("<a target=_blank href=\"{0}\">Server Settings / Email</a>")
	@Key("psetup_mailtest_Server_Setup_Email_link")
	String psetup_mailtest_Server_Setup_Email_link(String serverSetupUrl);

	/*
	psetup.mailtest.contacting.mail.server.message
	As the mailbox configuration is tested, this message appears.  It reports the progress (where self-explanatory words can be inserted from the local configuration).
	Translations of the word "mailbox" should nominally be consistent with those used for the same word in other contexts, although a different word may be conventional if need be.  The words used for project mailbox and server mailbox should also correlate.
	~1$s = "local server" or "project"
	~2$s = real server name
	~3$s = account name to access mailbox
	~4$s = password used
	Contacting ~1$s mailbox on [~2$s] with username [~3$s] and password [~4$s]...
	 */
	@DefaultMessage("Contacting {0} mailbox on [{1}] with username [{2}] and password [{3}]...")
	@Key("psetup_mailtest_contacting_mail_server_message")
	String psetup_mailtest_contacting_mail_server_message(String protocol, String serverName, String userName, String password);

	/*
	psetup.mailtest.mailbox.page.title
	This page about configuration testing is a subpart of the Administration screen with the *Mailbox* associated with a space in its view.  The title of the page includes the space's name.
	Translations of the word "mailbox" should nominally be consistent with those used for the same word in other contexts, although a different word may be conventional if need be.  The words used for project mailbox and server mailbox should also correlate.
	~1$s is a project name
	~1$s Space Mailbox Configuration Test
	 */
	@DefaultMessage("{0} Space Mailbox Configuration Test")
	@Key("psetup_mailtest_mailbox_page_title")
	String psetup_mailtest_mailbox_page_title(String spaceName);

	/*
	psetup.mailtest.message.count.message
	This is more a progress report; it says how many messages are in the local inbox.
	Translations of the word "mailbox" should nominally be consistent with those used for the same word in other contexts, although a different word may be conventional if need be.  The words used for project mailbox and server mailbox should also correlate.
	~1$s = message count
	(There are ~1$s messages in the mailbox)
	 */
	@DefaultMessage("(There are {0} messages in the mailbox)")
	@Key("psetup_mailtest_message_count_message")
	String psetup_mailtest_message_count_message(String messageCount);

	/*
	psetup.newspage.newspage.name.textbox.description
	This is the description of the form element where the  name of the main page of a space as it appears in the locator can be edited (blank by default for personal drafts)
	~1$s is the default title words (e.g., "Dashboard" in English)
	The name for the main page of a space as it appears in the locator. (The locator does not appear in all skins.) If no custom dashboard name is supplied, the localized resource that corresponds to ~1$s will be used.
	 */
	@DefaultMessage("The name for the main page of a space as it appears in the locator. (The locator does not appear in all skins.) If no custom dashboard name is supplied, the localized resource that corresponds to {0} will be used.")
	@Key("psetup_newspage_newspage_name_textbox_description")
	String psetup_newspage_newspage_name_textbox_description(String defaultDashboardName);

	/*
	psetup.newspage.newspage.title.default
	~1$s is a space display-name
	~1$s Dashboard
	 */
	@DefaultMessage("{0} Dashboard")
	@Key("psetup_newspage_newspage_title_default")
	String psetup_newspage_newspage_title_default(String spaceName);

	/*
	psetup.newspage.newspage.title.textbox.description
	This is the description of the form element where the title (displayed at the top of the page) of a space or personal draft can be edited.
	~1$s is the localized version of the word "Dashboard"
	The title that appears at the top of the space dashboard, and as the HTML title of the dashboard view that appears in the browser tab or window caption. If no custom dashboard title is supplied, the localized resource that corresponds to the words ~1$s will be used. Use ''~1$s'' to refer to the space name.
	 */
	@DefaultMessage("The title that appears at the top of the space dashboard, and as the HTML title of the dashboard view that appears in the browser tab or window caption. If no custom dashboard title is supplied, the localized resource that corresponds to the words {0} will be used. Use ''{0}'' to refer to the space name.")
	@Key("psetup_newspage_newspage_title_textbox_description")
	String psetup_newspage_newspage_title_textbox_description(String defaultTitleWords);

	/*
	psetup.permissions.remove.permissions.button.title
	Button to remove permissions
	~1$s the principal being removed
	Remove Permissions for ~1$s
	 */
	@DefaultMessage("Remove Permissions for {0}")
	@Key("psetup_permissions_remove_permissions_button_title")
	String psetup_permissions_remove_permissions_button_title(String principalName);

	/*
	psetup.settings.button.title
	In Settings page, the button for saving the settings
	~1$s - Space Name
	Edit Settings for ~1$s Space
	 */
	@DefaultMessage("Edit Settings for {0} Space")
	@Key("psetup_settings_button_title")
	String psetup_settings_button_title(String spaceName);

	/*
	psetup.settings.page.title
	In Settings page, the title
	~1$s - Space Name
	Settings for ~1$s Space
	 */
	@DefaultMessage("Settings for {0} Space")
	@Key("psetup_settings_page_title")
	String psetup_settings_page_title(String spaceName);

	/*---------------------------------------+
	 | P         P                           |
	 +---------------------------------------*/

	/*
	published.html.title
	The title of the "Published" view.
	~1$s = a journal (project) name
	Published Articles in ~1$s
	 */
	@DefaultMessage("Published Articles in {0}")
	@Key("published_html_title")
	String published_html_title(String spaceName);

	/*
	publishes.summary.multi
	The summary of publishing a shared item.
	~1$s - the name of the entry count
	Parameter is the number of entries published
	{0} were published.
	 */
	@DefaultMessage("{0} were published.")
	@Key("publishes_summary_multi")
	String publishes_summary_multi(String articleCount);

	/*
	publishes.summary.one
	The summary of publishing a shared item.
	~1$s the name of the published entry
	Parameter is the entry title
	~1$s was published.
	 */
	@DefaultMessage("{0} was published.")
	@Key("publishes_summary_one")
	String publishes_summary_one(String entryTitle);

	/*
	publishes.title.multi
	The title of a change summary when multiple entries have been marked published
	~1$s is the count of entries
	Published ~1$s
	 */
	@DefaultMessage("Published {0}")
	@Key("publishes_title_multi")
	String publishes_title_multi(String articleCount);

	/*
	publishes.title.none
	In the new space "[space] Published" view, this indicates that the space has no published articles at all
	~1$s - the name of the Space
	~1$s Published Articles
	 */
	@DefaultMessage("{0} Published Articles")
	@Key("publishes_title_none")
	String publishes_title_none(String spaceName);

	/*
	publishes.title.one
	The title of a change summary when a single entry has been marked published
	~1$s is the title of the entry
	Published ~1$s
	 */
	@DefaultMessage("Published {0}")
	@Key("publishes_title_one")
	String publishes_title_one(String entryTitle);

	/*
	recent.edits.search.pagetitle
	Searching Recently Edited Articles for ~1$s search words
	Searching Recently Edited Articles for ~1$s
	 */
	@DefaultMessage("Searching Recently Edited Articles for {0}")
	@Key("recent_edits_search_pagetitle")
	String recent_edits_search_pagetitle(String searchText);

	/*
	recent.edits.search.title
	Search in the Recent Edits view.
	~1$s = a project name
	~2$s search words
	Searching Recently Edited Articles in ~1$s for ~2$s
	 */
	@DefaultMessage("Searching Recently Edited Articles in {0} for {1}")
	@Key("recent_edits_search_title")
	String recent_edits_search_title(String spaceName, String searchText);

	/*
	recent.edits.title
	The span title of the Recent Edits view.  The default behavior is now without a navigation subject.
	~1$s = a project name
	Recently Edited Articles in ~1$s
	 */
	@DefaultMessage("Recently Edited Articles in {0}")
	@Key("recent_edits_title")
	String recent_edits_title(String spaceName);


	/*
	reclassifies.title.multi
	The title of a change summary when multiple entries have had their classification changed.
	~1$s is the title of the entry
	Changed Tags on ~1$s
	 */
	@DefaultMessage("Changed Tags on {0}")
	@Key("reclassifies_title_multi")
	String reclassifies_title_multi(String entryTitle);

	/*
	reclassifies.title.one
	The title of a change summary when a single entry has had the classification changed.
	~1$s is the title of the entry
	Changed Tags on ~1$s
	 */
	@DefaultMessage("Changed Tags on {0}")
	@Key("reclassifies_title_one")
	String reclassifies_title_one(String entryTitle);

	/*
	regex.setting.error.message
	This text is shown in a succinct alert dialog, when the end user tries to do the following...
	Save a setting that has an invalid regular expression value, to any of the regular-expression fields held by a journal.
	For example, the title-field type might have an optional regular expression value, which the user imputs during the creation or editing of a title-field type.
	~1$s is the end user's invalid regular expression value
	Sorry, but the text "~1$s" cannot be parsed as a regular expression.  Please make sure that all occurrences of parenthesis, braces, and brackets are balanced, and that literal occurrences of these characters are escaped (preceded by a single backslash character).  Also make sure that all backslashes appear before other backslash characters (representing literal backslashes), or before a character that represents an escape sequence when preceded by a backslash.
	 */
	@DefaultMessage("Sorry, but the text \"{0}\" cannot be parsed as a regular expression.  Please make sure that all occurrences of parenthesis, braces, and brackets are balanced, and that literal occurrences of these characters are escaped (preceded by a single backslash character).  Also make sure that all backslashes appear before other backslash characters (representing literal backslashes), or before a character that represents an escape sequence when preceded by a backslash.")
	@Key("regex_setting_error_message")
	String regex_setting_error_message(String pattern);

	/*
	rejected.html.title
	The title of the "Rejected Articles" view, when the space is known.
	~1$s = a project name
	Rejected Articles in ~1$s
	 */
	@DefaultMessage("Rejected Articles in {0}")
	@Key("rejected_html_title")
	String rejected_html_title(String spaceName);

	/*
	removefromwatchlist.confirmation.AUTHORS
	The text of the confirmation dialog after a user removes an author from a watchlist.
	~1$s is name of the author (possibly presented with unusual characters)
	You will no longer be notified about ~1$s.
	 */
	@DefaultMessage("You will no longer be notified about {0}.")
	@Key("removefromwatchlist_confirmation_AUTHORS")
	String removefromwatchlist_confirmation_AUTHORS(String authorName);

	/*
	removefromwatchlist.confirmation.ENTRIES.comments
	The text of the confirmation dialog after a user removes a comment reply thread from his watchlist.
	~1$s is title of the parent entry
	You will no longer be notified about new comments in this thread (~1$s).
	 */
	@DefaultMessage("You will no longer be notified about new comments in this thread ({0}).")
	@Key("removefromwatchlist_confirmation_ENTRIES_comments")
	String removefromwatchlist_confirmation_ENTRIES_comments(String entryTitle);

	/*
	removefromwatchlist.confirmation.ENTRIES.comments.edits
	The text of the confirmation dialog after a user removes a comment reply thread and the parent post from his watchlist.
	~1$s is title of the parent entry
	You will no longer be notified about new comments in this thread and and updates to this article (~1$s).
	 */
	@DefaultMessage("You will no longer be notified about new comments in this thread and and updates to this article ({0}).")
	@Key("removefromwatchlist_confirmation_ENTRIES_comments_edits")
	String removefromwatchlist_confirmation_ENTRIES_comments_edits(String entryTitle);

	/*
	removefromwatchlist.confirmation.ENTRIES.comments.edits.tags
	The text of the confirmation dialog after a user removes a comment reply thread and its parent post from his watchlist.
	~1$s is title of the parent entry
	You will no longer be notified about new comments in this thread and updates and tag changes to this article (~1$s).
	 */
	@DefaultMessage("You will no longer be notified about new comments in this thread and updates and tag changes to this article ({0}).")
	@Key("removefromwatchlist_confirmation_ENTRIES_comments_edits_tags")
	String removefromwatchlist_confirmation_ENTRIES_comments_edits_tags(String entryTitle);


}
