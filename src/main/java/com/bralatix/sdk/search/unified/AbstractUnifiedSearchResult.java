/*
 * Wraps a found object, reached through a NamedObject that supplies its name, display name and the
 * object itself, together with the ScoredHit that scored it. It renders the result as JSON or HTML
 * through SDL templates taken from the result's source. Both render paths go through getEvaluator,
 * which builds an evaluator from the template spec, logs a warning and yields nothing when the
 * template is invalid, attaches the caller's scope when one is given, and calls modifyScope unless
 * that scope already holds this result. Equality and hashing use only the wrapped object and the
 * scored hit, never the names.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

/**
 * Base implementation of the {@link UnifiedSearchResult} interface.
 *
 * @param <T> The type of the object being evaluated
 */
public abstract class AbstractUnifiedSearchResult<T> implements UnifiedSearchResult<T> {

  public interface NamedObject<T> {
    public abstract String getName();

    public abstract String getDisplayName();

    public abstract T getObject();
  }

  /**
   * Name, display name and object are read from this holder on each call rather than stored here.
   */
  private final NamedObject<? extends T> namedObject;

  private final ScoredHit scoredHit;

  /**
   * Create an instance.
   *
   * @param namedObject The object that was found
   * @param scoredHit The score for this result
   */
  protected AbstractUnifiedSearchResult(NamedObject<? extends T> namedObject, ScoredHit scoredHit) {
    this.namedObject = namedObject;
    this.scoredHit = scoredHit;
  }

  @Override
  public final boolean equals(Object other) {
    // Any two results wrapping equal objects with equal scored hits are equal, even if they are
    // different subclasses; names play no part.
    if (other instanceof AbstractUnifiedSearchResult<?> otherResult) {
      if (Objects.equals(getObject(), otherResult.getObject()) &&
          Objects.equals(getScoredHit(), otherResult.getScoredHit())) {
        return true;
      }
    }

    return false;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(getObject(), getScoredHit());
  }

  /**
   * Compares against a raw object, not another result, and ignores the score.
   */
  public final boolean isSameMatch(Object object) {
    return Objects.equals(getObject(), object);
  }

  @Override
  public String toString() {
    // Produces the name followed by the scored hit in brackets, as in "name:[hit]".
    StringBuilder ret = new StringBuilder();
    ret.append(getName());
    ret.append(":[");
    ret.append(getScoredHit());
    ret.append(']');
    return ret.toString();
  }

  @Override
  public String getName() {
    return namedObject.getName();
  }

  @Override
  public String getDisplayName() {
    return namedObject.getDisplayName();
  }

  @Override
  public final T getObject() {
    return namedObject.getObject();
  }

  @Override
  public final ScoredHit getScoredHit() {
    return scoredHit;
  }

  @Override
  public final void evalJSONData(Scope scope, PrintWriter out) throws IOException {
    SdlEvaluator sdlEval = getEvaluatorForJSONData(scope.getContext(), scope);

    if (sdlEval != null) {
      sdlEval.eval(out);
    }
  }

  @Override
  public String getResultJSONData(Context context) {
    // A null scope leaves the evaluator with its own scope; an invalid template gives an empty
    // string rather than null.
    SdlEvaluator sdlEval = getEvaluatorForJSONData(context, null);
    if (sdlEval == null) {
      return "";
    }
    return sdlEval.eval();
  }

  @Override
  public void evalHTML(Scope scope, PrintWriter out) throws IOException {
    SdlEvaluator sdlEval = getEvaluatorForHTML(scope.getContext(), scope);

    if (sdlEval != null) {
      sdlEval.eval(out);
    }
  }

  @Override
  public String getResultHTML(Context context) {
    SdlEvaluator sdlEval = getEvaluatorForHTML(context, null);
    if (sdlEval == null) {
      return "";
    }
    return sdlEval.eval();
  }

  private final SdlEvaluator getEvaluatorForJSONData(Context context, Scope scope) {
    return getEvaluator(context, scope, getSource().getJSONTemplateSpec(), "JSON");
  }

  private final SdlEvaluator getEvaluatorForHTML(Context context, Scope scope) {
    return getEvaluator(context, scope, getSource().getHTMLTemplateSpec(), "HTML");
  }

  private final SdlEvaluator getEvaluator(Context context, Scope scope, String templateSpec, String dataType) {
    SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, templateSpec);
    if (!eval.isValid()) {
      // The exception is created only to give the warning a stack trace; it is never thrown.
      Debug.logWarning(Debug.unifiedsearch, new ConfigurationException(), "Could not find template for " + getSource().getConfiguration().getName() + " unified search source " + dataType + ".", scope);
      return null;
    }
    if (scope != null) {
      eval.setScope(scope);
    }
    // Identity check: modifyScope is skipped when the scope already names this very instance as
    // current.UnifiedSearchResult.
    if (eval.getScope().getVariable("current.UnifiedSearchResult", AbstractUnifiedSearchResult.class) != this) {
      modifyScope(eval.getScope());
    }
    return eval;
  }

  /**
   * A named object that holds a fixed object; subclasses supply the names.
   */
  public static abstract class SimpleNamedObject<T> implements NamedObject<T> {

    private final T object;

    protected SimpleNamedObject(T object) {
      this.object = object;
    }

    @Override
    public final T getObject() {
      return object;
    }

  }

}
