package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Constants;

/**
 * Localized fixed texts of the user interface (labels, titles, headings, options), the
 * counterpart of {@link CoreMsg} for texts without placeholders. Reached through
 * {@code com.bralatix.gwt.traction.client.i18n.core}. The default values are plain English
 * fallbacks made from the keys; the per-locale properties files replace them.
 */
public interface Core extends Constants {

	@Key("About_TeamPage")
	@DefaultStringValue("About TeamPage")
	String About_TeamPage();

	@Key("Account_Settings")
	@DefaultStringValue("Account Settings")
	String Account_Settings();

	@Key("Active")
	@DefaultStringValue("Active")
	String Active();

	@Key("Add")
	@DefaultStringValue("Add")
	String Add();

	@Key("Address")
	@DefaultStringValue("Address")
	String Address();

	@Key("After")
	@DefaultStringValue("After")
	String After();

	@Key("All")
	@DefaultStringValue("All")
	String All();

	@Key("All_Projects")
	@DefaultStringValue("All Projects")
	String All_Projects();

	@Key("Any")
	@DefaultStringValue("Any")
	String Any();

	@Key("Anytime")
	@DefaultStringValue("Anytime")
	String Anytime();

	@Key("Apply")
	@DefaultStringValue("Apply")
	String Apply();

	@Key("Before")
	@DefaultStringValue("Before")
	String Before();

	@Key("Between")
	@DefaultStringValue("Between")
	String Between();

	@Key("Bookmarks")
	@DefaultStringValue("Bookmarks")
	String Bookmarks();

	@Key("CSV")
	@DefaultStringValue("CSV")
	String CSV();

	@Key("Cancel")
	@DefaultStringValue("Cancel")
	String Cancel();

	@Key("Choose_a_Space")
	@DefaultStringValue("Choose a Space")
	String Choose_a_Space();

	@Key("Close")
	@DefaultStringValue("Close")
	String Close();

	@Key("Close_and_Keep_This_Work_in_Progress")
	@DefaultStringValue("Close and Keep This Work in Progress")
	String Close_and_Keep_This_Work_in_Progress();

	@Key("Collapse")
	@DefaultStringValue("Collapse")
	String Collapse();

	@Key("Collector_Remove_Selected")
	@DefaultStringValue("Collector Remove Selected")
	String Collector_Remove_Selected();

	@Key("Collector_Select_All")
	@DefaultStringValue("Collector Select All")
	String Collector_Select_All();

	@Key("Connect")
	@DefaultStringValue("Connect")
	String Connect();

	@Key("Copy")
	@DefaultStringValue("Copy")
	String Copy();

	@Key("Delete")
	@DefaultStringValue("Delete")
	String Delete();

	@Key("Delete_Template")
	@DefaultStringValue("Delete Template")
	String Delete_Template();

	@Key("Description")
	@DefaultStringValue("Description")
	String Description();

	@Key("Details")
	@DefaultStringValue("Details")
	String Details();

	@Key("Disabled")
	@DefaultStringValue("Disabled")
	String Disabled();

	@Key("Discard_Changes")
	@DefaultStringValue("Discard Changes")
	String Discard_Changes();

	@Key("Discard_This_Work_in_Progress")
	@DefaultStringValue("Discard This Work in Progress")
	String Discard_This_Work_in_Progress();

	@Key("Disconnected")
	@DefaultStringValue("Disconnected")
	String Disconnected();

	@Key("Documentation")
	@DefaultStringValue("Documentation")
	String Documentation();

	@Key("Documentation_url")
	@DefaultStringValue("Documentation url")
	String Documentation_url();

	@Key("Done")
	@DefaultStringValue("Done")
	String Done();

	@Key("Edit")
	@DefaultStringValue("Edit")
	String Edit();

	@Key("Edit_Labels")
	@DefaultStringValue("Edit Labels")
	String Edit_Labels();

	@Key("Finish_Later")
	@DefaultStringValue("Finish Later")
	String Finish_Later();

	@Key("Follow")
	@DefaultStringValue("Follow")
	String Follow();

	@Key("HTML")
	@DefaultStringValue("HTML")
	String HTML();

	@Key("Help")
	@DefaultStringValue("Help")
	String Help();

	@Key("Hidden")
	@DefaultStringValue("Hidden")
	String Hidden();

	@Key("Icon")
	@DefaultStringValue("Icon")
	String Icon();

	@Key("In_the_Last")
	@DefaultStringValue("In the Last")
	String In_the_Last();

	@Key("Install_Bookmarklet")
	@DefaultStringValue("Install Bookmarklet")
	String Install_Bookmarklet();

	@Key("Invite")
	@DefaultStringValue("Invite")
	String Invite();

	@Key("Keep_Editing")
	@DefaultStringValue("Keep Editing")
	String Keep_Editing();

	@Key("Labels")
	@DefaultStringValue("Labels")
	String Labels();

	@Key("Load_Template")
	@DefaultStringValue("Load Template")
	String Load_Template();

	@Key("Loading")
	@DefaultStringValue("Loading")
	String Loading();

	@Key("Manage_Templates")
	@DefaultStringValue("Manage Templates")
	String Manage_Templates();

	@Key("More")
	@DefaultStringValue("More")
	String More();

	@Key("More_Options")
	@DefaultStringValue("More Options")
	String More_Options();

	@Key("Name")
	@DefaultStringValue("Name")
	String Name();

	@Key("New_Project")
	@DefaultStringValue("New Project")
	String New_Project();

	@Key("No")
	@DefaultStringValue("No")
	String No();

	@Key("None")
	@DefaultStringValue("None")
	String None();

	@Key("OK")
	@DefaultStringValue("OK")
	String OK();

	@Key("Off")
	@DefaultStringValue("Off")
	String Off();

	@Key("On")
	@DefaultStringValue("On")
	String On();

	@Key("Open")
	@DefaultStringValue("Open")
	String Open();

	@Key("Optional")
	@DefaultStringValue("Optional")
	String Optional();

	@Key("Preview")
	@DefaultStringValue("Preview")
	String Preview();

	@Key("Profile")
	@DefaultStringValue("Profile")
	String Profile();

	@Key("Project")
	@DefaultStringValue("Project")
	String Project();

	@Key("Projects")
	@DefaultStringValue("Projects")
	String Projects();

	@Key("Reconnecting")
	@DefaultStringValue("Reconnecting")
	String Reconnecting();

	@Key("Refresh")
	@DefaultStringValue("Refresh")
	String Refresh();

	@Key("Removing")
	@DefaultStringValue("Removing")
	String Removing();

	@Key("Rename")
	@DefaultStringValue("Rename")
	String Rename();

	@Key("Reset")
	@DefaultStringValue("Reset")
	String Reset();

	@Key("Save")
	@DefaultStringValue("Save")
	String Save();

	@Key("Save_Template")
	@DefaultStringValue("Save Template")
	String Save_Template();

	@Key("Saving")
	@DefaultStringValue("Saving")
	String Saving();

	@Key("Search")
	@DefaultStringValue("Search")
	String Search();

	@Key("Server")
	@DefaultStringValue("Server")
	String Server();

	@Key("Server_Default")
	@DefaultStringValue("Server Default")
	String Server_Default();

	@Key("Settings")
	@DefaultStringValue("Settings")
	String Settings();

	@Key("Setup")
	@DefaultStringValue("Setup")
	String Setup();

	@Key("Show")
	@DefaultStringValue("Show")
	String Show();

	@Key("Show_Inactive")
	@DefaultStringValue("Show Inactive")
	String Show_Inactive();

	@Key("Tasks")
	@DefaultStringValue("Tasks")
	String Tasks();

	@Key("TeamPage_Forum")
	@DefaultStringValue("TeamPage Forum")
	String TeamPage_Forum();

	@Key("TeamPage_Forum_url")
	@DefaultStringValue("TeamPage Forum url")
	String TeamPage_Forum_url();

	@Key("Templates")
	@DefaultStringValue("Templates")
	String Templates();

	@Key("Type")
	@DefaultStringValue("Type")
	String Type();

	@Key("Undo")
	@DefaultStringValue("Undo")
	String Undo();

	@Key("Unfollow")
	@DefaultStringValue("Unfollow")
	String Unfollow();

	@Key("Upload_complete")
	@DefaultStringValue("Upload complete")
	String Upload_complete();

	@Key("Uploading")
	@DefaultStringValue("Uploading")
	String Uploading();

	@Key("User")
	@DefaultStringValue("User")
	String User();

	@Key("View_All")
	@DefaultStringValue("View All")
	String View_All();

	@Key("View_Profile")
	@DefaultStringValue("View Profile")
	String View_Profile();

	@Key("View_Worklist")
	@DefaultStringValue("View Worklist")
	String View_Worklist();

	@Key("Visitor")
	@DefaultStringValue("Visitor")
	String Visitor();

	@Key("WorklistEdit_label")
	@DefaultStringValue("WorklistEdit label")
	String WorklistEdit_label();

	@Key("WorklistEdit_title")
	@DefaultStringValue("WorklistEdit title")
	String WorklistEdit_title();

	@Key("Yes")
	@DefaultStringValue("Yes")
	String Yes();

	@Key("acladmin_add_everyone_after")
	@DefaultStringValue("Add everyone after")
	String acladmin_add_everyone_after();

	@Key("acladmin_add_everyone_before")
	@DefaultStringValue("Add everyone before")
	String acladmin_add_everyone_before();

	@Key("acladmin_add_visitor_after")
	@DefaultStringValue("Add visitor after")
	String acladmin_add_visitor_after();

	@Key("acladmin_add_visitor_before")
	@DefaultStringValue("Add visitor before")
	String acladmin_add_visitor_before();

	@Key("acladmin_checknames_lookup_group_all_confirmation_message")
	@DefaultStringValue("Checknames lookup group all confirmation")
	String acladmin_checknames_lookup_group_all_confirmation_message();

	@Key("acladmin_checknames_lookup_user_all_confirmation_message")
	@DefaultStringValue("Checknames lookup user all confirmation")
	String acladmin_checknames_lookup_user_all_confirmation_message();

	@Key("acladmin_checknames_no_matches_message")
	@DefaultStringValue("Checknames no matches")
	String acladmin_checknames_no_matches_message();

	@Key("acladmin_checknames_principal_class_note")
	@DefaultStringValue("Checknames principal class note")
	String acladmin_checknames_principal_class_note();

	@Key("acladmin_edit_groups_link")
	@DefaultStringValue("Edit groups")
	String acladmin_edit_groups_link();

	@Key("acladmin_everyone_groups_heading")
	@DefaultStringValue("Everyone groups")
	String acladmin_everyone_groups_heading();

	@Key("acladmin_group_lookup_textbox_label")
	@DefaultStringValue("Group lookup textbox")
	String acladmin_group_lookup_textbox_label();

