package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Constants;

public interface Help extends Constants {

	/**
	 * Translated "Missing File".
	 * 
	 * @return translated "Missing File"
	 */
	@DefaultStringValue("Missing File")
	@Key("missing_file_title")
	String missing_file_title();	

	/**
	 * Translated "Full Details<br> <iframe scrolling="no" frameborder="0" marginheight="0" marginwidth="0" src="/traction?type=feedbackdetails&detail=full"></iframe> <br><br> Brief Details<br> <iframe scrolling="no" frameborder="0" marginheight="0" marginwidth="0" src="/traction?type=feedbackdetails&detail=brief"></iframe>".
	 * 
	 * @return translated "Full Details<br> <iframe scrolling="no" frameborder="0" marginheight="0" marginwidth="0" src="/traction?type=feedbackdetails&detail=full"></iframe> <br><br> Brief Details<br> <iframe scrolling="no" frameborder="0" marginheight="0" marginwidth="0" src="/traction?type=feedbackdetails&detail=brief"></iframe>"
	 */
	@DefaultStringValue("Full Details<br> <iframe scrolling=\"no\" frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\" src=\"/traction?type=feedbackdetails&detail=full\"></iframe> <br><br> Brief Details<br> <iframe scrolling=\"no\" frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\" src=\"/traction?type=feedbackdetails&detail=brief\"></iframe>")
	@Key("permission_f_content")
	String permission_f_content();	

	/**
	 * Translated "Send Diagnostic Feedback".
	 * 
	 * @return translated "Send Diagnostic Feedback"
	 */
	@DefaultStringValue("Send Diagnostic Feedback")
	@Key("permission_f_title")
	String permission_f_title();	

	/**
	 * Translated "Change Tags".
	 * 
	 * @return translated "Change Tags"
	 */
	@DefaultStringValue("Change Tags")
	@Key("permission_R_title")
	String permission_R_title();	

	/**
	 * Translated "Controls who is allowed to modify tags from this space during change tags operations.".
	 * 
	 * @return translated "Controls who is allowed to modify tags from this space during change tags operations."
	 */
	@DefaultStringValue("Controls who is allowed to modify tags from this space during change tags operations.")
	@Key("permission_R_content")
	String permission_R_content();	

	/**
	 * Translated "Export".
	 * 
	 * @return translated "Export"
	 */
	@DefaultStringValue("Export")
	@Key("permission_P_title")
	String permission_P_title();	

	/**
	 * Translated "Controls who is allowed to export article content to PDF, WordML, etc. using the Export Articles feature.".
	 * 
	 * @return translated "Controls who is allowed to export article content to PDF, WordML, etc. using the Export Articles feature."
	 */
	@DefaultStringValue("Controls who is allowed to export article content to PDF, WordML, etc. using the Export Articles feature.")
	@Key("permission_P_content")
	String permission_P_content();	

	/**
	 * Translated "Access Address Book".
	 * 
	 * @return translated "Access Address Book"
	 */
	@DefaultStringValue("Access Address Book")
	@Key("permission_v_title")
	String permission_v_title();	

	/**
	 * Translated "Governs access to functions that may disclose a list of users.  If allowed, the covered users will be able to access the following functions: <br><br> Visibility, which shows what users can read a given article once it has been posted.  <br><br> Email Address Completion; Traction's outgoing mail forms do completion against Traction's built-in users and against users with email addresses listed in Active Directory. Email address completion is also enabled on the Advanced Search form.  <br><br> We recommend that this permission be granted to internal users, but not to Visitor or guests (like customers) in order to prevent disclosure of email addresses.".
	 * 
	 * @return translated "Governs access to functions that may disclose a list of users.  If allowed, the covered users will be able to access the following functions: <br><br> Visibility, which shows what users can read a given article once it has been posted.  <br><br> Email Address Completion; Traction's outgoing mail forms do completion against Traction's built-in users and…"
	 */
	@DefaultStringValue("Governs access to functions that may disclose a list of users.  If allowed, the covered users will be able to access the following functions: <br><br> Visibility, which shows what users can read a given article once it has been posted.  <br><br> Email Address Completion; Traction's outgoing mail forms do completion against Traction's built-in users and against users with email addresses listed in Active Directory. Email address completion is also enabled on the Advanced Search form.  <br><br> We recommend that this permission be granted to internal users, but not to Visitor or guests (like customers) in order to prevent disclosure of email addresses.")
	@Key("permission_v_content")
	String permission_v_content();	

	/**
	 * Translated "Modify Account".
	 * 
	 * @return translated "Modify Account"
	 */
	@DefaultStringValue("Modify Account")
	@Key("permission_u_title")
	String permission_u_title();	

	/**
	 * Translated "If allowed, user is allowed to edit preferences and other account settings.  Otherwise, the My Account link does not appear and access to the pages are not granted.  <br><br> This permission should generally be granted to Everyone.".
	 * 
	 * @return translated "If allowed, user is allowed to edit preferences and other account settings.  Otherwise, the My Account link does not appear and access to the pages are not granted.  <br><br> This permission should generally be granted to Everyone."
	 */
	@DefaultStringValue("If allowed, user is allowed to edit preferences and other account settings.  Otherwise, the My Account link does not appear and access to the pages are not granted.  <br><br> This permission should generally be granted to Everyone.")
	@Key("permission_u_content")
	String permission_u_content();	

	/**
	 * Translated "System Folders refer to folders where Traction's configuration files are stored. By enabling users to modify these folders, certain configuration changes, such as uploading skin files, can be accomplished remotely.  <br><br> Should only be granted to the people responsible for maintaining your Traction installation.".
	 * 
	 * @return translated "System Folders refer to folders where Traction's configuration files are stored. By enabling users to modify these folders, certain configuration changes, such as uploading skin files, can be accomplished remotely.  <br><br> Should only be granted to the people responsible for maintaining your Traction installation."
	 */
	@DefaultStringValue("System Folders refer to folders where Traction's configuration files are stored. By enabling users to modify these folders, certain configuration changes, such as uploading skin files, can be accomplished remotely.  <br><br> Should only be granted to the people responsible for maintaining your Traction installation.")
	@Key("permission_s_content")
	String permission_s_content();	

	/**
	 * Translated "Modify System Folders".
	 * 
	 * @return translated "Modify System Folders"
	 */
	@DefaultStringValue("Modify System Folders")
	@Key("permission_s_title")
	String permission_s_title();	

	/**
	 * Translated "Allows the specified people to read articles posted by themselves.  If they do not also have read permission, they will not be able to see tags from this space.  If the "Publish/Draft" status feature is enabled for this space, users who have been granted this permission will still be able to read their own articles and comments regardless of whether they are still in the draft state.".
	 * 
	 * @return translated "Allows the specified people to read articles posted by themselves.  If they do not also have read permission, they will not be able to see tags from this space.  If the "Publish/Draft" status feature is enabled for this space, users who have been granted this permission will still be able to read their own articles and…"
	 */
	@DefaultStringValue("Allows the specified people to read articles posted by themselves.  If they do not also have read permission, they will not be able to see tags from this space.  If the \"Publish/Draft\" status feature is enabled for this space, users who have been granted this permission will still be able to read their own articles and comments regardless of whether they are still in the draft state.")
	@Key("permission_o_content")
	String permission_o_content();	

