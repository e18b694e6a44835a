/*
 * Renderable token made from a regex match. It delegates its text, format, name, properties, token
 * conversion and renderer choice to a tokenConfigured built from the same arguments. It adds only
 * the automatic-creation flag and a rapid-selector form listing the name, the text, the positional
 * property values and the regex index.
 */
package tsi.render;

import com.bralatix.sdk.token.ConfiguredToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.TextFormat;

import java.io.IOException;
import java.util.Map;

/** {@link ConfiguredToken} automatically created from a text match against a regular expression. */
public class tokenRegexConfigured extends RenderableItemToken implements ConfiguredToken
{
    private final tokenConfigured wrapped;

    public tokenRegexConfigured(final String rstext, final String name, final Map<String, String> properties)
    {
        // The wrapped token is created here and not shared, so this class owns it outright.
        this.wrapped = new tokenConfigured(rstext, name, properties);
    }
    @Override
    public String getText()
    {
        return wrapped.getText();
    }
    @Override
    public TextFormat getFormat()
    {
        return wrapped.getFormat();
    }
    @Override
    public String getName()
    {
        return wrapped.getName();
    }
    @Override
    public boolean printRapidSelectorFormat(TokenContext tokenContext, Appendable out)
    {
        // The output is wrapped in the context's text format before writing. IO errors are left to
        // IOUtil.runIOOperationSafe, and the method returns true in every case.
        IOUtil.runIOOperationSafe(() -> printPseudoRapidSelectorFormat(tokenContext.applyOutputTextFormat(out)));
        return true;
    }
    /** Always true,  since these tokens come from regex matches rather than explicit markup. */
    @Override
    public final boolean wasAutomaticallyCreated()
    {
        return true;
    }
    @Override
    protected Token asToken(TsiDbItemRenderer rend)
    {
        return wrapped.asToken(rend);
    }
    @Override
    protected TokenRenderer getTokenRenderer(TsiDbItemRenderer rend)
    {
        return wrapped.getTokenRenderer(rend);
    }
    @Override
    public int getApproximateByteSize()
    {
        // Adds 4 to the wrapped token's estimate.
        return 4 + wrapped.getApproximateByteSize();
    }
    @Override
    public String getProperty(String name)
    {
        return wrapped.getProperty(name);
    }
    @Override
    public String[] getPropertyNames()
    {
        return wrapped.getPropertyNames();
    }
    private final void printPseudoRapidSelectorFormat(final Appendable formattedOut)
      throws IOException
    {
        formattedOut.append("/token ");
        formattedOut.append(getName());
        formattedOut.append(" ");
        formattedOut.append(getText());
        // Positional values are read from properties "=1", "=2" and so on until the first missing
        // one, so a gap ends the list. For example, if "=1" and "=3" are set, only the value of
        // "=1" is written.
        int index = 1;
        String prop = null;
        while ((prop = getProperty("=" + (index++))) != null) {
            formattedOut.append(" ");
            formattedOut.append(prop);
        }
        // The regex index is always written. When that property is missing, Appendable writes
        // "null".
        formattedOut.append(" regexindex=").append(getProperty("regexindex"));
    }
}
