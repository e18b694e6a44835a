/*
 * Names a draft kind as a type and subtype pair; UNSPECIFIED supplies "unspecified" and
 * "_default".
 */
package com.bralatix.sdk.edit;

public interface PersonalDraftType {

	public static final PersonalDraftType UNSPECIFIED = new PersonalDraftType() {
		public final String  getType() { return "unspecified"; }
		public final String  getSubType() { return "_default"; }
	};
	
	public String getType();
	public String getSubType();
}
