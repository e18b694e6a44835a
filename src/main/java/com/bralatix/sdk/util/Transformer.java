package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.util.process.Processor;
import com.bralatix.sdk.util.process.ResultProvider;
import com.bralatix.sdk.util.process.TempFileResult;
import com.bralatix.sdk.util.process.TempFileResultProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A base Transformer object
 */
public abstract class Transformer extends ConfiguredElement
{
	public static final String NAME_NO_OP = "noop";
	public static final String SIMPLIFY_CONTENT = "mail_xf";
	public static final String HTML_TO_TEXT_OLD = "html2text_xf";
	public static final String HTML_TO_TEXT_ONLY = "cleanhtml2text";
	public static final String HTML_TO_TEXT_ONLY_FOR_HTML = "cleanhtml2text_entities";
	public static final String TEXT_EXTRACTION_SNIPPETS = "text_extract_snippet";
	public static final String TEXT_ONLY_TO_HTML = "text2html";
	public static final String TEXT_ONLY_TO_HTML_WITH_BLOCKQUOTES = "text2html_blockquote";
	public static final String IMAGE_SOURCE_LIST = "imgsrc_xf";
	public static final String AUTO_CAPTURE_URL_LIST = "autocapture_xf";

	public static final String INPUT_JOURNALPOST_TRANSFORMER_PROP_NAME = "transformer_input_journalpost";
	public static final String INPUT_SETTING_TRANSFORMER_PROP_NAME = "transformer_input_setting";
	public static final String INPUT_TEXTONLYSETTING_TRANSFORMER_PROP_NAME = "transformer_input_textonlysetting";
	public static final String INPUT_RICHTEXT_TRANSFORMER_PROP_NAME = "transformer_input_richtext";
	public static final String INPUT_PLAINTEXT_TRANSFORMER_PROP_NAME = "transformer_input_plaintext";
	public static final String INPUT_COMMENT_TRANSFORMER_PROP_NAME = "transformer_input_comment";
	public static final String INPUT_EMAIL_TEXT_TO_HTML_TRANSFORMER_PROP_NAME = "transformer_input_email_text_to_html";
	public static final String INPUT_EMAIL_TRANSFORMER_PROP_NAME = "transformer_input_email";
	public static final String INPUT_EMAIL_CLEANUP_TRANSFORMER_PROP_NAME = "transformer_input_email_cleanup";
	public static final String INPUT_EMAIL_TEXT_TO_HTML = "transformer_input_email_text_to_html";
	public static final String INPUT_EXPLICIT_EMAIL_CLEANUP_TRANSFORMER_PROP_NAME = "transformer_input_explicit_email_reply_cleanup";
	public static final String INPUT_FEED_TRANSFORMER_PROP_NAME = "transformer_input_feed";

	public static final String INPUT_SIMPLIFY_TRANSFORMER_PROP_NAME = "transformer_input_simplify";
	public static final String RUNTIME_URLPARAMVALUE_TRANSFORMER_PROP_NAME = "transformer_runtime_urlparamvalue";
	public static final String RUNTIME_AGGRESSIVE_URLPARAMVALUE_TRANSFORMER_PROP_NAME = "transformer_runtime_aggressive_urlparamvalue";

	// ****** constants *******************************************************
	public static final String ATTRIBUTE_NAME_HTMLEDIT = "htmledit",
	                           SUBMIT_BODY_TAG = "<body htmledit=\"false\">",
	                           EDIT_BODY_TAG = "<body htmledit=\"true\">",
	                           CLOSE_BODY_TAG = "</body>";
	public static final Pattern BODY_TAG_PATTERN = Pattern.compile(
	                                "(?i)<body(\\s+[^>]*)?>");
	private static final Pattern HTMLEDIT_ATTRIBUTE_PATTERN = Pattern.compile(
	                                      "(?i)\\s+" + ATTRIBUTE_NAME_HTMLEDIT +
	                                      "=\"(true|false)\"");