	@Key("acladmin_name_lookup_button_value")
	@DefaultStringValue("Name lookup")
	String acladmin_name_lookup_button_value();

	@Key("acladmin_name_lookup_include_inactive_users_toggle_label")
	@DefaultStringValue("Name lookup include inactive users toggle")
	String acladmin_name_lookup_include_inactive_users_toggle_label();

	@Key("acladmin_user_lookup_textbox_label")
	@DefaultStringValue("User lookup textbox")
	String acladmin_user_lookup_textbox_label();

	@Key("action_NewSectionArticle_tip")
	@DefaultStringValue("NewSectionArticle tip")
	String action_NewSectionArticle_tip();

	@Key("action_ReclassifyMultiple_view")
	@DefaultStringValue("ReclassifyMultiple view")
	String action_ReclassifyMultiple_view();

	@Key("action_SignIn_tool")
	@DefaultStringValue("SignIn tool")
	String action_SignIn_tool();

	@Key("action_SignOut_tool")
	@DefaultStringValue("SignOut tool")
	String action_SignOut_tool();

	@Key("action_show_collector")
	@DefaultStringValue("Show collector")
	String action_show_collector();

	@Key("advanced_search_30_days")
	@DefaultStringValue("30 days")
	String advanced_search_30_days();

	@Key("advanced_search_60_days")
	@DefaultStringValue("60 days")
	String advanced_search_60_days();

	@Key("advanced_search_6_months")
	@DefaultStringValue("6 months")
	String advanced_search_6_months();

	@Key("advanced_search_year")
	@DefaultStringValue("Advanced search year")
	String advanced_search_year();

	@Key("cfi_control_checkin_ci_on_replace_checkbox_label")
	@DefaultStringValue("Checkin ci on replace checkbox")
	String cfi_control_checkin_ci_on_replace_checkbox_label();

	@Key("cfi_control_checkin_ci_on_replace_ci_comment_field_label")
	@DefaultStringValue("Checkin ci on replace ci comment")
	String cfi_control_checkin_ci_on_replace_ci_comment_field_label();

	@Key("cfi_control_trackversions_link_text")
	@DefaultStringValue("Trackversions")
	String cfi_control_trackversions_link_text();

	@Key("cfi_dialog_mkdir_button_value")
	@DefaultStringValue("Mkdir")
	String cfi_dialog_mkdir_button_value();

	@Key("cfi_dialog_mkdir_folder_name_field_label")
	@DefaultStringValue("Mkdir folder name")
	String cfi_dialog_mkdir_folder_name_field_label();

	@Key("cfi_dialog_mkdir_title")
	@DefaultStringValue("Mkdir")
	String cfi_dialog_mkdir_title();

	@Key("cfi_dialog_replace_button_value")
	@DefaultStringValue("Replace")
	String cfi_dialog_replace_button_value();

	@Key("cfi_dialog_replace_file_chooser_label")
	@DefaultStringValue("Replace file chooser")
	String cfi_dialog_replace_file_chooser_label();

	@Key("cfi_dialog_upload_button_value")
	@DefaultStringValue("Button")
	String cfi_dialog_upload_button_value();

	@Key("cfi_dialog_upload_description_field_label")
	@DefaultStringValue("Description")
	String cfi_dialog_upload_description_field_label();

	@Key("cfi_dialog_upload_error_message_no_file_chosen")
	@DefaultStringValue("Error message no file chosen")
	String cfi_dialog_upload_error_message_no_file_chosen();

	@Key("cfi_dialog_upload_file_chooser_label")
	@DefaultStringValue("Chooser")
	String cfi_dialog_upload_file_chooser_label();

	@Key("cfi_dialog_upload_title")
	@DefaultStringValue("Title")
	String cfi_dialog_upload_title();

	@Key("cfi_file_table_actions_option_delete")
	@DefaultStringValue("Delete")
	String cfi_file_table_actions_option_delete();

	@Key("cfi_file_table_actions_option_dummy")
	@DefaultStringValue("Dummy")
	String cfi_file_table_actions_option_dummy();

	@Key("cfi_file_table_checkoutowner_column_heading")
	@DefaultStringValue("Checkoutowner")
	String cfi_file_table_checkoutowner_column_heading();

	@Key("cfi_file_table_filename_column_heading")
	@DefaultStringValue("Filename")
	String cfi_file_table_filename_column_heading();

	@Key("cfi_file_table_filesize_column_heading")
	@DefaultStringValue("Filesize")
	String cfi_file_table_filesize_column_heading();

	@Key("cfi_file_table_info_column_heading")
	@DefaultStringValue("Info")
	String cfi_file_table_info_column_heading();

	@Key("cfi_file_table_lastmod_column_heading")
	@DefaultStringValue("Lastmod")
	String cfi_file_table_lastmod_column_heading();

	@Key("cfi_file_table_lastmoduser_column_heading")
	@DefaultStringValue("Lastmoduser")
	String cfi_file_table_lastmoduser_column_heading();

	@Key("cfi_file_table_selection_options_all")
	@DefaultStringValue("Selection options all")
	String cfi_file_table_selection_options_all();

	@Key("cfi_file_table_selection_options_none")
	@DefaultStringValue("Selection options none")
	String cfi_file_table_selection_options_none();

	@Key("cfi_localnav_action_select")
	@DefaultStringValue("Select")
	String cfi_localnav_action_select();

	@Key("cfi_parent_file_link_text")
	@DefaultStringValue("Parent file")
	String cfi_parent_file_link_text();

	@Key("chunknav_more_results")
	@DefaultStringValue("More results")
	String chunknav_more_results();

	@Key("commentvolume_collapsed")
	@DefaultStringValue("Commentvolume collapsed")
	String commentvolume_collapsed();

	@Key("commentvolume_expanded")
	@DefaultStringValue("Commentvolume expanded")
	String commentvolume_expanded();

	@Key("context_menu_action")
	@DefaultStringValue("Context menu action")
	String context_menu_action();

	@Key("contextmenu_loading_placholder_text")
	@DefaultStringValue("Contextmenu loading placholder")
	String contextmenu_loading_placholder_text();

	@Key("control_about_title")
	@DefaultStringValue("About")
	String control_about_title();

	@Key("copytoclipboard_link_title_id")
	@DefaultStringValue("Copytoclipboard link title id")
	String copytoclipboard_link_title_id();

	@Key("customize_skin_button_value")
	@DefaultStringValue("Button")
	String customize_skin_button_value();

	@Key("dateformat_datemode_relative_day")
	@DefaultStringValue("Relative day")
	String dateformat_datemode_relative_day();

	@Key("dateformat_datemode_relative_hour")
	@DefaultStringValue("Relative hour")
	String dateformat_datemode_relative_hour();

	@Key("dateformat_datemode_relative_just_now")
	@DefaultStringValue("Relative just now")
	String dateformat_datemode_relative_just_now();

	@Key("dateformat_datemode_relative_minute")
	@DefaultStringValue("Relative minute")
	String dateformat_datemode_relative_minute();

	@Key("dateformat_datemode_relative_second")
	@DefaultStringValue("Relative second")
	String dateformat_datemode_relative_second();

	@Key("draft_mode_heading")
	@DefaultStringValue("Draft mode")
	String draft_mode_heading();

	@Key("editattachments_view_title_newentry")
	@DefaultStringValue("Editattachments view title newentry")
	String editattachments_view_title_newentry();

	@Key("editentry_alert_message_delete_all_drafts_confirmation")
	@DefaultStringValue("Alert message delete all drafts confirmation")
	String editentry_alert_message_delete_all_drafts_confirmation();

	@Key("editentry_attach_files_link_text")
	@DefaultStringValue("Attach files")
	String editentry_attach_files_link_text();

	@Key("editentry_autosave_in_progress_status_message")
	@DefaultStringValue("Autosave in progress status")
	String editentry_autosave_in_progress_status_message();

	@Key("editentry_autosave_success_status_message_no_time")
	@DefaultStringValue("Autosave success status message no time")
	String editentry_autosave_success_status_message_no_time();

	@Key("editentry_confirm_submission_view_title")
	@DefaultStringValue("Confirm submission view")
	String editentry_confirm_submission_view_title();

	@Key("editentry_publish_checkbox_label")
	@DefaultStringValue("Publish checkbox")
	String editentry_publish_checkbox_label();

	@Key("editentry_save_success_status_message_no_time")
	@DefaultStringValue("Save success status message no time")
	String editentry_save_success_status_message_no_time();

	@Key("editnames_link_by_names_checkbox_label")
	@DefaultStringValue("Editnames link by names checkbox")
	String editnames_link_by_names_checkbox_label();

	@Key("ellipses")
	@DefaultStringValue("Ellipses")
	String ellipses();

	@Key("entry_details_diff_heading_allday")
	@DefaultStringValue("Allday")
	String entry_details_diff_heading_allday();

	@Key("error_message_password_confirm_mismatch")
	@DefaultStringValue("Error message password confirm mismatch")
	String error_message_password_confirm_mismatch();

	@Key("extsearch_navframe_scale_font_to_count_checkbox_label")
	@DefaultStringValue("Extsearch navframe scale font to count checkbox")
	String extsearch_navframe_scale_font_to_count_checkbox_label();

	@Key("extsearch_navframe_sort_by_count_link_text")
	@DefaultStringValue("Extsearch navframe sort by count")
	String extsearch_navframe_sort_by_count_link_text();

	@Key("extsearch_navframe_sort_by_label")
	@DefaultStringValue("Extsearch navframe sort by")
	String extsearch_navframe_sort_by_label();

	@Key("extsearch_navframe_sort_by_name_link_text")
	@DefaultStringValue("Extsearch navframe sort by name")
	String extsearch_navframe_sort_by_name_link_text();

	@Key("extsearch_navigators_match_type_label")
	@DefaultStringValue("Extsearch navigators match type")
	String extsearch_navigators_match_type_label();

	@Key("extshare_dialog_title_file")
	@DefaultStringValue("Extshare title file")
	String extshare_dialog_title_file();

	@Key("extshare_dialog_title_search_result")
	@DefaultStringValue("Extshare title search result")
	String extshare_dialog_title_search_result();

	@Key("feedback_email_address")
	@DefaultStringValue("Email address")
	String feedback_email_address();

	@Key("feedback_name")
	@DefaultStringValue("Name")
	String feedback_name();

	@Key("feedback_send")
	@DefaultStringValue("Send")
	String feedback_send();

	@Key("followers_box_default_title")
	@DefaultStringValue("Followers box default")
	String followers_box_default_title();

	@Key("following_box_default_title")
	@DefaultStringValue("Following box default")
	String following_box_default_title();

