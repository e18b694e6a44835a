/*
 * Callbacks for printing entries: hooks before and after the list, one call per entry, and date
 * separators.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;

import java.io.IOException;
import java.util.Date;

@Deprecated
public interface EntryPrinter
{
	void printBeforeEntries() throws IOException;
	void printEntry(Entry msg) throws IOException;
	void printAfterEntries() throws IOException;
	void printDateSeperator(Date date) throws IOException;
}
