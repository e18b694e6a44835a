package com.bralatix.sdk;

public final class EntryClassIndexEntryType extends IndexEntryType {
	/**
	 * @param entry The entry data to check.
	 * 
	 * @return True if the entry has a "_class" property equal to the name of this type.
	 */
	@Override
	public final boolean claims(IndexEntryType.ClassifyEntryData entry) {
		// Compared by this type's name, so a missing "_class" value never matches.
		if (getName().equals(entry.getEntryPropertyValue("_class"))) {
			return true;
		} else {
			return false;
		}
	}
}
