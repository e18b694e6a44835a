package com.bralatix.lantelin.view;

import com.google.common.base.Joiner;
import com.google.common.io.Files;
import com.google.common.net.MediaType;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.log.ActivityLogType;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;

//=============================================================================

/**
 * 
 * AttachmentsThresholdReport
 * 
 * A View which counts the Entries that have at least one attachment
 * that is greater than or equal to a certain size.
 * 
 * 
 * TECHNOTE: Call this View with a Volume Index of 0, and with a URL
 * parameter of "byteSize=", having a value of the minimum byte size that any
 * one attachment has to be, to count that entry as having an attachment
 * exceeding the threshold size.
 *
 */
public final class AttachmentsThresholdReport extends TractionView
{
	//-------------------------------------------------------------------------
	
	/**
	 * Returns a String describing the date range of the given journal request.
	 * The string will either indicate the range is "All Time", or the range
	 * will be provided as our DateRange.toString().
	 * 
	 * @param jrequest
	 * @return A non-empty string describing the date range of the journal request.
	 */
	private static final String getDateRangeString(CJournalRequest jrequest)
	{
		DateRange range = jrequest.getFocusRange();
		
		// An all-time range still appends its own text in parentheses, so the exact bounds stay
		// visible in the report.
		if (range.isAllTime())
			return "All Time" + " (" + range + ")";
		else
			return range.toString();
	}
	
	//-------------------------------------------------------------------------
	
	/**
	 * Return a string which describes the basic request filters in the given
	 * journal request. The string is human-readable; the filters are
	 * separated by semicolons, and the values of each filter are comma-delimited.
	 * 
	 * @param jrequest
	 * @return A non-empty string detailing the basic request filters of the journal request.
	 */
	private static final String getBasicFiltersString(CJournalRequest jrequest)
	{
		final StringBuilder ret = new StringBuilder();
		final Joiner joiner = Joiner.on(", ");
		
		// Spaces
		ret.append("Spaces: ");
		if (jrequest.includesAllProjects())
			ret.append("* (all spaces)");
		else
			ret.append(joiner.join(jrequest.getProjects()));
		
		ret.append("; ");
		
		// Authors
		ret.append("Authors: ");
		final Collection<User> authors = jrequest.getRequestedAuthors();
		// A null or empty author list both mean no author filter, and are reported as all users.
		if (authors == null || authors.isEmpty())
			ret.append("* (all users)");
		else
			ret.append(joiner.join(authors));
		
		ret.append("; ");
		
		// Index Types
		final Collection<String> indexTypes = jrequest.getRequestedIndexEntryTypeNames();
		// This label starts with a space, so the output reads "; " followed by a second space
		// before "Index Types".
		ret.append(" Index Types: ");
		if (indexTypes == null || indexTypes.isEmpty())
			ret.append("* (all types)");
		else
			ret.append(joiner.join(indexTypes));
		
		return ret.toString();
	}
	
	//-------------------------------------------------------------------------
	
	/**
	 * Return a human-readable string of the given journal request's search filter.
	 * 
	 * @param jrequest
	 * @return The search filter of the journal request, as an infix expression,
	 *         or "(none)" if no search filter exists.
	 */
	private static final String getSearchString(CJournalRequest jrequest)
	{
		// A search expression is only reported when the search is marked active; an inactive or
		// null expression both give "(none)".
		if (jrequest.getSearchActive())
		{
			final SearchExpression expr = jrequest.getSearch();
			if (expr != null)
				return expr.getInfixExpression();
		}
		return "(none)";
	}

	//-------------------------------------------------------------------------

	public AttachmentsThresholdReport(ViewAssembly assembly)
	{
		super(assembly);
	}

	//-------------------------------------------------------------------------

	@Override
	public final int getVolumeIndex()
	{
		// The report is meant to run with volume index 0, as the class note requires.
		return 0;
	}
	
	//-------------------------------------------------------------------------

