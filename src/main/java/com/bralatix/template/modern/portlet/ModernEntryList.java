/*
 * Renders an entry-list portlet as HTML in one of four layouts, chosen by the render size passed
 * to printPortlet. init must run first, because it stores the portlet, URL generator, journal
 * request, focus range and date and time formats in fields that every render method reads. Each
 * render method walks the portlet's entries and hands the title, URL, id name, date and author
 * data to modernPortlets writer methods. It switches to their "Older" variants once an entry dated
 * before the start of the focus range appears, and ends with a show-all link when the journal
 * request reports more results than were listed.
 */
package com.bralatix.template.modern.portlet;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.sdk.view.portlet.EntryListPortlet;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletContext;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.template.modern.portlet.html.modernPortlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * @deprecated
 */
@Deprecated
public class ModernEntryList extends PortletPrinter
{
	modernPortlets mp = new modernPortlets();
	EntryListPortlet elp;
	Context context;
	ViewGenUtil util;
	TractionUrlGenerator urlgen;
	CJournalRequest jreq;
	DateRange focusRange;
	boolean printTimeNotDate;
	DateFormat df, tf;

	/**
	 * Character cap used by firstFewSentences; item text longer than this is cut to exactly this
	 * length before the ellipsis is added.
	 */
	private static final int FEW_SENTENCES_CHARS = 10000;

	@Override
	public void init(Portlet portlet, PortletContext pcontext, PrintWriter out)
	{
		super.init(portlet, pcontext, out);

		elp = (EntryListPortlet) portlet;
		context = pcontext.getContext();
		util = context.getViewGenUtil();
		urlgen = context.getUrl().getUrlGenerator();
		jreq = elp.getJournalRequest();
		focusRange = jreq.getFocusRange();
		// a focus range of exactly one unit of type 10, not extended, shows times instead of dates
		printTimeNotDate = focusRange.getRangeUnit() == 10
							&& focusRange.getForwardExtend() == 0
							&& focusRange.getBackwardExtend() == 0
							;

		// The time format is only reached through getDateString for entries not yet marked older;
		// older entries always use the date format.
		df = util.getDateFormat();
		tf = util.getTimeFormat();

	}

	/**
	 * Style names handed to the title writers; overriding them is how a subclass such as
	 * ModernHeadlines changes title sizes without touching the render loops.
	 */
	public String getLargeTitleSizeStyle()
	{
		return "size5";
	}

	public String getMediumTitleSizeStyle()
	{
		return "size4";
	}

	@Override
	public void printPortlet(String rendersize) throws IOException
	{

		// A switch on a null String would throw NullPointerException without the explicit null
		// case; here null, "small" and any unrecognised size all go to renderSmall.
		switch (rendersize)
		{
		case "large":
			renderLarge();
			break;
		case "medium":
			renderMedium();
			break;
		case "compact":
			renderCompact();
			break;
		case null, default:
			renderSmall();
			break;
		}
	}

	/**
	 * Writes the author link, then a second link for the updater only when the entry has updates
	 * and the updater is not equal to the author, so an entry edited by its own author shows one
	 * name.
	 */
	public void printAuthors(Entry msg) throws IOException
	{

		mp.writeLargeEntryAuthor(out, urlgen.userDetails(msg.getAuthor()), msg.getAuthor().getName());
		if (msg.hasUpdates() && !msg.getAuthor().equals(msg.getUpdateAuthor()))
		{
			out.print(", ");
			mp.writeLargeEntryAuthor(out, 
				urlgen.userDetails(msg.getUpdateAuthor()),
				msg.getUpdateAuthor().getName());
		}
	}

	/**
	 * Uses the time-or-date choice fixed once in init; the render methods call this only for
	 * entries that are not in the older style.
	 */
	public String getDateString(Entry msg)
	{
		if (printTimeNotDate)
		{
			return tf.format(msg.getDate());
		}
		else
		{
			return df.format(msg.getDate());
		}
	}

	/**
	 * Only the item's TractionId is used, returned in its string form.
	 */
	public String getShowJSMenu(Item curitem)
	{
		String fqitemid = curitem.getTractionId().toString();

		return fqitemid;
	}

