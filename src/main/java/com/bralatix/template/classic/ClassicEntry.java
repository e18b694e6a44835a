/*
 * Renders entries as HTML in the classic layout. The constructor captures the writer, URL
 * generator, date and time formats and the icon-placement preference from the context. For each
 * entry, printEntry registers its id in the shared data and writes a left-margin cell whose
 * rowspan counts the rows that follow: the title item, the remaining items, an attachment row and
 * the reference blocks. The singleentry template `se` supplies each markup piece. The running
 * count in numentries and the registered ids feed printAfterEntries, which writes the footer ids
 * and the entry-count or no-entries message.
 */
package com.bralatix.template.classic;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ClassicViewGenUtil;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.template.modern.ModernEntry;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import tsi.view.html.key;
import tsi.view.html.singleentry;

/**
 * Prints a single classic entry to the context's writer.
 */
@Deprecated
public class ClassicEntry extends AbstractPrinter  {
	/**
	 * Codes matched against the "showicons" preference: ICONS_LEFT draws icons in printCatIcons,
	 * ICONS_RIGHT_WITH_TEXT writes label text, a non-breaking space and then the icon, and
	 * ICONS_RIGHT writes only the icon in place of the label text.
	 */
	public static final int
			ICONS_NONE = 0,
			ICONS_LEFT = 1,
			ICONS_RIGHT_WITH_TEXT = 2,
			ICONS_RIGHT = 3;
	
	/**
	 * CSS class passed to writeItemContent for every non-title item and for the attachment row.
	 */
	public static final String RENDER_FLOW_STYLE = "entrybody";
	public static final String RENDER_SMART_STYLE = "textentrybody";

	/**
	 * getBackgroundColor picks the search color when the entry's search is active and the topic
	 * color otherwise, and only for items that report showHighlighted.
	 */
	public static final String TOPIC_HIGHLIGHT_COLOR = "#dddddd";
	public static final String SEARCH_HIGHLIGHT_COLOR = "#ffffcc";

	/**
	 * Whether to display item icons to the left or right of categories,
	 * or not to display them at all.
	 */
	public static final int showIcons(Context context) {
		// loadInt is given 1 as its default argument, so ICONS_LEFT applies when the preference is
		// not set.
		GetProperty prefs = context.getPersonal().getPreferences()
				.getProperties();
		//   0  ==Don't display category icons
		//   1  ==Display icons to the left of category
		//   2  ==Display icons to the right of category name, before category
		//   3  ==Display icons in place of category name
		return SimpleProperties.loadInt(prefs, "showicons", 1);
	}

	protected final ViewGenUtil util;
	protected final PrintWriter out;
	protected final FormParser formparser;
	protected TractionUrlGenerator urlgen;
	protected CJournalRequest jreq;
	protected DateFormat df, tf;
	
	/**
	 * All fields are read from the context once, so a change to the icon preference only affects
	 * printers created afterwards.
	 */
	public ClassicEntry(ViewAssembly view) {
		super(view);
		out = context.getWriter();
		shared = context.getSharedData();
		util = context.getViewGenUtil();
		urlgen = context.getUrl().getUrlGenerator();
		formparser = context.getFormParser();
		jreq = getMainJournalRequest();
		df = util.getDateFormat();
		tf = util.getTimeFormat();
		iconPlacement = showIcons(context);
	}
	
	/**
	 * Counts entries written by this instance; printAfterEntries uses it to choose between a count
	 * message and the no-entries messages.
	 */
	protected int numentries = 0;
	
	protected key k = new key();
	
	protected singleentry se = new singleentry();
	
	protected SharedData shared;

	protected int iconPlacement;

