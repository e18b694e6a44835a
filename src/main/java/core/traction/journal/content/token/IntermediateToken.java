/*
 * Base for tokens that the parser consumes through apply rather than renders. Both render hooks
 * here return null.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class IntermediateToken extends core.traction.journal.content.token.GenericToken {


	@Override
	public TokenRenderer getRenderer(TokenRendererSet set) {
		return null;
	}

	@Override
	public com.bralatix.sdk.token.Token getToken(ItemRenderer rend){
		return null;
	}
}
