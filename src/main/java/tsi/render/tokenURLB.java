/*
 * Holds an image that is also a link: the link URL, label, alt text, image source, pixel size,
 * border, extra properties and the parts of an attachment reference, all kept in final fields.
 * Property lookups map the fixed names alt, src, url, width, height, border and attachment onto
 * those fields and fall back to the extra properties map. printRapidSelectorFormat wraps the
 * output with the context's text format and then runs the private writer. Rendering through an
 * item renderer returns the token itself, paired with the renderer set's image link renderer.
 */
package tsi.render;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaUtil;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import tsi.atom.TsiDbTractionId;
import tsi.sdk.token.EmbeddedObjectTokenUtil;

public class tokenURLB extends RenderableItemToken implements ImageToken {
    private final String label;
    private final String linkUrl;
    private final String alt;
    private final String src;
    private final int height;
    private final int width;
    private final int border;
    private final Map<String, String> properties;
    /**
     * When non-null, this replaces src as the image name in rapid selector output; getURL and
     * getSpecifiedURL still return src.
     */
    private final String urlstr;
    /**
     * These three values are only passed on to tokenImg.getAttachmentId, so the attachment is
     * resolved again on every getAttachment call.
     */
    private final long attachmentEntryFqid;
    private final int attachmentNumber;
    private final TsiDbTractionId currentEntryId;

    public tokenURLB( String linkUrl, String label, String alt, String src, int width, int height, int border, Map<String, String> properties,
            String urlstr, long attachmentEntryFqid, int attachmentNumber, TsiDbTractionId currentEntryId ) {
        this.urlstr = urlstr;
        this.attachmentEntryFqid = attachmentEntryFqid;
        this.attachmentNumber = attachmentNumber;
        this.currentEntryId = currentEntryId;
        this.linkUrl = linkUrl;
        this.label = label;
        this.alt = alt;
        this.src = src;
        this.height = height;
        this.width = width;
        this.border = border;
        this.properties = immutableCopy( properties );
    }

    @Override
    public String getName() {
        return "imagelink";
    }

    @Override
    public boolean printRapidSelectorFormat( TokenContext tokenContext, final Appendable out ) {
        // Any IOException is handled inside runIOOperationSafe, so this method returns true
        // whether or not the write succeeds.
        IOUtil.runIOOperationSafe( () -> printRapidSelectorFormatImpl( tokenContext, tokenContext.applyOutputTextFormat( out ) ) );
        return true;
    }

    @Override
    public String getProperty( final String name ) {
        // The null case returns null instead of throwing. The src and url getters ignore their
        // context, so passing null is harmless. Objects.toString turns a missing attachment into
        // null, not the string "null".
        return  switch (name) {
            case null -> null;
            case "alt" -> getAlt();
            case "src" -> getURL( null );
            case "url" -> getLinkURL( null );
            case "width" -> String.valueOf( getWidth() );
            case "height" -> String.valueOf( getHeight() );
            case "border" -> String.valueOf( getBorder() );
            case "attachment" -> Objects.toString( getAttachment(), null );
            // A fixed name such as "alt" never reaches this branch, so an extra property with that
            // name is hidden by the field value.
            default -> properties.get( name );
        };
    }

    @Override
    public Set<String> getPropertyNames() {
        // Insertion order is kept. For example, alt and linkUrl set, src null, and properties
        // {title} give alt, url, title, width, height, border. A property named "width" keeps its
        // earlier position because the later add is ignored.
        final Set<String> ret = new LinkedHashSet<>();
        if ( null != alt ) {
            ret.add( "alt" );
        }
        if ( null != src ) {
            ret.add( "src" );
        }
        if ( null != linkUrl ) {
            ret.add( "url" );
        }
        ret.addAll( properties.keySet() );
        ret.add( "width" );
        ret.add( "height" );
        ret.add( "border" );
        return ret;
    }

    @Override
    public ImageTarget getTarget(TokenContext tokenContext) {
        return EmbeddedObjectTokenUtil.getImageTarget(tokenContext,this);
    }

    @Override
    public String getAlt() {
        return alt;
    }

    @Override
    public TractionId getAttachment() {
        return tokenImg.getAttachmentId( attachmentEntryFqid, attachmentNumber, currentEntryId );
    }

    @Override
    public String getURL(TokenContext tokenContext) {
        return src;
    }

    @Override
    public String getSpecifiedURL() {
        return src;
    }

    @Override
    public String getLinkURL(TokenContext tokenContext) {
        return linkUrl;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public final Dimensions<Integer> getDimensions() {
        // Only width and height are used here; the border is reported separately by getBorder.
        return Dimensions.getInstanceInPixels(width, height );
    }

    @Override
    public int getBorder() {
        return border;
    }

    @Override
    public int getApproximateByteSize() {
        // The base of 32 stands in for the object itself; urlstr, the ints and the attachment
        // fields add nothing beyond it.
        int ret = 32;
        ret += JavaUtil.getApproximateInternalByteSize(linkUrl);
        ret += JavaUtil.getApproximateInternalByteSize(label);
        ret += JavaUtil.getApproximateInternalByteSize(alt);
        ret += JavaUtil.getApproximateInternalByteSize(src);
        ret += JavaUtil.getApproximateInternalByteSize(properties);
        return ret;
    }

    @Override
    protected Token asToken( final TsiDbItemRenderer rend ) {
        return this;
    }

    @Override
    protected TokenRenderer getTokenRenderer( final TsiDbItemRenderer rend ) {
        return rend.getTokenRendererSet().getImageLinkRenderer();
    }

    private final void printRapidSelectorFormatImpl( TokenContext tokenContext, final Appendable formattedOut )
            throws IOException {
        // Rapid selector form, for example: /link U 'label' image S 'alt' 100x50x0 followed by the
        // extra attributes. linkUrl and src are appended as they stand, with no escaping; an attachment's
        // image is named by its reference (urlstr, e.g. @1), as tokenImg does.
        formattedOut.append( "/link " ).append( linkUrl ).append( " '" );
        // The label is escaped as a token attribute, but the alt text below uses link-text
        // escaping, so the two can encode the same characters differently.
        TokenRenderer.printTokenAttributeValue( formattedOut, label );
        formattedOut.append( "' image " ).append( urlstr == null ? src : urlstr );
        // A null or empty alt leaves out the quoted alt
        // text.
        if ( null != alt && !alt.isEmpty() ) {
            formattedOut.append( " '" );
            TokenRenderer.printLinkTokenLinkTextAttributeValue( formattedOut, alt );
            formattedOut.append( "'" );
        }
        // A zero width drops the whole size triple, even when height or border is set. For
        // example, width 0 and height 50 print nothing.
        if ( 0 != width ) {
            formattedOut.append( " " ).append( String.valueOf( width ) )
                    .append( "x" ).append( String.valueOf( height ) )
                    .append( "x" ).append( String.valueOf( border ) );
        }
        // The extra properties always come last, after the optional alt text and size.
        TokenRenderer.printTokenAttributesForRapidSelectorFormat( formattedOut, properties );
    }
}
