/*
 * Renders a token by handing a per-call TokenTarget to a shared SDL Renderer, which pulls the
 * template, writer, scope and data id back out of that target. The target starts an optional
 * render timer when it is created and stops it when the try-with-resources block closes it. When
 * the Renderer asks the target to modify a scope, the nesting, feed-summary and snippet hooks run
 * first, then the subclass's modifyScope. Only after both pass are the token, context, entry, item
 * id and renderer stored as scope variables.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Renderer;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.util.OperationDurationChecker;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;

public abstract class AbstractSDLTokenRenderer extends TokenRenderer {

  /**
   * Scope variable names written by modifyScopeForRendering; the static getters below read the
   * token and renderer back under the same names.
   */
  public static final String VAR_TOKEN_ITEM_ID = "token.itemid";
  public static final String VAR_TOKEN_RENDERER = "current.TokenRenderer";
  public static final String VAR_TOKEN = "current.Token";

  public AbstractSDLTokenRenderer(Configuration config) {
    super(config);
    // Runs after the field initializers, so renderOptions and renderer already exist here; the
    // checker is used by checkRenderDuration once a timed render ends.
    this.renderDurationChecker = OperationDurationChecker.getInstance(config);
  }

  @Override
  public void render(Token token, TokenContext context, PrintWriter out) {
    renderDefault(token, context, out);
  }

  protected final void renderDefault(Token token, TokenContext context, PrintWriter out) {
    renderUsingSdl(token, context, context.getContext().getCurrentScope(), out);
  }

  protected final void renderUsingSdl(Token token, TokenContext context, Scope currentScope, PrintWriter out) {
    try (TokenTarget target = new TokenTarget(token, context, currentScope, out)) {
      renderer.render(target);
    } catch (IOException ioe) {
      // An IOException from rendering is only logged, so render returns normally to its caller.
      Debug.logWarning(Debug.render, ioe, "Failed to render " + token + " via SDL (" + context + ")");
    }
  }

  protected boolean renderHtmlCommentOnRenderingError(Exception e) { return true; }

  /**
   * Subclass veto step: returning false makes modifyScopeForRendering return false without setting
   * any scope variables.
   */
  public boolean modifyScope(Token token, TokenContext context, Scope scope) { return true; }

  protected String getRecursionDepthCountVariableName(Token token, TokenContext context, Scope scope) {
    return null;
  }

  /**
   * Per-render adapter between one token call and the Renderer: it holds the token, context, scope
   * and writer, owns the running timer, and routes template and scope requests back to the
   * enclosing renderer's methods.
   */
  private final class TokenTarget implements Renderer.Target, AutoCloseable {

    private final Token token;
    private final TokenContext context;
    private final Scope scope;
    private final PrintWriter out;
    private Resource runningTimer;

    private TokenTarget(Token token, TokenContext context, Scope scope, PrintWriter out) {
      this.token = token;
      this.context = context;
      this.scope = scope;
      this.out = out;
      // Starting the timer here means the measured time spans renderer.render until close; the
      // field is null when the timer will not run.
      this.runningTimer = startRenderTimer(this, scope);
    }

    @Override
    public final void close() {
      // The null check covers both an unstarted timer and a second close, since the field is
      // cleared after the first.
      if (runningTimer != null) {
        runningTimer.close();
        runningTimer = null;
      }
    }

    @Override
    public final String toString() {
      return token.toDebugString(context);
    }

    @Override
    public final String getTemplateSpec() {
      return getTemplate(token, context, scope);
    }

    @Override
    public final Scope getCurrentScope() {
      return scope;
    }

    @Override
    public final PrintWriter getWriter() {
      return out;
    }

    @Override
    public final String getDataId() {
      // Joins the original TractionId and the item id with ".0"; an id printing as 42 with item id
      // 7 gives "42.07".
      return context.getTractionId().getOriginal().toString() + ".0" + context.getItemId();
    }

    @Override
    public final boolean modifyScope(Scope scope) {
      return modifyScopeForRendering(token, context, scope);
    }

    @Override
    public final String getRecursionDepthCountVariableName() {
      return AbstractSDLTokenRenderer.this.getRecursionDepthCountVariableName(token, context, scope);
    }

    @Override
    public final int getMaximumRecursionDepthCount() {
      return 1;
    }

  }

  private static final String SERVER_PROP_NAME_MAX_DEPTH = "max_token_renderer_depth";

  // Unset (0) means 2, negative means 10, otherwise the setting with a floor of 10.
  private static final int getMaximumRecursionDepthForSdlTokenRenderers(Context context) {
    int fromSettings = SimpleProperties.loadInt(context.getServer().getSettings(), SERVER_PROP_NAME_MAX_DEPTH);
    if (fromSettings == 0) {
      return 2;
    } else if (fromSettings < 0) {
      return 10;
    } else {
      // A setting of 3 yields 10, while 25 yields 25.
      return Math.max(fromSettings, 10);
    }
  }

  protected Timer getSdlRenderTimer(Token token, TokenContext context, Scope scope) {
    // Only ConfiguredToken instances use the renderer set's configured timer; every other token
    // gets Timer.NO_OP.
    return (token instanceof ConfiguredToken) ? context.getTokenRendererSet().getConfiguredSdlTokenRendererTimer() : Timer.NO_OP;
  }

  private static final void setCurrentToken(Scope scope, Token token) {
    scope.setVariable(VAR_TOKEN, token);
  }

  public static final Token getCurrentToken(Scope scope) {
    return scope.getVariable(VAR_TOKEN, Token.class);
  }

  public static final void setCurrentTokenRenderer(Scope scope, TokenRenderer renderer) {
    scope.setVariable(VAR_TOKEN_RENDERER, renderer);
  }

  public static final TokenRenderer getCurrentTokenRenderer(Scope scope) {
    return scope.getVariable(VAR_TOKEN_RENDERER, TokenRenderer.class);
  }

  protected abstract String getTemplate(Token token, TokenContext context, Scope scope);

  /**
   * Hooks consulted by skip; each default returns true, so by default no token is skipped.
   */
  protected boolean shouldRenderNested(Token token, TokenContext context, Scope scope, Token containingToken) {
    return true;
  }

  protected boolean shouldRenderInFeedSummary(Token token, TokenContext context, Scope scope) {
    return true;
  }

  protected boolean shouldRenderInSnippet(Token token, TokenContext context, Scope scope) {
    return true;
  }

  private final boolean modifyScopeForRendering(Token token, TokenContext context, Scope scope) {
    // Skip runs before the current token is stored, so getCurrentToken inside it still returns the
    // enclosing token rather than this one.
    if (skip(token, context, scope)) {
      return false;
    }
    if (modifyScope(token, context, scope)) {
      // Stored only after both the skip checks and the subclass hook pass, so a rejected token
      // leaves these variables as they were.
      scope.setCurrent(TokenContext.class, context);
      setCurrentToken(scope, token);
      scope.setCurrentEntry(context.getEntry());
      scope.setVariable(VAR_TOKEN_ITEM_ID, context.getItemId());
      PropertyProvider.setCurrentGetProperty(scope, token);
      setCurrentTokenRenderer(scope, this);
      return true;
    }
    return false;
  }

  private final boolean skip(Token token, TokenContext context, Scope scope) {

    // A token already stored under VAR_TOKEN in this scope, such as by an enclosing render, marks
    // this one as nested; with none, the nesting hook is not asked.
    Token containingToken = getCurrentToken(scope);
    if (containingToken != null) {
      if (!shouldRenderNested(token, context, scope, containingToken)) {
        return true;
      }
    }

    if (inFeedSummary(scope)) {
      if (!shouldRenderInFeedSummary(token, context, scope)) {
        return true;
      }
    }

    if (isForSnippet(scope)) {
      if (!shouldRenderInSnippet(token, context, scope)) {
        return true;
      }
    }

    return false;

  }

  private final Resource startRenderTimer(TokenTarget target, Scope scope) {
    Timer timer = getSdlRenderTimer(target.token, target.context, scope);
    if (!timer.willRun()) {
      return null;
    } else {
      // The callback receives the elapsed duration and passes it, with the target and scope, to
      // checkDuration through checkRenderDuration.
      return timer.start(duration -> checkRenderDuration(target, scope, duration));
    }
  }

  private final OperationDurationChecker renderDurationChecker;

  private final void checkRenderDuration(TokenTarget target, Scope scope, Duration renderDuration) {
    checkDuration(Debug.render, target, scope, renderDurationChecker, renderDuration);
  }

  private final Renderer.Options renderOptions = new Renderer.Options() {

    @Override
    public final String toString() {
      return AbstractSDLTokenRenderer.this.toString();
    }

    @Override
    public final boolean renderHtmlCommentOnError(Exception e) {
      return AbstractSDLTokenRenderer.this.renderHtmlCommentOnRenderingError(e);
    }

    @Override
    public final int getMaximumRecursionDepthForSameType(Scope scope) {
      // Reads the limit from the scope's context's server settings on each call rather than once
      // at construction.
      return getMaximumRecursionDepthForSdlTokenRenderers(scope.getContext());
    }

    @Override
    public final DebugWriter getDebugWriter() {
      return Debug.render;
    }

    @Override
    public final String getTypeName() {
      return "SDLTokenRenderer";
    }

  };

  /**
   * Declared after renderOptions because field initializers run in textual order; placed earlier,
   * createInstance would receive null.
   */
  private final Renderer renderer = Renderer.createInstance(renderOptions);

}
