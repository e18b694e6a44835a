/*
 * Repairs message titles that contain MIME encoded words attached directly to preceding text,
 * where RFC 2047 expects whitespace. process unescapes the HTML title and passes it to
 * findAndDecodeWords. It stores the literal-text form only when the text changed.
 * findAndDecodeWords repeatedly finds a non-space character followed by "=?", decodes the word
 * starting there with MimeUtility.decodeWord, splices the result in, and resumes scanning.
 */
package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Decodes encoded words in the email subject that are not preceded by whitespace.
 *
 */
public final class CorrectSubjectEncoding extends MailFilter {
	/**
	 * The match includes the character before "=?", so start()+1 is where the word begins; for
	 * example, in "Re:=?UTF-8?Q?a?=" the match is ":=?" at index 2, so beg is 3.
	 */
	static final Pattern ILLEGAL_ENCODED_WORD_START = Pattern.compile("\\S=\\?");
	static final String ENCODED_WORD_END = "?=";

	public static final String findAndDecodeWords(String text) {
		if (text == null)
			return null;

		Debug.mailfilter.println("CorrectSubjectEncoding findAndDecodeWords.  Before: '", text, "'");
		Matcher garbageMatcher = ILLEGAL_ENCODED_WORD_START.matcher(text);
		int startFind = 0;
		boolean keepGoing = garbageMatcher.find(startFind);

		int beg, end;
		while (keepGoing) {
			beg = garbageMatcher.start() + 1;
			// The word ends at the first "?=" after its charset and encoding; with none, scanning
			// stops and the rest is left as is.
			int textStart = text.indexOf('?', beg + 2);
			if (textStart != -1)
				textStart = text.indexOf('?', textStart + 1);
			// Tracing "=?UTF-8?Q?a?=" from beg: the question marks after the charset and the
			// encoding are at beg+7 and beg+9, and "?=" is found at beg+11.
			end = textStart == -1 ? -1 : text.indexOf(ENCODED_WORD_END, textStart + 1);

			// Was there an end to the illegal sequence?
			if (end != -1) {
				// Moves end past the "?=", giving beg+13 in the example, which equals the length
				// of the whole encoded word.
				end += ENCODED_WORD_END.length();
				// If decoding fails with a parse error or an unsupported charset, the text is left
				// as it was and scanning resumes one character later, so the same match is not
				// found again.
				try {
					final StringBuilder decodedStr = new StringBuilder(text.substring(0, beg));
					final String encodedWord = text.substring(beg, end);
					final String decodedWord = MimeUtility.decodeWord(encodedWord);
					Debug.mailfilter.println("Changed encoded word '", encodedWord, "' to '",
							decodedWord, "'");
					decodedStr.append(decodedWord);

					if (end <= text.length()) {
						decodedStr.append(text.substring(end));
					}
					text = decodedStr.toString();
					// Continue at the last decoded character in the rebuilt text, which the pattern
					// needs in front of a directly following encoded word.
					startFind = Math.max(0, beg + decodedWord.length() - 1);
				} catch (final ParseException pe) {
					startFind = beg + 1;
					Debug.logWarning(Debug.mailfilter, pe, "Decoding failure");
				} catch (UnsupportedEncodingException uee) {
					startFind = beg + 1;
					Debug.logWarning(Debug.mailfilter, uee, "Decoding failure");
				}
				// The matcher is rebuilt because the text was replaced; once the resume point
				// reaches the end of the text, the scan stops.
				garbageMatcher = ILLEGAL_ENCODED_WORD_START.matcher(text);
				if (startFind < text.length()) {
					keepGoing = garbageMatcher.find(startFind);
				} else
					keepGoing = false;
			} else {
				keepGoing = false;
			}
		}

		Debug.mailfilter.println("CorrectSubjectEncoding findAndDecodeWords.  After: '", text, "'");

		return text;
	}

	public CorrectSubjectEncoding(final Configuration config) {
		super(config);
	}

	@Override
	public final void process(final FilterContext context, final IncomingMessage incomingMessage) {
		final NewEntry newEntry = incomingMessage.getNewEntry();
		final String title = newEntry.getTitle();
		if (StringUtils.isNotBlank(title)) {
			final String titleText = StringEscapeUtils.unescapeHtml4(title);
			final String newTitleText = findAndDecodeWords(titleText);
			// The comparison is made against the unescaped text, so the title is replaced only
			// when a word was actually decoded.
			if (!titleText.equals(newTitleText)) {
				newEntry.setTitle(HtmlUtil.getLiteralText(newTitleText));
				Debug.mailfilter.println("CorrectSubjectEncoding ", newEntry, ": ",
						titleText + " -> ", newTitleText);
			}
		}
	}
}
