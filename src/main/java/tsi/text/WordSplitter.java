package tsi.text;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.tsiDb;

/** Helper class that splits provided input text into words to be indexed, by reference to {@link WordsUtil#splitWordsWithBreakIterator}
    or {@link WordsUtil#splitWordsWithKuromoji} when a full-text parse locale is set, otherwise by {@link WordsUtil#splitWordsCharByChar}. */
public abstract class WordSplitter
{
    /** Helper providing {@link WordsUtil#splitWordsWithBreakIterator} on provided input text. */
    private static final WordSplitter FT_PARSE_LOCALE_BREAK_ITERATOR = new WordSplitter()
    {
        @Override
        protected final void splitWords_(final String inputText, final Collection<? super String> words, final int maxTokenLength)
        {
            WordsUtil.splitWordsWithBreakIterator(tsiDb.getFulltextLocale(), inputText, words, maxTokenLength);  
        }  
    };
    
    /** Helper providing {@link WordsUtil#splitWordsCharByChar} on provided input text. */
    private static final WordSplitter CHAR_BY_CHAR = new WordSplitter()
    {
        @Override
        protected final void splitWords_(final String inputText, final Collection<? super String> words, final int maxTokenLength)
        {
            WordsUtil.splitWordsCharByChar(inputText, words, maxTokenLength);
        }
    };
    
    /** When configured, helper providing {@link WordsUtil#splitWordsWithKuromoji} on provided input text. */
    private static final WordSplitter KUROMOJI = new WordSplitter()
    {
        @Override
        protected final void splitWords_(final String inputText, final Collection<? super String> words, final int maxTokenLength)
        {
            WordsUtil.splitWordsWithKuromoji(inputText, words, maxTokenLength);
        }
    }; 
    
    /** @return Appropriate {@link WordSplitter} for breaking words from input text, as determined either by explicit caller input (true) or 
                incoming {@link tsiDb#getFulltextLocale()}, and/or further by {@link ServerSettings#useKuromojiTokenizerForSplittingWords} (when 
                appropriate). */
    public static final WordSplitter getInstance(final boolean trybuiltin)
    {
        // trybuiltin or no parse locale always picks char-by-char splitting, whatever the Kuromoji
        // setting.
        if ((tsiDb.getFulltextLocale() == null)||trybuiltin)
        {
           return CHAR_BY_CHAR;
        }
        else
        {
            // The setting is read on each call, so a change takes effect without a restart.
            if (ServerAdmin.getServerSettings().useKuromojiForFulltextContentTokenization())
                return KUROMOJI;
            else
                return FT_PARSE_LOCALE_BREAK_ITERATOR;
        }
    }
    
    /** Hidden constructor, for use by concrete inheritors only. */
    protected WordSplitter() {}

    /** Split the provided input text, lower-cased, into identifiable words. */
    public final void splitWords(final String inputText, final Collection<? super String> words, final int maxTokenLength)
    {
        // Null input becomes an empty string, and text is lower-cased before splitting.
        splitWords_(StringUtils.defaultString(inputText).toLowerCase(), words, maxTokenLength);
    }
    
    /** @param inputText Input value to have words split out of, as provided by {@link #splitWords}.
        @param words Modifiable {@link Collection} for words split from provided input text to be added to. 
        @param maxTokenLength Max absolute length of any token to continue to be considered and added to the results. */
    protected abstract void splitWords_(final String inputText, final Collection<? super String> words, final int maxTokenLength);
}
