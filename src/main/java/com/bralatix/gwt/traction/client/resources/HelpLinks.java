/*
 * Declares a GWT Constants interface whose no-argument methods each return one localizable string:
 * mostly help-page URLs, plus a server-relative script path, an HTML attribute fragment, two HTML
 * help sentences and the default article bodies. GWT generates the implementation at compile time.
 * For each method it looks up a locale's properties entry under the @Key name and falls back to
 * @DefaultStringValue when that entry is absent. An instance comes from GWT.create. Every getter
 * resolves on its own, with no shared state and no required call order, so two keys with the same
 * default stay independent.
 */
package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Constants;

/**
 * Links to help pages, plus the default texts of the initial articles
 * created for new spaces.
 * 
 * Values here can be overridden in a more specific form by translations
 * for various languages.
 */
public interface HelpLinks extends Constants {


	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("feedback_help")
	String feedback_help();


	/**
	 * Pages are addressed by title under /page/Doc/, with spaces encoded as %20. Any new title
	 * must be percent-encoded the same way, or the link will break.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Overview%20of%20the%20Project%20ACL%20Editor")
	@Key("help_acleditor_project")
	String help_acleditor_project();


	/**
	 * This is the server-wide counterpart of the project ACL editor link. Each space in the page
	 * title becomes %20, and the words themselves are unchanged.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Using%20the%20Server%20ACL%20Editor%20Intro")
	@Key("help_acleditor_server")
	String help_acleditor_server();


	/**
	 * Many keys share the bare documentation space URL. This acts as a generic landing page for
	 * screens that have no dedicated help article, and translations can still give each of them
	 * its own target.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_advanced_search")
	String help_advanced_search();


	/**
	 * Attachments help points at the new-article page, the same default used by
	 * help_view_attachmentedit, help_view_editattachments, help_view_inslabel, help_view_newentry
	 * and help_view_newentrysdk.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Add%20New%20Article")
	@Key("help_attachments")
	String help_attachments();


	/**
	 * The directory screen has no page of its own and uses the space home.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_directory")
	String help_directory();

	
	/**
	 * This uses the space-home fallback too. A translation that gives it a real page changes only
	 * this key.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_disambiguate")
	String help_disambiguate();


	/**
	 * The default is the space home, while help_view_editentry points at the edit-article page, so
	 * the two article-editing keys land in different places.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_edit_article")
	String help_edit_article();
	

	/**
	 * This uses the space home, whereas help_view_emailreply points at the email reply page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_email_response")
	String help_email_response();


	/**
	 * This uses the space home, while help_project_erase and help_view_erase both point at the
	 * project erase setup page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_erase")
	String help_erase();


	/**
	 * This uses the space home. Server-level front page setup has its own key,
	 * help_server_frontpage.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_front_page")
	String help_front_page();


	/**
	 * The bookmarklet and widget links use plain http and a different host from the documentation
	 * pages. They are kept as separate keys so each browser can be sent somewhere else.
	 */
	@DefaultStringValue("http://vendor.example/toolbars/chrome")
	@Key("help_installbookmarklet_bookmarklet_demo_chrome")
	String help_installbookmarklet_bookmarklet_demo_chrome();


	/**
	 * This is the Firefox counterpart of the Chrome demo link, on the same plain-http host.
	 */
	@DefaultStringValue("http://vendor.example/toolbars/firefox")
	@Key("help_installbookmarklet_bookmarklet_demo_firefox")
	String help_installbookmarklet_bookmarklet_demo_firefox();


	/**
	 * This is the Safari counterpart of the Chrome demo link.
	 */
	@DefaultStringValue("http://vendor.example/toolbars/safari")
	@Key("help_installbookmarklet_bookmarklet_demo_safari")
	String help_installbookmarklet_bookmarklet_demo_safari();


	/**
	 * The widgets link sits on the same host as the toolbar links, but outside the /toolbars path.
	 */
	@DefaultStringValue("http://vendor.example/widgets")
	@Key("help_installbookmarklet_installing_widgets")
	String help_installbookmarklet_installing_widgets();


