package com.bralatix.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.StandardFormParser;
import com.bralatix.sdk.http.TractionRequest;

/**
 * the CollectorParser class parses the results of a submission of the collector form.
 */
@Deprecated
public class CollectorParser extends StandardFormParser {
	
	public static final String FORM_NAME = "collector";
	
	public CollectorParser(Configuration config, TractionRequest req) {
		super(config, req);
	}

	/**
	 * returns current action item if the trigger was 'Exec Action', and null otherwise.
	 */
	public String getViewAction() {
		String trigger = getRequestData().findTrigger();
		// Only the 'Exec Action' trigger carries an action. Any other trigger, or none, yields
		// null; the constant-first equals() needs no null check.
		if("Exec Action".equals(trigger)) {
			return getRequestParameterValue("action");
		} else {
			return null;
		}
	}

}
