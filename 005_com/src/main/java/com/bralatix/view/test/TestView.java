/*
 * Serves a plain-text diagnostic page by running a list of Test objects against the request's
 * journal and writing their output. generate fills the list through create_tests, then for each
 * test calls init, prints a header with the test's name, times run through Debug.test and ends
 * with a blank line. The static dump_ helpers print entries, items, attachments and references.
 * The int flags passed to them select which sections appear, and dump_entry hands its flags on to
 * dump_item.
 */
package com.bralatix.view.test;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.util.ArrayList;

import tsi.io.TsiOutputStream;

public class TestView extends TractionView
{
	/**
	 * Filled by create_tests and run in insertion order by generate.
	 */
	private ArrayList<Test> tests = new ArrayList<Test>();

	/*
	 * Flags for determing which portions of the Item/Entry
	 * data can be included when dumping the "entry"/"item" given. 
	 *
	 * Using any of these (or a combination) only increases the
	 * amount of data that is shown; X_DETAILS simply adds the miscellaneous
	 * stuff that is dumped.
	 */
	public static final int INCLUDE_ATTACHMENTS	= (1 << 0);
	/**
	 * Example: INCLUDE_LABELS | INCLUDE_CONTENT is 2 | 16 = 18, which makes dump_item print the
	 * labels and content sections but not misc or references.
	 */
	public static final int INCLUDE_LABELS		= (1 << 1);
	public static final int INCLUDE_ITEMS		= (1 << 2);
	public static final int INCLUDE_REFERENCES	= (1 << 3);
	public static final int INCLUDE_CONTENT		= (1 << 4);

	public static final int INCLUDE_DETAILS		= (1 << 5);

	/**
	 * As an int this is -1, so every bit test in the dump methods succeeds, including bits that no
	 * flag uses yet.
	 */
	public static final int INCLUDE_ALL			= 0xFFFFFFFF;

	public void create_tests()
	{
		tests.add(new ProjectSetTest());
	}

	public void generate() throws IOException
	{
		// Set before anything is written, since the content type must be fixed before the response
		// body starts.
		context.getServletResponse().setContentType("text/plain");

		create_tests();

		TsiOutputStream out = (TsiOutputStream)(context.getOutputStream());
		Journal journal = context.getJournal();

		int sz = tests.size();
		for (int i=0; i < sz; i++)
		{
			Test cur = (Test)tests.get(i);
			// init hands each test the stream, context and journal before name and run are called.
			cur.init(out, context, journal);

			String curname = cur.name();

        	printBeginTest(out, curname);

			// If run throws IOException, timedEnd and the end marker are skipped and the exception
			// leaves generate, so later tests do not run.
			Debug.test.timedStart(curname + "...");
			cur.run();
			Debug.test.timedEnd();

			printEndTest(out, curname);
		}
	}

	private void printBeginTest(TsiOutputStream out, String name) throws IOException
	{
		out.println("-- [" + name + "] ------------------------------");
	}

	private void printEndTest(TsiOutputStream out, String name) throws IOException
	{
		out.println();
	}

    public int getVolumeIndex() { return 0; }

    public char getVolumeDefault() { return 'n'; }

	/**
	 * Drains the journal's project iterator into an array in iteration order. With no projects it
	 * returns an empty array.
	 */
	public static Project[] all_projects(Journal journal, Context context)
	{
		ArrayList<Project> projs = new ArrayList<Project>();

		ProjectIterator iter = (ProjectIterator)
				(journal.getProjects(context).getAll());

		while(iter.hasNext())
		{
			projs.add(iter.nextProject());
		}

		return projs.toArray(new Project[0]);
	}

	/**
	 * Prints the item's id line, then each section whose flag bit is set, in the fixed order misc,
	 * labels, references, content. The attachments and items bits are not read here.
	 */
	public static void dump_item(TsiOutputStream out, Item cur, int flags)
			throws IOException
	{
		out.println("[" + cur.getTractionId() + "]");

		if ((flags & INCLUDE_DETAILS) != 0)
		{
			out.println("misc-----");
			out.println("showEllipses=" + cur.showEllipses());
			out.println("isLabelMatch=" + cur.isLabelMatch());
			out.println("showHighlighted=" + cur.showHighlighted());
			out.println("isSearchHit=" + cur.isSearchHit());
			out.println("hasLabel=" + cur.hasLabel());
			out.println("itemid=" + cur.getItemId());
			out.println("itemnum=" + cur.getItemNum());
			out.println("istitle=" + cur.isTitle());
			out.println("islead=" + cur.isLead());
		}

		if ((flags & INCLUDE_LABELS) != 0)
		{
			out.println("labels-----");
			LabelIterator labels = cur.getLabels();
			while(labels.hasNext())
			{
				out.println(labels.nextLabel().getName());
			}
		}

		if ((flags & INCLUDE_REFERENCES) != 0)
		{
			out.println("references-----");
			ReferenceIterator allrefs = cur.getReferences().getAllReferences();
			while(allrefs.hasNext())
			{
				dump_reference(out, allrefs.nextReference());
			}
		}

		if ((flags & INCLUDE_CONTENT) != 0)
		{
			out.println("content-----");
			out.println(cur.getContent());
		}
	}