	/**
	 * This points at the license installation page, which has a different title from the License
	 * Tab page used by help_server_license.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Installing%20a%20License")
	@Key("help_license")
	String help_license();


	/**
	 * Its value equals the other space-home defaults. Nothing in this interface makes other keys
	 * read it, because each getter resolves on its own.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_link_default")
	String help_link_default();


	/**
	 * This uses the space home, while help_view_newentry points at the add-new-article page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_new_article")
	String help_new_article();


	/**
	 * This shares the journal setup overview page with help_view_jsetup_done.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Journal%20Setup%20Overview")
	@Key("help_new_journal")
	String help_new_journal();


	/**
	 * Project setup pages use the title pattern "Project Setup - <Tab>". The hyphen stays literal
	 * and only the surrounding spaces are encoded, giving "Project%20Setup%20-%20Description".
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Project%20Setup%20-%20Description")
	@Key("help_project_description")
	String help_project_description();


	/**
	 * Unlike its project setup siblings, this uses the bare title "Display" instead of the
	 * "Project Setup - " prefix.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Display")
	@Key("help_project_display")
	String help_project_display();


	/**
	 * This shares the project erase page with help_view_erase.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Project%20Setup%20-%20Erase")
	@Key("help_project_erase")
	String help_project_erase();


	/**
	 * This follows the "Project Setup - <Tab>" pattern for the labels tab.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Project%20Setup%20-%20Labels")
	@Key("help_project_labels")
	String help_project_labels();


	/**
	 * The mailbox tab page differs from the mail server settings page used by
	 * help_view_projectmailsetup.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Project%20Setup%20-%20Mailbox")
	@Key("help_project_mailbox")
	String help_project_mailbox();


	/**
	 * This follows the "Project Setup - <Tab>" pattern for the members tab.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Project%20Setup%20-%20Members")
	@Key("help_project_members")
	String help_project_members();


	/**
	 * The key says newspage while the page title says Dashboard, so a search by title text will
	 * not find this key.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Project%20Setup%20-%20Dashboard")
	@Key("help_project_newspage")
	String help_project_newspage();


	/**
	 * This is the project-level permissions page. help_user_permissions points at a separate page
	 * titled just "Permissions".
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Project%20Setup%20-%20Permissions")
	@Key("help_project_permissions")
	String help_project_permissions();


	/**
	 * Project plugins have no page and use the space home, as do help_server_plugins and
	 * help_user_plugins.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_project_plugins")
	String help_project_plugins();


	/**
	 * This uses the space home, while help_view_projectsettings points at the miscellaneous
	 * project settings page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_project_settings")
	String help_project_settings();


	/**
	 * This follows the "Project Setup - <Tab>" pattern for the status tab.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Project%20Setup%20-%20Status")
	@Key("help_project_status")
	String help_project_status();


	/**
	 * This uses the space home, like help_writer.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_reader")
	String help_reader();


	/**
	 * Some keys deliberately share the same page, as this one and help_reclassify_multi do.
	 * Changing one does not change the other.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Reclassify%20(Change%20Labels)%20Articles%20or%20Paragraphs")
	@Key("help_reclassify_article")
	String help_reclassify_article();


	/**
	 * This is the second of three keys on the reclassify page; help_view_reclassifydialog is the
	 * third. The parentheses in the title are left unencoded while the spaces are %20.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Reclassify%20(Change%20Labels)%20Articles%20or%20Paragraphs")
	@Key("help_reclassify_multi")
	String help_reclassify_multi();


	/**
	 * This uses the space home, while help_view_editrelationships points at the edit-article page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_relationships")
	String help_relationships();


	/**
	 * This is the root help entry. Like the other unspecific keys, it falls back to the
	 * documentation space home.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_root")
	String help_root();


	/**
	 * This is the introduction page for the rapid selector guide, which is not a setup tab.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Introduction%20to%20the%20Rapid%20Selector%20Guide")
	@Key("help_rs")
	String help_rs();


	/**
	 * This points at the section tables page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Section%20Tables")
	@Key("help_sectiontables")
	String help_sectiontables();


	/**
	 * The server defaults key maps to a page titled "Defaulting", not to a "Server Setup - "
	 * title.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Defaulting")
	@Key("help_server_defaults")
	String help_server_defaults();


	/**
	 * Server setup pages mostly use the title pattern "Server Setup - <Name> Tab". Several, such
	 * as Front Page and Journal, drop the word "Tab", so copy each title exactly.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Server%20Setup%20-%20Email%20Tab")
	@Key("help_server_email")
	String help_server_email();


	/**
	 * This title uses the prefix "Server - " instead of "Server Setup - ".
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Server%20-%20Server%20Files")
	@Key("help_server_files")
	String help_server_files();


	/**
	 * This server setup title has no trailing "Tab".
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Server%20Setup%20-%20Front%20Page")
	@Key("help_server_frontpage")
	String help_server_frontpage();


	/**
	 * This follows the "Server Setup - <Name> Tab" pattern.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Server%20Setup%20-%20General%20Tab")
	@Key("help_server_general")
	String help_server_general();


	/**
	 * This server setup title has no trailing "Tab".
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Server%20Setup%20-%20Journal")
	@Key("help_server_journal")
	String help_server_journal();


	/**
	 * This is the server setup license tab, distinct from the license installation page used by
	 * help_license.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Server%20Setup%20-%20License%20Tab")
	@Key("help_server_license")
	String help_server_license();


	/**
	 * This follows the "Server Setup - <Name> Tab" pattern.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Server%20Setup%20-%20Network%20Tab")
	@Key("help_server_network")
	String help_server_network();


	/**
	 * This shares the People tab page with help_valid_usernames.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Server%20Setup%20-%20People%20Tab")
	@Key("help_server_people")
	String help_server_people();


	/**
	 * This uses the space home.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_server_plugins")
	String help_server_plugins();


	/**
	 * The plural key maps to a singular page title, "Project Tab".
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Server%20Setup%20-%20Project%20Tab")
	@Key("help_server_projects")
	String help_server_projects();


	/**
	 * This uses the space home.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_setup")
	String help_setup();


	/**
	 * This skin preferences page differs from the targets of help_view_skinedit and
	 * help_view_cssedit.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Customizing%20the%20Ocean%20Skin")
	@Key("help_skin_prefs")
	String help_skin_prefs();


	/**
	 * The user info key maps to the personal information page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Personal%20Information")
	@Key("help_user_info")
	String help_user_info();


	/**
	 * The password key maps to the personal password page. Login, logout and reset-password keys
	 * use two other pages.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Personal%20Password")
	@Key("help_user_password")
	String help_user_password();


	/**
	 * This user-level permissions page differs from the project setup permissions page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Permissions")
	@Key("help_user_permissions")
	String help_user_permissions();


	/**
	 * This uses the space home.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_user_plugins")
	String help_user_plugins();


	/**
	 * The preferences key maps to the personal setup guide page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Personal%20Setup%20Guide")
	@Key("help_user_preferences")
	String help_user_preferences();


	/**
	 * The security key maps to the certificate mapping page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Enabling%20Certificate%20Mapping")
	@Key("help_user_security")
	String help_user_security();


	/**
	 * This uses the space home.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_user_subscriptions")
	String help_user_subscriptions();


	/**
	 * This key reuses the People tab setup page, so the two stay independent keys that only share
	 * a default.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Server%20Setup%20-%20People%20Tab")
	@Key("help_valid_usernames")
	String help_valid_usernames();


	/**
	 * This is the group chooser page; users have a separate chooser page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Choosing%20Groups")
	@Key("help_view_aclgroup")
	String help_view_aclgroup();


	/**
	 * This is the user chooser page, shared with help_view_adchecknames.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Choosing%20Users")
	@Key("help_view_acluser")
	String help_view_acluser();


	/**
	 * Different dialogs can resolve to one help page. Here the name-check dialog shares the page
	 * used for choosing users.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Choosing%20Users")
	@Key("help_view_adchecknames")
	String help_view_adchecknames();


	/**
	 * This points at the general user guide, which several view keys share as a default.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_addcat")
	String help_view_addcat();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_addcatpresent")
	String help_view_addcatpresent();


	/**
	 * This uses the general user guide, not the add-new-article page that the other attachment
	 * keys use.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_attach")
	String help_view_attach();


	/**
	 * This uses the add-new-article page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Add%20New%20Article")
	@Key("help_view_attachmentedit")
	String help_view_attachmentedit();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_cat")
	String help_view_cat();


	/**
	 * This shares the directory listings page with help_view_filedetails.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Directory%20Listings%20and%20File%20Details")
	@Key("help_view_cfi")
	String help_view_cfi();


	/**
	 * This points at the collector page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/The%20Collector")
	@Key("help_view_collector")
	String help_view_collector();


	/**
	 * This points at the page on commenting on a paragraph or article.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Add%20a%20Comment%20to%20a%20Paragraph%20or%20Article")
	@Key("help_view_comment")
	String help_view_comment();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_correct")
	String help_view_correct();


	/**
	 * This is the stylesheet editor page, which differs from the skin edit and skin preference
	 * pages.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Using%20the%20Ocean%20Skin%20Stylesheet%20Editor")
	@Key("help_view_cssedit")
	String help_view_cssedit();


	/**
	 * This uses the add-new-article page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Add%20New%20Article")
	@Key("help_view_editattachments")
	String help_view_editattachments();


	/**
	 * This points at the edit-article page, shared with help_view_editrelationships.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Edit%20an%20Article")
	@Key("help_view_editentry")
	String help_view_editentry();


	/**
	 * This uses the edit-article page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Edit%20an%20Article")
	@Key("help_view_editrelationships")
	String help_view_editrelationships();


	/**
	 * This shares the effective permissions page with help_view_principaldetails.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Checking%20Effective%20Permissions")
	@Key("help_view_effectivepermissions")
	String help_view_effectivepermissions();


	/**
	 * This is the outbound email page. Inbound email uses help_view_emailin.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Email%20Articles%20From%20TeamPage")
	@Key("help_view_emailarticles")
	String help_view_emailarticles();


	/**
	 * This is the inbound email page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Sending%20Email%20to%20TeamPage")
	@Key("help_view_emailin")
	String help_view_emailin();


	/**
	 * This shares the email reply page with help_view_newemail.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Email%20Reply%20from%20Traction")
	@Key("help_view_emailreply")
	String help_view_emailreply();


	/**
	 * This shares the project erase page with help_project_erase.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Project%20Setup%20-%20Erase")
	@Key("help_view_erase")
	String help_view_erase();


	/**
	 * The three feed keys point at three different pages: editing, polling interval and preview.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/About%20RSS%20Ingestion")
	@Key("help_view_feededit")
	String help_view_feededit();


	/**
	 * This is the polling interval page for feeds.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Changing%20the%20Default%20Polling%20Interval")
	@Key("help_view_feedoptions")
	String help_view_feedoptions();


	/**
	 * This is the feed preview page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Previewing%20a%20Feed")
	@Key("help_view_feedview")
	String help_view_feedview();


	/**
	 * This uses the directory listings page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Directory%20Listings%20and%20File%20Details")
	@Key("help_view_filedetails")
	String help_view_filedetails();


	/**
	 * The file inspect key maps to the log file viewer page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Using%20the%20Logfile%20Viewer")
	@Key("help_view_fileinspect")
	String help_view_fileinspect();


	/**
	 * The same page is also embedded inside the HTML of
	 * setting_journal_nav_links_xml_description_helplink, so a renamed page title must be updated
	 * in both places.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Frontpage%20Navigation%20Links")
	@Key("help_view_frontpagesettings")
	String help_view_frontpagesettings();


	/**
	 * The key generation screen maps to the HTTPS setup page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Setting%20up%20HTTPS")
	@Key("help_view_genkey")
	String help_view_genkey();


	/**
	 * This is the group editor page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20Groups")
	@Key("help_view_groupeditor")
	String help_view_groupeditor();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_headlines")
	String help_view_headlines();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_home")
	String help_view_home();


	/**
	 * Inserting a label maps to the add-new-article page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Add%20New%20Article")
	@Key("help_view_inslabel")
	String help_view_inslabel();


	/**
	 * This shares the journal setup overview page with help_new_journal.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Journal%20Setup%20Overview")
	@Key("help_view_jsetup_done")
	String help_view_jsetup_done();


	/**
	 * This shares the login and password page with help_view_logout.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Logging%20in%20and%20Setting%20Your%20Password")
	@Key("help_view_login")
	String help_view_login();


	/**
	 * This uses the login and password page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Logging%20in%20and%20Setting%20Your%20Password")
	@Key("help_view_logout")
	String help_view_logout();


	/**
	 * This shares the trust manager page with help_view_storepass.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Overview%20of%20the%20Trust%20Manager")
	@Key("help_view_managetruststore")
	String help_view_managetruststore();


	/**
	 * This is one of the keys that share the user directories and principals page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Changing%20User%20Directories%20and%20Migrating%20Principals")
	@Key("help_view_migrateprincipals")
	String help_view_migrateprincipals();


	/**
	 * This uses the user directories and principals page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Changing%20User%20Directories%20and%20Migrating%20Principals")
	@Key("help_view_modifyprincipal")
	String help_view_modifyprincipal();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_multi")
	String help_view_multi();


	/**
	 * This uses the email reply page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Email%20Reply%20from%20Traction")
	@Key("help_view_newemail")
	String help_view_newemail();


	/**
	 * This uses the add-new-article page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Add%20New%20Article")
	@Key("help_view_newentry")
	String help_view_newentry();


	/**
	 * This uses the add-new-article page, the same as help_view_newentry.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Add%20New%20Article")
	@Key("help_view_newentrysdk")
	String help_view_newentrysdk();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_np")
	String help_view_np();


	/**
	 * This key has no dedicated page yet and falls back to the documentation space home.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_view_pdfexportdialog")
	String help_view_pdfexportdialog();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_portletgallery")
	String help_view_portletgallery();


	/**
	 * This uses the effective permissions page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Checking%20Effective%20Permissions")
	@Key("help_view_principaldetails")
	String help_view_principaldetails();


	/**
	 * This shares the miscellaneous project settings page with help_view_projectsettings.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Miscellaneous%20Project%20Settings")
	@Key("help_view_projectdefaultsettings")
	String help_view_projectdefaultsettings();


	/**
	 * This project mail server page differs from the mailbox setup tab page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Project%20Mail%20Server%20Settings")
	@Key("help_view_projectmailsetup")
	String help_view_projectmailsetup();


	/**
	 * This uses the miscellaneous project settings page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Miscellaneous%20Project%20Settings")
	@Key("help_view_projectsettings")
	String help_view_projectsettings();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_rchron")
	String help_view_rchron();


	/**
	 * This is the third key on the reclassify page, with the same unencoded parentheses.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Reclassify%20(Change%20Labels)%20Articles%20or%20Paragraphs")
	@Key("help_view_reclassifydialog")
	String help_view_reclassifydialog();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_remcat")
	String help_view_remcat();

	/**
	 * This key shares the general user guide default, as several other view keys do.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_remcatgone")
	String help_view_remcatgone();


	/**
	 * This is the forgotten-password page, which is separate from the login and password page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/What%20if%20you%20Forget%20Your%20Password")
	@Key("help_view_resetpassword")
	String help_view_resetpassword();


	/**
	 * This is the search page, while help_advanced_search uses the space home.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Searching%20in%20Traction")
	@Key("help_view_search")
	String help_view_search();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_single")
	String help_view_single();


	/**
	 * This points at the page titled "Skin", shared with help_view_skinedit2.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Skin")
	@Key("help_view_skinedit")
	String help_view_skinedit();


	/**
	 * This key deliberately has the same target as help_view_skinedit.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Skin")
	@Key("help_view_skinedit2")
	String help_view_skinedit2();


	/**
	 * This points at the SMTP configuration page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Configuring%20SMTP")
	@Key("help_view_smtpadvanced")
	String help_view_smtpadvanced();


	/**
	 * This uses the trust manager page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Overview%20of%20the%20Trust%20Manager")
	@Key("help_view_storepass")
	String help_view_storepass();


	/**
	 * This is the page on section layouts for the front page and the dashboard.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Changing%20Front%20Page%20and%20Dashboard%20Section%20Layouts")
	@Key("help_view_subsectionseditor")
	String help_view_subsectionseditor();


	/**
	 * This is the custom HTML tokens page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Custom%20HTML%20Tokens")
	@Key("help_view_tokenedit")
	String help_view_tokenedit();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_topic")
	String help_view_topic();


	/**
	 * This shares the transformer configuration page with help_view_transformersetup.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Transformer%20Configuration")
	@Key("help_view_transformeredit")
	String help_view_transformeredit();


	/**
	 * This uses the transformer configuration page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Transformer%20Configuration")
	@Key("help_view_transformersetup")
	String help_view_transformersetup();


	/**
	 * This uses the space home, unlike help_view_principaldetails, which has its own page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_view_userdetails")
	String help_view_userdetails();


	/**
	 * This uses the user directories and principals page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Changing%20User%20Directories%20and%20Migrating%20Principals")
	@Key("help_view_userdiredit")
	String help_view_userdiredit();


	/**
	 * This uses the user directories and principals page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Changing%20User%20Directories%20and%20Migrating%20Principals")
	@Key("help_view_userdirmodify")
	String help_view_userdirmodify();


	/**
	 * The user directory keys all share one page, covering editing, modifying, the done step and
	 * testing.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Changing%20User%20Directories%20and%20Migrating%20Principals")
	@Key("help_view_userdirmodify_done")
	String help_view_userdirmodify_done();


	/**
	 * This uses the user directories and principals page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Changing%20User%20Directories%20and%20Migrating%20Principals")
	@Key("help_view_userdirtest")
	String help_view_userdirtest();


	/**
	 * This points at the visibility page.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Visibility")
	@Key("help_view_visibility")
	String help_view_visibility();


	/**
	 * This uses the general user guide.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Traction%20User%20Guide")
	@Key("help_view_worklist")
	String help_view_worklist();


	/**
	 * The cross-references key maps to the article history page. xrefs_help_params carries its own
	 * separate href, to the space home with a trailing slash.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Article%20History")
	@Key("help_view_xrefs")
	String help_view_xrefs();
	
	/**
	 * This key follows the same /page/Doc/ title encoding as the others.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/page/Doc/Windows%20Client%20Security%20Settings") 
	@Key("help_windows_client_security_settings")
	String help_windows_client_security_settings(); 

	/**
	 * This key falls back to the documentation space home.
	 */
	@DefaultStringValue("https://docs.vendor.example/traction/space/Doc")
	@Key("help_writer")
	String help_writer();
	
