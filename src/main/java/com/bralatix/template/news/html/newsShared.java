/*
 * Builds a news page as HTML by printing fixed markup to a PrintWriter, with caller-supplied
 * strings inserted exactly as given and not escaped. Most write methods print one fragment, and
 * many leave tags open for a later method to close. They must therefore run in the order display
 * uses: head, header bar, left navigation column, article content, attachment-style blocks, right
 * sidebar, then footer. Three form action URLs stored by the constructors feed the search form,
 * the collector form and the urloverride form. The left column, content cell and right column all
 * sit in one nine-column table that opens in the header bar and closes after the sidebar.
 */
package com.bralatix.template.news.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Every method writes only to the PrintWriter it is given. Apart from its arguments, it reads at
 * most the three form action fields. No write method assigns a field, so output depends only on
 * the arguments and on what a constructor stored.
 */
public class newsShared {


/*---------------------------------------------------------------
 * private instance fields
 *---------------------------------------------------------------*/
private String      VERSION_         =
    ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
/**
 * Set only by the two constructors that take a Context; otherwise it stays null.
 */
private Context     context_          = null;
/**
 * Action of the fm form opened in writeBeginContentArea. Only the two constructors that take three
 * URLs set it. With the other constructors it stays null, and PrintWriter.print then writes the
 * text null into the action attribute.
 */
private String      collectorFormAction_ = null;
/**
 * Action of the urloverride form printed by writeBeginFooter. It follows the same null rule as the
 * collector action.
 */
private String      formaction_ = null;
/**
 * Action of the rsfm search form in writeAfterSectionLinks. The getfocus script from
 * writeAfterStylesheets finds that form's searchfor field by name.
 */
private String      rsFormAction_ = null;

/*---------------------------------------------------------------
 * public constructors
 *---------------------------------------------------------------*/
public newsShared(String collectorFormAction, String formaction, String rsFormAction)
{
    // Stores the three form actions as given, with no check, and leaves context_ null.
    collectorFormAction_ = collectorFormAction;
    formaction_ = formaction;
    rsFormAction_ = rsFormAction;
}
/**
 * Leaves every field except VERSION_ unset, so all three form actions print as null in their
 * attributes.
 */
public newsShared()
{
}

/**
 * Sets all four fields from its arguments. None is checked, so a null URL still prints as null in
 * its form action.
 */
public newsShared(Context context, String collectorFormAction, String formaction, String rsFormAction)
{
    context_ = context;
    collectorFormAction_ = collectorFormAction;
    formaction_ = formaction;
    rsFormAction_ = rsFormAction;
}

/**
 * Sets only the context. The three form actions stay null, so writeAfterSectionLinks,
 * writeBeginContentArea and writeBeginFooter print null as their action URLs.
 */
public newsShared(Context context)
{
    context_ = context;
}

// Writes every fragment in page order, filled with its "#$name$" placeholder tokens.
public void display(PrintWriter out) {
 // The head is built in four calls. writeOpen leaves HEAD open, the next two add scripts, and
 // writeHeadRemainder closes HEAD and opens BODY.
 writeOpen(out, "#$htmltitle$");
 writeAfterStylesheets(out);
 writeObviatedScriptTags(out, "#$useragentjs$");
 writeHeadRemainder(out, "#$rsslink$");
 // The logo table is complete on its own. The nine-column table that frames the rest of the page
 // starts in writeAfterHeaderSDL.
 writeReplacedByHeaderSDL(out, "#$logolink$", "#$logotext$", "#$logosrc$", "#$logoheight$", "#$logowidth$", "#$licenseExpirationInfo$");

 // writeAfterHeaderSDL leaves a colspan 3 cell open. The date range and the optional perspective
 // fill it, writeAfterDateRange closes it and opens the slice cell, and writeAfterSliceLinks
 // closes that cell.
 writeAfterHeaderSDL(out, "#$todaylink$", "#$todaysdate$");
 writeDateRange(out, "#$prevurl$", "#$daterange$", "#$nexturl$");
 // The perspective cell goes into the inner row that writeDateRange leaves open. If this call is
 // skipped, writeAfterPerspectiveRange still closes that row correctly.
 writePerspectiveRange(out, "#$pstart$", "#$pend$", "#$cancelPerspectiveURL$");
 writeAfterPerspectiveRange(out);
 writeAfterDateRange(out);
 writeSliceLinks(out, "#$currentedlink$");
 writeAfterSliceLinks(out);
 // writeReplacedByLeftSideSDL opens the navigation table and writeEndReplacedByLeftSideSDL closes
 // it. Every method called in between adds whole rows.
 writeReplacedByLeftSideSDL(out, "#$homelink$");
 // Both the plain and the selected section variants are called, so each appears once with the same
 // tokens.
 writeSectionLink(out, "#$sectionlink$", "#$section$");
 writeSelectedSectionLink(out, "#$sectionlink$", "#$section$");

 // Three fixed section rows with literal labels follow the tokenized ones. The first puts the
 // selectrow class on its cell, not on its row.
 out.println("");
 out.println("        <tr> ");
 out.println("          <td class=selectrow>&nbsp;<span class=\"size3\"><a class=\"sansblacknoline\" ");
 out.println("            href=\"foo\">&nbsp;&nbsp;Money &amp; Markets</a></span></td>");
 out.println("        </tr>");
 out.println("        <tr> ");
 out.println("          <td>&nbsp;<span class=\"size3\"><a class=\"sansblacknoline\"");
 out.println("            href=\"foo\">&nbsp;&nbsp;Tech &amp; Telecom</a></span></td>");
 out.println("        </tr>");
 out.println("        <tr> ");
 out.println("          <td>&nbsp;<span class=\"size3\"><a class=\"sansblacknoline\"");
 out.println("            href=\"foo\">&nbsp;&nbsp;Media &amp; Marketing</a></span></td>");
 out.print("        </tr>");


 // Prints the search block and the TOOLS heading. The rsfm form it prints is what the getfocus
 // script in the head looks up.
 writeAfterSectionLinks(out, "#$formhiddens$", "#$rsin$", "#$advancedsearch$");
 writeNewArticle(out, "#$addentry$");
 writeCollector(out, "#$collectorlink$");
 // The project and server setup links both receive the same #$setuplink$ token.
 writeProjectSetup(out, "#$setuplink$");
 writeServerSetup(out, "#$setuplink$");
 writeExtraSpace(out);

 // Literal 2px spacer and 1px black rule rows separate the tool links from the account rows.
 out.println("");
 out.println("        <tr><td><img height=2 src=\"/images/modern/px.gif\"width=1></td></tr>");
 out.println("        <tr> ");
 out.println("          <td bgcolor=#000000><img height=1 ");
 out.println("            src=\"/images/modern/px.gif\"width=1></td>");
 out.print("        </tr>");


 // The account rows end with a black rule. writeNewsfeedLinks then adds nothing, and
 // writeEndReplacedByLeftSideSDL closes the navigation table.
 writeAccountInfo(out, "#$userprefs$", "#$userhtt$");
 writeAccountTools(out, "#$logout$", "#$logoutmsg$");
 writeNewsfeedLinks(out);
 writeEndReplacedByLeftSideSDL(out);
 // writeAfterLeftSideSDL closes the left column and opens the main content cell. Its two
 // breadcrumb spans stay open until writeAfterSectionLocator closes them.
 writeAfterLeftSideSDL(out);
 writeSectionLocator(out);
 writeAfterSectionLocator(out);

 out.println("");
 out.println("");
 out.println("");
 out.println("");
 // The comment fragments start here. They end at the matching end marker that
 // writeQuoteEntireEntryOld prints.
 out.print("<!--start markup added by jsample -->");
 writeEntryCommentSeperator(out);
 writeCommentNumOnly(out, "#$link$", "#$num$");
 writeEntryCommentNumOnly(out, "#$link$", "#$num$");
 // The box opens a blockquote and a table, and the row opens a tr. The content cell is closed by
 // writeAfterCommentsOnComment, and the end calls unwind in reverse order. Both section calls
 // print nothing.
 writeBeginCommentBox(out);
 writeBeginCommentSection(out);
 writeBeginCommentRow(out);
 writeCommentContentCell(out, "#$content$", "#$link$", "#$author$", "#$date$", "#$time$");
 writeCommentsOnComment(out, "#$link$", "#$commentsOnComment$");
 writeAfterCommentsOnComment(out);
 // The label cell follows the content cell in the same row. Its rowspan token lets one label cover
 // several comment rows.
 writeCommentLabelCell(out, "#$rowspan$", "#$labelname$");
 writeEndCommentRow(out);
 writeEndCommentSection(out);
 writeEndCommentBox(out);
 // Closes two levels of table, row and cell that none of the comment methods above opens.
 writeAfterEntryComments(out);

 out.println("");
 out.print("");
 // The four quote styles are printed one after another. The two Old variants add an item number
 // after the id.
 writeQuoteEntry(out, "#$content$", "#$link$", "#$id$", "#$title$");
 writeQuoteEntireEntry(out, "#$link$", "#$id$", "#$title$", "#$content$");
 writeQuoteEntryOld(out, "#$content$", "#$link$", "#$id$", "#$itemnum$", "#$title$");
 writeQuoteEntireEntryOld(out, "#$link$", "#$id$", "#$itemnum$", "#$title$", "#$content$");

 // Opens the fm form. It stays open through the entry, items, attachment-style blocks, chunk
 // navigation and hidden entry id, until writeBeginFooter closes it.
 writeBeginContentArea(out, "#$collectorwindow$");
 // writeBeginEntry leaves the byline span open for writeAfterBeginEntry. That method also opens
 // the content table and spans that writeAfterItems closes.
 writeBeginEntry(out, "#$oncontextmenu$", "#$tractionid$", "#$titlelink$", "#$title$", "#$authorlink$", "#$author$", "#$date$", "#$time$");
 writeAfterBeginEntry(out);
 // One tokenized content item. The fixed paragraphs below are printed into the same content cell.
 writeContentItem(out, "#$oncontextmenu$", "#$itemtext$");
 writeItemMarker(out, "#$marker$");
 writeEndContentItem(out);

 // Fixed article paragraphs with no tokens. They print between the item fragments and
 // writeAfterItems, so they land inside the open content spans.
 out.println("");
 out.println("            <p>At close of market Thursday, Big Blue said it acquired Boston-based ");
 out.println("              Mainspring in an $83 million all-cash transaction. IBM paid a 25 ");
 out.println("              percent premium over Mainspring's market cap as of Thursday's close. ");
 out.println("              Mainspring's 170 consulting professionals will be merged into IBM's ");
 out.println("              Business Information Services, a management and technology-consulting ");
 out.println("              unit. In 2000, BIS took in $9.7 billion in revenues worldwide, including ");
 out.println("              $4 billion from the U.S., Canada and Latin America. ");
 out.println("            <p>A day earlier, IBM said more than half of its growth in the first ");
 out.println("              quarter came from providing technology services and consulting. ");
 out.println("              The company's Global Services division grew 12 percent compared ");
 out.println("              with the same period a year earlier, and its BIS group grew 26 percent ");
 out.println("              year over year. IBM also reported a 40 percent increase in e-business ");
 out.println("              service revenues compared with the same period last year. The largest ");
 out.println("              technology company in the world, with $88 billion in revenues in ");
 out.println("              2000, IBM derives slightly more than a third of its revenues from ");
 out.println("              consulting and other services. ");
 out.println("            <p>With its acquisition of Mainspring, Big Blue is making a strong ");
 out.println("              consulting play at a time when its service rivals are mired in a ");
 out.println("              steep downturn. Internet consulting firms such as MarchFirst, Razorfish ");
 out.println("              and even sector leader Sapient have been hammered in the past year, ");
 out.println("              both by the drop-off in dot-com business and the wider pullback ");
 out.println("              in technology spending. Even older, more established consulting ");
 out.println("              firms have felt the crimp in spending, with PricewaterhouseCoopers ");
 out.println("              last week and KPMG Consulting this week announcing layoffs. ");
 out.println("            <p>In recent years, tech firms have looked to build services revenues ");
 out.println("              in order to diversify their businesses. Consulting is a high-growth ");
 out.println("              proposition and helps tech firms sell and maintain hardware and ");
 out.println("              software products. This fall, Hewlett-Packard courted PwC for two ");
 out.println("              months before merger talks fell apart. Last month, networking stalwart ");
 out.println("              Novell bought consulting firm Cambridge Technology Partners despite ");
 out.println("              that company's lackluster performance during the past three years. ");
 out.println("              Today's hard times for consultants give technology companies a chance ");
 out.println("              to cherry pick from among the declining firms. ");
 out.println("            <p>\"We are being approached at an all-time high rate by distressed ");
 out.println("              companies that are looking for Mainspring's case, the companies ");
 out.println("              became acquainted while working together for mutual clients. \"It ");
 out.println("              was like we went out on a first date and liked what we saw and a ");
 out.println("              couple months later decided to get married,\" Hawk said. ");
 out.println("            <p>The acquisition is a rare move for IBM. Through mostly organic ");
 out.println("              growth, BIS has built a worldwide force of 50,000 professionals, ");
 out.println("              including 20,000 consultants in the U.S., Canada and Latin America. ");
 out.println("              Mainspring is only the second U.S. company BIS has acquired, with ");
 out.println("              perhaps a dozen more consulting acquisitions elsewhere. That Big ");
 out.println("              Blue did take the acquisition route to growth underscores that there ");
 out.println("              are some bargains in the consulting business as a result of the ");
 out.println("              current market climate. ");
 out.println("            <p>In tiny Mainspring, IBM saw a chance to enhance significantly its ");
 out.println("              ability to advise clients from a strategy perspective. The boutique ");
 out.println("              firm differentiated itself from Internet consulting rivals by helping ");
 out.println("              clients make key technology decisions in support of their overall ");
 out.println("              business goals. In general, the firm advised companies on executive-level ");
 out.println("              decisions, such as where to allocate technology spending or which ");
 out.println("              online businesses to acquire and how to integrate them into existing ");
 out.println("              businesses. ");
 out.println("            <p>Mainspring derives about half of its revenues from work for clients ");
 out.println("              in the financial services industry, and also serves retail and consumer ");
 out.println("              product industries, as well as communications, media, industrial ");
 out.println("              and life-sciences companies. Mainspring advised a Dutch supermarket ");
 out.println("              conglomerate that owns 8,200 supermarkets and other stores around ");
 out.println("              the world on its acquisition of online grocer Peapod in April 2000, ");
 out.println("              and also has advised publishers such as McGraw Hill on how to offer ");
 out.println("              media content online without cannibalizing offline sales. ");
 out.println("            <p>\"What this does is attaches a global distribution engine to us ");
 out.println("              as well as several thousand existing strategy resources that we ");
 out.println("              can bring to our work,\" said Mark Verdi, Mainspring's CFO and senior ");
 out.println("              VP of operations. ");
 out.print("            </p>");


 // writeAfterItems closes the content table. The attachment block follows with its own outer and
 // inner tables.
 writeAfterItems(out);
 writeBeginAttachments(out);
 // An attachment row prints both the icon cell and the no-icon spacer cell, then the name cell.
 // writeAfterAttachmentIcon opens the name link and writeAttachmentFilename closes it.
 writeBeginAttachmentRow(out);
 writeAttachmentIcon(out, "#$attachurl$", "#$attachicon$", "#$width$", "#$height$");
 writeNoAttachmentIcon(out);
 writeAfterAttachmentIcon(out, "#$attachnum$", "#$attachurl$");
 writeAttachmentIcon(out);
 writeAttachmentFilename(out, "#$fname$");
 writeAttachmentSize(out, "#$attachsize$");
 writeAttachmentDesc(out, "#$desc$");
 writeEndAttachmentRow(out);
 writeEndAttachments(out);
 // The emailed entries and publication dates blocks use the same frame as attachments: a captioned
 // header table, an inner table for rows, and a method that closes both.
 writeEmailedEntries(out, "#$emailedlink$");
 writeEmailedRow(out, "#$entryurl$", "#$entrytitle$", "#$tractionid$", "#$entrydate$", "#$entrytime$", "#$authorlink$", "#$author$");
 writeAfterEmailedRows(out);
 writeBeginEffectivities(out);
 writeEffectivityRow(out, "#$projurl$", "#$project$", "#$daterange$");
 writeEndEffectivities(out);
 writeAfterAttachments(out);
 // The separators around the page links are printed here by display, not by writePageChunk or
 // writeCurrentChunk. A caller listing several pages has to add one between each.
 writeBeginChunkNav(out);
 writePrevChunk(out, "#$prevlink$");
 writeBetweenChunks(out);

 out.print("");
 writePageChunk(out, "#$pagelink$", "#$count$");
 out.print(" | ");
 writeCurrentChunk(out, "#$count$");
 out.print("&nbsp;|&nbsp;");
 writeNextChunk(out, "#$nextlink$");
 writeEndChunkNav(out);
 out.print("");
 // Printed before writeBeginFooter so the hidden entryid lies inside the fm form and is posted
 // with it.
 writeHiddenEntryID(out, "#$entryid$");
 // Closes the content area and opens the right column. writeAfterSidebarPortlets later closes the
 // right column's table.
 writeBeginFooter(out);
 // The right-column tool links all print into the span that writeRightColumnOptions opens and
 // writeAfterLinks closes. Each link ends with its own br.
 writeRightColumnOptions(out);
 writeNewArticleLink(out, "#$newlink$");
 writePrinterLink(out, "#$printerlink$");
 writeEmailLink(out, "#$sendlink$");
 writeAddComment(out, "#$item$", "#$url$", "#$props$");
 writeCommentLink(out, "#$comlink$", "#$showcomments$", "#$comnum$");
 writeCollectNewspageLink(out);
 writeCollectAllLink(out);
 writeCollectArticle(out);
 writeEditArticle(out, "#$edit$");
 writeReclassifyArticle(out, "#$reclassify$");
 writeReclassifyArticles(out, "#$reclassify$");
 writeGenericViewTool(out, "#$action$", "#$winodwUrl$", "#$windowFeatures$", "#$displayName$");
 writeGenericEntryTool(out, "#$item$", "#$action$", "#$windowUrl$", "#$windowFeatures$", "#$displayName$");
 writeAfterLinks(out);
 writeAfterRightColumnOptions(out);
 // Both portlet title variants are called. Only the linked variant closes the header table, so the
 // recent rows after it land in the portlet's content cell.
 writeBeginSidebarPortlet(out);
 writePortletTitleNoLink(out, "#$portlettitle$");
 writePortletTitleWithLink(out, "#$portletlink$", "#$portlettitle$");
 writeBeforePortletContent(out);

 out.print("");
 writeRecentEntryRow(out, "#$titlelink$", "#$title$", "#$entrydate$");

 // Fixed recent-entry rows in the same shape as writeRecentEntryRow output, each wrapped in
 // library item markers.
 out.println("");
 out.println("<!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size3\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span>&nbsp;<span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size3\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span>&nbsp;<span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size3\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span>&nbsp;<span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size3\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span>&nbsp;<span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size3\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span>&nbsp;<span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size3\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span>&nbsp;<span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size3\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span>&nbsp;<span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size3\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span>&nbsp;<span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.print("<br> </span></span><!-- #EndLibraryItem -->");


 // writeAfterPortletContent closes the cell and row opened by writeBeginSidebarPortlet. An 8px
 // spacer row then separates it from the related topics.
 writeAfterPortletContent(out);
 writeExtraSpaceBetweenPortlets(out);
 writeBeginRelatedTopics(out);
 writeTopicRow(out, "#$topiclink$", "#$topicname$");

 // Two fixed topic rows follow the tokenized one. They show one and two levels of subtopic joined
 // by &gt; arrows.
 out.println("\t\t\t");
 out.println("\t\t\t<span class=\"size4\">&#8226; <A class=content href=\"foo\">Topic ");
 out.println("            </A>&nbsp;&gt;&nbsp;<A class=content href=\"foo\">SubTopic</A></span><BR> ");

 out.println("\t\t\t");
 out.println("\t\t\t<span class=\"size4\">&#8226; <A class=content href=\"foo\">Topic ");
 out.print("            </A>&nbsp;&gt;&nbsp;<A class=content href=\"foo\">SubTopic</A>&nbsp;&gt;&nbsp;<A class=content href=\"foo\">SubTopic</A></span><BR> ");


 writeEndRelatedTopics(out);
 // Related articles use the same portlet shape. The header shows the type and count as a single
 // link.
 writeBeginRelatedArticles(out, "#$typelink$", "#$relatedtype$", "#$count$");
 writeRelatedEntryRow(out, "#$titlelink$", "#$title$", "#$date$");

 // Fixed related-entry rows in the shape of writeRelatedEntryRow output, using the larger size4
 // title class.
 out.println("");
 out.println("<!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
 out.print("<br> </span></span><!-- #EndLibraryItem -->");


 // Closes the related-articles cell. writeAfterSidebarPortlets then closes the right column, the
 // main row and the nine-column page table.
 writeAfterRelatedEntryRows(out);
 writeAfterSidebarPortlets(out);
 // The footer table comes next, then writeAfterFooterSDL prints the closing BODY and HTML tags.
 writeReplacedByFooterSDL(out, "#$printlink$", "#$privacylink$", "#$feedbacklink$", "#$contactlink$", "#$helplink$");
 writeAfterFooterSDL(out);


 // Opens a 150px right-aligned table whose single cell holds the related content box.
 // writeAfterRelatedContent closes this cell, row and table.
 out.println("");
 out.println("            <table align=right border=0 cellpadding=2 cellspacing=0 width=150>");
 out.println("              <tbody> ");
 out.println("              <tr> ");
 out.print("                <td>");


 writeBeginRelatedContent(out);
 writeRelatedCount(out, "#$typelink$", "#$type$", "#$count$");

 // A fixed related-count line in the shape of writeRelatedCount output.
 out.println("");
 out.print("                        <A class=content href=\"foo\">Articles</A></span> <span class=\"size2\"><span class=\"contentgrey\">(9)</span></span><BR><span class=\"size4\">&#8226; ");


 writeAfterRelatedCounts(out);
 writeAfterRelatedContent(out);

 // writeBeginLabels prints the opening bracket, and each label is a link. The separator goes
 // between labels, and writeEndLabels prints the closing bracket.
 writeBeginLabels(out);
 writeLabel(out, "#$url$", "#$label$");
 writeLabelSeparator(out);
 writeEndLabels(out);
 }

/**
 * Starts the document and leaves HEAD open. htmltitle goes into TITLE as given, so any markup
 * characters in it reach the page as markup.
 */
public void writeOpen(PrintWriter out, String htmltitle) {

 out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
 out.println("<HTML><HEAD>");
 out.print("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><TITLE>");
 out.print(htmltitle);
 out.print("</TITLE>");
 }

/**
 * Defines hasFocus, gotfocus and getfocus. getfocus focuses and selects the searchfor field of the
 * rsfm form only while hasFocus is false. Once the field's onfocus has run gotfocus, later
 * getfocus calls leave the cursor and selection alone. document.rsfm exists only after
 * writeAfterSectionLinks has printed that form.
 */
public void writeAfterStylesheets(PrintWriter out) {

 out.println();
 out.println("<script TYPE=\"text/javascript\"  language=\"JavaScript\">");
 out.println("var hasFocus = false;");
 out.println("function gotfocus() {");
 out.println("  hasFocus = true;");
 out.println("}");
 out.println("function getfocus() {");
 out.println("  if (!hasFocus) {");
 out.println("    document.rsfm.searchfor.focus();");
 out.println("    document.rsfm.searchfor.select();");
 out.println("  }");
 out.println("}");
 out.print("</script>");
 }

/**
 * Loads scripts in order. First comes the URL that i18n.core returns for the i18n_javascript_src
 * key, then the caller's useragentjs URL, then fixed scripts under /images/modern/js. Plain script
 * tags run in document order, so this order decides which definitions exist when each script runs.
 */
public void writeObviatedScriptTags(PrintWriter out, String useragentjs) {

 out.println();
 out.print("<SCRIPT language=JavaScript1.2 src=\"");
 out.print(i18n.core("i18n_javascript_src"));
 out.println("\" type=\"text/javascript\"></SCRIPT>");
 out.print("<SCRIPT language=JavaScript1.2 src=\"");
 out.print(useragentjs);
 out.println("\" type=\"text/javascript\"></SCRIPT>");
 out.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT>");
 out.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/dialogs.js\" type=\"text/javascript\"></SCRIPT>");
 out.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/collector.js\" type=\"text/javascript\"></SCRIPT>");
 out.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/actionmenu.js\" type=\"text/javascript\"></SCRIPT>");
 out.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/comment.js\" type=\"text/javascript\"></SCRIPT>");
 out.print("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/comment.js\" type=\"text/javascript\"></SCRIPT>");
 }

