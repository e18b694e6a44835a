package com.bralatix.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.http.TractionRequest;

/**
 * the NoteParser class parses the results of a submission of the note popup newsdialog.
 */
@Deprecated
public class NoteParser extends EntryDialogParser 
{
	public static final String FORM_NAME = "note";
	
	public NoteParser(Configuration config, TractionRequest req) {
		super(config, req);
	}

	public String getViewAction() {
		RequestData reqdata = getRequestData();
		String trigger = reqdata.findTrigger();
		// Only 'Exec Action' yields the action; any other trigger, or none, gives null.
		if("Exec Action".equals(trigger)) {
			return reqdata.getValue("action");
		} else {
			return null;
		}
	}

}
