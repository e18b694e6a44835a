/*
 * Abstract token that links somewhere: subclasses supply its URL and print the link part of its
 * Rapid Selector format to any Appendable. The string form is built through the renderer's string
 * mapper, and a target frame name kept as a token property is read back by the inner render view.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.token.GetURL;
import com.bralatix.sdk.token.TokenPropertyKey;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import tsi.rs.RsStringMapper;

@XmlType

// Force JAXB to access fields instead of methods
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class LinkableToken
  extends GenericToken
{
  
  public abstract GetURL getGetURL(ItemRenderer rend);
  
  /**
   * Returns whatever the subclass printer appended, or an empty string if it appended nothing.
   */
  public String getRapidSelectorLinkFragment(ItemRenderer itemRenderer) {
    final StringBuilder ret = new StringBuilder();
    try {
      printRapidSelectorLinkFragment(itemRenderer.getStringMapper(), ret);
    }
    catch (IOException e) {
      // A StringBuilder does not throw.
      throw new UncheckedIOException(e);
    }
    return ret.toString();
  }

  /** Prints the link target part of the token's Rapid Selector format. */
  protected abstract void printRapidSelectorLinkFragment(RsStringMapper mapper, Appendable out) throws IOException;

  public void setTargetFrameName(String name) {
    // Stored under the TARGET key, the key RenderToken.getTargetFrameName reads back.
    putProperty(TokenPropertyKey.TARGET.key, name);
  }
  
  protected class RenderToken 
    extends GenericToken.RenderToken 
  {
  
    public RenderToken(ItemRenderer rend) {
      super(rend);
    }
  
    public String getTargetFrameName() {
      return getProperty(TokenPropertyKey.TARGET.key);
    }
  }
}
