/*
 * Keeps the raw input text and builds sub-tokens only when the text is rendered. With token
 * patterns on, Text.findRegexTokens splits the text once using CREATOR and the list is cached;
 * with them off, a new single fixed-text token is built on each call. render and the
 * renderer-aware isEmpty both walk that list. The byte estimate includes the sub-tokens only after
 * the cache has been filled.
 */
package tsi.render;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.util.JavaUtil;

import core.traction.journal.content.token.Text;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.entry;
import tsi.item;

/**
 * Represents a piece of text that originally came from an input text field.
 * <p>
 * When the renderer uses token patterns,  the text is split lazily into fixed-text tokens and
 * regex-configured tokens for rendering;  otherwise it is rendered as a single fixed-text token.
 */
public class tokenText extends ItemToken
{
    /**
     * Tells the regex splitter which token classes to build: tokenFixedText for plain runs and
     * tokenRegexConfigured for matches.
     */
    private static final Text.TokenCreator<ItemToken> CREATOR = new Text.TokenCreator<ItemToken>() {
        @Override
        public final tokenFixedText createFixedText(String text) {
            return new tokenFixedText(text);
        }

        @Override
        public final tokenRegexConfigured createConfigured(String text, String name,
          Map<String, String> properties)
        {
            return new tokenRegexConfigured(text, name, properties);
        }
    };

    /**
     * Stays null until the first render with token patterns on. It is filled inside
     * synchronized(this).
     */
    private List<ItemToken> subtokens = null;
    private final String origText;

    public tokenText(String origText)
    {
        this.origText = origText;
    }

    @Override
    public String getProperty(String name){return null;}
    @Override
    public String[] getPropertyNames(){return new String[0];}

    @Override
    public boolean isEmpty()
    {
        // Blank covers null, empty and whitespace-only text, as defined by StringUtils.isBlank.
        if (StringUtils.isBlank(origText)) return true;
        return false;
    }

    @Override
    public String getName()
    {
        return "text";
    }

    public String getRapidSelectorFormat()
    {
        return null;
    }

    @Override
    public final void render(final TsiDbItemRenderer rend, final entry msg, final item item,
      final PrintWriter out)
      throws IOException
    {
        for (final ItemToken each: getTextTokensForRendering(rend)) {
            each.render(rend, msg, item, out);
        }
    }

    @Override
    public boolean isEmpty(final TsiDbItemRenderer rend, final entry msg, final item item)
    {
        // The token is empty only if every sub-token is empty. An empty sub-token list gives true.
        boolean ret = true;
        for (final ItemToken each: getTextTokensForRendering(rend)) {
            ret &= each.isEmpty(rend, msg, item);
        }
        return ret;
    }

    @Override
    public int getApproximateByteSize()
    {
        int ret = 8;
        ret += JavaUtil.getApproximateInternalByteSize(origText);
        if (subtokens != null) {
            // Counts 4 per list slot in addition to each sub-token's own estimate.
            ret += 4 * subtokens.size();
            for (final ItemToken t: subtokens) {
                ret += t.getApproximateByteSize();
            }
        }
        return ret;
    }

    /** Returns the length of the original text from which this token was constructed. */
    public final int getOriginalLength()
    {
        return origText.length();
    }

    private List<ItemToken> getTextTokensForRendering(final TsiDbItemRenderer rend)
    {
        if (!rend.getTokenRendererSet().useTokenPatterns()) {
            // This result is not cached, so each call builds a new fixed-text token.
            return ImmutableList.of((ItemToken)new tokenFixedText(origText));
        }
        // Synchronizing makes concurrent first renders split the text only once. Once filled, the
        // cached list is reused for every later render that has token patterns on, whichever
        // renderer asks.
        synchronized (this) {
            if (subtokens == null) {
                subtokens = Text.findRegexTokens(origText, CREATOR);
            }
        }
        return subtokens;
    }
}
