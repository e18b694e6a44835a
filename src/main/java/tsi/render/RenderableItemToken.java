/*
 * Connects item tokens to SDK token renderers. Subclasses supply the Token through asToken and the
 * renderer through getTokenRenderer. The final render and isEmpty methods fetch both in that order
 * and delegate, so each subclass only chooses what to render and with which renderer.
 */
package tsi.render;

import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.entry;
import tsi.item;

public abstract class RenderableItemToken extends ItemToken
{
	@Override
	public final void render(TsiDbItemRenderer rend, entry msg, item itm, PrintWriter out)
			throws IOException
	{
		Token token = asToken(rend);
		TokenRenderer renderer = getTokenRenderer(rend);
		
		// ViewCompleteException is rethrown so that it still propagates. Any other
		// RuntimeException is logged with the renderer, token and source entry and item, then
		// swallowed, so output written before the failure stays.
		try {
			renderer.render(token, rend, out);
		} catch (ViewCompleteException e) {
			throw e;
		} catch (RuntimeException e) {
			Debug.logWarning(Debug.render, e, renderer + " unexpectedly failed to handle " + token.toDebugString(rend) + " from " + msg + itm);
		}
	}
	
	@Override
	public final boolean isEmpty(TsiDbItemRenderer rend, entry msg, item itm)
	{
		Token token = asToken(rend);
		TokenRenderer renderer = getTokenRenderer(rend);
		
		try {
			return renderer.isEmpty(token, rend);
		} catch (ViewCompleteException e) {
			throw e;
		} catch (RuntimeException e) {
			Debug.logWarning(Debug.render, e, renderer + " unexpectedly failed to handle " + token.toDebugString(rend) + " from " + msg + itm);
			// A renderer that fails counts the item as empty.
			return true;
		}
	}

	protected abstract Token asToken(TsiDbItemRenderer rend);
	protected abstract TokenRenderer getTokenRenderer(TsiDbItemRenderer rend);
}
