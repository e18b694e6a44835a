/*
 * Represents a view reference that carries no target data of its own. Its RenderToken reports the
 * name "view" and returns null for the target, the typed target and the transclude option. The
 * only data it passes on is the target frame name, held in the outer token's TARGET property.
 * getRenderer picks the view renderer from the supplied set, and UserReferenceToken extends this
 * inner RenderToken.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.token.TokenPropertyKey;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.token.TranscludeOption;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
   The view token doesn't really depend on any actual data, so it will
   need very little information preserved in it.
 */
@XmlType @XmlAccessorType(XmlAccessType.FIELD)
public class ViewToken extends GenericToken {
	public ViewToken() {}
	
	public com.bralatix.sdk.token.Token getToken(ItemRenderer rend) {
		return new RenderToken(rend);
	}
	
	public class RenderToken extends GenericToken.RenderToken implements com.bralatix.sdk.token.ReferenceToken {
		public RenderToken(ItemRenderer rend) {
			super(rend);
		}
		
		public String getName() {
			return "view";
		}
		
		public String getTargetFrameName() {
			// Delegates to the outer token so renderers see the frame name stored through
			// setTargetFrameName.
			return ViewToken.this.getTargetFrameName();
		}
		
		public String getTargetAsTyped() {
			return null;
		}
		
		public TractionId getTarget() {
			return null;
		}
		
		public TranscludeOption getTranscludeOption() {
			return null;
		}
	}
	
	public String getTargetFrameName() {
		// Kept in the generic property map under the shared TARGET key rather than in a field of
		// this class.
		return getProperty(TokenPropertyKey.TARGET.key);
	}
	
	public void setTargetFrameName(String target) {
		putProperty(TokenPropertyKey.TARGET.key, target);
	}
	
	public TokenRenderer getRenderer(TokenRendererSet set) {
		return set.getViewRenderer();
	}
	
	protected boolean escapeRapidSelector() {
		return true;
	}
}
