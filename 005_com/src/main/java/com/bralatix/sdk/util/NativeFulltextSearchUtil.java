package com.bralatix.sdk.util;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.SearchQuery.WildcardMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpful methods for building native fulltext search expressions, tokenizing text and creating
 * match patterns from fulltext search expressions.
 * 
 * <p>The method {@link #getFulltextExpressionParts(String)} splits a supplied search text into terms and
 * (single- or double-) quoted exact phrases.</p>
 * 
 * <p>The methods {@link #getQueryPartsFromFulltextQuery(String, WildcardMode)},
 * {@link #getSafeFulltextQueryPart(String, WildcardMode, boolean, boolean)}, and
 * {@link #removeUnsupportedLiteralFulltextCharacters(String)} replace unsupported characters like parentheses
 * in a supplied fulltext search expression. This is not done for quoted exact phrases.</p>
 */
public final class NativeFulltextSearchUtil {
    
    /** Regex pattern for phrase separators, consisting of ASCII characters only. */
    public static final String PATTERN_SPEC_PHRASE_SEPARATORS = "[\\s-()./\\\\\\[\\]_%?|=$@!+~{}&,:;\"'<>]";
    
    /** The maximum length for tokenized fulltext words. This is currently set to 1024 characters. */
    public static final int WORD_LENGTH_MAX = 1024;
    
    /**
     * Create the internal fulltext search expression text from the supplied search query fulltext expression,
     * {@link WildcardMode} and content field.
     * 
     * @param fulltextQueryExpression The fulltext query expression. Can be {@code null} if no text search was requested.
     * @param wildcardMode The {@link WildcardMode}, must not be {@code null}.
     * @param contentField The case-insensitive content field name. For {@code title}, {@code suggestion} or {@code 0}
     *   the search is restricted to the title ({@code 0}), for {@code lead}, {@code lede} or {@code 1} to the
     *   lede ({@code 1}), and for {@code item}, {@code i} or {@code paragraph} to the items. Any other value
     *   (including {@code null}) does not restrict the search.
     * @param caseSensitive Whether or not the search is case-sensitive
     * @return The internal fulltext search expression, never {@code null}. If no search parts remain,
     *   {@code ""} is returned.
     */
    public static final String createContentSearchExpressionString(String fulltextQueryExpression, WildcardMode wildcardMode,
            String contentField, boolean caseSensitive) {
        // Quoted parts pass through unchanged; unquoted parts lose parentheses and get the
        // wildcard mode applied, so the joined string holds only the wrapper's own parentheses.
        List<String> search = getQueryPartsFromFulltextQuery(fulltextQueryExpression, wildcardMode);
        String baseContentSearchString = StringUtil.join(search, ' ');
        // A null or blank query, or one whose parts are all removed, yields "" rather than an
        // empty "c()" wrapper.
        if (StringUtils.isBlank(baseContentSearchString)) {
            return "";
        }
        // The case flag wraps the whole joined expression, so it covers every part; upper-case C
        // selects case-sensitive, lower-case c case-insensitive.
        if (caseSensitive) {
            baseContentSearchString = "C(" + baseContentSearchString + ")";
        } else {
            baseContentSearchString = "c(" + baseContentSearchString + ")";
        }
        // StringUtils.lowerCase returns null for a null field; the "case null" label below catches
        // that instead of the switch throwing a NullPointerException.
        switch (StringUtils.lowerCase(contentField)) {
            case "title":
            case "0":
            case "suggestion":
                // Title searches combine the item number 0 with the text condition inside i(...),
                // e.g. "i(num(0) AND c(foo))".
                return "i(num(0) AND " + baseContentSearchString + ")";
            case "lede":
            case "lead":
            case "1":
                return "i(num(1) AND " + baseContentSearchString + ")";
            case "paragraph":
            case "i":
            case "item":
                // Items without a number condition search all items, e.g. "i(c(foo))".
                return "i(" + baseContentSearchString + ")";
            // Unknown and null content fields return the unrestricted case wrapper, e.g. "c(foo)".
            case null, default:
                return baseContentSearchString;
        }
    }
    
    /**
     * Tokenize the supplied text with the configured {@link NativeFulltextContentTokenizer}, as used for
     * indexing and querying.
     * 
     * @param fulltextContent The text to tokenize.
     * @param caseSensitive Whether or not the tokens keep their case.
     * @return The modifiable list of tokens, never {@code null}.
     */
    public static final List<String> getTokensForIndexingOrQuerying(String fulltextContent,
            boolean caseSensitive) {
        List<String> words = new ArrayList<>();
        // The configured tokenizer is used here so that index and query tokens are split the same
        // way; words longer than WORD_LENGTH_MAX are left to the tokenizer.
        NativeFulltextContentTokenizer.getConfiguredInstance().tokenize(fulltextContent, words, WORD_LENGTH_MAX,
                caseSensitive);
        return words;
    }
    
    /**
     * Tokenize the supplied text with the {@link NativeFulltextContentTokenizer#CHAR_BY_CHAR} tokenizer,
     * as used for checking whether content matches a {@link NativeFulltextSearchFunction}.
     * 
     * @param testContentCharSequence The content candidate to tokenize.
     * @param caseSensitive Whether or not the tokens keep their case.
     * @return The modifiable list of tokens, never {@code null}.
     */
    public static final List<String> getTokensForContentMatchingFunction(String testContentCharSequence,
            boolean caseSensitive) {
        List<String> words = new ArrayList<>();
        // The fixed CHAR_BY_CHAR tokenizer is used here instead of the configured one, so content
        // matching does not depend on the configured locale.
        NativeFulltextContentTokenizer.CHAR_BY_CHAR.tokenize(testContentCharSequence, words, WORD_LENGTH_MAX,
                caseSensitive);
        return words;
    }
    
    /**
     * Get the fulltext query parts from a supplied fulltext expression with the supplied {@link WildcardMode}
     * applied to each unquoted part.
     * 
     * @param fulltextQueryExpression The fulltext query expression. Can be {@code null} if no text search was requested.
     * @param wildcardMode The {@link WildcardMode}, must not be {@code null}.
     * @return The list of fulltext query parts, never {@code null}.
     */
    public static final List<String> getQueryPartsFromFulltextQuery(String fulltextQueryExpression, WildcardMode wildcardMode) {
        List<String> separatedParts = getFulltextExpressionParts(fulltextQueryExpression);
        Iterator<String> separatedPartsIter = separatedParts.iterator();
        List<String> fulltextParts = new ArrayList<>(separatedParts.size());
        // Only the first part gets isFirstPart and only the last gets isLastPart, so the wildcard
        // mode is applied once at the start and once at the end of the whole query. A single part
        // gets both flags.
        boolean isFirstPart = true;
        while (separatedPartsIter.hasNext()) {
            String part = separatedPartsIter.next();
            // hasNext() is checked after next(), so it tells whether this part is the last one.
            fulltextParts.add(getSafeFulltextQueryPart(part, wildcardMode, isFirstPart, !separatedPartsIter.hasNext()));
            if(isFirstPart) {
                isFirstPart = false;
            }
        }
        return fulltextParts;
    }
    
    /**
     * Get the fulltext query expression part for a single input fulltext query part. Quoted parts are
     * returned unchanged, other parts have unsupported characters replaced and the {@link WildcardMode} applied.
     * 
     * @param inputFulltextPart A single fulltext part. Might be single/double-quoted.
     * @param wildcardMode The {@link WildcardMode} to apply.
     * @param isFirstPart {@code true} if this is the first part of the query, {@code false} otherwise.
     * @param isLastPart {@code true} if this is the last part of the query, {@code false} otherwise.
     * @return The fulltext expression part.
     */
    @VisibleForTesting
    static final String getSafeFulltextQueryPart(String inputFulltextPart, WildcardMode wildcardMode, boolean isFirstPart, boolean isLastPart) {
        
        // A quoted phrase skips the parenthesis removal and the wildcard, so quotes can be used to
        // search for literal parentheses.
        if (StringUtil.isSingleOrDoubleQuoted(inputFulltextPart)) {
            /* Literal quoted phrase term parts should be handled literally, do not modify them. */
            return inputFulltextPart;
        }
        
        /* Replace characters not supported by the fulltext search. */
        inputFulltextPart = removeUnsupportedLiteralFulltextCharacters(inputFulltextPart);
        // Parenthesis removal runs before the wildcard is applied, so the wildcard characters are
        // added to text that is already cleaned.
        return wildcardMode.apply(inputFulltextPart, isFirstPart, isLastPart);
    }

    /**
     * Split a supplied fulltext search expression at spaces and tabs outside of quotes.
     * 
     * <p>This code does not validate whether or not a supplied expression has a correct quoting. An
     * unterminated quote at the end gets its closing quote character appended.</p>
     * 
     * @param contentSearchTextOfQuery The supplied fulltext expression to separate into parts,
     *   e.g. terms and exact phrases
     * @return The list of fulltext expression parts, never {@code null}. Exact phrases keep their quotes.
     */
    public static List<String> getFulltextExpressionParts(String contentSearchTextOfQuery) {
        // A null expression means no text search was requested. The result is an immutable empty
        // list, unlike the modifiable list used otherwise.
        if (contentSearchTextOfQuery == null) {
            return Collections.emptyList();
        }
        
        List<String> suppliedFulltextExpressionParts = new ArrayList<>();
        
        char[] c = contentSearchTextOfQuery.toCharArray();
        int sz = c.length;
        /* Matched quotation character (single/double quote). */
        char quote = (char)0;
        /* Start index of the next part (between whitespace). */
        int start = 0;
        for (int i = 0; i < sz; i++) {
            switch (c[i]) {
                case ' ':
                case '\t':
                    // Blanks inside an open quote stay part of the phrase, so "a b" remains one
                    // part.
                    if (quote != (char)0) {
                        /* white space in or at start of quote. */
                        break;
                    }
                    // Consecutive blanks never produce empty parts.
                    if (start != i) {
                        suppliedFulltextExpressionParts.add(String.valueOf(c, start, i - start));
                    }
                    start = i + 1;
                    break;
                case '\'':
                case '"':
                    // An opening quote ends any unquoted text right before it, e.g. foo"bar"
                    // yields foo and "bar".
                    if (quote == (char)0) {
                        if (start != i) {
                            suppliedFulltextExpressionParts.add(String.valueOf(c, start, i - start));
                        }
                        start = i + 1;
                        quote = c[i];
                    } else if(quote == c[i]) {
                        // An empty pair of quotes "" produces no part at all.
                        if (start != i) {
                            // The phrase is rebuilt with the matching quote character on both
                            // sides, whatever text came before it.
                            suppliedFulltextExpressionParts.add(quote + String.valueOf(c, start, i - start) + quote);
                        }
                        start = i + 1;
                        quote = (char)0;
                    }
            }
        }
        if (start < sz) {
            // The tail is trimmed before the check, so trailing blanks inside an unterminated
            // quote are removed before the quote is closed, e.g. "ab  becomes "ab".
            String last = StringUtil.getTrimmedString(c, start, sz - start);
            if (!last.isEmpty()) {
                // An unterminated quote gets its opening and closing characters put back so that
                // later quote checks accept the part.
                if (quote != (char)0) {
                    last = quote + last + quote;
                }
                suppliedFulltextExpressionParts.add(last);
            }
        }
        
        return suppliedFulltextExpressionParts;
    }
    
    /**
     * Create the patterns for matching the parts of a fulltext expression. Quoted parts get one pattern for the
     * whole phrase, other parts get one pattern per token, with word boundaries where no wildcard is given.
     * 
     * @param fulltextExpressionString The fulltext expression string.
     * @param caseSensitive {@code true} if the patterns are case-sensitive, {@code false} otherwise
     * @return The search patterns, never {@code null}.
     */
    public static final Iterable<Pattern> getPatternsForPredicateSearch(String fulltextExpressionString,
            boolean caseSensitive) {
        List<Pattern> fulltextPatterns = new ArrayList<>();
        NativeFulltextContentTokenizer splitter = NativeFulltextContentTokenizer.getConfiguredInstance();
        for (String part : getFulltextExpressionParts(fulltextExpressionString)) {
            part = StringUtils.trimToEmpty(part);
            String quoted = StringUtil.extractQuotation(part);
            // extractQuotation returns the part unchanged when it is not quoted, so a difference
            // means an exact phrase.
            if (!part.equals(quoted)) {
                // exact phrase
                String patternSpec;
                // Japanese and Chinese text has no blanks between words, so there the phrase is
                // matched anywhere in the text without separator checks.
                if (wordBoundariesRequireExplicitSeparators()) {
                    // The separators around the phrase stop partial matches inside a longer word,
                    // e.g. "cat" does not match "concatenate".
                    patternSpec = "(^|"+PATTERN_SPEC_PHRASE_SEPARATORS+")"
                            + Pattern.quote(quoted)
                            + "($|"+PATTERN_SPEC_PHRASE_SEPARATORS+")";
                } else {
                    patternSpec = Pattern.quote(quoted);
                }
                fulltextPatterns.add(Pattern.compile(
                        patternSpec,
                        (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)));
            } else {
                // strip the wildcards
                WildcardMode wildcardMode = WildcardMode.getForQueryPart(part);
                // The * characters are removed before tokenizing so they do not end up inside the
                // quoted pattern text.
                switch (wildcardMode) {
                    case SUFFIX:
                        part = part.substring(1);
                        break;
                    case PREFIX:
                        part = part.substring(0, part.length()-1);
                        break;
                    case PREFIX_AND_SUFFIX:
                        part = part.substring(1, part.length()-1);
                        break;
                    default:
                }
                List<String> partTokens = new ArrayList<>();
                // Each token becomes its own pattern and all of them are added to the list, so
                // token order and spacing are not enforced.
                splitter.tokenize(part, partTokens, WORD_LENGTH_MAX, caseSensitive);
                int sz = partTokens.size();
                for (int i=0; i<sz; i++) {
                    String prefix = "";
                    String suffix = "";
                    // Only the first token can have a leading wildcard and only the last a
                    // trailing one; inner tokens are matched without boundary checks.
                    if (i==0) {
                        // first
                        switch (wildcardMode) {
                            case SUFFIX:
                            case PREFIX_AND_SUFFIX:
                                // no word boundary check at the start
                                break;
                            case PREFIX:
                            default:
                                // "(^|\\b)" requires a word start unless a leading wildcard allows
                                // any text before the token.
                                if (wordBoundariesRequireExplicitSeparators()) {
                                    prefix = "(^|\\b)";
                                }
                        }
                    }
                    if (i==sz-1) {
                        // last
                        switch (wildcardMode) {
                            case PREFIX:
                            case PREFIX_AND_SUFFIX:
                                // no word boundary check at the end
                                break;
                            case SUFFIX:
                            default:
                                if (wordBoundariesRequireExplicitSeparators()) {
                                    // The end check mirrors the start check: a trailing wildcard
                                    // lets the token continue into a longer word.
                                    suffix = "($|\\b)";
                                }
                                break;
                        }
                    }
                    fulltextPatterns.add(Pattern.compile(prefix+Pattern.quote(partTokens.get(i))+suffix,
                            (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)));
                }
            }
        }
        
        return fulltextPatterns;
    }

    /**
     * Whether or not word boundaries require explicitly written separators (e.g. spaces) between words. This is
     * not the case for the configured fulltext tokenization locales Japanese and Chinese.
     * @return {@code true} if writing words requires writing separators between the words, {@code false} otherwise
     */
    private static final boolean wordBoundariesRequireExplicitSeparators() {
        Locale fulltextLocale = ServerConfiguration.getInstance().getSearchFactory().getLocaleForFulltextContentTokenization();
        // Only the language part of the locale is compared, so zh_TW and ja_JP both count as
        // languages without separators.
        return !Locale.JAPANESE.getLanguage().equals(fulltextLocale.getLanguage()) &&
                !Locale.CHINESE.getLanguage().equals(fulltextLocale.getLanguage());
    }
    
    /**
     * Split the supplied fulltext expressions into tokens. Quoted parts are kept as they are. For unquoted parts
     * the wildcards are removed before tokenizing and then added again to the first and/or last token.
     * 
     * @param fulltextTestExpressions The supplied fulltext expressions.
     * @return The list of tokens, never {@code null}.
     */
    public static List<String> getExpandedTerms(Iterable<String> fulltextTestExpressions) {
        List<String> fulltextTokens = new ArrayList<>();
        NativeFulltextContentTokenizer splitter = NativeFulltextContentTokenizer.getConfiguredInstance();
        for (String expression : fulltextTestExpressions) {
            for (String part : getFulltextExpressionParts(expression)) {
                part = StringUtils.trimToEmpty(part);
                // Quoted phrases are kept as single entries, including their quotes.
                if (StringUtil.isSingleOrDoubleQuoted(part)) {
                    fulltextTokens.add(part);
                    continue;
                }
                
                WildcardMode wildcardMode = WildcardMode.getForQueryPart(part);
                part = wildcardMode.unapply(part);
                List<String> partTokens = new ArrayList<>();
                // Tokenizing keeps the case here; any case folding is left to whoever uses the
                // terms.
                splitter.tokenize(part, partTokens, WORD_LENGTH_MAX, true);
                int partTokenCount = partTokens.size();
                // A part that tokenizes to nothing, such as only punctuation, would otherwise
                // throw on getFirst(), so it is skipped.
                if (partTokenCount == 0) {
                    // nothing left to search for after tokenizing
                    continue;
                }
                switch (wildcardMode) {
                    case SUFFIX:
                        // prepend wildcard to first term
                        partTokens.set(0, "*"+partTokens.getFirst());
                        break;
                    case PREFIX:
                        // append wildcard to last term
                        partTokens.set(partTokenCount-1, partTokens.get(partTokenCount-1)+"*");
                        break;
                    case PREFIX_AND_SUFFIX:
                        // With one token the same entry gets both wildcards, e.g. "*foo*". Two
                        // separate set calls would also give "*foo*", but only through the order
                        // of the calls.
                        if (partTokenCount == 1) {
                            // wildcards on both sides of the single term
                            partTokens.set(0, "*"+partTokens.getFirst()+"*");
                        } else {
                            // wildcard before the first and after the last term
                            partTokens.set(0, "*"+partTokens.getFirst());
                            partTokens.set(partTokenCount-1, partTokens.get(partTokenCount-1)+"*");
                        }
                        break;
                    default:
                        break;
                }
                fulltextTokens.addAll(partTokens);
            }
        }
        return fulltextTokens;
    }
    
    /**
     * Replace parentheses, which are not supported in unquoted fulltext parts, with blanks.
     * 
     * @param inputPart The input single query part fulltext term. Must not be {@code null}.
     * @return The input with all parentheses replaced with blanks and trimmed, or the unchanged input if it
     *   contains no parentheses.
     */
    @VisibleForTesting
    static final String removeUnsupportedLiteralFulltextCharacters(String inputPart) {
        // The builder is created only when the first parenthesis is found, so input without
        // parentheses is returned as the same string without copying.
        StringBuilder ret = null;
        int sz = inputPart.length();
        for (int i=0; i<sz; i++) {
            char c = inputPart.charAt(i);
            switch (c) {
                case '(':
                case ')':
                    if (ret == null) {
                        ret = new StringBuilder(sz);
                        // The text before the first parenthesis is copied once, when the builder
                        // is created.
                        if (i>0) {
                            ret.append(inputPart, 0, i);
                        }
                    }
                    ret.append(' ');
                    break;
                default:
                    if (ret != null) {
                        ret.append(c);
                    }
            }
        }
        if (ret == null) {
            // detected no characters to remove
            return inputPart;
        }
        // Trimming applies only after a replacement, so "(a)" becomes "a" while unchanged input
        // keeps its blanks.
        return ret.toString().trim();
    }
    
}
