package tsi.util;

import com.bralatix.sdk.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Produces new versions of existing edit content strings by appending
 * or prepending default text. Also provides a method to remove
 * existing default text fragments from content.
 *
 */
public final class EditContentModificationUtil extends RsWidgetTokenUtil {
	private EditContentModificationUtil() {}
	
	/**
	 * Returns a new version of the specified edit content string with
	 * the first parameter prepended to it. The new content is separated
	 * from the previous content by two line breaks. If the original content
	 * already contains the content to prepend, no action is taken
	 * 
	 * @param content The current edit content string
	 * @param prependContent The text to prepend to the edit content
	 * 
	 * @return The edit content with the text prepended to it
	 */
	public static final String getContentWithPrepend(String content, String prependContent) {
		// A null content returns the prepend text unchanged, which may itself be null.
		if (content == null) {
			return prependContent;
		}
		// A blank prepend text counts as already contained, so content comes back untouched.
		if (alreadyContainsContent(content, prependContent)) {
			return content;
		}
		return getJoinedWithItemSeparator(prependContent, content);
	}
	
	/**
	 * Returns a new version of the specified edit content string with
	 * the first parameter appended to it. The new content is separated
	 * from the previous content by two line breaks. If the original content
	 * already contains the content to append, no action is taken
	 * 
	 * @param content The current edit content string
	 * @param appendContent The text to append to the edit content
	 * 
	 * @return The edit content with the text appended to it
	 */
	public static final String getContentWithAppend(String content, String appendContent) {
		if (content == null) {
			return appendContent;
		}
		if (alreadyContainsContent(content, appendContent)) {
			return content;
		}
		return getJoinedWithItemSeparator(content, appendContent);
	}
	
	/**
	 * Returns a new version of the new content string with the element of
	 * the existing content that contains the prepend text prepended to it,
	 * and with one such element removed from the new content string (if present).
	 * If the existing content has no such element, the prepend text itself
	 * is prepended to the new content.
	 * This provides behavior suitable for prepending default content to
	 * a field whose content can be modified by the user.
	 * 
	 * @param existingContent The field content to preserve any user modifications to
	 * @param newContent The new field content to build the updated field content from
	 * @param prependContent The default text to prepend to the content
	 * 
	 * @return The updated field content
	 */
	public static final String getContentWithPrepend(String existingContent, String newContent, String prependContent) {
		// A null existing content finds no item, so the plain prepend below is used.
		String existingItemContent = getItemContainingContent(existingContent, prependContent);
		if (existingItemContent == null) {
			return getContentWithPrepend(newContent,prependContent);
		}
		// The user's edited copy of the default item goes first, and one matching item is dropped
		// from the new content so it is not doubled.
		return getJoinedWithItemSeparator(existingItemContent, getContentWithPatternItemRemoved(newContent, prependContent));
	}
	
	/**
	 * Returns a new version of the new content string with the element of
	 * the existing content that contains the append text appended to it,
	 * and with one such element removed from the new content string (if present).
	 * If the existing content has no such element, the append text itself
	 * is appended to the new content.
	 * This provides behavior suitable for appending default content to
	 * a field whose content can be modified by the user.
	 * 
	 * @param existingContent The field content to preserve any text in addition to default text
	 * @param newContent The new field content to build the updated field content from
	 * @param appendContent The default text to append to the content
	 * 
	 * @return The updated field content
	 */
	public static final String getContentWithAppend(String existingContent, String newContent, String appendContent) {
		String existingItemContent = getItemContainingContent(existingContent, appendContent);
		if (existingItemContent == null) {
			return getContentWithAppend(newContent,appendContent);
		}
		// Mirror of the prepend case: the preserved item goes last, after the new content with its
		// own copy removed.
		return getJoinedWithItemSeparator(getContentWithPatternItemRemoved(newContent, appendContent), existingItemContent);
	}
	
