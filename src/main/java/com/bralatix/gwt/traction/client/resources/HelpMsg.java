/*
 * Declares the HTML help texts for the Help panels as a GWT Messages interface. GWT builds the
 * implementation, and each method returns its message with each {n} replaced by the argument at
 * index n, counted from zero in parameter order. The @Key value names the entry that a localized
 * properties file can supply, and @DefaultMessage is the text used when no such entry exists. The
 * methods share no state and each call formats on its own, so callers only need to keep the
 * argument order. That order does not always follow the order in which placeholders appear in the
 * text.
 */
package com.bralatix.gwt.traction.client.resources;

import com.google.gwt.i18n.client.Messages;

/**
 * GWT Messages class for generating content for the various Help
 * panels.
 *
 */
public interface HelpMsg extends Messages {

    @DefaultMessage("<p>The newsfeed image <a target=\"_blank\" href=\"{0}\"><img src=\"/images/feed-icon-16x16.png\" border=\"0\"></a> is a link to an alternate XML version of the contents of this view, called an <a target=\"_blank\" href=\"{4}\">RSS feed</a>.  You may also see a link to the same content in another newsfeed format, called an <a target=\"_blank\" href=\"{5}\">Atom feed</a>.</p>"
    + "<p>To read this feed, load the <a href=\"{0}\">RSS feed URL</a> or the <a href=\"{1}\">Atom feed URL</a> into your aggregator (or drag and drop one of the links).  If your aggregator supports the feed:// protocol, you can use <a href=\"{2}\">this RSS link</a> or <a href=\"{3}\">this Atom link</a> instead.</p>")
    @Key("newsfeed_content")
	String newsfeed_content(String rssFeedUrl, String atomFeedUrl, String rssFeedProtocolUrl, String atomFeedProtocolUrl, String rssInfoUrl, String atomInfoUrl);

  /**
   * {0} is linked twice, from the icon in the first paragraph and again from the icon in the
   * third, so both icons lead to the same feed. The double quotes around phrases are escaped Java
   * quotes and need no doubling. A single apostrophe would need doubling, because GWT reads it as
   * the start of quoted text.
   */
  @DefaultMessage("<p>The orange RSS image <a target=\"_blank\" href=\"{0}\"><img src=\"/images/rss.gif\" border=\"0\"></a> is a link to an alternate XML version of the contents of this view, called an RSS feed, which is designed to be read by a type of program called an \"RSS aggregegator\".  RSS aggregators make it very easy to read multiple RSS feeds from different sources.  RSS aggregators also keep track of what articles you have read from each feed.  Many aggregators also make it easy to capture the content of an RSS feed and post it to your own weblog or Traction space.</p>"
    + "<p>To learn more about RSS and RSS aggregators, <a target=\"_blank\" href=\"{1}\">click here</a>.</p>"
    + "<p>To read this feed, copy the link from the icon <a target=\"_blank\" href=\"{0}\"><img src=\"/images/rss.gif\" border=\"0\"></a> or drag the icon into your aggregator.</p>"
    + "<p>If your aggregator supports the feed:// protocol, <a href=\"{2}\">click here</a>.</p>"
    + "<p>Finally, note that even if you are logged into Traction, you will need to provide your login credentials to the RSS aggregator, so it can read the content you are allowed to see from the feed.  Follow the instructions in your RSS aggregator for reading feeds that require \"basic\" or \"realms\" authentication.</p>")
    @Key("rss_content")
	String rss_content(String feedUrl, String learnMoreUrl, String feedProtocolUrl);

