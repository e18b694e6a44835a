/*
 * Plain-text token, plus a static splitter that cuts a string into fixed-text pieces and
 * configured tokens using the token patterns from the configuration manager's token factory. The
 * splitter is generic over what it builds: a TokenCreator turns each piece into the caller's type.
 * A Text instance holds its string in TEXT_ONLY_FOR_HTML form and converts it to the context's
 * output format when printed.
 */
package core.traction.journal.content.token;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.TextTokenRenderer;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.TextFormat;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.config.ConfigurationManager;
import tsi.config.TokenFactory;

/**
 * Represents and is responsible for the intelligent splitting and parsing of
 *  plain text data.
 *
 * Only plain text data is stored in Token objects. token tags are always
 *  separated into it's own token.
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class Text extends Token implements TextToken {

    protected String text;

    /**
     * Callback used by the splitter: fixed text for unmatched stretches, configured tokens for
     * pattern hits with their pattern name and capture properties.
     */
    public static interface TokenCreator<T> {
        T createFixedText( final String text );
        T createConfigured( final String match, final String name, final Map<String,String> properties );
    }

    public static final <T> ImmutableList<T> findRegexTokens( final String text, final TokenCreator<T> creator ) {
        final TokenFactory.TokenPattern[] possibleTokens = ConfigurationManager.getTokenFactory().getTokenPatterns();
        final ImmutableList.Builder<T> builder = ImmutableList.builder();
        findRegexTokensRecurse( text, 0, creator, possibleTokens, builder );
        return builder.build();
    }

    private static final <T> void findRegexTokensRecurse( final String text,
                                                          int index,
                                                          final TokenCreator<T> creator,
                                                          final TokenFactory.TokenPattern[] possibleTokens,
                                                          final ImmutableList.Builder<T> tokens )
    {
        boolean foundOne = false;
        Pattern p;
        for ( ; index < possibleTokens.length; ++index ) {
            final TokenFactory.TokenPattern cur = possibleTokens[ index ];
            p = cur.pattern;
            final Matcher m = p.matcher(text);
            int start = 0;
            while ( m.find() ) {
                foundOne = true;
                String left = text.substring(start, m.start());
                final String hit = m.group();
                findRegexTokensRecurse(left, index+1, creator, possibleTokens, tokens);
                final HashMap<String,String> properties = new HashMap<>();
                // Every group is stored as "=0", "=1" and so on; a group that took no part in the
                // match maps to null. regexindex comes from the pattern's own index field, not the
                // loop position.
                for ( int g = 0; g <= m.groupCount(); ++g ) {
                    properties.put( "="+g, m.group(g) );
                }
                properties.put("regexindex", String.valueOf(cur.index));
                tokens.add(
                        creator.createConfigured( hit, cur.name, properties )
                );
                start = m.end();
            }
            if ( ! foundOne ) continue;
            if (start < text.length()) {
                String remain = text.substring(start);
                findRegexTokensRecurse(remain, index+1, creator, possibleTokens, tokens);
            }
            break;
        }
        // No pattern matched anywhere in this piece, so all of it is kept as fixed text.
        if ( ! foundOne ) {
            tokens.add(
                    creator.createFixedText( text )
            );
        }
    }

    public Text() {
    }

    public Text(final String text) {
        this.text = text;
    }

    @Override
    public final String getRapidSelectorFormat( final TokenContext tokenContext ) {
        return TextTokenRenderer.getFormattedText(
                getFormat(),
                tokenContext.getOutputTextFormat(),
                text
        );
    }

    @Override
    public final boolean printRapidSelectorFormat( final TokenContext tokenContext, final Appendable out ) {
        TextTokenRenderer.renderText(
                out,
                getFormat(),
                tokenContext.getOutputTextFormat(),
                text
        );
        return true;
    }

    @Override
    public com.bralatix.sdk.token.Token getToken( final ItemRenderer r ) {
        return this;
    }

    @Override
    public String getName() {
        return "text";
    }

    @Override public String getText() {
        return text;
    }

    @Override
    public TextFormat getFormat() {
        return TextFormat.TEXT_ONLY_FOR_HTML;
    }

    public void setText(final String text) {
        this.text = text;
    }

    @Override
    public String getProperty( final String name ) {
        return null;
    }

    @Override
    public Set<String> getPropertyNames() {
        return ImmutableSet.of();
    }

    @Override
    public TokenRenderer getRenderer( final TokenRendererSet set ) {
        return set.getTextRenderer();
    }

    @Override
    public String toString() {
        return "\"" + text + "\"";
    }

}