	/**
	 * Wraps content in a body tag carrying htmledit="true" or "false", or sets that attribute on
	 * the first body tag already present. Null content gives null.
	 */
	public static final String packInBodyTag(final String content,
			final boolean forHtmlEdit, final boolean overrideHtmlEdit)
	{
		if (content == null)
			return null;

		// Only the first body tag is looked at; any later body tags are left untouched.
		final Matcher bodymatcher = BODY_TAG_PATTERN.matcher(content);
		final boolean matches = bodymatcher.find();
		if (!matches)
		{
			// No body tag at all: the whole content is wrapped, so "<p>x</p>" with forHtmlEdit
			// false becomes "<body htmledit=\"false\"><p>x</p></body>".
			final String newbodytag = (forHtmlEdit ? EDIT_BODY_TAG : SUBMIT_BODY_TAG);
			return (newbodytag + content + CLOSE_BODY_TAG);
		}

		final String existingBody = bodymatcher.group();
		final Matcher htmledit = HTMLEDIT_ATTRIBUTE_PATTERN.matcher(existingBody);
		if (htmledit.find())
		{
			// An existing htmledit attribute wins unless overrideHtmlEdit is set.
			if (!overrideHtmlEdit)
				return content;

			// The pattern only accepts "true" or "false", in any case, so group 1 always parses to
			// a boolean.
			final boolean existingHtmlEdit = Boolean.valueOf(htmledit.group(1));
			if (existingHtmlEdit == forHtmlEdit) // no need to change
				return content;
			else
				return (content.substring(0, bodymatcher.start()) +
				        existingBody.substring(0, htmledit.start()) +
				        " " + ATTRIBUTE_NAME_HTMLEDIT + "=\"" + forHtmlEdit + "\"" +
				        existingBody.substring(htmledit.end()) +
				        content.substring(bodymatcher.end()));
		}
		else // add the attribute to the existing body tag
		{
			// Drops the tag's closing ">" and appends the attribute before a new ">", so "<body
			// class=\"a\">" becomes "<body class=\"a\" htmledit=\"true\">".
			return (content.substring(0, bodymatcher.start()) +
			        existingBody.substring(0, existingBody.length()-1) +
			        " " + ATTRIBUTE_NAME_HTMLEDIT + "=\"" + forHtmlEdit + "\">" +
			        content.substring(bodymatcher.end()));
		}
	}

	// ****** public API ******************************************************

	/**
	 * Gets the "normalized" form of the specified content based on the input
	 * type specified(richtext or plaintext)
	 * 
	 * @param content Content to normalize.
	 * @param forHtmlEdit Whether the result will be used for HTML Edit (if not,
	 * will be used for just HTML No Edit, i.e., display).
	 * @param plainTextMode Whether to only allow plain text
	 * @return Normalized content.
	 */
	public static final String getNormalizedContent(final String content,
		final boolean forHtmlEdit, final boolean plainTextMode)
	{
		if (content == null)
			return null;
		// Null is handled here because the chosen transformer might not accept it.
		return input(plainTextMode).transform(content, forHtmlEdit);
	}

	/**
	 * Returns an input transformer corresponding the provided plainTextMode.
	 * If plainTextMode is true inputPlainText will be returned and if it is
	 * false, inputRichText will be returned.
	 * 
	 * @param plainTextMode determines whether to only allow plain text.
	 */
	public static final Transformer input(final boolean plainTextMode)
	{
		if (plainTextMode)
			return inputPlainText();
		return inputRichText();
	}

	/**
	 * Gets the simplified form of the specified content.
	 * 
	 * @param content Content to simplify.
	 * @param forHtmlEdit Whether the result will be used for HTML Edit (if not,
	 * will be used for just HTML No Edit, i.e., display).
	 * @return Simplified content.
	 */
	public static final String getSimplifiedContent(final String content,
		final boolean forHtmlEdit)
	{
		if (content == null)
			return null;
		return inputSimplify().transform(content, forHtmlEdit);
	}

	/**
	 * Gets the Transformer implementation with the specified name
	 * from the server's transformer factory.
	 * 
	 * @param name Name of the Transformer to get.
	 * @return Desired Transformer.
	 */
	public static final Transformer getTransformer(String name)
	{
		// Every lookup goes to the server's transformer factory, so results follow its current
		// configuration and nothing is cached here.
		return ServerConfiguration.getInstance()
			.getTransformerFactory()
			.getTransformer(name);
	}

	// Server-configured transformers we know about: --------------------------

