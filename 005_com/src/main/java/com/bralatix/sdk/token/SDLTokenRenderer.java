/*
 * A token renderer whose template is always the configured "sdl" property, whatever the token,
 * context or scope. The rest of the rendering comes from AbstractSDLTokenRenderer.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public class SDLTokenRenderer
   extends AbstractSDLTokenRenderer
{
   public static final String RENDERER_PROP_NAME_SDL = "sdl";
   
   
   private volatile String sdlTemplate;

   @Override
   public boolean validateConfiguration( Configuration testConfig, PrintWriter errorStream)
   {
      // The renderer is valid only if sdl passes the non-empty check.
      if(requireNonEmptyProperty( RENDERER_PROP_NAME_SDL, testConfig, errorStream ))
      {
         return true;
      }

      return false;
   }

   
   @Override
   public void setConfiguration(Configuration config)
   {
      super.setConfiguration(config);
      // Loaded with no default value; getTemplate returns it unchanged for every token.
      this.sdlTemplate = SimpleProperties.loadString(config, RENDERER_PROP_NAME_SDL);
   }

   
   @Override
   protected String getTemplate(
      Token token, 
      TokenContext tokenContext,
      Scope scope)
   {
      return this.sdlTemplate;
   }   
}
