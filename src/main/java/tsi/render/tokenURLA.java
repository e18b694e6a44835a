/*
 * Link token holding a URL, an optional label, a title flag and an immutable attribute map. As a
 * RenderableItemToken, each asToken call returns a new LinkTokenImpl. That inner object reads the
 * outer fields live, adds "label", "url" and "classname" properties, and falls back to the outer
 * getProperty for every other key. The link renderer comes from the renderer's token renderer set.
 * Rapid-selector output is "/link " plus the URL, an optional quoted label and the attributes; the
 * no-text variant drops the label.
 */
package tsi.render;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.LinkToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class tokenURLA extends RenderableItemToken
{
  /**
   * A non-static inner class, so each view reads the enclosing token's url, label and properties
   * rather than copies.
   */
  protected abstract class AbstractLinkTokenImpl implements LinkToken
  {
    @Override
    public String getProperty (final String key)
    {
      return switch (key)
      {
      case "label" -> getLabel();
      case "url" -> getURL();
      case "classname" -> getClassName();
      // A null key also falls through to the outer getProperty, which returns null for it.
      case null, default -> tokenURLA.this.getProperty(key);
      };
    }
    
    @Override
    public Set<String> getPropertyNames ()
    {
      // All three view names are always added, even when the label is null and "label" would
      // return null.
      return Sets.union(tokenURLA.this.getPropertyNames(), ImmutableSet.of("label", "url", "classname"));
    }
    
    @Override
    public String getTargetFrameName ()
    {
      return tokenURLA.this.getProperty("target");
    }
    
    @Override
    public Map<String, String> getAttributes ()
    {
      // The attributes are the enclosing token's ImmutableMap itself, so callers cannot change
      // them.
      return tokenURLA.this.properties;
    }
  };
  
  private final class LinkTokenImpl extends AbstractLinkTokenImpl
  {
    @SuppressWarnings("synthetic-access")
    public LinkTokenImpl ()
    {
      // Nothing
    }
    
    @Override
    public final String getName ()
    {
      return "link";
    }
    
    @Override
    public final boolean printRapidSelectorFormat (final TokenContext tokenContext, final Appendable out)
    {
      // The output is wrapped in the context's text format, IO errors are handled inside
      // runIOOperationSafe, and the method always returns true.
      IOUtil.runIOOperationSafe(() -> tokenURLA.this.printRapidSelectorFormatImpl(tokenContext.applyOutputTextFormat(out)));
      return true;
    }
    
    @Override
    public final String getRapidSelectorFormatNoText (final TokenContext tokenContext)
    {
      final StringBuilder buff = new StringBuilder();
      // The StringBuilder serves as the Appendable, so the formatted text collects in memory and
      // is returned as a string.
      IOUtil.runIOOperationSafe(() -> tokenURLA.this.printRapidSelectorFormatNoTextImpl(tokenContext.applyOutputTextFormat(buff)));
      return buff.toString();
    }
    
    @Override
    public final String getClassName ()
    {
      return "defaultlink";
    }
    
    @Override
    public final String getURL ()
    {
      return tokenURLA.this.url;
    }
    
    @Override
    public final String getURL (final TractionUrlGenerator urlgen)
    {
      // fullyQualify combines the generator with the raw url from getURL().
      return TractionUrlGenerator.fullyQualify(urlgen, this.getURL());
    }
    
    @Override
    public final String getLabel ()
    {
      return tokenURLA.this.label;
    }
  };
  
  
  protected final String                             url;
  protected final String                             label;                                      // null to use default
  protected final boolean                            isTitleItem;
  protected final ImmutableMap<String, String>       properties;
  
  public tokenURLA (final String url, final String label, final boolean isTitleItem, final Map<String, String> properties)
  {
    this.url         = url;
    this.label       = label;
    this.isTitleItem = isTitleItem;
    this.properties  = immutableCopy(properties);
  }

  @Override
  public String getProperty (final String key)
  {
    return switch (key)
    {
      case null      -> null;
      case "url"     -> this.url;
      case "label"   -> this.label;
      case "title"   -> NativeTypeConversion.booleanToString(this.isTitleItem);
      // Fields take precedence, so map entries named "url", "label" or "title" are never returned.
      default        -> this.properties.get(key);
    };
  }

  @Override
  public Set<String> getPropertyNames ()
  {
    //  FIXME: Should Target always be set, in case of image click-through?
    Set<String> locals;
    // "label" is listed only when a label exists; "url" and "title" are always listed.
    if (this.label == null)
    {
      locals = ImmutableSet.of("url", "title");
    }
    else
    {
      locals = ImmutableSet.of("url", "label", "title");
    }
    return Sets.union(this.properties.keySet(), locals);
  }
  
  @Override
  public int getApproximateByteSize ()
  {
    // A 16-byte base for the flag and object overhead, before the two strings and the map are
    // added.
    int ret = 16;
    // url
    ret += JavaUtil.getApproximateInternalByteSize(this.url);
    // label 
    ret += JavaUtil.getApproximateInternalByteSize(this.label);
    // Properties
    ret += JavaUtil.getApproximateInternalByteSize(this.properties);
    return ret;
  }

  @Override
  protected Token asToken (final TsiDbItemRenderer rend)
  {
    return new LinkTokenImpl();
  }

  @Override
  protected TokenRenderer getTokenRenderer (final TsiDbItemRenderer rend)
  {
    return rend.getTokenRendererSet().getLinkRenderer();
  }

  private final void printRapidSelectorFormatImpl (final Appendable formattedOut) throws IOException
  {
    // Keep link in URL format
    formattedOut.append("/link ").append(this.url);
    
    // isNotEmpty skips both null and "" labels. For url "docs/a" and label "Home" this writes
    // "/link docs/a 'Home'" followed by the attributes; the label goes through
    // printLinkTokenLinkTextAttributeValue rather than being appended as is.
    if (StringUtils.isNotEmpty(this.label))
    {
      formattedOut.append(" '");
      TokenRenderer.printLinkTokenLinkTextAttributeValue(formattedOut, this.label);
      formattedOut.append('\'');
    }
    TokenRenderer.printTokenAttributesForRapidSelectorFormat(formattedOut, this.properties);
  }
  
  private final void printRapidSelectorFormatNoTextImpl (final Appendable formattedOut) throws IOException
  {
    // Keep link in URL format
    // WITHOUT THE LABEL TEXT!
    formattedOut.append("/link ").append(this.url);
    // Same as printRapidSelectorFormatImpl but with the label left out, so only the URL and the
    // attributes are written.
    TokenRenderer.printTokenAttributesForRapidSelectorFormat(formattedOut, this.properties);
  }
}