	@Override
	public void printEntry(Entry msg) throws IOException {
		TractionId id = msg.getTractionId();
		// Each printed id is registered so printAfterEntries can emit the whole list as a hidden
		// footer value.
		shared.register(id);
		se.writeEntryBegin(out);
		
		ItemIterator itemiter = msg.getItems();
		ReferenceSet xrefs = null;
		ReferenceIterator emailed = null;
		AttachmentIterator attach = null;
		
		if (showReferences()) {
			xrefs = msg.getReferences();
			emailed = xrefs.getEntriesEmailed();
		}
		// Attachments are fetched only when the volume is 'n'; for other volumes attach stays null
		// and the attachment row is skipped.
		boolean displayAttachments = (jreq.getVolume() == 'n');
		if (displayAttachments) {
			attach = msg.getAttachments();
		}
		
		// The rowspan must match the rows written below it. For example, 3 displayed items plus
		// attachments give 4; with references shown and emailed entries present, the count becomes
		// 6.
		int rowspan = itemiter.getNumItemsDisplayed();
		if(attach != null && attach.hasNext()) rowspan++;
		if(showReferences() && msg.hasReferences()) {
			rowspan++;
			if (emailed != null && emailed.hasNext() ) rowspan++;
		}
		se.writeLeftMarginBegin(out,String.valueOf(rowspan));
		
		String fqname = id.getName();
		Date entrydate = msg.getDate();

		se.writeEntryDetails(out,fqname);
		se.writeEntryDetailsContinued(out,fqname
			,urlgen.centerOnDate(entrydate)
			,df.format(entrydate)
			,tf.format(entrydate));
						
		// For an updated entry the updater links to the history view, and the original author is
		// added only when it is a different user.
		if(msg.hasUpdates()) {
			se.writeNewUpdatedBy(out 
					,
				urlgen.history(id,msg.getOriginalId())
				,urlgen.userDetails(msg.getUpdateAuthor())
				,msg.getUpdateAuthor().getName());
			if(!msg.getUpdateAuthor().equals(msg.getAuthor())) {
				se.writeNewWrittenBy(out 
					,urlgen.userDetails(msg.getAuthor())
					,msg.getAuthor().getName());
			}
		} else {
			se.writeNewWrittenBy(out 
				,urlgen.userDetails(msg.getAuthor())
				,msg.getAuthor().getName());
		}

		if(msg.hasSignificantReferences()) {
			se.writeCrossRefToggle(out 
				,urlgen.showReferences(id));
		}

		se.writeLeftMarginEnd(out);

		// Print the title
		Item curitem = itemiter.next();
		
		// The first item is the title; its icons are written with no leading break.
		se.writeLIconBegin(out);
		printCatIcons(se,curitem,false);
		se.writeLIconEnd(out);
		
		String title = curitem.getContent();
		// An empty title maps to '<' so it takes the first branch and charAt(0) is never called on
		// it. Titles starting with a bracket or quote are written whole; otherwise the first
		// character is passed separately, so "Hello" becomes "H" and "ello".
		char firstChar = title.isEmpty()? '<' : title.charAt(0);

		// Bottom alignment when more items follow, top when the title is the only item.
		String valign = itemiter.hasNext()? "bottom":"top";
		switch(firstChar) {
			case '(': case '<': case '[': case '{':
			case '\'':case '\"':
				se.writeTitle(out
					,getBackgroundColorHTML(msg, curitem)
					,valign 
					,msg.getTitleURL(urlgen)
					,""
					,title);
				break;
			default:
				se.writeTitle(out
					,getBackgroundColorHTML(msg, curitem)
					,valign
					,msg.getTitleURL(urlgen)
					,String.valueOf(title.charAt(0))
					,title.substring(1));
		}

		TractionId skip = curitem.getEllipsesTargetId();
		if(skip != null) {
			se.writeTitleEllipsis(out,urlgen.ellipsis(skip));
		}
		
		se.writeAfterTitleEllipsis(out);

		se.writeRHorRecatSpacer(out,fqname);
		printLabelList(curitem);
		se.writeItemEnd(out);
		
		while(itemiter.hasNext()) {
			curitem = itemiter.next();

			se.writeItemBegin(out);

			// With item numbers shown, the icons start with a break so they sit below the number.
			if(ClassicViewGenUtil.showItemNumbers(context)) {
				se.writeItemId(out,String.valueOf(curitem.getNumber()));
				printCatIcons(se,curitem,true);
			} else {
				printCatIcons(se,curitem,false);
			}
			
			// Each item gets two anchors: the name plus ".0" plus the item id, and the name plus
			// "." plus the item number. For id 12 and number 2 these are "<name>.012" and
			// "<name>.2".
			String itemIdAnchor = fqname+".0"+curitem.getId();
			se.writeItemAnchor(out,itemIdAnchor);
			se.writeItemAnchor(out,fqname+"."+curitem.getNumber());
			se.writeAfterItemAnchors(out);
	
			se.writeItemContent(out
					,getBackgroundColorHTML(msg, curitem)
				,RENDER_FLOW_STYLE
				,curitem.getContent());
			
			if(ClassicViewGenUtil.showItemIds(context)) {
				se.writeItemMarker(out,String.valueOf(curitem.getId()));
			}

			skip = curitem.getEllipsesTargetId();
			if(skip != null) {
				se.writeItemEllipsis(out,urlgen.ellipsis(skip));
			}
			se.writeAfterEllipsis(out);

			se.writeRHorRecatSpacer(out,itemIdAnchor);
			printLabelList(curitem);				
			se.writeItemEnd(out);
		}
		
		// The attachment row is anchored at "<name>@" and writes an empty category list so it
		// keeps the same cell structure as item rows.
		if(displayAttachments && attach != null && attach.hasNext()) {
			String attachlist = getAttachmentList(attach,urlgen);
			se.writeItemBegin(out);
			se.writeItemAnchor(out,fqname+"@");
			se.writeAfterItemAnchors(out);
			se.writeItemContent(out
					,""
				,RENDER_FLOW_STYLE
				,attachlist);
			
			se.writeAfterEllipsis(out);
			se.writeRHorSpacer(out);
			se.writeItemCatListBegin(out);
			se.writeItemCatListEnd(out);
			se.writeItemEnd(out);
		}

		if(showReferences() && xrefs != null && msg.hasReferences()) {
			if (emailed != null && emailed.hasNext() ) {
				se.writeEmailedEntriesBegin(out,emailed.getUrl(urlgen,null));
				while(emailed.hasNext()) {
					Reference cur = emailed.next();
					se.writeEmailedEntry(out
						,cur.getURL(urlgen)
						,cur.getTractionId().getName()
						,cur.getDescription());
				}
				se.writeAfterEmailedEntries(out);
			}

			se.writeCrossRefBegin(out,urlgen.showReferences(id));
			ReferenceGrid xrefgrid = xrefs.getReferenceGrid();
			List<? extends ReferenceType> 
				types = xrefgrid.getTypes();
			// The loop goes by index because getReferencesFast looks up references by type
			// position i.
			int sz = types.size();
			for(int i = 0; i < sz; i++) {
				ReferenceType curtype = types.get(i);
				// Reference types UPDATES and RECLASSIFIES get a URL with no entry id. Every other type gets a URL
				// scoped to this entry. Types whose count is zero are not written (an empty rapid
				// selector expression makes no URL).
				ReferenceIterator iter = xrefgrid.getReferencesFast(i,Reference.DIRECTION_BOTH);
				int curcount = iter.size();
				String cururl;
				if(curcount > 0) {
				switch(curtype.getType()) {
					case ReferenceType.UPDATES: 
					case ReferenceType.RECLASSIFIES:
						cururl = iter.getUrl(urlgen,null);
						break;
					default:
						cururl = iter.getUrl(urlgen,id);
				}
				se.writeCrossRef(out
					,cururl
					,curtype.getActiveName()
					,String.valueOf(curcount));
				}
			}
			se.writeAfterCrossRefs(out);
		}
		
		se.writeEntryEnd(out);
		// Incremented only after the entry's closing markup has been written.
		numentries++;
	}
	