	/**
	 * Follows the same pattern as dump_item for an entry, adding attachments and items sections.
	 * Each item is dumped with the same flags, so with INCLUDE_LABELS the entry's labels are
	 * printed and each item's labels as well.
	 */
	public static void dump_entry(TsiOutputStream out, Context context, Entry msg, int flags)
			throws IOException
	{
		out.println("[" + msg.getTractionId() + "]");

		if ((flags & INCLUDE_DETAILS) != 0)
		{
			out.println("misc-----");
			out.println("entryType=" + msg.getEntryType());
			out.println("isSearchActive=" + msg.isSearchActive());
			out.println("isSearchHit=" + msg.isSearchHit());
			out.println("titleItem=" + msg.getTitleItem().getTractionId());
			out.println("author=" + msg.getAuthor());
			out.println("date=" + msg.getDate());
			out.println("hasUpdates=" + msg.hasUpdates());
			out.println("updateAuthor=" + msg.getUpdateAuthor());
			out.println("updateDate=" + msg.getDateUpdated());
			out.println("entryUpdated=" + msg.getEntryUpdated());
			out.println("hasSignificantReferences=" + msg.hasSignificantReferences());
			out.println("hasReferences=" + msg.hasReferences());
		}

		if ((flags & INCLUDE_ATTACHMENTS) != 0)
		{
			out.println("attachments-----");
			AttachmentIterator attach = msg.getAttachments();
			while(attach.hasNext())
			{
				dump_attachment(out, context, attach.nextAttachment());
			}
		}

		if ((flags & INCLUDE_LABELS) != 0)
		{
			out.println("alllabels-----");
			LabelIterator alllabels = msg.getAllLabels();
			while(alllabels.hasNext())
			{
				out.println(alllabels.nextLabel().getName());
			}
		}

		if ((flags & INCLUDE_ITEMS) != 0)
		{
			out.println("items-----");
			ItemIterator iter = msg.getItems();
			while(iter.hasNext())
			{
				dump_item(out, iter.nextItem(), flags);
			}
		}

		if ((flags & INCLUDE_REFERENCES) != 0)
		{
			out.println("references-----");
			// 3 combines both reference directions (1 and 2)
			ReferenceIterator allrefs = msg.getReferences().getAllReferences(3);
			while(allrefs.hasNext())
			{
				dump_reference(out, allrefs.nextReference());
			}
		}
	}

	public static void dump_attachment(TsiOutputStream out, Context context, Attachment attach)
			throws IOException
	{
		out.println("[" + attach.getTractionId() + "]");

		out.println("filename=" + attach.getFilename());
		// The URL is built with the request's URL generator, so it depends on the context passed
		// in.
		out.println("url=" + attach.getURL(context.getUrl().getUrlGenerator()));
		out.println("version=" + attach.getVersion());
		out.println("bytesize=" + attach.getByteSize());
		out.println("formattedSize=" + attach.getFormattedSize());
		out.println("mimetype=" + attach.getMimetype());

		Icon icon = attach.getIcon();
		if (icon == null)
		{
			out.println("icon=null");
		}
		else
		{
			out.println("icon.filename=" + icon.getFilename());
			out.println("icon.width=" + icon.getWidth());
			out.println("icon.height=" + icon.getHeight());
			out.println("icon.getImageURL()=" + icon.getImageURL(context));
		}
	}

	/**
	 * Direction 1 prints the type's passive name and direction 2 its active name, each followed by
	 * the target id's name. Any other direction prints a fixed marker line.
	 */
	public static void dump_reference(TsiOutputStream out, Reference ref)
			throws IOException
	{
		if (ref.getDirection() == 1)
		{
			out.println(ref.getType().getPassiveName() + " " + ref.getTractionId().getName());
		}
		else if (ref.getDirection() == 2)
		{
			out.println(ref.getType().getActiveName() + " " + ref.getTractionId().getName());
		}
		else
		{
			out.println("strange direction... SUMMARY?");
		}
	}

}