	/**
	 * If a prepend text fragment is present in the specified
	 * content, removes the first instance of it
	 * 
	 * @param content The original content
	 * @param prependContent The prepended text to remove (if present)
	 * 
	 * @return The new content
	 */
	public static final String getContentWithoutPrepend(String content, String prependContent) {
		return getContentWithPatternItemRemoved(content,prependContent);
	}
	/**
	 * If an append text fragment is present in the specified
	 * content, removes the first instance of it
	 * 
	 * @param content The original content
	 * @param appendContent The appended text to remove (if present)
	 * 
	 * @return A new content string with the appended text fragment removed
	 */
	public static final String getContentWithoutAppend(String content, String appendContent) {
		return getContentWithPatternItemRemoved(content,appendContent);
	}
	
	/**
	 * Returns the div or paragraph element within the specified content
	 * that contains a content fragment matching the parameter (if found)
	 * 
	 * @param allContent The content to search for an element within 
	 * @param matchContent The content to search for
	 * 
	 * @return The html div or paragraph element surrounding the content to match
	 */
	private static final String getItemContainingContent(String allContent, String matchContent) {
		if (matchContent == null || allContent == null) {
			return(null);
		}
		// Only the first matching p or div element is returned; later duplicates are ignored.
		Matcher matcher = Pattern.compile(getPatternStringForItem(matchContent)).matcher(allContent);
		if (matcher.find()) {
			return(matcher.group());
		}
		return(null);
	}
	
	/**
	 * Removes an HTML div or paragraph element containing the specified content
	 * @param content The existing content
	 * @param item the content to remove
	 * 
	 * @return The new content with the item removed (or the same content, if no item was found)
	 */
	private static final String getContentWithPatternItemRemoved(String content, String item) {
		if (StringUtils.isBlank(item)) {
			return(content);
		}
		Matcher matcher = Pattern.compile(getPatternStringForItem(item)).matcher(content);
		if (!matcher.find()) {
			return(content);
		}
		// Both sides of the removed element are trimmed and rejoined by a blank line, so the gap
		// left behind collapses to one separator.
		return getJoinedWithItemSeparator(
			StringUtil.getTrimmedSubstring(content,0,matcher.start()),
			StringUtil.getTrimmedSubstring(content,matcher.end())
		);
	}
	
	private static final String getPatternStringForItem(String item) {
		// Tag names match in either case, and attributes are allowed on the opening tag; the text
		// may be padded by any whitespace inside the element.
		return("<([Pp]|[Dd][Ii][Vv])(\\s+[^>]+|\\s*)?>\\s*" + getPatternString(item) + "\\s*</([Pp]|[Dd][Ii][Vv])>");
	}
	
	/**
	 * Determines if the specified content template is already contained in the specified full content
	 *  
	 * @param content The full edit content to search in
	 * @param contentTemplate The template to look for
	 * 
	 * @return True if the full content contains the template
	 */
	private static final boolean alreadyContainsContent(String content, String contentTemplate) {
		if (StringUtils.isBlank(contentTemplate)) {
			return(true);
		}
		return(
			Pattern.compile(getPatternString(contentTemplate))
			.matcher(content)
			.find()
		);
	}
	
	/**
	 * Returns a regex that matches the specified text without respecting
	 * differences in white space within the text to match
	 * 
	 * @param item The text to match
	 * 
	 * @return The regex that matches the text
	 */
	private static final String getPatternString(String item) {
		// Each word is quoted literally and joined by \s+, so "a  b" matches "a\nb" but not "ab".
		return(StringUtil.join(
			StringUtil.getTrimmedNonEmptyParts(item)
			.map(Pattern::quote)
			.iterator(),
			"\\s+"
		));
	}
	
	/**
	 * Joins two strings into one larger text chunk.
	 * Puts the first string first, two line breaks,
	 * then the second partial string. Blank parts are left out.
	 * 
	 * @param partA From beginning of final text
	 * @param partB From end of final text
	 * 
	 * @return Final joined text
	 */
	private static final String getJoinedWithItemSeparator(String partA, String partB) {
		// Blank parts become null after trimming and are left out, so no stray separator appears
		// when one side is empty.
		return StringUtil.join(
			Stream.of(partA, partB)
			.map(StringUtils::trimToNull)
			.iterator(),
			"\r\n\r\n"
		);
	}
}
