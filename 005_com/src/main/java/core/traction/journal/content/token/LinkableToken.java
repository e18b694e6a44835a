package core.traction.journal.content.token;

import com.bralatix.sdk.token.GetURL;
import com.bralatix.sdk.token.TokenPropertyKey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType

// Force JAXB to access fields instead of methods
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class LinkableToken
  extends GenericToken
{
  
  public abstract GetURL getGetURL(ItemRenderer rend);
  
  public abstract String getRapidSelectorLinkFragment(ItemRenderer itemRenderer);

  public void setTargetFrameName(String name) {
    // Stored as a generic token property under the target key, which is where
    // RenderToken.getTargetFrameName reads it.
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
