/*
 * Holds one run of raw text and renders it as a list of subtokens. If the renderer set does not
 * use token patterns, the whole text becomes a single tokenFixedText built fresh on each call.
 * Otherwise Text.findRegexTokens splits the text once, calling back into CREATOR to build
 * fixed-text and regex-configured tokens, and the list is cached in subtokens. render and the
 * renderer-aware isEmpty walk that same list, and the size estimate counts the cache only once it
 * exists.
 */
package tsi.render;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.util.JavaUtil;

import core.traction.journal.content.token.Text;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.entry;
import tsi.item;

public class tokenText extends ItemToken
{
  /**
   * Shared factory that findRegexTokens calls for each plain or matched piece; matches become
   * tokenRegexConfigured, the rest tokenFixedText.
   */
  private static final Text.TokenCreator<ItemToken> CREATOR = new Text.TokenCreator<ItemToken>()
  {
    @Override
    public final tokenFixedText createFixedText (final String s)
    {
      return new tokenFixedText(s);
    }
    
    @Override
    public final tokenRegexConfigured createConfigured (final String text, final String name, final Map<String, String> properties)
    {
      return new tokenRegexConfigured(text, name, properties);
    }
  };
  
  /**
   * Stays null until the first render with token patterns fills it under this object's monitor.
   */
  private List<ItemToken> subtokens = null;
  private final String origText;
  
  public tokenText(String origText)
  {
    this.origText = origText;
  }
  
  @Override
  public String getProperty (final String key)
  {
    return null;
  }

  @Override
  public Set<String> getPropertyNames ()
  {
    return ImmutableSet.of();
  }

  @Override
  public boolean isEmpty ()
  {
    // This renderer-independent check treats null, empty and whitespace-only text as empty.
    if (StringUtils.isBlank(this.origText)) return true;

    return false;
  }
	
  @Override
  public String getName ()
  {
    return "text";
  }
	
  public String getRapidSelectorFormat ()
  {
    return null;
  }
  
  @Override
  public final void render (final TsiDbItemRenderer rend, final entry msg, final item item, final PrintWriter out) throws IOException
  {
    for (ItemToken each: getTextTokensForRendering(rend))
    {
      each.render(rend, msg, item, out);
    }
  }
  
  @Override
  public boolean isEmpty (final TsiDbItemRenderer rend, final entry msg, final item item)
  {
    boolean ret = true;
    for (ItemToken each: getTextTokensForRendering(rend))
    {
      // The non-short-circuit & still calls isEmpty on every subtoken; an empty list leaves the
      // result true.
      ret = ret & each.isEmpty(rend, msg, item);
    }
    return ret;
  }
  
  @Override
  public int getApproximateByteSize ()
  {
    int ret = 8;
    ret += JavaUtil.getApproximateInternalByteSize(this.origText);
    if (this.subtokens != null)
    {
      // Counts 4 bytes per list slot plus each subtoken's estimate, and only after parsing has
      // happened.
      ret += 4 * this.subtokens.size();
      for (ItemToken t: this.subtokens)
      {
        ret += t.getApproximateByteSize();
      }
    }
    return ret;
  }
  
  public final int getOriginalLength ()
  {
    return this.origText.length();
  }
  
  // Without token patterns the text is rendered as a single fixed-text token;
  // otherwise the regex tokens are parsed once and cached.
  private List<ItemToken> getTextTokensForRendering (final TsiDbItemRenderer rend)
  {
    if (!rend.getTokenRendererSet().useTokenPatterns())
    {
      return ImmutableList.of(new tokenFixedText(this.origText));
    }
    // The lock makes concurrent first renders parse the text only once.
    synchronized (this)
    {
      if (this.subtokens == null)
      {
        this.subtokens = Text.findRegexTokens(this.origText, CREATOR);
      }
    }
    return this.subtokens;
  }
}