	@Key("fontface_Arial_displayname")
	@DefaultStringValue("Arial displayname")
	String fontface_Arial_displayname();

	@Key("fontface_Calibri_displayname")
	@DefaultStringValue("Calibri displayname")
	String fontface_Calibri_displayname();

	@Key("fontface_Geneva_displayname")
	@DefaultStringValue("Geneva displayname")
	String fontface_Geneva_displayname();

	@Key("fontface_Helvetica_displayname")
	@DefaultStringValue("Helvetica displayname")
	String fontface_Helvetica_displayname();

	@Key("fontface_Lucida_displayname")
	@DefaultStringValue("Lucida displayname")
	String fontface_Lucida_displayname();

	@Key("fontface_Tahoma_displayname")
	@DefaultStringValue("Tahoma displayname")
	String fontface_Tahoma_displayname();

	@Key("fontface_Trebuchet_displayname")
	@DefaultStringValue("Trebuchet displayname")
	String fontface_Trebuchet_displayname();

	@Key("fontface_Verdana_displayname")
	@DefaultStringValue("Verdana displayname")
	String fontface_Verdana_displayname();

	@Key("for_example")
	@DefaultStringValue("For example")
	String for_example();

	@Key("form_error_message_complete_required_fields")
	@DefaultStringValue("Error message complete required fields")
	String form_error_message_complete_required_fields();

	@Key("form_error_message_project_required")
	@DefaultStringValue("Error message project required")
	String form_error_message_project_required();

	@Key("form_required_field")
	@DefaultStringValue("Required")
	String form_required_field();

	@Key("generic_cancel_to_stay_message")
	@DefaultStringValue("Generic cancel to stay")
	String generic_cancel_to_stay_message();

	@Key("generic_error_message_upload_failed")
	@DefaultStringValue("Generic error message upload failed")
	String generic_error_message_upload_failed();

	@Key("generic_ok_to_continue_message")
	@DefaultStringValue("Generic ok to continue")
	String generic_ok_to_continue_message();

	@Key("go_to_today")
	@DefaultStringValue("Go to today")
	String go_to_today();

	@Key("groups_editor_link_text")
	@DefaultStringValue("Groups editor")
	String groups_editor_link_text();

	@Key("gwtctrl_adminmenu_design_heading")
	@DefaultStringValue("Adminmenu design")
	String gwtctrl_adminmenu_design_heading();

	@Key("gwtctrl_adminmenu_design_item_customize")
	@DefaultStringValue("Adminmenu design item customize")
	String gwtctrl_adminmenu_design_item_customize();

	@Key("gwtctrl_apply_save_changes_tip")
	@DefaultStringValue("Apply save changes")
	String gwtctrl_apply_save_changes_tip();

	@Key("gwtctrl_attachments_dialog_link_file_count_0")
	@DefaultStringValue("0")
	String gwtctrl_attachments_dialog_link_file_count_0();

	@Key("gwtctrl_attachments_dialog_link_file_count_1")
	@DefaultStringValue("1")
	String gwtctrl_attachments_dialog_link_file_count_1();

	@Key("gwtctrl_basicsearch_decription")
	@DefaultStringValue("Basicsearch decription")
	String gwtctrl_basicsearch_decription();

	@Key("gwtctrl_bodctrls_filter_link_text")
	@DefaultStringValue("Filter")
	String gwtctrl_bodctrls_filter_link_text();

	@Key("gwtctrl_childeditor_add_article")
	@DefaultStringValue("Childeditor add article")
	String gwtctrl_childeditor_add_article();

	@Key("gwtctrl_childeditor_add_articles_more_link_text")
	@DefaultStringValue("Childeditor add articles more")
	String gwtctrl_childeditor_add_articles_more_link_text();

	@Key("gwtctrl_childeditor_add_collection")
	@DefaultStringValue("Childeditor add collection")
	String gwtctrl_childeditor_add_collection();

	@Key("gwtctrl_childeditor_add_references")
	@DefaultStringValue("Childeditor add references")
	String gwtctrl_childeditor_add_references();

	@Key("gwtctrl_childeditor_search_tip")
	@DefaultStringValue("Childeditor search")
	String gwtctrl_childeditor_search_tip();

	@Key("gwtctrl_children_dialog_link_child_count_0")
	@DefaultStringValue("0")
	String gwtctrl_children_dialog_link_child_count_0();

	@Key("gwtctrl_children_dialog_link_child_count_1")
	@DefaultStringValue("1")
	String gwtctrl_children_dialog_link_child_count_1();

	@Key("gwtctrl_color_picker_dialog_title")
	@DefaultStringValue("Color picker")
	String gwtctrl_color_picker_dialog_title();

	@Key("gwtctrl_date_selector_title")
	@DefaultStringValue("Date selector")
	String gwtctrl_date_selector_title();

	@Key("gwtctrl_delete_confirm_dialog_heading")
	@DefaultStringValue("Delete confirm")
	String gwtctrl_delete_confirm_dialog_heading();

	@Key("gwtctrl_delete_confirm_dialog_history_message")
	@DefaultStringValue("Delete confirm history")
	String gwtctrl_delete_confirm_dialog_history_message();

	@Key("gwtctrl_delete_confirm_dialog_undo_message")
	@DefaultStringValue("Delete confirm undo")
	String gwtctrl_delete_confirm_dialog_undo_message();

	@Key("gwtctrl_discussion_body_loading")
	@DefaultStringValue("Discussion body loading")
	String gwtctrl_discussion_body_loading();

	@Key("gwtctrl_draft_selector_link_text")
	@DefaultStringValue("Draft selector")
	String gwtctrl_draft_selector_link_text();

	@Key("gwtctrl_editmenu_link_text")
	@DefaultStringValue("Editmenu")
	String gwtctrl_editmenu_link_text();

	@Key("gwtctrl_extsearch_facet_dialog_narrow_tip")
	@DefaultStringValue("Extsearch facet dialog narrow tip")
	String gwtctrl_extsearch_facet_dialog_narrow_tip();

	@Key("gwtctrl_extsearch_facet_filters_title")
	@DefaultStringValue("Extsearch facet filters")
	String gwtctrl_extsearch_facet_filters_title();

	@Key("gwtctrl_extsearch_search_box_option_12_months")
	@DefaultStringValue("12 months")
	String gwtctrl_extsearch_search_box_option_12_months();

	@Key("gwtctrl_extsearch_search_box_option_12_weeks")
	@DefaultStringValue("12 weeks")
	String gwtctrl_extsearch_search_box_option_12_weeks();

	@Key("gwtctrl_extsearch_search_box_option_14_days")
	@DefaultStringValue("14 days")
	String gwtctrl_extsearch_search_box_option_14_days();

	@Key("gwtctrl_extsearch_search_box_option_30_days")
	@DefaultStringValue("30 days")
	String gwtctrl_extsearch_search_box_option_30_days();

	@Key("gwtctrl_extsearch_search_box_option_60_days")
	@DefaultStringValue("60 days")
	String gwtctrl_extsearch_search_box_option_60_days();

	@Key("gwtctrl_extsearch_search_box_option_6_months")
	@DefaultStringValue("6 months")
	String gwtctrl_extsearch_search_box_option_6_months();

	@Key("gwtctrl_extsearch_search_box_option_6_weeks")
	@DefaultStringValue("6 weeks")
	String gwtctrl_extsearch_search_box_option_6_weeks();

	@Key("gwtctrl_extsearch_search_box_option_7_days")
	@DefaultStringValue("7 days")
	String gwtctrl_extsearch_search_box_option_7_days();

	@Key("gwtctrl_extsearch_search_builder_title")
	@DefaultStringValue("Extsearch search builder")
	String gwtctrl_extsearch_search_builder_title();

	@Key("gwtctrl_faveprojs_dialog_add_current_button_value")
	@DefaultStringValue("Faveprojs add current")
	String gwtctrl_faveprojs_dialog_add_current_button_value();

	@Key("gwtctrl_faveprojs_dialog_find_placeholder_text")
	@DefaultStringValue("Faveprojs find placeholder")
	String gwtctrl_faveprojs_dialog_find_placeholder_text();

	@Key("gwtctrl_faveprojs_dialog_heading")
	@DefaultStringValue("Faveprojs")
	String gwtctrl_faveprojs_dialog_heading();

	@Key("gwtctrl_faveprojs_dialog_remove_current_button_value")
	@DefaultStringValue("Faveprojs remove current")
	String gwtctrl_faveprojs_dialog_remove_current_button_value();

	@Key("gwtctrl_feedback_dialog_detail_stack_and_other")
	@DefaultStringValue("Detail stack and other")
	String gwtctrl_feedback_dialog_detail_stack_and_other();

	@Key("gwtctrl_feedback_dialog_ignore_button_value")
	@DefaultStringValue("Ignore")
	String gwtctrl_feedback_dialog_ignore_button_value();

	@Key("gwtctrl_feedback_dialog_include_contact_info")
	@DefaultStringValue("Include contact info")
	String gwtctrl_feedback_dialog_include_contact_info();

	@Key("gwtctrl_feedback_dialog_report_button_value")
	@DefaultStringValue("Report")
	String gwtctrl_feedback_dialog_report_button_value();

	@Key("gwtctrl_feedback_dialog_summary_explanation")
	@DefaultStringValue("Summary explanation")
	String gwtctrl_feedback_dialog_summary_explanation();

	@Key("gwtctrl_feedback_dialog_summary_explanation_error")
	@DefaultStringValue("Summary explanation error")
	String gwtctrl_feedback_dialog_summary_explanation_error();

	@Key("gwtctrl_feedback_dialog_summary_explanation_feedback")
	@DefaultStringValue("Summary explanation feedback")
	String gwtctrl_feedback_dialog_summary_explanation_feedback();

	@Key("gwtctrl_feedback_dialog_summary_short_desc")
	@DefaultStringValue("Summary short")
	String gwtctrl_feedback_dialog_summary_short_desc();

	@Key("gwtctrl_feedback_dialog_tabtitle_detail")
	@DefaultStringValue("Detail")
	String gwtctrl_feedback_dialog_tabtitle_detail();

	@Key("gwtctrl_feedback_dialog_tabtitle_summary")
	@DefaultStringValue("Summary")
	String gwtctrl_feedback_dialog_tabtitle_summary();

	@Key("gwtctrl_feedback_dialog_title_error")
	@DefaultStringValue("Title error")
	String gwtctrl_feedback_dialog_title_error();

	@Key("gwtctrl_feedback_dialog_title_feedback")
	@DefaultStringValue("Title feedback")
	String gwtctrl_feedback_dialog_title_feedback();

	@Key("gwtctrl_invitation_dialog_confirmation_message_heading")
	@DefaultStringValue("Invitation confirmation")
	String gwtctrl_invitation_dialog_confirmation_message_heading();

