/*
 * A user-reference token that keeps only the referenced user's numeric id. It looks the user up
 * again through atoms() on every getUser or tsiDbUser call, so no user object is held between
 * renders. The mention style is read from the token's own "mention" property.
 */
package tsi.render;

import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.UserReferenceToken;

import java.util.Map;

import tsi.atom.TsiDbUser;

/**
 * The token which represents a user reference
 */
public class tokenTractionUser extends tokenBasicView implements UserReferenceToken {
	
	private final int userId;

	public tokenTractionUser(String label, String rsText, boolean isTitle, Map<String,String> properties, TsiDbUser user) {
		super(label, rsText, isTitle, properties);
		// A null user is stored as -1, and that value goes to the lookup as it is.
		this.userId = (user == null) ?  -1 : user.getId();
	}

	@Override
	public final String getName() {
		return "user";
	}

	@Override
	public final User getUser() {
		return tsiDbUser();
	}
	
	public final TsiDbUser tsiDbUser() {
		return atoms().getUser(this.userId);
	}
	
	@Override
	public boolean wasMentionStyle() {
		return SimpleProperties.loadBoolean(this, "mention");
	}

	@Override
	public int getApproximateByteSize() {
		// Adds 4 bytes for the int userId to the base estimate.
		return super.getApproximateByteSize() + 4;
	}

	@Override
	protected TokenRenderer getTokenRenderer(TsiDbItemRenderer rend) {
		return rend.getTokenRendererSet().getUserRenderer();
	}

}