	/**
	 * Translated "Read Own Articles".
	 * 
	 * @return translated "Read Own Articles"
	 */
	@DefaultStringValue("Read Own Articles")
	@Key("permission_o_title")
	String permission_o_title();	

	/**
	 * Translated "Controls who is allowed to add, remove, or change files stored in Traction's /pub folder.  The contents of the /pub folder are visible to everyone without requiring login, but only users with this permission can control its contents.  <br><br> Should only be granted to the people responsible for maintaining your Traction installation, and people with an established need to post non-permissioned content (for example, Flash or Quicktime movies referred to in Traction articles) for the general public.".
	 * 
	 * @return translated "Controls who is allowed to add, remove, or change files stored in Traction's /pub folder.  The contents of the /pub folder are visible to everyone without requiring login, but only users with this permission can control its contents.  <br><br> Should only be granted to the people responsible for…"
	 */
	@DefaultStringValue("Controls who is allowed to add, remove, or change files stored in Traction's /pub folder.  The contents of the /pub folder are visible to everyone without requiring login, but only users with this permission can control its contents.  <br><br> Should only be granted to the people responsible for maintaining your Traction installation, and people with an established need to post non-permissioned content (for example, Flash or Quicktime movies referred to in Traction articles) for the general public.")
	@Key("permission_p_content")
	String permission_p_content();	

	/**
	 * Translated "Modify /pub Folder".
	 * 
	 * @return translated "Modify /pub Folder"
	 */
	@DefaultStringValue("Modify /pub Folder")
	@Key("permission_p_title")
	String permission_p_title();	

	/**
	 * Translated "Governs who is allowed to see this space's tags and read its articles.  If the "Publish/Draft" status feature is enabled for this space, this permission will not allow users to read articles that are in the draft state (administrators must grant Read Drafts permission separately).".
	 * 
	 * @return translated "Governs who is allowed to see this space's tags and read its articles.  If the "Publish/Draft" status feature is enabled for this space, this permission will not allow users to read articles that are in the draft state (administrators must grant Read Drafts permission separately)."
	 */
	@DefaultStringValue("Governs who is allowed to see this space's tags and read its articles.  If the \"Publish/Draft\" status feature is enabled for this space, this permission will not allow users to read articles that are in the draft state (administrators must grant Read Drafts permission separately).")
	@Key("permission_r_content")
	String permission_r_content();	

	/**
	 * Translated "Read".
	 * 
	 * @return translated "Read"
	 */
	@DefaultStringValue("Read")
	@Key("permission_r_title")
	String permission_r_title();	

	/**
	 * Translated "Controls who is allowed to delete any article posted to this space.".
	 * 
	 * @return translated "Controls who is allowed to delete any article posted to this space."
	 */
	@DefaultStringValue("Controls who is allowed to delete any article posted to this space.")
	@Key("permission_X_content")
	String permission_X_content();	

	/**
	 * Translated "Delete".
	 * 
	 * @return translated "Delete"
	 */
	@DefaultStringValue("Delete")
	@Key("permission_X_title")
	String permission_X_title();	

	/**
	 * Translated "Controls who is allowed to post new articles to the share folder. If read is not granted and post is granted, the share folder can function as a write-only drop box.".
	 * 
	 * @return translated "Controls who is allowed to post new articles to the share folder. If read is not granted and post is granted, the share folder can function as a write-only drop box."
	 */
	@DefaultStringValue("Controls who is allowed to post new articles to the share folder. If read is not granted and post is granted, the share folder can function as a write-only drop box.")
	@Key("permission_W_content")
	String permission_W_content();	

	/**
	 * Translated "Write Share Folder".
	 * 
	 * @return translated "Write Share Folder"
	 */
	@DefaultStringValue("Write Share Folder")
	@Key("permission_W_title")
	String permission_W_title();	

	/**
	 * Translated "Governs access to Traction's built-in stylesheet editor, which allows users to customize the color scheme and layout of the default Ocean skin.  <br><br> This permission should generally be granted to Everyone, except in cases where you want to prevent users from customizing stylesheets.".
	 * 
	 * @return translated "Governs access to Traction's built-in stylesheet editor, which allows users to customize the color scheme and layout of the default Ocean skin.  <br><br> This permission should generally be granted to Everyone, except in cases where you want to prevent users from customizing stylesheets."
	 */
	@DefaultStringValue("Governs access to Traction's built-in stylesheet editor, which allows users to customize the color scheme and layout of the default Ocean skin.  <br><br> This permission should generally be granted to Everyone, except in cases where you want to prevent users from customizing stylesheets.")
	@Key("permission_U_content")
	String permission_U_content();	

	/**
	 * Translated "Edit Stylesheets".
	 * 
	 * @return translated "Edit Stylesheets"
	 */
	@DefaultStringValue("Edit Stylesheets")
	@Key("permission_U_title")
	String permission_U_title();	

	/**
	 * Translated "Controls who is allowed to access the Server Setup views.<br><br>Should only be granted to the people responsible for maintaining your Traction installation.".
	 * 
	 * @return translated "Controls who is allowed to access the Server Setup views.<br><br>Should only be granted to the people responsible for maintaining your Traction installation."
	 */
	@DefaultStringValue("Controls who is allowed to access the Server Setup views.<br><br>Should only be granted to the people responsible for maintaining your Traction installation.")
	@Key("permission_S_content")
	String permission_S_content();	

	/**
	 * Translated "Server Setup".
	 * 
	 * @return translated "Server Setup"
	 */
	@DefaultStringValue("Server Setup")
	@Key("permission_S_title")
	String permission_S_title();	

	/**
	 * Translated "Controls who is allowed to lock and unlock articles in this space.  Articles that are in a "locked" state cannot be edited by users who do not have Edit Locked permission.".
	 * 
	 * @return translated "Controls who is allowed to lock and unlock articles in this space.  Articles that are in a "locked" state cannot be edited by users who do not have Edit Locked permission."
	 */
	@DefaultStringValue("Controls who is allowed to lock and unlock articles in this space.  Articles that are in a \"locked\" state cannot be edited by users who do not have Edit Locked permission.")
	@Key("permission_k_content")
	String permission_k_content();	

	/**
	 * Translated "Lock / Unlock".
	 * 
	 * @return translated "Lock / Unlock"
	 */
	@DefaultStringValue("Lock / Unlock")
	@Key("permission_k_title")
	String permission_k_title();	

	/**
	 * Translated "Grants permission to post to this space by email. Using this permission, users who are denied interactive post permission may be granted permission to post via email.".
	 * 
	 * @return translated "Grants permission to post to this space by email. Using this permission, users who are denied interactive post permission may be granted permission to post via email."
	 */
	@DefaultStringValue("Grants permission to post to this space by email. Using this permission, users who are denied interactive post permission may be granted permission to post via email.")
	@Key("permission_e_content")
	String permission_e_content();	