	@Key("gwtctrl_invitation_dialog_custom_message_field_label")
	@DefaultStringValue("Invitation custom message")
	String gwtctrl_invitation_dialog_custom_message_field_label();

	@Key("gwtctrl_invitation_dialog_error_message_no_people")
	@DefaultStringValue("Invitation error message no people")
	String gwtctrl_invitation_dialog_error_message_no_people();

	@Key("gwtctrl_invitation_dialog_error_message_no_spaces")
	@DefaultStringValue("Invitation error message no spaces")
	String gwtctrl_invitation_dialog_error_message_no_spaces();

	@Key("gwtctrl_invitation_dialog_people_input_label")
	@DefaultStringValue("Invitation people input")
	String gwtctrl_invitation_dialog_people_input_label();

	@Key("gwtctrl_invitation_dialog_send_button_value")
	@DefaultStringValue("Invitation send")
	String gwtctrl_invitation_dialog_send_button_value();

	@Key("gwtctrl_invitation_dialog_spaces_input_label")
	@DefaultStringValue("Invitation spaces input")
	String gwtctrl_invitation_dialog_spaces_input_label();

	@Key("gwtctrl_invitation_dialog_status_message_multiple_sending")
	@DefaultStringValue("Invitation status message multiple sending")
	String gwtctrl_invitation_dialog_status_message_multiple_sending();

	@Key("gwtctrl_invitation_dialog_status_message_one_sending")
	@DefaultStringValue("Invitation status message one sending")
	String gwtctrl_invitation_dialog_status_message_one_sending();

	@Key("gwtctrl_invitation_dialog_title")
	@DefaultStringValue("Invitation")
	String gwtctrl_invitation_dialog_title();

	@Key("gwtctrl_labelname_pillbox_new_value_marker_text")
	@DefaultStringValue("Labelname pillbox new value marker")
	String gwtctrl_labelname_pillbox_new_value_marker_text();

	@Key("gwtctrl_labelsearch_change_link")
	@DefaultStringValue("Labelsearch change")
	String gwtctrl_labelsearch_change_link();

	@Key("gwtctrl_labelsearch_spaces_list_heading")
	@DefaultStringValue("Labelsearch spaces list")
	String gwtctrl_labelsearch_spaces_list_heading();

	@Key("gwtctrl_names_checkbox_title_dislabed_names_required")
	@DefaultStringValue("Names checkbox title dislabed names required")
	String gwtctrl_names_checkbox_title_dislabed_names_required();

	@Key("gwtctrl_names_dialog_link_name_count_0")
	@DefaultStringValue("0")
	String gwtctrl_names_dialog_link_name_count_0();

	@Key("gwtctrl_names_dialog_link_name_count_1")
	@DefaultStringValue("1")
	String gwtctrl_names_dialog_link_name_count_1();

	@Key("gwtctrl_new_space_dialog_title")
	@DefaultStringValue("New space")
	String gwtctrl_new_space_dialog_title();

	@Key("gwtctrl_number_field_validation_failure_message_no_minmax")
	@DefaultStringValue("Number validation failure message no minmax")
	String gwtctrl_number_field_validation_failure_message_no_minmax();

	@Key("gwtctrl_popup_icon_link_text")
	@DefaultStringValue("Popup icon")
	String gwtctrl_popup_icon_link_text();

	@Key("gwtctrl_post_in_project_selector_label")
	@DefaultStringValue("Post in project selector")
	String gwtctrl_post_in_project_selector_label();

	@Key("gwtctrl_project_search_dialog_title")
	@DefaultStringValue("Project search")
	String gwtctrl_project_search_dialog_title();

	@Key("gwtctrl_project_selector_title_tip")
	@DefaultStringValue("Project selector")
	String gwtctrl_project_selector_title_tip();

	@Key("gwtctrl_related_content_description")
	@DefaultStringValue("Related content description")
	String gwtctrl_related_content_description();

	@Key("gwtctrl_related_content_heading")
	@DefaultStringValue("Related content")
	String gwtctrl_related_content_heading();

	@Key("gwtctrl_relationships_dialog_link_relationship_count_0")
	@DefaultStringValue("0")
	String gwtctrl_relationships_dialog_link_relationship_count_0();

	@Key("gwtctrl_relationships_dialog_link_relationship_count_1")
	@DefaultStringValue("1")
	String gwtctrl_relationships_dialog_link_relationship_count_1();

	@Key("gwtctrl_section_edit_link_text")
	@DefaultStringValue("Edit")
	String gwtctrl_section_edit_link_text();

	@Key("gwtctrl_section_edit_link_title")
	@DefaultStringValue("Edit")
	String gwtctrl_section_edit_link_title();

	@Key("gwtctrl_sections_dialog_link_section_count_0")
	@DefaultStringValue("0")
	String gwtctrl_sections_dialog_link_section_count_0();

	@Key("gwtctrl_sections_dialog_link_section_count_1")
	@DefaultStringValue("1")
	String gwtctrl_sections_dialog_link_section_count_1();

	@Key("gwtctrl_showmenu_comment_volume_separator_text")
	@DefaultStringValue("Showmenu comment volume separator")
	String gwtctrl_showmenu_comment_volume_separator_text();

	@Key("gwtctrl_showmenu_title")
	@DefaultStringValue("Showmenu")
	String gwtctrl_showmenu_title();

	@Key("gwtctrl_skin_customize_dialog_bgcolor")
	@DefaultStringValue("Bgcolor")
	String gwtctrl_skin_customize_dialog_bgcolor();

	@Key("gwtctrl_skin_customize_dialog_colors_background")
	@DefaultStringValue("Colors background")
	String gwtctrl_skin_customize_dialog_colors_background();

	@Key("gwtctrl_skin_customize_dialog_colors_body_heading")
	@DefaultStringValue("Colors body")
	String gwtctrl_skin_customize_dialog_colors_body_heading();

	@Key("gwtctrl_skin_customize_dialog_colors_body_page_title")
	@DefaultStringValue("Colors body page")
	String gwtctrl_skin_customize_dialog_colors_body_page_title();

	@Key("gwtctrl_skin_customize_dialog_colors_border")
	@DefaultStringValue("Colors border")
	String gwtctrl_skin_customize_dialog_colors_border();

	@Key("gwtctrl_skin_customize_dialog_colors_feed_selection_heading")
	@DefaultStringValue("Colors feed selection")
	String gwtctrl_skin_customize_dialog_colors_feed_selection_heading();

	@Key("gwtctrl_skin_customize_dialog_colors_header_heading")
	@DefaultStringValue("Colors header")
	String gwtctrl_skin_customize_dialog_colors_header_heading();

	@Key("gwtctrl_skin_customize_dialog_colors_link_color")
	@DefaultStringValue("Colors link color")
	String gwtctrl_skin_customize_dialog_colors_link_color();

	@Key("gwtctrl_skin_customize_dialog_colors_link_hover_color")
	@DefaultStringValue("Colors link hover color")
	String gwtctrl_skin_customize_dialog_colors_link_hover_color();

	@Key("gwtctrl_skin_customize_dialog_colors_primary_tabs_heading")
	@DefaultStringValue("Colors primary tabs")
	String gwtctrl_skin_customize_dialog_colors_primary_tabs_heading();

	@Key("gwtctrl_skin_customize_dialog_colors_secondary_tabs_heading")
	@DefaultStringValue("Colors secondary tabs")
	String gwtctrl_skin_customize_dialog_colors_secondary_tabs_heading();

	@Key("gwtctrl_skin_customize_dialog_colors_selected_text")
	@DefaultStringValue("Colors selected")
	String gwtctrl_skin_customize_dialog_colors_selected_text();

	@Key("gwtctrl_skin_customize_dialog_colors_text")
	@DefaultStringValue("Colors")
	String gwtctrl_skin_customize_dialog_colors_text();

	@Key("gwtctrl_skin_customize_dialog_colors_text_shadow")
	@DefaultStringValue("Colors text shadow")
	String gwtctrl_skin_customize_dialog_colors_text_shadow();

	@Key("gwtctrl_skin_customize_dialog_confirmation_message_cancel")
	@DefaultStringValue("Confirmation message cancel")
	String gwtctrl_skin_customize_dialog_confirmation_message_cancel();

	@Key("gwtctrl_skin_customize_dialog_confirmation_message_delete_cancel")
	@DefaultStringValue("Confirmation message delete cancel")
	String gwtctrl_skin_customize_dialog_confirmation_message_delete_cancel();

	@Key("gwtctrl_skin_customize_dialog_confirmation_message_delete_ok")
	@DefaultStringValue("Confirmation message delete ok")
	String gwtctrl_skin_customize_dialog_confirmation_message_delete_ok();

	@Key("gwtctrl_skin_customize_dialog_confirmation_message_switch")
	@DefaultStringValue("Confirmation message switch")
	String gwtctrl_skin_customize_dialog_confirmation_message_switch();

	@Key("gwtctrl_skin_customize_dialog_custom_advanced")
	@DefaultStringValue("Custom advanced")
	String gwtctrl_skin_customize_dialog_custom_advanced();

	@Key("gwtctrl_skin_customize_dialog_fonts_sans")
	@DefaultStringValue("Fonts sans")
	String gwtctrl_skin_customize_dialog_fonts_sans();

	@Key("gwtctrl_skin_customize_dialog_fonts_serif")
	@DefaultStringValue("Fonts serif")
	String gwtctrl_skin_customize_dialog_fonts_serif();

	@Key("gwtctrl_skin_customize_dialog_layout_sidebar_heading")
	@DefaultStringValue("Layout sidebar")
	String gwtctrl_skin_customize_dialog_layout_sidebar_heading();

	@Key("gwtctrl_skin_customize_dialog_layout_sidebar_hide_threshold")
	@DefaultStringValue("Layout sidebar hide threshold")
	String gwtctrl_skin_customize_dialog_layout_sidebar_hide_threshold();

	@Key("gwtctrl_skin_customize_dialog_logo_spacing_heading")
	@DefaultStringValue("Logo spacing")
	String gwtctrl_skin_customize_dialog_logo_spacing_heading();

	@Key("gwtctrl_skin_customize_dialog_prompt_message_copy_name")
	@DefaultStringValue("Prompt message copy name")
	String gwtctrl_skin_customize_dialog_prompt_message_copy_name();

	@Key("gwtctrl_skin_customize_dialog_prompt_message_new_name")
	@DefaultStringValue("Prompt message new name")
	String gwtctrl_skin_customize_dialog_prompt_message_new_name();

	@Key("gwtctrl_skin_customize_dialog_tabtitle_colors")
	@DefaultStringValue("Colors")
	String gwtctrl_skin_customize_dialog_tabtitle_colors();

