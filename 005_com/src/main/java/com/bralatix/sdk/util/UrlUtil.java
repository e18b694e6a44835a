package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AttachmentFailedException;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewAttachment;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
	
	public static final NewAttachment createAttachmentFromDataUrl(Context c, String url, String suggestedFileName)
	throws AuthenticationException, AttachmentFailedException {
		DataUrlProcessingResult result = tryToProcessDataUrl(c, url);
		if (result.isValid()) { return result.createAttachment(c, suggestedFileName); }
		return null;
	}
	
	private static interface DataUrlProcessingResult {
		public boolean isValid();
		public TempFile createTempFile(Context c, String suggestedFileName);
		public NewAttachment createAttachment(Context c, String suggestedFileName) throws AuthenticationException, AttachmentFailedException;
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
				return c.getSdkFactory().createNewTempFile(c, getFileName(c, suggestedFileName), getMimeType(), getInputStream());
			}
			return null;
		}
		@Override
		public final NewAttachment createAttachment(Context c, String suggestedFileName)
		throws AuthenticationException, AttachmentFailedException {
			if (isValid()) {
				return c.getSdkFactory().createNewAttachment(getFileName(c, suggestedFileName), getInputStream(), c);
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
		@Override public final NewAttachment createAttachment(Context c, String suggestedFileName) { return null; }
		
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
	
}
