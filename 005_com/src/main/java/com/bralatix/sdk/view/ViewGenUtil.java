package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;

import java.io.PrintWriter;
import java.text.DateFormat;

/**
 * Provides utility methods to assist with view generation.
 * <p>This allows for common methods across the different view types.
 */
public abstract class ViewGenUtil {


	/**
	 * Get a date format appropriate for displaying the current date.
	 */
	public abstract DateFormat getDateFormat();

	
	/**
	 * Get a time format appropriate for displaying the current time. 
	 */
	public abstract DateFormat getTimeFormat();
			



	/**
	 * Write out a set of links that includes all the stylesheets declared for the skin.
	 * @param links the output writer.
	 */
	public abstract void writeStylesheets(PrintWriter links);

    
	/**
	 * Write out a set of links that includes all the stylesheets declared for dialogs for the skin.
	 * @param links the output writer.
	 */
	public abstract void writeDialogStylesheets(PrintWriter links);

    	
	/**
	 * Write out the old stylesheet links with no mode.
	 * @param styles the writer to write the links to.
	 */
	@Deprecated
	public void writeOldStylesheetLinks(PrintWriter styles) {
		// A null mode means no mode is applied.
		writeOldStylesheetLinks(styles, null);
	}


	/**
	 * @deprecated use {@link #writeStylesheets(PrintWriter)} and {@link #writeDialogStylesheets(PrintWriter)}.
	 */
	@Deprecated
	public abstract void writeOldStylesheetLinks(PrintWriter links, IncludeManager.Mode mode);

	
	/**
	 * Get the id of the appropriate "sidebar" entry.
	 * @param context the current context.
	 * @param jreq the current project's journal request.
	 * @return null if no project is requested, the project's sidebar entry id for a single requested project, or otherwise the journal's default sidebar entry id.
	 */
	public TractionId getSidebarEntryId(Context context, CJournalRequest jreq) {
		TractionId id;
		final Project[] projects = jreq.getProjects();
		// The behaviour depends only on how many projects are requested, not on which ones.
		switch (projects.length) {
		case 0:
			id = null; // No projects means no info.
			break;
		case 1:
			// A single requested project uses its own sidebar setting.
			id = projects[0].getSettings().getSidebarEntryId(context);
			break;
		default:
			// Use the journal's default project settings.
			id = context.getJournal().getJournalProperties().getDefaultProjectSettings().getSidebarEntryId(context);
			break;
		}
		return id;
	}

	
	/**
	 * Insure this request is by a writer and not a reader. 
	 */
	public abstract void checkLicensePermitsWrite();


	/**
	 * Test whether the given URL is a valid return-to URL.
	 */
	public abstract boolean isValidReturnToUrl(String possibleReturnToUrl);	
}
