/*
 * Holds one include result, which cannot change: a fixed template, an optional error and a
 * cacheable flag. The factory methods differ only in the flag they pass, and success means that no
 * error was recorded.
 */
package com.bralatix.sdk.sdl;

public final class SimpleStaticInclude implements Include
{
  public static final SimpleStaticInclude createCacheableInstance(Template template)
  {
    return createCacheableInstance(template, null);
  }
  
  public static final SimpleStaticInclude createCacheableInstance(Template template, SdlReferenceNotFoundException error)
  {
    // Cacheable instances accept only an SdlReferenceNotFoundException as their error, while
    // uncacheable ones take any Exception.
    return createInstance(template, error, true);
  }
  
  public static final SimpleStaticInclude createUncacheableInstance(Template template)
  {
    return createUncacheableInstance(template, null);
  }
  
  public static final SimpleStaticInclude createUncacheableInstance(Template template, Exception error)
  {
    return createInstance(template, error, false);
  }

  public static final SimpleStaticInclude createInstance(Template template, Exception error, boolean cacheable)
  {
    return new SimpleStaticInclude(template, error, cacheable);
  }

  //--------------------------------------------------------------------------

  private final Template template;
  private final Exception error;
  private final boolean cacheable;
  
  private SimpleStaticInclude(Template template, Exception error, boolean cacheable)
  {
    super();
    this.template = template;
    // A template may be set together with an error, as when an error-text template is built for a
    // missing reference.
    this.error = error;
    this.cacheable = cacheable;
  }

  @Override public final String toString()
  {
    return "include:"+template;
  }

  @Override public final Template getTemplate()
  {
    return this.template;
  }
  
  @Override public final boolean isCacheable()
  {
    return this.cacheable;
  }

  @Override public final Exception getError()
  {
    return this.error;
  }

  @Override public final boolean wasSuccessful()
  {
    // Success depends only on the error and not on whether the template is null.
    return (this.error == null);
  }
}
