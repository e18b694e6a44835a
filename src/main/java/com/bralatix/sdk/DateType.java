/*
 * Reads and writes one date field of an entry, whether the entry is saved, unsaved or held as a
 * property set, with NONE as a built-in no-op. Callers should check canBeAuthored before using the
 * apply methods. NONE returns false there, returns null from every getter, and throws
 * UnsupportedOperationException from both apply methods.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

/**
 * DateType is a date assigned to an entry; the field represented by the
 * DateType is implementation-defined.
 * 
 */
public interface DateType {

	/**
	 * @return get the name of the field represented by this DateType.
	 */
	String getName();

	UTCDisplayDate getDateFromEntry(final Entry entry);
	UTCDisplayDate getDateFromNewEntry(final NewEntry newEntry);
	
	UTCDisplayDate getDateFromProperties(final EntryClass entryClass, final GetProperty props);

	public boolean canBeAuthored();
	
	void applyToEntry(NewContentEntry entry, UTCDisplayDate date);
	
	void applyToProperties(final EntryClass entryClass, GetPutProperty props, UTCDisplayDate date);
	
	public static final DateType NONE = new DateType() {
		@Override
		public final String getName() {
			return "";
		}
		
		@Override
		public final UTCDisplayDate getDateFromEntry(final Entry entry) {
			// Null means no date, because NONE has no field to read from.
			return null;
		}
		
		@Override
		public final UTCDisplayDate getDateFromNewEntry(final NewEntry entry) {
			return null;
		}

		@Override
		public final UTCDisplayDate getDateFromProperties(final EntryClass entryClass, final GetProperty props) {
			return null;
		}
		
		@Override
		public final boolean canBeAuthored() {
			return false;
		}
		
		// Writing is refused because NONE has no field to store a date in.
		@Override
		public final void applyToEntry(final NewContentEntry entry, final UTCDisplayDate date) {
			throw new UnsupportedOperationException();
		}
		@Override
		public final void applyToProperties(final EntryClass entryClass, final GetPutProperty props, final UTCDisplayDate date) {
			throw new UnsupportedOperationException();
		}
	};
}
