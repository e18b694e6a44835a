package core.traction.sdk.util;

import com.jaxo.jasp.element.Tag;
import com.jaxo.traction.CategoryTag;
import com.jaxo.traction.EntryReference;
import com.jaxo.traction.Item;
import com.jaxo.traction.Mention;
import com.jaxo.traction.Notifiable;
import com.jaxo.traction.QuotedExpression;
import com.jaxo.traction.RapidSelector;
import com.jaxo.traction.URL;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FileUtil;

import core.traction.Engine;
import core.traction.journal.content.token.JaxoParserAdapter;

import java.io.InputStream;
import java.util.Collection;

import tsi.config.ParserConfiguration;

public final class TextUtil {
	private TextUtil() {
	}

	/**
	 * Get the content of the given text, with all tags stripped. Mentions are
	 * replaced by the names of the mentioned users.
	 * 
	 * @param input The raw input to be stripped of the formatting tags
	 * @return The input with all formatting elements stripped. Categories,
	 *    rapid selectors, URLs and images are left out. Entry references and
	 *    quoted expressions are included in the output wherever they were
	 *    present in the input, as are text and white space.
	 * @see ParserConfiguration
	 */
	public static final String getRawTextFromInput(String input) {
		StringBuilder buffer = new StringBuilder();
		// Text is gathered in buffer through TextExtractor callbacks while parsing; the parse
		// result itself is only printed for debugging.
		JaxoParserAdapter.ParseResult res = ParserConfiguration.getInstance().getParser().parse(getParseTarget(input, buffer));
		res.printDebug();
		return buffer.toString();
	}

	private static final JaxoParserAdapter.ParseTarget getParseTarget(String input, StringBuilder ret) {
		final InputStream inputStream = JaxoParserAdapter.textToParserInputStream(input);
		final Notifiable textExtractor = new TextExtractor(ret);
		return new JaxoParserAdapter.ParseTarget() {
			@Override
			public final Notifiable getNotifiable() {
				return textExtractor;
			}

			@Override
			public final InputStream getInput() {
				return inputStream;
			}

			@Override
			public final String getInputCharsetEncodingName() {
				return Encoding.getInternalEncoding();
			}

			@Override
			public final Collection<String> getProjectNamesToRecognize() {
				return Engine.admin.getProjectManager().getProjectNames(ActiveStatusFilter.EITHER);
			}

			@Override
			public final void close() {
				FileUtil.close(inputStream);
			}
		};
	}

	private static final class TextExtractor implements Notifiable {
		private final StringBuilder buffer;
		
		public TextExtractor(StringBuilder buffer) {
			this.buffer = buffer;
		}
		
		public final void notifyStartEntry() {}

		public final void notifyEndEntry() {}

		public final void notifyStartItem(Item startingItem) {}

		public final void notifyEndItem(Item endingItem) {}

		/**
		 * Tokens that begin with "<" and end with ">" are treated as markup and dropped; all other
		 * text is kept.
		 */
		public final void notifyText(String text) {
			// Skip text that is a tag
			if (!(text.startsWith("<") && text.endsWith(">")))
				buffer.append(text);
		}

		public final void notifyWhiteSpaces(String whiteSpaces) {
			buffer.append(whiteSpaces);
		}

		public final void notifyEntryReference(EntryReference ref) {
			buffer.append(ref.toString());
		}

		public final void notifyQuotedExpression(QuotedExpression exp) {
			buffer.append(exp.toString());
		}

		public final void notifyRsExpression(RapidSelector rs) {}

		public final void notifyURL(URL referenceUrl) {}

		public final void notifyCategory(CategoryTag category) {}

		public final void notifyStartImage(Tag imageTag) {}

		public final void notifyMention(Mention mention) {
			// Each mention becomes the user's display name. This assumes getUser returns a user
			// for every mentioned id.
			buffer.append(Engine.atoms.getUser(mention.getUserId()).getName());
		}

		/**
		 * The lookup is delegated with a null first argument; the result is used to resolve names
		 * to user ids during parsing.
		 */
		public final int getUserId(String userName) {
			return JaxoParserAdapter.getUserId(null, userName);
		}
	}
}