	@Override
	public final void generate() throws IOException
	{
		// loadInt yields an int, widened to long so it can be compared directly with each
		// attachment's byte size; a missing or unparsable parameter falls back to 0 and is
		// rejected just below.
		final long thresholdByteSize = SimpleProperties.loadInt(context.getUrl(),
			"byteSize",
			0);
		// Zero or negative would make every entry with any attachment match, so the report refuses
		// to run rather than produce a meaningless count.
		if (thresholdByteSize <= 0)
			throw new MessageException("Add byteSize= URL parameter > 0.");
		
		// The content type must be set before getWriter() is called, or the writer's charset is
		// not taken from it.
		context.getResponse().setContentType(MediaType.PLAIN_TEXT_UTF_8.toString());

		// Track the time the report started.
		final long start = System.currentTimeMillis();
		
		// Gather the parameters of the report,
		// along with help text (which won't be written to the report file).
		// Also, announce the different ways we're going to write the report,
		// i.e. to the web response as well as to a file next to the Activity Log.
		final PrintWriter out = context.getResponse().getWriter();
		// The file name carries the start time in milliseconds, so two runs started in different
		// milliseconds never overwrite each other's report.
		final File reportFile = new File(ActivityLogType.getInstance().getOptions().getFile().getParentFile(),
			"AttachmentsThresholdReport-" + start + ".txt");
		final CJournalRequest jrequest = context.getDefaultJournalRequest();
		final DateFormat dateFmt = DateFormats.getLogFileDateFormat();
		final String formattedThresholdByteSize = NumberFormats.getFormattedByteSize(thresholdByteSize) + " ("
			+ NumberFormat.getInstance().format(thresholdByteSize) + " B)";
		final StringBuilder reportHeader = new StringBuilder();
		reportHeader.append("Report Started At: " + dateFmt.format(new Date(start)));
		reportHeader.append(System.lineSeparator());
		reportHeader.append(System.lineSeparator());
		reportHeader.append("Parameters:");
		reportHeader.append(System.lineSeparator());
		reportHeader.append("  Byte Size Threshold: " + formattedThresholdByteSize);
		reportHeader.append(System.lineSeparator());
		reportHeader.append("  Time Range: " + getDateRangeString(jrequest));
		reportHeader.append(System.lineSeparator());
		reportHeader.append("  Basic Request Filters: " + getBasicFiltersString(jrequest));
		reportHeader.append(System.lineSeparator());
		reportHeader.append("  Search Filter: " + getSearchString(jrequest));
		
		// The help lines after the header are only sent to the web response; the file receives
		// just the header and summary.
		out.println(reportHeader.toString());
		out.println("This Report Will Also Be Written to the File: " + reportFile);
		// Flushing here lets the parameters reach the browser before the possibly long entry scan
		// begins.
		out.flush();
		out.print("Processing...");
		
		// Iterate over all entries that match the journal request (date range,
		// space filter, keyword filter, etc.), and look for entries that
		// have at least one attachment of the threshold size.
		// Write "." every 1000 entries, to show we're working.
		final EntryIterator entries = context.getJournal().getEntries(context.getDefaultJournalRequest());
		int entryCount = 0, matchingEntryCount = 0;
		
		while (entries.hasNext())
		{
			// If the entry has at least one attachment that has a byte size >=
			// the given one in the URL of this report,
			if (hasAtLeastOneAttachment(entries.next(),
				thresholdByteSize))
			{
				// Then count it for the final tally.
				matchingEntryCount++;
			}
			entryCount++;
			
			// One dot per 1000 entries, flushed at once, so 25,000 entries show 25 dots while
			// still in progress.
			if (entryCount % 1000 == 0)
			{
				out.print(".");
				out.flush();
			}
		}
		
		// Ends the "Processing..." line of dots before the summary is printed.
		out.println();
		out.flush();
		
		// Track the completion time of the report.
		final long end = System.currentTimeMillis();
		
		// Show the summary info in the web response,
		// as well as prepare to write it to the file.
		final StringBuilder reportSummary = new StringBuilder();
		reportSummary.append(System.lineSeparator());
		reportSummary.append("Report Completed At: " + dateFmt.format(new Date(end)) + " ("
			+ DurationFormats.getFormattedDuration(end-start) + ")");
		reportSummary.append(System.lineSeparator());
		reportSummary.append(System.lineSeparator());
		// Every entry the request yields is counted, including those with no attachments, so the
		// total is the size of the filtered journal, not of entries with attachments.
		reportSummary.append("Result: Found " + matchingEntryCount + " out of " + entryCount
			+ " total entries that have at least one attachment of size " + formattedThresholdByteSize + ".");
		reportSummary.append(System.lineSeparator());
		out.print(reportSummary);
		out.flush();
		
		// Write the final result, as well as the initial parameters of the report,
		// to a file on the Traction Server.
		Files.write(reportHeader.toString()
				+ System.lineSeparator()
				+ reportSummary.toString(),
			reportFile,
			StandardCharsets.UTF_8);
	}
	
	//-------------------------------------------------------------------------

	/**
	 * Returns whether or not the given Traction Entry has >= 1 attachment
	 * with a byte size greater than or equal to the given byte size (inclusive).
	 * 
	 * @param entry - A Traction Entry
	 * @param byteSize - The minimum inclusive of byte size that <b>any</b> attachment
	 *                   has to be, to count as a matching attachment for the entry.
	 * @return <i>true</i> if the entry has >= 1 attachment with a byte size
	 *         >= the given byte size; otherwise, <i>false</i>.
	 */
	private final boolean hasAtLeastOneAttachment(Entry entry, long byteSize)
	{
		final AttachmentIterator attachments = entry.getAttachments();
		
		while(attachments.hasNext())
		{
			// The comparison is inclusive: with byteSize=1048576, an attachment of exactly
			// 1,048,576 bytes counts.
			if (attachments.next().getByteSize() >= byteSize)
				return true;
		}
		
		return false;
	}
	
	//-------------------------------------------------------------------------
}
//=============================================================================