/**
 * Closes HEAD and opens BODY, whose onLoad handler calls getfocus from writeAfterStylesheets. BODY
 * stays open until writeAfterFooterSDL.
 */
public void writeHeadRemainder(PrintWriter out, String rsslink) {

 out.print("<link rel=\"alternate\" type=\"application/rss+xml\" title=\"RSS\" href=\"");
 out.print(rsslink);
 out.println("\">");
 out.println("</HEAD>");
 out.print("<BODY aLink=#003399 bgColor=#ffffff leftMargin=5 link=#003399 topMargin=2 vLink=#003399 marginwidth=\"5\" marginheight=\"2\" onLoad=\"getfocus();\"> ");
 }

/**
 * Logo table with the license message at the right. logoheight and logowidth are printed bare
 * after the src attribute, so each must carry its own attribute name. For example, height=40 and
 * width=120 give src="..." height=40 width=120, and empty strings leave the image at its natural
 * size.
 */
public void writeReplacedByHeaderSDL(PrintWriter out, String logolink, String logotext, String logosrc, String logoheight, String logowidth, String licenseExpirationInfo) {

 out.println();
 out.println("<TABLE border=0 cellPadding=0 cellSpacing=0 width=\"100%\">");
 out.println("  <TBODY>");
 out.println("  <TR>");
 out.print("    <TD><A href=\"");
 out.print(logolink);
 out.print("\"><IMG border=0 hspace=0 alt=\"");
 out.print(logotext);
 out.print("\" src=\"");
 out.print(logosrc);
 out.print("\" ");
 out.print(logoheight);
 out.print(" ");
 out.print(logowidth);
 out.println("></A></TD>");
 out.print("    <TD class=\"content\" align=\"right\"><span class=\"size2\"><span class=\"errormsg\">");
 out.print(licenseExpirationInfo);
 out.println("&nbsp;</span></span></TD>");
 out.println("  </TR>");
 out.println("  </TBODY>");
 out.print("</TABLE>");
 }

