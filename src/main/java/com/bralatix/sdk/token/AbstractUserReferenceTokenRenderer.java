/*
 * Accepts only UserReferenceToken, logging a warning for any other type, and splits rendering by
 * whether the referenced user is invalid or null. Subclasses must render valid users. Invalid ones
 * go to a hook that writes nothing by default, and by default such tokens also count as empty.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.HasBasicProperties;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base class for token renderers handling user reference tokens.
 * This base class handles:
 *   <ul>
 *   <li>Cast of token.
 *   <li>isEmpty() checking.
 *   <li>Differentiating the invalid/valid user cases.
 *   </ul>
 */
public abstract class AbstractUserReferenceTokenRenderer extends TokenRenderer {

  public AbstractUserReferenceTokenRenderer(Configuration config) {
    super(config);
  }

  @Override
  public final void render(Token token, TokenContext context, PrintWriter out) {
    if (!(token instanceof UserReferenceToken)) {
      // Nothing is written for other token types.
      logUnsupportedTokenTypeWarning(token, context, UserReferenceToken.class);
    } else {
      renderUserReferenceToken((UserReferenceToken) token, context, out);
    }
  }

  @Override
  public boolean isEmpty(Token token, TokenContext context) {
    UserReferenceToken userRef = getSupportedTokenType(token, context, UserReferenceToken.class);
    // A null result from getSupportedTokenType counts as empty without checking the user.
    return userRef == null || defaultIsEmpty(userRef, isEmptyOnInvalidUser());
  }

  protected static final boolean defaultIsEmpty(UserReferenceToken token, boolean isEmptyOnInvalidUser) {
    if (isEmptyOnInvalidUser && HasBasicProperties.isInvalidOrNull(token.getUser())) {
      return true;
    }
    return false;
  }

  protected boolean isEmptyOnInvalidUser() { return true; }

  protected static final String getDefaultUserLinkText(UserReferenceToken token) {
    String label = token.getLabel();
    // A whitespace-only label counts as blank, so a label of "  " falls back to the user's display
    // name; that branch reads getUser() directly, so it needs a non-null user.
    if (StringUtils.isBlank(label)) {
      return token.getUser().getDisplayName();
    } else {
      return label;
    }
  }

  private final void renderUserReferenceToken(UserReferenceToken token, TokenContext context, PrintWriter out) {
    if (HasBasicProperties.isInvalidOrNull(token.getUser())) {
      renderInvalidUserReferenceToken(token, context, out);
    } else {
      renderValidUserReferenceToken(token, context, out);
    }
  }

  protected void renderInvalidUserReferenceToken(UserReferenceToken token, TokenContext context, PrintWriter out) {
  }

  protected abstract void renderValidUserReferenceToken(UserReferenceToken token, TokenContext context, PrintWriter out);

}
