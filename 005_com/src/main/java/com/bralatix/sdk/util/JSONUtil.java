package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gwt.user.server.Base64Utils;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * useful little methods.
 */
public final class JSONUtil {

	private JSONUtil() {
		// empty
	}

	/**
	 * The "characters requiring escaping" in JSON string literals.
	 *
	 */
	public static enum CharacterRequiringEscaping {

		/**
		 * Only the quotation mark is built with the flag set, so isQuotationMark is true for it
		 * alone.
		 */
		QUOTATION_MARK('"', true),
		BACKSLASH('\\'),
		SLASH('/'),
		/**
		 * The constructor arguments are the letter after the backslash, not the control character,
		 * so NEW_LINE gives the two characters backslash and n.
		 */
		NEW_LINE('n'),
		CARRIAGE_RETURN('r'),
		TAB('t'),
		FORM_FEED('f'),
		BACKSPACE('b');

		private final String escapeSequence;
		private final boolean quotationMark;

		/**
		 * Gets whether the given character requires escaping
		 * in a JSON string.
		 *
		 * @param c The character to test
		 *
		 * @return The enum value corresponding to the
		 *         escaping of the given character; <code>null</code>
		 *         if the given character does not require escaping.
		 */
		public static final CharacterRequiringEscaping get(char c)
		{
			// Other control characters such as U+0000 are not mapped here and pass through
			// unescaped.
			final CharacterRequiringEscaping ret;
			switch (c)
			{
				case '"':
					ret=QUOTATION_MARK;
					break;
				case '\\':
					ret=BACKSLASH;
					break;
				case '/':
					ret=SLASH;
					break;
				case '\t':
					ret=TAB;
					break;
				case '\f':
					ret=FORM_FEED;
					break;
				case '\r':
					ret=CARRIAGE_RETURN;
					break;
				case '\n':
					ret=NEW_LINE;
					break;
				case '\b':
					ret=BACKSPACE;
					break;
				default:
					ret=null;
			}
			return ret;
		}

		/**
		 * First does basically the same thing as {@link #getRequiredEscapeSequence(char)}
		 * except that it also handles the HTML encoding issue in the JavaScript community -
		 * the HTML entities <code>&amp;lt;</code>, <code>&amp;gt;</code>, and
		 * <code>&amp;amp;</code> in addition to the normal JSON escaping.
		 *
		 * @param c The character to test
		 *
		 * @return The text corresponding to the "expanded/safe" escaping of
		 *         the given character; <code>null</code> if the given character
		 *         does not require escaping.
		 *
		 * @see #get(char)
		 * @see #getRequiredEscapeSequence(char)
		 * @see HtmlUtil.SimpleHtmlEntity#AMPERSAND
		 *
		 */
		public static final String getHtmlCompatibleRequiredEscapeSequence(char c)
		{
			final String encoding;
			// The three HTML characters become entities rather than JSON escapes; every other
			// character falls back to the plain JSON rule, so '<' gives "&lt;" while '"' still
			// gives "\"".
			switch (c)
			{
				case '<':
					encoding=(HtmlUtil.SimpleHtmlEntity.LESS_THAN.getEncoding());
					break;
				case '>':
					encoding=(HtmlUtil.SimpleHtmlEntity.GREATER_THAN.getEncoding());
					break;
				case '&':
					encoding=(HtmlUtil.SimpleHtmlEntity.AMPERSAND.getEncoding());
					break;
				default:
					encoding=getRequiredEscapeSequence(c);
					break;
			}
			return encoding;
		}

		/**
		 * Gets the JSON-compliant escape sequence for the given character.
		 *
		 * @param c The character to test
		 *
		 * @return The text corresponding to the escaping of
		 *         the given character; <code>null</code> if the given character
		 *         requires no escaping.
		 *
		 * @see #get(char)
		 * @see #getHtmlCompatibleRequiredEscapeSequence(char)
		 *
		 */
		public static final String getRequiredEscapeSequence(char c)
		{
			final CharacterRequiringEscaping value=get(c);
			if (value == null) return null;
			return value.escapeSequence;
		}

		private CharacterRequiringEscaping(char escapingChar) {
			this(escapingChar, false);
		}

		/**
		 * @param escapingChar the escaping character
		 * @param quotationMark Whether this a quotation character (e.g. <code>"</code>)
		 */
		private CharacterRequiringEscaping(char escapingChar, boolean quotationMark) {
			// Example: passing 't' stores the sequence "\t", a backslash then t.
			this.escapeSequence="\\"+escapingChar;
			this.quotationMark=quotationMark;
		}

		/**
		 * @return The enum name followed by the
		 *         {@linkplain #getEscapeSequence() JSON escape sequence}
		 *         in parens.
		 *
		 */
		@Override
		public final String toString() {
			return name()+" ("+escapeSequence+")";
		}

