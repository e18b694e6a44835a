package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A configured, read-only {@link RequestHandler} that answers GET by evaluating an SDL template
 * into the response. Subclasses name the template per request and may add to the scope first.
 */
@Beta
public abstract class AbstractSdlRequestHandler extends ConfiguredElement implements ReadOnlyRequestHandler {

  public AbstractSdlRequestHandler(Configuration config) {
    super(config);
  }

  /**
   * @return the SDL template to evaluate for the request of <code>context</code>.
   */
  protected abstract String getSdlTemplateSpec(Context context);

  /**
   * Adds what the template needs to the scope before it is evaluated.
   */
  protected abstract void modifyScope(Scope scope) throws TractionException;

  @Override
  public void get(Context context) throws TractionException, IOException {
    createEvaluator(context).eval(context.getResponse().getWriter());
  }

  /**
   * Evaluates the template as GET does but discards the body, so the response carries the same
   * headers.
   */
  @Override
  public void head(Context context) throws TractionException, IOException {
    createEvaluator(context).eval(new PrintWriter(Writer.nullWriter()));
  }

  private final SdlEvaluator createEvaluator(Context context) throws TractionException {
    final SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, getSdlTemplateSpec(context));
    if (!sdl.isValid()) {
      throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));
    }
    modifyScope(sdl.getScope());
    return sdl;
  }

}
