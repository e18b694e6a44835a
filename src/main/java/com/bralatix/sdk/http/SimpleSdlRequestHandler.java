/*
 * Request handler whose SDL template spec is read once at construction from the required,
 * non-blank "sdl" configuration property. That spec is returned for every context. modifyScope
 * does nothing and is left for subclasses to override.
 */
package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.sdl.Scope;

@Beta
public class SimpleSdlRequestHandler extends AbstractSdlRequestHandler {

  public static final String PROP_NAME_SDL = "sdl";
  
  private final String sdlTemplateSpec;
  
  public SimpleSdlRequestHandler(Configuration config) {
    super(config);
    sdlTemplateSpec = getRequiredNonBlankProperty(config, PROP_NAME_SDL);
  }

  @Override
  protected final String getSdlTemplateSpec(Context context) {
    return sdlTemplateSpec;
  }

  @Override
  protected void modifyScope(Scope scope) throws TractionException {
    // no-op (override to make modifications)
  }
  
}
