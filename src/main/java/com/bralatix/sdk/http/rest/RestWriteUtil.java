package com.bralatix.sdk.http.rest;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.http.PreConditionFailedMessageException;
import com.bralatix.sdk.http.SimpleTractionHttpServlet;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.JSONUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Helpers shared by the REST write operations.
 */
public final class RestWriteUtil {
	
	/**
	 * Upper bound on the declared Content-Length of a JSON body, 64 * 1024 * 1024 = 67108864
	 * bytes; only the declared length is compared, not the bytes actually read.
	 */
	public static final int		MAX_JSON_BODY_BYTES = 64 * 1024 * 1024; // 64mb
	
	/**
	 * The "result" property key of a top-level operation response.
	 */
	private static final String RESULT_KEY = "result";
	
	private RestWriteUtil() {}
	
	/**
	 * Gets the target path parts of the current request as a list
	 */
	public static final List<String> getTargetPathParts(Context context) {
		// The servlet stores the split target path under this attribute; when it is absent or
		// empty the result is an empty list, never null.
		SimpleTractionHttpServlet.TargetPathParts parts = context.getRequest().getAttribute("RequestHandler.target", SimpleTractionHttpServlet.TargetPathParts.class);
		
		if (parts == null || parts.isEmpty()) {
			return ImmutableList.of();
		}
		
		ImmutableList.Builder<String> ret = ImmutableList.builder();
		// The first part is held apart from the rest, so it is added before iterating the others
		// to keep path order.
		ret.add(parts.getFirst());
		
		for (Iterator<String> others = parts.getOthers(); others.hasNext(); ) {
			ret.add(others.next());
		}
		
		return ret.build();
	}
	
	/**
	 * Checks if a request is a multipart request, as needed to accept a file upload.
	 */
	public static final boolean isMultipart(TractionRequest req) {
		// A null content type does not match, since the case-insensitive startsWith returns false
		// for null.
		return Strings.CI.startsWith(req.getContentType(), "multipart/");
	}
	
	/**
	 * Checks that a multipart request isn't being sent by a third party. Absent an
	 * X-Requested-With header, the referrer must match the request's scheme and host.
	 */
	public static final void checkMultipartCsrf(Context context) {
		TractionRequest req = context.getRequest();
		// A custom X-Requested-With header can't be set by a plain cross-site form post, so only
		// requests without it need the referrer check.
		if (isMultipart(req) && req.getHeader("X-Requested-With") == null) {
			req.checkReferrerBaseMatchesSchemeAndHostX();
		}
	}
	
	/**
	 * Read the body as a single JSON object, or fail with MessageException otherwise.
	 */
	public static final JsonObject readJsonBody(Context context) {
		TractionRequest req = context.getRequest();
		String contentType = req.getContentType();
		
		// The prefix match accepts parameters such as "application/json; charset=utf-8"; a missing
		// content type is rejected.
		if (!Strings.CI.startsWith(contentType, "application/json")) {
			throw new MessageException("Expected an application/json request body.");
		}
		
		// An unknown length (typically -1) passes this check.
		if (req.getContentLength() > MAX_JSON_BODY_BYTES) {
			throw new MessageException("Request body is too large.");
		}
		
		JsonObject body;
		try {
			body = JSONUtil.readJsonObject(req.getReader());
		} catch (IOException e) {
			throw new MessageException("The request body could not be parsed as a JSON object.", e);
		}
		
		// A body that isn't a JSON object comes back as null here and is reported separately from
		// a parse failure.
		if (body == null) {
			throw new MessageException("Expected a JSON object as the request body.");
		}
		
		return body;
	}
	
