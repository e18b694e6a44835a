package tsi.sdk.token;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

/**
 * This provides SDL bindings for editing user-entered image token data in rich
 * text editor or other editing tool.
 */
public class ImageLinkForHtmlEdit extends ImageLinkForHtml
{
	@Override
	public boolean modifyScope(Token _token, TokenContext tokenContext, Scope scope)
	{
		// The selector text is added only after the parent bindings succeed.
		if (!super.modifyScope(_token, tokenContext, scope))
		{
			return false;
		}

		SimpleProperties.saveString(scope, "rs", "[[ " + _token.getRapidSelectorFormat() + " ]]");

		return true;
	}
}
