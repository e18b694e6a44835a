/*
 * Renders every token as the same configured replacement_text string, without looking at the token
 * or its context. Configuration must be set before rendering, because the text is loaded only by
 * setConfiguration.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;

public final class ReplacementTextTokenRenderer extends TokenRenderer
{
   private static final String PROP_NAME_REPLACEMENT_TEXT = "replacement_text";


   /**
    * Null until setConfiguration loads it, since the default passed is null.
    */
   private volatile String replacementText;


   @Override
   public final boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream)
   {
      // Valid only if replacement_text passes the non-empty check.
      if (requireNonEmptyProperty(PROP_NAME_REPLACEMENT_TEXT, testConfig, errorStream))
         return true;

      return false;
   }


   @Override
   public final void setConfiguration(Configuration configuration)
   {
      super.setConfiguration(configuration);

      this.replacementText =
            SimpleProperties.loadString(
                  configuration,
                  PROP_NAME_REPLACEMENT_TEXT,
                  null);
   }


   @Override
   public final void render(Token token, TokenContext tokenContext, PrintWriter out)
   {
      out.print(this.replacementText);
   }

   @Override
   public final boolean isEmpty(Token token, TokenContext tokenContext)
   {
      // Reports content for every token, whatever the configured text is.
      return false;
   }
}