	@Key("gwtctrl_skin_customize_dialog_tabtitle_custom")
	@DefaultStringValue("Custom")
	String gwtctrl_skin_customize_dialog_tabtitle_custom();

	@Key("gwtctrl_skin_customize_dialog_tabtitle_fonts")
	@DefaultStringValue("Fonts")
	String gwtctrl_skin_customize_dialog_tabtitle_fonts();

	@Key("gwtctrl_skin_customize_dialog_tabtitle_layout")
	@DefaultStringValue("Layout")
	String gwtctrl_skin_customize_dialog_tabtitle_layout();

	@Key("gwtctrl_skin_customize_dialog_tabtitle_logo")
	@DefaultStringValue("Logo")
	String gwtctrl_skin_customize_dialog_tabtitle_logo();

	@Key("gwtctrl_skin_customize_dialog_texture_heading")
	@DefaultStringValue("Texture")
	String gwtctrl_skin_customize_dialog_texture_heading();

	@Key("gwtctrl_skin_customize_dialog_texture_option_3px_Tile")
	@DefaultStringValue("3px Tile")
	String gwtctrl_skin_customize_dialog_texture_option_3px_Tile();

	@Key("gwtctrl_skin_customize_dialog_texture_option_45deg_fabric_dark")
	@DefaultStringValue("45deg fabric dark")
	String gwtctrl_skin_customize_dialog_texture_option_45deg_fabric_dark();

	@Key("gwtctrl_skin_customize_dialog_texture_option_45deg_fabric_light")
	@DefaultStringValue("45deg fabric light")
	String gwtctrl_skin_customize_dialog_texture_option_45deg_fabric_light();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Arabesque")
	@DefaultStringValue("Arabesque")
	String gwtctrl_skin_customize_dialog_texture_option_Arabesque();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Arches")
	@DefaultStringValue("Arches")
	String gwtctrl_skin_customize_dialog_texture_option_Arches();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Asfalt_Dark")
	@DefaultStringValue("Asfalt Dark")
	String gwtctrl_skin_customize_dialog_texture_option_Asfalt_Dark();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Asfalt_Light")
	@DefaultStringValue("Asfalt Light")
	String gwtctrl_skin_customize_dialog_texture_option_Asfalt_Light();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Axiom_Pattern")
	@DefaultStringValue("Axiom Pattern")
	String gwtctrl_skin_customize_dialog_texture_option_Axiom_Pattern();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Batthern")
	@DefaultStringValue("Batthern")
	String gwtctrl_skin_customize_dialog_texture_option_Batthern();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Bedge_Grunge")
	@DefaultStringValue("Bedge Grunge")
	String gwtctrl_skin_customize_dialog_texture_option_Bedge_Grunge();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Black_Felt")
	@DefaultStringValue("Black Felt")
	String gwtctrl_skin_customize_dialog_texture_option_Black_Felt();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Black_Linen")
	@DefaultStringValue("Black Linen")
	String gwtctrl_skin_customize_dialog_texture_option_Black_Linen();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Black_Thread")
	@DefaultStringValue("Black Thread")
	String gwtctrl_skin_customize_dialog_texture_option_Black_Thread();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Black_Thread_Light")
	@DefaultStringValue("Black Thread Light")
	String gwtctrl_skin_customize_dialog_texture_option_Black_Thread_Light();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Brick_Wall")
	@DefaultStringValue("Brick Wall")
	String gwtctrl_skin_customize_dialog_texture_option_Brick_Wall();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Brick_Wall_Dark")
	@DefaultStringValue("Brick Wall Dark")
	String gwtctrl_skin_customize_dialog_texture_option_Brick_Wall_Dark();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Bright_Squares")
	@DefaultStringValue("Bright Squares")
	String gwtctrl_skin_customize_dialog_texture_option_Bright_Squares();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Brushed_Alum")
	@DefaultStringValue("Brushed Alum")
	String gwtctrl_skin_customize_dialog_texture_option_Brushed_Alum();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Buried")
	@DefaultStringValue("Buried")
	String gwtctrl_skin_customize_dialog_texture_option_Buried();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Cardboard")
	@DefaultStringValue("Cardboard")
	String gwtctrl_skin_customize_dialog_texture_option_Cardboard();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Cardboard_Flat")
	@DefaultStringValue("Cardboard Flat")
	String gwtctrl_skin_customize_dialog_texture_option_Cardboard_Flat();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Cartographer")
	@DefaultStringValue("Cartographer")
	String gwtctrl_skin_customize_dialog_texture_option_Cartographer();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Checkered_Light_Emboss")
	@DefaultStringValue("Checkered Light Emboss")
	String gwtctrl_skin_customize_dialog_texture_option_Checkered_Light_Emboss();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Checkered_Pattern")
	@DefaultStringValue("Checkered Pattern")
	String gwtctrl_skin_customize_dialog_texture_option_Checkered_Pattern();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Clean_Gray_Paper")
	@DefaultStringValue("Clean Gray Paper")
	String gwtctrl_skin_customize_dialog_texture_option_Clean_Gray_Paper();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Clean_Textile")
	@DefaultStringValue("Clean Textile")
	String gwtctrl_skin_customize_dialog_texture_option_Clean_Textile();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Cloth_Alike")
	@DefaultStringValue("Cloth Alike")
	String gwtctrl_skin_customize_dialog_texture_option_Cloth_Alike();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Concrete_Wall")
	@DefaultStringValue("Concrete Wall")
	String gwtctrl_skin_customize_dialog_texture_option_Concrete_Wall();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Concrete_Wall_2")
	@DefaultStringValue("Concrete Wall 2")
	String gwtctrl_skin_customize_dialog_texture_option_Concrete_Wall_2();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Concrete_Wall_3")
	@DefaultStringValue("Concrete Wall 3")
	String gwtctrl_skin_customize_dialog_texture_option_Concrete_Wall_3();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Connected")
	@DefaultStringValue("Connected")
	String gwtctrl_skin_customize_dialog_texture_option_Connected();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Crisp_Paper_Ruffles")
	@DefaultStringValue("Crisp Paper Ruffles")
	String gwtctrl_skin_customize_dialog_texture_option_Crisp_Paper_Ruffles();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Cross_Scratches")
	@DefaultStringValue("Cross Scratches")
	String gwtctrl_skin_customize_dialog_texture_option_Cross_Scratches();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Crossword")
	@DefaultStringValue("Crossword")
	String gwtctrl_skin_customize_dialog_texture_option_Crossword();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Cubes")
	@DefaultStringValue("Cubes")
	String gwtctrl_skin_customize_dialog_texture_option_Cubes();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Cutcube")
	@DefaultStringValue("Cutcube")
	String gwtctrl_skin_customize_dialog_texture_option_Cutcube();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Dark_Mosaic")
	@DefaultStringValue("Dark Mosaic")
	String gwtctrl_skin_customize_dialog_texture_option_Dark_Mosaic();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Dark_Stripes")
	@DefaultStringValue("Dark Stripes")
	String gwtctrl_skin_customize_dialog_texture_option_Dark_Stripes();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Dark_Stripes_Light")
	@DefaultStringValue("Dark Stripes Light")
	String gwtctrl_skin_customize_dialog_texture_option_Dark_Stripes_Light();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Dark_Wood")
	@DefaultStringValue("Dark Wood")
	String gwtctrl_skin_customize_dialog_texture_option_Dark_Wood();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Diagmonds")
	@DefaultStringValue("Diagmonds")
	String gwtctrl_skin_customize_dialog_texture_option_Diagmonds();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Diagmonds_Light")
	@DefaultStringValue("Diagmonds Light")
	String gwtctrl_skin_customize_dialog_texture_option_Diagmonds_Light();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Diagonal_Noise")
	@DefaultStringValue("Diagonal Noise")
	String gwtctrl_skin_customize_dialog_texture_option_Diagonal_Noise();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Diamond_Upholstery")
	@DefaultStringValue("Diamond Upholstery")
	String gwtctrl_skin_customize_dialog_texture_option_Diamond_Upholstery();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Dimension")
	@DefaultStringValue("Dimension")
	String gwtctrl_skin_customize_dialog_texture_option_Dimension();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Double_Lined")
	@DefaultStringValue("Double Lined")
	String gwtctrl_skin_customize_dialog_texture_option_Double_Lined();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Dust")
	@DefaultStringValue("Dust")
	String gwtctrl_skin_customize_dialog_texture_option_Dust();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Escheresque")
	@DefaultStringValue("Escheresque")
	String gwtctrl_skin_customize_dialog_texture_option_Escheresque();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Escheresque_Dark")
	@DefaultStringValue("Escheresque Dark")
	String gwtctrl_skin_customize_dialog_texture_option_Escheresque_Dark();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Exclusive_Paper")
	@DefaultStringValue("Exclusive Paper")
	String gwtctrl_skin_customize_dialog_texture_option_Exclusive_Paper();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Fabric_Plaid")
	@DefaultStringValue("Fabric Plaid")
	String gwtctrl_skin_customize_dialog_texture_option_Fabric_Plaid();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Fake_Brick")
	@DefaultStringValue("Fake Brick")
	String gwtctrl_skin_customize_dialog_texture_option_Fake_Brick();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Farmer")
	@DefaultStringValue("Farmer")
	String gwtctrl_skin_customize_dialog_texture_option_Farmer();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Felt")
	@DefaultStringValue("Felt")
	String gwtctrl_skin_customize_dialog_texture_option_Felt();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Flowers")
	@DefaultStringValue("Flowers")
	String gwtctrl_skin_customize_dialog_texture_option_Flowers();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Foggy_Birds")
	@DefaultStringValue("Foggy Birds")
	String gwtctrl_skin_customize_dialog_texture_option_Foggy_Birds();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Food")
	@DefaultStringValue("Food")
	String gwtctrl_skin_customize_dialog_texture_option_Food();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Fresh_Snow")
	@DefaultStringValue("Fresh Snow")
	String gwtctrl_skin_customize_dialog_texture_option_Fresh_Snow();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Gplay")
	@DefaultStringValue("Gplay")
	String gwtctrl_skin_customize_dialog_texture_option_Gplay();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Gradient_Squares")
	@DefaultStringValue("Gradient Squares")
	String gwtctrl_skin_customize_dialog_texture_option_Gradient_Squares();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Graphy")
	@DefaultStringValue("Graphy")
	String gwtctrl_skin_customize_dialog_texture_option_Graphy();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Graphy_Dark")
	@DefaultStringValue("Graphy Dark")
	String gwtctrl_skin_customize_dialog_texture_option_Graphy_Dark();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Gray_Floral")
	@DefaultStringValue("Gray Floral")
	String gwtctrl_skin_customize_dialog_texture_option_Gray_Floral();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Green_Cup")
	@DefaultStringValue("Green Cup")
	String gwtctrl_skin_customize_dialog_texture_option_Green_Cup();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Green_Dust_and_Scratches")
	@DefaultStringValue("Green Dust and Scratches")
	String gwtctrl_skin_customize_dialog_texture_option_Green_Dust_and_Scratches();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Grey_Sandbag")
	@DefaultStringValue("Grey Sandbag")
	String gwtctrl_skin_customize_dialog_texture_option_Grey_Sandbag();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Grid_Noise")
	@DefaultStringValue("Grid Noise")
	String gwtctrl_skin_customize_dialog_texture_option_Grid_Noise();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Groovepaper")
	@DefaultStringValue("Groovepaper")
	String gwtctrl_skin_customize_dialog_texture_option_Groovepaper();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Grunge_Wall")
	@DefaultStringValue("Grunge Wall")
	String gwtctrl_skin_customize_dialog_texture_option_Grunge_Wall();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Hexellence")
	@DefaultStringValue("Hexellence")
	String gwtctrl_skin_customize_dialog_texture_option_Hexellence();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Lined_Paper_2")
	@DefaultStringValue("Lined Paper 2")
	String gwtctrl_skin_customize_dialog_texture_option_Lined_Paper_2();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Notebook")
	@DefaultStringValue("Notebook")
	String gwtctrl_skin_customize_dialog_texture_option_Notebook();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Notebook_Dark")
	@DefaultStringValue("Notebook Dark")
	String gwtctrl_skin_customize_dialog_texture_option_Notebook_Dark();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Paper")
	@DefaultStringValue("Paper")
	String gwtctrl_skin_customize_dialog_texture_option_Paper();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Paper_2")
	@DefaultStringValue("Paper 2")
	String gwtctrl_skin_customize_dialog_texture_option_Paper_2();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Paper_Fibers")
	@DefaultStringValue("Paper Fibers")
	String gwtctrl_skin_customize_dialog_texture_option_Paper_Fibers();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Project_Paper")
	@DefaultStringValue("Project Paper")
	String gwtctrl_skin_customize_dialog_texture_option_Project_Paper();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Rice_Paper")
	@DefaultStringValue("Rice Paper")
	String gwtctrl_skin_customize_dialog_texture_option_Rice_Paper();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Rice_Paper_2")
	@DefaultStringValue("Rice Paper 2")
	String gwtctrl_skin_customize_dialog_texture_option_Rice_Paper_2();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Rice_Paper_3")
	@DefaultStringValue("Rice Paper 3")
	String gwtctrl_skin_customize_dialog_texture_option_Rice_Paper_3();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Ticks")
	@DefaultStringValue("Ticks")
	String gwtctrl_skin_customize_dialog_texture_option_Ticks();