  @DefaultMessage("<p>The blue Atom image <a target=\"_blank\" href=\"{0}\"><img src=\"/images/atom.gif\" border=\"0\"></a> is a link to an alternate XML version of the contents of the view, called an Atom feed, which is designed to be read by a type of program called a \"news aggregator\".  News aggregators make it very easy to read multiple Atom or other news feeds from different sources.  Atom aggregators also keep track of what articles you have read from each feed.  May aggregators also make it easy to capture the content of an Atom feed and post it to your own weblog or Traction space.</p>"
    + "<p>To learn more aobut Atom and news aggregators, <a target=\"_blank\" href=\"{1}\">click here</a>.</p>"
    + "<p>To read this feed, copy the link from the icon <a target=\"_blank\" href=\"{0}\"><img src=\"/images/atom.gif\" border=\"0\"></a> or drag the icon into your aggregator.</p>"
    + "<p>If your aggregator supports the feed:// protocol, <a href=\"{2}\">click here</a>.</p>"
    + "<p>Finally, note that even if you are logged into Traction, you will need to provide your login credentials to the news aggregator, so it can read the content you are allowed to see from the feed.  Follow the instructions in your news aggregator for reading feeds that require \"basic\" or \"realms\" authentication.</p>")
    @Key("atom_content")
    String atom_content(String feedUrl, String learnMoreUrl, String feedProtocolUrl);

    /**
     * {0}, the search expression, is printed twice: in the highlighted span and in the icon's
     * title attribute. In a GWT message a single apostrophe starts quoted text, so the doubled ''
     * gives one literal quote around the title. Note that the cancel URL is the second argument
     * even though it appears first.
     */
    @DefaultMessage("<p>You currently have a search or display filter active.  This filter controls the results displayed in your Traction view.  When you navigate into a section, the section definition is turned into a search expression.</p>"
    + "</p>You can click the <a target=\"_blank\" href=\"{1}\">cancel <img border=\"0\" src=\"/images/modern/icons/close.gif\"></a> link to turn off the search and revert to an unfiltered view.</p>"
    + "<p>Your current search is:</p><p><span style=\"background: yellow\">{0}</span></p>"
    + "<p>You can see this search by rolling over the <img border=\"0\" src=\"/images/modern/stickysearch.gif\" title=''{0}''> icon.  If you have a fulltext search active, the search expressions will be displayed next to the help icon.</p>"
    + "<p>The highlighted search expression is an example of a Rapid Selector search expression.  <a target=\"_blank\" href=\"https://docs.vendor.example/page/Doc/Introduction%20to%20the%20Rapid%20Selector%20Guide\">Please read this article</a> to learn more about searching via the Rapid Selector.</a></p>")
    @Key("search_content")
    String search_content(String searchExpression, String cancelUrl);

    /**
     * Each link takes a URL and a display name in turn: file URL, file name, folder URL, folder
     * name. Passing the two names in the URL slots would still format without error.
     */
    @DefaultMessage("<p>The file <a target=\"_blank\" href=\"{0}\">{1}</a> is missing from the folder <a target=\"_blank\" href=\"{2}\">{3}</a>.  It may have been removed or renamed.</p>")
    @Key("missing_file_content")
    String missing_file_content(String fileUrl,
            String fileName,
            String folderUrl,
            String folderName);

     /**
      * {0} is shown only as text, so any display name of the article fits here.
      */
     @DefaultMessage("To reply to this thread and post a comment on {0}, simply reply normally to this message.")
    @Key("tip_notifier_email_comments_1")
    String tip_notifier_email_comments_1(String articleName);
 
    /**
     * {0} appears twice, once as the example name and once inside the @ marker the reader has to
     * type.
     */
    @DefaultMessage("To indicate that your message is a reply to a particular article or comment, such as {0}, insert <tt>@{0}</tt> at the end of your message subject.")
    @Key("tip_notifier_email_general_2")
    String tip_notifier_email_general_2(String articleName);

    @DefaultMessage("To indicate that your message should be posted to a particular space, such as {2}, insert <tt>@{2}</tt> at the end of your message subject.")
    @Key("tip_notifier_email_general_3")
     String tip_notifier_email_general_3(@Optional String articleName,
             @Optional String commentName,
             String spaceName);
}
