/*
 * When the renderer's type is 1, writes "[[summarizes" followed directly by the category and "]]",
 * so category "news" gives "[[summarizesnews]]". For every other renderer type it writes nothing
 * and reports itself empty. The token exposes no properties.
 */
package tsi.render;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.util.JavaUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import tsi.entry;
import tsi.item;

public class tokenSumm extends ItemToken
{

  private final String category;
  
  public tokenSumm(String cat)
  {
    this.category = cat;
  }
  
  @Override
  public String getProperty (String key)
  {
    return null;
  }

  @Override
  public Set<String> getPropertyNames ()
  {
    return ImmutableSet.of();
  }

  @Override
  public final void render (TsiDbItemRenderer rend, entry msg, item item, PrintWriter out)
      throws IOException
  {
    if (rend.type == 1)
    {
      out.print("[[summarizes");
      out.print(category);
      out.print("]]");
    }
  }

  @Override
  public boolean isEmpty (final TsiDbItemRenderer rend, final entry msg, final item item)
  {
    if (rend.type == 1)
    {
      return false;
    }
    else
    {
      return true;
    }
  }
  
  @Override
  public int getApproximateByteSize ()
  {
    // 4 bytes for the category reference plus the string's own estimate.
    return 4 + JavaUtil.getApproximateInternalByteSize(this.category);
  }
}
