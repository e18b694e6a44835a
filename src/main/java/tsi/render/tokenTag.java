/*
 * Holds a string of markup as an HTML-format text token named "markup" that exposes no properties,
 * always reports isMarkup as true, and is drawn by the markup renderer from the renderer's token
 * renderer set.
 */
package tsi.render;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.TextFormat;

import java.util.Set;

public class tokenTag extends HasTextToken implements TextToken
{
  public tokenTag (String tagString)
  {
    super(tagString);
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
  public String getName ()
  {
    return "markup";
  }

  @Override
  public TextFormat getFormat ()
  {
    return TextFormat.HTML;
  }

  // FIXME: Revise or remove, per MultiContext Token Renderer?
  @Override
  public final boolean isMarkup ()
  {
    return true;
  }

  @Override
  protected final TokenRenderer getTokenRenderer (final TsiDbItemRenderer rend)
  {
    return rend.getTokenRendererSet().getMarkupRenderer();
  }
}
