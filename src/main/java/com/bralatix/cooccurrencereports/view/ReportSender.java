/*
 * Renders an HTML progress page while sending a report message for each entry named in the request
 * URL, looked up in volume 'c'. generateAndSendReports writes the page head and one list item per
 * entry, and generate closes the body and html in a finally block. A failure on one entry is
 * logged and shown on the page, and the remaining entries are still sent.
 */
package com.bralatix.cooccurrencereports.view;

import com.bralatix.cooccurrencereports.ReportMessage;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;

public final class ReportSender extends TractionView
{
	public ReportSender(ViewAssembly assembly)
	{
		super(assembly);
	}

	/**
	 * The closing tags are written in finally, so the page is terminated even after the early
	 * return for no entries or after an unexpected exception.
	 */
	public final void generate() throws IOException
	{
		try
		{
			generateAndSendReports();
		}
		finally
		{
			context.getWriter().println("</body>\n</html>");
			context.getWriter().flush();
		}
	}

	private final void generateAndSendReports()
	{
		PrintWriter out = context.getWriter();
		out.println(
				"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3c.org/TR/1999/REC-html401-19991224/loose.dtd\">\n" +
				"<html>\n" +
				"<head>\n" +
				"<title>Sending Reports</title>\n" +
				"</head>\n" +
				"<body>"
				);
		// get the reports.
		JournalRequest jrequest = context.getDefaultJournalRequest().copy();
		jrequest.setVolume('c');

		// The entries listed in the URL are looked up through the copied request with its volume
		// set.
		EntryIterator reportEntries = context.getJournal()
			.getEntries(context.getUrl().getEntries(), jrequest);
		// With no entries, the page gets a short notice and no heading or list; generate still
		// closes it.
		if (!reportEntries.hasNext())
		{
			context.getWriter().println("No reports to send?");
			return;
		}
		out.println("<h1>Sending Reports...</h1>");
		out.println("<ul>");
		while (reportEntries.hasNext())
		{
			Entry reportEntry = reportEntries.next();
			try
			{
				ReportMessage message = ReportMessage.forEntry(context, reportEntry);
				message.send();
				// Titles and recipients are XML-escaped before being written into the page.
				out.println("<li>Sent message for <b>" + reportEntry + ": "
				            + FormUtil.cvtForXML(String.valueOf(reportEntry.getTitle())) + "</b> to "
				            + FormUtil.cvtForXML(message.getRecipients())
				            );
			}
			catch (Exception e)
			{
				// Any exception from building or sending one message is caught here, so the loop
				// moves on to the next entry.
				out.println("<li>WARNING: Failed to message for <b>" + reportEntry + ": "
				            + FormUtil.cvtForXML(String.valueOf(reportEntry.getTitle())) + "</b>");
				Debug.logError(e, "");
				out.println("<br>Failed to send a message.");
			}
		}
		out.println("</ul>");
		out.println("<p>Finished.</p>");
	}
	
	public final int getVolumeIndex()
	{
		return 0;
	}
}