	/**
	 * Translated "Author via Email".
	 * 
	 * @return translated "Author via Email"
	 */
	@DefaultStringValue("Author via Email")
	@Key("permission_e_title")
	String permission_e_title();	

	/**
	 * Translated "Controls who is allowed to see the list of historic versions of an article, as well as the content of those historic versions.  To see past rejected or draft versions of an article, Read Drafts permission is still required.".
	 * 
	 * @return translated "Controls who is allowed to see the list of historic versions of an article, as well as the content of those historic versions.  To see past rejected or draft versions of an article, Read Drafts permission is still required."
	 */
	@DefaultStringValue("Controls who is allowed to see the list of historic versions of an article, as well as the content of those historic versions.  To see past rejected or draft versions of an article, Read Drafts permission is still required.")
	@Key("permission_h_content")
	String permission_h_content();	

	/**
	 * Translated "Read History".
	 * 
	 * @return translated "Read History"
	 */
	@DefaultStringValue("Read History")
	@Key("permission_h_title")
	String permission_h_title();	

	/**
	 * Translated "Required for all but Author by Email permissions.  Without this permission, no articles in this space will be visible regardless of the tags appearing on the article.".
	 * 
	 * @return translated "Required for all but Author by Email permissions.  Without this permission, no articles in this space will be visible regardless of the tags appearing on the article."
	 */
	@DefaultStringValue("Required for all but Author by Email permissions.  Without this permission, no articles in this space will be visible regardless of the tags appearing on the article.")
	@Key("permission_a_content")
	String permission_a_content();	

	/**
	 * Translated "Access".
	 * 
	 * @return translated "Access"
	 */
	@DefaultStringValue("Access")
	@Key("permission_a_title")
	String permission_a_title();	

	/**
	 * Translated "Controls who is allowed to add (and remove) attachments to entries in this space.".
	 * 
	 * @return translated "Controls who is allowed to add (and remove) attachments to entries in this space."
	 */
	@DefaultStringValue("Controls who is allowed to add (and remove) attachments to entries in this space.")
	@Key("permission_d_content")
	String permission_d_content();	

	/**
	 * Translated "Add Attachments".
	 * 
	 * @return translated "Add Attachments"
	 */
	@DefaultStringValue("Add Attachments")
	@Key("permission_d_title")
	String permission_d_title();	

	/**
	 * Translated "Controls who is allowed to promote articles and comments that they have authored from the "draft" state to the "published" state in a space in which the "Publish/Draft" feature is enabled.".
	 * 
	 * @return translated "Controls who is allowed to promote articles and comments that they have authored from the "draft" state to the "published" state in a space in which the "Publish/Draft" feature is enabled."
	 */
	@DefaultStringValue("Controls who is allowed to promote articles and comments that they have authored from the \"draft\" state to the \"published\" state in a space in which the \"Publish/Draft\" feature is enabled.")
	@Key("permission_B_content")
	String permission_B_content();	

	/**
	 * Translated "Publish Own".
	 * 
	 * @return translated "Publish Own"
	 */
	@DefaultStringValue("Publish Own")
	@Key("permission_B_title")
	String permission_B_title();	

	/**
	 * Translated "Controls who is allowed to promote articles and comments from the "draft" state to the "published" state in a space in which the "Publish/Draft" feature is enabled.  Publish Own permission must be granted separately to allow the user to publish their own articles and comments.".
	 * 
	 * @return translated "Controls who is allowed to promote articles and comments from the "draft" state to the "published" state in a space in which the "Publish/Draft" feature is enabled.  Publish Own permission must be granted separately to allow the user to publish their own articles and comments."
	 */
	@DefaultStringValue("Controls who is allowed to promote articles and comments from the \"draft\" state to the \"published\" state in a space in which the \"Publish/Draft\" feature is enabled.  Publish Own permission must be granted separately to allow the user to publish their own articles and comments.")
	@Key("permission_b_content")
	String permission_b_content();	

	/**
	 * Translated "Publish".
	 * 
	 * @return translated "Publish"
	 */
	@DefaultStringValue("Publish")
	@Key("permission_b_title")
	String permission_b_title();	

	/**
	 * Translated "Grants permission to post comments to this space. If Author is not provided, only comments can be posted -- not new top-level articles.".
	 * 
	 * @return translated "Grants permission to post comments to this space. If Author is not provided, only comments can be posted -- not new top-level articles."
	 */
	@DefaultStringValue("Grants permission to post comments to this space. If Author is not provided, only comments can be posted -- not new top-level articles.")
	@Key("permission_C_content")
	String permission_C_content();	

	/**
	 * Translated "Comment".
	 * 
	 * @return translated "Comment"
	 */
	@DefaultStringValue("Comment")
	@Key("permission_C_title")
	String permission_C_title();	

	/**
	 * Translated "Controls who is allowed to read articles and comments that are in the "draft" state in a space in which the "Publish/Draft" feature is enabled.  Users with Read Own permission will always be able to read articles and comments they have posted, regardless of whether they are in the "draft" state.".
	 * 
	 * @return translated "Controls who is allowed to read articles and comments that are in the "draft" state in a space in which the "Publish/Draft" feature is enabled.  Users with Read Own permission will always be able to read articles and comments they have posted, regardless of whether they are in the "draft" state."
	 */
	@DefaultStringValue("Controls who is allowed to read articles and comments that are in the \"draft\" state in a space in which the \"Publish/Draft\" feature is enabled.  Users with Read Own permission will always be able to read articles and comments they have posted, regardless of whether they are in the \"draft\" state.")
	@Key("permission_D_content")
	String permission_D_content();	

	/**
	 * Translated "Read Drafts".
	 * 
	 * @return translated "Read Drafts"
	 */
	@DefaultStringValue("Read Drafts")
	@Key("permission_D_title")
	String permission_D_title();	

	/**
	 * Translated "Controls who is allowed to email articles out of Traction using the Email Articles feature.  Note that, naturally, there is no way to prevent users from copying content from Traction into their email clients.".
	 * 
	 * @return translated "Controls who is allowed to email articles out of Traction using the Email Articles feature.  Note that, naturally, there is no way to prevent users from copying content from Traction into their email clients."
	 */
	@DefaultStringValue("Controls who is allowed to email articles out of Traction using the Email Articles feature.  Note that, naturally, there is no way to prevent users from copying content from Traction into their email clients.")
	@Key("permission_E_content")
	String permission_E_content();	

	/**
	 * Translated "Email Out".
	 * 
	 * @return translated "Email Out"
	 */
	@DefaultStringValue("Email Out")
	@Key("permission_E_title")
	String permission_E_title();	

	/**
	 * Translated "Allows the specified people to delete articles they have posted to this space.".
	 * 
	 * @return translated "Allows the specified people to delete articles they have posted to this space."
	 */
	@DefaultStringValue("Allows the specified people to delete articles they have posted to this space.")
	@Key("permission_0_content")
	String permission_0_content();	