		/**
		 * @see #toString()
		 * @see #getHtmlCompatibleRequiredEscapeSequence(char)
		 * @see #getRequiredEscapeSequence(char)
		 */
		public final String getEscapeSequence() {
			return escapeSequence;
		}

		/**
		 * @return Whether or not this instance represents the quotation
		 *         mark (i.e. {@code "}).
		 *
		 * @see #get(char)
		 * @see #getEscapeSequence()
		 */
		public final boolean isQuotationMark() {
			return quotationMark;
		}

	}

	/**
	 * Both instances write null fields as JSON null rather than leaving them out, and only differ
	 * in pretty printing.
	 */
	private static final Gson JSON_NORMAL=defaultGsonBuilder().create();
	private static final Gson JSON_PRETTY=defaultGsonBuilder().setPrettyPrinting().create();

	private static final GsonBuilder defaultGsonBuilder() {
		return new GsonBuilder().serializeNulls();
	}

	public static final Gson getJsonSerializer(boolean pretty) {
		if (pretty) return JSON_PRETTY;
		return JSON_NORMAL;
	}

	/**
	 * Escapes the characters that require escaping inside
	 * a JSON string literal.
	 *
	 * @param text the text to escape
	 *
	 * @return The text to that is safe to use as a JSON string literal. Returns
	 *         <code>null</code> if the given text is <code>null</code> and returns
	 *         the given text unchanged if it is empty.
	 *
	 * @see CharacterRequiringEscaping#get(char)
	 * @see CharacterRequiringEscaping#getRequiredEscapeSequence(char)
	 * @see CharBasedFilteringTextMapper#replace(CharSequence, StringUtil.CharToStringMapper)
	 */
	public static final String getJsonLiteral(CharSequence text)
	{
		return getJsonLiteral(text, false);
	}

	/**
	 * Similar to {@link JSONUtil#getJsonLiteral(CharSequence)},
	 * but also escapes <code>&lt;</code>, <code>&gt;</code>, and
	 * <code>&amp;</code> as the HTML entities <code>&amp;lt;</code>,
	 * <code>&amp;gt;</code>, and <code>&amp;amp;</code>.
	 *
	 * @param text the text to escape
	 *
	 * @return The text to that is safe to use as a JavaScript
	 *         string literal. Returns
	 *         <code>null</code> if the given text is <code>null</code> and returns
	 *         the given text unchanged if it is empty.
	 *
	 * @see CharacterRequiringEscaping#getHtmlCompatibleRequiredEscapeSequence(char)
	 * @see CharBasedFilteringTextMapper#replace(CharSequence, StringUtil.CharToStringMapper)
	 */
	public static final String getHtmlCompatibleJsonLiteral(CharSequence text)
	{
		return getJsonLiteral(text, true);
	}

	/**
	 * @param text the text to escape
	 * @param htmlCompatible Whether to use the
	 *         {@linkplain #getHtmlCompatibleJsonLiteral(CharSequence) HTML-compatible
	 *         escape}
	 *
	 * @return The given text with proper JSON string literal escaping applied.
	 *         Returns <code>null</code> if the given text is <code>null</code> and returns
	 *         the given text unchanged if it is empty.
	 *
	 * @see #getJsonLiteral(CharSequence)
	 * @see #getHtmlCompatibleJsonLiteral(CharSequence)
	 */
	public static final String getJsonLiteral(CharSequence text, boolean htmlCompatible)
	{
		if (text == null) return null;
		final String textStr=text.toString();
		// Empty text is returned as is; whitespace-only text is escaped like any other.
		if (textStr.isEmpty()) return textStr;

		if (htmlCompatible)
			return CharBasedFilteringTextMapper.replace(text,
				CharacterRequiringEscaping::getHtmlCompatibleRequiredEscapeSequence);

		return CharBasedFilteringTextMapper.replace(text,
			CharacterRequiringEscaping::getRequiredEscapeSequence);
	}

	/**
	 * Prints JSON string literal safely into the given buffer.
	 *
	 * @param out the output buffer to print into
	 * @param text the text to print as a JSON literal
	 *
	 * @see #getJsonLiteral(CharSequence)
	 * @see CharBasedFilteringTextMapper#replace(Appendable, CharSequence, StringUtil.CharToStringMapper)
	 */
	public static final void printJsonLiteral(Appendable out, CharSequence text)
	{
		printJsonLiteral(out, text, false);
	}

