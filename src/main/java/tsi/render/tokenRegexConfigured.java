/*
 * Adapts a tokenConfigured, produced when regex patterns find a configured token in text, into a
 * RenderableItemToken. Text, format, name, properties, the Token view and the renderer are all
 * forwarded to the wrapped instance. The class adds only three things: it reports itself as
 * automatically created, gives a size estimate, and prints a pseudo rapid-selector line built from
 * the name, text, numbered properties and regexindex.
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
import java.util.Set;

public class tokenRegexConfigured extends RenderableItemToken implements ConfiguredToken
{
  private final tokenConfigured wrapped;
  
  public tokenRegexConfigured (String rstext, String name, Map<String, String> properties)
  {
    this.wrapped = new tokenConfigured(rstext, name, properties);
  }
  
  @Override
  public String getText ()
  {
    return this.wrapped.getText();
  }

  @Override
  public TextFormat getFormat ()
  {
    return this.wrapped.getFormat();
  }

  @Override
  public String getName ()
  {
    return this.wrapped.getName();
  }

  @Override
  public boolean printRapidSelectorFormat (final TokenContext tokenContext, final Appendable out)
  {
    // Output goes through the context's text format, IO errors are handled inside
    // runIOOperationSafe, and the method returns true on every call.
    IOUtil.runIOOperationSafe(() -> printPseudoRapidSelectorFormat(tokenContext.applyOutputTextFormat(out)));
    return true;
  }

  @Override
  public final boolean wasAutomaticallyCreated ()
  {
    return true;
  }

  @Override
  protected Token asToken (final TsiDbItemRenderer rend)
  {
    return this.wrapped.asToken(rend);
  }

  @Override
  protected TokenRenderer getTokenRenderer (final TsiDbItemRenderer rend)
  {
    return this.wrapped.getTokenRenderer(rend);
  }

  @Override
  public int getApproximateByteSize ()
  {
    // 4 bytes are counted for the reference to the wrapped token.
    return 4 + this.wrapped.getApproximateByteSize();
  }

  @Override
  public String getProperty (final String key)
  {
    return this.wrapped.getProperty(key);
  }

  @Override
  public Set<String> getPropertyNames ()
  {
    return this.wrapped.getPropertyNames();
  }

  private final void printPseudoRapidSelectorFormat (final Appendable formattedOut) throws IOException
  {
    formattedOut.append("/token ").append(getName()).append(" ").append(getText());
    String prop;
    int index = 1;
    // Reads "=1", "=2" and so on, stopping at the first missing number. For example, with "=1" set
    // to "a", "=2" set to "b" and no "=3", this appends " a b"; a gap in the numbering hides every
    // property after it.
    while ((prop = getProperty("=" + index++)) != null)
    {
      formattedOut.append(" ");
      formattedOut.append(prop);
    }
    formattedOut.append(" regexindex=").append(getProperty("regexindex"));
  }
}