	/**
	 * Translated "Delete Own Articles".
	 * 
	 * @return translated "Delete Own Articles"
	 */
	@DefaultStringValue("Delete Own Articles")
	@Key("permission_0_title")
	String permission_0_title();	

	/**
	 * Translated "Controls access to this space's Space Setup views.".
	 * 
	 * @return translated "Controls access to this space's Space Setup views."
	 */
	@DefaultStringValue("Controls access to this space's Space Setup views.")
	@Key("permission_A_content")
	String permission_A_content();	

	/**
	 * Translated "Space Setup".
	 * 
	 * @return translated "Space Setup"
	 */
	@DefaultStringValue("Space Setup")
	@Key("permission_A_title")
	String permission_A_title();	

	/**
	 * Translated "If login is allowed, the user is (or group members are) allowed to log in to Traction.  For users defined in external directories, a Traction profile is created for each user the first time that user logs in.<br><br>If login is denied, the named user or group will not be allowed to login.<br><br>This permission should be granted to everyone that you want to have access to a Traction profile and not granted or denied to everyone else.".
	 * 
	 * @return translated "If login is allowed, the user is (or group members are) allowed to log in to Traction.  For users defined in external directories, a Traction profile is created for each user the first time that user logs in.<br><br>If login is denied, the named user or group will not be allowed to login.<br><br>This permission should be granted…"
	 */
	@DefaultStringValue("If login is allowed, the user is (or group members are) allowed to log in to Traction.  For users defined in external directories, a Traction profile is created for each user the first time that user logs in.<br><br>If login is denied, the named user or group will not be allowed to login.<br><br>This permission should be granted to everyone that you want to have access to a Traction profile and not granted or denied to everyone else.")
	@Key("permission_l_content")
	String permission_l_content();	

	/**
	 * Translated "Login".
	 * 
	 * @return translated "Login"
	 */
	@DefaultStringValue("Login")
	@Key("permission_l_title")
	String permission_l_title();	

	/**
	 * Translated "Controls who is allowed to create new tags in this space.".
	 * 
	 * @return translated "Controls who is allowed to create new tags in this space."
	 */
	@DefaultStringValue("Controls who is allowed to create new tags in this space.")
	@Key("permission_L_content")
	String permission_L_content();	

	/**
	 * Translated "Create New Tags".
	 * 
	 * @return translated "Create New Tags"
	 */
	@DefaultStringValue("Create New Tags")
	@Key("permission_L_title")
	String permission_L_title();	

	/**
	 * Translated "Controls who is allowed to edit (i.e. change the content of or post a new version of) files residing in the space's share folder.".
	 * 
	 * @return translated "Controls who is allowed to edit (i.e. change the content of or post a new version of) files residing in the space's share folder."
	 */
	@DefaultStringValue("Controls who is allowed to edit (i.e. change the content of or post a new version of) files residing in the space's share folder.")
	@Key("permission_M_content")
	String permission_M_content();	

	/**
	 * Translated "Modify Share Folder".
	 * 
	 * @return translated "Modify Share Folder"
	 */
	@DefaultStringValue("Modify Share Folder")
	@Key("permission_M_title")
	String permission_M_title();	

	/**
	 * Translated "Controls what users are allowed to read documents stored in this space's share folder.".
	 * 
	 * @return translated "Controls what users are allowed to read documents stored in this space's share folder."
	 */
	@DefaultStringValue("Controls what users are allowed to read documents stored in this space's share folder.")
	@Key("permission_F_content")
	String permission_F_content();	

	/**
	 * Translated "Read Share Folder".
	 * 
	 * @return translated "Read Share Folder"
	 */
	@DefaultStringValue("Read Share Folder")
	@Key("permission_F_title")
	String permission_F_title();	

	/**
	 * Translated "Controls who is allowed to edit articles in this space that are in a "locked" state.".
	 * 
	 * @return translated "Controls who is allowed to edit articles in this space that are in a "locked" state."
	 */
	@DefaultStringValue("Controls who is allowed to edit articles in this space that are in a \"locked\" state.")
	@Key("permission_K_content")
	String permission_K_content();	

	/**
	 * Translated "Edit Locked Articles".
	 * 
	 * @return translated "Edit Locked Articles"
	 */
	@DefaultStringValue("Edit Locked Articles")
	@Key("permission_K_title")
	String permission_K_title();	

	/**
	 * Translated "Controls who is allowed to invite people to participate in the activities in spaces they''re using. This could involve effectively granting the invited users additional permissions in various spaces, or even in creating new user accounts.".
	 * 
	 * @return translated "Controls who is allowed to invite people to participate in the activities in spaces they''re using. This could involve effectively granting the invited users additional permissions in various spaces, or even in creating new user accounts."
	 */
	@DefaultStringValue("Controls who is allowed to invite people to participate in the activities in spaces they''re using. This could involve effectively granting the invited users additional permissions in various spaces, or even in creating new user accounts.")
	@Key("permission_I_content")
	String permission_I_content();	

	/**
	 * Translated "Invite".
	 * 
	 * @return translated "Invite"
	 */
	@DefaultStringValue("Invite")
	@Key("permission_I_title")
	String permission_I_title();	

	/**
	 * Translated "When you edit an article, a number called an Item ID appears in front of each paragraph.  This number ensures that paragraph level links, tags, and comments remain associated with the paragraph after editing.".
	 * 
	 * @return translated "When you edit an article, a number called an Item ID appears in front of each paragraph.  This number ensures that paragraph level links, tags, and comments remain associated with the paragraph after editing."
	 */
	@DefaultStringValue("When you edit an article, a number called an Item ID appears in front of each paragraph.  This number ensures that paragraph level links, tags, and comments remain associated with the paragraph after editing.")
	@Key("tip_edit_101")
	String tip_edit_101();	

	/**
	 * Translated "You can add as many names as you like.  Each name can be used to link to this article.  You can move names from other articles if you want to change what the name points to.".
	 * 
	 * @return translated "You can add as many names as you like.  Each name can be used to link to this article.  You can move names from other articles if you want to change what the name points to."
	 */
	@DefaultStringValue("You can add as many names as you like.  Each name can be used to link to this article.  You can move names from other articles if you want to change what the name points to.")
	@Key("tip_editnames_101")
	String tip_editnames_101();	

	/**
	 * Translated "Just like tags, names from one space can be applied to articles from spaces other than their home space.  When you're choosing a name, just change the space (or switch to "Global" to apply a global name).".
	 * 
	 * @return translated "Just like tags, names from one space can be applied to articles from spaces other than their home space.  When you're choosing a name, just change the space (or switch to "Global" to apply a global name)."
	 */
	@DefaultStringValue("Just like tags, names from one space can be applied to articles from spaces other than their home space.  When you're choosing a name, just change the space (or switch to \"Global\" to apply a global name).")
	@Key("tip_editnames_102")
	String tip_editnames_102();	

