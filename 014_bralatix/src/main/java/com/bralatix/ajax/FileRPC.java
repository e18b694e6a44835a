package com.bralatix.ajax;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.view.all.AbstractFileView;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * FileRPC is a file view that, instead of outputting a rendered HTML partial view representing the results,
 * returns a JSON object to be used programmatically by client-side code.
 */
public class FileRPC extends AbstractFileView {

	private final static String RESULT_PROP_NAME_FILEDATA = "filedata";

	private final static String RESULT_PROP_NAME_SUCCESS = "success";
	private final static String RESULT_PROP_NAME_SUCCESS_MESSAGE = "successMessage";
	private final static String RESULT_PROP_NAME_WARNING_MESSAGE = "warningMessage";
	private final static String RESULT_PROP_NAME_ERROR_MESSAGE = "errorMessage";

	private final static String SERVER_PROP_NAME_SKIP_CSRF_CHECKS = "filerpc_skip_csrf_checks";

	private final static String PARAM_NAME_BASE64 = "base64";

	/**
	 * <p>
	 * Checks request for validity. Checks request method and, to hopefully block Cross Site Request Forgeries (CSRF),
	 * the "Referer" header and the browser ID.
	 * </p>
	 * <p>
	 * Should be overridden by subclasses as needed.
	 * </p>
	 */
	@Override
	protected void checkValidRequestX() throws MessageException {

		// Skip CSRF checks if this server is set to skip them and proceed as a valid request
		if (context.getServer().getSettings().getBooleanProperty(SERVER_PROP_NAME_SKIP_CSRF_CHECKS)) {
			// When the server setting is on, none of the POST, Referer or browser ID checks below
			// run.
			return;
		}

		// FileRPC requests must be performed with POST
		try {
			context.getRequest().checkPostX();
		} catch (MessageException e) {
			// The failure is logged and then rethrown, so the request is rejected at the first
			// check that fails.
			Debug.logWarning(Debug.webdav, e, "FileRPC requests must use the POST method");
			throw e;
		}

		// Make sure that the "Referer" header points to the correct server.
		try {
			context.getRequest().checkReferrerBaseMatchesSchemeAndHostX();
		} catch (MessageException e) {
			Debug.logWarning(Debug.webdav, e, "FileRPC failed to match the base from the Referer URL with the Scheme/Host or with the published base URL for this server");
			throw e;
		}

		// Check browser ID programmatically
		try {
			context.getSecurityManager().checkBrowserIdX(context);
		} catch (MessageException e) {
			Debug.logWarning(Debug.webdav, e, "FileView requests require Browser ID match");
			throw e;
		}
	}

	@Override
	protected final void sendResponse(Result result) throws IOException {
		// Return the raw data.  This could be a list or a map.
		JSONUtil.sendResponse(context, getResponseObject(result), result.getHttpResponseStatusCode());
	}

	/**
	 * @param result
	 * @return either a HashMap of {@link String} attribute names and attribute value objects for the given {@link SingleResult}, or a {@link java.util.List} of HashMap objects for the given {@link MultiResult}
	 */
	private final Object getResponseObject(Result result) {
		// Any result that is not a SingleResult is cast to MultiResult, so a new Result subtype
		// would fail here with a ClassCastException.
		if (result instanceof SingleResult) {
			return getSingleData(((SingleResult) result));
		} else {
			// Each entry keeps the same shape as a single-result map, so a client can handle both
			// with one parser, getting a list only for MultiResult.
			return ((MultiResult) result).results
			.stream()
			.map(this::getSingleData)
			.collect(Collectors.toList());
		}
	}

	private final HashMap<String, Object> getSingleData(SingleResult result) {
		HashMap<String, Object> data = new HashMap<String, Object>();

		// a move that prompted needs confirmation before overwriting
		if (result.prompt && "move".equals(result.getMethodName())) {
			// This flag is the string "1", while the success flag is the integer 1 or 0.
			data.put("requiresOverwrite", "1");
		}

		if (result.wasSuccessful()) {
			data.put(RESULT_PROP_NAME_SUCCESS, 1);
			// The success message is never null; a missing confirmation becomes an empty string.
			data.put(RESULT_PROP_NAME_SUCCESS_MESSAGE, StringUtils.defaultString(result.confirmationMessage));
			if (result.warning != null) {
				data.put(RESULT_PROP_NAME_WARNING_MESSAGE, result.warning.getMessage());
			}
			addFileData(result, data);
		} else {
			// A failed result always carries an error message, even when no error object is
			// present.
			data.put(RESULT_PROP_NAME_SUCCESS, 0);
			if (result.error != null) {
				data.put(RESULT_PROP_NAME_ERROR_MESSAGE, result.error.getMessage());
			} else {
				// no error given, so use a generic message
				data.put(RESULT_PROP_NAME_ERROR_MESSAGE, i18n.core("Error"));
			}
		}

		return data;
	}

	private final void addFileData(SingleResult result, HashMap<String, Object> data) {
		// Delete and clearcaches return no file data, since the file may no longer be there for
		// metadata.
		if ("delete".equals(result.getMethodName())
				|| "clearcaches".equals(result.getMethodName())) {
			// these methods return no file data
		} else {
			// The filedata key is left out entirely when the metadata lookup returns null.
			CollectionsUtil.putIfNotNull(RESULT_PROP_NAME_FILEDATA, getFileMetadata(result.getNewOrRequestedPath()), data);
		}

	}

	private final Map<String, Object> getFileMetadata(String filePath) {
		try {
			return context.getJournal().getFile(filePath, context.getDefaultJournalRequest()).getMetadata();
		} catch (Exception e) {
			// Don't muck up the data transfer due to this ancillary data being unavailable.
			Debug.logWarning(Debug.webdav, e, "Unexpected failure retrieving filedata (FileRPC) for " + filePath);
			// Returning null here means the filedata key is just omitted, so the success response
			// is still sent.
			return null;
		}
	}
}
