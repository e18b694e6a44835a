package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.ThreadLocalData;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base class for tags that dynamically set the Locale for a certain scope's contents, and optionally, for the
 * current thread as well.
 */
public abstract class AbstractLocaleTag extends BooleanScopeTag
{
  private static final String ATTR_SET_CURRENT = "setCurrent";

  @Override
  public final void evalTrueChildren(Scope scope, PrintWriter out) throws IOException
  {
    // Returns the thread's previous locale only when this call replaced it; null means nothing was
    // changed, so there is nothing to restore afterwards.
    TractionLocale restoreFromThread = setThreadLocale(scope);

    try
    {
      super.evalTrueChildren(scope, out);
    }
    finally
    {
      // Restoring in finally keeps the thread locale from leaking past this tag even when a child
      // tag throws.
      if (restoreFromThread != null)
        ThreadLocalData.setLocale(restoreFromThread);
    }
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    TractionLocale result = getLocale(scope);

    if (result != null)
    {
      // Stores the locale in the scope here so setThreadLocale, which runs after isTrue, reads
      // back this tag's locale.
      scope.setCurrent(TractionLocale.class, result);
      return true;
    }

    return false;
  }

  /**
   * Obtain the TractionLocale identified by this tag.
   * @param scope the enclosing scope
   * @return the identified TractionLocale, or null if no Locale was identified.
   */
  protected abstract TractionLocale getLocale(Scope scope);

  /**
   * Determine if the Locale being set will be effective on the current thread for the duration of this tag's child
   * tag contents.
   * @param scope the enclosing scope
   * @return true if the Locale should be set on the current thread
   */
  protected boolean shouldSetCurrentForThread(Scope scope)
  {
    return getBooleanAttributeValue(ATTR_SET_CURRENT, scope);
  }

  /**
   * Set the ThreadLocale if shouldSetCurrentForThread returns true.
   * @param scope the enclosing scope
   * @return the previous Locale if one was set, or null if not.
   */
  private final TractionLocale setThreadLocale(Scope scope)
  {
    if (shouldSetCurrentForThread(scope))
    {
      TractionLocale current = scope.getCurrent(TractionLocale.class);
      // With no scoped locale the thread is left alone and null is returned, so nothing is
      // restored later.
      if (current != null)
      {
        return ThreadLocalData.setLocale(current);
      }
    }

    return null;
  }
}