	/**
	 * This entry is a server-relative path to a script, not a help page. It starts with a slash so
	 * it resolves against the server root rather than the current page, and translations may point
	 * it at a language-specific script.
	 */
	@DefaultStringValue("/config/i18n/resources/HelpLinks.js")
	@Key("i18n_javascript_src")
	String i18n_javascript_src();
	
	// Default texts of the initial articles created for new spaces.
	@DefaultStringValue("<H2>Need More Help?</H2>\r\n" + 
			"\r\n" + 
			"You may want to examine the [[ /link https://docs.vendor.example/traction/permalink/Doc1 'Traction TeamPage Documentation space' target='_blank' ]], including the [[ /link https://docs.vendor.example/traction/page/Doc/TeamPage%20Training%20Decks%20and%20Videos 'TeamPage Training Decks and Videos' target='_blank' ]].")
	@Key("projecttemplate_all_settings_init_proj_entry_boilerplate")
	public String projecttemplate_all_settings_init_proj_entry_boilerplate();

	/**
	 * This body uses \r\n line breaks, while the Welcome body uses \n. Blank lines separate
	 * paragraphs, so translations should keep an empty line between each block. Quotes in the text
	 * are escaped for Java, and ">" is written as &gt; because the text is treated as HTML.
	 */
	@DefaultStringValue("Once you've logged in and read the notes below, edit this article to change it to a general welcome to your People space or this TeamPage server.\r\n" + 
			"\r\n" + 
			"<H2>How to Reach Out for Help</H2>\r\n" + 
			"\r\n" + 
			"If this is the first time you've created a new Journal - a TeamPage content database - you may want to read up on [[ /link https://app.vendor.example/traction?type=cat&proj=*&edate=all&normaledate=all*1%2d1&sort=2&stickyparams=sectionid,normaledate,sort&title=Features&cat=%3a%3apublic%3aproduct%3afeatures&sectionid=features 'TeamPage Features' target='_blank' ]] or take a look at the table of contents in the <A href=\"https://docs.vendor.example/traction/space/Doc\" target=\"_blank\">TeamPage Help Guide</A>. If you have any feedback or questions, feel free to register on our support server for and contribute to our Forum space at https://docs.vendor.example, reach out to us via the Contact form at http://www.vendor.example, or give us a call at (555) 555-0100.\r\n" + 
			"\r\n" + 
			"<H2>The People Space</H2>\r\n" + 
			"\r\n" + 
			"This space was created automatically when your TeamPage \"Journal\" was created. The People space is initially set as the default for posting user Profiles (from the Edit tab of each user's Profile page) and Status posts (from the Status tab of the Front Page, or in each space or profile if the Status tab is enabled).\r\n" + 
			"\r\n" + 
			"<STRONG>The People Space is the Default for Profile and Status Posts</STRONG>\r\n" + 
			"\r\n" + 
			"The People space is suitable for Profiles and Status because it is, by default, open to Read by the \"Everyone\" group which includes \"Visitor.\"Some organizations, however, like to move Status to a more community oriented space. The choice is up to you. The defaults can be changed in Server Setup &gt; Spaces &gt; Special Spaces.\r\n" + 
			"\r\n" + 
			"<STRONG>Permissions in the People Space</STRONG>\r\n" + 
			"\r\n" + 
			"The People Space permissions are set to allow \"Everyone\" (which includes all named users) to \"Edit Own\" so that they can edit their own profiles, but not the profiles of other users. Please keep this in mind if you change the permissions on this space.\r\n" + 
			"\r\n" + 
			"<STRONG>Tabs in the People Space</STRONG>\r\n" + 
			"\r\n" + 
			"The tabs in the People space are, by default, set to include Activity and Tags. The Dashboard, Wiki, Actions, Calendar and Documents tabs have been suppressed. You can change these settings in Space Setup &gt; Settings &gt; Display - Proteus Tabs.\r\n" + 
			"\r\n" + 
			"<STRONG>The Wiki Home Article in the People Space</STRONG>\r\n" + 
			"\r\n" + 
			"If you enable the Wiki tab, this article will be the default wiki home article. This setting is changed in Space Setup &gt; Settings &gt; Editing.")
	@Key("projecttemplate_people_settings_init_proj_entry_body")
	public String projecttemplate_people_settings_init_proj_entry_body();

