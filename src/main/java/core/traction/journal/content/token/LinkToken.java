/*
 * Holds a link token's explicit URL and class name, and exposes them to rendering through an inner
 * RenderToken view bound to an item renderer. getToken and getGetURL each return a new
 * RenderToken. Its URL is the stored explicit URL passed through the renderer's string mapper,
 * then fully qualified only when a URL generator is supplied. Rapid selector strings are built
 * from "/link", that URL, the label and the token attributes.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.GetURL;
import com.bralatix.sdk.token.TokenPropertyKey;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import java.io.IOException;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import tsi.rs.RsStringMapper;

/**
 * Base <code>LinkToken</code> implementation.
 *
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class LinkToken extends LinkableToken
{
    /**
     * Stored unmapped; it is resolved through the renderer's string mapper only when RenderToken
     * reads it.
     */
    private String explicitUrl;

    @Override
    public com.bralatix.sdk.token.Token getToken(ItemRenderer rend)
    {
        return new RenderToken(rend);
    }

    @Override
    public GetURL getGetURL(ItemRenderer rend)
    {
        return new RenderToken(rend);
    }

    public class RenderToken extends LinkableToken.RenderToken implements com.bralatix.sdk.token.LinkToken
    {
        public RenderToken(ItemRenderer rend)
        {
            super(rend);
        }

        @Override
        public String getName()
        {
            return "link";
        }

        @Override
        public String getURL()
        {
            return getURL(null);
        }

        @Override
        public String getURL(TractionUrlGenerator urlgen)
        {
            // getURL() passes a null generator, so it returns the mapped URL without qualifying
            // it.
            String specificRawUrl = rend.getStringMapper().getSpecificUrl(LinkToken.this.getExplicitUrl());
            return urlgen == null ?
                specificRawUrl :
                urlgen.fullyQualify(specificRawUrl);
        }

        @Override
        public String getRapidSelectorFormat()
        {
            StringBuilder n = new StringBuilder();
            // Yields "/link ", the mapped unqualified URL, a space, the label, then the
            // attributes.
            n.append("/link ");
            n.append(getURL());
            n.append(' ');
            try {
                LinkToken.this.printLabel(n);
            }
            catch (IOException e) {
                // A StringBuilder does not throw.
                throw new java.io.UncheckedIOException(e);
            }
            LinkToken.this.printTokenAttributesForRapidSelectorFormat(n);
            return n.toString();
        }

        @Override
        public String getRapidSelectorFormatNoText(com.bralatix.sdk.token.TokenContext tokenContext) 
        {
            // Same as getRapidSelectorFormat but without the space and the label.
            StringBuilder n = new StringBuilder();
            n.append("/link ");
            n.append(getURL());
            LinkToken.this.printTokenAttributesForRapidSelectorFormat(n);
            return n.toString();
        }

        @Override
        public Map<String, String> getAttributes() {
            return LinkToken.this.getAttributes();
        }

        @Override
        public String getProperty(String name)
        {
            // "url" and "classname" are answered from this token; any other name goes to the
            // parent view.
            if("url".equals(name))
                return getURL();
            if("classname".equals(name))
                return getClassName();
            return super.getProperty(name);
        }

        @Override
        public String getClassName() {
            return LinkToken.this.getClassName();
        }
    }

    public void setExplicitUrl(String explicitUrl) {
        this.explicitUrl = explicitUrl;
    }

    @Override
    protected void printRapidSelectorLinkFragment(RsStringMapper mapper, Appendable out) throws IOException
    {
        // Maps the raw format, not the explicit URL, for the link fragment.
        out.append(mapper.getSpecificExpression(getRawFormat()));
    }
    
    protected String getExplicitUrl() {
        return explicitUrl;
    }

    public String getClassName()
    {
        // Read from the token's simple properties under the CLASS key, falling back to
        // "defaultlink".
        return SimpleProperties.loadString(this, TokenPropertyKey.CLASS.key, "defaultlink");
    }

    public void setClassName(String className)
    {
        // Saved with the same "defaultlink" default that getClassName reads back.
        SimpleProperties.saveString(this, TokenPropertyKey.CLASS.key, className, "defaultlink");
    }

    @Override
    public TokenRenderer getRenderer(TokenRendererSet set)
    {
        return set.getLinkRenderer();
    }

}
