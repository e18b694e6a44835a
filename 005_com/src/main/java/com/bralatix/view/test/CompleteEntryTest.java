/*
 * Prints one entry, named by a project and an entry number, with every dump section enabled. An
 * invalid id, an authentication exception or a journal exception is each reported as a single line
 * of text.
 */
package com.bralatix.view.test;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;

import java.io.IOException;

class CompleteEntryTest extends Test
{
	private String project;
	private int entry;

	public CompleteEntryTest(String project, int entry)
	{
		this.project = project;
		this.entry = entry;
	}

	public String name()
	{
		// Project and number are joined with no separator, so project "dev" with entry 42 gives
		// "dev42" after the base name.
		return super.name() + " " + project + entry;
	}

	public void run() throws IOException
	{
		/*
		 * Just print a single entry ...
		 */
		Project proj = context.getSdkFactory().createProject(context, project);
		TractionId id = context.getSdkFactory().createTractionId(proj,entry);

		if (id == null)
		{
			out.println("Invalid TractionId: " + project + entry);
		}
		else
		{
			try {
				Entry msg = journal.getEntry(id, jreq);

				// -1 has all 32 bits set, the same value as INCLUDE_ALL, so dump_entry prints
				// every section.
				TestView.dump_entry(out, context, msg, -1);
			} catch (AuthenticationException ae) {
				out.println("AuthenticationException");
			} catch (JournalException e) {
				out.println("JournalException");
			}
		}
	}
}
