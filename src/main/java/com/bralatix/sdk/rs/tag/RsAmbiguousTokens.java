package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Iterates over the tokens if a AmbiguousExpression is found in the current
 * scope. Each token is made current for the child tags, such as
 * &lt;RsTokenOptions&gt; tags, which you should place inside of here.
 *
 * @see AmbiguousExpression
 * @see RsTokenOptions
 */
public class RsAmbiguousTokens extends LoopTag {

    public static final String VAR_RS_TOKEN = "current.RapidSelectorToken";

    /**
     * Sets the current rapid selector token in the scope.
     *
     * @param scope the scope to update.
     * @param tracker the rapid selector token to make current in the scope.
     */
    public static final void setCurrentRapidSelectorToken(Scope scope, RapidSelectorToken<?> tracker) {
        scope.setVariable(VAR_RS_TOKEN, tracker);
    }

    /**
     * Gets the current scope rapid selector token.
     *
     * @param scope the scope to persue.
     *
     * @return a valid token or null.
     */
    public static final RapidSelectorToken<?> getCurrentRapidSelectorToken(Scope scope) {
        return scope.getVariable(VAR_RS_TOKEN, RapidSelectorToken.class);
    }

    /**
     * Config-time construction. Your class must have this signature.
     *
     * @param config the config.
     */
    public RsAmbiguousTokens(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        // The child scope is created before the null check so that evalNones still has a scope
        // when no expression is present.
        final Scope s = scope.create(this);

        AmbiguousExpression ex = scope.getCurrent(AmbiguousExpression.class);
        if (ex == null) {
            logMissingObjectWarning(scope, AmbiguousExpression.class);
            evalNones(loopcounter, s, out);
            return;
        }

        // get max and skip
        int max = getMaxAttribute(scope);
        int skip = getSkipAttribute(scope);

        RapidSelectorToken<?>[] tokens = ex.getTokens();

        // Skip is applied by starting the index there, so a skip at or beyond the token count runs
        // no iterations and only the "none" children fire.
        for (int i = skip; i < tokens.length; i++) {
            // The has-more flag looks at the next array index, so it is false on the last token
            // even if max would stop the loop sooner.
            if (!shouldContinueLoop(loopcounter++, (i + 1) < tokens.length, s, max)) {
                break;
            }

            // evaluate
            setCurrentRapidSelectorToken(s, tokens[i]);
            evalChildren(s, out);
        }

        evalNones(loopcounter, s, out);
    }
}