	/**
	 * Translated "If you check the "Allow Links to This Article by Name" checkbox, your article will always have at least one name:  its title.  You can still add other names.".
	 * 
	 * @return translated "If you check the "Allow Links to This Article by Name" checkbox, your article will always have at least one name:  its title.  You can still add other names."
	 */
	@DefaultStringValue("If you check the \"Allow Links to This Article by Name\" checkbox, your article will always have at least one name:  its title.  You can still add other names.")
	@Key("tip_editnames_103")
	String tip_editnames_103();	

	/**
	 * Translated "To link to another article, type its Traction ID, e.g. <kbd>MySpace62</kbd>. Using Internet Explorer on Windows, you can also drag and drop article links from a Traction page right into the add/edit form.".
	 * 
	 * @return translated "To link to another article, type its Traction ID, e.g. <kbd>MySpace62</kbd>. Using Internet Explorer on Windows, you can also drag and drop article links from a Traction page right into the add/edit form."
	 */
	@DefaultStringValue("To link to another article, type its Traction ID, e.g. <kbd>MySpace62</kbd>. Using Internet Explorer on Windows, you can also drag and drop article links from a Traction page right into the add/edit form.")
	@Key("tip_newentry_1")
	String tip_newentry_1();	

	/**
	 * Translated "When you post an article containing Traction ID's, Traction will automatically show each referenced Traction ID as a live link, with the current title of the article as the link text.".
	 * 
	 * @return translated "When you post an article containing Traction ID's, Traction will automatically show each referenced Traction ID as a live link, with the current title of the article as the link text."
	 */
	@DefaultStringValue("When you post an article containing Traction ID's, Traction will automatically show each referenced Traction ID as a live link, with the current title of the article as the link text.")
	@Key("tip_newentry_2")
	String tip_newentry_2();	

	/**
	 * Translated "To see a scrolling list of all Help tips, click the Tip window at the bottom of the add/edit form. To collapse the Tip list to a single Tip, click the scrolling list.".
	 * 
	 * @return translated "To see a scrolling list of all Help tips, click the Tip window at the bottom of the add/edit form. To collapse the Tip list to a single Tip, click the scrolling list."
	 */
	@DefaultStringValue("To see a scrolling list of all Help tips, click the Tip window at the bottom of the add/edit form. To collapse the Tip list to a single Tip, click the scrolling list.")
	@Key("tip_newentry_3")
	String tip_newentry_3();	

	/**
	 * Translated "To assign tags to individual paragraphs, type a colon followed immediately by the tag name anywhere within the paragraph, e.g. <kbd>:tagname</kbd> If the tag has a space in it, you can either skip the space (spaces are ignored) or surround the tag with quotes, e.g. <kbd>:"tag name"</kbd>.".
	 * 
	 * @return translated "To assign tags to individual paragraphs, type a colon followed immediately by the tag name anywhere within the paragraph, e.g. <kbd>:tagname</kbd> If the tag has a space in it, you can either skip the space (spaces are ignored) or surround the tag with quotes, e.g. <kbd>:"tag name"</kbd>."
	 */
	@DefaultStringValue("To assign tags to individual paragraphs, type a colon followed immediately by the tag name anywhere within the paragraph, e.g. <kbd>:tagname</kbd> If the tag has a space in it, you can either skip the space (spaces are ignored) or surround the tag with quotes, e.g. <kbd>:\"tag name\"</kbd>.")
	@Key("tip_newentry_4")
	String tip_newentry_4();	

	/**
	 * Translated "If you have permission to create tags in a space, you can create a new tag by typing <kbd>+:</kbd> before the name of the tag you wish to create.".
	 * 
	 * @return translated "If you have permission to create tags in a space, you can create a new tag by typing <kbd>+:</kbd> before the name of the tag you wish to create."
	 */
	@DefaultStringValue("If you have permission to create tags in a space, you can create a new tag by typing <kbd>+:</kbd> before the name of the tag you wish to create.")
	@Key("tip_newentry_5")
	String tip_newentry_5();	

	/**
	 * Translated "To type a reference to a tag in a different space, type two colons followed by the space name, followed by a colon and the tag name, e.g. <kbd>::MySpace:tagname</kbd>".
	 * 
	 * @return translated "To type a reference to a tag in a different space, type two colons followed by the space name, followed by a colon and the tag name, e.g. <kbd>::MySpace:tagname</kbd>"
	 */
	@DefaultStringValue("To type a reference to a tag in a different space, type two colons followed by the space name, followed by a colon and the tag name, e.g. <kbd>::MySpace:tagname</kbd>")
	@Key("tip_newentry_6")
	String tip_newentry_6();	

	/**
	 * Translated "To share an article with members of another space, add a tag from that other space. As long as members of that other space have Access permission to your space, they'll be able to read the article.".
	 * 
	 * @return translated "To share an article with members of another space, add a tag from that other space. As long as members of that other space have Access permission to your space, they'll be able to read the article."
	 */
	@DefaultStringValue("To share an article with members of another space, add a tag from that other space. As long as members of that other space have Access permission to your space, they'll be able to read the article.")
	@Key("tip_newentry_7")
	String tip_newentry_7();	

	/**
	 * Translated "To see who is allowed to read an article, click the Visibility link in the Article Tools after the the article has been posted.".
	 * 
	 * @return translated "To see who is allowed to read an article, click the Visibility link in the Article Tools after the the article has been posted."
	 */
	@DefaultStringValue("To see who is allowed to read an article, click the Visibility link in the Article Tools after the the article has been posted.")
	@Key("tip_newentry_8")
	String tip_newentry_8();	

	/**
	 * Translated "In some views, only the title and first paragraph of an article will be visible. Write a good lead paragraph to help others make the most of these views.".
	 * 
	 * @return translated "In some views, only the title and first paragraph of an article will be visible. Write a good lead paragraph to help others make the most of these views."
	 */
	@DefaultStringValue("In some views, only the title and first paragraph of an article will be visible. Write a good lead paragraph to help others make the most of these views.")
	@Key("tip_newentry_9")
	String tip_newentry_9();	

	/**
	 * Translated "Traction will automatically recognize Traction ID's, URL's and email addresses you type, and turn them into live links.".
	 * 
	 * @return translated "Traction will automatically recognize Traction ID's, URL's and email addresses you type, and turn them into live links."
	 */
	@DefaultStringValue("Traction will automatically recognize Traction ID's, URL's and email addresses you type, and turn them into live links.")
	@Key("tip_newentry_10")
	String tip_newentry_10();	

	/**
	 * Translated "To add a dynamic list of articles based on a tag or search expression, click the "Edit Sections" link at the top of the add/edit form to add sections to your article.".
	 * 
	 * @return translated "To add a dynamic list of articles based on a tag or search expression, click the "Edit Sections" link at the top of the add/edit form to add sections to your article."
	 */
	@DefaultStringValue("To add a dynamic list of articles based on a tag or search expression, click the \"Edit Sections\" link at the top of the add/edit form to add sections to your article.")
	@Key("tip_newentry_11")
	String tip_newentry_11();	

