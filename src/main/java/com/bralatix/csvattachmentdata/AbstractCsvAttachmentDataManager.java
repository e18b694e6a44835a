/*
 * Base implementation that supplies no-op lifecycle hooks and builds data for an entry from its
 * attachments. An entry qualifies when its entry class name equals the subclass's required name.
 * getData then sorts the entry's attachments by extension into CSV and spreadsheet lists and hands
 * both to the subclass's createData. A wrong class, a missing CSV or an IOException is logged and
 * gives a null result.
 */
package com.bralatix.csvattachmentdata;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCsvAttachmentDataManager<D> implements CsvAttachmentDataManager<D> {

	/**
	 * Compares case-insensitively, so "DATA.CSV" matches; a null extension is turned into an empty
	 * string and never matches.
	 */
	protected static final boolean isCsv(Attachment attach) {
		switch(StringUtils.defaultString(StringUtils.lowerCase(attach.getExtension()))) {
		case "csv":
			return true;
		}
		return false;
	}
	
	protected static final boolean isSpreadsheet(Attachment attach) {
		switch(StringUtils.defaultString(StringUtils.lowerCase(attach.getExtension()))) {
		case "xls":
		case "xlsx":
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing.
	 */
	@Override
	public void init() { }
	
	/**
	 * Does nothing.
	 */
	@Override
	public void reInit() { }

	/**
	 * @return {@code true} if {@code entry} has the required entry class,
	 * 		{@code false} otherwise.
	 */
	@Override
	public boolean wants(Entry entry) {
		if(getRequiredEntryClassName().equals(entry.getEntryClass().getName())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean wants(Entry entry, Attachment attachment) {
		// Spreadsheet attachments count here even though getData needs at least one CSV before it
		// builds any data.
		if(wants(entry) && (isCsv(attachment) || isSpreadsheet(attachment))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing.
	 */
	@Override
	public void onEntryCreated(Entry entry) { }
	
	/**
	 * Does nothing.
	 */
	@Override
	public void onEntryEdited(Entry entry) { }
	
	/**
	 * Does nothing.
	 */
	@Override
	public void onEntryDeleted(Entry entry) { }
	
	/**
	 * Does nothing.
	 */
	@Override
	public void onAttachmentEdited(Entry entry, Attachment attachment) { }
	
	/**
	 * Does nothing.
	 */
	@Override
	public void onAttachmentDeleted(Entry entry, Attachment attachment) { }

	@Override
	public D getData(Entry entry) {
		if(!getRequiredEntryClassName().equals(entry.getEntryClass().getName())) {
			Debug.logWarning(getClass().getName() + ": " + entry + " does not have the required EntryClass.");
			return null;
		}
		// Each attachment lands in at most one list because the CSV test runs first, and other
		// extensions are dropped: a.csv, b.XLSX and c.pdf give csvs [a.csv] and spreadsheets
		// [b.XLSX].
		List<Attachment> csvs = new ArrayList<>();
		List<Attachment> spreadSheets = new ArrayList<>();
		AttachmentIterator attachments = entry.getAttachments();
		while(attachments.hasNext()) {
			Attachment attach = attachments.next();
			if(isCsv(attach)) {
				csvs.add(attach);
			} else if(isSpreadsheet(attach)) {
				spreadSheets.add(attach);
			}
		}
		// Spreadsheets alone are not enough; without a CSV no data is built.
		if(csvs.isEmpty()) {
			Debug.logWarning(getClass().getName() + ": " + entry + " does not have a CSV attachment?");
			return null;
		}
		try {
			return createData(entry, csvs, spreadSheets);
		} catch(IOException e) {
			Debug.logWarning(e, getClass().getName() + ": failed to process CSV attachment data for " + entry);
			return null;
		}
	}

	protected abstract String getRequiredEntryClassName();
	
	/**
	 * Receives a non-empty CSV list and a possibly empty spreadsheet list, each in the attachment
	 * iterator's order.
	 */
	protected abstract D createData(Entry entry, List<Attachment> csvs, List<Attachment> spreadSheets) throws IOException;
	
}
