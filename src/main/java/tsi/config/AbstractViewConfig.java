/*
 * Base for view configurations. A subclass builds a view assembly for a given context and skin,
 * and supplies the collection of action displays for a context. The nested ViewObjectCreator wraps
 * one constructor, and its identity comes from that constructor alone.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.ViewActionDisplayCollection;
import com.bralatix.sdk.view.ViewAssembly;

import java.lang.reflect.Constructor;
import java.util.Objects;

import tsi.sdk.Context_;
import tsi.sdk.view.AbstractViewAssembly;

public abstract class AbstractViewConfig extends TemplatingConfiguredElement<ViewAssembly> {

  /** Encapsulates a constructor used to generate objects (of a specific super class). */
  abstract static class ViewObjectCreator<C> {
    final Constructor<? extends C> constructor;

    ViewObjectCreator(Constructor<? extends C> constructor) {
      super();
      this.constructor = constructor;
    }

    @Override
    public final String toString() {
      // Only the class that declares the constructor is shown, not its parameter list.
      return constructor.getDeclaringClass().getName();
    }

    @Override
    public final boolean equals(Object other) {
      // Two creators are equal exactly when they wrap equal constructors, and hashCode hashes only
      // the constructor, so they can serve as set or map keys.
      if (other instanceof ViewObjectCreator<?> that) {
        if (this.constructor.equals(that.constructor)) {
          return true;
        }
        return false;
      }
      return false;
    }

    @Override
    public final int hashCode() {
      return Objects.hash(constructor);
    }
  }

  /**
   * Returns the same shared loading-service instance as
   * AbstractConfiguredElementFactory.initLoader, so view configurations load through the
   * factories' service.
   */
  protected static final ConfiguredObjectLoadingService initLoader() {
    return AbstractConfiguredElementFactory.initLoader();
  }

  public AbstractViewConfig(Configuration config) {
    super(config);
  }

  public abstract AbstractViewAssembly<?> createViewAssembly(Context_ sdkCtx, Skin skin);

  // need this to get actions for display
  public abstract ViewActionDisplayCollection getViewActionDisplayCollection(Context_ sdkCtx);
}
