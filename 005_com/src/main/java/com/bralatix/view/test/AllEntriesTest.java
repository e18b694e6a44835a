/*
 * Dumps every entry the journal returns for a copy of the current request widened to all projects,
 * printing each one with TestView.dump_entry and the flags given at construction.
 */
package com.bralatix.view.test;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;

import java.io.IOException;

class AllEntriesTest extends Test
{
	private int flags = 0;

	public AllEntriesTest(int flags)
	{
		this.flags = flags;
	}

	public void run() throws IOException
	{
		/*
		 * Just print everything ...
		 */
		JournalRequest copy = jreq.copy();
		// Working on a copy leaves jreq unchanged for other code. The new range keeps the original
		// focus date.
		copy.setFocusRange(new StandardDateRange(	copy.getFocusRange().getFocusDate(),
													15));
		copy.setProjects(TestView.all_projects(journal, context));

		EntryIterator iter = (EntryIterator)journal.getEntries(copy);

		while(iter.hasNext())
		{
			Entry msg = iter.nextEntry();

			TestView.dump_entry(out, context, msg, flags);
		}
	}
}
