/*
 * Renders tokens that refer to a user by dispatching on whether that user can be shown. render
 * accepts only UserReferenceToken instances and logs a warning for any other token. It then sends
 * a token whose user is null or invalid to renderInvalidUserReferenceToken, which writes nothing
 * by default. Any other token goes to the abstract renderValidUserReferenceToken that subclasses
 * implement. isEmpty agrees with that default by reporting invalid-user tokens as empty.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.User;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.UserReferenceToken;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractUserReferenceTokenRenderer extends TokenRenderer {

  public AbstractUserReferenceTokenRenderer(Configuration config) {
    super(config);
  }
  /**
   * When isEmptyOnInvalidUser is false, only the token type decides, so a token with a null user
   * still counts as non-empty.
   */
  protected static final boolean defaultIsEmpty(Token token, boolean isEmptyOnInvalidUser) {
    if (! (token instanceof UserReferenceToken))
      // Not a user reference token, so treat it as empty
      return true;

    if (isEmptyOnInvalidUser) {
      UserReferenceToken userRefToken = (UserReferenceToken) token;
      User target = userRefToken.getUser();
      if (target == null || ! target.isValid())
        return true;
    }
    return false;
  }

  protected static final String getDefaultUserLinkText(UserReferenceToken token) {
    String label = token.getLabel();
    if (StringUtils.isBlank(label)) {
      User target = token.getUser();
      if (token.wasMentionStyle())
        return "@" + target.getName();
      else
        return target.getDisplayName();
    } else
      return label;
  }

  /**
   * Being final, subclasses cannot bypass the type check before the cast below.
   */
  public final void render(Token token, TokenContext tokenContext, PrintWriter out)
  throws IOException {
    if (! (token instanceof UserReferenceToken)) {
      logUnsupportedTokenTypeWarning(token, UserReferenceToken.class);
      return;
    }

    renderUserReferenceToken((UserReferenceToken) token, tokenContext, out);
  }

  @Override
  public boolean isEmpty(Token token, TokenContext tokenContext) {
    return defaultIsEmpty(token, true);
  }

  private final void renderUserReferenceToken(UserReferenceToken token, TokenContext tokenContext,
      PrintWriter out) throws IOException {
    User target = token.getUser();
    if (target == null || ! target.isValid())
      renderInvalidUserReferenceToken(token, tokenContext, out);
    else
      renderValidUserReferenceToken(token, tokenContext, out);
  }

  /**
   * Subclasses override this to write placeholder text for missing or invalid users.
   */
  protected void renderInvalidUserReferenceToken(UserReferenceToken token, TokenContext tokenContext,
      PrintWriter out)
  throws IOException {
    // do nothing
  }


  protected abstract void renderValidUserReferenceToken(UserReferenceToken token, TokenContext
      tokenContext, PrintWriter out)
  throws IOException;
}
