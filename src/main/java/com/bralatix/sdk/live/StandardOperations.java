/*
 * Holds five shared operation instances, each known by a lowercase name, and maps names back to
 * them. getOperation matches names without regard to case, and the fixed getters hand out those
 * same instances.
 */
package com.bralatix.sdk.live;

import com.bralatix.sdk.i18n;

public class StandardOperations {

	public final static class SimpleOperation implements Operation {
	
		private final String name;
		/**
		 * Private, so only StandardOperations can create instances and the five constants stay the
		 * only ones.
		 */
		private SimpleOperation(String name) {
			this.name = name;
		}
		@Override public final String getName() { return name; }
		/**
		 * Builds the lookup key from the name, e.g. "entry_edit" becomes
		 * "operation_displayname_entry_edit".
		 */
		@Override public final String getDisplayName() { return i18n.core("operation_displayname_" + name); }
		
		@Override
		public final String toString() {
			return getDisplayName();
		}
	}
	
	private final static SimpleOperation ENTRY_EDIT = new SimpleOperation("entry_edit");
	private final static SimpleOperation ATTACHMENT_EDIT = new SimpleOperation("attachment_edit");
	private final static SimpleOperation ENTRY_CREATE = new SimpleOperation("entry_create");
	private final static SimpleOperation ENTRY_REPLY = new SimpleOperation("entry_reply");
	private final static SimpleOperation ENTRY_LABEL = new SimpleOperation("entry_label");
	
	/**
	 * Checks each constant in turn, so "ENTRY_EDIT" returns the entry_edit instance; an unknown or
	 * null name returns null.
	 */
	public final static Operation getOperation(String name) {
		if(ENTRY_EDIT.getName().equalsIgnoreCase(name)) return ENTRY_EDIT;
		else if(ATTACHMENT_EDIT.getName().equalsIgnoreCase(name)) return ATTACHMENT_EDIT;
		else if(ENTRY_CREATE.getName().equalsIgnoreCase(name)) return ENTRY_CREATE;
		else if(ENTRY_REPLY.getName().equalsIgnoreCase(name)) return ENTRY_REPLY;
		else if(ENTRY_LABEL.getName().equalsIgnoreCase(name)) return ENTRY_LABEL;
		else return null;
	}
	
	public final static Operation getEntryEdit() { return ENTRY_EDIT; }
	public final static Operation getAttachmentEdit() { return ATTACHMENT_EDIT; }
	public final static Operation getEntryCreate() { return ENTRY_CREATE; }
	public final static Operation getEntryReply() { return ENTRY_REPLY; }
	public final static Operation getEntryLabel() { return ENTRY_LABEL; }
}
