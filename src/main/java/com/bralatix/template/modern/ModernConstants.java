/*
 * Collects the fixed strings of the modern template in one place: keys, the values for volume,
 * time slice, view and scope, topic suffixes and display labels.
 */
package com.bralatix.template.modern;

/**
 * Constants for the modern template
 * 
 * @deprecated No longer supported
 */

@Deprecated
 public class ModernConstants
 {
 /**
  * The class holds only static constants, so an instance carries no state.
  */
 public ModernConstants()
 {
 }

 public static final String SHOW_VIEW_ARROW = "Show View";

  
 /**
  * Each of the five keys is the name it pairs with, preceded by h, e.g. hproj and hslice.
  */
 public static final String PROJ_KEY = "hproj";
 public static final String SLICE_KEY = "hslice";
 public static final String VOLUME_KEY = "hvolume";
 public static final String TYPE_KEY = "htype";
 public static final String SCOPE_KEY = "hscope";
  
 
 public static final String VOLUME_BRIEF = "brief";
 public static final String VOLUME_FULL = "full";
 public static final String VOLUME_COMMENTS = "comments";
  
 public static final String SLICE_DAY = "day";
 public static final String SLICE_WEEK = "week";
 public static final String SLICE_MONTH = "month";
 public static final String SLICE_QUARTER = "quarter";
 public static final String SLICE_YEAR = "year";
 public static final String SLICE_ALL = "all";
  
 public static final String VIEW_NEWSPAGE = "newspage";
 public static final String VIEW_CONTENTS = "contents";
 public static final String VIEW_RCHRON = "chronology";
 public static final String VIEW_PROJDIR = "projdir";
 public static final String VIEW_SEARCH = "search";
 
 // Extra views
 public static final String VIEW_HOME = "front page";
 public static final String VIEW_SINGLE = "single";
 public static final String VIEW_MULTI = "multiple";
 public static final String VIEW_TOPIC = "topic";
 public static final String VIEW_UPDATES = "updates";
 public static final String VIEW_NEWENTRY = "new entry";
 
 public static final String VIEW_ATTACH = "attachments";
  
 /**
  * Both suffixes begin with a space so they can follow a topic name directly, e.g. news plus
  * TOPIC_ADDED_SUFFIX gives "news added".
  */
 public static final String TOPIC_ADDED_SUFFIX = " added";
 public static final String TOPIC_REMED_SUFFIX = " removed";
  
 public static final String SCOPE_PAGE = "page";
 public static final String SCOPE_SECTION = "section";
 public static final String SCOPE_SITE = "site";
 
 	 public static final String MULTIPLE_PROJECTS = "Multiple Projects";
	 public static final String ALL_PROJECTS = "All Projects";

	/**
	 * The three result keys share the prefix normal, followed by sdate, edate or proj.
	 */
	public static final String RESULT_NORMAL_SDATE = "normalsdate";
	public static final String RESULT_NORMAL_EDATE = "normaledate";
	public static final String RESULT_NORMAL_PROJ = "normalproj";

	public static final String CONTACT_US_LINK = "mailto:info@vendor.example";

	public static final String HOME_NAME = "Front Page";

 }
