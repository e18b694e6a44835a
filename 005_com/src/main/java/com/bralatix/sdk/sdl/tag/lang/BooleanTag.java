package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.BooleanSupplier;

/**
 * Base for tags that support negation using a 'not' attribute
 */
public abstract class BooleanTag extends ConditionalTag {
    
    /**
     * Checked lazily on first use
     */
    private volatile Boolean negated = null;

    /**
     * Cached on first call; a "not" attribute with any value, even "false", negates.
     */
    private final boolean isNegated() {
        if (negated == null) {
            if (getAttributeByName("not") == null) {
                negated = false;
            } else {
                negated = true;
            }
        }
        return negated;
    }

    /**
     * true if the condition for the tag is true
     * 
     * @param scope evaluation scope
     * @return true if the condition is true
     */
    public abstract boolean isTrue(Scope scope);

    /**
     * @param scope evaluation scope
     * @param isTrue value supplier
     * @param defaultValue default value if the supplier produces an exception.
     * @return result of isTrue, or defaultValue if an exception is produced.
     */
    protected final boolean isTrueWithDefaultErrorHandling(final Scope scope,
    		final BooleanSupplier isTrue,
    		final boolean defaultValue) {
    	try {
    		return isTrue.getAsBoolean();
    	} catch(NullPointerException npe) {
    		logMissingObjectWarning(scope, npe);
        } catch (MessageException me) {
            onFailed(scope, me, getFailureMode(scope), getName() + " tag eval");
        } catch(RuntimeException pe) {
			logWarning(scope, pe, "Unexpected SDL tag evaluation error");
        }
    	return defaultValue;
    }

    /**
     * A test that runs without throwing is true; any handled exception makes it false.
     */
    protected final boolean runTestWithDefaultErrorHandling(final Scope scope,
    		final Runnable test) {
    	try {
    		test.run();
    		return true;
    	} catch(NullPointerException npe) {
    		logMissingObjectWarning(scope, npe);
        } catch (MessageException me) {
            onFailed(scope, me, getFailureMode(scope), getName() + " tag eval");
        } catch(RuntimeException pe) {
			logWarning(scope, pe, "Unexpected SDL tag evaluation error");
        }
    	return false;
    }
    
    /**
     * A denied security test is reported through the denial handler and counts as false.
     */
    protected final boolean testWithDefaultErrorHandling(final Scope scope,
    		final TractionSecurityManager.SecurityTest test) {
    	try {
    		test.testX();
    		return true;
    	} catch (AuthenticationException ae) {
    		defaultOnDenied(scope, ae);
    	} catch(NullPointerException npe) {
    		logMissingObjectWarning(scope, npe);
        } catch (MessageException me) {
            onFailed(scope, me, getFailureMode(scope), getName() + " tag eval");
        } catch (RuntimeException pe) {
			logWarning(scope, pe, "Unexpected SDL tag evaluation error");
        }
    	return false;
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // The scope is replaced first so that variables set by isTrue stay out of the caller's
        // scope.
        scope = getScopeForEvaluation(scope);
        if (shouldEvaluateTrueChildren(scope)) {
            evalTrueChildren(scope, out);
        } else {
            evalFalseChildren(scope, out);
        }
    }

    /**
     * true if the true children should be evaluated, taking the 'not'
     * attribute into account.
     */
    public final boolean shouldEvaluateTrueChildren(Scope scope) {
        // "not" flips the result: true with not gives false, false with not gives true.
        final boolean conditionTrue = isTrue(scope);
        if (conditionTrue != isNegated()) {
            return true;
        } else {
            return false;
        }
    }
}
