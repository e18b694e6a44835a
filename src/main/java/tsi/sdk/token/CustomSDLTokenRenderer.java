/*
 * Renders a token through an SDL template taken from the token itself: its first unnamed property
 * is preferred, with the 'sdl' property as the fallback. Nested, feed-summary and snippet
 * rendering are each switched by a boolean configuration property that defaults to true. Nested
 * rendering can also be turned off for individual token names through a skip set.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.AbstractSDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Set;

/**
 * Just about the simplest SDLTokenRenderer possible, which simply uses property 'sdl' on
 * the token definition, and supports the ability to opt-out of nested token rendering.
 *
 */
public final class CustomSDLTokenRenderer extends AbstractSDLTokenRenderer {

   public static final String TOKEN_ATTR_NAME_SDL = "sdl";

   /**
    * Configuration set of token names whose nested rendering is suppressed even while
    * render_nested is on.
    */
   public static final String PROP_NAME_RENDER_NESTED_SKIP = "render_nested_skip";
   public static final String PROP_NAME_RENDER_NESTED = "render_nested"; // defaults to true

   public static final String PROP_NAME_RENDER_FEEDSUMMARY = "render_feedsummary"; // defaults to true
   public static final String PROP_NAME_RENDER_SNIPPET = "render_snippet"; // defaults to true

   public CustomSDLTokenRenderer(Configuration config) {
      super(config);
   }

   @Override
   public final String getTemplate(Token token, TokenContext tokenContext, Scope scope) {
      // The 'sdl' property is only a fallback, supplied lazily for the case where the token has no
      // first unnamed property.
      return ObjectsUtil.defaultIfNull(
            token.getFirstUnnamedProperty(),
            () -> SimpleProperties.loadString(token, TOKEN_ATTR_NAME_SDL));
   }

   @Override
   protected boolean shouldRenderNested(Token token, TokenContext tokenContext, Scope scope,
         Token containingToken) {
      // The global switch is checked first, so with render_nested false the skip set is never
      // read; the decision depends only on configuration and the token's name.
      if (SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_RENDER_NESTED, true)) {
         Set<String> skipNested =
               SimpleProperties.loadSet(getConfiguration(), PROP_NAME_RENDER_NESTED_SKIP);
         // For example, with render_nested_skip holding "quote", a nested "quote" token returns
         // false and every other name returns true.
         if (skipNested.contains(token.getName())) {
            return false;
         }
         return true;
      }
      return false;
   }

   @Override
   protected boolean shouldRenderInFeedSummary(Token token, TokenContext tokenContext, Scope scope) {
      // This decision reads only configuration, so it is the same for every token; the snippet
      // check below works the same way.
      if (SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_RENDER_FEEDSUMMARY, true)) {
         return true;
      }
      return false;
   }

   @Override
   protected boolean shouldRenderInSnippet(Token token, TokenContext tokenContext, Scope scope) {
      if (SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_RENDER_SNIPPET, true)) {
         return true;
      }
      return false;
   }

}
