/*
 * Opens an edit on the target entry and checks "baseVersion". It then applies the "properties"
 * object, followed by the "remove" list, to the edit's property set, counting each step. The edit
 * is submitted only when at least one step was counted, and the reply describes the new version
 * under action "properties".
 */
package com.bralatix.sdk.http.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.props.GetPutProperty;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Adds/changes and/or removes entry properties. The body carries a "properties"
 * object (property name to string value, a null value removes the property)
 * and/or a "remove" array of property names to delete. "baseVersion" is checked
 * by RestWriteUtil#checkBaseVersion().
 */
public final class UpdateEntryPropertiesOperation {
	
	private UpdateEntryPropertiesOperation() {}
	
	public static final void execute(Context context, String targetIdSpec) throws TractionException, IOException {
		JsonObject body = RestWriteUtil.readJsonBody(context);
		
		TractionId id = RestWriteUtil.parseEntryOrItemId(context, targetIdSpec);
		NewEdit ne = context.getSdkFactory().createNewEntryEdit(id);
		RestWriteUtil.checkBaseVersion(body, ne);
		
		GetPutProperty props = ne.getProperties();
		// This counts requested operations, not real differences: putting an unchanged value or
		// removing an absent name still counts.
		int changes = 0;
		
		if (body.has("properties")) {
			JsonElement propertiesElm = body.get("properties");
			if (!propertiesElm.isJsonObject()) {
				throw new MessageException("Expected an object for \"properties\".");
			}
			for (Map.Entry<String,JsonElement> property : propertiesElm.getAsJsonObject().entrySet()) {
				JsonElement value = property.getValue();
				if (value.isJsonNull()) {
					props.removeProperty(property.getKey());
				} else {
					// Numbers and booleans are primitives too, so {"priority": 3} is stored as the
					// string "3". Objects and arrays fail here.
					if (!value.isJsonPrimitive()) {
						throw new MessageException("Expected a string value for property \"" + property.getKey() + "\".");
					}
					props.putProperty(property.getKey(), value.getAsString());
				}
				changes++;
			}
		}
		
		// These removals run after the puts above, so a name both set in "properties" and listed
		// here is removed last. A single string is accepted as a one-name list.
		for (String name : RestWriteUtil.getStringList(body, "remove")) {
			props.removeProperty(name);
			changes++;
		}
		
		if (changes == 0) {
			throw new MessageException("No property changes specified.");
		}
		
		TractionId newId = ne.submit();
		RestWriteUtil.sendResult(context, RestWriteUtil.createResult(context, newId, "properties"), HttpServletResponse.SC_OK);
	}
	
}
