package tsi.config;

import java.lang.reflect.Constructor;
import java.util.Objects;

/**
 * An abstract base object creator. It is useful for providing a base implementation of the {@link
 * #equals(Object)} and {@link #hashCode()} methods.
 *
 * @param <C> The configured object (super class)
 */
public abstract class AbstractObjectCreator<C> implements ObjectCreator<C> {
  protected final Constructor<C> constructor;

  public AbstractObjectCreator(Constructor<C> constructor) {
    super();

    this.constructor = constructor;
  }

  @Override
  public boolean equals(Object other) {
    // Two creators are equal exactly when they wrap the same constructor, whatever their subclass.
    if (other instanceof AbstractObjectCreator<?> that) {
      if (this.constructor.equals(that.constructor)) {
        return true;
      }
      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(constructor);
  }

  @Override
  public String toString() {
    return getType().getName() + ":" + constructor;
  }

  @Override
  public final Class<C> getType() {
    // The type is the class declaring the constructor, so toString shows that class name.
    return constructor.getDeclaringClass();
  }
}