	/**
	 * Translated "If the layout of the text you copy from another web page looks messy, click "Simplify HTML". If the formatting still looks inconsistent, also click the "Clean Up Messy Code" (brush) icon at the bottom of the add/edit form.".
	 * 
	 * @return translated "If the layout of the text you copy from another web page looks messy, click "Simplify HTML". If the formatting still looks inconsistent, also click the "Clean Up Messy Code" (brush) icon at the bottom of the add/edit form."
	 */
	@DefaultStringValue("If the layout of the text you copy from another web page looks messy, click \"Simplify HTML\". If the formatting still looks inconsistent, also click the \"Clean Up Messy Code\" (brush) icon at the bottom of the add/edit form.")
	@Key("tip_newentry_12")
	String tip_newentry_12();	

	/**
	 * Translated "If you want to eliminate mixed up font and color variations in an article you've copied from email or a web page, select the text you want to clean up, then click the "Remove Formatting" icon at the bottom of the add/edit form.".
	 * 
	 * @return translated "If you want to eliminate mixed up font and color variations in an article you've copied from email or a web page, select the text you want to clean up, then click the "Remove Formatting" icon at the bottom of the add/edit form."
	 */
	@DefaultStringValue("If you want to eliminate mixed up font and color variations in an article you've copied from email or a web page, select the text you want to clean up, then click the \"Remove Formatting\" icon at the bottom of the add/edit form.")
	@Key("tip_newentry_13")
	String tip_newentry_13();	

	/**
	 * Translated "To turn an top level Article into a Comment on some other article, or to turn a Comment into a top level Article, click the "Edit Relationships" link at the top of the add/edit form.".
	 * 
	 * @return translated "To turn an top level Article into a Comment on some other article, or to turn a Comment into a top level Article, click the "Edit Relationships" link at the top of the add/edit form."
	 */
	@DefaultStringValue("To turn an top level Article into a Comment on some other article, or to turn a Comment into a top level Article, click the \"Edit Relationships\" link at the top of the add/edit form.")
	@Key("tip_newentry_14")
	String tip_newentry_14();	

	/**
	 * Translated "To link to an attachment to this article, type <tt>@<i>n</i></tt>, replacing <i>n</i> with the number of the target attachment.  To specify link text, use a rapid selector format like this:  <tt>[[/link @<i>n</i> 'link text']]</tt>.".
	 * 
	 * @return translated "To link to an attachment to this article, type <tt>@<i>n</i></tt>, replacing <i>n</i> with the number of the target attachment.  To specify link text, use a rapid selector format like this:  <tt>[[/link @<i>n</i> 'link text']]</tt>."
	 */
	@DefaultStringValue("To link to an attachment to this article, type <tt>@<i>n</i></tt>, replacing <i>n</i> with the number of the target attachment.  To specify link text, use a rapid selector format like this:  <tt>[[/link @<i>n</i> 'link text']]</tt>.")
	@Key("tip_newentry_15")
	String tip_newentry_15();	

	/**
	 * Translated "When editing in rich text mode, you'll see a special context menu when you right click in the editable area.  If you press the control key while you click, you'll get your browser's normal context menu instead.".
	 * 
	 * @return translated "When editing in rich text mode, you'll see a special context menu when you right click in the editable area.  If you press the control key while you click, you'll get your browser's normal context menu instead."
	 */
	@DefaultStringValue("When editing in rich text mode, you'll see a special context menu when you right click in the editable area.  If you press the control key while you click, you'll get your browser's normal context menu instead.")
	@Key("tip_newentry_16")
	String tip_newentry_16();	

	/**
	 * Translated "To create a wiki-style link to a named page, type the name of the page you want to link to in double brackets, <tt>[[like this]]</tt>.".
	 * 
	 * @return translated "To create a wiki-style link to a named page, type the name of the page you want to link to in double brackets, <tt>[[like this]]</tt>."
	 */
	@DefaultStringValue("To create a wiki-style link to a named page, type the name of the page you want to link to in double brackets, <tt>[[like this]]</tt>.")
	@Key("tip_newentry_17")
	String tip_newentry_17();	

	/**
	 * Translated "To create a link using the Rapid Selector command language, type the Rapid Selector expression in double brackets with a leading slash, e.g. <tt>[[/link home day today]]</tt>.".
	 * 
	 * @return translated "To create a link using the Rapid Selector command language, type the Rapid Selector expression in double brackets with a leading slash, e.g. <tt>[[/link home day today]]</tt>."
	 */
	@DefaultStringValue("To create a link using the Rapid Selector command language, type the Rapid Selector expression in double brackets with a leading slash, e.g. <tt>[[/link home day today]]</tt>.")
	@Key("tip_newentry_18")
	String tip_newentry_18();	

	/**
	 * Translated "About RSS".
	 * 
	 * @return translated "About RSS"
	 */
	@DefaultStringValue("About RSS")
	@Key("rss_title")
	String rss_title();	

	/**
	 * Translated "To send email using your default email program:<ol><li>Select the message or part of the message you would like to email.</li><li>Select Copy from the Edit menu.</li><li><b><a href="mailto:">Click here</a></b> to create a blank message.</li><li>Select Paste from the Edit menu of your email message.</li></ol><br><br>To include attachments from TeamPage using your email program:<ol><li>Save each file to your computer by right-clicking on the attachment name and selecting the appropriate option (usually called <b>S".
	 * 
	 * @return translated "To send email using your default email program:<ol><li>Select the message or part of the message you would like to email.</li><li>Select Copy from the Edit menu.</li><li><b><a href="mailto:">Click here</a></b> to create a blank message.</li><li>Select Paste from the Edit menu…"
	 */
	@DefaultStringValue("To send email using your default email program:<ol><li>Select the message or part of the message you would like to email.</li><li>Select Copy from the Edit menu.</li><li><b><a href=\"mailto:\">Click here</a></b> to create a blank message.</li><li>Select Paste from the Edit menu of your email message.</li></ol><br><br>To include attachments from TeamPage using your email program:<ol><li>Save each file to your computer by right-clicking on the attachment name and selecting the appropriate option (usually called <b>Save As...</b> or <b>Save Target As...</b>).</li><li>Attach each of the files that you saved to your computer using your email program.</li></ol>")
	@Key("emailarticles_useown_content")
	String emailarticles_useown_content();	

	/**
	 * Translated "Using Your Own Email Program".
	 * 
	 * @return translated "Using Your Own Email Program"
	 */
	@DefaultStringValue("Using Your Own Email Program")
	@Key("emailarticles_useown_title")
	String emailarticles_useown_title();	

	/**
	 * Translated "About Atom".
	 * 
	 * @return translated "About Atom"
	 */
	@DefaultStringValue("About Atom")
	@Key("atom_title")
	String atom_title();	

	/**
	 * Translated "Please Upgrade Your Browser".
	 * 
	 * @return translated "Please Upgrade Your Browser"
	 */
	@DefaultStringValue("Please Upgrade Your Browser")
	@Key("ie6proteus_title")
	String ie6proteus_title();	

