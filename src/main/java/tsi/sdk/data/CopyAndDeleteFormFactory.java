/*
 * Factory that builds a CopyAndDeleteForm from the context and layout passed to createForm,
 * keeping its configuration in the base factory.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

/**
 * Creates CopyAndDeleteForm instances.
 */
public final class CopyAndDeleteFormFactory extends FormFactory {

  /**
   * Creates a new CopyAndDeleteFormFactory.
   *
   * @param factoryConfig the factory configuration
   */
  public CopyAndDeleteFormFactory(final Configuration factoryConfig) {
    super(factoryConfig);
  }

  @Override
  public final CopyAndDeleteForm createForm(final Context ctx, final FormDefinition layout) {
    // A new form is created on every call.
    return new CopyAndDeleteForm(ctx, layout);
  }
}