	public void renderLarge() throws IOException
	{

		Date focusStart = focusRange.getBeginDate();


		Item curitem;
		// Once set, oldercontent stays true for the rest of the loop, so every entry after the
		// first one dated before focusStart is drawn in the older style even if its own date is
		// later.
		boolean oldercontent = false;
		EntryIterator iter = elp.getEntries();
		while (iter.hasNext())
		{
			Entry msg = iter.next();
			TractionId id = msg.getTractionId();
			ItemIterator itemiter = msg.getItems();
			// The first item is taken as the title; the inner loop below sees only the body items
			// that follow it.
			curitem = itemiter.next();		// title item



			if (!oldercontent)
			{
				// if we haven't reach 'older' content yet, check current msg date
				oldercontent = msg.getDate().before(focusStart);
			}


			mp.writeBeginLargeEntry(out);

			if (oldercontent)
			{
				// Older entries show the full date through the date format, never the time-of-day
				// form.
				mp.writeLargeEntryTitleOlder(out, 
					getLargeTitleSizeStyle(),
					msg.getTitleURL(urlgen),
					curitem.getContent(), 
					id.getName(), 
					df.format(msg.getDate()));
			}
			else
			{
				mp.writeLargeEntryTitle(out, 
					getLargeTitleSizeStyle(),
					msg.getTitleURL(urlgen), 
					curitem.getContent(), 
					id.getName(), 
					getDateString(msg));
			}

			printAuthors(msg);
			mp.writeLargeEntryAfterAuthors(out);

			while (itemiter.hasNext())
			{

				curitem = itemiter.next();

				if (oldercontent)
				{
					// this journal request extends back before the 'focus' moment
					mp.writeBeginLargeItemOlder(out, curitem.getContent());
				}
				else
				{
					mp.writeBeginLargeItem(out, curitem.getContent());
				}

				// The full-story link goes inside the last body item only, so an entry with no
				// body items gets no link.
				if (!itemiter.hasNext())
				{
					mp.writeFullStoryLink(out, msg.getTitleURL(urlgen));
				}

				mp.writeEndLargeItem(out);
			}
			mp.writeEndLargeEntry(out);
		}
		// Written once after the last entry, outside any entry wrapper.
		if (elp.getJournalRequest().hadMoreResults())
		{
			mp.writeLargeEntryShowAll(out, portlet.getTitleLink(), portlet.getTitle());
		}

	}

	/**
	 * Alternative medium layout that simply delegates to renderMedium_OneItemOnly.
	 */
	public void renderMedium2() throws IOException
	{

		renderMedium_OneItemOnly();

	}
	
	/**
	 * Same walk as renderLarge with medium styles, except that no full-story link is written after
	 * the last item.
	 */
	public void renderMedium() throws IOException
	{
		Date focusStart = focusRange.getBeginDate();

		Item curitem;
		boolean oldercontent = false;
		EntryIterator iter = elp.getEntries();
		while (iter.hasNext())
		{
			Entry msg = iter.next();
			TractionId id = msg.getTractionId();
			ItemIterator itemiter = msg.getItems();
			curitem = itemiter.next();	// title item

			if (!oldercontent)
			{
				oldercontent = msg.getDate().before(focusStart);
			}
			mp.writeBeginMultiMediumEntry(out);

			if (oldercontent)
			{
				mp.writeMultiMediumEntryTitleOlder(out, 
					getMediumTitleSizeStyle(),
					msg.getTitleURL(urlgen), 
					curitem.getContent(), 
					id.getName(), 
					df.format(msg.getDate()));
			}
			else
			{
				mp.writeMultiMediumEntryTitle(out, 
					getMediumTitleSizeStyle(),
					msg.getTitleURL(urlgen),
					curitem.getContent(), 
					id.getName(), 
					getDateString(msg));
			}


			printAuthors(msg);
			mp.writeMultiMediumEntryAfterAuthors(out);

			while (itemiter.hasNext())
			{

				curitem = itemiter.next();

				if (oldercontent)
				{
					// this journal request extends back before the 'focus' moment
					mp.writeBeginMultiMediumItemOlder(out, curitem.getContent());
				}
				else
				{
					mp.writeBeginMultiMediumItem(out, curitem.getContent());
				}
				mp.writeEndMultiMediumItem(out);
			}
			mp.writeEndMultiMediumEntry(out);

		}
		if (elp.getJournalRequest().hadMoreResults())
		{
			mp.writeMediumEntryShowAll(out, portlet.getTitleLink(), portlet.getTitle());
		}
	}
	