	/**
	 * Whether cross-references are displayed or not.
	 */
	public boolean showReferences() {
		// The default returns false, so the extra rowspan rows and the reference blocks in
		// printEntry appear only when an override returns true.
		return false;
	}

	/**
	 * Prints the category icons of an item when icons are placed to the left.
	 * @param startWithBr If true, prints a line break before the first icon.
	 */
	public void printCatIcons(singleentry se,Item curitem,boolean startWithBr) 
		throws IOException {
		// Only left placement draws icons here; the right placements are handled in
		// printLabelList. Labels without an icon are skipped and do not set startWithBr, so breaks
		// appear only before icons that are actually printed.
		if(iconPlacement == ICONS_LEFT) {
			int maxWidth = -1;
			boolean printSpacer = curitem.isTitle();
			LabelIterator labeliter = curitem.getLabels().getNormal();
			
			while(labeliter.hasNext()) {
				Label l = labeliter.next();
				Icon icon = l.getIcon(context.getDefaultJournalRequest());
				if(icon == null) continue;
				if(startWithBr) out.print("<br>");
				startWithBr = true;
				int diff = maxWidth - icon.getWidth();
				if(diff > 0) {
					se.writeIconSpacer(out,String.valueOf(diff));
				}
				se.writeItemCatIcon(out
					,urlgen.label(l)
					,icon.getImageURL(urlgen)
					,icon.getWidthHTML()
					,icon.getHeightHTML()
					,l.getName());
				printSpacer = false;
			}
			if(printSpacer) {
				se.writeIconSpacer(out,String.valueOf(maxWidth));
			}
		}
	}

