/*
 * Highlights search hits by handing each hit to the result builder wrapped between a fixed opening
 * and closing marker. The HTML instance wraps hits in bold-italic tags, and the empty instance
 * adds no markup.
 */
package com.bralatix.sdk.util;

public class BasicTermHighlighter implements SearchTermHighlighter {
    public static final BasicTermHighlighter DEFAULT_FOR_HTML = new BasicTermHighlighter("<b><i>", "</i></b>");
    public static final BasicTermHighlighter EMPTY = new BasicTermHighlighter("", "");

    private final String before;
    private final String after;

    public BasicTermHighlighter(final String before, final String after) {
        super();
        this.before = before;
        this.after = after;
    }

    @Override
    public final void highlight(final HighlightedSearchResultBuilder builder, final String hitText) {
        builder.appendHit(before, hitText, after);
    }
}
