package com.bralatix.sdk.token;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.tag.EntryFieldTag;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/** 
 *
 *  Abstract base implementation of an {@link EntryField} that is implemented using
 *  SDL to return values for the entry field.
 */
public abstract class AbstractSDLEntryField
  extends EntryField
{

  /**
   * Evaluates the given SDL. 
   * @param context The Context of the request.
   * @param templateSpecification The template to evaluate.
   * @param scopeModifier How to modify the scope.
   * @return The evaluated result, or null if the template specification is
   * blank or not valid.
   */
  private static final String evalSdl(Context context,
    String templateSpecification, Consumer<Scope> scopeModifier)
  {
    // A blank template means nothing to evaluate; the callers treat null as "use the fallback
    // value".
    if(StringUtils.isBlank(templateSpecification) == true) {
      return(null);
    }

    SdlEvaluator sdlEval =
      context.getSdlFactory().createSdlEvaluator(context, templateSpecification);
    // The scope is modified only after validity has been checked, and always before eval, so the
    // template sees the current field and any variables the subclass sets.
    if(sdlEval.isValid() == true) {
      scopeModifier.accept(sdlEval.getScope());
      return(sdlEval.eval());
    } else {
      return(null);
    }
  }

  private abstract class BaseScopeModifier
    implements Consumer<Scope>
  {

    /**
     * Final so that every modifier registers this field as the current entry field before the
     * subclass hook runs.
     */
    public final void accept(Scope scope)
    {
      EntryFieldTag.setCurrentEntryField(scope, AbstractSDLEntryField.this);
      modifyScope(scope);
    }
    
    protected abstract void modifyScope(Scope scope);
    
  }

  /**
   * A new modifier is built for each call because it captures the entry; the two filter modifiers
   * below take no arguments, so one shared instance of each is enough.
   */
  private final Consumer<Scope> scopeModifierForValue(final Entry entry)
  {
    return(new BaseScopeModifier()
    {
      protected final void modifyScope(Scope scope)
      {
        scope.setCurrentEntry(entry);
        AbstractSDLEntryField.this.modifyScopeForGetValue(scope);
      }
    });
  }

  private final Consumer<Scope> scopeModifierForCanonicalFilterSearchTermValue=
    new BaseScopeModifier()
    {
      protected final void modifyScope(Scope scope)
      {
        AbstractSDLEntryField.this.
          modifyScopeForGetCanonicalFilterSearchTermValue(scope);
      }
    };

  private final Consumer<Scope> scopeModifierForFilterSearchTermDisplayValue=
    new BaseScopeModifier()
    {
      protected final void modifyScope(Scope scope)
      {
        AbstractSDLEntryField.this.
          modifyScopeForGetFilterSearchTermDisplayValue(scope);
      }
    };

  /**
   * EntryFields which extend this class cannot override this method.
   * Derived classes are expected to override {@link #getValueTemplate(Context, Entry)}
   * instead.
   */
  public final String getValue(Context context, Entry entry)
  {
    return(evalSdl(context, getValueTemplate(context, entry),
      scopeModifierForValue(entry)));
  }

  /**
   * EntryFields which extend this class cannot override this method.
   * Derived classes are expected to override
   * {@link #getCanonicalFilterSearchTermValueTemplate(Context)}
   * instead.
   */
  public final String getCanonicalFilterSearchTermValue(Context context,
    String filterSearchTermValue)
  {
    // Null from evalSdl, whether from a blank or invalid template, falls back to the unchanged
    // input; an empty result is returned as it is.
    String ret = evalSdl(context,
      getCanonicalFilterSearchTermValueTemplate(context),
      scopeModifierForCanonicalFilterSearchTermValue);
    if(ret == null) {
      return(filterSearchTermValue);
    } else {
      return(ret);
    }
  }

  /**
   * EntryFields which extend this class cannot override this method.
   * Derived classes are expected to override
   * {@link #getFilterSearchTermDisplayValueTemplate(Context)}
   * instead.
   */
  public final String getFilterSearchTermDisplayValue(Context context,
    String filterSearchTermValue)
  {
    String ret = evalSdl(context,
      getFilterSearchTermDisplayValueTemplate(context),
      scopeModifierForFilterSearchTermDisplayValue);
    if(ret == null) {
      return(filterSearchTermValue);
    } else {
      return(ret);
    }
  }

  /**
   * Returns the SDL template spec to evaluate to return the
   * value for {@link #getValue(Context, Entry)}.
   */
  protected abstract String getValueTemplate(Context context, Entry entry);
  /**
   * Makes any desired scope modifications before evaluating the template in {@link #getValueTemplate(Context, Entry)}.
   */
  protected abstract void modifyScopeForGetValue(Scope scope);

  /**
   * Returns the SDL template spec to evaluate to return the
   * value for {@link #getCanonicalFilterSearchTermValue(Context, String)},
   * or blank to simply use the given filterSearchTermValue.
   */
  protected abstract String getCanonicalFilterSearchTermValueTemplate(Context context);
  /**
   * Makes any desired scope modifications before evaluating the template in
   * {@link #getCanonicalFilterSearchTermValueTemplate(Context)}.
   */
  protected abstract void modifyScopeForGetCanonicalFilterSearchTermValue(Scope scope);

  /**
   * Returns the SDL template spec to evaluate to return the
   * value for {@link #getFilterSearchTermDisplayValue(Context, String)},
   * or blank to simply use the given filterSearchTermValue.
   */
  protected abstract String getFilterSearchTermDisplayValueTemplate(Context context);
  /**
   * Makes any desired scope modifications before evaluating the template in
   * {@link #getFilterSearchTermDisplayValueTemplate(Context)}.
   */
  protected abstract void modifyScopeForGetFilterSearchTermDisplayValue(Scope scope);

}
