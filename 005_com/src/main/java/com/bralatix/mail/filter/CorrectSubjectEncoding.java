package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * If configured, MIME encoded words that were left undecoded in the entry title
 * (because they directly follow a non-whitespace character) are decoded.
 * 
 * <P>Configuration example:
 * <PRE>
 *   &lt;filter name="tidyupemailbody" classname="CorrectSubjectEncoding" type="AfterUserFilter" enabled="yes"/&gt;
 * </PRE>
 */
public final class CorrectSubjectEncoding extends MailFilter {

	/**
	 * Matches the character before "=?" as well, so match start + 1 is where the encoded word
	 * begins; "Re:=?..." matches at ":".
	 */
	static final Pattern ILLEGAL_ENCODED_WORD_START = Pattern.compile("[^\\s]=\\?");
	static final String ENCODED_WORD_END = "?=";

	/**
	 * Decodes the encoded words in the given string that directly follow a non-whitespace character.
	 */
	public static final String findAndDecodeWords(String source) {
		if (source == null) {
			return null;
		}
		Debug.mailfilter.println("CorrectSubjectEncoding findAndDecodeWords.  Before: '", source, "'");

		Matcher garbageMatcher = ILLEGAL_ENCODED_WORD_START.matcher(source);
		int startFind = 0;
		boolean keepGoing = garbageMatcher.find(startFind);
		while (keepGoing) {
			// Skip the non-whitespace character matched in front of the encoded word.
			int beg = garbageMatcher.start() + 1;

			// The first "?=" after the encoding separator is taken as the word's end; with no end
			// the rest of the string is left as is.
			int textStart = source.indexOf('?', beg + 2);
			textStart = textStart == -1 ? -1 : source.indexOf('?', textStart + 1);
			int end = source.indexOf(ENCODED_WORD_END, textStart == -1 ? beg : textStart + 1);
			if (end == -1) {
				keepGoing = false;

			} else {
				end += ENCODED_WORD_END.length();

				try {
					StringBuilder decodedStr = new StringBuilder(source.substring(0, beg));

					String encodedWord = source.substring(beg, end);
					String decodedWord = MimeUtility.decodeWord(encodedWord);
					Debug.mailfilter.println("Changed encoded word '", encodedWord, "' to '", decodedWord, "'");
					decodedStr.append(decodedWord);

					if (end <= source.length()) {
						decodedStr.append(source.substring(end));
					}

					source = decodedStr.toString();
					// The next search begins at the last decoded character, which the pattern needs
					// in front of a directly following encoded word.
					startFind = Math.max(0, beg + decodedWord.length() - 1);

				} catch (ParseException | UnsupportedEncodingException e) {
					// On a decoding failure the string is unchanged and the search moves one
					// character past the word's start to avoid retrying the same spot.
					startFind = beg + 1;
					Debug.logWarning(Debug.mailfilter, e, "Decoding failure");
				}

				// A new matcher is needed because source may have been replaced by the decoded
				// string.
				garbageMatcher = ILLEGAL_ENCODED_WORD_START.matcher(source);
				if (startFind < source.length()) {
					keepGoing = garbageMatcher.find(startFind);
				} else {
					keepGoing = false;
				}
			}
		}

		Debug.mailfilter.println("CorrectSubjectEncoding findAndDecodeWords.  After: '", source, "'");

		return source;
	}

	@Override
	public final boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
		return false;
	}

	@Override
	public final void process(FilterContext context, IncomingMessage incomingMessage) {
		NewEntry newEntry = incomingMessage.getNewEntry();

		String title = newEntry.getTitle();
		if (!StringUtils.isNotBlank(title)) {
			// Nothing to change.
			return;
		}

		// The title is stored HTML-escaped, so it is unescaped before decoding and escaped again
		// only when something changed.
		String titleText = StringEscapeUtils.unescapeHtml4(title);
		String newTitleText = findAndDecodeWords(titleText);

		if (!titleText.equals(newTitleText)) {
			newEntry.setTitle(HtmlUtil.getLiteralText(newTitleText));
			if (Debug.mailfilter.enabled()) {
				Debug.mailfilter.println("CorrectSubjectEncoding ", newEntry, ": ", titleText + " -> ", newTitleText);
			}
		}
	}

}