	/**
	 * Translated "<p>We're sorry, but the web browser you are using doesn't support the  behaviors developed for this site. This Traction Server site is using the Proteus application to deliver content with a modern user experience.</p></p>In order to continue using this site, you will have to upgrade your browser to IE 7 or greater, or Mozilla Firefox, Google Chrome, or Safari. If you are unable to install these web browsers, you can change your site skin settings permanently in your user account preferences. To change your account sett".
	 * 
	 * @return translated "<p>We're sorry, but the web browser you are using doesn't support the  behaviors developed for this site. This Traction Server site is using the Proteus application to deliver content with a modern user experience.</p></p>In order to continue using this site, you will have to upgrade…"
	 */
	@DefaultStringValue("<p>We're sorry, but the web browser you are using doesn't support the  behaviors developed for this site. This Traction Server site is using the Proteus application to deliver content with a modern user experience.</p></p>In order to continue using this site, you will have to upgrade your browser to IE 7 or greater, or Mozilla Firefox, Google Chrome, or Safari. If you are unable to install these web browsers, you can change your site skin settings permanently in your user account preferences. To change your account settings click the \"My Account\" link and switch your skin to Mexico.</p>")
	@Key("ie6proteus_content")
	String ie6proteus_content();	

	/**
	 * Translated "Disable Automatic Image Scaling".
	 * 
	 * @return translated "Disable Automatic Image Scaling"
	 */
	@DefaultStringValue("Disable Automatic Image Scaling")
	@Key("images_disable_autoscale_title")
	String images_disable_autoscale_title();	

	/**
	 * Translated "<p>Normally, most standard Traction views will impose a maximum width or maximum height on images appearing in the view.  This is done to prevent images from becoming too large, thereby causing problems with the layout of the page.</p><p>If you choose to disable Traction's automatic image scaling feature, the images you insert will always be displayed with the dimensions according to those that you specify.  Because extremely large images can cause problems in the browsers of the users w".
	 * 
	 * @return translated "<p>Normally, most standard Traction views will impose a maximum width or maximum height on images appearing in the view.  This is done to prevent images from becoming too large, thereby causing problems with the layout of the page.</p><p>If you choose to disable Traction's…"
	 */
	@DefaultStringValue("<p>Normally, most standard Traction views will impose a maximum width or maximum height on images appearing in the view.  This is done to prevent images from becoming too large, thereby causing problems with the layout of the page.</p><p>If you choose to disable Traction's automatic image scaling feature, the images you insert will always be displayed with the dimensions according to those that you specify.  Because extremely large images can cause problems in the browsers of the users who view them, although there are certainly cases in which it may be appropriate to disable automatic image scaling, it is recommended that this be done sparingly and with caution.</p>")
	@Key("images_disable_autoscale_content")
	String images_disable_autoscale_content();	

	/**
	 * Translated "Tag Chooser Tips".
	 * 
	 * @return translated "Tag Chooser Tips"
	 */
	@DefaultStringValue("Tag Chooser Tips")
	@Key("labelchooser_title")
	String labelchooser_title();	

	/**
	 * Translated "<h4>Removing a label</h4>To remove a label, move the mouse over the label you want to remove.  When you see a line appear through the label, click and the label will be removed.<h4>Choosing an existing label</h4>Either click the drop-down arrow to show the list of available labels for the current space or start typing the name of a label.  As you type, the possible matches will appear in the drop-down list.  Click on the label or select it using the arrow keys and press Enter.<h4>Creating a new label</h4>If the label you want to use doesn't exist, just type the name of the label and press Enter.  If you have per".
	 * 
	 * @return translated "<h4>Removing a label</h4>To remove a label, move the mouse over the label you want to remove.  When you see a line appear through the label, click and the label will be removed.<h4>Choosing an existing label</h4>Either click the drop-down arrow to show the list of…"
	 */
	@DefaultStringValue("<h4>Removing a label</h4>To remove a label, move the mouse over the label you want to remove.  When you see a line appear through the label, click and the label will be removed.<h4>Choosing an existing label</h4>Either click the drop-down arrow to show the list of available labels for the current space or start typing the name of a label.  As you type, the possible matches will appear in the drop-down list.  Click on the label or select it using the arrow keys and press Enter.<h4>Creating a new label</h4>If the label you want to use doesn't exist, just type the name of the label and press Enter.  If you have permission to create new labels, a new label will be created.<h4>Choosing a label from another space</h4>To choose a label from a space other than the space in which the current article is posted, start with a colon (:) or a forward slash (/), type the first few characters of the space, and press Enter.  Then type the first few characters of the label from that space.")
	@Key("labelchooser_content")
	String labelchooser_content();	

	/**
	 * Translated "About Newsfeeds".
	 * 
	 * @return translated "About Newsfeeds"
	 */
	@DefaultStringValue("About Newsfeeds")
	@Key("newsfeed_title")
	String newsfeed_title();	

	/**
	 * Translated "are designed to be read by a type of program called a "news aggregator" or an "RSS aggregator".  Aggregators make it very easy to read multiple newsfeeds from different sources.  They also keep track of what you have read from each feed.  Many aggregators also make it easy to capture the content of an RSS feed and post it to your own weblog or Traction space.</p><p>Newsfeeds are available for almost any Traction page, including search results.  ".
	 * 
	 * @return translated "are designed to be read by a type of program called a "news aggregator" or an "RSS aggregator".  Aggregators make it very easy to read multiple newsfeeds from different sources.  They…"
	 */
	@DefaultStringValue("are designed to be read by a type of program called a \"news aggregator\" or an \"RSS aggregator\".  Aggregators make it very easy to read multiple newsfeeds from different sources.  They also keep track of what you have read from each feed.  Many aggregators also make it easy to capture the content of an RSS feed and post it to your own weblog or Traction space.</p><p>Newsfeeds are available for almost any Traction page, including search results.  This allows you to create a standing search query that is continually updated in your news aggregator, giving you additional results as new articles are created (or as existing articles are changed) that match your search criteria.</p><p>Finally, note that even if you are logged into Traction, you will need to provide your login credentials to the aggregator so that it can retrieve all the articles that you have permission to read.</p>")
	@Key("<p>Newsfeeds")
	String _p_Newsfeeds();	

	/**
	 * Translated "Search Filter Details".
	 * 
	 * @return translated "Search Filter Details"
	 */
	@DefaultStringValue("Search Filter Details")
	@Key("search_title")
	String search_title();	