	public static final Transformer inputJournalPost()
	{
		// The transformer name is read from a server setting each time it is asked for, so a
		// settings change takes effect on the next call.
		return getTransformer(
			SimpleProperties.loadString(settings(),
				INPUT_JOURNALPOST_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer inputSetting()
	{
		return getTransformer(
			SimpleProperties.loadString(settings(),
				INPUT_SETTING_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer inputTextOnlySetting()
	{
		return getTransformer(SimpleProperties.loadString(settings(),
			INPUT_TEXTONLYSETTING_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer inputRichText()
	{
		return getTransformer(
			SimpleProperties.loadString(settings(),
				INPUT_RICHTEXT_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer inputPlainText()
	{
		return getTransformer(
			SimpleProperties.loadString(settings(),
				INPUT_PLAINTEXT_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer inputComment()
	{
		return getTransformer(
			SimpleProperties.loadString(settings(),
				INPUT_COMMENT_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer inputEmailTextToHtml()
	{
		return getTransformer(
			SimpleProperties.loadString(settings(),
				INPUT_EMAIL_TEXT_TO_HTML_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer inputEmail()
	{
		return getTransformer(
			SimpleProperties.loadString(settings(),
				INPUT_EMAIL_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer inputEmailCleanup()
	{
		return getTransformer(
			SimpleProperties.loadString(settings(),
				INPUT_EMAIL_CLEANUP_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer inputExplicitEmailReplyCleanup()
	{
		return getTransformer(
			SimpleProperties.loadString(settings(),
				INPUT_EXPLICIT_EMAIL_CLEANUP_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer inputFeed()
	{
		return getTransformer(
			SimpleProperties.loadString(settings(),
				INPUT_FEED_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer inputSimplify()
	{
		return getTransformer(
			SimpleProperties.loadString(settings(),
				INPUT_SIMPLIFY_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer runtimeURLParameterValue()
	{
		return getTransformer(
			SimpleProperties.loadString(settings(),
				RUNTIME_URLPARAMVALUE_TRANSFORMER_PROP_NAME));
	}

	public static final Transformer runtimeAggressiveURLParameterValue()
	{
		return getTransformer(
			SimpleProperties.loadString(settings(),
				RUNTIME_AGGRESSIVE_URLPARAMVALUE_TRANSFORMER_PROP_NAME));
	}

	// Standard transformers we know about: -----------------------------------

	public static final Transformer htmlToTextOnly()
	{
		return getTransformer(HTML_TO_TEXT_ONLY);
	}

	public static final Transformer htmlToTextOnlyForHtml()
	{
		return getTransformer(HTML_TO_TEXT_ONLY_FOR_HTML);
	}

	public static final Transformer textExtractionSnippets()
	{
		return getTransformer(TEXT_EXTRACTION_SNIPPETS);
	}
	
	public static final Transformer textOnlyToHtml()
	{
		return getTransformer(TEXT_ONLY_TO_HTML);
	}

	public static final Transformer inputOtherChannels()
	{
		return getTransformer(SIMPLIFY_CONTENT);
	}

	// ****** end public API **************************************************

	protected static final GetProperty settings()
	{
		// Server-wide settings from which the configurable transformer names are read.
		return ServerConfiguration.getInstance().getServer().getSettings();
	}

	/**
	 * Resolves only the setting names listed below, through the server settings. Any other name,
	 * and null, gives null rather than being treated as a transformer name.
	 */
	public final static Transformer getStandardTransformer(String settingName)
	{
		if (settingName == null)
			return null;
		switch (settingName)
		{
			case INPUT_JOURNALPOST_TRANSFORMER_PROP_NAME:
			case INPUT_SETTING_TRANSFORMER_PROP_NAME:
			case INPUT_TEXTONLYSETTING_TRANSFORMER_PROP_NAME:
			case INPUT_RICHTEXT_TRANSFORMER_PROP_NAME:
			case INPUT_PLAINTEXT_TRANSFORMER_PROP_NAME:
			case INPUT_COMMENT_TRANSFORMER_PROP_NAME:
			case INPUT_EMAIL_TRANSFORMER_PROP_NAME:
			case INPUT_EMAIL_CLEANUP_TRANSFORMER_PROP_NAME:
			// INPUT_EMAIL_TEXT_TO_HTML holds the same string as this constant, so it resolves too.
			case INPUT_EMAIL_TEXT_TO_HTML_TRANSFORMER_PROP_NAME:
			case INPUT_EXPLICIT_EMAIL_CLEANUP_TRANSFORMER_PROP_NAME:
			case INPUT_FEED_TRANSFORMER_PROP_NAME:
			case INPUT_SIMPLIFY_TRANSFORMER_PROP_NAME:
			case RUNTIME_URLPARAMVALUE_TRANSFORMER_PROP_NAME:
			case RUNTIME_AGGRESSIVE_URLPARAMVALUE_TRANSFORMER_PROP_NAME:
			{
				return getTransformer(SimpleProperties.loadString(settings(), settingName));
			}
		}
		return null;
	}

	/**
	 * Holds an object built from some resource and rebuilds it when the resource's modification
	 * date no longer matches the time it was last loaded.
	 */
	protected abstract class ReloadingSupplier<T>
	{
		private T obj;
		private Date lastLoadTime;

		protected ReloadingSupplier(final T initialObj, final Date loadTime)
		{
			this.obj = initialObj;
			this.lastLoadTime = loadTime;
		}

		public final String toString()
		{
			return ("ReloadingSupplier for " + Transformer.this);
		}

		public final T get()
		{
			// The reload check runs only while xform debugging is enabled. Otherwise the first
			// loaded object is served for good.
			if (Debug.xform.enabled())
				reloadIfOutdated();

			return getCurrent();
		}

		public abstract String toDebugString();

		protected abstract Date getResourceLastModifiedDate();

		protected abstract T reload();

		/**
		 * Synchronized together with update so readers always see an object and its load time from
		 * the same load.
		 */
		protected final synchronized T getCurrent()
		{
			return obj;
		}

		private final void reloadIfOutdated()
		{
			if (isOutdated(getResourceLastModifiedDate()))
			{
				Debug.xform.println("Reloading transformer implementation " + toDebugString() + ".");

				// Taken before reload so that a change made to the resource during loading still
				// counts as newer.
				final Date loadTime = new Date(); // start timing before loading

				final T newObj = reload();

				update(newObj, loadTime);
			}
		}

		private final boolean isOutdated(final Date resourceTime)
		{
			// Any difference at all counts as outdated, not just a later date. A null resource
			// date throws here.
			if (resourceTime.equals(lastLoadTime))
				return false;
			return true;
		}

		private final synchronized void update(final T obj,
				final Date loadTime)
		{
			this.obj = obj;
			this.lastLoadTime = loadTime;
		}
	}

	/**
	 * Gives the temp file result machinery a name, an extension and a debug writer tied to this
	 * transformer.
	 */
	private final class TransformerResultHelper implements
		TempFileResult.Helper
	{
		private final Context context;
		private final NamedLogWriter debugWriter;

		private TransformerResultHelper(final Context context,
				final NamedLogWriter debugWriter)
		{
			this.context = context;
			this.debugWriter = debugWriter;
		}

		public final String toString()
		{
			return "TransformerResultHelper for " + Transformer.this;
		}

		public final Context getContext()
		{
			return context;
		}

		public final String getName()
		{
			// For example, a transformer named "foo" yields "xffoo".
			return "xf" + Transformer.this.getName();
		}

		public final String getSuggestedTempFileExtension()
		{
			return "xf.txt";
		}

		public final NamedLogWriter getDebugWriter()
		{
			return debugWriter;
		}
	}

	/**
	 * Constructor, simply saves a reference to the config element.
	 * 
	 * @param config of the transformer.
	 */
	public Transformer(final Configuration config)
	{
		super(config);
	}

	/**
	 * A method that takes a string that needs to be transformed
	 * and applies this transformer's specific transformation logic
	 * to generate a transformed result.
	 * 
	 * @param text the text you want transformed
	 * 
	 * @return the transformed text.
	 */
	public abstract String transform(final String text);

	/**
	 * Transforms the text and appends the result to the specified
	 * Appendable output.
	 * 
	 * @param text transform to be performed on the text
	 * @param out the appendable output for writing the transformed text.
	 */
	@Beta
	public void transform(final CharSequence text, final Appendable out)
	{
		// in-efficient default implementation
		if (text != null)
			StringWriteUtil.safeAppend(out, transform(text.toString()));
	}

	/**
	 * Aware of context in which it is being called, allowing the
	 * transformer to be smarter about its transformation operations.
	 *
	 * @param text The text to transform.
	 * @param isEdit Whether the text will be used for editing.
	 * 
	 * @return The transformed text.
	 */
	public String transform(final String text, final boolean isEdit)
	{
		// By default the edit flag is ignored; subclasses may override this to use it.
		return transform(text);
	}

	/**
	 * Returns true if this transformer is a no-op (does nothing),
	 * so callers can bypass using it.
	 */
	public boolean isNoOp()
	{
		return false;
	}

	/**
	 * Transforms each text in the list, keeping the original order.
	 *
	 * @param textList List of texts to be transformed.
	 *
	 * @return Transformed results.
	 */
	public List<String> transform(final Iterable<String> textList)
	{
		// A null list gives an empty list rather than null.
		if (textList == null)
			return new ArrayList<String>(0);

		final List<String> results = new ArrayList<String>();
		for (final String text: textList)
		{
			// A failure on one element doesn't abort the batch. The exception is logged and the
			// input is kept, so the results stay index-aligned with the input.
			try
			{
				results.add(transform(text));
			}
			catch (final Exception e)
			{
				e.printStackTrace(Debug.log);
				results.add(text); // don't lose the content on failure
			}
		}
		return results;
	}

	/**
	 * Returns a processor for this transformer (see Processor API for details).
	 */
	public final Processor<IOException> getProcessor(final Context context)
	{
		return getProcessor(context,Debug.xform);
	}

	/**
	 * Returns a processor for this transformer (see Processor API for details),
	 * with optional transformer debugging to the specified writer.
	 */
	public final Processor<IOException> getProcessor(final Context context,
			final NamedLogWriter debugWriter)
	{
		// The result provider is created once per processor and shared by every process call on
		// it.
		final ResultProvider resultProvider =
			TempFileResultProvider.getInstance(getTempFileResultHelper(context, debugWriter));
		return new Processor<IOException>()
		{
			public final String toString()
			{
				return "Processor for " + Transformer.this;
			}

			public final void process(final InputStream input,
					final TractionOutputStream output) throws IOException
			{
				// Reads the whole input into memory as UTF-8 before transforming.
				final String result = Transformer.this.transform(IOUtil.readContent(input, "UTF-8"));
				output.print(result);
			}

			public final ResultProvider getResultProvider()
			{
				return resultProvider;
			}
		};
	}

	/**
	 * Returns a simple UnaryOperator view of this transformer (a function applying
	 * the transform method to its argument), which may be convenient (e.g., for
	 * Stream/Optional) when you need a simple transformer function and are sure
	 * you'll be using String objects in memory and won't need the more general
	 * Processor solution.  The UnaryOperator delegates to the transform method on
	 * this transformer for each String.  This method may not be checked/optimized
	 * for "transformer no-op" status, so if you actually know the transformer is
	 * not doing anything, for best performance, you may want to avoid using this
	 * method (maybe check isNoOp and pass through your String or String collection
	 * yourself, falling back to asUnaryOperator if needed to when using a real
	 * transformer).
	 */
	public final UnaryOperator<String> asUnaryOperator()
	{
		return new UnaryOperator<String>()
			{
				public final String toString()
				{
					return ("UnaryOperator for " + Transformer.this);
				}

				public final String apply(final String text)
				{
					// Null passes through without calling transform, matching the null handling of
					// the other helpers.
					if (text == null)
						return null;
					else
						return transform(text);
				}
			};
	}

	protected final TempFileResult.Helper getTempFileResultHelper(
			final Context context)
	{
		return getTempFileResultHelper(context,Debug.xform);
	}

	protected final TempFileResult.Helper getTempFileResultHelper(
			final Context context, final NamedLogWriter debugWriter)
	{
		return new TransformerResultHelper(context, debugWriter);
	}

	/**
	 * Built in transformer that simply passes the input text
	 * unchanged to the output.
	 */
	public static final Transformer NO_OP = new Transformer(SimpleProperties.getEmptyConfiguration(Transformer.NAME_NO_OP))
	{
		public final String transform(final String text)
		{
			return text;
		}

		public final String getDisplayName()
		{
			return i18n.core("None");
		}

		public final String getDescription()
		{
			return i18n.core("transformer_config_noop_description");
		}

		public final boolean isSelectable()
		{
			return false;
		}

		public final boolean isNoOp()
		{
			return true;
		}
	};
}