	/**
	 * Shows each entry's title and authors plus at most its first body item, shortened by
	 * firstFewSentences; an entry with no body items gets only its title and authors. Unlike
	 * renderLarge and renderMedium, the show-all link here is written inside the medium entries
	 * wrapper.
	 */
	public void renderMedium_OneItemOnly() throws IOException
	{
		Date focusStart = focusRange.getBeginDate();
		Item curitem;
		boolean oldercontent = false;

		mp.writeBeginMediumEntries(out);

		EntryIterator iter = elp.getEntries();
		while (iter.hasNext())
		{
			Entry msg = iter.next();
			TractionId id = msg.getTractionId();
			ItemIterator itemiter = msg.getItems();
			curitem = itemiter.next();	// title item

			if (!oldercontent)
			{
				oldercontent = msg.getDate().before(focusStart);
			}

			if (oldercontent)
			{
				mp.writeBeginMediumEntryOlder(out, 
					msg.getTitleURL(urlgen), 
					curitem.getContent(), 
					id.getName(), 
					df.format(msg.getDate()));
			}
			else
			{
				mp.writeBeginMediumEntry(out, 
					msg.getTitleURL(urlgen), 
					curitem.getContent(), 
					id.getName(), 
					getDateString(msg));
			}

			printAuthors(msg);
			if (itemiter.hasNext())
			{

				curitem = itemiter.next();
				
				if (oldercontent)
				{
					mp.writeMediumEntryAfterAuthorsOlder(out, firstFewSentences(curitem.getContent()));
				}
				else
				{
					mp.writeMediumEntryAfterAuthors(out, firstFewSentences(curitem.getContent()));
				}
			}
		}

		if (elp.getJournalRequest().hadMoreResults())
		{
			mp.writeMediumEntryShowAll(out, portlet.getTitleLink(), portlet.getTitle());
		}
		
		mp.writeEndMediumEntries(out);
	}

	/**
	 * Cuts by character count, not at sentence ends: a 12000-character text becomes its first
	 * 10000 characters plus "...", which is 10003 in all, while text of 10000 characters or fewer
	 * is returned unchanged. A null text throws NullPointerException at length().
	 */
	public String firstFewSentences(String text)
	{
		if (text.length() > FEW_SENTENCES_CHARS)
		{
			return text.substring(0, FEW_SENTENCES_CHARS) + "...";
		}
		else
		{
			return text;
		}
	}
	
	/**
	 * One line per entry, taken from getTitleItem rather than the item iterator, with a linked
	 * author name; body items are never printed.
	 */
	public void renderCompact() throws IOException
	{
		Date focusStart = focusRange.getBeginDate();
		Item curitem;
		boolean oldercontent = false;

		mp.writeBeginCompactEntries(out);

		EntryIterator iter = elp.getEntries();
		while (iter.hasNext())
		{
			Entry msg = iter.next();
			TractionId id = msg.getTractionId();
			curitem = msg.getTitleItem();

			if (!oldercontent)
			{
				oldercontent = msg.getDate().before(focusStart);
			}

			if (oldercontent)
			{
				mp.writeCompactEntryOlder(out, 
					msg.getTitleURL(urlgen), 
					curitem.getContent(), 
					id.getName(), 
					df.format(msg.getDate()),
					urlgen.userDetails(msg.getAuthor()),
					msg.getAuthor().getName());
			}
			else
			{
				mp.writeCompactEntry(out, 
					msg.getTitleURL(urlgen), 
					curitem.getContent(), 
					id.getName(), 
					getDateString(msg),
					urlgen.userDetails(msg.getAuthor()),
					msg.getAuthor().getName());
			}
		}
		if (elp.getJournalRequest().hadMoreResults())
		{
			mp.writeCompactEntryShowAll(out, portlet.getTitleLink(), portlet.getTitle());
		}
		mp.writeEndCompactEntries(out);
	}

	/**
	 * Like renderCompact, except that only the author's name is passed, with no author link.
	 */
	public void renderSmall() throws IOException
	{
		Date focusStart = focusRange.getBeginDate();
		Item curitem;
		boolean oldercontent = false;

		mp.writeBeginSmallEntries(out);

		EntryIterator iter = elp.getEntries();
		while (iter.hasNext())
		{
			Entry msg = iter.next();
			TractionId id = msg.getTractionId();
			curitem = msg.getTitleItem();

			if (!oldercontent)
			{
				oldercontent = msg.getDate().before(focusStart);
			}

			if (oldercontent)
			{

				mp.writeSmallEntryOlder(out, 
					msg.getTitleURL(urlgen), 
					curitem.getContent(), 
					id.getName(),
					df.format(msg.getDate()), 
					msg.getAuthor().getName());
			}
			else
			{
				mp.writeSmallEntry(out, 
					msg.getTitleURL(urlgen), 
					curitem.getContent(), 
					id.getName(),
					getDateString(msg), 
					msg.getAuthor().getName());
			}
		}
		if (elp.getJournalRequest().hadMoreResults())
		{
			mp.writeSmallEntryShowAll(out, portlet.getTitleLink(), portlet.getTitle());
		}
		mp.writeEndSmallEntries(out);
	}
}
