/*
 * Turns rich text into plain text by running the configured parser over it and letting a result
 * builder append output as the parser reports tokens. The builder and its timer come from the Mode
 * named by the required "mode" configuration property, and a fresh builder is made for each
 * transform call. Builders drop tag-like text and turn whitespace into single spaces. The snippet
 * and find-any builders end parsing early by throwing ParsingCompleteException once they have
 * enough output. Empty input produces nothing, and blank input is copied unchanged without
 * parsing.
 */
package core.traction.sdk.util;

import com.jaxo.traction.EntryReference;
import com.jaxo.traction.Mention;
import com.jaxo.traction.NoOpBaseNotifiable;
import com.jaxo.traction.Notifiable;
import com.jaxo.traction.ParsingCompleteException;
import com.jaxo.traction.QuotedExpression;
import com.jaxo.traction.RapidSelector;
import com.jaxo.traction.URL;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.content.token.JaxoParserAdapter;

import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ParserConfiguration;
import tsi.util.ThreadLocalData_;

/**
 * A transformer that tokenizes its text and outputs plain text built from the tokens. This
 * is mostly intended for generating plain text excerpt representations of rich text.
 */
public final class TokenizingTextExtractor extends Transformer {
	/**
	 * Each constant pairs a builder factory with a timer supplier; FIND_ANY uses a no-op timer, so
	 * its runs are not measured.
	 */
	private enum Mode {
		SNIPPET(SnippetReadyResultBuilder::new, Meter.xfTextExtractorSnippets::getTimer),
		PAGE_NAME(PageNameReadyResultBuilder::new, Meter.xfTextExtractorPageNames::getTimer),
		FIND_ANY(FindAnyResultBuilder::new, () -> Timer.NO_OP);
		
		private final Function<Appendable,AbstractResultBuilder> resultBuilderCreator;
		private final Supplier<Timer> timerProvider;
		
		Mode(Function<Appendable,AbstractResultBuilder> resultBuilderCreator, Supplier<Timer> timerProvider) {
			this.resultBuilderCreator = resultBuilderCreator;
			this.timerProvider = timerProvider;
		}
		
		/**
		 * A new builder per call keeps per-run state, such as the snippet length quota, from
		 * carrying over between transforms.
		 */
		public final Notifiable createResultBuilder(Appendable out) {
			return resultBuilderCreator.apply(out);
		}
		
		public final Supplier<Timer> getTimerProvider() {
			return timerProvider;
		}
	}
	
	private abstract static class AbstractResultBuilder extends NoOpBaseNotifiable {
		final Appendable out;
		
		/**
		 * For example, "<b>" is a tag and is dropped, while "<" (too short) and "a<b>" (does not
		 * start with '<') are kept.
		 */
		private static final boolean appearsToBeTag(String text) {
			if(text.length() <= 1) {
				return false;
			}
			// text enclosed in angle brackets is treated as a tag and dropped
			if(text.charAt(0) == '<'
					&& text.charAt(text.length()-1) == '>') {
				return true;
			}
			return false;
		}
		
		AbstractResultBuilder(Appendable out) {
			this.out = out;
		}
		
		void append(String text) {
			StringWriteUtil.safeAppend(out, text);
		}
		
		public void notifyText(String text) {
			if(!appearsToBeTag(text)) {
				append(text);
			}
		}
		
		/**
		 * The whitespace content is ignored, so a run such as a newline plus tabs becomes exactly
		 * one space.
		 */
		public void notifyWhiteSpaces(String text) {
			append(" ");
		}
		
		public void notifyEntryReference(EntryReference ref) {
			append(ref.toString());
		}
		
		public void notifyQuotedExpression(QuotedExpression qexp) {
			append(qexp.toString());
		}

		/**
		 * Resolves the name through the context of the request held in thread-local data, so it
		 * needs a request bound to the current thread.
		 */
		public final int getUserId(String userName) {
			return JaxoParserAdapter.getUserId(ThreadLocalData_.getRequest().ctx, userName);
		}
	}
	
	// writes "true" and stops parsing as soon as any token is found
	private static final class FindAnyResultBuilder extends AbstractResultBuilder {
		private FindAnyResultBuilder(Appendable buffer) {
			super(buffer);
		}
		
