/*
 * A submit exception whose message is the localized core string "submit_cancelled"; it keeps the
 * inherited 400 status.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.i18n;

public class SubmitCancelledException extends SubmitException {

	private static final long serialVersionUID = 3675952294242445525L;
	
	public SubmitCancelledException() {
		super(i18n.core("submit_cancelled"));
	}

}
