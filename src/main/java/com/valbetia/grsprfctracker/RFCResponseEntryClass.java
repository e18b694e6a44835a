/*
 * Response entry type that only passes the configuration to EntryClass.
 */
package com.valbetia.grsprfctracker;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;

/**
 * The RFC response entry class.
 *
 */
public final class RFCResponseEntryClass extends EntryClass {

	public RFCResponseEntryClass(Configuration config) {
		super(config);
	}
}
