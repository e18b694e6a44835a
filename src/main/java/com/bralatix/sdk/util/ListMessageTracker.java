/*
 * Collects error, warning, confirmation and info messages in four separate lists that keep
 * insertion order and duplicates. Each add method appends to one list, each had method reports
 * whether that list is non-empty, and each get method hands back a copy.
 */
package com.bralatix.sdk.util;

import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListMessageTracker implements MessageTracker {

	/**
	 * Nothing in the class removes entries, so once a list holds a message, its had check stays
	 * true for the life of the tracker.
	 */
	private final ArrayList<String> errorMessages = new ArrayList<String>();
	private final ArrayList<String> warningMessages = new ArrayList<String>();
	private final ArrayList<String> confirmationMessages = new ArrayList<String>();
	private final ArrayList<String> infoMessages = new ArrayList<String>();
	
	@Override
	public final void addErrorMessage(String errorMessage) {
		// Unlike the bulk adders, a single message goes through CollectionsUtil.addIfNotNull
		// rather than being appended directly.
		CollectionsUtil.addIfNotNull(errorMessage, errorMessages);
	}
	
	@Override
	public final void addWarningMessage(String warningMessage) {
		CollectionsUtil.addIfNotNull(warningMessage, warningMessages);
	}
	
	@Override
	public final void addConfirmationMessage(String confirmationMessage) {
		CollectionsUtil.addIfNotNull(confirmationMessage, confirmationMessages);
	}
	
	@Override
	public final void addInfoMessage(String infoMessage) {
		CollectionsUtil.addIfNotNull(infoMessage, infoMessages);
	}
	
	@Override
	public final void addErrorMessages(Collection<String> errorMessages) {
		// A null collection is ignored, but addAll copies every element as it is, so null entries
		// inside a non-null collection do reach the list.
		if (errorMessages != null) {
			this.errorMessages.addAll(errorMessages);
		}
	}
	
	@Override
	public final void addWarningMessages(Collection<String> warningMessages) {
		if (warningMessages != null) {
			this.warningMessages.addAll(warningMessages);
		}
	}
	
	@Override
	public final void addConfirmationMessages(Collection<String> confirmationMessages) {
		if (confirmationMessages != null) {
			this.confirmationMessages.addAll(confirmationMessages);
		}
	}
	
	@Override
	public final void addInfoMessages(Collection<String> infoMessages) {
		if (infoMessages != null) {
			this.infoMessages.addAll(infoMessages);
		}
	}
	
	@Override
	public final boolean hadErrors() {
		if (errorMessages.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean hadWarnings() {
		if (warningMessages.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean hadConfirmations() {
		if (confirmationMessages.isEmpty()) {
			return false;
		}
		return true;
	}
	
	@Override
	public final boolean hadInfo() {
		if (infoMessages.isEmpty()) {
			return false;
		}
		return true;
	}
	
	public final List<String> getErrorMessages() {
		// A fresh copy is returned, so callers may sort or edit it without changing the tracker.
		return new ArrayList<String>(errorMessages);
	}

	public final List<String> getWarningMessages() {
		return new ArrayList<String>(warningMessages);
	}

	public final List<String> getConfirmationMessages() {
		return new ArrayList<String>(confirmationMessages);
	}

	public final List<String> getInfoMessages() {
		return new ArrayList<String>(infoMessages);
	}
	
}