	@Key("gwtctrl_skin_customize_dialog_texture_option_Tree_Bark")
	@DefaultStringValue("Tree Bark")
	String gwtctrl_skin_customize_dialog_texture_option_Tree_Bark();

	@Key("gwtctrl_skin_customize_dialog_title")
	@DefaultStringValue("Title")
	String gwtctrl_skin_customize_dialog_title();

	@Key("gwtctrl_status_change_error_message_no_targets")
	@DefaultStringValue("Change error message no targets")
	String gwtctrl_status_change_error_message_no_targets();

	@Key("gwtctrl_task_list_show_completed_checkbox_label")
	@DefaultStringValue("Task list show completed checkbox")
	String gwtctrl_task_list_show_completed_checkbox_label();

	@Key("gwtctrl_template_delete_confirm_dialog_message")
	@DefaultStringValue("Template delete confirm")
	String gwtctrl_template_delete_confirm_dialog_message();

	@Key("gwtctrl_template_delete_failure_dialog_heading")
	@DefaultStringValue("Template delete failure")
	String gwtctrl_template_delete_failure_dialog_heading();

	@Key("gwtctrl_template_delete_failure_dialog_message")
	@DefaultStringValue("Template delete failure")
	String gwtctrl_template_delete_failure_dialog_message();

	@Key("gwtctrl_top_projects_directory_link")
	@DefaultStringValue("Top projects directory")
	String gwtctrl_top_projects_directory_link();

	@Key("gwtctrl_topnav_home_link_title")
	@DefaultStringValue("Topnav home")
	String gwtctrl_topnav_home_link_title();

	@Key("gwtctrl_typefilter_no_filters_message")
	@DefaultStringValue("Typefilter no filters")
	String gwtctrl_typefilter_no_filters_message();

	@Key("gwtctrl_user_search_dialog_title")
	@DefaultStringValue("User search")
	String gwtctrl_user_search_dialog_title();

	@Key("gwtctrl_user_search_textbox_scope_everyone")
	@DefaultStringValue("User search textbox scope everyone")
	String gwtctrl_user_search_textbox_scope_everyone();

	@Key("gwtctrl_user_search_textbox_scope_goal_members")
	@DefaultStringValue("User search textbox scope goal members")
	String gwtctrl_user_search_textbox_scope_goal_members();

	@Key("gwtctrl_user_search_textbox_scope_members")
	@DefaultStringValue("User search textbox scope members")
	String gwtctrl_user_search_textbox_scope_members();

	@Key("gwtrpc_add_task")
	@DefaultStringValue("Add task")
	String gwtrpc_add_task();

	@Key("gwtrpc_duration_unit_day")
	@DefaultStringValue("Duration unit day")
	String gwtrpc_duration_unit_day();

	@Key("gwtrpc_duration_unit_hour")
	@DefaultStringValue("Duration unit hour")
	String gwtrpc_duration_unit_hour();

	@Key("gwtrpc_duration_unit_minute")
	@DefaultStringValue("Duration unit minute")
	String gwtrpc_duration_unit_minute();

	@Key("gwtrpc_duration_unit_week")
	@DefaultStringValue("Duration unit week")
	String gwtrpc_duration_unit_week();

	@Key("gwtrpc_duration_unit_year")
	@DefaultStringValue("Duration unit year")
	String gwtrpc_duration_unit_year();

	@Key("gwtrpc_edit_autosaved_draft_message")
	@DefaultStringValue("Edit autosaved draft")
	String gwtrpc_edit_autosaved_draft_message();

	@Key("gwtrpc_edit_confirmation_message_cancel")
	@DefaultStringValue("Edit confirmation message cancel")
	String gwtrpc_edit_confirmation_message_cancel();

	@Key("gwtrpc_edit_finish_later_option_message")
	@DefaultStringValue("Edit finish later")
	String gwtrpc_edit_finish_later_option_message();

	@Key("gwtrpc_edit_keep_work_in_progress_option_message")
	@DefaultStringValue("Edit keep work in progress")
	String gwtrpc_edit_keep_work_in_progress_option_message();

	@Key("gwtrpc_edit_save_updated_work_in_progress_option_message")
	@DefaultStringValue("Edit save updated work in progress")
	String gwtrpc_edit_save_updated_work_in_progress_option_message();

	@Key("gwtrpc_error_message_version_mismatch_reload_page")
	@DefaultStringValue("Error message version mismatch reload page")
	String gwtrpc_error_message_version_mismatch_reload_page();

	@Key("gwtrpc_error_message_with_redirect_continue_and_login")
	@DefaultStringValue("Error message with redirect continue and login")
	String gwtrpc_error_message_with_redirect_continue_and_login();

	@Key("gwtrpc_filedrop_message")
	@DefaultStringValue("Filedrop")
	String gwtrpc_filedrop_message();

	@Key("gwtrpc_form_duedate_tip_milestone_bind")
	@DefaultStringValue("Duedate tip milestone bind")
	String gwtrpc_form_duedate_tip_milestone_bind();

	@Key("gwtrpc_form_duedate_tip_milestone_unbind")
	@DefaultStringValue("Duedate tip milestone unbind")
	String gwtrpc_form_duedate_tip_milestone_unbind();

	@Key("gwtrpc_form_save_successful_not_visible_on_calendar_message")
	@DefaultStringValue("Save successful not visible on calendar")
	String gwtrpc_form_save_successful_not_visible_on_calendar_message();

	@Key("gwtrpc_form_save_successful_not_visible_on_calendar_title")
	@DefaultStringValue("Save successful not visible on calendar")
	String gwtrpc_form_save_successful_not_visible_on_calendar_title();

	@Key("gwtrpc_general_options_confirmation_question")
	@DefaultStringValue("General options confirmation question")
	String gwtrpc_general_options_confirmation_question();

	@Key("gwtrpc_status_post_more_options_link_text")
	@DefaultStringValue("Post more options")
	String gwtrpc_status_post_more_options_link_text();

	@Key("gwtrpc_status_post_update_link_text")
	@DefaultStringValue("Post update")
	String gwtrpc_status_post_update_link_text();

	@Key("gwtrpc_status_reply_link_text")
	@DefaultStringValue("Reply")
	String gwtrpc_status_reply_link_text();

	@Key("gwtrpc_status_updates_auto_refresh_mode_label")
	@DefaultStringValue("Updates auto refresh mode")
	String gwtrpc_status_updates_auto_refresh_mode_label();

	@Key("gwtrpc_status_updates_auto_refresh_mode_text_preview_only")
	@DefaultStringValue("Updates auto refresh mode text preview only")
	String gwtrpc_status_updates_auto_refresh_mode_text_preview_only();

	@Key("gwtrpc_status_updates_auto_refresh_mode_text_update_immediately")
	@DefaultStringValue("Updates auto refresh mode text update immediately")
	String gwtrpc_status_updates_auto_refresh_mode_text_update_immediately();

	@Key("gwtrpc_status_updates_available_prompt_message_updates_only")
	@DefaultStringValue("Updates available prompt message updates only")
	String gwtrpc_status_updates_available_prompt_message_updates_only();

	@Key("gwtrpc_tab_workinprogress")
	@DefaultStringValue("Workinprogress")
	String gwtrpc_tab_workinprogress();

	@Key("hovermenu_comment_link_text")
	@DefaultStringValue("Comment")
	String hovermenu_comment_link_text();

	@Key("hovermenu_describe_link_text")
	@DefaultStringValue("Describe")
	String hovermenu_describe_link_text();

	@Key("hovermenu_edit_link_text")
	@DefaultStringValue("Edit")
	String hovermenu_edit_link_text();

	@Key("hovermenu_label_link_text")
	@DefaultStringValue("Link")
	String hovermenu_label_link_text();

	@Key("hovermenu_more_link_text")
	@DefaultStringValue("More")
	String hovermenu_more_link_text();

	@Key("hovermenu_schedule_link_text")
	@DefaultStringValue("Schedule")
	String hovermenu_schedule_link_text();

	@Key("hovermenu_share_link_text")
	@DefaultStringValue("Share")
	String hovermenu_share_link_text();

