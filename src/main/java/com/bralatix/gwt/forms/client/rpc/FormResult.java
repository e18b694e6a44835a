/*
 * Carries a form submission result of properties plus an errors map, and treats a null or empty
 * errors map as success.
 */
package com.bralatix.gwt.forms.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;
import java.util.Map;

public class FormResult implements IsSerializable {
	
	public HashMap<String, String> properties;
	public HashMap<String, String> errors;
	
	public FormResult() { }
	
	public FormResult(final HashMap<String, String> properties, final HashMap<String, String> errors) {
		this.properties = properties;
		this.errors = errors;
	}
	
	public boolean hasErrors() {
		if (this.errors == null || this.errors.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * This joins error values with newlines and drops keys, so two errors give "a\nb". The order
	 * follows HashMap iteration.
	 */
	public String getErrorMessage() {
		if (!hasErrors()) {
			return null;
		}
		StringBuilder ret = new StringBuilder();
		for (Map.Entry<String, String> e : this.errors.entrySet()) {
			if (ret.length() > 0) {
				ret.append("\n");
			}
			ret.append(e.getValue());
		}
		return ret.toString();
	}
}
