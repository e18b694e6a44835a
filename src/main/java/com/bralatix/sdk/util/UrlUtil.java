package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AttachmentFailedException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.NativeTypeConversion;
import core.traction.sdk.edit.AbstractNewContentEntry_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Base64;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class UrlUtil {
	private UrlUtil() {}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Client URL parameter modification
	//
	
	public static interface UrlModifierCallback<T> {
		public void modifyUrl(TractionUrl url, T param);
	}
	
	public static abstract class UrlParameterValueCallback implements UrlModifierCallback<String> {
		protected final String urlParameterName;
		
		public UrlParameterValueCallback(String urlParameterName) { this.urlParameterName = urlParameterName; }
	}
	
	public static class UrlParameterValueSetCallback extends UrlParameterValueCallback {
		public UrlParameterValueSetCallback(String urlParameterName) { super(urlParameterName); }
		
		@Override
		public void modifyUrl(TractionUrl url, String setValue) {
			// A null value is removed, then still passed to setParameter; whatever setParameter
			// does with null decides the final state.
			if (setValue == null) { url.removeParameter(urlParameterName); }
			url.setParameter(urlParameterName, setValue);
		}
	}
	
	public static class UrlParameterValueAddCallback extends UrlParameterValueCallback {
		public UrlParameterValueAddCallback(String urlParameterName) { super(urlParameterName); }
		
		@Override
		public void modifyUrl(TractionUrl url, String addValue) {
			String existingValue = url.getParameter(urlParameterName);
			// A missing or blank current value is replaced outright, so no leading comma appears;
			// otherwise the value is appended, e.g. "a,b" plus "c" gives "a,b,c".
			if (existingValue == null || "".equals(existingValue.trim())) { url.setParameter(urlParameterName, addValue); }
			else { url.setParameter(urlParameterName, existingValue + "," + addValue); }
		}
	}
	
	public static class UrlParameterValueRemoveCallback extends UrlParameterValueCallback {
		public UrlParameterValueRemoveCallback(String urlParameterName) { super(urlParameterName); }
		
		@Override
		public void modifyUrl(TractionUrl url, String removeValue) {
			if (removeValue == null || "".equals(removeValue.trim())) { return; }
			String existingValue = url.getParameter(urlParameterName);
			if (existingValue == null || "".equals(existingValue.trim())) { return; }
			
			ArrayList<String> values = new ArrayList<String>();
			// If the existing value cannot be parsed as a list, the parameter is left untouched.
			if (!NativeTypeConversion.stringToList(existingValue, values)) { return; }
			
			StringBuilder sb = new StringBuilder();
			for (String value : values) {
				// Every exact, case-sensitive match is dropped, so duplicates of the value all go;
				// e.g. "a,b,a" minus "a" gives "b".
				if (value.equals(removeValue)) { continue; }
				if (sb.length() > 0) { sb.append(","); }
				sb.append(value);
			}
			// Removing the last remaining value drops the parameter instead of leaving it present
			// but empty.
			if (sb.length() == 0) { url.removeParameter(urlParameterName); }
			else { url.setParameter(urlParameterName, sb.toString()); }
		}
	}
	
	public static final UrlModifierCallback<String> URL_PARAMETER_NAMES_KEEP
		= new UrlModifierCallback<String>() { @Override public final void modifyUrl(TractionUrl url, String urlParameterName) { url.keepParameter(urlParameterName); } };
	
	public static final UrlModifierCallback<String> URL_PARAMETER_NAMES_STICK
		= new UrlModifierCallback<String>() { @Override public final void modifyUrl(TractionUrl url, String urlParameterName) { url.stickParameter(urlParameterName); } };
	
	public static final UrlModifierCallback<String> URL_PARAMETER_NAMES_DROP
		= new UrlModifierCallback<String>() { @Override public final void modifyUrl(TractionUrl url, String urlParameterName) { url.removeParameter(urlParameterName); } };
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Fully qualifying helper methods
	//
	
	/** Maps an fq parameter value ("true", "setup", "host") to a fully qualifying mode. */
	public static final int stringToFqMode(String fq) {
		// "true" and "setup" share mode 1, "host" gives mode 2, and any other value, including
		// null, gives 0.
		if ("true".equals(fq)) { return 1; }
		else if ("setup".equals(fq)) { return 1; }
		else if ("host".equals(fq)) { return 2; }
		else { return 0; }
	}
	
	
	/**
	 * Makes it safe to call fullyQualify where we may have a null reference to the url generator.
	 * 
	 * @param urlgen
	 * @param url
	 * @return (urlgen == null) ? url : urlgen.fullyQualify(url)
	 */
	public static final String fullyQualify(TractionUrlGenerator urlgen, String url) {
		if (urlgen == null) { return url; } //there's no way we can fully qualify
		else { return urlgen.fullyQualify(url); }
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Data URL processing
	//
	
	public static final TempFile createTempFileFromDataUrl(Context c, String url, String suggestedFileName) {
		// Returns null when the string is not a base64 data URL.
		DataUrlProcessingResult result = tryToProcessDataUrl(c, url);
		if (result.isValid()) { return result.createTempFile(c, suggestedFileName); }
		return null;
	}
	
	private static interface DataUrlProcessingResult {
		public boolean isValid();
		public TempFile createTempFile(Context c, String suggestedFileName);
	}
	private static abstract class AbstractDataUrlProcessingResult implements DataUrlProcessingResult {
		private final String getFileName(Context c, String suggestedFileName) {
			StringBuilder ret = new StringBuilder();
			// A blank suggestion becomes "file", so data of type image/png could be named
			// "file.png", given the server's extension mapping.
			if (StringUtils.isBlank(suggestedFileName)) { ret.append("file"); }
			else { ret.append(suggestedFileName); }
			ret.append(".");
			ret.append(getFileExtension());
			return ret.toString();
		}
	
		@Override
		public final TempFile createTempFile(Context c, String suggestedFileName) {
			if (isValid()) {
				return c.getSdkFactory().createNewTempFile(this::getInputStream,
						FileData.createFromFileNameAndContentType(getFileName(c, suggestedFileName), getMimeType()));
			}
			return null;
		}
		
		protected abstract String getMimeType();
		protected abstract String getFileExtension();
		protected abstract InputStream getInputStream();
	}
	
	private static final DataUrlProcessingResult FAILED_DATA_URL_RESULT = new DataUrlProcessingResult() {

		@Override public final boolean isValid() { return false; }
		@Override public final TempFile createTempFile(Context c, String suggestedFileName) { return null; }
		
	};
	private static final class SuccessfulDataUrlProcessingResult extends AbstractDataUrlProcessingResult implements DataUrlProcessingResult {
		private final byte[] data;
		private String fileExtension;
		private String mimeType;
		
		private SuccessfulDataUrlProcessingResult(byte[] data, String mimeType) {
			super();
			this.data = data;
			this.mimeType = mimeType;
		}
		@Override public final boolean isValid() { return true; }
		
		@Override
		protected final InputStream getInputStream() { return new ByteArrayInputStream(data); }
		@Override
		protected final String getFileExtension() {
			// The extension and mime type are each derived from the other on first use and cached;
			// if both are null, contents are sniffed once to fill both.
			if (fileExtension == null) {
				if (mimeType == null) { fillExtensionAndMimeType(); }
				else { fileExtension = ServerConfiguration.getInstance().getServer().getDefaultExtensionFromMimeType(mimeType); }
			}
			return fileExtension;
		}
		@Override
		protected final String getMimeType() {
			if (mimeType == null) {
				if (fileExtension == null) { fillExtensionAndMimeType(); }
				else { mimeType = ServerConfiguration.getInstance().getServer().getMimeTypeFromExtension(fileExtension); }
			}
			return mimeType;
		}
		private final void fillExtensionAndMimeType() {
			// Sniffing reads a fresh stream over the same bytes, so later getInputStream() calls
			// still start at the first byte.
			fileExtension = ImageUtil.getImageFileExtensionFromContents(getInputStream());
			// Contents that are not recognised as an image fall back to text/plain with a "txt"
			// extension.
			if (fileExtension == null) {
				mimeType = "text/plain";
				fileExtension = "txt";
			} else { mimeType = ServerConfiguration.getInstance().getServer().getMimeTypeFromExtension(fileExtension); }
		}
	}
	
	/**
	 * Group 2 also accepts the literal "&lt;" as a mime type; it maps to a null type, and the type
	 * is then sniffed from the contents. Only the base64 form matches, because group 4 is not
	 * optional.
	 */
	private static final Pattern DATA_URL = Pattern.compile("data:(([^;]+|&lt;)(;charset=<encoding>)?)?(;base64,)(.*)");
	private static final DataUrlProcessingResult tryToProcessDataUrl(Context c, String url) {
		//FIXME: support charset FIXME: support X- mimetypese??
		Matcher m = DATA_URL.matcher(url);
		// Callers get the shared failed result rather than null, so isValid() can always be called
		// on the result.
		if (!m.matches()) {
			return FAILED_DATA_URL_RESULT;
		} else {
			//1=mimetype
			//2=mimetype no params
			//3=charset override, including ;charset=
			//4=base64 flag
			//5=data
			String mimeType = m.group(1);
			String dataStr = m.group(5);
			
			// A data URL with no media type is treated as text/plain.
			if (mimeType == null || mimeType.length() == 0) { mimeType = "text/plain"; }
			else if ("&lt;".equals(mimeType)) { mimeType = null; }
			
			byte[] data;
			// Group 4 is required by the pattern, so this branch is not reached for a matching
			// URL; the base64 path is the one taken.
			if (StringUtils.isBlank(m.group(4))) { //not base 64 encoded
				data = dataStr.getBytes(StandardCharsets.US_ASCII);
			} else { 
				data = FormUtil.base64decode(dataStr);
			}
			return new SuccessfulDataUrlProcessingResult(data, mimeType);
		}
	}
	
	/** The outcome of parsing a data: URI: its bytes and metadata, or the reason it could not be read. */
	public static final class DataURIParseResult {
		private final byte[] data;
		private final FileData metadata;
		private final String errorMessage;

		private DataURIParseResult(final byte[] data, final FileData metadata, final String errorMessage) {
			this.data = data;
			this.metadata = metadata;
			this.errorMessage = errorMessage;
		}

		public final boolean wasSuccessful() { return data != null; }

		/** Why parsing failed; null after success. */
		public final String getErrorMessage() { return errorMessage; }

		/** A copy of the metadata (name, content type, the URI as content location); null after a failure. */
		public final FileData getMetadata() { return metadata == null ? null : metadata.getCopy(); }

		/** The number of bytes of data, or -1 after a failure. */
		public final long getLength() { return data == null ? -1L : data.length; }

		/** A new stream over the data. */
		public final InputStream getInputStream() {
			if (data == null) { throw new IllegalStateException(errorMessage); }
			return new ByteArrayInputStream(data);
		}
	}

	private static final DataURIParseResult failedDataURI(final String errorMessage) {
		return new DataURIParseResult(null, null, errorMessage);
	}

	/**
	 * Parses a data: URI (RFC 2397, "data:[media type][;parameter...][;base64],data"). A URI without media type holds
	 * text/plain. The metadata gets a file name made from defaultFileName and an extension that fits the media type.
	 */
	public static final DataURIParseResult parseDataURI(final URI uri, final String defaultFileName) {
		if (uri == null || !"data".equalsIgnoreCase(uri.getScheme())) { return failedDataURI("Not a data URI"); }
		final String ssp = uri.getRawSchemeSpecificPart();
		final int comma = ssp.indexOf(',');
		if (comma < 0) { return failedDataURI("The data URI has no comma before its data"); }

		final String[] params = ssp.substring(0, comma).split(";");
		final String mediaType = StringUtils.defaultIfBlank(getUrlDecoded(params[0]).trim(), "text/plain");
		boolean base64 = false;
		for (int i = 1; i < params.length; i++) {
			if ("base64".equalsIgnoreCase(params[i].trim())) { base64 = true; }
		}

		final byte[] data;
		try {
			final byte[] raw = percentDecode(ssp.substring(comma + 1));
			data = base64 ? Base64.getMimeDecoder().decode(raw) : raw;
		} catch (IllegalArgumentException e) {
			return failedDataURI("Malformed data URI: " + e.getMessage());
		}
		final FileData metadata = FileData.createInstanceForUnnamedResource(defaultFileName, mediaType, null);
		metadata.setContentLocation(uri.toString());
		return new DataURIParseResult(data, metadata, null);
	}

	/** The bytes of the text with its %XX escapes decoded (no '+' for space, as in URI paths). */
	private static final byte[] percentDecode(final String text) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char ch = text.charAt(i);
			if (ch == '%') {
				if (i + 2 >= text.length()) { throw new IllegalArgumentException("incomplete escape at " + i); }
				final int hi = Character.digit(text.charAt(i + 1), 16);
				final int lo = Character.digit(text.charAt(i + 2), 16);
				if (hi < 0 || lo < 0) { throw new IllegalArgumentException("bad escape at " + i); }
				out.write((hi << 4) | lo);
				i += 2;
			} else if (ch < 0x80) {
				out.write(ch);
			} else {
				final int cp = text.codePointAt(i);
				out.writeBytes(new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
				i += Character.charCount(cp) - 1;
			}
		}
		return out.toByteArray();
	}

	/**
	 * Makes a temp file of the data URI's data, numbered as the entry's next attachment, and with addToEntry adds it to
	 * the entry as an attachment.
	 */
	public static final TempFile addNewAttachmentFromDataURI(final AbstractNewContentEntry_<?> newEntry, final URI dataURI,
			final String defaultFileName, final boolean addToEntry) throws AttachmentFailedException {
		final DataURIParseResult parsed = parseDataURI(dataURI, defaultFileName);
		if (!parsed.wasSuccessful()) { throw new AttachmentFailedException(parsed.getErrorMessage()); }
		final TempFile tempFile = newEntry.ctx().getSdkFactory().createNewTempFile(parsed::getInputStream, parsed.getMetadata());
		if (tempFile == null) { throw new AttachmentFailedException("Couldn't store the data of the data URI"); }
		tempFile.setNumber(newEntry.getNextAttachmentNumber());
		if (addToEntry) { newEntry.addAttachment(tempFile); }
		return tempFile;
	}

	/**
	 * The URI the entry content uses for an attachment in place of where its data came from: its content ID as a cid:
	 * URL, or else its file name.
	 */
	public static final String getAttachmentContentLocationUri(final TempFile attachment) {
		if (StringUtils.isNotBlank(attachment.getContentId())) { return getContentIdUrl(attachment.getContentId()); }
		return getUrlEncoding(attachment.getFilename());
	}

	/** "https" or "http". */
	public static final String getHttpSchemeName(final boolean secure) {
		return secure ? "https" : "http";
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// URL parameter sequence parsing
	//
	
	public static interface KeyValuePair {
		public String getKey();
		public String getValue();
	}
	
	private static final class SimpleKeyValuePair implements KeyValuePair {
		private final String key;
		private final String value;
		
		private SimpleKeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
		@Override public final String getKey() { return key; }
		@Override public final String getValue() { return value; }		
	}
	
	public static final class KeySingleValuePairMapBuilder implements Consumer<KeyValuePair> {
		/**
		 * Insertion order is kept, and a later duplicate key overwrites the earlier value while
		 * keeping the first position.
		 */
		private final Map<String, String> map = new LinkedHashMap<>();
		
		@Override
		public final void accept(KeyValuePair pair) { map.put(pair.getKey(), pair.getValue()); }
		
		public final Map<String, String> getMap() { return map; }
	}
	 
	/**
	 * Splits a URL parameter sequence into key-value pairs and invokes a callback for the pairs in the input
	 * sequence in order. Optionally URL-decodes the keys and values prior to invoking the callback.
	 * 
	 * All key-value pairs found in the input sequence will be parsed. The same key might occur multiple times in the
	 * input sequence, in which case the same key may be provided to the callback multiple times (if there are
	 * subsequent occurrences of the same key in the input sequence).
	 * 
	 * Specifying <code>decode=false</code> is only useful in situations where your callback will
	 * decode the keys and/or values on its own.
	 * 
	 * @param qs
	 * @param decode
	 * @param callback
	 */
	@Beta
	public static final void parseUrlParameterSequence(String qs, boolean decode, Consumer<? super KeyValuePair> callback) {
		//FIXME: maybe we should implement our own callback type that handles situations with key only properly??
		if (qs == null) { return; }
		// Pairs are handed to the callback in input order; a repeated key reaches the callback
		// once per occurrence.
		for (String kvPair : qs.split("&")) {
			if (kvPair == null) { continue; }
			
			// The limit of 2 keeps any further '=' inside the value, so "a=b=c" gives key "a" and
			// value "b=c".
			String[] kv = kvPair.split("=", 2);
			// Segments with an empty key, such as "=x" or the empty piece from "&&", are skipped.
			if (kv[0].length() == 0) { continue; } //no key is not valid
			
			String key = (decode) ? FormUtil.decodeURL(kv[0]) : kv[0];
			// A key with no '=' gets an empty value rather than null.
			String value = (kv.length == 2) ? ((kv[1] == null) ? "" : ((decode) ? FormUtil.decodeURL(kv[1]) : kv[1])) : "";

			callback.accept(new SimpleKeyValuePair(key, value));
		}
	}

	// ==== encoding, paths, ports and query strings ====

	/** Splits a URL path into its parts. */
	public static final com.google.common.base.Splitter PATH_PARTS = com.google.common.base.Splitter.on('/');

	/** The UTF-8 URL encoding of the text, with spaces as %20 and '/' kept (fit for both paths and query values). */
	public static final String getUrlEncoding(final String text) {
		if (text == null) return "";
		return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
	}

	public static final String urlEncodeUTF8(final String text) {
		return getUrlEncoding(text);
	}

	public static final String getUrlDecoded(final String text) {
		return text == null ? null : java.net.URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	public static final void printUrlEncoding(final StringBuilder out, final String text) {
		out.append(getUrlEncoding(text));
	}

	public static final void printUrlEncoding(final java.io.PrintWriter out, final String text) {
		out.print(getUrlEncoding(text));
	}

	/**
	 * Encodes the URL for use in a rapid selector token attribute: characters that would end or break the attribute
	 * (white space, quotes, brackets, '|', control characters) and non-ASCII characters are percent-encoded, the rest
	 * (including '%', '/', '?', '&' and '=') is kept.
	 */
	public static final String getSelectivelyEncodedUrlForRSTokenAttribute(final String url) {
		final StringBuilder sb = new StringBuilder();
		printSelectivelyEncodedUrlForRSTokenAttribute(sb, url);
		return sb.toString();
	}

	public static final void printSelectivelyEncodedUrlForRSTokenAttribute(final StringBuilder out, final String url) {
		if (url == null) return;
		for (final byte b : url.getBytes(StandardCharsets.UTF_8)) {
			final int c = b & 0xff;
			if (c <= 0x20 || c >= 0x7f || "\"'[]<>|{}\\^`".indexOf(c) >= 0) {
				out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			} else {
				out.append((char) c);
			}
		}
	}

	public static final void printSelectivelyEncodedUrlForRSTokenAttribute(final Appendable out, final String url) throws java.io.IOException {
		out.append(getSelectivelyEncodedUrlForRSTokenAttribute(url));
	}

	/** A file system directory path as a URL path: '/' separators (the parts not encoded; callers encode the whole), no trailing '/'; an absolute path keeps its leading '/'. */
	public static final String directoryPathToUrlPath(final String directoryPath) {
		final String independentPath = JavaFileUtil.platformIndependentPath(directoryPath);
		final String path = StringUtils.strip(independentPath, "/").replaceAll("/{2,}", "/");
		return independentPath.startsWith("/") ? "/" + path : path;
	}

	/** The URL with a trailing '/' added when it names a directory (and has none). */
	public static final String ensureTrailingSlashIfDirectoryPath(final String url, final java.util.function.BooleanSupplier isDirectory) {
		if (url == null || url.endsWith("/") || !isDirectory.getAsBoolean()) return url;
		return url + "/";
	}

	/** Whether the URL path is parentPath or lies below it. */
	public static final boolean isOrIsDescendantPath(final String parentPath, final String path) {
		if (parentPath == null || path == null) return false;
		final String parent = StringUtils.removeEnd(parentPath, "/");
		return path.equals(parent) || path.startsWith(parent + "/");
	}

	/** Whether the URL path lies below parentPath (and is not parentPath itself). */
	public static final boolean isDescendantPath(final String parentPath, final String path) {
		if (parentPath == null || path == null) return false;
		final String parent = StringUtils.removeEnd(parentPath, "/");
		return path.startsWith(parent + "/") && path.length() > parent.length() + 1;
	}

	/** Removes "scheme://host[:port]" from the URL, leaving its path (at least "/"). */
	public static final String stripServer(final String url) {
		return FileUtil.stripServer(url);
	}

	public static final int getDefaultHttpPort(final boolean secure) {
		return secure ? 443 : 80;
	}

	/** The default port of the scheme (http 80, https 443, ftp 21), or -1 for other schemes. */
	public static final int getEffectivePort(final String scheme) {
		if (scheme == null) return -1;
		return switch (scheme.toLowerCase(java.util.Locale.ROOT)) {
			case "http", "ws" -> 80;
			case "https", "wss" -> 443;
			case "ftp" -> 21;
			default -> -1;
		};
	}

	/** The URI's port, or its scheme's default port when it names none. */
	public static final int getEffectivePort(final java.net.URI uri) {
		return uri.getPort() != -1 ? uri.getPort() : getEffectivePort(uri.getScheme());
	}

	public static final int getEffectivePort(final java.net.URL url) {
		return url.getPort() != -1 ? url.getPort() : getEffectivePort(url.getProtocol());
	}

	/** "http[s]://host[:port]" for the host; the port is left out when it is the default one, unless alwaysIncludePort. */
	public static final String getHttpBaseUrl(final boolean secure, final String host, final int port, final boolean alwaysIncludePort) {
		final boolean includePort = port > 0 && (alwaysIncludePort || port != getDefaultHttpPort(secure));
		return (secure ? "https" : "http") + "://" + host + (includePort ? ":" + port : "");
	}

	/** Whether both have the same scheme, host and effective port. */
	public static final boolean haveSameRoots(final java.net.URI a, final java.net.URI b) {
		if (a == null || b == null) return false;
		return StringUtils.equalsIgnoreCase(a.getScheme(), b.getScheme()) && StringUtils.equalsIgnoreCase(a.getHost(), b.getHost()) &&
			getEffectivePort(a) == getEffectivePort(b);
	}

	public static final boolean haveSameRoots(final java.net.URL a, final java.net.URL b) {
		if (a == null || b == null) return false;
		return StringUtils.equalsIgnoreCase(a.getProtocol(), b.getProtocol()) && StringUtils.equalsIgnoreCase(a.getHost(), b.getHost()) &&
			getEffectivePort(a) == getEffectivePort(b);
	}

	/** Credentials given for one URI may be sent to another only when both have the same root and b is not less secure. */
	public static final boolean canSafelyUseSameCredentials(final java.net.URI a, final java.net.URI b) {
		return haveSameRoots(a, b);
	}

	public static final String getHostFromURL(final String url) {
		final java.net.URI uri = tryToCreateUri(url);
		return uri == null ? null : uri.getHost();
	}

	private static final java.net.URI tryToCreateUri(final String url) {
		try {
			return url == null ? null : new java.net.URI(url.trim());
		} catch (final java.net.URISyntaxException e) {
			return null;
		}
	}

	/** The URL, or null when the spec is not a valid absolute URL. */
	public static final java.net.URL tryToCreateUrl(final String urlSpec) {
		try {
			final java.net.URI uri = tryToCreateUri(urlSpec);
			return uri == null || !uri.isAbsolute() ? null : uri.toURL();
		} catch (final java.net.MalformedURLException | IllegalArgumentException e) {
			return null;
		}
	}

	/** A supplier of the URI of the spec, parsed once on first use. */
	public static final java.util.function.Supplier<URI> getCachingUriSupplier(final String spec) {
		return com.google.common.base.Suppliers.memoize(() -> URI.create(spec));
	}

	/** The URI for spec (resolved against base when given), or null when it cannot be parsed. */
	public static final java.net.URI toURISafe(final java.net.URI base, final String spec) {
		final java.net.URI uri = tryToCreateUri(spec);
		if (uri == null) return null;
		try {
			return base == null ? uri : base.resolve(uri);
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}

	private static final boolean hasScheme(final String url, final String scheme) {
		return url != null && url.regionMatches(true, 0, scheme + ":", 0, scheme.length() + 1);
	}

	public static final boolean isDataUrl(final String url) {
		return hasScheme(StringUtils.trim(url), "data");
	}

	public static final boolean isFileUrl(final String url) {
		return hasScheme(StringUtils.trim(url), "file");
	}

	public static final boolean isHttpUrl(final String url) {
		final String u = StringUtils.trim(url);
		return hasScheme(u, "http") || hasScheme(u, "https");
	}

	public static final String getMailToUrl(final String address) {
		return "mailto:" + getUrlEncoding(address).replace("%40", "@");
	}

	/** "cid:" URL for a MIME content ID (the angle brackets of the ID are dropped). */
	public static final String getContentIdUrl(final String contentId) {
		return "cid:" + getUrlEncoding(StringUtils.removeEnd(StringUtils.removeStart(contentId, "<"), ">")).replace("%40", "@");
	}

	public static final String getAbsoluteFileUrl(final java.io.File file) {
		return file.getAbsoluteFile().toURI().toString();
	}

	/** The rapid selector expression the URL carries in its "rs" parameter, or null. */
	public static final String getRsFromUrl(final String url) {
		return FormUtil.getRsFromUrl(url);
	}

	/** "name=value" with both parts URL-encoded. */
	public static final String getQueryParameter(final String name, final String value) {
		return getUrlEncoding(name) + "=" + getUrlEncoding(value);
	}

	public static final String getQueryString(final Map<String, String> parameters) {
		final ArrayList<String> parts = new ArrayList<>();
		for (final Map.Entry<String, String> e : parameters.entrySet()) parts.add(getQueryParameter(e.getKey(), e.getValue()));
		return StringUtils.join(parts, '&');
	}

	public static final String getQueryString(final com.google.common.collect.ListMultimap<String, String> parameters) {
		final ArrayList<String> parts = new ArrayList<>();
		for (final Map.Entry<String, String> e : parameters.entries()) parts.add(getQueryParameter(e.getKey(), e.getValue()));
		return StringUtils.join(parts, '&');
	}

	/** The query string for a java.net.URI (encoded as getQueryString does), or null when there are no parameters. */
	public static final String getQueryStringForUri(final com.google.common.collect.ListMultimap<String, String> parameters) {
		return parameters.isEmpty() ? null : getQueryString(parameters);
	}

	/** Joins the non-empty query string parts with '&'; null when all are empty. */
	public static final String getJoinedQueryStringParts(final java.util.Iterator<String> parts) {
		final ArrayList<String> nonEmpty = new ArrayList<>();
		parts.forEachRemaining(p -> { if (StringUtils.isNotEmpty(p)) nonEmpty.add(p); });
		return nonEmpty.isEmpty() ? null : StringUtils.join(nonEmpty, '&');
	}

	public static final String getBase64EncodedStringForDataUrl(final InputStream in) throws java.io.IOException {
		return java.util.Base64.getEncoder().encodeToString(in.readAllBytes());
	}

	public static final String getDataUrl(final java.io.File file) throws java.io.IOException {
		try (InputStream in = JavaFileUtil.getBufferedInputStream(file)) {
			return "data:" + tsi.config.MimeTypeManager.getMimeType(file.getName()) + ";base64," + getBase64EncodedStringForDataUrl(in);
		}
	}

	public static final String getDataUrl(final com.bralatix.sdk.file.FileInfo file) throws java.io.IOException {
		try (InputStream in = file.getInputStream()) {
			return "data:" + file.getContentType() + ";base64," + getBase64EncodedStringForDataUrl(in);
		}
	}

}
