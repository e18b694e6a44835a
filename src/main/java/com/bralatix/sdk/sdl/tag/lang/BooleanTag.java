package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base evaluation for a boolean SDL tag.
 *
 * <p>
 * A tag will define a {@link #isTrue(Scope)} method that evaluates to true or false. If the result is true, then the
 * <em>true</em> children are evaluated, otherwise the <em>false</em> children are evaluated.
 */
public abstract class BooleanTag extends ConditionalTag {

   /**
    * A flag to determine if this gets negated. volatile so no need to synchronize
    */
   private volatile Boolean negated = null;

   /**
    * Constructor
    * 
    * @param config The global config parameters
    */
   public BooleanTag(Configuration config) {
      super(config);
   }

   @Override
   public String 
       toString() {
      if (isNegated()) {
         return defaultToString() + " [NOT]:" + getFilename() + "@" + getLineNumber();
      } else {
         return defaultToString() + ":" + getFilename() + "@" + getLineNumber();
      }
   }

   /**
    * All boolean tags need to define this in order to be true or false
    * 
    * @param scope the scope to evaluate
    * 
    * @return true or false
    */
   public abstract boolean 
       isTrue(Scope scope);

   @Override
   public void 
       eval(Scope scope, PrintWriter out) 
           throws IOException {
      // The scope must be chosen before isTrue runs, so that scope changes made by the test are
      // visible to the children.
      scope = getScopeForEvaluation(scope);
      if (shouldEvaluateTrueChildren(scope)) {
         evalTrueChildren(scope, out);
      } else {
         evalFalseChildren(scope, out);
      }
   }

   /**
    * Provides standardized handling for non-SDL callers that need to evaluate the children. Direct callers
    * should be mindful of any conditions that affect scoping.
    */
   public final boolean 
       shouldEvaluateTrueChildren(Scope scope) {
      boolean conditionTrue = isTrue(scope);
      // XOR with the negation flag means "not" flips the result. For example, isTrue false with
      // "not" present runs the true children.
      return conditionTrue != isNegated () ;
   }

   @Override
   protected void 
       visitChildren(Template.Visitor visitor) {
      // Visiting order is true children, then the else tag, then false children. Empty groups open
      // no children block.
      SeparatedChildren children = getSeparatedChildren();
      List<Template> trueChildren = children.getTrueChildren();
      List<Template> falseChildren = children.getFalseChildren();
      
      if (!trueChildren.isEmpty()) {
         try (Resource unused = visitor.startChildren()) {
            for (Template child : trueChildren) {
               visitor.onTemplate(child);
            }
         }
      }
      
      Else elseTag = children.getElseTag();
      if (elseTag != null) {
         visitor.onTemplate(elseTag);
      }

      if (!falseChildren.isEmpty()) {
         try (Resource unused = visitor.startChildren()) {
            for (Template child : falseChildren) {
               visitor.onTemplate(child);
            }
         }
      }
   }
   
   /**
    * Wrapper around exception-prone callers of {@code isTrue} to catch potential exceptions,
    * logging them at an appropriate level and returning the appropriate default value.
    * @param scope current scope, for debug logging
    * @param isTrue boolean supplier ("is true?")
    * @param defaultValue default value to return on exception
    * @return result of running the supplier, or the default value on exception
    */
   protected final boolean 
       isTrueWithDefaultErrorHandling(
             Scope scope, BooleanSupplier isTrue, boolean defaultValue) {
      // A null pointer is treated as a missing object and logged as a warning. Other runtime
      // errors are logged too, and all of these return the default instead of propagating.
      try {
         return isTrue.getAsBoolean();
      } catch (NullPointerException e) {
         logMissingObjectWarning(scope, e);
      } catch (MessageException e) {
         onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
      } catch (RuntimeException e) {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      return defaultValue;
   }
   
   /**
    * The {@link ExceptionThrower} version of
    * {@link #isTrueWithDefaultErrorHandling(Scope, BooleanSupplier, boolean)}; a null result counts
    * as a missing object.
    */
   protected final boolean 
       isTrueWithDefaultErrorHandling(
             Scope scope, ExceptionThrower<Boolean> isTrue, boolean defaultValue) {
      return isTrueWithDefaultErrorHandling(scope, (BooleanSupplier) () -> isTrue.get(), defaultValue);
   }
   
   /**
    * Wrapper around named security test, for tags that primarily use {@link TractionSecurityManager} 
    * test methods to evaluate. This lets callers write only the tests without any try/catch logic.
    * @param scope current scope
    * @param test named security test
    * @return result of the test, or {@code false} on an exception indicating test did not pass
    */
   protected final boolean 
       testWithDefaultErrorHandling(Scope scope, TractionSecurityManager.SecurityTest test) {
      try {
         test.testX();
         return true;
      } catch (AuthenticationException e) {
         defaultOnDenied(scope, e);
      } catch (NullPointerException e) {
         logMissingObjectWarning(scope, e);
      } catch (MessageException e) {
         onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
      } catch (RuntimeException e) {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      return false;
   }
   
   /**
    * Wrapper around exception-prone void test callers using non-standardized lamda
    * functions to catch potential exceptions, logging them at an appropriate level
    * and returning the appropriate default value.
    * @param scope current scope, for debug logging
    * @param test a test without a return value
    * @return {@code false} on exception, otherwise {@code true}.
    */
   protected final boolean 
       runTestWithDefaultErrorHandling(
             Scope scope,  Runnable test) {
      try {
         test.run();
         return true;
      } catch (NullPointerException e) {
         logMissingObjectWarning(scope, e);
      } catch (MessageException e) {
         onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
      } catch (RuntimeException e) {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      return false;
   }
   
   /**
    * @return whether this defines a 'not' operator, negating the result of {@link #isTrue} on 
    * evaluation. Once established, this behavior should not change, but is not established until
    * the first call to this method, when it was not previously set.
    */
   private final boolean 
       isNegated() {
      // Boolean reference is ok, because volatile ensures a consistent state
      if (negated == null) {
         if (getAttributeByName("not") == null) {
            negated = Boolean.FALSE;
         } else {
            negated = Boolean.TRUE;
         }
      }
      return negated;
   }

}
