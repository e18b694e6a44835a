/*
 * Reads a JSON body, resolves the target entry and opens an edit on it, then checks "baseVersion"
 * before any date is touched, so a stale request fails without changing anything. The dates are
 * applied through RestPmFields, and the reply describes the new version under action "dates".
 */
package com.bralatix.sdk.http.rest;

import com.google.gson.JsonObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Sets, changes or clears the start and due dates of an entry. Accepts
 * "start"/"due" and/or "clearStart"/"clearDue" - see RestPmFields#applyDates().
 */
public final class SetEntryDatesOperation {
	
	private SetEntryDatesOperation() {}
	
	public static final void execute(Context context, String targetIdSpec) throws TractionException, IOException {
		JsonObject body = RestWriteUtil.readJsonBody(context);
		
		TractionId id = RestWriteUtil.parseEntryOrItemId(context, targetIdSpec);
		NewEdit ne = context.getSdkFactory().createNewEntryEdit(id);
		RestWriteUtil.checkBaseVersion(body, ne);
		
		JsonObject dates = RestPmFields.getDatesObject(body);
		// A missing dates object and one for which applyDates returns false both fail here, so an
		// empty request never submits a new version.
		if (dates == null || !RestPmFields.applyDates(context, ne, dates)) {
			throw new MessageException("No date changes specified. Provide \"start\" and/or \"due\" (or \"clearStart\"/\"clearDue\").");
		}
		
		// The result uses the ID returned by submit, not the ID from the request.
		TractionId newId = ne.submit();
		RestWriteUtil.sendResult(context, RestWriteUtil.createResult(context, newId, "dates"), HttpServletResponse.SC_OK);
	}
	
}
