package tsi.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helper functions for adding and removing content to edit fields. */
public class EditContentModifier extends RsWidgetTokenUtil
{
    // constants --------------------------------------------------------------
    ////////////////////////////////////////////////////////////////////////////
    public static final String ITEM_SEPARATOR = "\r\n\r\n";

    // public static methods --------------------------------------------------
    ////////////////////////////////////////////////////////////////////////////

    /** Get the content that would result from prepending to a field. */
    public static final String getContentWithPrepend(String content, 
                                                     String prependContent)
    {
        // A null field has nothing to join with, so the result is prependContent alone, with no
        // separator.
        if (content == null)
        {
            return prependContent;
        }
        
        // The match is whitespace-tolerant, so "a  b" and "a\nb" count as the same text. Content
        // that already holds the text comes back unchanged, which makes repeated prepends
        // idempotent.
        if (containsPattern(content, prependContent))
        {
            return content;
        }

        // Items are kept apart by a blank line, CRLF CRLF.
        return prependContent + ITEM_SEPARATOR + content;
    }

    /** Get the content that would result from appending to a field. */
    public static final String getContentWithAppend(String content,
                                                    String appendContent)
    {
        if (content == null)
        {
            return appendContent;
        }

        // Same whitespace-tolerant duplicate check as the prepend form, so appending twice adds
        // the text only once.
        if (containsPattern(content, appendContent))
        {
            return content;
        }

        return content + ITEM_SEPARATOR + appendContent;
    }

    /** Return the content resulting from replacing any standalone paragraph
      * containing prependContent in existingContent with prependContent. If
      * there is no such paragraph in existingContent, then content will have
      * prependContent prepended to it.
      */
    public static final String getContentWithPrepend(String existingContent, 
                                                     String newContent, 
                                                     String prependContent)
    {
        // Only a p or div element holding nothing but the text counts. A paragraph with extra
        // words around the text is not treated as an item.
        String existingItemContent = getItemContainingContent
            (existingContent, prependContent);

        if (existingItemContent == null)
        {   
            // prepending a new item
            return getContentWithPrepend(newContent, prependContent);
        }

        // The item found in the old content, with its markup and attributes, goes to the front.
        // Any copy of it in newContent is removed first so it does not appear twice.
        return existingItemContent + ITEM_SEPARATOR + 
               getContentWithPatternItemRemoved(newContent, prependContent);
    }

    /** Return the content resulting from replacing any standalone paragraph
      * containing appendContent in existingContent with appendContent. If there
      * is no such paragraph in existingContent, then content will have
      * appendContent appended to it.
      */
    public static final String getContentWithAppend(String existingContent, 
                                                    String newContent, 
                                                    String appendContent)
    {
        String existingItemContent = getItemContainingContent
            (existingContent, appendContent);

        if (existingItemContent == null)
        {
            // appending a new item
            return getContentWithAppend(newContent, appendContent);
        }

        // Reverse of the prepend case: newContent without the item comes first, and the old item
        // goes last.
        return getContentWithPatternItemRemoved(newContent, appendContent) + 
               ITEM_SEPARATOR + existingItemContent;
    }

    /** Return the content content with the paragraph containing prependContent
      * removed.
      */
    public static final String getContentWithoutPrepend(String content, 
                                                        String prependContent)
    {
        // other operations are idempotent
        return getContentWithPatternItemRemoved(content, prependContent);
    }

    /** Return the content resulting from removing any standalone paragraph
      * containing appendContent from content.
      */
    public static final String getContentWithoutAppend(String content,
                                                       String appendContent)
    {
        // other operations are idempotent
        return getContentWithPatternItemRemoved(content, appendContent);
    }

    /** Return the paragraph element in allContent that contains matchContent, or
     *  null if there is none.
     */
    public static final String getItemContainingContent(String allContent,
                                                        String matchContent)
    {
        // matchContent goes through getPatternString, which quotes it, so regex metacharacters in
        // it match literally.
        Pattern pattern = Pattern.compile(getPatternStringForItem(matchContent));
        Matcher matcher = pattern.matcher(allContent);

        if (!matcher.find())
        {
            return null;
        }
        
        // Only the first matching item is returned. Later duplicates are ignored.
        return matcher.group();
    }

    /** Return a string with the paragraph item matching the source pattern 
      * removed. An item is defined as a paragraph that contains nothing but
      * text matching the source pattern.
      */
    public static final String getContentWithPatternItemRemoved
        (String str, String pattern)
    {
        Pattern patternObj = Pattern.compile(getPatternStringForItem(pattern));
        Matcher matcher = patternObj.matcher(str);

        if (!matcher.find())
        {
            return str;
        }

        // Only the first match is removed. Both sides are trimmed and rejoined with
        // ITEM_SEPARATOR, even when one side is empty. For example, removing the first item of
        // "<p>x</p>\r\n\r\nrest" gives "\r\n\r\nrest".
        return str.substring(0, matcher.start()).trim() + ITEM_SEPARATOR +
               str.substring(matcher.end()).trim();
    }

    /** Get a pattern string for matching items containing the given pattern.
      * An item is a p or div element that contains nothing but text matching
      * the given string.
      */
    public static final String getPatternStringForItem(String pattern)
    {
        // Case-insensitive. The opening tag may carry attributes, and whitespace around the text
        // is allowed. The closing tag only has to be p or div, not the same name as the opening
        // one.
        return "(?i)<(p|div)(\\s+[^>]+|\\s*)?>\\s*" + getPatternString(pattern) +
                "\\s*</(p|div)>";
    }

    /** Return true if the string str contains the patterns string. */
    public static final boolean containsPattern(String str, String pattern)
    {
        if (str == null)
        {
            return false;
        }
        // A null str yields false before any pattern is built.
        Pattern patternObj = Pattern.compile(getPatternString(pattern));
        Matcher matcher = patternObj.matcher(str);
        boolean found = matcher.find();

        return found;
    }

    /** Get a pattern string corresponding to the given string. */
    public static final String getPatternString(String str)
    {
        // Each run of whitespace between parts becomes \s+. For example, "a b.c" gives
        // \Qa\E\s+\Qb.c\E. Leading whitespace yields an empty first part, which is quoted as an
        // empty literal.
        String[] nonWsParts = str.split("\\s+");
        int parts = nonWsParts.length;
        
        StringBuilder patternStr = new StringBuilder();

        for (int i = 0; i < parts; i++)
        {
            patternStr.append(Pattern.quote(nonWsParts[i]));
            if (i < parts - 1)
            {
                patternStr.append("\\s+");
            }
        }
        
        return patternStr.toString();
    }
}