		/**
		 * The first token of any kind writes "true" and stops parsing, so the output is either
		 * "true" once or nothing at all.
		 */
		@Override
		final void append(String text) {
			StringWriteUtil.safeAppend(out, "true");
			throw new ParsingCompleteException("Found some text");
		}

		/**
		 * Whitespace, references, quoted expressions, selectors, URLs and mentions all count as
		 * found content; the "x" argument is never written.
		 */
		@Override
		public void notifyWhiteSpaces(String text) {
			append("x");
		}
		
		@Override
		public void notifyEntryReference(EntryReference ref) {
			append("x");
		}
		
		@Override
		public void notifyQuotedExpression(QuotedExpression qexp) {
			append("x");
		}
		
		public final void notifyRsExpression(RapidSelector sel) {
			append("x");
		}
		
		public final void notifyURL(URL url) {
			append("x");
		}
		
		public final void notifyMention(Mention mention) {
			append("x");
		}
	}
	
	// stops parsing once OUTPUT_LENGTH_MAXIMUM characters have been written
	private static final class SnippetReadyResultBuilder extends AbstractResultBuilder {
		private static final int OUTPUT_LENGTH_MAXIMUM = 2_000;
		private int availableOutputLength = OUTPUT_LENGTH_MAXIMUM;
		
		private SnippetReadyResultBuilder(Appendable buffer) {
			super(buffer);
		}
		
		/**
		 * The text is written before the quota is checked, so output can exceed the maximum: with
		 * 1,995 characters already written, a 20-character token brings it to 2,015, leaving a
		 * quota of -15, and parsing stops.
		 */
		@Override
		final void append(String text) {
			StringWriteUtil.safeAppend(out, text);
			availableOutputLength -= text.length();
			if(availableOutputLength <= 0) {
				throw new ParsingCompleteException("Output length quota reached.");
			}
		}

		public final void notifyRsExpression(RapidSelector sel) {
			append(sel.toString());
		};
		
		public final void notifyURL(URL url) {
			append(url.toString());
		}
		
		public final void notifyMention(Mention mention) {
			// A mention is written as the display name of the user looked up by the mention's id.
			append(Engine.atoms.getUser(mention.getUserId()).getName());
		}
	}
	
	// uses only the default token handling of the base builder
	private static final class PageNameReadyResultBuilder extends AbstractResultBuilder {
		/**
		 * Text without tags, single spaces for whitespace, and the string forms of entry
		 * references and quoted expressions come only from the base builder, with no length limit.
		 */
		private PageNameReadyResultBuilder(Appendable buffer) {
			super(buffer);
		}
	}
	
	private final Mode mode;
	
	public TokenizingTextExtractor(Configuration config) {
		super(config);
		this.mode = getRequiredEnumPropertyValue(config, "mode", Mode.class);
	}
	
	@Override
	public final String transform(String text) {
		StringBuilder ret = new StringBuilder();
		transformImpl(text, ret);
		return ret.toString();
	}
	
	@Override
	public final void transform(CharSequence text, Appendable out) {
		transformImpl(text, out);
	}
	
	private final void transformImpl(CharSequence text, Appendable out) {
		// Null or empty text appends nothing.
		if(StringUtils.isEmpty(text)) {
			return;
		}
		String textStr = text.toString();
		if(textStr.isBlank()) {
			// blank text is passed through unchanged without parsing
			StringWriteUtil.safeAppend(out, text);
			return;
		}
		JaxoParserAdapter.ParseResult result;
		// The target wraps the text, the mode's builder writing into out, and the mode's timer;
		// try-with-resources closes it once parsing returns or throws.
		try(
				JaxoParserAdapter.ParseTarget target = JaxoParserAdapter.createSimpleTarget(textStr, mode.createResultBuilder(out), mode.getTimerProvider());
				) {
			result = ParserConfiguration.getInstance().getParser().parse(target);
		}
		catch (java.io.IOException e) {
			// Closing the in-memory target does not fail.
			throw new java.io.UncheckedIOException(e);
		}
		// The parse result is used here only for debug output.
		result.printDebug();
	}
}