	/**
	 * Reads a request body as application/json like readJsonBody(), or, for a multipart request
	 * (a file upload), reads the equivalent JSON from the "json" form field or from the form
	 * fields posted alongside the file.
	 */
	public static final JsonObject readWriteBody(Context context) {
		TractionRequest req = context.getRequest();
		
		if (!isMultipart(req)) {
			return readJsonBody(context);
		}
		
		// The CSRF check runs before any form field is read, so a third-party upload is rejected
		// before its contents are used.
		checkMultipartCsrf(context);
		
		String json = req.getParameter("json");
		// A "json" field wins entirely; the individual form fields below are then ignored.
		if (json != null) {
			try {
				JsonElement parsed = JsonParser.parseString(json);
				if (!parsed.isJsonObject()) {
					// Thrown inside the try, but MessageException is not a JsonParseException, so
					// it passes through with its own message.
					throw new MessageException("Expected a JSON object in the \"json\" form field.");
				}
				return parsed.getAsJsonObject();
			} catch (JsonParseException e) {
				throw new MessageException("The \"json\" form field could not be parsed as a JSON object.", e);
			}
		}
		
		JsonObject body = new JsonObject();
		// Only these fields are copied, each as a string; fields not listed here (e.g. "draft" or
		// "baseVersion") can only be sent through the "json" field.
		for (String name : new String[] { "project", "title", "content", "contentFormat", "entryClass", "target", "destination" }) {
			String value = req.getParameter(name);
			if (value != null) {
				body.addProperty(name, value);
			}
		}
		
		// Repeated "labels" fields become one array, in the order posted.
		String[] labels = req.getParameterValues("labels");
		if (labels != null) {
			JsonArray labelsArray = new JsonArray();
			for (String label : labels) {
				labelsArray.add(label);
			}
			body.add("labels", labelsArray);
		}
		
		return body;
	}
	
	/**
	 * Gets one of the string properties (e.g. "title") of a JSON body, or null if missing.
	 */
	public static final String getString(JsonObject body, String name) {
		JsonElement elm = body.get(name);
		if (elm == null || elm.isJsonNull()) {
			return null;
		}
		// Numbers and booleans are primitives too and are returned as their string form, e.g. 5
		// becomes "5"; objects and arrays are rejected.
		if (!elm.isJsonPrimitive()) {
			throw new MessageException("Expected a string value for \"" + name + "\".");
		}
		return elm.getAsString();
	}
	
	/**
	 * Same as getString but fails when the value is missing or blank.
	 */
	public static final String getRequiredString(JsonObject body, String name) {
		String value = getString(body, name);
		if (StringUtils.isBlank(value)) {
			throw new MessageException("A value for \"" + name + "\" is required.");
		}
		return value;
	}
	
	/**
	 * Gets a string or array-of-strings property (e.g. "labels") of a JSON body as a list.
	 */
	public static final List<String> getStringList(JsonObject body, String name) {
		JsonElement elm = body.get(name);
		if (elm == null || elm.isJsonNull()) {
			return ImmutableList.of();
		}
		
		// A single string is accepted as a one-element list, so "labels": "a" equals "labels":
		// ["a"].
		if (elm.isJsonPrimitive()) {
			return ImmutableList.of(elm.getAsString());
		}
		
		if (!elm.isJsonArray()) {
			throw new MessageException("Expected an array of strings for \"" + name + "\".");
		}
		
		List<String> ret = new ArrayList<>();
		for (JsonElement item : elm.getAsJsonArray()) {
			// JsonNull is not a JsonPrimitive, so a null element is rejected.
			if (!(item instanceof JsonPrimitive)) {
				throw new MessageException("Expected an array of strings for \"" + name + "\".");
			}
			ret.add(item.getAsString());
		}
		
		return ret;
	}
	
	/**
	 * Resolves a project specification (an ID or name) to a Project, or fails with
	 * MessageException when it isn't valid.
	 */
	public static final Project resolveProject(Context context, String projectSpec) {
		// Blank specs fail early instead of being passed to the factory.
		if (StringUtils.isBlank(projectSpec)) {
			throw new MessageException("A project must be specified.");
		}
		
		Project project = context.getSdkFactory().createProjectFromIdOrName(projectSpec);
		if (!project.isValid()) {
			throw new MessageException(projectSpec + " is not a valid project.");
		}
		
		return project;
	}
	
	/**
	 * Parses an entry-or-item specification (a numeric FQID or a traction ID) to a
	 * TractionId, or fails with GenericNotFoundMessageException when it isn't recognized.
	 */
	public static final TractionId parseEntryOrItemId(Context context, String targetIdSpec) {
		if (StringUtils.isBlank(targetIdSpec)) {
			throw new MessageException("A target ID must be specified.");
		}
		
		// Long.MIN_VALUE marks a non-numeric spec, so it and any negative number fall through to
		// traction ID parsing.
		long fqid = NativeTypeConversion.stringToLong(targetIdSpec, Long.MIN_VALUE);
		if (fqid >= 0) {
			TractionId ret;
			try {
				ret = context.getSdkFactory().createTractionId(fqid);
			} catch (MessageException e) {
				// An unrecognized ID is reported as not found
				throw new GenericNotFoundMessageException("Unrecognized ID: " + targetIdSpec, e);
			}
			if (ret.isValid()) {
				return ret;
			}
			throw new GenericNotFoundMessageException("Unrecognized ID: " + targetIdSpec);
		}
		
		TractionId ret = context.getRapidSelector().parseTractionId(targetIdSpec);
		
		if (ret == null || !ret.isValid()) {
			throw new GenericNotFoundMessageException("Unrecognized ID: " + targetIdSpec);
		}
		
		return ret;
	}
	