	public void printLabelList(Item item)
		throws IOException {
		
		se.writeItemCatListBegin(out);
		
		// Only normal labels are listed. Added labels are wrapped in the addedcat span, removed
		// labels in the remedcat span, and any other status is written plain.
		LabelIterator labeliter = item.getLabels().getNormal();

		Label l;
		while(labeliter.hasNext()) {
			l = labeliter.next();
			String labeldisp = ClassicViewGenUtil.breakApartLongCategory(l.getName());
			String labelurl = urlgen.label(l);
			switch(l.getStatus()) {
				case ADDED:
				case ADDED_PRESENT:
					labeldisp = "<span class=addedcat>"+labeldisp+"</span>";
					break;
				case REMOVED:
				case REMOVED_GONE:
					labeldisp = "<span class=remedcat>"+labeldisp+"</span>";
					break;
				default: 
					labelurl = urlgen.label(l);
					break;
			}
			
			if(iconPlacement == ICONS_RIGHT || iconPlacement == ICONS_RIGHT_WITH_TEXT) {
				// Icons to right, before category
				Icon icon = l.getIcon(context.getDefaultJournalRequest());
				if(icon != null) {
					if(iconPlacement == ICONS_RIGHT) 
					se.writeItemCatIcon(out
						,labelurl
						,icon.getImageURL(urlgen)
						,icon.getWidthHTML()
						,icon.getHeightHTML()
						,l.getName());
					else {
						se.writeItemCat(out,labelurl,labeldisp);
						out.print("&nbsp");
						se.writeItemCatIcon(out
								,labelurl
								,icon.getImageURL(urlgen)
								,icon.getWidthHTML()
								,icon.getHeightHTML()
								,l.getName());
					}
				} else {
					se.writeItemCat(out,labelurl,labeldisp);
				}

			} else {
				// Icons to left or no icons
				se.writeItemCat(out,labelurl,labeldisp);
			}

			// Breaks go between labels, never after the last one.
			if(labeliter.hasNext()) out.print("<br>");
		}		
		
		se.writeItemCatListEnd(out);
	}

	@Override
	public void printDateSeperator(Date date) throws IOException {
		// Date separators are suppressed while a search is active.
		if(!jreq.getSearchActive()) {
			out.println("<span class=\"chronologydate\">"+long_date().format(date)+"</span>");
		}
	}