/**
 * Opens the nine-column page table. The first row fixes column widths with spacer images: 2, 140,
 * 2, 15, a flexible column, 12, 10, 160 and 2. After a 2px black bar, the header row gets a
 * colspan 3 date cell and an open colspan 3 cell. writeAfterDateRange adds a colspan 2 cell and
 * writeAfterSliceLinks one more, so 3 + 3 + 2 + 1 = 9 columns.
 */
public void writeAfterHeaderSDL(PrintWriter out, String todaylink, String todaysdate) {

 out.println();
 out.println("<TABLE border=0 cellPadding=0 cellSpacing=0 width=\"100%\">");
 out.println("  <TBODY> ");
 out.println("  <TR bgColor=#ffffff>");
 out.println("    <TD width=\"2\"><IMG height=2 src=\"/images/modern/px.gif\" width=2></TD>");
 out.println("    <TD width=\"140\"><IMG height=1 src=\"/images/modern/px.gif\" width=140></TD>");
 out.println("    <TD width=\"2\"><IMG height=1 src=\"/images/modern/px.gif\" width=2></TD>");
 out.println("    <TD width=\"15\"><IMG height=1 src=\"/images/modern/px.gif\" width=15></TD>");
 out.println("    <TD><IMG height=1 src=\"/images/modern/px.gif\"></TD>");
 out.println("    <TD width=\"12\"><IMG height=1 src=\"/images/modern/px.gif\" width=15></TD>");
 out.println("    <TD width=\"10\"><IMG height=1 src=\"/images/modern/px.gif\" width=2></TD>");
 out.println("    <TD width=\"160\"><IMG height=1 src=\"/images/modern/px.gif\" width=160></TD>");
 out.println("    <TD width=\"2\"><IMG height=1 src=\"/images/modern/px.gif\" width=2></TD>");
 out.println("  </TR>");
 out.println("  <TR bgColor=#000000>");
 out.println("    <TD colspan=\"9\"><IMG height=2 src=\"/images/modern/px.gif\" width=2></TD>");
 out.println("  </TR>");
 out.println("  <TR bgColor=#000000> ");
 out.print("    <TD class=\"size2\" colspan=\"3\">&nbsp;&nbsp; <a href=\"");
 out.print(todaylink);
 out.print("\"><span class=\"sanswhitenoline\">");
 out.print(todaysdate);
 out.println("</span></a></TD>");
 out.print("    <TD class=\"darkcolor\" valign=\"center\" colspan=\"3\">");
 }

/**
 * Inner table with back and next buttons on either side of the date range text. Each button cell
 * switches its class on mouse over, down and out. The outer row is left open so
 * writePerspectiveRange can add a cell before writeAfterPerspectiveRange closes it.
 */
