package com.bralatix.sdk;

/**
 * An implementation of {@link IndexEntryType} that identifies entries by their entry class property value.
 */
public final class EntryClassIndexEntryType extends IndexEntryType {
    public EntryClassIndexEntryType(Configuration config) {
        super(config);
    }

    @Override
    public final boolean claims(ClassifyEntryData entry) {
        // Claim it iff the entry's "_class" property value is the same as this name.
        if (getName().equals(entry.getEntryPropertyValue("_class"))) {
            return true;
        }
        else {
            return false;
        }
    }
}