	@Override
	public void printAfterEntries() throws IOException {
		// The registered ids are written even when no entries were printed.
		k.writeFooterEntryIds(out, ModernEntry.getEntryIdHiddenValue(shared.getRegistered()));
		
		// For example, 1 gives "1 entry." and 3 gives "3 entries."; with zero entries the search
		// message takes precedence over the permissions-conflict message, then the plain
		// no-entries text.
		if (numentries > 0) {
			k.writeNumEntries(out,numentries+(numentries == 1? " entry." : " entries."));
		} else {
			if (jreq.getSearchActive()) {
				k.writeNoEntriesBulbMessage(out, i18n.core("authmessage_no_entries_search"));
			} else if(jreq.hadPermissionsConflict()) {
				k.writeNoEntriesBulbMessage(out,i18n.core("authmessage_no_entries_permissions"));			
			} else {
				k.writeNumEntries(out,i18n.core("authmessage_no_entries"));
			}
		}
	}
	
	protected DateFormat longDate_ = null;
	/**
	 * Creates the LONG date format on first use and reuses it for every later separator from this
	 * instance.
	 */
	protected final DateFormat long_date() {
		if (longDate_ == null)
			longDate_ = DateFormats.getDateInstance(DateFormat.LONG);
		return longDate_;
	}

	/**
	 * Returns the highlight color for a particular 
	 * Item within a particular Entry, or null if it is not highlighted.
	 */
	public String getBackgroundColor(Entry entry, Item curitem) {
		boolean changeBackground = curitem.showHighlighted();
		if (changeBackground) {
			if(entry.isSearchActive()) {
		        return SEARCH_HIGHLIGHT_COLOR ;
			} else {
		        return TOPIC_HIGHLIGHT_COLOR ;
			}
		}
		return null;
	}

	/**
	 * Returns a ready-to-insert cell attribute, or an empty string when the item is not
	 * highlighted, so callers can pass the result straight into the markup.
	 */
	public String getBackgroundColorHTML(Entry entry, Item curitem) {
		String color = getBackgroundColor(entry, curitem);
		if (color == null) {
			return "";
		}
		return "bgcolor=\"" + color + "\"";
	}

	/**
	 * Creates the HTML to display the list of attachments.
	 */
	public final String getAttachmentList(AttachmentIterator attach,TractionUrlGenerator urlgen) {
		// One table row per attachment shows its id and a link whose filename is HTML-escaped;
		// size and description are added only when their hooks return true, and both hooks default
		// to false.
		StringBuilder ret = new StringBuilder();
		ret.append("<table>");
		while(attach.hasNext()) {
			Attachment cur = attach.next();
			ret
				.append("<tr valign=top><td>")
				.append(cur.getTractionId().getId())
				.append("</td><td>");
			
			ret.append("<a class=\"defaultlink\" href=\"");
			ret.append(cur.getURL(urlgen));
			ret.append("\">");
			
			ret.append(escapeHtml(cur.getFilename()));
			ret.append("</a>");
			
			if(showAttachmentSize()) {
				ret
					.append("<span class=\"attachmentsize\">&nbsp;&nbsp;(")
					.append(cur.getFormattedSize())
					.append(")</span>");
			}
			
			if(showAttachmentDesc() && cur.getDescription() != null) {
				ret
					.append("<br><span class=\"attachmentsize\">")
					.append(cur.getDescription())
					.append("</span>");
			}
			
			ret.append("</td></tr>");
		}
		ret.append("</table>");
		return ret.toString();
	}

	/**
	 * Escapes the five HTML-significant characters; null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Whether attachment sizes are displayed or not.
	 */
	public boolean showAttachmentSize() {
		return false;
	}
	
	/**
	 * Whether attachment description is displayed or not.
	 */
	public boolean showAttachmentDesc() {
		return false;
	}
}
