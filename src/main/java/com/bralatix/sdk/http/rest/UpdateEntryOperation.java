package com.bralatix.sdk.http.rest;

import com.google.gson.JsonObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Updates an existing entry (or item) - title, content, contentFormat, labels,
 * entry class, attachments (inlined in the JSON body or as multipart file parts),
 * start/due dates and user roles. Also accepts a "status"; failures applying it
 * do not fail the update, the "status" sub-result then says it was not applied
 * and why.
 * 
 * The body (or multipart "json" field) can carry "baseVersion"; the edit is
 * rejected when the entry has since been modified.
 */
public final class UpdateEntryOperation {
	
	private UpdateEntryOperation() {}
	
	public static final void execute(Context context, String targetIdSpec) throws TractionException, IOException {
		JsonObject body = RestWriteUtil.readWriteBody(context);
		
		TractionId id = RestWriteUtil.parseEntryOrItemId(context, targetIdSpec);
		
		String contentFormat = RestWriteUtil.getString(body, "contentFormat");
		// The format is passed when the edit is created as well as set again by
		// applyContentFields.
		NewEdit ne = context.getSdkFactory().createNewEntryEdit(id,
			NewContentEntry.ContentFormat.fromString(contentFormat, NewContentEntry.ContentFormat.HTML));
		// Checked right after the edit is created, before any field is applied.
		RestWriteUtil.checkBaseVersion(body, ne);
		
		RestWriteUtil.applyContentFields(context, ne, body);
		RestWriteUtil.applyAttachments(context, ne, body);
		
		JsonObject dates = RestPmFields.getDatesObject(body);
		if (dates != null) {
			RestPmFields.applyDates(context, ne, dates);
		}
		
		RestPmFields.applyUserRoles(context, ne, body);
		
		// Submitting creates a new version; status is applied to that new ID, after the update is
		// already saved.
		TractionId newId = ne.submit();
		Map<String,Object> result = RestWriteUtil.createResultMap(context, newId, "updated");
		
		// Apply a status to the new version when one was part of the request
		String status = RestWriteUtil.getString(body, "status");
		if (status != null) {
			try {
				// Status failures are caught so the already-submitted update still returns 200.
				result.put("status", RestPmFields.applyStatus(context, newId, status));
			} catch (TractionException | RuntimeException e) {
				// The update itself succeeded, so only report that the status could not be applied
				Map<String,Object> statusResult = new LinkedHashMap<>();
				statusResult.put("applied", false);
				statusResult.put("error", e.getMessage());
				result.put("status", statusResult);
			}
		}
		
		RestWriteUtil.sendResult(context, RestWriteUtil.createResult(result), HttpServletResponse.SC_OK);
	}
	
}