	@Key("hovermenu_task_link_text")
	@DefaultStringValue("Task")
	String hovermenu_task_link_text();

	@Key("invitation_multiple_error_messages_heading")
	@DefaultStringValue("Invitation multiple error messages")
	String invitation_multiple_error_messages_heading();

	@Key("jsetup_add_new_label_heading")
	@DefaultStringValue("Jsetup add new")
	String jsetup_add_new_label_heading();

	@Key("jsetup_labels_heading")
	@DefaultStringValue("Jsetup labels")
	String jsetup_labels_heading();

	@Key("keyboard_shortcuts_title")
	@DefaultStringValue("Keyboard shortcuts")
	String keyboard_shortcuts_title();

	@Key("locale_selector_label")
	@DefaultStringValue("Locale selector")
	String locale_selector_label();

	@Key("logomanager_launch_button_value")
	@DefaultStringValue("Logomanager launch")
	String logomanager_launch_button_value();

	@Key("modernComment_Please_Choose_a_Project")
	@DefaultStringValue("Please Choose a Project")
	String modernComment_Please_Choose_a_Project();

	@Key("more")
	@DefaultStringValue("More")
	String more();

	@Key("newprofile_error_captcha_empty")
	@DefaultStringValue("Newprofile error captcha empty")
	String newprofile_error_captcha_empty();

	@Key("newprofile_error_message_email_invalid")
	@DefaultStringValue("Newprofile error message email invalid")
	String newprofile_error_message_email_invalid();

	@Key("newprofile_error_message_generic_required_information")
	@DefaultStringValue("Newprofile error message generic required information")
	String newprofile_error_message_generic_required_information();

	@Key("newprofile_error_message_no_password")
	@DefaultStringValue("Newprofile error message no password")
	String newprofile_error_message_no_password();

	@Key("newprofile_error_message_no_username")
	@DefaultStringValue("Newprofile error message no username")
	String newprofile_error_message_no_username();

	@Key("none_option")
	@DefaultStringValue("None")
	String none_option();

	@Key("notification_menu_link_text_allread")
	@DefaultStringValue("Notification menu link text allread")
	String notification_menu_link_text_allread();

	@Key("notification_menu_link_text_clearread")
	@DefaultStringValue("Notification menu link text clearread")
	String notification_menu_link_text_clearread();

	@Key("notification_menu_link_text_open")
	@DefaultStringValue("Notification menu link text open")
	String notification_menu_link_text_open();

	@Key("notifier_transport_edit_heading")
	@DefaultStringValue("Notifier transport edit")
	String notifier_transport_edit_heading();

	@Key("notifier_transport_new_heading")
	@DefaultStringValue("Notifier transport new")
	String notifier_transport_new_heading();

	@Key("or")
	@DefaultStringValue("Or")
	String or();

	@Key("profile_jobtitle_required_note")
	@DefaultStringValue("Profile jobtitle required note")
	String profile_jobtitle_required_note();

	@Key("profile_org_name_required_note")
	@DefaultStringValue("Profile org name required note")
	String profile_org_name_required_note();

	@Key("psetup_categories_add_labels_from_template")
	@DefaultStringValue("Psetup categories add labels from template")
	String psetup_categories_add_labels_from_template();

	@Key("psetup_categories_no_create_labels_permission_warning_message")
	@DefaultStringValue("Psetup categories no create labels permission warning")
	String psetup_categories_no_create_labels_permission_warning_message();

	@Key("reset_list")
	@DefaultStringValue("Reset list")
	String reset_list();

	@Key("reset_list_confirm")
	@DefaultStringValue("Reset list confirm")
	String reset_list_confirm();

	@Key("setting_export_margin_bottom_label")
	@DefaultStringValue("Setting export margin bottom")
	String setting_export_margin_bottom_label();

	@Key("setting_export_margin_left_label")
	@DefaultStringValue("Setting export margin left")
	String setting_export_margin_left_label();

	@Key("setting_export_margin_right_label")
	@DefaultStringValue("Setting export margin right")
	String setting_export_margin_right_label();

	@Key("setting_export_margin_top_label")
	@DefaultStringValue("Setting export margin top")
	String setting_export_margin_top_label();

	@Key("setting_project_displayname_displayname")
	@DefaultStringValue("Setting project displayname displayname")
	String setting_project_displayname_displayname();

	@Key("setting_project_projectname_displayname")
	@DefaultStringValue("Setting project projectname displayname")
	String setting_project_projectname_displayname();

	@Key("show_more")
	@DefaultStringValue("Show more")
	String show_more();

	@Key("sidebox_alerts_title")
	@DefaultStringValue("Sidebox alerts")
	String sidebox_alerts_title();

	@Key("sidebox_author_title")
	@DefaultStringValue("Sidebox author")
	String sidebox_author_title();

	@Key("sidebox_contacts_title")
	@DefaultStringValue("Sidebox contacts")
	String sidebox_contacts_title();

	@Key("sidebox_contributors_title")
	@DefaultStringValue("Sidebox contributors")
	String sidebox_contributors_title();

	@Key("sidebox_names_title")
	@DefaultStringValue("Sidebox names")
	String sidebox_names_title();

	@Key("sidebox_tips_title")
	@DefaultStringValue("Sidebox tips")
	String sidebox_tips_title();

	@Key("sidebox_typefilter_title")
	@DefaultStringValue("Sidebox typefilter")
	String sidebox_typefilter_title();

	@Key("skin_selector_label")
	@DefaultStringValue("Selector")
	String skin_selector_label();

	@Key("slice_All")
	@DefaultStringValue("All")
	String slice_All();

	@Key("slice_Day")
	@DefaultStringValue("Day")
	String slice_Day();

	@Key("slice_Month")
	@DefaultStringValue("Month")
	String slice_Month();

	@Key("slice_Week")
	@DefaultStringValue("Week")
	String slice_Week();

	@Key("slice_Year")
	@DefaultStringValue("Year")
	String slice_Year();

	@Key("ssetup_people_paginator_controls_first_link_text")
	@DefaultStringValue("People paginator controls first")
	String ssetup_people_paginator_controls_first_link_text();

	@Key("ssetup_people_paginator_controls_last_link_text")
	@DefaultStringValue("People paginator controls last")
	String ssetup_people_paginator_controls_last_link_text();

	@Key("ssetup_people_paginator_controls_next_link_text")
	@DefaultStringValue("People paginator controls next")
	String ssetup_people_paginator_controls_next_link_text();

	@Key("ssetup_people_paginator_controls_previous_link_text")
	@DefaultStringValue("People paginator controls previous")
	String ssetup_people_paginator_controls_previous_link_text();

	@Key("ssetup_people_paginator_controls_template")
	@DefaultStringValue("People paginator controls template")
	String ssetup_people_paginator_controls_template();

	@Key("ssetup_people_paginator_summary")
	@DefaultStringValue("People paginator summary")
	String ssetup_people_paginator_summary();

	@Key("ssetup_people_user_browser_filter_by_textbox_label")
	@DefaultStringValue("People user browser filter by textbox")
	String ssetup_people_user_browser_filter_by_textbox_label();

	@Key("ssetup_people_username_title_tip")
	@DefaultStringValue("People username")
	String ssetup_people_username_title_tip();

	@Key("ssetup_people_usertable_column_heading_active")
	@DefaultStringValue("Active")
	String ssetup_people_usertable_column_heading_active();

	@Key("ssetup_people_usertable_column_heading_email")
	@DefaultStringValue("Email")
	String ssetup_people_usertable_column_heading_email();

	@Key("ssetup_people_usertable_column_heading_fullname")
	@DefaultStringValue("Fullname")
	String ssetup_people_usertable_column_heading_fullname();

	@Key("ssetup_people_usertable_column_heading_group")
	@DefaultStringValue("Group")
	String ssetup_people_usertable_column_heading_group();

	@Key("ssetup_people_usertable_column_heading_serveradmin")
	@DefaultStringValue("Serveradmin")
	String ssetup_people_usertable_column_heading_serveradmin();

	@Key("ssetup_people_usertable_column_heading_username")
	@DefaultStringValue("Username")
	String ssetup_people_usertable_column_heading_username();

	@Key("ssetup_people_usertable_no_records_message")
	@DefaultStringValue("People usertable no records")
	String ssetup_people_usertable_no_records_message();

	@Key("ssetup_projects_activate_project_checkbox_label")
	@DefaultStringValue("Projects activate project checkbox")
	String ssetup_projects_activate_project_checkbox_label();

	@Key("ssetup_projects_active_col_heading")
	@DefaultStringValue("Projects active col")
	String ssetup_projects_active_col_heading();

	@Key("ssetup_projects_add_project_button_title")
	@DefaultStringValue("Projects add project")
	String ssetup_projects_add_project_button_title();

	@Key("ssetup_projects_copy_from_project_selector_label")
	@DefaultStringValue("Projects copy from project selector")
	String ssetup_projects_copy_from_project_selector_label();

	@Key("ssetup_projects_displayname_col_heading")
	@DefaultStringValue("Projects displayname col")
	String ssetup_projects_displayname_col_heading();

	@Key("ssetup_projects_name_col_heading")
	@DefaultStringValue("Projects name col")
	String ssetup_projects_name_col_heading();

	@Key("ssetup_projects_new_project_name_textbox_label")
	@DefaultStringValue("Projects new project name textbox")
	String ssetup_projects_new_project_name_textbox_label();

	@Key("ssetup_projects_new_project_settings_source_label")
	@DefaultStringValue("Projects new project settings source")
	String ssetup_projects_new_project_settings_source_label();

	@Key("ssetup_projects_new_project_settings_source_option_copy")
	@DefaultStringValue("Copy")
	String ssetup_projects_new_project_settings_source_option_copy();

	@Key("ssetup_projects_new_project_settings_source_option_template")
	@DefaultStringValue("Template")
	String ssetup_projects_new_project_settings_source_option_template();

	@Key("ssetup_projects_new_project_template_language_selector_label")
	@DefaultStringValue("Projects new project template language selector")
	String ssetup_projects_new_project_template_language_selector_label();

	@Key("ssetup_projects_new_project_template_selector_label")
	@DefaultStringValue("Projects new project template selector")
	String ssetup_projects_new_project_template_selector_label();

	@Key("ssetup_projects_project_name_tip1")
	@DefaultStringValue("Projects project name tip1")
	String ssetup_projects_project_name_tip1();

	@Key("ssetup_projects_project_name_tip2")
	@DefaultStringValue("Projects project name tip2")
	String ssetup_projects_project_name_tip2();

	@Key("ssetup_projects_projecttable_no_records_message")
	@DefaultStringValue("Projects projecttable no records")
	String ssetup_projects_projecttable_no_records_message();

