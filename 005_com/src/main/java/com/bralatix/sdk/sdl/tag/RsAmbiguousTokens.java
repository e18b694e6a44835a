package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The RsAmbiguousTokens tag searches the current scope for AmbiguousExpression object.
 * If the object is present the getTokens() method is called to pull out an array of the
 * RapidSelectorTokens that are present.  If the attribute skip is specified the tag's
 * iteration begins at this value, otherwise iteration begins at 0.  The current token
 * is stored in the Scope under the variable name current.RapidSelectorToken.
 */
public class RsAmbiguousTokens extends LoopTag {
    public RsAmbiguousTokens(Configuration config) {
        super(config);
    }


  public static final String VAR_RS_TOKEN = "current.RapidSelectorToken";

  public static final void setCurrentRapidSelectorToken(Scope scope, RapidSelectorToken<?> token) {
    scope.setVariable(VAR_RS_TOKEN, token);
  }
  
  public static final RapidSelectorToken<?> getCurrentRapidSelectorToken(Scope scope) {
    return (RapidSelectorToken<?>)scope.getVariable(VAR_RS_TOKEN);
  }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    try {
      int loopcounter = 0;
      Scope s = scope.create(this);
      int max = getMaxAttribute(scope);
      AmbiguousExpression exp = RsAmbiguous.getCurrentAmbiguousExpression(scope);
      RapidSelectorToken<?>[] tokens = exp.getTokens();
      for( int i = getSkipAttribute(scope); i < tokens.length; i++ ) {
        if( shouldContinueLoop(loopcounter++, i + 1 < tokens.length, s, max)) {
          setCurrentRapidSelectorToken(s, tokens[i]);
          evalChildren(s,out);
        }
        else {
          break;
        }
      }
      evalNones(loopcounter, s, out);
    }
    // Missing or unexpected expression: produce no output
    catch (ClassCastException cce) {
      // nothing to do
    }
    catch (NullPointerException npe) {
      // nothing to do
    }
  }
}
