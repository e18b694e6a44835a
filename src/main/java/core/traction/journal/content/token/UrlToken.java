/*
 * Represents a bare URL found in entry text, with a flag for whether the http prefix is implied.
 * The raw text serves as both the link target and the display text. The inner RenderToken exposes
 * these values to renderers through the SDK token interfaces. getToken and getGetURL each return a
 * new RenderToken bound to the given renderer.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.GetURL;
import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.token.URLToken;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.IOException;

import tsi.rs.RsStringMapper;

/**
 * Field access means JAXB serializes the fields directly, isHttpImplied included.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class UrlToken extends LinkableToken
{   
    // This is the implementation of URLToken
    public class RenderToken extends LinkableToken.RenderToken implements URLToken, TextToken
    {
        public RenderToken(ItemRenderer rend) {
            super(rend);
        }
        @Override
        public String getName() {
            return "url";
        }
        @Override
        public String getURL() 
        {
            return UrlToken.this.getRawFormat();
        }
        @Override
        public String getText()
        {
            return UrlToken.this.getRawFormat(); 
        }
        @Override
        public boolean isHttpImplied()
        {
            return UrlToken.this.isHttpImplied();
        }
        @Override
        public String getProperty(String name)
        {
            // A null name returns null instead of failing the switch. "httpimplied" is converted
            // from the boolean field to a string, and any other name goes to the parent class.
            return switch (name) {
                case null -> null;
                case "url" -> UrlToken.this.getRawFormat();
                case "httpimplied" -> NativeTypeConversion.booleanToString(UrlToken.this.isHttpImplied);
                default -> super.getProperty(name);
            };
        }
    }
    
    @Override
    public TokenRenderer getRenderer(TokenRendererSet set)
    {
        return set.getUrlRenderer();
    }
    @Override
    public com.bralatix.sdk.token.Token getToken(ItemRenderer rend)
    {
        return new UrlToken.RenderToken(rend);
    }
    @Override
    public GetURL getGetURL(ItemRenderer rend) 
    {
        return new UrlToken.RenderToken(rend);
    } 
    
    //
    // Members
    //
    protected boolean isHttpImplied = false;

    //
    // Instance Accessors
    //

    @Override
    protected void printRapidSelectorLinkFragment(RsStringMapper mapper, Appendable out) throws IOException {
        // The raw URL text is written unchanged, and the mapper is not used.
        out.append(getRawFormat());
    }

    public boolean isHttpImplied() {
        return isHttpImplied;
    }

    public void setHttpImplied(boolean isHttpImplied) {
        this.isHttpImplied = isHttpImplied;
    }
}