	/**
	 * Special treatment of HTML-compatible characters (i.e. the
	 * <code>&amp;lt;</code>, <code>&amp;gt;</code>, and
	 * <code>&amp;amp;</code> entities).
	 *
	 * @see #getHtmlCompatibleJsonLiteral(CharSequence)
	 * @see #printJsonLiteral(Appendable, CharSequence)
	 */
	public static final void printHtmlCompatibleJsonLiteral(Appendable out, CharSequence text)
	{
		printJsonLiteral(out, text, true);
	}

	/**
	 * @param out the output buffer to print into
	 * @param text the text to print as a JSON literal
	 * @param htmlCompatible Whether to use the HTML-compatible
	 *                       character escaping sequences
	 *
	 * @see #printJsonLiteral(Appendable, CharSequence)
	 * @see #printHtmlCompatibleJsonLiteral(Appendable, CharSequence)
	 */
	public static final void printJsonLiteral(Appendable out, CharSequence text,
		boolean htmlCompatible)
	{
		// Null or empty text writes nothing, and like getJsonLiteral whitespace-only text is
		// still escaped.
		if (StringUtils.isNotEmpty(text) ) {
			if (htmlCompatible)
				CharBasedFilteringTextMapper.replace(out, text,
					CharacterRequiringEscaping::getHtmlCompatibleRequiredEscapeSequence);
			else
				CharBasedFilteringTextMapper.replace(out, text,
					CharacterRequiringEscaping::getRequiredEscapeSequence);
		}
	}

	/**
	 * Parses the given JSON string and prints it pretty printed.
	 *
	 * @param out the buffer to pretty print into
	 * @param json The JSON as string to print
	 *
	 */
	public static final void prettyPrint(Appendable out, String json)
	{
		// A null json becomes the text "null" before parsing.
		getJsonSerializer(true).toJson(JsonParser.parseString(String.valueOf(json)), out);
	}

	public static final String getPrintedObject(Object object) {
		return getPrintedObject(object, false);
	}

	public static final String getPrintedObject(Object object, boolean pretty) {
		final StringBuilder buff=new StringBuilder();
		printObject(buff, object, pretty);
		return buff.toString();
	}

	public static final void printObject(PrintWriter out, Object object) {
		printObject(out, object, false);
	}

	/**
	 * Any IOException is dropped here; PrintWriter records write errors in its own error flag
	 * instead of throwing.
	 */
	public static final void printObject(PrintWriter out, Object object, boolean pretty) {
		try {
			printObject((Appendable)out, object, pretty);
		} catch (IOException e) {
			// PrintWriter.append() does not throw IOExceptions
			return;
		}
	}

	public static final void printObject(StringBuilder buff, Object object) {
		printObject(buff, object, false);
	}

	public static final void printObject(StringBuilder buff, Object object, boolean pretty) {
		try {
			printObject((Appendable)buff, object, pretty);
		} catch (IOException e) {
			// Should never happen - StringBuilder.append() never throws
			return;
		}
	}

	public static final void printObject(Appendable out, Object object) throws IOException {
		printObject(out, object, false);
	}

	/**
	 * Gson wraps writer failures in JsonIOException; an IOException cause is thrown as is so
	 * callers see the real I/O error, while other causes stay unchecked.
	 */
	public static final void printObject(Appendable out, Object object, boolean pretty) throws IOException {
		try {
			getJsonSerializer(pretty).toJson(object, out);
			return;
		} catch (JsonIOException e) {
			if (e.getCause() instanceof IOException)
				throw (IOException)e.getCause();
			throw e;
		}
	}

	public static final GetProperty getJsonObjectAsGetProperty(JsonObject json) {
		return new GetProperty() {
			@Override
			public final String getProperty(String name) {
				JsonElement elm=json.get(name);
				if (elm == null) return null;
				// Arrays and objects are turned to a string by getAsString, which throws for an
				// object or for an array that does not hold exactly one element.
				return elm.getAsString();
			}

			@Override
			public final String[] getPropertyNames() {
				List<String> ret=new ArrayList<String>();
				for (Map.Entry<String, JsonElement> entry : json.entrySet())
					ret.add(entry.getKey());
				return ret.toArray(new String[ret.size()]);
			}
		};
	}

	public static final JsonObject readJsonObject(Reader reader) throws IOException {
		try {
			// Parse errors and a top level that is not an object come out as RuntimeException and
			// are turned into IOException.
			final JsonObject json=JsonParser.parseReader(reader).getAsJsonObject();
			return json;
		} catch (RuntimeException e) {
			throw toIOException(e);
		}
	}

	public static final void loadJsonObjectProperties(Properties properties, Reader reader) throws IOException {

		try (Resource runningTimer=Meter.utilFilePropertiesJsonLoad.getTimer().start())
		{
			putJsonElement(properties, null, readJsonObject(reader));
		}

	}