	/**
	 * This is the first article of the Welcome space. Its text says everything except the space's
	 * name can be changed, so the name it mentions should match the name the space is created
	 * with.
	 */
	@DefaultStringValue("Thank you for using TeamPage!  If this is the first time you've  created a new  Journal  -  Traction's  content database -  you may want to  take a quick look at the table of contents of the <A href=\"https://docs.vendor.example/traction/space/Doc\" target=\"_blank\">Traction Help Guide</A>.\n" + 
			"\n" + 
			"If you have comments or suggestions, please click the <I>feedback link</I> at the bottom of any Traction Page, email <A href=\"mailto:support@vendor.example\" target=\"_blank\">support@vendor.example</A>, or see www.vendor.example. We hope you like TeamPage, and greatly value your feedback on how we can make it better.\n" + 
			"\n" + 
			"This is the first article (or page) in the <I>Welcome</I> Space. The initial setup of sections and labels in this space are generally useful, but you can change everything <I>except the space's name</I> after you get started. Here are two ideas for using the <I>Welcome</I> space:\n" + 
			"\n" + 
			"<B><I>Deactivate the Welcome space.</I></B> After you've  created and configured your starting set of real Traction spaces, use the <I>Server Setup &gt; Space</I> page to deactivate the <I>Welcome</I> space. If your Traction license allows a limited number of spaces, inactive spaces don't count toward the license limit.\n" + 
			"\n" + 
			"<I><B>Use the Welcome space as the home space for Traction server wide FAQ's, training and contact information. </B></I>You may decide to keep the <I>Welcome</I> space active, and use it to provide a home for background and information that's helpful to readers and participants using any of the other spaces hosted on this Traction server. If so, you'll want to open up the <I>Welcome</I> space with widely granted Read and other permissions.")
	@Key("projecttemplate_welcome_settings_init_proj_entry_body")
	public String projecttemplate_welcome_settings_init_proj_entry_body();

