package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;

/**
 * Extends {@link ConfiguredElement} to include the custom portions needed for supporting templating.
 * 
 * @param <C> The object type of the implicit class.
 * 
 * @see Template_
 * @see Skin
 * @see Tab
 */
public abstract class TemplatingConfiguredElement<C> extends ConfiguredElement {

  /**
   * Subclasses report through getObjectType the Java class that instances of this configuration
   * are cast to.
   */
  public TemplatingConfiguredElement(Configuration config) {
    super(config);
  }

  /**
   * The cast-to Java type of the configuration.
   * 
   * @return The type.
   */
  public abstract Class<? extends C> getObjectType();

}
