package com.bralatix.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.StandardFormParser;
import com.bralatix.sdk.http.TractionRequest;

/**
 * the EntryDialogParser is the abstract StandardFormParser for the comment and note popup newsdialogs.
 */
@Deprecated
public abstract class EntryDialogParser extends StandardFormParser 
{
	public EntryDialogParser(Configuration config, TractionRequest req) {
		super(config, req);
	}

	/**
	 * Comment and note dialogs each act on one entry, so the current item is the current entry.
	 */
	public String getCurrentItem() {
		return getCurrentEntry();
	}

}