	/**
	 * Applies the optional content fields (title, content, contentFormat, labels, entryClass
	 * and draft) of a JSON body to a NewContentEntry.
	 */
	public static final void applyContentFields(Context context, NewContentEntry entry, JsonObject body) {
		String title = getString(body, "title");
		if (title != null) {
			entry.setTitle(title);
		}
		
		String content = getString(body, "content");
		if (content != null) {
			entry.setContent(content);
		}
		
		String contentFormat = getString(body, "contentFormat");
		// Always set, so a missing or unrecognized contentFormat resets the entry to HTML.
		entry.setContentFormat(NewContentEntry.ContentFormat.fromString(contentFormat, NewContentEntry.ContentFormat.HTML));
		
		// has() rather than a null check, so an explicit null or [] clears the labels while an
		// absent key leaves them unchanged.
		if (body.has("labels")) {
			entry.setLabels(getStringList(body, "labels"));
		}
		
		String entryClassName = getString(body, "entryClass");
		if (entryClassName != null) {
			entry.setEntryClass(resolveEntryClass(entryClassName));
		}
		
		JsonElement draft = body.get("draft");
		if (draft != null && !draft.isJsonNull()) {
			// "draft": true means not published on submit; a non-boolean value converts by Gson's
			// rules or throws.
			entry.setPublishOnSubmit(!draft.getAsBoolean());
		}
	}
	