	/**
	 * Translated "<p>The search box lets you search using Traction''s search engine or other search engines that have been configured to spider this Traction server''s content.  If more than one search engine has been configured, you will see a pull-down menu under the search box that lets you choose which search engine to invoke.</p><p>If you are looking at an all spaces view, searches using Traction will return results from all spaces.  If you are in a single space view, search results will be limited to the active sp".
	 * 
	 * @return translated "<p>The search box lets you search using Traction''s search engine or other search engines that have been configured to spider this Traction server''s content.  If more than one search engine has been configured, you will see a pull-down menu under the search…"
	 */
	@DefaultStringValue("<p>The search box lets you search using Traction''s search engine or other search engines that have been configured to spider this Traction server''s content.  If more than one search engine has been configured, you will see a pull-down menu under the search box that lets you choose which search engine to invoke.</p><p>If you are looking at an all spaces view, searches using Traction will return results from all spaces.  If you are in a single space view, search results will be limited to the active space.</p><p>Traction also has a powerful Rapid Selector command language that lets you quickly navigate to any desired view using the search box.  To direct a search expression to the Rapid Selector, type a slash (\"/\") before the search expression.</p><p>For example, to jump to article 10 in the Sales space, type <code>/Sales10</CODE> into the search box.</p><p>To learn more about the Rapid Selector, see the chapter entitled <i>Rapid Selector Guide</I> in online help.</p>")
	@Key("quickskin_search_tips_content")
	String quickskin_search_tips_content();	

	/**
	 * Translated "Quick Skin Search Tips".
	 * 
	 * @return translated "Quick Skin Search Tips"
	 */
	@DefaultStringValue("Quick Skin Search Tips")
	@Key("quickskin_search_tips_title")
	String quickskin_search_tips_title();	

	/**
	 * Translated "<p>This template can be used to create a stylesheet for the Ocean skin.</p>  <p>The settings are broken into four main groups:</p><h4><a name="header">Header</a></h4><p>These settings apply to the header located at the top of the page.  It includes the location of the current page and a search box.</p><h4><a name="primarycontent">Primary Content</a></h4><p>These setting apply to the main section in the center of the page where Traction content is rendered.  This is the text that is read most often and it should be easy to read.</p><h4><a name="secondarycontent">Sec".
	 * 
	 * @return translated "<p>This template can be used to create a stylesheet for the Ocean skin.</p>  <p>The settings are broken into four main groups:</p><h4><a name="header">Header</a></h4><p>These settings apply to the header located at the top of the page.  It includes…"
	 */
	@DefaultStringValue("<p>This template can be used to create a stylesheet for the Ocean skin.</p>  <p>The settings are broken into four main groups:</p><h4><a name=\"header\">Header</a></h4><p>These settings apply to the header located at the top of the page.  It includes the location of the current page and a search box.</p><h4><a name=\"primarycontent\">Primary Content</a></h4><p>These setting apply to the main section in the center of the page where Traction content is rendered.  This is the text that is read most often and it should be easy to read.</p><h4><a name=\"secondarycontent\">Secondary Content</a></h4><p>These settings apply to the content in the left and right margins of the page.  They also apply to some controls that may appear in the center column like the search indicator and chunk navigation.</p><h4><a name=\"selections\">Selections</a></h4><p>These settings are used to select the current location in the left marginand to indicate the current date range on the calendar.</p>")
	@Key("ocean_template_content")
	String ocean_template_content();	

	/**
	 * Translated "Ocean Template Help".
	 * 
	 * @return translated "Ocean Template Help"
	 */
	@DefaultStringValue("Ocean Template Help")
	@Key("ocean_template_title")
	String ocean_template_title();	

	/**
	 * Translated "<p>With section-driven content, it is often preferable to avoid having articles appear in more than one section.  The "Skip articles appearing in other sections" setting is available for this purpose.  But in order for an instance to be considered a duplicate, <em>both</em> instances must appear in sections that have this setting activated.  This means that if, for example, the content is driven by Section A and Section B, and Section A has the "Skip articles appearing in other sections" option unc".
	 * 
	 * @return translated "<p>With section-driven content, it is often preferable to avoid having articles appear in more than one section.  The "Skip articles appearing in other sections" setting is available for this purpose.  But in order for an instance to be considered…"
	 */
	@DefaultStringValue("<p>With section-driven content, it is often preferable to avoid having articles appear in more than one section.  The \"Skip articles appearing in other sections\" setting is available for this purpose.  But in order for an instance to be considered a duplicate, <em>both</em> instances must appear in sections that have this setting activated.  This means that if, for example, the content is driven by Section A and Section B, and Section A has the \"Skip articles appearing in other sections\" option unchecked, Section B might include articles from Section A even if Section B has the option checked.</p>")
	@Key("sectionsskipdupes_content")
	String sectionsskipdupes_content();	

	/**
	 * Translated "The "Skip Articles Appearing in Other Sections" Setting".
	 * 
	 * @return translated "The "Skip Articles Appearing in Other Sections" Setting"
	 */
	@DefaultStringValue("The \"Skip Articles Appearing in Other Sections\" Setting")
	@Key("sectionsskipdupes_title")
	String sectionsskipdupes_title();	

	/**
	 * Translated "Use the keyboard to navigate the feed. In feed volume, or on the Activity Feed tab, you can select feed items by clicking outside the title. The up and down arrows select the previous or next item, and the right and left arrows expand and collapse the selected item. The f key also toggles the expansion state of the currently selected feed item.".
	 * 
	 * @return translated "Use the keyboard to navigate the feed. In feed volume, or on the Activity Feed tab, you can select feed items by clicking outside the title. The up and down arrows select the previous or next item, and the right and left arrows expand and collapse the selected item. The f key also toggles the expansion state of the currently selected feed item."
	 */
	@DefaultStringValue("Use the keyboard to navigate the feed. In feed volume, or on the Activity Feed tab, you can select feed items by clicking outside the title. The up and down arrows select the previous or next item, and the right and left arrows expand and collapse the selected item. The f key also toggles the expansion state of the currently selected feed item.")
	@Key("tip_proteus_1")
	String tip_proteus_1();	

	/**
	 * Translated "In feed volume, you can click a feed item's title to expand or collapse it.".
	 * 
	 * @return translated "In feed volume, you can click a feed item's title to expand or collapse it."
	 */
	@DefaultStringValue("In feed volume, you can click a feed item's title to expand or collapse it.")
	@Key("tip_proteus_2")
	String tip_proteus_2();	

	/**
	 * Translated "When you finish reading a long item in the feed, you can click the Collapse link at the end of the item to collapse it.".
	 * 
	 * @return translated "When you finish reading a long item in the feed, you can click the Collapse link at the end of the item to collapse it."
	 */
	@DefaultStringValue("When you finish reading a long item in the feed, you can click the Collapse link at the end of the item to collapse it.")
	@Key("tip_proteus_3")
	String tip_proteus_3();	

	/**
	 * Translated "Many views support the feed volume. To select the feed volume, click the Show link at the top and then select Feed. When you return to that view, it will return to Feed volume until you select a different volume.".
	 * 
	 * @return translated "Many views support the feed volume. To select the feed volume, click the Show link at the top and then select Feed. When you return to that view, it will return to Feed volume until you select a different volume."
	 */
	@DefaultStringValue("Many views support the feed volume. To select the feed volume, click the Show link at the top and then select Feed. When you return to that view, it will return to Feed volume until you select a different volume.")
	@Key("tip_proteus_4")
	String tip_proteus_4();	
}
