/*
 * Writes the CSV attachment data of the entry named in the request URL to the response as plain
 * text. generate loads that entry, asks getData for its data and prints the result. getData offers
 * the entry to the risk matrix manager first and then the standard manager, and the first manager
 * that wants the entry supplies the data.
 */
package com.bralatix.tom.view;

import com.google.common.collect.ImmutableList;
import com.bralatix.csvattachmentdata.CsvAttachmentDataManager;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.tom.TomUtil;

import java.io.IOException;

/**
 * This is a utility to dump CSV attachment data to the browser.
 */
public final class DumpCsvAttachmentData extends TractionView {

	public DumpCsvAttachmentData(ViewAssembly assembly) {
		super(assembly);
	}

	public final void generate() throws IOException {
		TractionId entryId = context.getUrl().getEntry();
		try {
			Entry entry = context.getJournal().getEntry(entryId, context.createCleanJournalRequest());
			Object data = getData(entry);

			TractionResponse response = context.getResponse();
			response.setHeader("Cache-Control", null);
			response.setContentType("text/plain");
			response.setCharacterEncoding(Encoding.getExternalEncoding());

			context.getWriter().println(data);

		} catch (AuthenticationException e) {
			// An authentication failure is handed to the exception's own bail handling rather than
			// rethrown.
			e.bail(context);
		} catch (JournalException e) {
			// Journal failures while loading the entry are rethrown wrapped in a MessageException.
			throw new MessageException(e);
		}

	}

	public final int getVolumeIndex() {
		return 0;
	}

	public final Object getData(Entry entry) throws MessageException {
		// Order matters: if both managers wanted an entry, the risk matrix manager would win
		// because the loop returns on the first match.
		for (CsvAttachmentDataManager<?> mgr : ImmutableList.of(TomUtil.getRiskMatrixManager(), TomUtil.getStandardManager())) {
			if (mgr.wants(entry)) {
				return mgr.getData(entry);
			}
		}

		// Reached only when neither manager wants the entry.
		throw new MessageException("No CSV attachment data to display.");
	}
}
