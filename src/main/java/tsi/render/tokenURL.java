/*
 * Token for URL text found in the content, where the URL is the inherited rsText and the
 * title-item and http-implied flags come from the constructor. getProperty answers url, title and
 * httpimplied from fields before falling back to the immutable property map. Rendering goes to the
 * renderer set's URL renderer, and the size estimate adds the flags and the map to the inherited
 * estimate.
 */
package tsi.render;

import com.google.common.collect.Sets;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.URLToken;
import com.bralatix.sdk.util.JavaUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class tokenURL extends HasTextToken implements URLToken, TextToken
{ 
  private final boolean isTitleItem;
  private final boolean isImp;
  private final Map<String, String> properties;
  
  public tokenURL(final String text, final boolean isTitleItem, final boolean isImp, final Map<String, String> properties)
  {
    super(text);
    this.isTitleItem = isTitleItem;
    this.isImp = isImp;
    this.properties = immutableCopy(properties);
  }

  @Override
  public String getName ()
  {
    return "url";
  }

  @Override
  public String getURL ()
  {
    return this.rsText;
  }

  @Override
  public boolean isHttpImplied ()
  {
    return this.isImp;
  }

  @Override
  public String getProperty (final String key)
  {
    return switch (key)
    {
      case null         -> null;
      case "url"        -> this.rsText;
      case "title" ->  NativeTypeConversion.booleanToString(this.isTitleItem);
      case "httpimplied" -> NativeTypeConversion.booleanToString(this.isImp);
      default           -> this.properties.get(key);
    };
  }

  @Override
  public Set<String> getPropertyNames ()
  {
    Set<String> localNames = new LinkedHashSet<>();
    localNames.add("title");
    // "url" is listed only when rsText is non-null; "title" and "httpimplied" are always listed.
    if (this.rsText != null) localNames.add("url");
    // Not Optional, like Target
    localNames.add("httpimplied");
    // The map's keys come first in the union; a map key such as "title" is listed once, but
    // getProperty returns the local field value for it.
    return Sets.union(Collections.unmodifiableSet(this.properties.keySet()), localNames);
  }
  
  @Override
  public String getTargetFrameName ()
  {
    // There is no local "target" case, so this reaches the property map through the default
    // branch.
    return getProperty("target");
  }

  @Override
  protected final TokenRenderer getTokenRenderer (final TsiDbItemRenderer rend)
  {
    return rend.getTokenRendererSet().getUrlRenderer();
  }

  /**
   * Estimate of the approximate serialized size of this object (including fields defined in super classes), in bytes. 
   *
   * @return the number of bytes that will be in the stream required to represent an instance of this class. 
   */
  @Override
  public int getApproximateByteSize ()
  {
    int ret = super.getApproximateByteSize(); // super includes ItemToken
    // isTitleItem / isImp
    ret += 4;
    // Properties
    ret += JavaUtil.getApproximateInternalByteSize(this.properties);
    return ret;
  }
   
  public boolean isTitle()
  {
    return this.isTitleItem;
  }
}
