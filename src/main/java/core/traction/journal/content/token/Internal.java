/*
 * A token kept in entry content but never shown. Its render token reports the name "internal",
 * empty text, and isEmpty true.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.log.Debug;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class Internal extends core.traction.journal.content.token.GenericToken {

	@Override
	public com.bralatix.sdk.token.Token getToken(ItemRenderer rend){
		return new RenderToken(rend);
	}

	public class RenderToken extends GenericToken.RenderToken implements com.bralatix.sdk.token.Token {
		public RenderToken(ItemRenderer rend){
			super(rend);
		}
		public String getName(){
			return "internal";
		}
		public String getText(){
			return "";
		}
		@Override
		public boolean isEmpty() {
			return true;
		}
	}
	
	@Override
	public TokenRenderer getRenderer(TokenRendererSet set) {
		// It logs a warning carrying an UnsupportedOperationException instead of throwing it. It
		// then returns NO_OP, so rendering continues past the token.
		Debug.logWarning(Debug.render, 
			new UnsupportedOperationException("Internal tokens should never appear for rendering"),
			"Unexpectedly requesting the TokenRenderer for an internal token"
		);
		return TokenRendererSet.NO_OP;
	}

}
