/*
 * Result of pushing form values to the server. It holds the returned properties, per-field error
 * messages, the working draft and an optional reset draft. Callers check hasErrors before reading
 * getErrorMessage.
 */
package com.bralatix.gwt.forms.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.PersonalDraft;

import java.util.HashMap;
import java.util.Map;

public final class SetFormDataResult implements IsSerializable {
	
	public HashMap<String, String> properties;
	public HashMap<String, String> errors;
	public PersonalDraft workingDraft;
	public PersonalDraft resetDraft;

	public SetFormDataResult() {
	}

	public SetFormDataResult(
			final HashMap<String, String> properties, 
			final HashMap<String, String> errors, 
			final PersonalDraft workingDraft,
			final PersonalDraft resetDraft) {
		this.properties = properties;
		this.errors = errors;
		this.workingDraft = workingDraft;
		this.resetDraft = resetDraft;
	}
	
	/**
	 * A null errors map and an empty one both count as having no errors.
	 */
	public boolean hasErrors() {
		if (errors == null || errors.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null when there are no errors, so callers need no separate null-map check.
	 */
	public String getErrorMessage() {
		if (!hasErrors()) {
			return null;
		}
		final StringBuilder ret = new StringBuilder();
		// Only the messages are joined, not the field keys. For example, errors {a:"x", b:"y"}
		// give "x\ny", in HashMap order, which is not fixed.
		for (final Map.Entry<String, String> e : errors.entrySet()) {
			if (ret.length() > 0) {
				ret.append("\n");
			}
			ret.append(e.getValue());
		}
		return ret.toString();		
	}
	
}
