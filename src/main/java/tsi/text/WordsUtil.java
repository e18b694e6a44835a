/*
 * Breaks text into index words in one of three ways: a locale word BreakIterator, the shared
 * Kuromoji tokenizer, or a scan that cuts at a fixed set of Latin-1 punctuation and whitespace
 * characters. The first two pass each piece through addToken, which drops empty or whitespace-led
 * pieces and logs and drops pieces over the length cap. The character scan applies its own length
 * cap without logging. The separator table is also exposed for phrase and search-expression
 * parsing, which differ only on the backslash.
 */
package tsi.text;

import com.google.common.base.Strings;
import com.bralatix.sdk.util.log.Debug;

import java.text.BreakIterator;
import java.util.Collection;
import java.util.Locale;

import org.atilika.kuromoji.Token;
import org.atilika.kuromoji.Tokenizer;

/** Static methods for dealing with words, removal of spaces, etc. */
public final class WordsUtil
{   
    /** Hidden constructor. */
    private WordsUtil() {}
    
    /** @see #isPhraseSeparator, {@link #isFullTextSearchExpressionSeparator} */
    private static final boolean isSeparator(final char c, final boolean escapesSupported)
    {
        // Parser proximity chars (not complete).
        // .LOCALIZATION.CHARSET: Concern: These 'separators' all vary, possibly by locale.
        if ((c < 0) || (c >= 256)) return false;
        
        // Only characters below 256 reach this switch; the set covers tab, line feed, carriage
        // return, space and most ASCII punctuation, but not #, *, ^ or backquote.
        switch (c)
        {
            case 9     :  return true; // tab
            case 10    :  return true; // new line
            case 13    :  return true; // carriage return
            case 32    :  return true; // space
            case 33    :  return true; // !
            case 34    :  return true; // "
            case 36    :  return true; // $
            case 37    :  return true; // %
            case 38    :  return true; // &
            case 39    :  return true; // '
            case 40    :  return true; // (
            case 41    :  return true; // )
            case 43    :  return true; // +
            case 44    :  return true; // ,
            case 45    :  return true; // -
            case 46    :  return true; // .
            case 47    :  return true; // /
            // A backslash separates words only for phrases; in search expressions, where escapes
            // are supported, it stays part of the word.
            case 92    :  return !escapesSupported; // Only for un-escaped escape.
            case 58    :  return true; // :
            case 59    :  return true; // ;
            case 60    :  return true; // <
            case 61    :  return true; // =
            case 62    :  return true; // >
            case 63    :  return true; // ?
            case 64    :  return true; // @
            case 91    :  return true; // [
            case 93    :  return true; // ]
            case 95    :  return true; // _
            case 123   :  return true; // {
            case 124   :  return true; // |
            case 125   :  return true; // }
            case 126   :  return true; // ~

            default    :  return false;  
        }
    }
    
    /** The (incomplete) parser proximity-char set at hand. */
    public static final boolean isPhraseSeparator(final char c) {
        return isSeparator(c, false);
    }
    
    /**
     * Same table as isPhraseSeparator, except that a backslash is not a separator.
     */
    public static final boolean isFullTextSearchExpressionSeparator(final char c) {
        return isSeparator(c, true);
    }
           
    /** Splits words using the locale's word break iterator. */
    public static final void splitWordsWithBreakIterator(final Locale locale, final String str, final Collection<? super String> retlist, final int maxTokenLength)
    {
        // Each span between consecutive boundaries, including spans of spaces or punctuation, is
        // offered to addToken, which discards the whitespace spans.
        final BreakIterator boundary = BreakIterator.getWordInstance(locale);
        boundary.setText(str);
        int start = boundary.first();
        for (int end = boundary.next(); end != BreakIterator.DONE; end = boundary.next()) {
            addToken(str.substring(start,end), retlist, maxTokenLength);
            start = end;
        }
    }
    
    /** Quick extract of strings by splitting up every term at the phrase separator characters. */
    public static final void splitWordsCharByChar(final String str, final Collection<? super String> retlist, final int maxTokenLength)
    {
        final char carr[] = str.toCharArray();
        int pos = 0, // upper bound index for a range up to the next phrase separator
            last = 0,
            len = carr.length;
        
        while (pos < len) 
        {
            // Moves last past a run of separators so it points at a word's first character;
            // characters at or above 256 never count as separators.
            for (; last < len; last++)
            {
                final char ch = carr[last];
                if ((ch >= 256) || (! isPhraseSeparator(ch))) break;
            }
            // Only separators remain, so no word follows; empty input returns here too.
            if (len == last) return;  
            
            // Moves pos to the next separator or to the end, so the word spans from last up to
            // pos.
            for (pos = last; pos < len; pos++)
            {
                final char ch = carr[pos];
                if ((ch < 256) && isPhraseSeparator(ch)) break;
            }
            // For "foo, bar" with a cap of 10, the first pass gives last 0, pos 3 and "foo"; the
            // second skips ", " to last 5, then pos 8 gives "bar".
            final int cnt = pos-last;

            // words longer than maxTokenLength are skipped
            if ((cnt <= maxTokenLength) || ((cnt == 1) && carr[last] > 255)) 
                retlist.add(new String(carr, last, cnt));
            // Resumes from the separator that ended this word.
            last = pos;
        }
    }
    
    /** Splits words with the Kuromoji tokenizer.  See {@link ServerSettings#useKuromojiTokenizerForSplittingWords}. */
    public static final void splitWordsWithKuromoji(final String str, final Collection<? super String> retlist, final int maxTokenLength)
    {
        // Uses the cached search-mode tokenizer from Tokenization, so splitting and match patterns
        // cut text the same way.
        final Tokenizer tokenizer = Tokenization.getKuromojiTokenizer();
        for (Token token : tokenizer.tokenize(str))
            addToken(token.getSurfaceForm(), retlist, maxTokenLength);    
    }
    
    private static final void addToken(final String tokenStr, final Collection<? super String> retlist, final int maxTokenLength)
    {
        if (Strings.isNullOrEmpty(tokenStr))
            return;
        // Break-iterator output includes the spaces between words, and any token that starts with
        // whitespace is discarded.
        if (Character.isWhitespace(tokenStr.charAt(0))) 
            return; // skip whitespace tokens
        final int tokenLen = tokenStr.length();
        // An overlong token is logged and dropped rather than truncated.
        if (tokenLen > maxTokenLength)
        {
            Debug.logWarning("Skipping token of length " + tokenLen + " > maximum length " + maxTokenLength + ": " + tokenStr);
            return;
        }
        retlist.add(tokenStr);
    }
}