	/**
	 * Resolves an entry class name to an EntryClass, or fails with MessageException (listing
	 * the valid values) when it isn't recognized.
	 */
	public static final EntryClass resolveEntryClass(String entryClassName) {
		EntryClass entryClass = ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClassName);
		if (entryClass == null) {
			// Retried in lower case before scanning the selectable classes by name and display
			// name.
			entryClass = ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClassName.toLowerCase());
		}
		
		if (entryClass != null) {
			return entryClass;
		}
		
		List<String> validNames = new ArrayList<>();
		for (EntryClass selectable : ServerConfiguration.getInstance().getEntryClassFactory().getSelectableEntryClasses()) {
			if (entryClassName.equalsIgnoreCase(selectable.getName()) || entryClassName.equalsIgnoreCase(selectable.getDisplayName())) {
				return selectable;
			}
			// Names are de-duplicated for the error listing, keeping first-seen order.
			if (!validNames.contains(selectable.getName())) {
				validNames.add(selectable.getName());
			}
		}
		
		throw new MessageException(entryClassName + " is not a recognized entry class. Valid values: "
			+ String.join(", ", validNames) + ".");
	}
	
	/**
	 * Applies any attached file data onto a NewContentEntry. Files uploaded as a multipart
	 * form post are picked up off the request, and each "attachments" entry of the JSON body
	 * resolves to a temp file either via "contentBase64" or via a "serverFileId" referencing
	 * a temp file uploaded beforehand.
	 */
	public static final void applyAttachments(Context context, NewContentEntry entry, JsonObject body) {
		List<? extends TempFile> uploaded = context.getRequest().getFiles();
		// Multipart file parts are added before any JSON-described attachments.
		if (uploaded != null && !uploaded.isEmpty()) {
			entry.addAttachments(uploaded);
		}
		
		// A null body is tolerated here, unlike the other apply methods.
		if (body == null || !body.has("attachments")) {
			return;
		}
		
		JsonElement attachments = body.get("attachments");
		if (attachments.isJsonNull()) {
			return;
		}
		if (!attachments.isJsonArray()) {
			throw new MessageException("Expected an array for \"attachments\".");
		}
		
		for (JsonElement elm : attachments.getAsJsonArray()) {
			if (!elm.isJsonObject()) {
				throw new MessageException("Expected an array of objects for \"attachments\".");
			}
			entry.addAttachment(resolveAttachmentTempFile(context, elm.getAsJsonObject()));
		}
	}
	
	/**
	 * Resolves a single attachment descriptor from a JSON body to a TempFile, either from
	 * base64 inlined content or from a temp file uploaded beforehand.
	 */
	public static final TempFile resolveAttachmentTempFile(Context context, JsonObject attachment) {
		String filename = getRequiredString(attachment, "filename");
		String contentBase64 = getString(attachment, "contentBase64");
		String serverFileId = getString(attachment, "serverFileId");
		
		// contentBase64 takes precedence when both it and serverFileId are given.
		if (contentBase64 != null) {
			byte[] content;
			try {
				content = Base64.getDecoder().decode(contentBase64);
			} catch (IllegalArgumentException e) {
				throw new MessageException("Invalid base64 content for attachment \"" + filename + "\".", e);
			}
			
			FileData metadata = new FileData();
			metadata.setFilename(filename);
			metadata.setContentType(getString(attachment, "contentType"));
			metadata.setDescription(StringUtils.defaultString(getString(attachment, "description")));
			
			TempFile tempFile;
			try {
				// The supplier opens a new stream over the same decoded bytes each time it is
				// called.
				tempFile = context.getSdkFactory().tryToCreateNewTempFile(() -> new ByteArrayInputStream(content), metadata);
			} catch (IOException e) {
				throw new MessageException("Failed to accept attachment \"" + filename + "\".", e);
			}
			// Creation can report failure through the temp file rather than by throwing.
			if (tempFile.hadError()) {
				throw new MessageException(tempFile.getErrorMessage());
			}
			return tempFile;
		}
		
		if (serverFileId != null) {
			return AttachmentStaging.resolveServerFileId(context, serverFileId, attachment);
		}
		
		throw new MessageException("Each attachment must supply either \"contentBase64\" or a \"serverFileId\" from POST /traction/rest/attachment.");
	}
	
	/**
	 * Rejects the edit when the JSON body's optional "baseVersion" refers to an entry version
	 * other than the current version of the entry being edited. Without "baseVersion" no
	 * check is made.
	 */
	public static final void checkBaseVersion(JsonObject body, NewEdit ne) {
		String baseVersion = getString(body, "baseVersion");
		if (baseVersion == null) {
			return;
		}
		
		long expected = NativeTypeConversion.stringToLong(baseVersion, Long.MIN_VALUE);
		// Long.MIN_VALUE is the conversion's failure marker, so a non-numeric token is rejected
		// here.
		if (expected == Long.MIN_VALUE) {
			throw new MessageException("The \"baseVersion\" token is not valid.");
		}
		
		// Compared against the FQID of the entry's current version; a mismatch is a precondition
		// failure, not a plain message error.
		long current = ne.getTarget().getVersionId().getFqid();
		if (expected != current) {
			throw new PreConditionFailedMessageException("The entry was modified after the version you edited (baseVersion "
				+ expected + ", current " + current + "). Re-fetch and re-apply your changes.");
		}
	}
	
	/**
	 * Creates the standard result structure for POST operations
	 */
	public static final Map<String, Object> createResult(Context context, TractionId id, String action) {
		return ImmutableMap.of(RESULT_KEY, createResultMap(context, id, action));
	}
	
	/**
	 * Same as above but returns the result itself (the map behind RESULT_KEY) so an operation
	 * can add more properties to it before wrapping it with createResult(Object).
	 */
	public static final Map<String, Object> createResultMap(Context context, TractionId id, String action) {
		TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();
		// Permalink mode so the returned URL keeps pointing to this entry.
		urlgen.setPermalinkMode(true);
		
		// Mutable and ordered so callers can add properties and the JSON keeps this key order.
		Map<String,Object> ret = new LinkedHashMap<>();
		ret.put("tractionId", id.toString());
		ret.put("fqid", id.getFqid());
		ret.put("url", urlgen.singleEntry(id));
		ret.put("action", action);
		
		return ret;
	}
	
	/**
	 * Same as above but doesn't create the standard result structure, just treats your result
	 * as the default result to print back
	 */
	public static final Map<String, Object> createResult(Object result) {
		return ImmutableMap.of(RESULT_KEY, result);
	}
	
	/**
	 * Sends the result back to the client
	 */
	public static final void sendResult(Context context, Object result, int httpResponseStatusCode) throws IOException {
		JSONUtil.sendResponse(context, result, httpResponseStatusCode);
	}

}
