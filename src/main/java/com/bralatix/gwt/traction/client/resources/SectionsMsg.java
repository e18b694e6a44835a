/*
 * Builds section titles that include a space name or a prefix, using GWT Messages. Each method's
 * pattern is looked up by its @Key, and its {n} placeholders are filled from the arguments in
 * order; the @DefaultMessage pattern is used when no translation is found.
 */
package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

/**
 * These Messages provide canned names for standard Traction sections
 * that include the space name as part of the section title.
 */
public	interface SectionsMsg extends Messages {

	/**
	 * For example, digest_section_done_title("Sales") formats "{0} Done" into "Sales Done".
	 */
	@DefaultMessage("{0} Done")
	@Key("digest_section_done_title")
	String digest_section_done_title(String spaceName);
	
	@DefaultMessage("{0} Notice")
	@Key("digest_section_notice_title")
	String digest_section_notice_title(String spaceName);
	
	@DefaultMessage("{0} Published")
	@Key("digest_section_published_title")
	String digest_section_published_title(String spaceName);
	
	@DefaultMessage("{0} Articles")
	@Key("digest_section_recent_title")
	String digest_section_recent_title(String spaceName);
	
	@DefaultMessage("{0} Drafts")
	@Key("digest_section_recentdrafts_title")
	String digest_section_recentdrafts_title(String spaceName);
	
	@DefaultMessage("{0} To-Do")
	@Key("digest_section_todo_title")
	String digest_section_todo_title(String spaceName);

	@DefaultMessage("{1}")
	@Key("digest_section_title")
	String digest_section_title(@Optional String prefix, String title);
	
	@DefaultMessage("{1}")
	@Key("frontpage_section_title")
	String frontpage_section_title(@Optional String prefix, String title);
	
	/**
	 * The prefix is required here and placed first, so ("Sales", "News") gives "Sales News".
	 */
	@DefaultMessage("{0} {1}")
	@Key("newspage_section_title")
	String newspage_section_title(String prefix, String title);
	
	@DefaultMessage("{0}")
	@Key("newspage_section_wiki_title")
	String newspage_section_wiki_title(String title);

	@DefaultMessage("{1}")
	@Key("user_profile_section_title")
	String user_profile_section_title(@Optional String prefix, String title);

}
