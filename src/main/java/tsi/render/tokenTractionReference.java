/*
 * Stores a reference to a Traction id as primitive parts (fqid, type, sub id and preview info),
 * together with a label, the URL text as typed, a title flag and an immutable property map.
 * getTarget rebuilds the id through atoms(), choosing a preview id whenever preview info was
 * captured. getTargetAsTyped rebuilds the typed form from urlstr and the sub id. Rendering hands
 * the token itself to the reference renderer, and the rapid-selector form is produced by
 * RsExpressionUtil.
 */
package tsi.render;

import com.google.common.collect.Sets;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TranscludeOption;
import com.bralatix.sdk.util.JavaUtil;

import core.traction.journal.atom.PreviewInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tsi.atom.TsiDbTractionId;
import tsi.util.RsExpressionUtil;

public class tokenTractionReference extends RenderableItemToken implements ReferenceToken
{
  private final long          fqid;
  private final int           idType;
  private final int           subId;
  private final PreviewInfo   preview;
  
  private final String        labelText;          // null to use default
  
  private final String        urlstr;
  private final boolean       isTitle;  
  private final Map<String, String> properties;
  
  /**
   * id must be non-null; it is broken into its parts here and not kept.
   */
  public tokenTractionReference (final TsiDbTractionId id, final String labelText, final String urlstr, final boolean isTitle, final Map<String, String> properties)
  {
    this.fqid       = id.getFqid();
    this.idType     = id.getType();
    this.subId      = id.getId();
    this.preview    = id.getPreviewInfo();
    
    this.labelText  = labelText;
    this.urlstr     = urlstr;
    this.isTitle    = isTitle;
    this.properties = immutableCopy(properties);
  }
 
  @Override
  public String getName ()
  {
    return "reference";
  }
  
  @Override
  public boolean printRapidSelectorFormat (final TokenContext tokenContext, final Appendable out)
  {
    return RsExpressionUtil.printReferenceTokenRapidSelectorFormat(this, tokenContext, out, getProperties());
  }
  
  private final Map<String, String> getProperties ()
  {
    return this.properties;
  }
  
  @Override
  public String getProperty (final String key)
  {
    // Local keys come before the map. "target" resolves the id through atoms() on each call, while
    // map keys with the same names as local ones are hidden.
    return switch (key)
    {
      case null     -> null;
      case "title"  -> NativeTypeConversion.booleanToString(this.isTitle);
      case "label"  -> getLabel();
      case "target" -> getTarget().toString();
      case "targetastyped" -> getTargetAsTyped();
      default       -> this.properties.get(key);
    };
  }
  
  @Override
  public Set<String> getPropertyNames ()
  {
    Set<String> local = new HashSet<>();
    local.add("title");
    if (this.labelText != null) local.add("label");
    local.add("target");
    local.add("targetastyped");
    // Without a property map only the four local names are reported.
    if (this.properties == null) return local;
    return Sets.union(local, Collections.unmodifiableSet(this.properties.keySet()));
  }
  
  @Override
  public TractionId getTarget ()
  {
    if (this.preview == null)
      return atoms().getId(this.fqid, this.subId, this.idType);
    return atoms().getPreviewId(this.fqid, this.subId, this.idType, this.preview);
  }
  
  @Override
  public TranscludeOption getTranscludeOption ()
  {
    // The transclude option is derived purely from the label text, so a null label goes to
    // RsExpressionUtil as null.
    return RsExpressionUtil.getTranscludeOptionFromLabelText(getLabel());
  }
  
  @Override
  public String getTargetAsTyped ()
  {
    final StringBuilder buff = new StringBuilder();
    buff.append(this.urlstr);
    // A suffix is added only for a non-zero type with a sub id other than -1. For urlstr "ABC"
    // with sub id 5: type 2 gives "ABC@5", type 3 gives "ABC.05", and any other non-zero type
    // gives "ABC5".
    if (this.idType != 0 && this.subId != -1)
    {
      if (this.idType == 2)
      {
        buff.append('@');
      }
      else if (this.idType == 3)
      {
        // "no prefix" entries need '.0' inserted after the '.'
        buff.append(".0");
      }
      buff.append(this.subId);
    }
    return buff.toString();
  }
  
  @Override
  public String getTargetFrameName ()
  {
    // This reads the raw "target" attribute from the map, unlike getProperty("target"), which
    // returns the resolved id.
    return this.properties != null ? this.properties.get("target") : null;
  }
  
  @Override
  public String getLabel ()
  {
    return this.labelText;
  }
  
  public boolean isTitle()
  {
    return this.isTitle;
  }

  @Override
  protected final Token asToken (final TsiDbItemRenderer rend)
  {
    // The token serves as its own Token view for the reference renderer.
    return this;
  }

  @Override
  protected final TokenRenderer getTokenRenderer (TsiDbItemRenderer rend)
  {
    return rend.getTokenRendererSet().getReferenceRenderer();
  }
  
  @Override
  public int getApproximateByteSize ()
  {
    // 196 is a fixed base estimate for the primitive fields and object overhead; the strings and
    // the map are added next.
    int ret = 196;
    // labelText
    ret += JavaUtil.getApproximateInternalByteSize(this.labelText);
    // urlstr
    ret += JavaUtil.getApproximateInternalByteSize(this.urlstr);
    // properties
    ret += JavaUtil.getApproximateInternalByteSize(this.properties);
    return ret;
  }
}
