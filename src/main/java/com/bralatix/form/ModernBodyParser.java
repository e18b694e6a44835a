package com.bralatix.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.StandardFormParser;
import com.bralatix.sdk.http.TractionRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * the ModernBodyParser class parses the action parameter of a body form submission.
 */
@Deprecated
public class ModernBodyParser extends StandardFormParser {
	
	public ModernBodyParser(Configuration config, TractionRequest req) {
		super(config, req);
	}

	/**
	 * returns the action item/category as a string, or null if it is empty.
	 */
	public String getViewAction() {
		String ret = getRequestParameterValue("action");
		// An absent action and an empty one both become null, so callers need to test only for
		// null.
		if(StringUtils.isEmpty(ret)) {
			return null;
		} else {
			return ret;
		}
	}

}
