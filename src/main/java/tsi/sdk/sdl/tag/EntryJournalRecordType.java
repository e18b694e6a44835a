/*
 * Prints the journal record type of the scope's current entry, as a name when the configuration
 * property "value" is "name" and as a code otherwise; nothing is written without a current entry,
 * and "?" is written for entries that are not Entry_.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.Entry_;

public class EntryJournalRecordType extends Tag {

	public EntryJournalRecordType(Configuration config) {
		super(config);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {

		Entry entry = scope.getCurrentEntry();
		if (entry == null) return;

		String printVal;
		// A missing or different "value" setting falls back to the code form.
		if ("name".equals(this.getConfiguration().getProperty("value")))
			printVal = getJournalRecordTypeName(entry);
		else
			printVal = String.valueOf(getJournalRecordTypeCode(entry));
		out.print(printVal);
	}

	private final String getJournalRecordTypeCode(Entry entry) {
		if (!(entry instanceof Entry_))
			return "?";

		return String.valueOf(((Entry_) entry).getRawJournalRecordType());
	}

	private final String getJournalRecordTypeName(Entry entry) {
		if (!(entry instanceof Entry_))
			return "?";

		return (((Entry_) entry).getRawJournalRecordTypeName());
	}

}
