/*
 * Resolves the target, reads the required "action", and returns the map from
 * RestPmFields.applyStatus nested under "status" in the standard result. No edit is opened or
 * submitted and no "baseVersion" check is made, so the result describes the requested ID.
 */
package com.bralatix.sdk.http.rest;

import com.google.gson.JsonObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Sets an entry's status. The body carries the required "action" - see
 * RestPmFields#applyStatus().
 */
public final class SetEntryStatusOperation {
	
	private SetEntryStatusOperation() {}
	
	public static final void execute(Context context, String targetIdSpec) throws TractionException, IOException {
		JsonObject body = RestWriteUtil.readJsonBody(context);
		
		TractionId id = RestWriteUtil.parseEntryOrItemId(context, targetIdSpec);
		String action = RestWriteUtil.getRequiredString(body, "action");
		Map<String,Object> status = RestPmFields.applyStatus(context, id, action);
		
		// createResultMap returns a mutable LinkedHashMap, which lets "status" be added before
		// createResult(Object) wraps it.
		Map<String,Object> result = RestWriteUtil.createResultMap(context, id, "status");
		result.put("status", status);
		
		RestWriteUtil.sendResult(context, RestWriteUtil.createResult(result), HttpServletResponse.SC_OK);
	}
	
}