public void writeDateRange(PrintWriter out, String prevurl, String daterange, String nexturl) {

 out.println();
 out.println("	      <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
 out.println("		  <tr>");
 out.println("		    <td>&nbsp;</td>");
 out.println("		    <td>");
 out.println("		      <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
 out.println("			  <tr class=\"lightcolor\">");
 out.print("			    <td onMouseOver = \"this.className = 'buttonovernav'\" onMouseDown = \"this.className = 'buttonclicknav'\" onMouseOut = \"this.className='buttonoutnav'\" class=buttonoutnav width=\"11\" height=\"12\" nowrap><a href=\"");
 out.print(prevurl);
 out.println("\"><img border=\"0\" src=\"/images/modern/button/back.gif\" width=\"11\" height=\"12\"></a></td>");
 out.println("			  </tr>");
 out.println("		      </table>");
 out.println("		    </td>");
 out.print("		    <td><span class=\"size2\">&nbsp;&nbsp; <span class=\"sanswhitenoline\">");
 out.print(daterange);
 out.println("</span> &nbsp;&nbsp;</span></td>");
 out.println("		    <td>");
 out.println("		      <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
 out.println("			  <tr class=\"lightcolor\">");
 out.print("			    <td onMouseOver = \"this.className = 'buttonovernav'\" onMouseDown = \"this.className = 'buttonclicknav'\" onMouseOut = \"this.className='buttonoutnav'\" class=buttonoutnav width=\"11\" height=\"12\" nowrap><a href=\"");
 out.print(nexturl);
 out.println("\"><img border=\"0\" src=\"/images/modern/button/next.gif\" width=\"11\" height=\"12\"></a></td>");
 out.println("			  </tr>");
 out.println("		      </table>");
 out.print("		    </td>");
 }

/**
 * Adds one cell to the date range row. For example, pstart A and pend B render as (perspective A
 * to B) followed by an x link to cancelPerspectiveURL.
 */
public void writePerspectiveRange(PrintWriter out, String pstart, String pend, String cancelPerspectiveURL) {

 out.print("<td class=\"size2\"><span class=\"sanswhitenoline\">&nbsp;&nbsp;<i>(perspective ");
 out.print(pstart);
 out.print(" to ");
 out.print(pend);
 out.print(") <a href=\"");
 out.print(cancelPerspectiveURL);
 out.print("\">x</a></i></span></td>");
 }

/**
 * Closes the row and table opened by writeDateRange.
 */
public void writeAfterPerspectiveRange(PrintWriter out) {

 out.println();
 out.println("		  </tr>");
 out.print("	      </table>");
 }

/**
 * Closes the colspan 3 cell opened by writeAfterHeaderSDL. It then opens a right-aligned colspan 2
 * cell with a size2 span, both of which writeAfterSliceLinks closes.
 */
public void writeAfterDateRange(PrintWriter out) {

 out.println("<IMG height=1 src=\"/images/modern/px.gif\" width=1></TD>");
 out.print("    <TD class=\"darkcolor\" valign=\"center\" align=\"right\" colspan=\"2\"><span class=\"size2\">");
 }

/**
 * Prints one link and a non-breaking space inside the span left open by writeAfterDateRange.
 */
public void writeSliceLinks(PrintWriter out, String currentedlink) {

 out.print("<a href=\"");
 out.print(currentedlink);
 out.print("\"><span class=\"sanswhitenoline\">Go to Current Edition</span></a>&nbsp;");
 }

/**
 * Closes the slice cell and adds the ninth column with an 18px-high spacer, so the header bar is
 * at least that tall. It repeats the width row in black, then opens the main row with a 2px black
 * cell and the 140px left column cell, which stays open for the navigation table.
 */
public void writeAfterSliceLinks(PrintWriter out) {

 out.println("&nbsp;</span></TD>");
 out.println("    <TD width=\"2\"><IMG height=18 src=\"/images/modern/px.gif\" width=1></TD>");
 out.println("  </TR>");
 out.println("  <TR bgColor=#000000>");
 out.println("    <TD width=\"2\"><IMG height=2 src=\"/images/modern/px.gif\" width=2></TD>");
 out.println("    <TD width=\"140\"><IMG height=1 src=\"/images/modern/px.gif\" width=140></TD>");
 out.println("    <TD width=\"2\"><IMG height=1 src=\"/images/modern/px.gif\" width=2></TD>");
 out.println("    <TD width=\"15\"><IMG height=1 src=\"/images/modern/px.gif\" width=15></TD>");
 out.println("    <TD><IMG height=1 src=\"/images/modern/px.gif\"></TD>");
 out.println("    <TD width=\"12\"><IMG height=1 src=\"/images/modern/px.gif\" width=15></TD>");
 out.println("    <TD width=\"10\"><IMG height=1 src=\"/images/modern/px.gif\" width=2></TD>");
 out.println("    <TD width=\"160\"><IMG height=1 src=\"/images/modern/px.gif\" width=160></TD>");
 out.println("    <TD width=\"2\"><IMG height=1 src=\"/images/modern/px.gif\" width=2></TD>");
 out.println("  </TR>");
 out.println("  <TR>");
 out.println("    <TD bgColor=#000000 width=\"2\"><IMG height=1 src=\"/images/modern/px.gif\" width=1></TD>");
 out.print("    <TD class=bt1 vAlign=top width=\"140\"> ");
 }

/**
 * Opens the left navigation table and its tbody and prints the FRONT PAGE row. The table stays
 * open until writeEndReplacedByLeftSideSDL.
 */
public void writeReplacedByLeftSideSDL(PrintWriter out, String homelink) {

 out.println();
 out.println("      <table border=0 cellpadding=0 cellspacing=0 class=lightcolor width=140>");
 out.println("        <tbody> ");
 out.println("        <tr> ");
 out.print("          <td class=\"size3\" height=16>&nbsp;&nbsp;<a href=\"");
 out.print(homelink);
 out.println("\" class=\"contentbold\">FRONT PAGE</a></td>");
 out.print("        </tr>");
 }

/**
 * Each section takes three rows: a 1px spacer, the indented link and another 1px spacer. section
 * becomes the link text as given.
 */
public void writeSectionLink(PrintWriter out, String sectionlink, String section) {

 out.println();
 out.println("        <tr><td><img height=1 src=\"/images/modern/px.gif\"width=1></td></tr>");
 out.println("        <tr> ");
 out.print("          <td class=\"size3\">&nbsp;&nbsp;&nbsp;<a class=\"sansblacknoline\" href=\"");
 out.print(sectionlink);
 out.print("\">");
 out.print(section);
 out.println("</a></td>");
 out.println("        </tr>");
 out.print("        <tr><td><img height=1 src=\"/images/modern/px.gif\"width=1></td></tr>");
 }

/**
 * Same three rows as writeSectionLink, but every row carries the selectrow class, so the highlight
 * also covers the spacers.
 */
public void writeSelectedSectionLink(PrintWriter out, String sectionlink, String section) {

 out.println();
 out.println("        <tr class=selectrow><td><img height=1 src=\"/images/modern/px.gif\"width=1></td></tr>");
 out.println("        <tr class=selectrow> ");
 out.print("          <td class=\"size3\">&nbsp;&nbsp;&nbsp;<a class=\"sansblacknoline\" href=\"");
 out.print(sectionlink);
 out.print("\">");
 out.print(section);
 out.println("</a></td>");
 out.println("        </tr>");
 out.print("        <tr class=selectrow><td><img height=1 src=\"/images/modern/px.gif\"width=1></td></tr>");
 }

/**
 * Prints the SEARCH block and TOOLS heading as rows of the left table. The rsfm form posts to
 * rsFormAction_. formhiddens is printed raw, so it can hold several hidden inputs, and the fixed
 * form, newsform and stickyparams inputs follow it. rsin prefills searchfor, whose onfocus calls
 * gotfocus. The inline getfocus call after the form focuses the field once it is parsed, before
 * BODY onLoad calls getfocus again.
 */
public void writeAfterSectionLinks(PrintWriter out, String formhiddens, String rsin, String advancedsearch) {

 out.println();
 out.println("        <tr> ");
 out.println("          <td><img height=5 src=\"/images/modern/px.gif\"width=1></td>");
 out.println("        </tr>");
 out.println("        <tr> ");
 out.println("          <td bgcolor=#000000><img height=1 src=\"/images/modern/px.gif\"width=1></td>");
 out.println("        </tr>");
 out.println("        <tr> ");
 out.println("          <td class=\"size3\" height=16>&nbsp;&nbsp;<span class=\"contentbold\">SEARCH</span></td>");
 out.println("        </tr>");
 out.println("        <tr> ");
 out.println("          <td> ");
 out.println("            <table border=0 cellpadding=0 cellspacing=0>");
 out.println("              <tbody> ");
 out.println("              <tr> ");
 out.print("                <form action=\"");
 out.print(rsFormAction_);
 out.println("\" method=post name=\"rsfm\">");
 out.print("	          ");
 out.print(formhiddens);
 out.println();
 out.println("                  <input type=\"hidden\" name=\"form\" value=\"newsheader\">");
 out.println("	          <input type=\"hidden\" name=\"newsform\" value=\"true\">");
 out.println("	          <input type=\"hidden\" name=\"stickyparams\" value=\"newsform\">");
 out.println("                  <td class=size3 nowrap>&nbsp;&nbsp; ");
 out.print("                    <input name=searchfor value=\"");
 out.print(rsin);
 out.println("\" size=9 onfocus=\"gotfocus();\">");
 out.println("                    <input type=submit value=GO name=\"Search\">");
 out.println("                    <br>");
 out.print("                    &nbsp;&nbsp;<a href=\"");
 out.print(advancedsearch);
 out.println("\" class=\"content\">advanced search</a></td>");
 out.println("                </form><script TYPE=\"text/javascript\"  language=\"JavaScript\">getfocus();</script>");
 out.println("              </tr>");
 out.println("              </tbody> ");
 out.println("            </table>");
 out.println("          </td>");
 out.println("        </tr>");
 out.println("        <tr> ");
 out.println("          <td><img height=5 ");
 out.println("            src=\"/images/modern/px.gif\"width=1></td>");
 out.println("        </tr>");
 out.println("        <tr> ");
 out.println("          <td bgcolor=#000000><img height=1 ");
 out.println("            src=\"/images/modern/px.gif\"width=1></td>");
 out.println("        </tr>");
 out.println("        <tr> ");
 out.println("          <td class=\"size3\" height=16>&nbsp;&nbsp;<span class=\"contentbold\">TOOLS</span></td>");
 out.println("        </tr>");
 // The Site Index row sits inside an HTML comment, so it is sent but not rendered. The Newsletters
 // row below is handled the same way.
 out.println("<!--");
 out.println("        <tr> ");
 out.println("          <td>&nbsp;&nbsp;&nbsp;<span class=\"size3\"><a class=\"sansblacknoline\" href=\"foo\">Site Index</a></span></td>");
 out.println("        </tr>");
 out.println("-->");
 out.println("        <tr><td><img height=1 src=\"/images/modern/px.gif\"width=1></td></tr>");
 out.println("<!--");
 out.println("        <tr> ");
 out.println("          <td class=\"size3\">&nbsp;&nbsp;&nbsp;<a class=\"sansblacknoline\" href=\"bar\">Newsletters</a></td>");
 out.println("        </tr>");
 out.print("-->");
 }

/**
 * A link row followed by a 2px spacer row. The collector, project setup and server setup methods
 * use the same two-row shape with their own fixed labels.
 */
public void writeNewArticle(PrintWriter out, String addentry) {

 out.println();
 out.println("        <tr>");
 out.print("	  <td class=\"size3\">&nbsp;&nbsp;&nbsp;<a class=\"sansblacknoline\" href=\"");
 out.print(addentry);
 out.println("\">Add New Article</a></td>");
 out.println("        </tr>");
 out.print("        <tr><td><img height=2 src=\"/images/modern/px.gif\"width=1></td></tr>");
 }

public void writeCollector(PrintWriter out, String collectorlink) {

 out.println();
 out.println("        <tr> ");
 out.print("          <td class=\"size3\">&nbsp;&nbsp;&nbsp;<a class=\"sansblacknoline\" href=\"");
 out.print(collectorlink);
 out.println("\">Collector</a></td>");
 out.println("        </tr>");
 out.print("        <tr><td><img height=2 src=\"/images/modern/px.gif\"width=1></td></tr>");
 }

public void writeProjectSetup(PrintWriter out, String setuplink) {

 out.println();
 out.println("        <tr> ");
 out.print("          <td class=\"size3\">&nbsp;&nbsp;&nbsp;<a class=\"sansblacknoline\" href=\"");
 out.print(setuplink);
 out.println("\">Project Setup</a></td>");
 out.println("        </tr>");
 out.print("        <tr><td><img height=2 src=\"/images/modern/px.gif\"width=1></td></tr>");
 }

public void writeServerSetup(PrintWriter out, String setuplink) {

 out.println();
 out.println("        <tr> ");
 out.print("          <td class=\"size3\">&nbsp;&nbsp;&nbsp;<a class=\"sansblacknoline\" href=\"");
 out.print(setuplink);
 out.println("\">Server Setup</a></td>");
 out.println("        </tr>");
 out.print("        <tr><td><img height=2 src=\"/images/modern/px.gif\"width=1></td></tr>");
 }

/**
 * A single 4px spacer row between the tool links and the account rows.
 */
public void writeExtraSpace(PrintWriter out) {

 out.println();
 out.print("        <tr><td><img height=4 src=\"/images/modern/px.gif\"width=1></td></tr>");
 }

/**
 * userhtt appears in parentheses after the label, so a value of x gives My Account (x). No spacer
 * follows this row because writeAccountTools starts with one.
 */
public void writeAccountInfo(PrintWriter out, String userprefs, String userhtt) {

 out.println();
 out.println("        <tr> ");
 out.print("          <td class=\"size3\">&nbsp;&nbsp;&nbsp;<a class=\"sansblacknoline\" href=\"");
 out.print(userprefs);
 out.print("\">My Account (");
 out.print(userhtt);
 out.println(")</a></td>");
 out.print("        </tr>");
 }

/**
 * Logout link with caller-supplied text, then a 6px gap and a 1px black rule that end the
 * navigation list.
 */
public void writeAccountTools(PrintWriter out, String logout, String logoutmsg) {

 out.println();
 out.println("        <tr><td><img height=2 src=\"/images/modern/px.gif\"width=1></td></tr>");
 out.println("        <tr> ");
 out.print("          <td class=\"size3\">&nbsp;&nbsp;&nbsp;<a class=\"sansblacknoline\" href=\"");
 out.print(logout);
 out.print("\">");
 out.print(logoutmsg);
 out.println("</a></td>");
 out.println("        </tr>");
 out.println("        <tr><td><img height=6 src=\"/images/modern/px.gif\"width=1></td></tr>");
 out.println("        <tr> ");
 out.println("          <td bgcolor=#000000><img height=1 src=\"/images/modern/px.gif\"width=1></td>");
 out.print("        </tr>");
 }

/**
 * Prints the empty string, so it adds nothing to the page while keeping its place in the call
 * order.
 */
public void writeNewsfeedLinks(PrintWriter out) {

 out.print("");
 }

/**
 * Closes the tbody and table opened by writeReplacedByLeftSideSDL.
 */
public void writeEndReplacedByLeftSideSDL(PrintWriter out) {

 out.println();
 out.println("        </tbody> ");
 out.print("      </table>");
 }

/**
 * Closes the left column cell, adds the 2px black separator and the 15px gap column, and opens the
 * main content cell. A 430px-wide spacer image keeps that column at least 430px wide. The two
 * spans opened at the end hold the breadcrumb until writeAfterSectionLocator closes them.
 */
public void writeAfterLeftSideSDL(PrintWriter out) {

 out.println("      ");
 out.println("    </TD>");
 out.println("    <TD bgColor=#000000 width=\"2\"><IMG height=1 ");
 out.println("      src=\"/images/modern/px.gif\" width=1></TD>");
 out.println("    <TD width=\"15\"><IMG height=1 src=\"/images/modern/px.gif\" width=1></TD>");
 out.print("    <TD  vAlign=top width=\"100%\"><IMG height=10 src=\"/images/modern/px.gif\" width=430><BR><span class=\"size2\"> <span class=\"sansblacknoline\">");
 }

/**
 * Fixed breadcrumb with links to foo; it takes no parameters.
 */
public void writeSectionLocator(PrintWriter out) {

 out.print("      <A href=\"foo\">Home</A>&nbsp;&gt; <A href=\"foo\">Money & Markets</A>&nbsp;&gt; Article");
 }

/**
 * Closes the two spans opened at the end of writeAfterLeftSideSDL.
 */
public void writeAfterSectionLocator(PrintWriter out) {

 out.print("</span></span>");
 }

/**
 * A horizontal rule with blank lines on both sides. The final empty print adds nothing.
 */
public void writeEntryCommentSeperator(PrintWriter out) {

 out.println();
 out.println("<hr>");
 out.println();
 out.print("");
 }

/**
 * Count link for one item. For example, num 3 reads 3 comments on this item.
 */
public void writeCommentNumOnly(PrintWriter out, String link, String num) {

 out.println();
 out.print("<span class=\"size2\"><a href=\"");
 out.print(link);
 out.print("\">");
 out.print(num);
 out.print(" comments on this item.</a></span>");
 }

/**
 * Entry-wide count in a one-cell white table. For example, num 5 reads 5 comments on entire entry.
 */
public void writeEntryCommentNumOnly(PrintWriter out, String link, String num) {

 out.println();
 out.print("<table><tr><td bgcolor=\"#ffffff\"><a href=\"");
 out.print(link);
 out.print("\">");
 out.print(num);
 out.println(" comments on entire entry.</a></td></tr></table>");
 out.println();
 out.print("");
 }

/**
 * Opens a blockquote and a table with a grey background and 1px cell spacing. The grey shows
 * between the white cells as thin lines. writeEndCommentBox closes both.
 */
public void writeBeginCommentBox(PrintWriter out) {

 out.println();
 out.println("<blockquote class=\"commentbox\">");
 out.print("<table border=\"0\" width=\"90%\" bgcolor=\"#aaaaaa\" cellpadding=\"3\" cellspacing=\"1\">");
 }

/**
 * Prints nothing; writeEndCommentSection is its equally empty partner.
 */
public void writeBeginCommentSection(PrintWriter out) {

 out.print("");
 }

/**
 * Opens one comment row, which writeEndCommentRow closes.
 */
public void writeBeginCommentRow(PrintWriter out) {

 out.println();
 out.print("<tr>");
 }

/**
 * Opens the comment cell and an outer size35 span, which stay open for
 * writeAfterCommentsOnComment. The byline reads [author  date time], with two spaces after the
 * author, and links to link.
 */
public void writeCommentContentCell(PrintWriter out, String content, String link, String author, String date, String time) {

 out.print("<td bgcolor=\"white\"><span class=\"size35\"><span class=\"content\">");
 out.print(content);
 out.print("&nbsp;</span><a href=\"");
 out.print(link);
 out.print("\"><span class=\"size3\"><span class=\"contentgrey\">[<i>");
 out.print(author);
 out.print("  ");
 out.print(date);
 out.print(" ");
 out.print(time);
 out.print("</i>]</span></span></a>");
 }

/**
 * Optional link inside the still-open comment cell. commentsOnComment is the link text, after two
 * non-breaking spaces.
 */
public void writeCommentsOnComment(PrintWriter out, String link, String commentsOnComment) {

 out.print("<a href=\"");
 out.print(link);
 out.print("\"><span class=\"contentgrey\">&nbsp;&nbsp;");
 out.print(commentsOnComment);
 out.print("</span></a>");
 }

/**
 * Closes the size35 span and the cell opened by writeCommentContentCell. It must follow that
 * method whether or not writeCommentsOnComment ran.
 */
public void writeAfterCommentsOnComment(PrintWriter out) {

 out.print("</span></td>");
 }

/**
 * rowspan is printed inside quotes as the cell's rowspan. A value of 2, for example, lets one
 * 100px label cell sit beside two comment rows.
 */
public void writeCommentLabelCell(PrintWriter out, String rowspan, String labelname) {

 out.print("<td rowspan=\"");
 out.print(rowspan);
 out.print("\" width=\"100\" bgcolor=\"#ffffff\" valign=\"top\"><span class=\"size3\"><span class=\"contentgrey\">&nbsp;");
 out.print(labelname);
 out.print("</span></span></td>");
 }

public void writeEndCommentRow(PrintWriter out) {

 out.println();
 out.print("</tr>");
 }

public void writeEndCommentSection(PrintWriter out) {

 out.print("");
 }

/**
 * Closes the table and blockquote opened by writeBeginCommentBox.
 */
public void writeEndCommentBox(PrintWriter out) {

 out.println();
 out.println("</table>");
 out.print("</blockquote>");
 }

/**
 * Closes two nested levels of cell, row and table that the comment methods here do not open.
 */
public void writeAfterEntryComments(PrintWriter out) {

 out.println();
 out.print("</td></tr></table></td></tr></table>");
 }

/**
 * Quotes part of an entry: the content, then a grey citation linked to link. For example, id 12
 * and title N give [quoted from 12: N].
 */
public void writeQuoteEntry(PrintWriter out, String content, String link, String id, String title) {

 out.println();
 out.print("<blockquote class=\"commentquote\"><span class=\"size35\"><span class=\"content\">");
 out.print(content);
 out.println("</span></span><br><span class=\"contentgrey\"><span class=\"size3\">");
 out.print("[quoted from <a href=\"");
 out.print(link);
 out.print("\">");
 out.print(id);
 out.print(": ");
 out.print(title);
 out.println("</a>]</span></span>");
 out.print("</blockquote>");
 }

/**
 * Quotes a whole entry. The linked id: title heading comes first in size4, then the content in
 * size35.
 */
public void writeQuoteEntireEntry(PrintWriter out, String link, String id, String title, String content) {

 out.println();
 out.print("<blockquote class=\"commentquote\"><span class=\"content\"><span class=\"size4\"><a href=\"");
 out.print(link);
 out.print("\">");
 out.print(id);
 out.print(": ");
 out.print(title);
 out.print("</a><br></span><span class=\"size35\">");
 out.print(content);
 out.println("</span></span>");
 out.print("</blockquote>");
 }

/**
 * Older quote layout with no content spans. The citation joins id and itemnum with a dot, so id 12
 * and itemnum 3 give 12.3: title.
 */
public void writeQuoteEntryOld(PrintWriter out, String content, String link, String id, String itemnum, String title) {

 out.println();
 out.print("<blockquote class=\"commentquote\">");
 out.print(content);
 out.print("<br><span class=\"size3\">[quoted from <a href=\"");
 out.print(link);
 out.print("\">");
 out.print(id);
 out.print(".");
 out.print(itemnum);
 out.print(": ");
 out.print(title);
 out.println("</a>]</span>");
 out.print("</blockquote>");
 }

/**
 * Older whole-entry quote, in italics, using the same id.itemnum form. It also prints the end
 * marker that pairs with the start marker display prints before the comment fragments.
 */
public void writeQuoteEntireEntryOld(PrintWriter out, String link, String id, String itemnum, String title, String content) {

 out.println();
 out.println("<blockquote class=\"commentquote\">");
 out.print("<i><a href=\"");
 out.print(link);
 out.print("\">");
 out.print(id);
 out.print(".");
 out.print(itemnum);
 out.print(": ");
 out.print(title);
 out.print("</a><br>");
 out.print(content);
 out.println("</i>");
 out.println("</blockquote>");
 out.println("<!--end markup added by jsample -->");
 out.println();
 out.print("");
 }

/**
 * Opens the fm form, which posts to collectorFormAction_ in the window named by collectorwindow.
 * The hidden action is fixed to CollectAdd, curentry and curitem start empty, and form is
 * modernbody. The form stays open until writeBeginFooter, so entry ids printed in between are
 * submitted with it.
 */
public void writeBeginContentArea(PrintWriter out, String collectorwindow) {

 out.println();
 out.print("<form name=fm method=\"post\" target=\"");
 out.print(collectorwindow);
 out.print("\" action=\"");
 out.print(collectorFormAction_);
 out.println("\">");
 out.println("<input type=\"hidden\" name=\"action\" value=\"CollectAdd\">");
 out.println("<input type=\"hidden\" name=\"curentry\" value=\"\">");
 out.println("<input type=\"hidden\" name=\"curitem\" value=\"\">");
 out.print("<input type=\"hidden\" name=\"form\" value=\"modernbody\">");
 }

/**
 * Opens the entry paragraph. oncontextmenu is printed bare inside the P tag, so it must be a whole
 * attribute or empty. The hidden entryid holds tractionid inside the fm form. The byline's size2
 * span stays open for writeAfterBeginEntry.
 */
public void writeBeginEntry(PrintWriter out, String oncontextmenu, String tractionid, String titlelink, String title, String authorlink, String author, String date, String time) {

 out.println();
 out.print("      <P ");
 out.print(oncontextmenu);
 out.print("><input type=\"hidden\" name=\"entryid\" value=\"");
 out.print(tractionid);
 out.print("\"><SPAN class=\"size6 contentbold\"><SPAN class=\"size6\"><a href=\"");
 out.print(titlelink);
 out.print("\" class=\"contentbold\">");
 out.print(title);
 out.println("</a></SPAN></SPAN><BR>");
 out.print("       <span class=\"size2\"> <span class=\"contentitalic\">Posted by <a href=\"");
 out.print(authorlink);
 out.print("\">");
 out.print(author);
 out.println("</a></span><BR>");
 out.print("        <span class=\"contentgrey\">");
 out.print(date);
 out.print(" ");
 out.print(time);
 out.print("</span>");
 }

/**
 * Closes the byline span and draws a 100px rule. It then opens the content table cell with content
 * and size4 spans, all closed by writeAfterItems.
 */
public void writeAfterBeginEntry(PrintWriter out) {

 out.println();
 out.println("        <BR>");
 out.println("        <BR></span>");
 out.println("      <HR align=left noShade SIZE=1 width=100>");
 out.println("      <BR>");
 out.println("      <table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
 out.println("        <tbody> ");
 out.println("        <tr> ");
 out.println("          <td>");
 out.print("            <span class=\"content\"><span class=\"size4\">");
 }

/**
 * One item paragraph. oncontextmenu follows the same bare-attribute rule as in writeBeginEntry,
 * and itemtext is printed raw, so it may carry markup.
 */
public void writeContentItem(PrintWriter out, String oncontextmenu, String itemtext) {

 out.println();
 out.print("	    <P ");
 out.print(oncontextmenu);
 out.print(">");
 out.print(itemtext);
 out.print("");
 }

/**
 * Small grey marker after the item text. A literal 0 is printed right before marker, so a marker
 * of 7 shows as 07.
 */
public void writeItemMarker(PrintWriter out, String marker) {

 out.print("<span class=\"size1\"><span class=\"sansgreynoline\">&nbsp;&nbsp;0");
 out.print(marker);
 out.print("</span></span>");
 }

/**
 * Prints nothing; it only marks the end of an item in the call order.
 */
public void writeEndContentItem(PrintWriter out) {

 out.print("");
 }

/**
 * Closes the content spans, cell, row, tbody and table opened by writeAfterBeginEntry, then adds a
 * br.
 */
public void writeAfterItems(PrintWriter out) {

 out.println();
 out.println("            </span></span></span>");
 out.println("          ");
 out.println("              <!------ Content end ------>");
 out.println("          </td>");
 out.println("        </tr>");
 out.println("        </tbody>");
 out.println("      </table>");
 out.print("      <br>");
 }

/**
 * Opens an outer full-width table and cell and prints the ATTACHMENTS caption table with a 5px
 * spacer. It then opens the inner row table, with 2px spacing and 4px padding, that the rows go
 * into. writeEndAttachments closes the inner and outer tables.
 */
public void writeBeginAttachments(PrintWriter out) {

 out.println();
 out.println("      <table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
 out.println("        <tbody> ");
 out.println("        <tr> ");
 out.println("          <td> ");
 out.println("            <p>");
 out.println("            <table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
 out.println("              <tbody> ");
 out.println("              <tr> ");
 out.println("                <TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;ATTACHMENTS</span></span></span></td>");
 out.println("              </tr>");
 out.println("              <tr> ");
 out.println("                <td><img height=5 src=\"/images/modern/px.gif\"width=1></td>");
 out.println("              </tr>");
 out.println("              </tbody>");
 out.println("            </table>");
 out.print("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
 }

/**
 * Opens one attachment row, which writeEndAttachmentRow closes.
 */
public void writeBeginAttachmentRow(PrintWriter out) {

 out.println();
 out.print("    <tr> ");
 }

/**
 * Icon cell linking to attachurl. width and height are printed bare, like the logo sizes, so each
 * carries its attribute name, for example width=16.
 */
public void writeAttachmentIcon(PrintWriter out, String attachurl, String attachicon, String width, String height) {

 out.print("            <td valign=\"top\" align=\"right\" width=\"10\"><span class=\"size3\"><a href=\"");
 out.print(attachurl);
 out.print("\"><img src=\"");
 out.print(attachicon);
 out.print("\" align=\"top\" ");
 out.print(width);
 out.print(" ");
 out.print(height);
 out.print(" alt=\"\" border=\"0\" hspace=\"2\"></a></span></td>");
 }

/**
 * A cell holding only an 18px-wide spacer image, for rows that have no icon.
 */
public void writeNoAttachmentIcon(PrintWriter out) {

 out.print("            <td valign=\"top\" align=\"right\" width=\"18\"><span class=\"size3\"><img src=\"/images/modern/px.gif\" width=\"18\" height=\"1\"></span></td>");
 }

/**
 * Opens the name cell, a size3 span and the link. For example, attachnum 2 prints 2. before the
 * link. writeAttachmentFilename closes the link, and writeEndAttachmentRow closes the span and
 * cell.
 */
public void writeAfterAttachmentIcon(PrintWriter out, String attachnum, String attachurl) {

 out.println();
 out.print("      <td class=\"contentgrey\"><span class=\"size3\">");
 out.print(attachnum);
 out.print(". <a href=\"");
 out.print(attachurl);
 out.print("\">");
 }

/**
 * This overload takes no values and prints nothing.
 */
public void writeAttachmentIcon(PrintWriter out) {

 }

/**
 * Filename as the link text, then the closing link tag and two non-breaking spaces.
 */
public void writeAttachmentFilename(PrintWriter out, String fname) {

 out.print(fname);
 out.print("</a>&nbsp;&nbsp;");
 }

/**
 * Size in parentheses, so 12 KB becomes (12 KB).
 */
public void writeAttachmentSize(PrintWriter out, String attachsize) {

 out.print("(");
 out.print(attachsize);
 out.print(")");
 }

/**
 * Description on its own line under the filename.
 */
public void writeAttachmentDesc(PrintWriter out, String desc) {

 out.print("<br>");
 out.print(desc);
 }

/**
 * Closes the span and cell from writeAfterAttachmentIcon and the row from writeBeginAttachmentRow.
 */
public void writeEndAttachmentRow(PrintWriter out) {

 out.println("</span></td>");
 out.print("    </tr>");
 }

/**
 * Closes the inner row table, then the outer cell, row, tbody and table from
 * writeBeginAttachments.
 */
public void writeEndAttachments(PrintWriter out) {

 out.println();
 out.println("        </table>");
 out.println("          </td>");
 out.println("        </tr>");
 out.println("        </tbody>");
 out.println("      </table>");
 out.print("      <BR>");
 }

/**
 * Same frame as writeBeginAttachments, except that the EMAILED THESE ENTRIES caption is a link to
 * emailedlink.
 */
public void writeEmailedEntries(PrintWriter out, String emailedlink) {

 out.println();
 out.println("      <table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
 out.println("        <tbody> ");
 out.println("        <tr> ");
 out.println("          <td> ");
 out.println("            <p>");
 out.println("            <table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
 out.println("              <tbody> ");
 out.println("              <tr> ");
 out.print("                <TD class=colorboxrow height=18><a href=\"");
 out.print(emailedlink);
 out.println("\" class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;EMAILED&nbsp;THESE&nbsp;ENTRIES</span></span></a></td>");
 out.println("              </tr>");
 out.println("              <tr> ");
 out.println("                <td><img height=5 src=\"/images/modern/px.gif\"width=1></td>");
 out.println("              </tr>");
 out.println("              </tbody>");
 out.println("            </table>");
 out.print("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
 }

/**
 * One emailed entry: an 18px spacer cell, then a 99% cell with the title link, a grey id and date
 * line, and the author byline. For example, tractionid 42 with date D and time T gives 42: D T.
 */
public void writeEmailedRow(PrintWriter out, String entryurl, String entrytitle, String tractionid, String entrydate, String entrytime, String authorlink, String author) {

 out.println();
 out.println("          <tr> ");
 out.println("            <td valign=\"top\" align=\"right\" width=\"18\"><img src=\"/images/modern/px.gif\" width=\"18\" height=\"1\"></td>");
 out.print("            <td width=\"99%\"><span class=\"size4\"><a href=\"");
 out.print(entryurl);
 out.print("\" class=\"contentbold\">");
 out.print(entrytitle);
 out.println("</a></span><br>");
 out.print("              <span class=\"size3\"><span class=\"contentgrey\">");
 out.print(tractionid);
 out.print(": ");
 out.print(entrydate);
 out.print("&nbsp;");
 out.print(entrytime);
 out.println("<br>");
 out.print("              Posted by <a href=\"");
 out.print(authorlink);
 out.print("\">");
 out.print(author);
 out.println("</a></span></span> ");
 out.println("            </td>");
 out.print("          </tr>");
 }

/**
 * Closes the emailed-entries inner table and outer frame, then adds a BR.
 */
public void writeAfterEmailedRows(PrintWriter out) {

 out.println();
 out.println("        </table>");
 out.println("          </td>");
 out.println("        </tr>");
 out.println("        </tbody>");
 out.println("      </table>");
 out.print("      <BR>");
 }

/**
 * Same frame as writeBeginAttachments with the caption PUBLICATION DATES.
 */
public void writeBeginEffectivities(PrintWriter out) {

 out.println();
 out.println("      <table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
 out.println("        <tbody> ");
 out.println("        <tr> ");
 out.println("          <td> ");
 out.println("            <p>");
 out.println("            <table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
 out.println("              <tbody> ");
 out.println("              <tr> ");
 out.println("                <TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;PUBLICATION DATES</span></span></span></td>");
 out.println("              </tr>");
 out.println("              <tr> ");
 out.println("                <td><img height=5 src=\"/images/modern/px.gif\"width=1></td>");
 out.println("              </tr>");
 out.println("              </tbody>");
 out.println("            </table>");
 out.print("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
 }

/**
 * Two cells: the project link and its date range. The range cell takes 99% of the width, so the
 * project cell shrinks to fit its link.
 */
public void writeEffectivityRow(PrintWriter out, String projurl, String project, String daterange) {

 out.println();
 out.println("    <tr> ");
 out.print("	  <td class=\"contentgrey\"><span class=\"size3\"><a href=\"");
 out.print(projurl);
 out.print("\">");
 out.print(project);
 out.println("</a></span></td>");
 out.print("	  <td class=\"contentgrey\" width=\"99%\"><span class=\"size3\">");
 out.print(daterange);
 out.println("</span></td>");
 out.print("    </tr>");
 }

/**
 * Closes the publication dates inner table and outer frame.
 */
public void writeEndEffectivities(PrintWriter out) {

 out.println();
 out.println("        </table>");
 out.println("          </td>");
 out.println("        </tr>");
 out.println("        </tbody>");
 out.println("      </table>");
 out.print("      <br>");
 }

/**
 * A 3px spacer and an empty paragraph between the detail blocks and the chunk navigation.
 */
public void writeAfterAttachments(PrintWriter out) {

 out.println();
 out.print("      <IMG height=3 src=\"/images/modern/px.gif\" width=1><BR><p></P>");
 }

/**
 * Opens a centered paragraph and two spans that writeEndChunkNav closes. Every chunk link prints
 * inside them.
 */
public void writeBeginChunkNav(PrintWriter out) {

 out.println();
 out.print("<p align=\"center\"><span class=\"size3\"><span class=\"sansblacknoline\">");
 }

/**
 * Bold &lt;PREV link with no separator of its own.
 */
public void writePrevChunk(PrintWriter out, String prevlink) {

 out.print("<b><a href=\"");
 out.print(prevlink);
 out.print("\"> &lt;PREV</a></b>");
 }

public void writeBetweenChunks(PrintWriter out) {

 out.print(" | ");
 }

/**
 * Linked page label. For example, count 2 gives Page 2, joined by a non-breaking space so the
 * label does not wrap.
 */
public void writePageChunk(PrintWriter out, String pagelink, String count) {

 out.print("<a href=\"");
 out.print(pagelink);
 out.print("\">Page&nbsp;");
 out.print(count);
 out.print("</a>");
 }

/**
 * The current page as plain text, with the same Page label as writePageChunk but no link.
 */
public void writeCurrentChunk(PrintWriter out, String count) {

 out.print("Page&nbsp;");
 out.print(count);
 out.print("");
 }

/**
 * Bold NEXT&gt; link with no separator of its own.
 */
public void writeNextChunk(PrintWriter out, String nextlink) {

 out.print("<b><a href=\"");
 out.print(nextlink);
 out.print("\">NEXT&gt;</a></b>");
 }

/**
 * Closes the spans and paragraph opened by writeBeginChunkNav.
 */
public void writeEndChunkNav(PrintWriter out) {

 out.print("</span></span></p>");
 }

/**
 * Hidden entryid input. It must come before writeBeginFooter so it lies inside the fm form.
 */
public void writeHiddenEntryID(PrintWriter out, String entryid) {

 out.println();
 out.print("<input type=\"hidden\" name=\"entryid\" value=\"");
 out.print(entryid);
 out.print("\">");
 }

/**
 * Closes fm, then prints a separate urloverride form that posts to formaction_ in the top window
 * with an empty urloverride field. It closes the content cell and adds the 12px gap and 10px black
 * columns. It then opens the 160px right column with an inner table whose first row splits it into
 * 5 + 155 pixels. That table stays open until writeAfterSidebarPortlets.
 */
public void writeBeginFooter(PrintWriter out) {

 out.println();
 out.println("</form>");
 out.print("<form name=\"urloverride\" method=\"post\" action=\"");
 out.print(formaction_);
 out.println("\" target=\"_top\"><input type=\"hidden\" name=\"urloverride\" value=\"\"></form>");
 out.println("    </TD>");
 out.println("    <TD width=\"12\"><IMG height=1 src=\"/images/modern/px.gif\" width=1></TD>");
 out.println("    <TD bgColor=#000000 width=\"10\"><IMG height=1 ");
 out.println("      src=\"/images/modern/px.gif\" width=1></TD>");
 out.println("    <TD vAlign=top width=\"160\"> ");
 out.println("      <table border=0 cellpadding=0 cellspacing=0 width=160>");
 out.println("        <tbody> ");
 out.println("        <tr> ");
 out.println("          <td><img height=20 ");
 out.println("            src=\"/images/modern/px.gif\"width=5></td>");
 out.println("          <td><img height=1 ");
 out.println("            src=\"/images/modern/px.gif\"width=155></td>");
 out.print("        </tr>");
 }

/**
 * Opens a row with a 5px spacer cell and a content cell holding a black rule and an open size3
 * span. The tool link methods print into that span, and writeAfterLinks closes it.
 */
public void writeRightColumnOptions(PrintWriter out) {

 out.println();
 out.println("        <tr> ");
 out.println("          <td><img height=20 ");
 out.println("            src=\"/images/modern/px.gif\"width=5></td>");
 out.println("          <td>");
 out.println("                  <hr color=#000000 noShade size=1 width=\"100%\">");
 out.print("                  <span class=\"size3\">");
 }

/**
 * Each tool link ends with br, so the links stack one per line in whatever order they are called.
 */
public void writeNewArticleLink(PrintWriter out, String newlink) {

 out.print("<a class=sansblacknoline href=\"");
 out.print(newlink);
 out.print("\">Add New Article</a><br>");
 }

public void writePrinterLink(PrintWriter out, String printerlink) {

 out.print("<a class=sansblacknoline href=\"");
 out.print(printerlink);
 out.print("\">Printer-friendly version</a><br>");
 }

/**
 * The onClick handler returns the result of nav(this.href). The browser follows href only when
 * that call does not return false.
 */
public void writeEmailLink(PrintWriter out, String sendlink) {

 out.print("<a class=sansblacknoline onClick=\"return nav(this.href)\" href=\"");
 out.print(sendlink);
 out.println("\">Email Article</a><br>");
 out.print("");
 }

/**
 * A javascript: link that calls setItem(item), then processAction with entry, Comment, _top, url
 * and props in fixed argument positions. The values sit inside single quotes within a
 * double-quoted attribute, so a ' or " in them ends the string or attribute early.
 */
public void writeAddComment(PrintWriter out, String item, String url, String props) {

 out.print("<a class=sansblacknoline href=\"javascript:setItem('");
 out.print(item);
 out.print("'); processAction('entry','Comment','_top','','");
 out.print(url);
 out.print("','','");
 out.print(props);
 out.print("')\">Add Comment</a><br>");
 }

/**
 * The link text reads showcomments (comnum). For example, Show and 4 give Show (4).
 */
public void writeCommentLink(PrintWriter out, String comlink, String showcomments, String comnum) {

 out.print("<a class=sansblacknoline href=\"");
 out.print(comlink);
 out.print("\">");
 out.print(showcomments);
 out.print(" (");
 out.print(comnum);
 out.print(")</a><br>");
 }

/**
 * Calls collectNewspage(). Its link text is the same as writeCollectAllLink, which calls
 * collectPage() instead.
 */
public void writeCollectNewspageLink(PrintWriter out) {

 out.print("<a class=sansblacknoline href=\"javascript:collectNewspage()\">Collect All Articles</a><br>");
 }

public void writeCollectAllLink(PrintWriter out) {

 out.print("<a class=sansblacknoline href=\"javascript:collectPage()\">Collect All Articles</a><br>");
 }

/**
 * Same collectPage() call as writeCollectAllLink, labelled Collect Article.
 */
public void writeCollectArticle(PrintWriter out) {

 out.print("<a class=sansblacknoline href=\"javascript:collectPage()\">Collect Article</a><br>");
 }

public void writeEditArticle(PrintWriter out, String edit) {

 out.print("<a class=sansblacknoline href=\"");
 out.print(edit);
 out.print("\">Edit Article</a><br>");
 }

public void writeReclassifyArticle(PrintWriter out, String reclassify) {

 out.print("<a class=sansblacknoline href=\"");
 out.print(reclassify);
 out.print("\">Reclassify Article</a><br>");
 }

/**
 * Uses the same nav onClick guard as writeEmailLink, with the link text Reclassify Articles.
 */
public void writeReclassifyArticles(PrintWriter out, String reclassify) {

 out.print("<a class=sansblacknoline onClick=\"return nav(this.href)\" href=\"");
 out.print(reclassify);
 out.print("\">Reclassify Articles</a><br>");
 }

/**
 * Tool link with no item. processAction receives view and action, then winodwUrl and
 * windowFeatures in the same positions writeAddComment uses, and displayName is the link text.
 */
public void writeGenericViewTool(PrintWriter out, String action, String winodwUrl, String windowFeatures, String displayName) {

 out.print("<a class=sansblacknoline href=\"javascript:processAction('view','");
 out.print(action);
 out.print("','_top','','");
 out.print(winodwUrl);
 out.print("','','");
 out.print(windowFeatures);
 out.print("')\">");
 out.print(displayName);
 out.print("</a><br>");
 }

/**
 * Like writeGenericViewTool, but it calls setItem(item) first and passes entry as the first
 * processAction argument.
 */
public void writeGenericEntryTool(PrintWriter out, String item, String action, String windowUrl, String windowFeatures, String displayName) {

 out.print("<a class=sansblacknoline href=\"javascript:setItem('");
 out.print(item);
 out.print("'); processAction('entry','");
 out.print(action);
 out.print("','_top','','");
 out.print(windowUrl);
 out.print("','','");
 out.print(windowFeatures);
 out.print("')\">");
 out.print(displayName);
 out.println("</a><br>");
 out.print("");
 }

/**
 * Closes the span opened by writeRightColumnOptions, draws the lower rule, and closes the cell and
 * row. The Write the editor link inside the HTML comment is not rendered.
 */
public void writeAfterLinks(PrintWriter out) {

 out.println();
 out.println("<!--                  <a class=sansblacknolinehref=\"#\">Write the editor</a><br>  -->");
 out.println("                  </span>");
 out.println("                  <hr color=#000000 noShade size=1 width=\"100%\">");
 out.println("           </td>");
 out.print("        </tr>");
 }

/**
 * Prints nothing; it only keeps its place in the call order.
 */
public void writeAfterRightColumnOptions(PrintWriter out) {

 out.print("");
 }

/**
 * Opens a right-column row with a 1px spacer cell and a content cell. Inside, it opens a header
 * table whose first row stays open for one of the portlet title methods.
 */
public void writeBeginSidebarPortlet(PrintWriter out) {

 out.println();
 out.println("        <tr> ");
 out.println("          <td><img height=1 ");
 out.println("            src=\"/images/modern/px.gif\"width=1></td>");
 out.println("          <td><br>");
 out.println("            <table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
 out.println("              <tbody> ");
 out.print("              <tr> ");
 }

/**
 * Prints only the title cell. It leaves the header row and table open.
 */
public void writePortletTitleNoLink(PrintWriter out, String portlettitle) {

 out.print("<TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;");
 out.print(portlettitle);
 out.print("</span></span></span></TD>");
 }

/**
 * Prints the linked title cell, then closes the row, adds a 5px spacer row and closes the header
 * table. Rows printed next therefore land in the portlet's content cell.
 */
public void writePortletTitleWithLink(PrintWriter out, String portletlink, String portlettitle) {

 out.print("<TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;<a href=\"");
 out.print(portletlink);
 out.print("\"><span class=\"colorboxtext\">");
 out.print(portlettitle);
 out.println("</span></a></span></span></span></TD>");
 out.println("              </tr>");
 out.println("              <tr> ");
 out.println("                <td><img height=5 ");
 out.println("                  src=\"/images/modern/px.gif\"width=1></td>");
 out.println("              </tr>");
 out.println("              </tbody>");
 out.print("            </table>");
 }

/**
 * Prints nothing.
 */
public void writeBeforePortletContent(PrintWriter out) {

 out.print("");
 }

/**
 * Bullet, title link and date, with two br after the date to space entries apart.
 */
public void writeRecentEntryRow(PrintWriter out, String titlelink, String title, String entrydate) {

 out.print("<span class=\"size3\">&#8226; <A class=content href=\"");
 out.print(titlelink);
 out.print("\">");
 out.print(title);
 out.print("</A></span><span class=\"size2\">&nbsp;<span class=\"sansgreynoline\">");
 out.print(entrydate);
 out.print("<br><br></span></span>");
 }

/**
 * Closes the content cell and row opened by writeBeginSidebarPortlet.
 */
public void writeAfterPortletContent(PrintWriter out) {

 out.println();
 out.println("          </td>");
 out.print("        </tr>");
 }

/**
 * An 8px row spanning both right-column cells, the spacer and the content, to separate portlets.
 */
public void writeExtraSpaceBetweenPortlets(PrintWriter out) {

 out.println();
 out.println("        <tr> ");
 out.println("          <td height=\"8\" colspan=\"2\"><img height=\"8\" src=\"/images/modern/px.gif\"width=1></td>");
 out.print("        </tr>");
 }

/**
 * Opens a portlet row and prints the RELATED TOPICS header table, which it closes itself. Topic
 * rows then go into the still-open content cell.
 */
public void writeBeginRelatedTopics(PrintWriter out) {

 out.println();
 out.println("        <tr> ");
 out.println("          <td><img height=1 src=\"/images/modern/px.gif\"width=1></td>");
 out.println("          <td>");
 out.println("            <table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
 out.println("              <tbody> ");
 out.println("              <tr> ");
 out.println("                <TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;RELATED TOPICS</span></span></span></td>");
 out.println("              </tr>");
 out.println("              <tr> ");
 out.println("                <td><img height=5 src=\"/images/modern/px.gif\"width=1></td>");
 out.println("              </tr>");
 out.println("              </tbody>");
 out.print("            </table>");
 }

/**
 * One bullet topic link per call. It starts with a newline, so each row begins on its own source
 * line.
 */
public void writeTopicRow(PrintWriter out, String topiclink, String topicname) {

 out.println();
 out.print("            <span class=\"size4\">&#8226; <A class=content href=\"");
 out.print(topiclink);
 out.print("\">");
 out.print(topicname);
 out.print("</A></span><BR> ");
 }

/**
 * Ends the last topic line with br and closes the cell and row from writeBeginRelatedTopics.
 */
public void writeEndRelatedTopics(PrintWriter out) {

 out.println("<br>");
 out.println("	  </td>");
 out.print("        </tr> ");
 }

/**
 * The header link reads relatedtype (count), so Articles and 9 give Articles (9). The header table
 * closes here, and the content cell stays open for the entry rows.
 */
public void writeBeginRelatedArticles(PrintWriter out, String typelink, String relatedtype, String count) {

 out.println();
 out.println("        <tr> ");
 out.println("          <td><img height=1 ");
 out.println("            src=\"/images/modern/px.gif\"width=1></td>");
 out.println("          <td>");
 out.println("            <table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
 out.println("              <tbody> ");
 out.println("              <tr> ");
 out.print("                <TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;<a href=\"");
 out.print(typelink);
 out.print("\" class=\"colorboxtext\">");
 out.print(relatedtype);
 out.print(" (");
 out.print(count);
 out.println(")</a></span></span></span></td>");
 out.println("              </tr>");
 out.println("              <tr> ");
 out.println("                <td><img height=5 src=\"/images/modern/px.gif\"width=1></td>");
 out.println("              </tr>");
 out.println("              </tbody>");
 out.print("            </table>");
 }

/**
 * Bullet, title link and date followed by a single br.
 */
public void writeRelatedEntryRow(PrintWriter out, String titlelink, String title, String date) {

 out.print("<span class=\"size4\">&#149; <A class=content href=\"");
 out.print(titlelink);
 out.print("\">");
 out.print(title);
 out.print("</A></span><span class=\"size2\"><span class=\"sansgreynoline\"> ");
 out.print(date);
 out.print("<br></span></span>");
 }

/**
 * Closes the cell and row opened by writeBeginRelatedArticles.
 */
public void writeAfterRelatedEntryRows(PrintWriter out) {

 out.println();
 out.println("            <p></p>");
 out.println("          </td>");
 out.print("        </tr>");
 }

/**
 * Closes the right-column table and cell and adds the last 2px black column. It then ends the main
 * row, draws a 2px black bar across all nine columns, and closes the page table opened in
 * writeAfterHeaderSDL.
 */
public void writeAfterSidebarPortlets(PrintWriter out) {

 out.println();
 out.println("        </tbody>");
 out.println("      </table>");
 out.println("    </TD>");
 out.println("    <TD bgColor=#000000 width=\"2\"><IMG height=1 ");
 out.println("      src=\"/images/modern/px.gif\" width=1></TD>");
 out.println("  </TR>");
 out.println("  <tr bgcolor=#000000> ");
 out.println("    <td colspan=\"9\"><img height=2 src=\"/images/modern/px.gif\"width=2></td>");
 out.println("  </tr>");
 out.println("  </tbody>");
 out.print("</TABLE>");
 }

public void writeReplacedByFooterSDL(PrintWriter out, String printlink, String privacylink, String feedbacklink, String contactlink, String helplink) {

 out.println();
 out.println("<TABLE border=0 cellPadding=0 cellSpacing=0 width=\"100%\">");
 out.println("  <tbody>");
 out.println("  <tr> ");
 out.println("    <td align=middle> ");
 out.println("      <table border=\"0\" cellpadding=\"0\" cellspacing=\"4\" width=\"100%\">");
 out.println("        <tr> ");
 out.println("          <td valign=\"top\" width=\"30\" class=\"size2\"><a href=\"#\" class=\"footertext\"><img src=\"/images/modern/a_top3.gif\" width=\"11\" height=\"9\" border=\"0\"><br>");
 out.println("            <span class=\"sansgreynoline\">TOP</span></a></td>");
 out.println("        </tr>");
 out.println("        <tr> ");
 out.print("          <td valign=\"top\" align=\"center\" class=\"size2\" height=\"21\"><a href=\"");
 out.print(printlink);
 out.print("\" class=\"sansgreynoline\">print version</a><!-- &nbsp;&#149;&nbsp; <a href=\"");
 out.print(privacylink);
 out.print("\" class=\"sansgreynoline\">privacy statement</a>--> &nbsp;&#149;&nbsp; <a href=\"");
 out.print(feedbacklink);
 out.print("\" class=\"sansgreynoline\">feedback</a> &nbsp; &#149;&nbsp; <a href=\"");
 out.print(contactlink);
 out.print("\" class=\"sansgreynoline\">contact us</a> &nbsp;&#149;&nbsp; <a href=\"");
 out.print(helplink);
 out.println("\" class=\"sansgreynoline\">help</a></td>");
 out.println("        </tr>");
 out.println("        <tr> ");
 out.println("          <td class=\"size2\" align=\"center\"><span class=\"sansgreynoline\"> &copy; ");
 out.println("            2003 <a href=\"http://www.sample-vendor.example\" class=\"footertext\">Sample ");
 out.println("            Vendor, Inc.</a> All rights reserved. </span><br>");
 out.println("            <a href=\"http://www.sample-vendor.example\"><img src=\"/images/modern/powered_small2.gif\" width=\"98\" ");
 out.println();
 out.println("height=\"11\" align=\"absmiddle\" border=\"0\" alt=\"powered by Sample\" vspace=\"2\"></a></td>");
 out.println("        </tr>");
 out.println("      </table>");
 out.println("    </td>");
 out.println("  </tr>");
 out.println("  </tbody> ");
 out.print("</TABLE>");
 }

/**
 * Closes the BODY opened in writeHeadRemainder and the HTML element.
 */
public void writeAfterFooterSDL(PrintWriter out) {

 out.println();
 out.print("</BODY></HTML>");
 }

/**
 * Related content box: a caption row linking to the #related anchor, then an open grey cell for
 * writeRelatedCount lines. writeAfterRelatedCounts closes that cell.
 */
public void writeBeginRelatedContent(PrintWriter out) {

 out.println();
 out.println("                  <table border=0 cellpadding=2 cellspacing=0 width=\"100%\">");
 out.println("                    <tbody> ");
 out.println("                    <tr> ");
 out.println("                      <TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;<a class=\"colorboxtext\" href=\"#related\">RELATED CONTENT</a></span></span></span></td>");
 out.println("                    </tr>");
 out.println("                    <tr> ");
 out.print("                      <td bgcolor=#cccccc>");
 }

/**
 * Bullet link for one type with its count in grey. For example, Articles and 9 give Articles (9),
 * followed by BR.
 */
public void writeRelatedCount(PrintWriter out, String typelink, String type, String count) {

 out.print("<span class=\"size4\">&#8226; <A class=content href=\"");
 out.print(typelink);
 out.print("\">");
 out.print(type);
 out.print("</A></span> <span class=\"size2\"><span class=\"contentgrey\">(");
 out.print(count);
 out.print(")</span></span><BR>");
 }

/**
 * Closes the grey cell, adds a 1px grey row as a bottom edge, and closes the box table.
 */
public void writeAfterRelatedCounts(PrintWriter out) {

 out.println();
 out.println("                        </td>");
 out.println("                    </tr>");
 out.println("                    <tr> ");
 out.println("                      <td bgcolor=#cccccc><img height=1 ");
 out.println("                        src=\"/images/modern/px.gif\"width=1></td>");
 out.println("                    </tr>");
 out.println("                    </tbody> ");
 out.println("                  </table>");
 out.print("                  <br>");
 }

/**
 * Closes the cell, row, tbody and table that display prints literally before
 * writeBeginRelatedContent.
 */
public void writeAfterRelatedContent(PrintWriter out) {

 out.println();
 out.println("                </td>");
 out.println("              </tr>");
 out.println("              </tbody>");
 out.print("            </table>    ");
 }

/**
 * Opens two grey spans and the [ bracket; writeEndLabels closes them.
 */
public void writeBeginLabels(PrintWriter out) {

 out.println();
 out.print("<span class=\"size2\"><span class=\"contentgrey\">[");
 }

/**
 * One label link. It starts on a new line, and HTML renders that newline as a space before the
 * link.
 */
public void writeLabel(PrintWriter out, String url, String label) {

 out.println();
 out.print("<a class=\"sansgreynoline\" href=\"");
 out.print(url);
 out.print("\">");
 out.print(label);
 out.print("</a>");
 }

/**
 * Comma separator on its own line, meant to go between two labels, not after the last. With labels
 * a and b, the newlines render as spaces, giving roughly [ a , b ].
 */
public void writeLabelSeparator(PrintWriter out) {

 out.println();
 out.print(", ");
 }

/**
 * Closing bracket, then the two spans opened by writeBeginLabels.
 */
public void writeEndLabels(PrintWriter out) {

 out.println();
 out.print("]</span></span>");
 }

}
