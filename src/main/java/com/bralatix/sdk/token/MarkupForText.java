package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;

import java.io.PrintWriter;
import java.util.regex.Pattern;

/**
 * Renders markup (an item's tags) as plain text: a line break, the start of a list and the end of a block (paragraph,
 * heading, list item, table row, ...) as a new line, the end of a table cell as a tab, and any other tag as nothing.
 */
public final class MarkupForText extends TokenRenderer
{
    private static final Pattern NEW_LINE =
        Pattern.compile("(?i)<(?:br|ul|ol|dl)\\b[^>]*>|</(?:p|div|h[1-6]|li|dt|dd|tr|blockquote|pre|table)\\s*>");
    private static final Pattern CELL_END = Pattern.compile("(?i)</t[dh]\\s*>");

    public MarkupForText(Configuration config)
    {
        super(config);
    }

    @Override
    public final void render(Token token, TokenContext tokenContext, PrintWriter out)
    {
        String tag = ((TextToken) token).getText();
        if (NEW_LINE.matcher(tag).matches()) {
            out.print('\n');
        }
        else if (CELL_END.matcher(tag).matches()) {
            out.print('\t');
        }
    }

    @Override
    public final boolean isEmpty(Token token, TokenContext tokenContext)
    {
        // Markup alone makes no item filled, as with the NullRenderer this set had.
        return true;
    }
}
