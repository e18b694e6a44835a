/*
 * An image embedded in a journal entry, optionally wrapped in a link token. The parser takes it
 * through apply. getRenderer picks the image or image-link renderer by whether link is set.
 * getToken wraps it in the inner RenderToken, which exposes alt, border and the link URL to
 * rendering. printEmbeddingRapidSelectorFormat and printDimensions write its rapid selector text.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsStringMapper;
import tsi.sdk.token.EmbeddedObjectTokenUtil;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class ImageToken extends EmbeddedObjectToken {

	public class RenderToken extends EmbeddedObjectToken.RenderToken implements com.bralatix.sdk.token.ImageToken {
		public RenderToken(ItemRenderer rend){
			super(rend);
		}
		public String getName(){
			// The name follows the same test on link as getRenderer, so "imagelink" always pairs
			// with the image-link renderer.
			return link != null ? "imagelink" : "image";
		}
	
		/**
		 * An attached link token's URL wins. Otherwise the image links to the single-entry view of
		 * the rendered entry only when three things hold: the context has a URL, that URL's type
		 * is not already "single", and the view configuration enables "images_link_to_single"
		 * (false when absent). In every other case it falls back to getURL.
		 */
		public String getLinkURL(TokenContext tokenContext) {
			if(link != null) return link.getGetURL(rend).getURL();
			
			TractionUrlGenerator urlgen = rend.getUrlGenerator();
			Context context = rend.getContext();
			CTractionUrl url = context.getUrl();
			boolean isImageLinkToSingle = SimpleProperties.loadBoolean(context.getViewAssembly().getConfiguration(), "images_link_to_single", false);
			return url != null && !"single".equals(url.getType()) && isImageLinkToSingle
				? urlgen.singleEntry(rend.getTractionId())
				: getURL(tokenContext)
				;
		}
		public int getBorder(){
			return ImageToken.this.getBorder();
		}
		public String getAlt(){
			return ImageToken.this.getAlt();
		}
		public String getLabel(){
			return ImageToken.this.getLabel();
		}
		public String getProperty(String name){
			// alt and border are answered from this image, with border as a decimal string
			// (default 0 gives "0"). Every other name falls through to the superclass lookup.
			return switch(name){
				case null -> null;
				case "alt" -> getAlt();
				case "border" -> String.valueOf(getBorder());
				default -> super.getProperty(name);
			};
		}
		public String getDeletedProjectAttachmentReferenceComment(){
			return "reference to image in deleted project removed";
		}
		@Override
		public ImageTarget getTarget(TokenContext tokenContext) {
			return EmbeddedObjectTokenUtil.getImageTarget(tokenContext, this);
		}
	}

	/**
	 * alt stays null until set, border defaults to 0, and a null link means a plain, unlinked
	 * image.
	 */
	protected String alt = null;
	protected int border = 0;
	protected LinkableToken link = null; 
	
	@Override
	public <E extends RawEntry, I extends RawItem> Token apply(Parser<E,I> parser, E rawEntry, I rawItem){
		return parser.processImageToken(this, rawEntry, rawItem);
	}

	@Override
	public TokenRenderer getRenderer(TokenRendererSet set) {
		return link == null ? set.getImageRenderer() : set.getImageLinkRenderer();
	}

	@Override
	public com.bralatix.sdk.token.Token getToken(ItemRenderer rend) {
		return new RenderToken(rend);
	}

	public String getAlt(){
		return alt;
	}
	
	public void setAlt(String alt){
		this.alt = alt;
	}
	
	public LinkableToken getLink(){
		return link;
	}
	
	public void setLink(LinkableToken link){
		this.link = link;
	}
	
	public int getBorder(){
		return border;
	}
	
	public void setBorder(int border){
		this.border = border;
	}

	@Override
	protected void printLabel(Appendable formattedOut) throws IOException {
		// The inherited version prints the label, but here the alt text is printed instead.
		// isNotEmpty replaces isNotBlank, so an alt of " " is still printed in quotes.
		String label = getAlt();
		if(StringUtils.isNotEmpty(label)){
			formattedOut.append('\'');
			TokenRenderer.printLinkTokenLinkTextAttributeValue(formattedOut, label);
			formattedOut.append("' ");
		}
	}


	@Override
	protected void printEmbeddingRapidSelectorFormat(RsStringMapper mapper, Appendable formattedOut) throws IOException {
		// For a linked image the output is "link ", the link fragment, a space, "image ", the
		// source fragment, a space, then the quoted alt text followed by a space if alt is
		// non-empty.
		if(link != null){
			formattedOut.append("link ");
			link.printRapidSelectorLinkFragment(mapper, formattedOut);
			formattedOut.append(" ");
		}
		formattedOut.append("image ");
		getRawSource().printRapidSelectorFragment(formattedOut, false);
		formattedOut.append(" ");
		printLabel(formattedOut);
	}

	@Override
	protected void printDimensions(Appendable formattedOut) throws IOException {
		int w = getWidth();
		// Nothing is printed unless width is positive. When it is, height and border always
		// follow, so width 200, height 100 and border 0 give " 200x100x0".
		if (w > 0) {
			formattedOut.append(' ');
			formattedOut.append(String.valueOf(w));
			formattedOut.append('x');
			formattedOut.append(String.valueOf(getHeight()));
			formattedOut.append('x');
			formattedOut.append(String.valueOf(getBorder()));
		}
	}
}
