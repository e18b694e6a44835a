/*
 * Supplies the default display titles for the standard front page, news page, digest and user
 * profile sections through GWT's Constants mechanism. Each method is bound to a properties key by
 * @Key. The implementation produced by GWT.create returns the localized value for that key, and
 * falls back to the @DefaultStringValue text when no translation supplies one. The prefix of each
 * key groups the titles by page type, so the same default text can be translated differently for
 * each page. The last two entries are not titles: one holds a sort order value and the other the
 * path of a script for translated section titles.
 */
package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Constants;

/**
 * These constants are used to provide canned names for standard
 * Traction sections.
 */
public interface Sections extends Constants {

	// *********
	// *** SECTION TITLES
	// *******************
	@Key("frontpage_section_articles_title")
	@DefaultStringValue("New Articles")
	String frontpage_section_articles_title();
	
	@Key("frontpage_section_bulletin_title")
	@DefaultStringValue("Bulletin Board")
	String frontpage_section_bulletin_title();
	
	@Key("frontpage_section_comments_title")
	@DefaultStringValue("New Comments")
	String frontpage_section_comments_title();
	
	@Key("frontpage_section_edited_title")
	@DefaultStringValue("Recently Edited Articles")
	String frontpage_section_edited_title();

	@Key("frontpage_section_events_title")
	@DefaultStringValue("New Events")
	String frontpage_section_events_title();	

	@Key("frontpage_section_goals_title")
	@DefaultStringValue("New Projects")
	String frontpage_section_goals_title();

	@Key("frontpage_section_headline_title")
	@DefaultStringValue("Headlines")
	String frontpage_section_headline_title();

	@Key("frontpage_section_milestones_title")
	@DefaultStringValue("New Milestones")
	String frontpage_section_milestones_title();
	
	@Key("frontpage_section_news_title")
	@DefaultStringValue("News")
	String frontpage_section_news_title();
	
	/**
	 * Shares the default "New Articles" with the articles key above, but the keys stay separate so
	 * a properties file can give the two sections different names.
	 */
	@Key("frontpage_section_recent_title")
	@DefaultStringValue("New Articles")
	String frontpage_section_recent_title();
	
	@Key("frontpage_section_tasks_title")
	@DefaultStringValue("New Tasks")
	String frontpage_section_tasks_title();
	
	@Key("frontpage_section_todo_title")
	@DefaultStringValue("New To-Do")	
	String frontpage_section_todo_title();
	
	/**
	 * Digest titles in this interface take no space name; the per-space digest titles are in
	 * SectionsMsg, which formats the space name into the text.
	 */
	@Key("digest_section_headlinenews_title")
	@DefaultStringValue("Headlines & News")
	String digest_section_headlinenews_title();

	@Key("digest_section_notices_title")
	@DefaultStringValue("Notices")
	String digest_section_notices_title();
	
	@Key("newspage_section_analysis_title")
	@DefaultStringValue("Reports")
	String newspage_section_analysis_title();
	
	@Key("newspage_section_articles_title")
	@DefaultStringValue("New Articles")
	String newspage_section_articles_title();
	
	@Key("newspage_section_bulletin_title")
	@DefaultStringValue("Bulletin Board")
	String newspage_section_bulletin_title();
	
	@Key("newspage_section_comments_title")
	@DefaultStringValue("New Comments")
	String newspage_section_comments_title();
	
	/**
	 * Company profiles, product profiles, requested pages and status report have keys only under
	 * the newspage prefix in this interface.
	 */
	@Key("newspage_section_companyprofiles_title")
	@DefaultStringValue("Company Profiles")
	String newspage_section_companyprofiles_title();
	
	/**
	 * Reads "Recently Done" on the news page, while the digest's done title comes from SectionsMsg
	 * as "<space> Done".
	 */
	@Key("newspage_section_done_title")
	@DefaultStringValue("Recently Done")	
	String newspage_section_done_title();
	
	@Key("newspage_section_edited_title")
	@DefaultStringValue("Recently Edited Articles")
	String newspage_section_edited_title();

	/**
	 * The news page default is "Events", while the front page key above defaults to "New Events",
	 * so the same section type can show different titles on the two pages.
	 */
	@Key("newspage_section_events_title")
	@DefaultStringValue("Events")
	String newspage_section_events_title();	
	
	@Key("newspage_section_goals_title")
	@DefaultStringValue("New Projects")
	String newspage_section_goals_title();

	@Key("newspage_section_headline_title")
	@DefaultStringValue("Headlines")
	String newspage_section_headline_title();
	
	@Key("newspage_section_issues_title")
	@DefaultStringValue("Issues")
	String newspage_section_issues_title();
	
	@Key("newspage_section_meeting_title")
	@DefaultStringValue("Meeting Notes")
	String newspage_section_meeting_title();

	@Key("newspage_section_milestones_title")
	@DefaultStringValue("New Milestones")
	String newspage_section_milestones_title();
	
	@Key("newspage_section_news_title")
	@DefaultStringValue("News")
	String newspage_section_news_title();	
	
	/**
	 * The singular notice key and the plural notices key both default to "Notices", so either key
	 * gives the same title until a translation tells them apart.
	 */
	@Key("newspage_section_notice_title")
	@DefaultStringValue("Notices")	
	String newspage_section_notice_title();
	
	@Key("newspage_section_notices_title")
	@DefaultStringValue("Notices")	
	String newspage_section_notices_title();
	
	@Key("newspage_section_objectives_title")
	@DefaultStringValue("Objectives")
	String newspage_section_objectives_title();
	
	@Key("newspage_section_productprofiles_title")
	@DefaultStringValue("Product Profiles")
	String newspage_section_productprofiles_title();
	
	@Key("newspage_section_questions_title")
	@DefaultStringValue("Questions")
	String newspage_section_questions_title();
	
	@Key("newspage_section_recent_title")
	@DefaultStringValue("New Articles")
	String newspage_section_recent_title();
	
	@Key("newspage_section_requestedpages_title")
	@DefaultStringValue("Requested Pages")
	String newspage_section_requestedpages_title();
	
	@Key("newspage_section_status_title")
	@DefaultStringValue("Status Report")
	String newspage_section_status_title();

	@Key("newspage_section_tasks_title")
	@DefaultStringValue("New Tasks")
	String newspage_section_tasks_title();
	
	
	@Key("newspage_section_todo_title")
	@DefaultStringValue("New To-Do")	
	String newspage_section_todo_title();

	/**
	 * User profile titles cover only articles and comments here;
	 * SectionsMsg.user_profile_section_title combines a title with an optional prefix.
	 */
	@Key("user_profile_section_articles_title")
	@DefaultStringValue("New Articles")
	String user_profile_section_articles_title();
	
	@Key("user_profile_section_comments_title")
	@DefaultStringValue("New Comments")
	String user_profile_section_comments_title();

    
	
	// ******
	// **** OTHER STRINGS
	// *******************
	@Key("alphabetical_sort_order")
	/**
	 * Sort order value for alphabetically sorted entries.
	 */
	@DefaultStringValue("3")
	String alphabetical_sort_order();

	/**
	 * Location of the Sections.js script, if a translation is needed
	 * for the section titles.
	 */
	@Key("i18n_javascript_src")
	@DefaultStringValue("/config/i18n/resources/Sections.js")
	String i18n_javascript_src();

}
