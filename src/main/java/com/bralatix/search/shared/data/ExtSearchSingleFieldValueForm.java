/*
 * Declares a final Form subtype that adds no state or behavior beyond its constructor.
 */
package com.bralatix.search.shared.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;

public final class ExtSearchSingleFieldValueForm extends Form {
  public ExtSearchSingleFieldValueForm(final Context context, final FormDefinition definition) {
    // Passes both arguments unchanged to the Form constructor.
    super(context, definition);
  }
}