	@Key("ssetup_projects_settings_source_col_heading")
	@DefaultStringValue("Projects settings source col")
	String ssetup_projects_settings_source_col_heading();

	@Key("ssetup_projects_use_template_groups_and_acls_checkbox_label")
	@DefaultStringValue("Projects use template groups and acls checkbox")
	String ssetup_projects_use_template_groups_and_acls_checkbox_label();

	@Key("ssetup_projects_use_template_sections_checkbox_label")
	@DefaultStringValue("Projects use template sections checkbox")
	String ssetup_projects_use_template_sections_checkbox_label();

	@Key("startpage_textbox_label")
	@DefaultStringValue("Startpage textbox")
	String startpage_textbox_label();

	@Key("status_message_submit_confirmation_filter_mismatch")
	@DefaultStringValue("Message submit confirmation filter mismatch")
	String status_message_submit_confirmation_filter_mismatch();

	@Key("subscriptions_control_delivery_method_label")
	@DefaultStringValue("Delivery method")
	String subscriptions_control_delivery_method_label();

	@Key("subscriptions_control_remove_link_text")
	@DefaultStringValue("Remove")
	String subscriptions_control_remove_link_text();

	@Key("subscriptions_control_target_label")
	@DefaultStringValue("Label")
	String subscriptions_control_target_label();

	@Key("subscriptions_dialog_file_watch_attachments_heading")
	@DefaultStringValue("Watch attachments")
	String subscriptions_dialog_file_watch_attachments_heading();

	@Key("subscriptions_dialog_file_watch_heading")
	@DefaultStringValue("Watch")
	String subscriptions_dialog_file_watch_heading();

	@Key("subscriptions_dialog_label_heading")
	@DefaultStringValue("Heading")
	String subscriptions_dialog_label_heading();

	@Key("subscriptions_dialog_settings_heading_entry")
	@DefaultStringValue("Entry")
	String subscriptions_dialog_settings_heading_entry();

	@Key("subscriptions_dialog_settings_heading_file")
	@DefaultStringValue("File")
	String subscriptions_dialog_settings_heading_file();

	@Key("subscriptions_dialog_settings_heading_generic")
	@DefaultStringValue("Generic")
	String subscriptions_dialog_settings_heading_generic();

	@Key("subscriptions_dialog_settings_heading_label")
	@DefaultStringValue("Settings")
	String subscriptions_dialog_settings_heading_label();

	@Key("subscriptions_dialog_settings_heading_project")
	@DefaultStringValue("Project")
	String subscriptions_dialog_settings_heading_project();

	@Key("subscriptions_manager_watch_entry_link_text")
	@DefaultStringValue("Watch entry")
	String subscriptions_manager_watch_entry_link_text();

	@Key("subscriptions_manager_watch_files_link_text")
	@DefaultStringValue("Watch files")
	String subscriptions_manager_watch_files_link_text();

	@Key("subscriptions_manager_watch_generic_link_text")
	@DefaultStringValue("Watch generic")
	String subscriptions_manager_watch_generic_link_text();

	@Key("subscriptions_manager_watch_project_link_text")
	@DefaultStringValue("Watch project")
	String subscriptions_manager_watch_project_link_text();

	@Key("subscriptions_manager_watch_subscribe_generic_link_text")
	@DefaultStringValue("Watch subscribe generic")
	String subscriptions_manager_watch_subscribe_generic_link_text();

	@Key("subscriptions_manager_watch_tags_link_text")
	@DefaultStringValue("Watch tags")
	String subscriptions_manager_watch_tags_link_text();

	@Key("subscriptions_manager_watch_user_link_text")
	@DefaultStringValue("Watch user")
	String subscriptions_manager_watch_user_link_text();

	@Key("subscriptions_manager_watching_entry_message")
	@DefaultStringValue("Watching entry")
	String subscriptions_manager_watching_entry_message();

	@Key("subscriptions_manager_watching_files_message")
	@DefaultStringValue("Watching files")
	String subscriptions_manager_watching_files_message();

	@Key("subscriptions_manager_watching_generic_message")
	@DefaultStringValue("Watching generic")
	String subscriptions_manager_watching_generic_message();

	@Key("subscriptions_manager_watching_project_message")
	@DefaultStringValue("Watching project")
	String subscriptions_manager_watching_project_message();

	@Key("subscriptions_manager_watching_subscribe_generic_message")
	@DefaultStringValue("Watching subscribe generic")
	String subscriptions_manager_watching_subscribe_generic_message();

	@Key("subscriptions_manager_watching_tag_message")
	@DefaultStringValue("Watching tag")
	String subscriptions_manager_watching_tag_message();

	@Key("subscriptions_manager_watching_tags_message")
	@DefaultStringValue("Watching tags")
	String subscriptions_manager_watching_tags_message();

	@Key("subscriptions_manager_watching_user_message")
	@DefaultStringValue("Watching user")
	String subscriptions_manager_watching_user_message();

	@Key("subscriptions_option_label_attachments_edit")
	@DefaultStringValue("Attachments edit")
	String subscriptions_option_label_attachments_edit();

	@Key("subscriptions_option_label_attachments_newentry")
	@DefaultStringValue("Attachments newentry")
	String subscriptions_option_label_attachments_newentry();

	@Key("subscriptions_option_label_entry_attachments")
	@DefaultStringValue("Attachments")
	String subscriptions_option_label_entry_attachments();

	@Key("subscriptions_option_label_entry_comments")
	@DefaultStringValue("Comments")
	String subscriptions_option_label_entry_comments();

	@Key("subscriptions_option_label_entry_edits")
	@DefaultStringValue("Edits")
	String subscriptions_option_label_entry_edits();

	@Key("subscriptions_option_label_entry_reclassify")
	@DefaultStringValue("Reclassify")
	String subscriptions_option_label_entry_reclassify();

	@Key("subscriptions_option_label_file_edit")
	@DefaultStringValue("Edit")
	String subscriptions_option_label_file_edit();

	@Key("subscriptions_option_label_files_create")
	@DefaultStringValue("Files create")
	String subscriptions_option_label_files_create();

	@Key("subscriptions_option_label_files_edit")
	@DefaultStringValue("Files edit")
	String subscriptions_option_label_files_edit();

	@Key("subscriptions_option_label_files_subdirectories")
	@DefaultStringValue("Files subdirectories")
	String subscriptions_option_label_files_subdirectories();

	@Key("subscriptions_option_label_label_edit")
	@DefaultStringValue("Edit")
	String subscriptions_option_label_label_edit();

	@Key("subscriptions_option_label_label_newcomment")
	@DefaultStringValue("Newcomment")
	String subscriptions_option_label_label_newcomment();

	@Key("subscriptions_option_label_label_newentry")
	@DefaultStringValue("Newentry")
	String subscriptions_option_label_label_newentry();

	@Key("subscriptions_option_label_label_reclassify")
	@DefaultStringValue("Reclassify")
	String subscriptions_option_label_label_reclassify();

	@Key("subscriptions_option_label_project_attachments")
	@DefaultStringValue("Project attachments")
	String subscriptions_option_label_project_attachments();

	@Key("subscriptions_option_label_project_edit")
	@DefaultStringValue("Project edit")
	String subscriptions_option_label_project_edit();

	@Key("subscriptions_option_label_project_newcomment")
	@DefaultStringValue("Project newcomment")
	String subscriptions_option_label_project_newcomment();

	@Key("subscriptions_option_label_project_newentry")
	@DefaultStringValue("Project newentry")
	String subscriptions_option_label_project_newentry();

	@Key("subscriptions_option_label_project_reclassify")
	@DefaultStringValue("Project reclassify")
	String subscriptions_option_label_project_reclassify();

	@Key("subscriptions_option_label_user_edit")
	@DefaultStringValue("User edit")
	String subscriptions_option_label_user_edit();

	@Key("subscriptions_option_label_user_newcomment")
	@DefaultStringValue("User newcomment")
	String subscriptions_option_label_user_newcomment();

	@Key("subscriptions_option_label_user_newentry")
	@DefaultStringValue("User newentry")
	String subscriptions_option_label_user_newentry();

	@Key("subscriptions_option_label_user_reclassify")
	@DefaultStringValue("User reclassify")
	String subscriptions_option_label_user_reclassify();

	@Key("subscriptions_tab_heading_attachments")
	@DefaultStringValue("Attachments")
	String subscriptions_tab_heading_attachments();

	@Key("subscriptions_tab_heading_label")
	@DefaultStringValue("Tab")
	String subscriptions_tab_heading_label();

	@Key("subscriptions_tab_heading_project")
	@DefaultStringValue("Project")
	String subscriptions_tab_heading_project();

	@Key("subscriptions_tab_heading_user")
	@DefaultStringValue("User")
	String subscriptions_tab_heading_user();

	@Key("subscriptions_target_entry")
	@DefaultStringValue("Entry")
	String subscriptions_target_entry();

	@Key("subscriptions_target_labels")
	@DefaultStringValue("Labels")
	String subscriptions_target_labels();

	@Key("subscriptions_target_project")
	@DefaultStringValue("Project")
	String subscriptions_target_project();

	@Key("subscriptions_target_user")
	@DefaultStringValue("User")
	String subscriptions_target_user();

	@Key("template_selector_label")
	@DefaultStringValue("Template selector")
	String template_selector_label();

	@Key("unified_search_placeholder")
	@DefaultStringValue("Unified search placeholder")
	String unified_search_placeholder();

	@Key("userprofile_edit_profile_link_text")
	@DefaultStringValue("Userprofile edit profile")
	String userprofile_edit_profile_link_text();

	@Key("usetup_permissions_section_title")
	@DefaultStringValue("Permissions section")
	String usetup_permissions_section_title();

	@Key("usetup_subscriptions_section_title")
	@DefaultStringValue("Title")
	String usetup_subscriptions_section_title();

	@Key("viewname_home")
	@DefaultStringValue("Viewname home")
	String viewname_home();

	@Key("volume_brief")
	@DefaultStringValue("Volume brief")
	String volume_brief();

	@Key("volume_details")
	@DefaultStringValue("Volume details")
	String volume_details();

	@Key("volume_feed")
	@DefaultStringValue("Volume feed")
	String volume_feed();

	@Key("volume_full")
	@DefaultStringValue("Volume full")
	String volume_full();

	@Key("volume_snippets")
	@DefaultStringValue("Volume snippets")
	String volume_snippets();

	@Key("volume_titles")
	@DefaultStringValue("Volume titles")
	String volume_titles();

	@Key("wiki_toc_title")
	@DefaultStringValue("Toc")
	String wiki_toc_title();

	@Key("xmlrequest_failed_alert_message")
	@DefaultStringValue("Xmlrequest failed alert")
	String xmlrequest_failed_alert_message();

}
