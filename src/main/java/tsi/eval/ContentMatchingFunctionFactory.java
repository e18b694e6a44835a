package tsi.eval;

import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.rs.RsSyntaxException;
import tsi.view.URLspec;

/**
 * Class for instantiating functions that determine their match based on the content of entries.
 */
public final class ContentMatchingFunctionFactory
        extends FunctionFactory {

    /*
     * ========================================================================================= *
     * Class Constants
     */

    /**
     * prefix for literal search terms.
     */
    public static final String LITERAL = "=";

    private static final ContentMatchingFunctionFactory INSTANCE_CASE_SENSITIVE = new ContentMatchingFunctionFactory(true);

    private static final ContentMatchingFunctionFactory INSTANCE_CASE_INSENSITIVE = new ContentMatchingFunctionFactory(false);

    private static final String LITERAL_WITH_QUOTATION_MARK = "=\"";

    /*
     * ========================================================================================= *
     * Class Methods
     */

    /**
     * Return the singleton instance for case-sensitive content matching.
     * 
     * @see #getCaseInsensitiveInstance
     */
    public static final ContentMatchingFunctionFactory getCaseSensitiveInstance() {
        return INSTANCE_CASE_SENSITIVE;
    }

    /**
     * Return the singleton instance for case-insensitive content matching.
     * 
     * @see #getCaseSensitiveInstance
     */
    public static final ContentMatchingFunctionFactory getCaseInsensitiveInstance() {
        return INSTANCE_CASE_INSENSITIVE;
    }

    /**
     * Returns whether search string should be tokenized.
     * 
     * @param search Search string to check.
     * 
     * @return Whether search string should be tokenized.
     */
    public static final boolean shouldTokenize(String search) {
        // Literal ("=" or "=\"") and quoted searches, and filter expressions, are kept whole
        // rather than split into words.
        return !(Strings.CS.startsWithAny(search, LITERAL, LITERAL_WITH_QUOTATION_MARK, "\"")
                 || SearchFilterSetMatchingFunction.isFilterExpression(search));
    }

    /**
     * @param matchCase - If true, case-sensitive match.
     */
    public static final EntryEvalFunction defaultCreateLeaf(EntryEvalContext evalContext,
                                                            URLspec url,
                                                            String data,
                                                            boolean matchCase,
                                                            FunctionFactory ff,
                                                            boolean emptyAllowed) {
        Objects.requireNonNull(data, "data");
        Debug.eval.println("ContainsFactory.createLeaf(", data, ",...)");

        // A leading colon goes to the default factory, not to content matching.
        if (data.startsWith(":")) {
            return DefaultFunctionFactory.defaultCreateLeaf(evalContext, url, data, emptyAllowed);
        }
        if (SearchFilterSetMatchingFunction.isFilterExpression(data)) {
            return SearchFilterSetMatchingFunction.createInstance(evalContext, url, data);
        }

        // The checks and the search below use the text without its surrounding whitespace.
        data = StringUtils.trimToEmpty(data);
        // a lone wildcard is rejected
        if ("*".equals(data)) {
            throw new RsSyntaxException("* by itself is not valid for a search");
        }

        if (!shouldTokenize(data)) {
            // literal and quoted searches are not tokenized
            return ContentMatchingFunction.createInstance(evalContext,
                                                          data,
                                                          matchCase);
        }

        // tokenize the search text
        List<String> tokens = NativeFulltextSearchUtil.getTokensForContentMatchingFunction(data, matchCase);

        final int sz = tokens.size();

        return switch (sz) {
            // A search that yields no tokens yields no function, and callers must handle null.
            case 0 -> null;
            case 1 -> ContentMatchingFunction.createInstance(evalContext, tokens.getFirst(), matchCase);
            // Many tokens become ANDs of single-token matches, so every word must appear, but not
            // as a phrase.
            default -> createSubtree(evalContext, matchCase, ff, tokens, 0, sz - 1); // use logarithmic
                                                                                     // tree instead
                                                                                     // of linear tree
        };
    }

    /**
     * Builds a balanced AND tree over the tokens from index {@code s} to {@code e}, inclusive.
     *
     * @param matchCase - If true, case-sensitive match.
     */
    private static final EntryEvalFunction createSubtree(EntryEvalContext c,
                                                         boolean matchCase,
                                                         FunctionFactory ff,
                                                         List<String> tokens,
                                                         int s,
                                                         int e) {
        // s and e are inclusive indices; d == 0 means one token, which becomes a leaf.
        int d = e - s;
        if (d == 0) {
            return ContentMatchingFunction.createInstance(c, tokens.get(s), matchCase);
        }
        // logarithmic tree: split the range in two and recurse on each half
        int s1 = s;
        // The left half takes the smaller share: for s=0 and e=4 (d=4) the split is 0..1 and 2..4,
        // keeping depth near log2 of the token count.
        int e1 = e - d / 2 - 1;
        int s2 = e1 + 1;
        int e2 = e;

        return ff.createAND("AND ", createSubtree(c,
                                                  matchCase,
                                                  ff,
                                                  tokens,
                                                  s1,
                                                  e1),
                            createSubtree(c,
                                          matchCase,
                                          ff,
                                          tokens,
                                          s2,
                                          e2),
                            c);
    }

    /*
     * ========================================================================================= *
     * Constructors
     */

    private ContentMatchingFunctionFactory(boolean matchCase) {
        this.matchCase = matchCase;
    }

    /*
     * ========================================================================================= *
     * Superclass Methods Overriden
     */

    @Override
    public final EntryEvalFunction createLeaf(EntryEvalContext evalContext,
                                              URLspec url,
                                              String data,
                                              boolean emptyAllowed) {
        return defaultCreateLeaf(evalContext, url, data, this.matchCase, this, emptyAllowed);
    }

    /*
     * ========================================================================================= *
     * Instance Fields
     */

    private final boolean matchCase;

}
