package com.bralatix.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.http.TractionRequest;

/**
 * the CommentParser class parses the results of a submission of the comment popup newsdialog.
 */
@Deprecated
public class CommentParser extends EntryDialogParser {

	public static final String FORM_NAME = "comment";
	
	public CommentParser(Configuration config, TractionRequest req) {
		super(config, req);
	}

	/**
	 * returns current action item if the trigger was 'Exec Action', and null otherwise.
	 */
	public String getViewAction() {
		RequestData reqdata = getRequestData();
		String trigger = reqdata.findTrigger();
		// Only 'Exec Action' yields the action, read straight from RequestData; any other trigger,
		// or none, yields null.
		if("Exec Action".equals(trigger)) {
			return reqdata.getValue("action");
		} else {
			return null;
		}
	}

}