	/**
	 * This is a single-line text with no line breaks. Its two links use the same bracket markup as
	 * the other article texts.
	 */
	@DefaultStringValue("If you want a Table of Contents for a given article, you may use the [[ /link https://docs.vendor.example/traction/permalink/Customer4251 'TOC widget' target='_blank' ]] - this is added via plug-in in the [[ /link https://docs.vendor.example/ 'Traction Software support server' target='_blank' ]] Forum space.")
	@Key("projecttemplate_wiki_settings_init_proj_entry_toc")
	public String projecttemplate_wiki_settings_init_proj_entry_toc();
	
	/**
	 * This help-link sentence is HTML with an anchor tag. Overrides must keep the href and target
	 * attributes quoted with escaped double quotes.
	 */
	@DefaultStringValue("Please see <a href=\"https://docs.vendor.example/traction/page/Doc/Frontpage%20Navigation%20Links\" target=\"_blank\">the help guide</a> for more information on this setting.")
	@Key("setting_journal_nav_links_xml_description_helplink")
	public String setting_journal_nav_links_xml_description_helplink();
	
	/**
	 * This is the space-level counterpart of the front page navigation help text above, and it
	 * points to the space navigation page.
	 */
	@DefaultStringValue("Please see <a href=\"https://docs.vendor.example/traction/page/Doc/Project%20Navigation%20Links\" target=\"_blank\">the help guide</a> for more information on this setting.")
	@Key("setting_project_nav_links_xml_description_helplink")
	public String setting_project_nav_links_xml_description_helplink();	
	
	/**
	 * This value is not a URL but a fragment of HTML attributes, so it must stay a sequence of
	 * name="value" pairs with escaped quotes. It carries its own display style, window target and
	 * href, and translations must keep the same shape.
	 */
	@DefaultStringValue("style=\"display: none;\" target=\"TractionHelp\" href=\"https://docs.vendor.example/traction/space/Doc/\"")
	@Key("xrefs_help_params")
	public String xrefs_help_params();		
	
}