	public static final void writePropertiesAsJsonEncoding(Appendable out, Map<?, ?> properties, boolean pretty) throws IOException {

		try (Resource runningTimer=Meter.utilFilePropertiesJsonStore.getTimer().start())
		{
			final JsonObject propsAsJson=new JsonObject();
			for (Map.Entry<?, ?> e : properties.entrySet())
				propsAsJson.add(ObjectsUtil.safeToString(e.getKey()), toJsonElement(e.getValue()));
			printObject(out, propsAsJson, pretty);
		}

	}

	public static final Properties getJsonProperties(JsonElement elm) {
		// Returns null when the element is not an object, including arrays and primitives.
		if (elm.isJsonObject()) {
			final Properties p=new Properties();
			putJsonElement(p, null, elm);
			return p;
		}
		return null;
	}

	private static final void putJsonElement(Properties p, String key, JsonElement elm) {
		// Nested keys are flattened: {"a":{"b":[1,2]}} gives a_b0=1 and a_b1=2. Array indexes are
		// added with no separator, so a key ending in a digit can clash, as with "x1" index 0 and
		// "x" index 10. JSON nulls match no branch and are skipped.
		if (elm.isJsonPrimitive()) p.put(key, elm.getAsString());
		else if (elm.isJsonArray()) {
			JsonArray array=elm.getAsJsonArray();
			for (int i=0; i < array.size(); i++)
				putJsonElement(p, key+i, array.get(i));
		}
		else if (elm.isJsonObject()) {
			JsonObject object=elm.getAsJsonObject();
			for (Map.Entry<String, JsonElement> cur : object.entrySet()) {
				String curkey=key != null ? key+"_"+cur.getKey() : cur.getKey();
				putJsonElement(p, curkey, cur.getValue());
			}
		}
	}

	/**
	 * An IOException, or one that is the direct cause, is returned unwrapped so no extra wrapper
	 * is added; anything else is wrapped.
	 */
	private static final IOException toIOException(Exception e) {
		if (e instanceof IOException) {
			return (IOException)e;
		}
		Throwable cause=e.getCause();
		if (cause instanceof IOException) {
			return (IOException)cause;
		}
		return new IOException(e);
	}

	public static final void sendResponse(Context context, Object result) throws IOException {
		sendResponse(context, result, 200);
	}

	public static final void sendResponse(Context context, Object result, int httpResponseStatusCode) throws IOException {
		context.getResponse().setStatus(httpResponseStatusCode);
		final PrintWriter out=context.getWriter();
		// When the URL has base64=true, the JSON is sent Base64 encoded from its UTF-8 bytes
		// inside a pre element with an HTML content type instead of as application/json.
		if (useHtmlWrappedBase64EncodedResponse(context)) {
			context.getResponse().setContentType("text/html");
			out.print("<pre>");
			final StringWriter sw=new StringWriter();
			printObject(sw, result, false);
			out.print(Base64Utils.toBase64(sw.toString().getBytes(StandardCharsets.UTF_8)));
			out.print("</pre>");
		}
		else {
			context.getResponse().setContentType(MediaType.JSON_UTF_8.toString());
			printObject(out, result, false);
		}
		// The response writer is closed here, so nothing more can be written after this call.
		out.flush();
		out.close();
	}

	private static final String PARAM_NAME_BASE64="base64";

	public static final boolean useHtmlWrappedBase64EncodedResponse(Context context) {
		return SimpleProperties.loadBoolean(context.getUrl(), PARAM_NAME_BASE64, false);
	}

	public static final void addProperty(String key, JsonElement value, ImmutableMap.Builder<String, String> properties) {
		// Null values are skipped because the ImmutableMap builder rejects nulls; a repeated key
		// from flattening makes build() fail.
		if (value == null || value.isJsonNull()) return;
		if (value.isJsonArray()) {
			addPropertyArray(key, value.getAsJsonArray(), properties);
		}
		else if (value.isJsonObject()) {
			addPropertyMap(key, value.getAsJsonObject(), properties);
		}
		else {
			final String str=value.getAsString();
			if (str != null)
				properties.put(key, str);
		}
	}

	public static final void addPropertyArray(String key, JsonArray array, ImmutableMap.Builder<String, String> properties) {
		int i=0;
		for (JsonElement element : array) {
			addProperty(key+i, element, properties);
			i++;
		}
	}

	public static final void addPropertyMap(String key, JsonObject obj, ImmutableMap.Builder<String, String> properties) {
		for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
			// Unlike putJsonElement, the key always gets an "_" before the member name, and a null
			// key here becomes the text "null".
			addProperty(key+"_"+e.getKey(), e.getValue(), properties);
		}
	}

	public static final JsonElement toJsonElement(Object object) {
		return JSON_NORMAL.toJsonTree(object);
	}

	public static final String toJson(Object object) {
		return JSON_NORMAL.toJson(object);
	}
}
